/*
 * Fetches one suggestion-type record from the server by message ID and keeps the local database
 * copy in step with it. onStartCommand reads the IDs from the intent and hands them to the inner
 * BackgroundService, whose UpdateSuggestType posts a request through the shared Volley queue when
 * a network is up. On a "0000" reply, the decoded type is updated if its ID is already stored,
 * with a notification, or inserted if not. On a request error, or with no network, the message is
 * saved for later. The response and error handlers stop the service once they finish.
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

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSuggestType extends Service {

    static final String TAG = "UpdateSuggestType";
    /**
     * This is a static field shared by every instance. Each catch overwrites it with its own code
     * before writing to the catch log, so it holds the last code written.
     */
    static String ErrorCode = "CE00";
    boolean ShowNotification = false;
    Context context = this;
    /**
     * onStartCommand assigns this before the request is queued, because the success handler reads
     * it to look up the school name.
     */
    School school;
    String DbName;
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Log.i("ABB","Started");
        } catch (Exception ex) {
            Log.i("UpdateSuggestType","onCreate:  "+ ex.getMessage());
            ErrorCode="CE01";
            // ex.getStackTrace()[0] is the frame where the exception was thrown, and its line
            // number is appended to the message stored in the catch log.
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // If the system recreates this sticky service after killing it, intent is null and
            // this line throws; the catch below records that as CE02.
            String MessageType = intent.getStringExtra("MessageType");
            String org_ID = intent.getStringExtra("org_ID");
            String StudentID = intent.getStringExtra("StudentID");
            String MessageID = intent.getStringExtra("MessageID");
            school = new School(this);
            // The arguments go in the order org ID, message ID, student ID, which matches the
            // parameter order of UpdateSuggestType.
            new BackgroundService(this).UpdateSuggestType(org_ID,MessageID,StudentID);
        } catch (Exception ex) {
            Log.i(TAG, "onStartCommand: " + ex.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }

        // START_STICKY asks the system to recreate the service if it is killed. Otherwise the
        // service ends through the stopService calls in the request handlers.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service can only be started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Log.i("BAA", "STOPED");
        } catch (Exception ex) {
            ErrorCode = "CE03";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            Log.i(TAG, "onDestroy: " + ex.getMessage());

        }
    }
    /**
     * This is a non-static inner class, so stopService and getBaseContext inside it resolve to the
     * enclosing service. Its own context field shadows the outer one and holds whatever the
     * constructor was given.
     */
    public class BackgroundService{   Context context ;
        public BackgroundService(Context context1){
            try {
                context=context1;
            } catch (Exception ex) {
                Log.i(TAG, "BackgroundService: " + ex.getMessage());
                ErrorCode = "CE04";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            }
        }

        public void UpdateSuggestType(final String OrgID, final String MessagID, final String StdID){
            try {
                if (checkNetworkConnection()) {
                    // The POST carries a single form field, MessagID, supplied by getParams below.
                    // Volley delivers both listener callbacks on the main thread.
                    StringRequest MessageRequest = new StringRequest(Request.Method.POST, "http://app.example/getMessageDetails.php", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject res = new JSONObject(response);
                                // This local is declared inside the try, so it shadows the static
                                // field only here; the catch below assigns the static field.
                                String ErrorCode = res.getString("ErrorCode");
                                // Any other code skips the database work but still falls through
                                // to stop the service.
                                if(ErrorCode.equals("0000")){
                                    JSONObject Response= res.getJSONObject("ServerResponse");
                                    String MessageDate = Response.getString("MessageDate");
                                    String MessageDetails =Response.getString("MessageDetails");
                                    // MessageDetails arrives as a JSON string inside
                                    // ServerResponse, so it is parsed a second time to reach its
                                    // fields.
                                    JSONObject JMessageDetails = new JSONObject(MessageDetails);
                                    //Decode//
                                    String SuggestTypeID  = JMessageDetails.getString("SuggestTypeID");
                                    String TypeName = JMessageDetails.getString("SuggestTypeName");
                                    // The type name is Base64 text. Decoding gives raw bytes that
                                    // are then read as UTF-8, which is why
                                    // UnsupportedEncodingException is caught below.
                                    byte[] SuggestTypeNameData = Base64.decode(TypeName,Base64.DEFAULT);
                                    String SuggestTypeName=new String(SuggestTypeNameData,"UTF-8");
                                    String Suspended  = JMessageDetails.getString("Suspended");
                                    // Suspended is a plain number, as the job path and create account read it.
                                    String Suspended1 = Suspended;
                                    Log.i("SuggestTypeName",SuggestTypeName);
                                    Log.i("StdID",""+StdID);
                                    Cursor installedTopic = DbManager.getInstance(context).getAllSuggestTypes();
                                    boolean newMessage = true;
                                    if (installedTopic != null){
                                        if(installedTopic.getCount() > 0) {
                                            installedTopic.moveToFirst();
                                            // The scan compares IDs as strings. With SuggestTypeID
                                            // "7", a row whose SuggestTypeID column reads "7" is
                                            // updated and newMessage becomes false, while a row
                                            // reading "07" would not match.
                                            do {
                                                if (SuggestTypeID.equals(installedTopic.getString(installedTopic.getColumnIndex("SuggestTypeID")))) {
                                                    // parseInt requires both SuggestTypeID and Suspended
                                                    // to be plain decimal integers.
                                                    DbManager.getInstance(context).updateSuggestType(SuggestTypeName, Integer.parseInt(SuggestTypeID), Integer.parseInt(Suspended1),SuggestTypeID);
                                                    ShowNotification = true;
                                                    newMessage = false;
                                                    // The school name is found from the student and org
                                                    // IDs passed in and is appended to the notification
                                                    // title.
                                                    String ScName = school.getSchoolByStdID(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                                    Notification notification = new Notification(context);
                                                    // A notification is shown for each matching row
                                                    // found in the scan.
                                                    notification.DisplasyNotification("تحديث انواع المقترحات والشكاوى" + ScName, "تم تحديث انواع المقترحات والشكاوى بنجاح!");
                                                    ShowNotification = false;
                                                }
                                            } while (installedTopic.moveToNext());
                                        }
                                        // The cursor is closed after the scan whether or not any
                                        // row matched.
                                        installedTopic.close();
                                    }
                                    // This is still true only when no stored row matched, so a
                                    // given type ID is inserted the first time and updated after
                                    // that.
                                    if(newMessage){
                                        DbManager.getInstance(context).insertSuggestType(SuggestTypeName, Integer.parseInt(SuggestTypeID), Integer.parseInt(Suspended1));
                                    }
                                }
                                // This runs for both the success and the non-success codes, so one
                                // response ends the service.
                                Intent intent1 = new Intent(context, UpdateSuggestType.class);
                                stopService(intent1);
                            } catch (JSONException | UnsupportedEncodingException e) {
                                e.printStackTrace();
                                Intent intent1 = new Intent(context, UpdateSuggestType.class);
                                stopService(intent1);
                                Log.i(TAG, "onResponse: " + e.getMessage());
                                ErrorCode = "CE05";
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());

                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network or server error, the message is stored with the same
                            // "15" type the offline branch uses, and then the service stops.
                            DbManager.getInstance(context).insertFirebaseMessage("15", OrgID, StdID, MessagID);
                            Intent intent1 = new Intent(context, UpdateSuggestType.class);
                            stopService(intent1);

                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            // The message ID is trimmed so that stray whitespace from the intent
                            // extra is not sent.
                            Map<String, String> params1 = new HashMap<>();
                            params1.put("MessagID", MessagID.trim());
                            return params1;
                        }
                    };
                    // The first attempt times out after 5000 ms, and Volley's default retry count
                    // and backoff multiplier apply after that.
                    MessageRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    // Queuing returns at once; the listeners above run later, when the request
                    // completes or fails.
                    MySingleton.getmInstance(context).addToRequestQueue(MessageRequest);
                } else {
                    // This service is started for type 15 alone; the message waits for RecallingMessages.
                    DbManager.getInstance(context).insertFirebaseMessage("15", OrgID, StdID, MessagID);
                }

            } catch (Exception ex) {
                // An exception while building or queuing the request is only logged as CE07.
                // Nothing is saved for a later retry, and the service is not stopped here.
                Log.i(TAG, "UpdateSuggestType:  " + ex.getMessage());
                ErrorCode = "CE07";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());


            }
        }
        /**
         * This returns true only when an active network exists and reports itself connected.
         * getActiveNetworkInfo returns null when there is no network, which gives false.
         */
        public boolean checkNetworkConnection() {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                boolean isConnected = (networkInfo != null && networkInfo.isConnected());

                return isConnected;
            } catch (Exception ex) {
                Log.i(TAG, "checkNetworkConnection: " + ex.getMessage());
                ErrorCode = "CE08";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
                // A failure here counts as offline, so the caller saves the message for later.
                return false;
            }

        }
    }
}
