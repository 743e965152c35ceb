/*
 * Runs as a started Android service that fetches one student-behaviour message from a server and
 * mirrors it into the local database. onStartCommand reads the org, student and message ids from
 * the start intent, builds a School helper and hands the ids to the inner BackgroundService, which
 * posts the message id through a shared Volley queue. The response callback decodes the record,
 * deletes any stored copy, re-inserts it only when it is guardian-visible and not deleted, and
 * shows a notification naming the student. The response, network-error and no-network paths end
 * with stopService; caught failures go to the catch log under a code held in the static ErrorCode.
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

public class UpdateStudentBehavior extends Service {

    /**
     * Used both as the logcat tag and as the tag column passed to insertCatchLog.
     */
    static final String TAG = "UpdateStudentBehavior";
    /**
     * Refers to the service itself; BackgroundService declares its own context field, which
     * shadows this one inside the inner class.
     */
    Context context = this;
    /**
     * Set to true just before each notification and reset to false right after it, so it only
     * stays true between those two steps.
     */
    boolean ShowNotification = false;
    /**
     * Assigned in onStartCommand before the request is queued, because the response callback reads
     * it to get the school name.
     */
    School school;
    String DbName;
    /**
     * Static, so all instances share it; each catch overwrites it with its own code before
     * logging, and it holds CE00 until the first failure.
     */
    static String ErrorCode = "CE00";
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("ABB", "Started");
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String MessageType = intent.getStringExtra("MessageType");
            String OrgID = intent.getStringExtra("org_ID");
            String RegID = intent.getStringExtra("reg_id");
            String SubClassID = intent.getStringExtra("SubClassID");
            String StudentID = intent.getStringExtra("StudentID");
            String MessageID = intent.getStringExtra("MessageID");

            // Must come before UpdateStuden_Behavior, since the asynchronous response callback
            // dereferences school.
            school = new School(this);
            BackgroundService backgroundService = new BackgroundService(this);
            // MessageID is the second argument; it is the only id sent to the server, while the
            // org and student ids key the local rows.
            backgroundService.UpdateStuden_Behavior(OrgID,MessageID,StudentID,SubClassID);
        } catch (Exception e) {
            Log.i(TAG, "onStartCommand: " + e.getMessage());
            ErrorCode = "CE01";
            // The log entry combines the exception message with the line number of the top stack
            // frame.
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,  e.getMessage()+" Line : " +e.getStackTrace()[0].getLineNumber());
        }
        // START_STICKY asks the system to recreate the service if its process is killed after this
        // returns.
        return START_STICKY;
    }

    /**
     * Non-static inner class, so it can call the enclosing service's stopService and read its
     * school and ShowNotification fields.
     */
    public class BackgroundService {

        Context context;
        DbManager dbManager;
        public BackgroundService(Context context) {
            try {
                this.context = context;
                this.dbManager = DbManager.getInstance(context);
            } catch (Exception e) {
                Log.i(TAG, "BackgroundService: " + e.getMessage());
                ErrorCode = "CE03";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,  e.getMessage()+" Line : " +e.getStackTrace()[0].getLineNumber());
            }
        }
        /**
         * Returns true only when an active network exists and reports itself connected; a failure
         * while querying counts as no connection.
         */
        public boolean checkNetworkConnection() {
            try {
                ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                return activeNetwork != null && activeNetwork.isConnected();
            } catch (Exception e) {
                Log.i(TAG, "checkNetworkConnection: " + e.getMessage());
                ErrorCode = "CE08";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,  e.getMessage()+" Line : " +e.getStackTrace()[0].getLineNumber());
                return false;
            }
        }

        /**
         * Without a connection nothing is queued and the service stops.
         */
        public void UpdateStuden_Behavior(String OrgID, String MessagID,String StdID, String subClassId) {
            try {
                // The request is queued only when a connection is reported.
                if (checkNetworkConnection()) {
                    final String URL = "https://app.campus-portal.example/getMessageDetails.php";
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                            response -> {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // Only the code 0000 leads to any database change; any other
                                    // code skips straight to stopping the service.
                                    if (jsonObject.getString("ErrorCode").equals("0000")) {
                                        jsonObject = jsonObject.getJSONObject("ServerResponse");
                                        String MessageDate = jsonObject.getString("MessageDate");
                                        // The regex removes every backslash, so an escaped payload
                                        // like {\"a\":\"b\"} becomes {"a":"b"} and can be parsed
                                        // as JSON.
                                        String MessageDetails = jsonObject.getString("MessageDetails").replaceAll("\\\\","");
                                        jsonObject = new JSONObject(MessageDetails);

                                        Log.i("MessageDetails", jsonObject.toString());

                                        String StdBehaviorID = jsonObject.getString("StdBehaviorID");
                                        String BehaviorType = jsonObject.getString("BehaviorType");
                                        // The three text fields arrive Base64-encoded and are
                                        // decoded to bytes and then read as UTF-8; the id, date
                                        // and flag fields are used as sent.
                                        BehaviorType = new String(Base64.decode(BehaviorType, Base64.DEFAULT), "UTF-8");
                                        String Behavior = jsonObject.getString("Behavior");
                                        Behavior = new String(Base64.decode(Behavior, Base64.DEFAULT), "UTF-8");
                                        String BehaviorDetails = jsonObject.getString("BehaviorDetails");
                                        BehaviorDetails = new String(Base64.decode(BehaviorDetails, Base64.DEFAULT), "UTF-8");
                                        String BehaviorDate = jsonObject.getString("BehaviorDate");
                                        String VisibileToGuardian = jsonObject.getString("VisibileToGuardian");
                                        String Deleted = jsonObject.getString("Deleted");

                                        Log.i("StdID",""+StdID);

                                        // An existing record is always removed first; it is re-inserted below if still visible
                                        Cursor cursor0 = dbManager.getBehaviour(Integer.parseInt(StdID),Integer.parseInt(OrgID),Integer.parseInt(StdBehaviorID));
                                        // A non-empty cursor means a stored copy of this behaviour
                                        // record exists for the student and org.
                                        if (cursor0 != null && cursor0.getCount() > 0)
                                        {
                                            boolean b = dbManager.DeleteStudentBehaviour(Integer.parseInt(StdID),OrgID,StdBehaviorID);
                                            // The record is hidden when it is not visible to the
                                            // guardian or is marked deleted; for example
                                            // VisibileToGuardian 1 with Deleted 1 takes this path
                                            // and produces a deletion notice.
                                            if(VisibileToGuardian.equals("0") || Deleted.equals("1")){
                                                // The deletion notice is shown only when the delete
                                                // call returned true.
                                                if(b) {
                                                    final Cursor cursor = dbManager.getStudents(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                                    if (cursor != null && cursor.getCount() > 0) {
                                                        cursor.moveToFirst();
                                                        String StdName = cursor.getString(cursor.getColumnIndex("std_name"));
                                                        ShowNotification = true;
                                                        if(ShowNotification){
                                                            String SchoolName = school.getSchoolByStdID(Integer.parseInt(StdID),Integer.parseInt(OrgID));
                                                            new Notification(context).DisplasyNotification("السلوك والأداء - "+ SchoolName,"تم حذف بيانات سلوك وأداء للطالب "+ StdName);
                                                            ShowNotification = false;
                                                        }
                                                    }
                                                    // Closed whether or not a student row was found.
                                                    if (cursor != null) cursor.close();
                                                }
                                            }
                                        }
                                        if (cursor0 != null) cursor0.close();
                                        // Only the pair VisibileToGuardian 1 and Deleted 0 stores
                                        // the record; a hidden record with no stored copy causes
                                        // no change at all.
                                        if (VisibileToGuardian.equals("1") && Deleted.equals("0")) {
                                            final Cursor cursor = dbManager.getStudents(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                            // The insert depends on finding the student row, so
                                            // without a stored student nothing is written and no
                                            // notification is shown.
                                            if (cursor != null && cursor.getCount() > 0) {
                                                cursor.moveToFirst();
                                                String StdName = cursor.getString(cursor.getColumnIndex("std_name"));
                                                ShowNotification = true;
                                                dbManager.insertStudentBehaviour(Behavior,BehaviorType,BehaviorDate,BehaviorDetails,Integer.parseInt(StdID),Integer.parseInt(OrgID),Integer.parseInt(StdBehaviorID));
                                                if(ShowNotification){
                                                    String SchoolName = school.getSchoolByStdID(Integer.parseInt(StdID),Integer.parseInt(OrgID));
                                                    new Notification(context).DisplasyNotification("السلوك والأداء - "+ SchoolName,"تم تحديث بيانات السلوك والأداء للطالب "+ StdName);
                                                    ShowNotification = false;
                                                }
                                            }
                                            if (cursor != null) cursor.close();
                                        }
                                    }
                                    // Reached whether or not the server returned 0000, so one
                                    // message leads to one request and then the service stops.
                                    Intent intent = new Intent(context, UpdateStudentBehavior.class);
                                    stopService(intent);
                                } catch (JSONException error1) {
                                    Log.i(TAG, "onResponse: " + error1.getMessage());
                                    ErrorCode = "CE04";
                                    error1.printStackTrace();
                                    Intent intent = new Intent(context, UpdateStudentBehavior.class);
                                    stopService(intent);
                                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, error1.getMessage()+" Line : "+error1.getStackTrace()[0].getLineNumber());
                                } catch (UnsupportedEncodingException error) {
                                    Intent intent = new Intent(context, UpdateStudentBehavior.class);
                                    stopService(intent);
                                    error.printStackTrace();
                                    ErrorCode = "CE05";
                                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, error.getMessage()+" Line : "+error.getStackTrace()[0].getLineNumber());
                                    Log.i(TAG, "onResponse: " + error.getMessage());
                                }
                            },
                            error -> {
                                // Volley calls this after its retries are exhausted or on a server
                                // error; the service is stopped and nothing is stored.
                                try {
                                    Intent intent = new Intent(context, UpdateStudentBehavior.class);
                                    stopService(intent);
                                } catch (Exception e) {
                                    ErrorCode = "CE06";
                                    Log.i(TAG, "onErrorResponse: " + e.getMessage());
                                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                                }
                            })
                    {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            // The server receives the message id as a form field, trimmed of
                            // surrounding whitespace.
                            Map<String, String> params = new HashMap<>();
                            params.put("MessagID", MessagID.trim());
                            return params;
                        }
                    };
                    // Volley's DefaultRetryPolicy grows the timeout by timeout times multiplier on
                    // each retry, so the first attempt waits 5000 ms and the single retry waits
                    // 10000 ms.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
                    // The request runs asynchronously; this method returns before either listener
                    // is called.
                    MySingleton.getmInstance(context).addToRequestQueue(stringRequest);
                } else {
                    stopService(new Intent(context, UpdateStudentBehavior.class));
                }

            } catch (Exception e) {
                // Unlike the listeners, this catch does not stop the service.
                Log.i(TAG, "UpdateStuden_Behavior: " + e.getMessage());
                ErrorCode = "CE07";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,  e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            }
        }
    }



    @Override
    public void onDestroy() {
        // The base class is called first; the rest only logs that the service ended.
        super.onDestroy();
        try {
            Log.i("BAA", "STOPED");
        } catch (Exception e) {
            Log.i(TAG, "onDestroy: " + e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,  e.getMessage()+" Line : " +e.getStackTrace()[0].getLineNumber());

        }

    }


}
