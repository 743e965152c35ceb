/*
 * Started service that downloads the timetable for one message ID, stores its lessons locally,
 * updates the account's week range and posts one notification. onStartCommand reads four intent
 * extras, creates the School helper and passes the extras to the inner BackgroundService.
 * BackgroundService checks connectivity and then posts the message ID with Volley. The response
 * listener parses the reply, writes through DbManager, notifies and stops the service; the error
 * listener and the offline branch stop it at once. Every catch block overwrites the static
 * ErrorCode before logging it, and ShowNotification lets a service instance post only once.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateStudentTimeTable extends Service {
    /**
     * Field initialiser, so it holds the service instance itself before any lifecycle callback
     * runs.
     */
    Context context = this;
    String DbName;
    School school;
    /**
     * Set to true after the first notification, so later responses handled by the same service
     * instance stay silent.
     */
    boolean ShowNotification = false;
    final static String TAG = "UpdateStudentTimeTable";
    /**
     * Static, so all instances share one value; each catch block assigns its own code (CE01, CE04
     * to CE08) just before writing it to the catch log.
     */
    static String ErrorCode = "CE00";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            // With START_STICKY the system may restart the service with a null intent;
            // getStringExtra then throws a NullPointerException, which the catch below logs as
            // CE01.
            String org_ID = intent.getStringExtra("org_ID");
            String SubClassID = intent.getStringExtra("SubClassID");
            String StudentID = intent.getStringExtra("StudentID");
            String MessageID = intent.getStringExtra("MessageID");
            // Must be assigned before the request is queued, because the response listener reads
            // school when it builds the notification title.
            school = new School(this);

            BackgroundService backgroundService = new BackgroundService(this);
            backgroundService.UpdateStudentTimeTable(org_ID, MessageID, StudentID, SubClassID);
        } catch (Exception ex) {
            Log.i(TAG, "onStartCommand: " + ex.getMessage());
            ErrorCode = "CE01";
            // The logged text is the exception message plus the line of the top stack frame, e.g.
            // "For input string: \"x\" Line : 580".
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }

        // Asks the system to recreate the service after it is killed; the recreated call then
        // arrives with a null intent, as handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service only supports being started; returning null refuses every bind.
        return null;
    }


    /**
     * Inner, non-static class, so its callbacks can call the enclosing service's stopService and
     * getBaseContext and read school and ShowNotification.
     */
    public class BackgroundService {

        Context context;

        public BackgroundService(Context context) {
            this.context = context;
        }

        /**
         * Only queues the request and returns; all storage and notification work happens later in
         * the Volley callbacks.
         */
        public void UpdateStudentTimeTable(final String OrgID, final String MessagID, final String StdID, String SubClassID) {

            try {
                // With no active connection, no request is queued and the service stops.
                if (checkNetworkConnection()) {
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.school-portal.example/getMessageDetails.php",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String s) {
                                    try {


                                        JSONObject JsonResult = new JSONObject(s);

                                        // A code other than "0000" skips all database work and
                                        // goes straight to stopping the service.
                                        String ErroCode = JsonResult.getString("ErrorCode");

                                        if (ErroCode.equals("0000")) {

                                            JSONObject jsonObjectResponse = JsonResult.getJSONObject("ServerResponse");
                                            jsonObjectResponse.getString("MessageDate");
                                            String MessageDetails = jsonObjectResponse.getString("MessageDetails");

                                            // The regex "\\\\" matches one backslash, so every
                                            // backslash is removed; e.g. [{\"WeekDay\":\"1\"}]
                                            // becomes [{"WeekDay":"1"}], which JSONArray can
                                            // parse.
                                            MessageDetails = MessageDetails.replaceAll("\\\\", "");

                                            JSONArray jsonArray = new JSONArray(MessageDetails);

                                            // Runs before the cursor is read and outside its
                                            // checks, so it takes effect even when no rows are
                                            // inserted afterwards.
                                            DbManager.getInstance(context).DeleteStudentStudy(Integer.parseInt(SubClassID), OrgID);
                                            // The row count chooses the outcome: 0 rows means
                                            // nothing is inserted and no notification; 1 row means
                                            // a notification with the student's name; 2 or more
                                            // mean a notification naming class and sub-class.
                                            Cursor cursor = DbManager.getInstance(context).getStudents(SubClassID, OrgID);
                                            try {
                                            if (cursor != null) {
                                                if (cursor.getCount() > 0) {
                                                    // One row is inserted per array element; SubjectName
                                                    // and StaffName arrive Base64-encoded and are
                                                    // decoded as UTF-8, while WeekDay and LessonNo
                                                    // arrive as strings and are parsed to int.
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject jo = jsonArray.getJSONObject(i);

                                                        byte[] data = android.util.Base64.decode(jo.getString("SubjectName"), Base64.DEFAULT);
                                                        String SubjectName = new String(data, "UTF-8");

                                                        data = android.util.Base64.decode(jo.getString("StaffName"), Base64.DEFAULT);
                                                        String StaffName = new String(data, "UTF-8");

                                                        int day = Integer.parseInt(jo.getString("WeekDay"));
                                                        int No = Integer.parseInt(jo.getString("LessonNo"));
                                                        DbManager.getInstance(context).insertStdy_Tables(day, No, SubjectName, StaffName,
                                                                Integer.parseInt(StdID), Integer.parseInt(OrgID), Integer.parseInt(SubClassID));
                                                    }

                                                    String SchoolName = school.getSchoolByStdID(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                                    // The week range comes from the first element only;
                                                    // an empty array makes getJSONObject(0) throw
                                                    // JSONException, which is handled by the CE04 branch
                                                    // and skips the stopService call below.
                                                    JSONObject jo = jsonArray.getJSONObject(0);
                                                    String WeekStartDay = jo.getString("WeekStartDay");
                                                    String WeekEndDay = jo.getString("WeekEndDay");

                                                    DbManager.getInstance(context).updateAccount(Integer.parseInt(WeekStartDay), Integer.parseInt(WeekEndDay));

                                                    // cursor.getCount() > 1 means several students share
                                                    // the sub-class, so the text uses the first row's
                                                    // std_class and std_sub_class instead of one
                                                    // student's name.
                                                    if (cursor.getCount() > 1) {
                                                        cursor.moveToFirst();
                                                        String Class = cursor.getString(cursor.getColumnIndex("std_class"));
                                                        String SubClass = cursor.getString(cursor.getColumnIndex("std_sub_class"));

                                                        if (!ShowNotification) {
                                                            Notification Notification = new Notification(context);
                                                            // The title is a fixed text with the school name
                                                            // appended after " - "; the body appends class and
                                                            // sub-class.
                                                            Notification.DisplasyNotification("\u0627\u0644\u062c\u062f\u0627\u0648\u0644 \u0627\u0644\u062f\u0631\u0627\u0633\u064a\u0629 - " + SchoolName, "\u062a\u0645 \u062a\u062d\u062f\u064a\u062b \u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u062c\u062f\u0627\u0648\u0644 \u0627\u0644\u062f\u0631\u0627\u0633\u064a\u0629 \u0644\u0637\u0644\u0627\u0628 \u0627\u0644\u0635\u0641 " + Class + " " + SubClass);
                                                            ShowNotification = true;
                                                        }
                                                    } else {
                                                        // Exactly one row here, because the outer check
                                                        // already excluded zero.
                                                        cursor.moveToFirst();
                                                        String StudentName = cursor.getString(cursor.getColumnIndex("std_name"));

                                                        if (!ShowNotification) {
                                                            Notification Notification = new Notification(context);
                                                            Notification.DisplasyNotification("\u0627\u0644\u062c\u062f\u0627\u0648\u0644 \u0627\u0644\u062f\u0631\u0627\u0633\u064a\u0629 - " + SchoolName, "\u062a\u0645 \u062a\u062d\u062f\u064a\u062b \u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u062c\u062f\u0648\u0644 \u0627\u0644\u062f\u0631\u0627\u0633\u064a \u0644\u0644\u0637\u0627\u0644\u0628 " + StudentName);
                                                            ShowNotification = true;
                                                        }
                                                    }
                                                }
                                            }
                                            } finally {
                                                // Closes the cursor on every path, including when
                                                // parsing or an insert throws inside the loop.
                                                if (cursor != null) cursor.close();
                                            }
                                        }


                                        // Reached for both success and non-"0000" codes; an
                                        // exception above jumps to a catch instead, so the service
                                        // keeps running.
                                        Intent intent = new Intent(context, UpdateStudentTimeTable.class);
                                        stopService(intent);

                                    } catch (JSONException je) {
                                        Log.i(TAG, "onResponse: " + je.getMessage());
                                        ErrorCode = "CE04";
                                        // getBaseContext of the enclosing service, not the
                                        // BackgroundService context, supplies the database here.
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,
                                                je.getMessage() + " Line : "
                                                        + je.getStackTrace()[0].getLineNumber());
                                        Log.i("JSONException", je.toString());
                                        je.printStackTrace();

                                    } catch (UnsupportedEncodingException ue) {
                                        Log.i(TAG, "onResponse: " + ue.getMessage());
                                        ErrorCode = "CE05";
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,
                                                ue.getMessage() + " Line : "
                                                        + ue.getStackTrace()[0].getLineNumber());
                                        ue.printStackTrace();
                                    }

                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {

                                    try {
                                        // A failed request only stops the service; it writes
                                        // nothing to the catch log, and the retry policy below
                                        // gives the only retry.
                                        Intent intent = new Intent(context, UpdateStudentTimeTable.class);

                                        stopService(intent);
                                    } catch (Exception ex) {
                                        Log.i(TAG, "onErrorResponse: " + ex.getMessage());
                                        ErrorCode = "CE06";
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,
                                                ex.getMessage() + " Line : "
                                                        + ex.getStackTrace()[0].getLineNumber());

                                    }

                                }
                            }) {

                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {

                            // The body has a single form field; the message ID is trimmed, so
                            // surrounding whitespace from the extra is not sent.
                            Map<String, String> params = new HashMap<>();
                            params.put("MessagID", MessagID.trim());
                            return params;
                        }
                    };
                    // Initial timeout 1,000,000 ms (about 16.7 minutes) with at most one retry;
                    // Volley grows the timeout by timeout × multiplier, so the retry waits
                    // 2,000,000 ms.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000000,
                            1, 1.0f));
                    // Volley delivers both listeners on the main thread, so the parsing and
                    // database writes above run there.
                    MySingleton.getmInstance(context).addToRequestQueue(stringRequest);
                } else {
                    stopService(new Intent(context, UpdateStudentTimeTable.class));
                }


            } catch (Exception ex) {
                Log.i(TAG, "UpdateStudentTimeTable: " + ex.getMessage());
                ErrorCode = "CE07";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,
                        ex.getMessage() + " Line : "
                                + ex.getStackTrace()[0].getLineNumber());
            }
        }


        /**
         * Reports true only when an active network exists and is connected; any exception is
         * logged as CE08 and reported as no connection.
         */
        public boolean checkNetworkConnection() {
            try {

                ConnectivityManager connMgr = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                return (networkInfo != null && networkInfo.isConnected());
            } catch (Exception ex) {
                Log.i(TAG, "checkNetworkConnection: " + ex.getMessage());
                ErrorCode = "CE08";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,
                        ex.getMessage() + " Line : "
                                + ex.getStackTrace()[0].getLineNumber());
                return false;
            }
        }
    }
}
