/*
 * Runs the marketing opt-in and message flow, all keyed off the default SharedPreferences.
 * CheckMarketing shows OptinDialog on the first run; the dialog records the choice and, on yes,
 * asks Network to register a user id. On later runs, with the opt-in on and an id stored under
 * Network.UserIdKey, FetchMessages asks the server for messages, shows the last one in a
 * MessageDialog and posts a receipt for each. Every request goes on the shared Volley queue in
 * network.state, and every dialog uses network.state.activity, so both must be set before any
 * method here is called.
 */
package org.fenrito.meditations;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Marketing {
    /**
     * Preference key for the user's yes/no answer; read as false when absent, so marketing stays
     * off until the user says yes.
     */
    public static String OnKey = "marketoptin";
    /**
     * Preference key set to true once either dialog button is pressed; it decides whether the
     * prompt is shown again.
     */
    public static String OptinShownKey = "marketing-optin-shown";
    /**
     * Supplies the server root, client credentials, the request queue and the activity used by
     * every method here.
     */
    public Network network;

    public Marketing(Network the_network) {
        network = the_network;
    }

    /**
     * Walks the gates in order (prompt seen, opted in, id present) and stops at the first one that
     * fails, so at most one of ShowMarketPrompt, RegisterUserId or FetchMessages runs per call.
     */
    public void CheckMarketing() {
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(network.state.activity);
        // Absent on a fresh install, so the first call always shows the prompt and returns without
        // any network traffic.
        boolean seen_option_optout = prefs.getBoolean(OptinShownKey, false);
        if (!seen_option_optout) {
            ShowMarketPrompt();
            return;
        }

        Log.i("Meditations", "Market optin already seen.");
        // Reached only after the prompt was answered; a "No, thanks" answer stored false here, so
        // nothing further happens.
        boolean marketing_opt_in = prefs.getBoolean(OnKey, false);
        if (!marketing_opt_in) {
            Log.i("Meditations", "Marketing disabled; no communication will take place.");
            return;
        }

        // Without a UUID, register one first instead of fetching messages.
        String marketing_uuid = prefs.getString(Network.UserIdKey, "");
        if (marketing_uuid.equals("")) {
            // Returns right after asking for registration, so messages are not fetched in this
            // same call.
            network.RegisterUserId();
            return;
        }
        Log.i("Meditations", "User already has marketing uuid: " + marketing_uuid);

        // If we make it here, then marketing was opted into and the UUID
        // even exists.  So go ahead and fetch the messages.
        FetchMessages();
    }

    public void ShowMarketPrompt() {
        OptinDialog dialog = new OptinDialog();
        // The tag lets the fragment manager identify this dialog; the dialog's own buttons write
        // the preferences.
        dialog.show(network.state.activity.getSupportFragmentManager(), "market-optin");
    }

    // Once a uuid is registered for a user, then messages can be checked for
    // targeted marketing messages a user should see.
    public void FetchMessages() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(network.state.activity);
        String marketing_uuid = prefs.getString(Network.UserIdKey, "");
        if (marketing_uuid.isEmpty()) {
            Log.i("Meditations", "FetchMessages is missing UUID.");
            // Although it is bad it's missing, allow it to run anyway and find out.
        }
        // All identifying values travel as query parameters of a GET, e.g.
        // root/messages?appinstanceid=<id>&client_id=<id>&client_secret=<secret>.
        String url = String.format("%s/messages?appinstanceid=%s&client_id=%s&client_secret=%s",
                network.serverRoot(), marketing_uuid, network.clientId(), network.clientSecret());
        // Volley parses the body as a JSON array and calls exactly one of the two listeners below.
        JsonArrayRequest array_request =
                new JsonArrayRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                try {
                                    // An empty array logs a count of 0, shows nothing and sends no
                                    // receipts.
                                    int length = response.length();
                                    Log.i("Meditations", String.format("Messages received: %d", length));

                                    // Only the last message is shown, and receipts are
                                    // sent starting from the end of the list.
                                    if (length > 0) {
                                        ShowMessage(response.getJSONObject(length - 1));
                                    }
                                    // Receipts go newest first: for length 3 the loop reads
                                    // indexes 2, 1, 0 and sends one receipt for each, including
                                    // the message already shown.
                                    for (int i = 0 ; i < length; i++) {
                                        JSONObject message = response.getJSONObject(length - 1 - i);
                                        // A message without an integer "id" throws JSONException,
                                        // which ends the loop, so the messages after it get no
                                        // receipt.
                                        SendReceipt(message.getInt("id"));
                                    }
                                } catch (JSONException exc) {
                                    exc.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override public void onErrorResponse(VolleyError error) {
                                // Failures are only logged; nothing retries, and the next attempt
                                // happens on the next CheckMarketing call.
                                error.printStackTrace();
                            }
                        }
                );
        network.state.queue.add(array_request);
    }

    /**
     * Turns the server JSON into a dialog whose fields survive recreation through its arguments
     * Bundle.
     */
    public void ShowMessage(JSONObject message_data) {
        MessageDialog dialog = MessageDialog.newInstance(message_data);
        dialog.show(network.state.activity.getSupportFragmentManager(), "market-message");
    }

    /**
     * Reports one message as delivered for this app instance; each call is its own POST, with no
     * batching.
     */
    void SendReceipt(int id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(network.state.activity);
        String marketing_uuid = prefs.getString(Network.UserIdKey, "");
        if (marketing_uuid.isEmpty()) {
            Log.i("Meditations", "SendReceipt is missing UUID.");
            // Although it is bad it's missing, allow it to run anyway and find out.
        }
        // Unlike FetchMessages, the app instance id is not in the query string; it goes in the
        // JSON body.
        String url = String.format("%s/messagereceipt?client_id=%s&client_secret=%s",
                network.serverRoot(), network.clientId(), network.clientSecret());
        // Builds a body shaped like {"appinstance": "<id>", "message": {"id": 7}} for a message id
        // of 7.
        JSONObject receipt = new JSONObject();
        JSONObject message = new JSONObject();
        try {
            message.put("id", id);
            receipt.put("appinstance", marketing_uuid);
            receipt.put("message", message);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // The receipt object is sent as the POST body; the server's JSON reply is used only for
        // the log line.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, receipt,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject response) {
                        Log.i("Meditations", "Receipt sent for message: " + id);
                    }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }) {
            // Overrides the request headers to declare a JSON body; any other header the base
            // class would supply is replaced by this map.
            @Override public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        network.state.queue.add(request);
    }

    /**
     * Both buttons write OptinShownKey true, so after a button press the prompt never returns;
     * leaving the dialog without pressing a button writes nothing, so it is shown again on the
     * next check.
     */
    public static class OptinDialog extends DialogFragment {
        @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Would you like to receive news and special offers for Brightwater apps and books?  You can turn off Special Offers in Settings later if you choose.")
                    .setPositiveButton("Yes, please", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean(OptinShownKey, true);
                            edit.putBoolean(OnKey, true);
                            edit.apply();

                            // Casts the host to MainActivity to reach the shared State, so this
                            // dialog must only be shown from that activity.
                            MainActivity main_activity = (MainActivity) getActivity();
                            main_activity.state.network.RegisterUserId();
                        }
                    })
                    .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean(OptinShownKey, true);
                            edit.putBoolean(OnKey, false);
                            edit.apply();
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Holds a server-supplied message whose title, text, link and two button labels come from the
     * JSON fields of the same names.
     */
    public static class MessageDialog extends DialogFragment {

        String title;
        String message;
        String url;
        String yes;
        String no;

        /**
         * The values go into the arguments Bundle rather than fields, so the framework can rebuild
         * the dialog after a configuration change.
         */
        public static MessageDialog newInstance(JSONObject json_message) {
            Bundle args = new Bundle();
            MessageDialog fragment = new MessageDialog();
            // If one key is missing, the JSONException stops the copying, so that key and every
            // one after it are left out of the Bundle.
            try {
                args.putString("title", json_message.getString("title"));
                args.putString("message", json_message.getString("message"));
                args.putString("url", json_message.getString("url"));
                args.putString("label_yes", json_message.getString("label_yes"));
                args.putString("label_no", json_message.getString("label_no"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Runs before onCreateDialog, which is why the builder there can read these fields; a key
         * absent from the arguments gives null.
         */
        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            title = args.getString("title");
            message = args.getString("message");
            url = args.getString("url");
            yes = args.getString("label_yes");
            no = args.getString("label_no");
        }

        @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int id) {
                            // The positive button hands the message URL to any activity that can
                            // view it.
                            Intent queryIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            getActivity().startActivity(queryIntent);
                        }
                    })
                    .setNegativeButton(no, new DialogInterface.OnClickListener() {
                        // Empty on purpose: pressing this button only dismisses the dialog.
                        @Override public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            return builder.create();
        }
    }
}
