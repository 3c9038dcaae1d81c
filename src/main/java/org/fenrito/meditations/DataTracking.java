/*
 * Collects usage events on the device and uploads them one entry at a time, only when the app
 * title is "Inspirations" and the user has opted in. LogTimeData and LogStringData append entries
 * to JSON arrays kept as strings in the default SharedPreferences, one array per event key.
 * CheckData runs the startup path: it shows the opt-in dialog until it has been answered, then
 * either registers a user id or fetches messages and calls SendData. SendData starts one upload
 * chain per event key; each request posts the oldest entry and, on success, drops it from storage
 * and sends the next. Transfers keeps at most one request in flight per key.
 */
package org.fenrito.meditations;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataTracking {

    /**
     * Boolean preference read with a default of false, so nothing is logged or sent until the user
     * taps yes.
     */
    public static String DataOnKey = "covert-optin";
    /**
     * Set by either dialog button; while it is false, CheckData shows the prompt instead of
     * sending anything.
     */
    public static String DataOptinShown = "covert-optin-seen";
    /**
     * Sent unchanged as the dataset id in every upload.
     */
    public static String InspirationsDataID = "34f427db9471c8e49623c70d06b78bd6";

    /**
     * Each event key is both the SharedPreferences key of its queue and the datapoint code sent to
     * the server. SendData drains the first two as plain time lists and the other four as [time,
     * string] pairs.
     */
    public static String AppOpenKey = "APPLICATION_OPEN";
    public static String ProductLinkKey = "PRODUCT_LINK_CLICK";
    public static String AppCloseKey = "APPLICATION_CLOSE";
    public static String FavoriteMessageKey = "DAILY_MESSAGE_FAVORITE";
    public static String ShareMessageKey = "DAILY_MESSAGE_SHARE";
    public static String SearchMessageKey = "DAILY_MESSAGE_SEARCH";

    /**
     * Supplies the activity, request queue and marketing through its state, the server root and
     * credentials, and user id registration.
     */
    public Network network;
    /**
     * An id is added just before its request is queued, and its success or error handler removes it.
     * While an id is present, further sends for that id return at once.
     */
    public Set<String> Transfers;  // ids with a datapointinstance request in flight

    public DataTracking(Network network) {
        this.network = network;
        Transfers = new HashSet<>();
    }


    // ----------------------------------------------------------
    // Logging details


    public void LogTimeData(String key) {
        // Appends the current time in ms to the number array stored under key, e.g. stored
        // "[5000]" becomes "[5000,9000]".
        if (!AppData.Title.equals("Inspirations")) { return; }  // only log data for inspirations app

        // The preferences store is the queue itself; nothing else holds the entries.
        SharedPreferences localdata = PreferenceManager.getDefaultSharedPreferences(network.state.activity);

        // Make sure data collection is enabled.
        if (!localdata.getBoolean(DataOnKey, false)) { return; }

        try {
            // A missing key parses as an empty array; a malformed string throws, and the catch
            // below logs it and records nothing.
            JSONArray values = new JSONArray(localdata.getString(key, "[]"));
            // The 1001st entry is refused rather than evicting the oldest, so a full queue keeps
            // its earliest times.
            if (values.length() >= 1000) {
                // Don't allow values queue to grow too big.
                Log.d("Meditations", "Dropping time data because queue is full.");
                return;
            }
            values.put(System.currentTimeMillis());  // record time value in ms
            SharedPreferences.Editor editor = localdata.edit();
            editor.putString(key, values.toString());
            // apply updates the in-memory preferences at once and writes to disk later, so a read
            // right after sees the new array.
            editor.apply();
            Log.d("Meditations", String.format("Logged time data: %s", key));
        } catch (Exception e) {
            Log.d("Meditations", String.format("Error fetching time data: %s", e.getMessage()));
        }
    }

    /**
     * Same as LogTimeData, but each entry is a [timeMillis, value] pair and the cap is 100
     * entries.
     */
    public void LogStringData(String key, String value) {
        if (!AppData.Title.equals("Inspirations")) { return; }  // only log data for inspirations app

        SharedPreferences localdata = PreferenceManager.getDefaultSharedPreferences(network.state.activity);

        // Make sure data collection is enabled.
        if (!localdata.getBoolean(DataOnKey, false)) { return; }

        try {
            JSONArray values = new JSONArray(localdata.getString(key, "[]"));
            if (values.length() >= 100) {
                // don't allow values queue to grow too big
                Log.d("Meditations", "Dropping string data because queue is full.");
                return;
            }
            // SendStringData relies on this layout: index 0 is read as a long and index 1 as a
            // string.
            JSONArray record = new JSONArray();
            record.put(System.currentTimeMillis());  // push timestamp in ms
            record.put(value);                              // push value
            values.put(record);                // record (time, value)
            SharedPreferences.Editor editor = localdata.edit();
            editor.putString(key, values.toString());
            editor.apply();
            Log.d("Meditations", String.format("Logged string data: %s", key));
            Log.d("Meditations", String.format("String: %s", value));
        } catch (Exception e) {
            Log.d("Meditations", String.format("Error fetching string data: %s", e.getMessage()));
        }
    }


    // ----------------------------------------------------------
    // Sending data


    public void CheckData() {
        // Opt-in state, user id and uploads are checked in that order, because uploads need both
        // an answered prompt and a user id.
        if (!AppData.Title.equals("Inspirations")) { return; }  // only enable data for inspirations app

        Log.i("Meditations", "Checking key value store about data tracking.");

        SharedPreferences localdata = PreferenceManager.getDefaultSharedPreferences(network.state.activity);

        // Data Opt in.
        if (localdata.getBoolean(DataOptinShown, false) == false) {
            // Nothing is sent in this call; the dialog's yes button registers the user id instead.
            ShowDataPrompt();
        } else {
            Log.i("Meditations", "Data optin already seen.");
            String userid = localdata.getString(Network.UserIdKey, "");
            if (userid.equals("")) {
                // A user id is requested whenever the prompt has been answered, even if the answer
                // was no.
                network.RegisterUserId();
            } else {
                Log.i("Meditations", "User already has network uuid: " + userid);
                // Messages are fetched whether or not collection is on; only the upload depends on
                // the opt-in flag.
                network.state.marketing.FetchMessages();
                if (localdata.getBoolean(DataOnKey, false)) {
                    SendData();
                }
            }
        }
    }

    /**
     * Shows the opt-in dialog under the tag "data-optin"; its buttons write both preference flags.
     */
    public void ShowDataPrompt() {
        DialogFragment f = new OptinDialog();
        f.show(network.state.activity.getSupportFragmentManager(), "data-optin");
    }

    /**
     * Formats in the device's default time zone with a numeric offset, giving text shaped like
     * yyyy-MM-ddTHH:mm:ss plus an offset such as +0000; Locale.US keeps the digits ASCII.
     */
    public static String FormatTimestamp(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        return formatter.format(cal.getTime());
    }

    /**
     * Posts only the oldest time stored under id; on success it removes that head and calls itself
     * again, so a queue of three times takes three requests made one after another.
     */
    void SendTimeData(final String id) {
        if (Transfers.contains(id)) {
            // there is already a send happening now for this id
            return;
        }
        // Client credentials travel in the query string; the event itself goes in the JSON body.
        String request_url = String.format("%s/datapointinstance?client_id=%s&client_secret=%s",
                network.serverRoot(), network.clientId(), network.clientSecret());
        final SharedPreferences localdata = PreferenceManager.getDefaultSharedPreferences(network.state.activity);
        String user_id = localdata.getString(Network.UserIdKey, "");
        // Without a user id the queue is left untouched for a later attempt.
        if (user_id.equals("")) {
            Log.i("Meditations", "SendTimeData is missing UUID.");
            return;
        }
        try {
            JSONArray times = new JSONArray(localdata.getString(id, "[]"));
            if (times.length() == 0) {
                Log.d("Meditations", String.format("No times to send for id: %s", id));
                return;
            }
            // Only index 0, the oldest time, is sent in this request.
            String timestamp = FormatTimestamp(times.getLong(0));
            JSONObject dataset = new JSONObject();
            dataset.put("id", InspirationsDataID);
            JSONObject datapoint = new JSONObject();
            datapoint.put("code", id);
            JSONObject params = new JSONObject();
            params.put("appinstance", user_id);
            params.put("dataset", dataset);
            params.put("datapoint", datapoint);
            params.put("timestamp", timestamp);
            // The id is marked only after the payload has been built, so a JSON failure above
            // leaves no mark behind.
            Transfers.add(id);
            final JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    request_url,
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // result handling appears to have been successful
                            Log.i("Meditations", "Time data sent for id: " + id);
                            try {
                                // refetch local storage and remove one sent time
                                JSONArray times = new JSONArray(localdata.getString(id, "[]"));
                                if (times.length() == 0) {
                                    Log.d("Meditations", String.format("Missing sent time for id: %s", id));
                                    return;
                                }
                                JSONArray remaining = new JSONArray();
                                // Copying from index 1 drops the sent head, e.g. [a,b,c] becomes
                                // [b,c].
                                for (int i = 1; i < times.length(); ++i) {
                                    remaining.put(times.get(i));
                                }
                                SharedPreferences.Editor editor = localdata.edit();
                                editor.putString(id, remaining.toString());
                                editor.apply();
                                // The mark must be cleared before the recursive call, or that call
                                // would return at once on the contains check.
                                Transfers.remove(id);
                                if (remaining.length() > 0) {
                                    // recursively send the next batch
                                    SendTimeData(id);
                                }
                            } catch (Exception e) {
                                Log.d("Meditations", String.format("Error finishing time send: %s", e.getMessage()));
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Nothing is removed from storage on failure; a later SendData tries again.
                    Transfers.remove(id);
                    Log.i("Meditations", "Error sending time data.");
                    error.printStackTrace();
                }
            }) {
                // The header declares the request body as JSON.
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };
            network.state.queue.add(request);
        } catch (Exception e) {
            Log.d("Meditations", String.format("Error sending time data: %s", e.getMessage()));
        }
    }

    /**
     * Mirrors SendTimeData for [time, string] pairs: the pair at the head supplies the timestamp,
     * and its value is posted under "string".
     */
    void SendStringData(final String id) {
        if (Transfers.contains(id)) {
            // there is already a send happening now for this id
            return;
        }
        String request_url = String.format("%s/datapointinstance?client_id=%s&client_secret=%s",
                network.serverRoot(), network.clientId(), network.clientSecret());
        final SharedPreferences localdata = PreferenceManager.getDefaultSharedPreferences(network.state.activity);
        String user_id = localdata.getString(Network.UserIdKey, "");
        if (user_id.equals("")) {
            Log.i("Meditations", "SendStringData is missing UUID.");
            return;
        }
        try {
            JSONArray values = new JSONArray(localdata.getString(id, "[]"));
            if (values.length() == 0) {
                Log.d("Meditations", String.format("No strings to send for id: %s", id));
                return;
            }
            // A head that is not an array makes getJSONArray throw; the catch below logs it and
            // nothing is sent.
            JSONArray pair = values.getJSONArray(0);
            String timestamp = FormatTimestamp(pair.getLong(0));
            String value = pair.getString(1);
            JSONObject dataset = new JSONObject();
            dataset.put("id", InspirationsDataID);
            JSONObject datapoint = new JSONObject();
            datapoint.put("code", id);
            JSONObject params = new JSONObject();
            params.put("appinstance", user_id);
            params.put("dataset", dataset);
            params.put("datapoint", datapoint);
            params.put("timestamp", timestamp);
            params.put("string", value);
            Transfers.add(id);
            final JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    request_url,
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // result handling appears to have been successful
                            Log.i("Meditations", "String data sent for id: " + id);
                            try {
                                // refetch local storage, remove one sent string, store again
                                JSONArray values = new JSONArray(localdata.getString(id, "[]"));
                                if (values.length() == 0) {
                                    Log.d("Meditations", String.format("Missing sent string for id: %s", id));
                                    return;
                                }
                                JSONArray remaining = new JSONArray();
                                for (int i = 1; i < values.length(); ++i) {
                                    remaining.put(values.get(i));
                                }
                                SharedPreferences.Editor editor = localdata.edit();
                                editor.putString(id, remaining.toString());
                                editor.apply();
                                // Cleared before the recursive call, for the same reason as in
                                // SendTimeData.
                                Transfers.remove(id);
                                if (remaining.length() > 0) {
                                    // recursively send the next batch
                                    SendStringData(id);
                                }
                            } catch (Exception e) {
                                Log.d("Meditations", String.format("Error finishing string send: %s", e.getMessage()));
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Transfers.remove(id);
                    Log.i("Meditations", "Error sending string data.");
                    error.printStackTrace();
                }
            }) {
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };
            network.state.queue.add(request);
        } catch (Exception e) {
            Log.d("Meditations", String.format("Error sending string data: %s", e.getMessage()));
        }
    }

    /**
     * Starts one chain per key; each call only queues a request, so the six chains run side by
     * side, and a key with an empty queue or one already in flight returns at once.
     */
    public void SendData() {
        // Start operations to upload accumulated data.
        if (!AppData.Title.equals("Inspirations")) { return; }  // only enable data for inspirations app
        SharedPreferences localdata = PreferenceManager.getDefaultSharedPreferences(network.state.activity);
        // The opt-in flag is checked here; SendTimeData and SendStringData do not check it
        // themselves.
        if (!localdata.getBoolean(DataOnKey, false)) { return; }
        Log.i("Meditations", "Sending data.");
        SendTimeData(AppOpenKey);
        SendTimeData(AppCloseKey);
        SendStringData(FavoriteMessageKey);
        SendStringData(SearchMessageKey);
        SendStringData(ShareMessageKey);
        SendStringData(ProductLinkKey);
    }


    // ----------------------------------------------------------
    // Data Prompt Dialog


    public static class OptinDialog extends DialogFragment {
        /**
         * Either button saves both flags, so the prompt is not shown again; dismissing the dialog
         * without a button runs neither handler, which leaves the seen flag false and brings the
         * prompt back on the next CheckData.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Provide Diagnostics & Usage")
                    .setMessage("Help us improve this product by providing your app usage anonymously?")
                    .setPositiveButton("Yes, please", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                            editor.putBoolean(DataOptinShown, true);
                            editor.putBoolean(DataOnKey, true);
                            editor.apply();
                            ((MainActivity) getActivity()).state.network.RegisterUserId();
                        }
                    })
                    .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                            editor.putBoolean(DataOptinShown, true);
                            editor.putBoolean(DataOnKey, false);
                            editor.apply();
                        }
                    });

            return builder.create();
        }
    }
}
