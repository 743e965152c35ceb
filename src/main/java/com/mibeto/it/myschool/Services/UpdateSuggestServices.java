/*
 * Fetches the reply to a suggestion and stores it locally. onStartCommand takes org_ID, MessageID
 * and StudentID from the starting intent, and BackgroundService posts MessageID as a form field
 * with Volley. On ErrorCode "0000" it parses ServerResponse, whose MessageDetails is itself a JSON
 * string holding SuggestID, a Base64 ReplyText and RegID. It then finds local suggestions with
 * that Suggest_Id, stores the decoded reply through updateSuggestToReply and shows a notification.
 * The offline path, a parsed response, a JSON error and a network error each end by asking the
 * service to stop.
 */
package com.mibeto.it.myschool.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.Util.Notification;
import com.mibeto.it.myschool.Util.School;
import com.mibeto.it.myschool.data.network.MySingleton;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSuggestServices extends Service {

    static String ErrorCode = "CE00";
    final String TAG = "UpdateSuggests";
    String DbName;
    School school;
    Context context = this;
    /**
     * Set when a local row matches the reply and cleared after each row, so each matching row
     * produces exactly one notification.
     */
    boolean ShowNotification = false;

    public UpdateSuggestServices() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("ABB", "Started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // On a sticky restart the intent can be null, and these reads then throw into the
            // catch below, which only logs.
            String MessageType = intent.getStringExtra("MessageType");
            String org_ID = intent.getStringExtra("org_ID");
            String reg_id = intent.getStringExtra("reg_id");
            String StudentID = intent.getStringExtra("StudentID");
            String MessageID = intent.getStringExtra("MessageID");

            school = new School(this);

            final BackgroundService backgroundService = new BackgroundService(UpdateSuggestServices.this);

            // Arguments go in the order org, message id, student id, matching the parameter order
            // of UpdateSuggestType.
            backgroundService.UpdateSuggestType(org_ID, MessageID, StudentID);

        }catch (Exception ex){
            Log.i(TAG, "onStartCommand: " + ex.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                    ex.getStackTrace()[0].getLineNumber());
        }
        return START_STICKY;

    }

    public class BackgroundService{

        Context context;

        public BackgroundService(Context context) {
            try {
                this.context = context;
            }catch (Exception ex){
                Log.i(TAG, "BackgroundService: " + ex.getMessage());
                ErrorCode = "CE03";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                        ex.getStackTrace()[0].getLineNumber());
            }
        }

        /**
         * StudentID is only logged; the message id is what selects the reply on the server.
         */
        public void UpdateSuggestType(final String orgid, final String MessageID, final String StudentID) {
            try {

                if (checkNetworkConnection()) {
                    String URL = "http://app.example/getMessageDetails.php";
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // A body that is not JSON throws JSONException, which is handled
                                // by the catch that also stops the service.
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.getString("ErrorCode").equals("0000")) {
                                    JSONObject PoJsonObject = jsonObject.getJSONObject("ServerResponse");

                                    String MessageDate = PoJsonObject.getString("MessageDate");
                                    String MessageDetails = PoJsonObject.getString("MessageDetails");

                                    // MessageDetails arrives as a string, so it is parsed a second
                                    // time to reach its fields.
                                    JSONObject obj = new JSONObject(MessageDetails);
                                    String SuggestID = obj.getString("SuggestID");
                                    String ReplyText = obj.getString("ReplyText");
                                    // Reverses the Base64 and UTF-8 scheme that UpdateSuggest uses
                                    // when it sends suggestion text.
                                    byte[] data = Base64.decode(ReplyText, Base64.DEFAULT);
                                    String text = new String(data, StandardCharsets.UTF_8);
                                    Log.i(TAG, "onResponse: ReplyText " + text);
                                    String RegID = obj.getString("RegID");

                                    Log.i("StdID", StudentID + "");

                                    // Scans every local suggestion and compares ids as strings.
                                    Cursor res = DbManager.getInstance(context).getAllSuggests();

                                    if (res != null && res.getCount() > 0){
                                        res.moveToFirst();
                                        do {

                                            String id = res.getString(res.getColumnIndex("Suggest_Id"));

                                            // getString throws when SuggestID is missing, so the
                                            // id here is never null; two local rows with the same
                                            // id would both be updated and both trigger a
                                            // notification.
                                            if (SuggestID.equals(id)){

                                                // Saves the decoded reply and RegID on the matching
                                                // suggestion; the fixed arguments are passed exactly
                                                // as written.
                                                DbManager.getInstance(context).updateSuggestToReply(RegID, "1",
                                                        text, "0", SuggestID);
                                                ShowNotification = true;

                                            }

                                            // The notification is shown inside the loop, right
                                            // after the row that matched.
                                            if (ShowNotification) {
                                                Notification notification = new Notification(context);
                                                String title = "المقترحات والشكاوى ";
                                                String body = "لقد تم الرد علي المقترح او الشكوي المقدمة ...";
                                                notification.DisplasyNotification(title, body);
                                            }
                                            // Reset so the next row is not notified unless it
                                            // matches too.
                                            ShowNotification = false;

                                        }while (res.moveToNext());
                                    }
                                    // Closed only after the scan; the null check covers a null
                                    // cursor from the query.
                                    if (res != null) {
                                        res.close();
                                    }
                                }
                                // stop Service
                                Intent service = new Intent(context, UpdateSuggestServices.class);
                                // Reached both after a success and after a non-"0000" code, so
                                // either reply stops the service.
                                stopService(service);
                            } catch (JSONException e) {
                                ErrorCode = "CE04";
                                e.printStackTrace();
                                Log.i(TAG, "onResponse: " + e.getMessage());
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " +
                                        e.getStackTrace()[0].getLineNumber());

                                // stop Service
                                Intent service = new Intent(context, UpdateSuggestServices.class);
                                stopService(service);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                // stop Service
                                Intent service = new Intent(context, UpdateSuggestServices.class);
                                stopService(service);

                            } catch (Exception ex) {
                                Log.i(TAG, "onErrorResponse: " + ex.getMessage());
                                ErrorCode = "CE05";
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                                        ex.getStackTrace()[0].getLineNumber());
                            }

                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {

                            Map<String, String> params = new HashMap<>();

                            // Form field named "MessagID" with surrounding whitespace trimmed;
                            // getParams is read when Volley builds the POST body.
                            params.put("MessagID", MessageID.trim());

                            return params;
                        }
                    };

                    // 5000 ms timeout and one retry; with the default multiplier of 1, the retry's
                    // timeout grows to 5000 + 5000 × 1 = 10000 ms.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    MySingleton.getmInstance(context).addToRequestQueue(stringRequest);


                } else {
                    // When offline, the service stops at once and no request is queued.
                    stopService(new Intent(context, UpdateSuggestServices.class));
                }
            }catch (Exception ex){
                Log.i(TAG, "UpdateSuggestType: " + ex.getMessage());
                ErrorCode = "CE06";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                        ex.getStackTrace()[0].getLineNumber());

            }
        }

        /**
         * True only when an active network exists and reports itself connected; false on any
         * exception.
         */
        public boolean checkNetworkConnection() {

            boolean isConnected = false;

            try {
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                isConnected = (networkInfo != null && networkInfo.isConnected());
                return isConnected;

            }catch (Exception ex){
                Log.i(TAG, "checkNetworkConnection: " + ex.getMessage());
                ErrorCode = "CE07";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                        ex.getStackTrace()[0].getLineNumber());
                return false;
            }
        }


    }

    /**
     * Only logs; no state or pending request is released here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            Log.i("BAA", "STOPED");
        }catch (Exception ex){
            Log.i(TAG, "onDestroy: " + ex.getMessage());
            ErrorCode = "CE02" ;
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                    ex.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Returning null makes the service start-only; clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
