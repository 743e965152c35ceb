/*
 * Posts the message ID as a form field to the message-details endpoint; the response handler then
 * parses the nested details, decodes the Base64 texts, builds a ComplaintModel, inserts it into
 * the local database and shows a notification. The success, parse-failure, HTTP-error, no-network
 * and queueing-failure paths of InsertSuggest all stop InsertSuggestServices, so the service that
 * started this task shuts down once the message has been handled. doInBackground returns right
 * after queueing, before the answer. Failures are recorded in the catch-log table under codes CE01
 * to CE04.
 */
package com.mibeto.it.myschool;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mibeto.it.myschool.Services.InsertSuggestServices;
import com.mibeto.it.myschool.Util.Notification;
import com.mibeto.it.myschool.data.network.MySingleton;
import com.mibeto.it.myschool.ui.complaint_suggestions.ComplaintModel;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs one type-16 message (a complaint or suggestion that the school adds): it fetches the
 * message's details, a StdSuggests item, stores it and shows a notification.
 */
public class InsertSuggestJobServiceExecuter extends AsyncTask<Void, Void, String> {
    Context context;
    String MessageType, org_ID, StudentID, MessagID;
    final String TAG = "InsertSuggests";
    /**
     * Static and shared by every instance; it holds the code of the last failure logged.
     */
    static String ErrorCode = "CE00";

    public InsertSuggestJobServiceExecuter(Context context, String messageType, String org_ID, String studentID, String messagID) {
        this.context = context;
        MessageType = messageType;
        this.org_ID = org_ID;
        StudentID = studentID;
        MessagID = messagID;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // Only queues the request; storing the item happens later, in the Volley callback.
            InsertSuggest(MessagID);
            return "InsertSuggest";
        } catch (Exception e) {
            Log.i(TAG, "doInBackground: " + e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            return "";
        }
    }

    public void InsertSuggest(final String MessagID) {
        try {
            if (checkNetworkConnection()) {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://app.results-host.example/getMessageDetails.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // For any other ErrorCode nothing is stored, but the service is still
                            // stopped below.
                            if (jsonObject.getString("ErrorCode").equals("0000")) {
                                // MessageDetails is itself a JSON string inside ServerResponse, so
                                // it has to be parsed a second time.
                                JSONObject details = new JSONObject(jsonObject.getJSONObject("ServerResponse").getString("MessageDetails"));
                                // Both texts arrive Base64-encoded and are decoded to bytes, then
                                // read as UTF-8.
                                String SuggestText = new String(Base64.decode(details.getString("SuggestText"), Base64.DEFAULT), StandardCharsets.UTF_8);
                                String ReplyText = new String(Base64.decode(details.getString("ReplyText"), Base64.DEFAULT), StandardCharsets.UTF_8);
                                // Any ReplyUserID above zero marks the item as replied: "15" gives
                                // "1", and "0" gives "0". A non-numeric value throws, and the
                                // catch below records it.
                                String reply = Integer.parseInt(details.getString("ReplyUserID")) > 0 ? "1" : "0";
                                // The numeric fields arrive as strings and go through
                                // Long.parseLong; any missing key or non-numeric value throws
                                // before the insert, so nothing is stored.
                                ComplaintModel suggest = new ComplaintModel(Long.parseLong(details.getString("SuggestID")),
                                        Long.parseLong(details.getString("YearID")),
                                        Long.parseLong(details.getString("SuggestCat")),
                                        Long.parseLong(details.getString("SuggestTypeID")),
                                        details.getString("SuggestDate"),
                                        details.getString("RegID"),
                                        Long.parseLong(details.getString("SubjectID")),
                                        SuggestText,
                                        Long.parseLong(reply),
                                        ReplyText,
                                        1,
                                        Long.parseLong(details.getString("Deleted")),
                                        0);
                                DbManager.getInstance(context).insertSuggest(suggest);

                                // Reached only after the insert returns without throwing.
                                Notification notification = new Notification(context);
                                notification.DisplasyNotification("المقترحات والشكاوى ", "تمت إضافة شكوى أو مقترح جديد من المدرسة");
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "onResponse: " + e.getMessage());
                            ErrorCode = "CE02";
                            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                        }
                        // Placed after the try/catch, so the service stops whether the details
                        // were stored or failed to parse.
                        context.stopService(new Intent(context, InsertSuggestServices.class));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Timeouts and HTTP errors are not logged; the service is simply stopped.
                        context.stopService(new Intent(context, InsertSuggestServices.class));
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        // The message ID is sent trimmed, as the form field "MessagID".
                        params.put("MessagID", MessagID.trim());
                        return params;
                    }
                };
                // 5000 ms timeout, one retry, and a backoff multiplier of 1, so the retry waits
                // just as long.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
                MySingleton.getmInstance(context).addToRequestQueue(stringRequest);
            } else {
                // Without a connection nothing is queued and the service stops at once.
                context.stopService(new Intent(context, InsertSuggestServices.class));
            }
        } catch (Exception e) {
            Log.i(TAG, "InsertSuggest: " + e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            context.stopService(new Intent(context, InsertSuggestServices.class));
        }
    }

    /**
     * Returns false both when no connected network exists and when the lookup throws.
     */
    public boolean checkNetworkConnection() {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnected());
        } catch (Exception e) {
            Log.i(TAG, "checkNetworkConnection: " + e.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            return false;
        }
    }
}
