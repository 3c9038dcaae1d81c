package org.fenrito.meditations;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * The app's side of its web service: where the service is, the app's credentials, and the
 * registration of this app instance. DataTracking and Marketing send their own requests through
 * state.queue, which is made here.
 */
public class Network {
    // Preference key of the id that the service gave this app instance.
    public static String UserIdKey = "network-uuid";

    public State state;

    public Network(State the_state) {
        state = the_state;
        // State outlives the activity, and so does its queue: it is made only once.
        if (state.queue == null) {
            state.queue = Volley.newRequestQueue(state.activity.getApplicationContext());
        }
    }

    // The service's address and the app's credentials are settings in res/values/strings.xml.
    public String serverRoot() { return state.activity.getString(R.string.server_root); }

    public String clientId() { return state.activity.getString(R.string.client_id); }

    public String clientSecret() { return state.activity.getString(R.string.client_secret); }

    /**
     * Asks the service for an id for this app instance and stores it under UserIdKey. Nothing is
     * stored on failure, so the next CheckData asks again.
     */
    public void RegisterUserId() {
        String url = String.format("%s/appinstance?client_id=%s&client_secret=%s",
                serverRoot(), clientId(), clientSecret());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(state.activity);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject response) {
                        String id = response.optString("id", "");
                        Log.i("Meditations", "Registered network uuid: " + id);
                        prefs.edit().putString(UserIdKey, id).apply();
                    }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        Log.i("Meditations", "Error registering network uuid.");
                        error.printStackTrace();
                    }
                });
        state.queue.add(request);
    }
}
