/*
 * Started service that fetches one attendance message from the server, mirrors it into the local
 * database, then stops itself. onStartCommand reads the intent extras, creates the School helper
 * and hands the org, message, student and subclass IDs to the inner BackgroundService. That class
 * posts the message ID with Volley, parses the reply on a separate thread, and for each listed
 * student that exists locally replaces that day's attendance and may show a notification. The
 * success, JSON-error, Volley-error and offline paths each call stopService on this class, and
 * failures are written to the catch log with a CE code.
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
import com.android.volley.RetryPolicy;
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

public class UpdateStudentAttendance extends Service {


    static final String TAG = "UpdateStudentAttendance";
    /**
     * Static and shared, so it keeps only the last code written by any catch block in this file.
     */
    static String ErrorCode = "CE00";
    /**
     * Refers to the service itself; BackgroundService declares its own context field, which
     * shadows this one inside that class.
     */
    Context context = this;
    String DbName;
    /**
     * Assigned in onStartCommand before the request is sent, because the response thread reads it
     * to look up the school name for the notification.
     */
    School school;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("ABB", "Started");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            String MessageType = intent.getStringExtra("MessageType");
            String org_ID = intent.getStringExtra("org_ID");
            String reg_id = intent.getStringExtra("reg_id");
            String SubClassID = intent.getStringExtra("SubClassID");
            String StudentID = intent.getStringExtra("StudentID");
            String messageID = intent.getStringExtra("MessageID");

            school = new School(UpdateStudentAttendance.this);

            // The inner class is non-static, so its callbacks can call this service's stopService
            // and getBaseContext.
            BackgroundService backgroundService = new BackgroundService(this);
            backgroundService.UpdateStudentAttendance(org_ID, messageID, StudentID, SubClassID);


        } catch (Exception ex) {
            Log.i(TAG, "onStartCommand: " + ex.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }
        // START_STICKY asks the system to recreate the service if it is killed; a recreated start
        // may carry a null intent, in which case reading the extras throws and is logged as CE01.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Log.i("BAA", "STOPED");
        } catch (Exception ex) {
            Log.i(TAG, "onDestroy: " + ex.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());

        }
    }


    public class BackgroundService {
        DbManager dbManager;
        Context context;

        /**
         * Stores the given context for the network check, notifications and stop intents, and
         * takes the DbManager singleton for all local reads and writes.
         */
        public BackgroundService(Context context) {
            try {
                this.context = context;
                this.dbManager = DbManager.getInstance(context);
            } catch (Exception ex) {
                Log.i(TAG, "BackgroundService: " + ex.getMessage());
                ErrorCode = "CE03";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            }

        }

        /**
         * Returns right after queueing the request; the local database changes later, from the
         * thread started in onResponse.
         */
        public void UpdateStudentAttendance(final String OrgID, final String MessagID, final String StudentID, final String SubClassID) {
            try {
                if (checkNetworkConnection()) {
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.attendance-server.example/getMessageDetails.php", new Response.Listener<String>() {
                        @Override
                        public void onResponse(final String response) {
                            Log.i("response", response.toString());
                            // Volley delivers onResponse on the main thread, so parsing and
                            // database work move to a new thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        // r and ShowNotification live across the whole loop and
                                        // are reset only after a notification is shown.
                                        int r = 0;
                                        boolean ShowNotification = false;
                                        String error_code = jsonObject.getString("ErrorCode");
                                        // Only the code 0000 leads to parsing; any other code
                                        // skips to stopping the service with nothing stored.
                                        if (error_code.equals("0000")) {
                                            JSONObject jsonObjects = jsonObject.getJSONObject("ServerResponse");
                                            String MessageDate = jsonObjects.getString("MessageDate");
                                            String MessageDetails = jsonObjects.getString("MessageDetails");
                                            // MessageDetails arrives as a JSON string inside
                                            // ServerResponse, so it is parsed a second time to
                                            // reach Date and the Attendence array.
                                            JSONObject MessDetails = new JSONObject(MessageDetails);

                                            String Date = MessDetails.getString("Date");
                                            JSONArray jsonArray = MessDetails.getJSONArray("Attendence");

                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                int Std_id = 0;
                                                JSONObject obj = jsonArray.getJSONObject(i);
                                                String StdID = obj.getString("StdID");
                                                // AttendStatus and Notes are Base64 text decoded as
                                                // UTF-8; the note is trimmed, so a note of only
                                                // spaces counts as empty below.
                                                byte[] data = Base64.decode(obj.getString("AttendStatus"), Base64.DEFAULT);
                                                String AttendStatus = new String(data, "UTF-8");
                                                data = Base64.decode(obj.getString("Notes"), Base64.DEFAULT);
                                                String Note = new String(data, "UTF-8");
                                                Note = Note.trim().toString();

                                                // Entries for students missing from the local table
                                                // for this org are skipped without any change.
                                                Cursor curStudent = dbManager.getStudents(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                                if (curStudent != null && curStudent.getCount() > 0) {
                                                    curStudent.moveToFirst();
                                                    Std_id = Integer.parseInt(StdID);
                                                    r = r + 1;

                                                    // The student's existing rows for this date are
                                                    // removed first, so the message replaces rather than
                                                    // adds to that day's attendance.
                                                    dbManager.DeleteStudentAttendanceByDate(Integer.parseInt(StdID), OrgID, Date);
                                                    // A row is written unless the status is 1 with an
                                                    // empty note: for status 1 and note "" the day is
                                                    // left with no row and no notification, while status
                                                    // 1 with a note, or any other status, goes on to the
                                                    // insert check.
                                                    if (Integer.parseInt(AttendStatus) != 1 || (Integer.parseInt(AttendStatus) == 1 && !Note.equals(""))) {
                                                        // The insert and notification are skipped if a row
                                                        // with the same student, org, status, date and note
                                                        // is still found.
                                                        Cursor curAttendance = dbManager.getAttendance(Integer.parseInt(StdID), Integer.parseInt(OrgID), Integer.parseInt(AttendStatus), Date, Note.trim());
                                                        if (curAttendance != null && curAttendance.getCount() > 0) {
                                                            Log.i("yes", "yes");
                                                        } else {
                                                            Log.i("yes", Note);
                                                            dbManager.insertStudentAttendance(AttendStatus, Date, Note, Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                                            ShowNotification = true;
                                                            r = r + 1;
                                                        }
                                                        if (curAttendance != null) {
                                                            curAttendance.close();
                                                        }
                                                    }
                                                    // r was already incremented for this student, so
                                                    // ShowNotification and Std_id decide; a StdID of "0"
                                                    // leaves Std_id at 0 and blocks the notification.
                                                    if (ShowNotification && r != 0 && Std_id != 0) {
                                                        String defaultSchool = school.getSchoolByStdID(Std_id, Integer.parseInt(OrgID));
                                                        // The notification title carries the school name and
                                                        // the body the std_name read from the student
                                                        // cursor's first row.
                                                        curStudent.moveToFirst();
                                                        String Student = curStudent.getString(curStudent.getColumnIndex("std_name"));

                                                        Notification notification = new Notification(context);
                                                        notification.DisplasyNotification("الحضور و الغياب - " + defaultSchool, "تم تحديث بيانات حضور وغياب الطالب " + Student);
                                                        ShowNotification = false;
                                                        r = 0;
                                                    }
                                                }
                                                // Each student cursor is closed whether or not the
                                                // student was found.
                                                if (curStudent != null) {
                                                    curStudent.close();
                                                }
                                            }
                                        }
                                        // Reached after a non-0000 code as well as after the loop,
                                        // so the service stops in both cases.
                                        Intent in = new Intent(context, UpdateStudentAttendance.class);
                                        stopService(in);

                                    } catch (JSONException e) {
                                        ErrorCode = "CE02";
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                        Log.i(TAG, "run: " + e.getMessage());
                                        Intent in = new Intent(context, UpdateStudentAttendance.class);
                                        stopService(in);
                                        e.printStackTrace();
                                    } catch (UnsupportedEncodingException e) {
                                        Log.i(TAG, "run: " + e.getMessage());
                                        ErrorCode = "CE03";
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                        e.printStackTrace();
                                    }


                                }
                            }).start();

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            try {

                                Intent in = new Intent(context, UpdateStudentAttendance.class);
                                stopService(in);

                            } catch (Exception ex) {
                                Log.i(TAG, "onErrorResponse: " + ex.getMessage());
                                ErrorCode = "CE04";
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
                            }
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> msg_params = new HashMap<>();

                            msg_params.put("MessagID", MessagID.trim().toString());
                            return msg_params;
                        }
                    };

                    int socketTimeout = 5000; // 5 Seconds
                    // With Volley's defaults of one retry and a backoff multiplier of 1, a
                    // timed-out request is sent again with its timeout grown from 5000 to 10000
                    // ms.
                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                    stringRequest.setRetryPolicy(policy);
                    MySingleton.getmInstance(context).addToRequestQueue(stringRequest);
                } else {
                    stopService(new Intent(context, UpdateStudentAttendance.class));
                }
            } catch (Exception ex) {
                Log.i(TAG, "UpdateStudentAttendance:  " + ex.getMessage());
                ErrorCode = "CE05";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            }
        }

        /**
         * True only when an active network exists and reports connected; a null NetworkInfo or any
         * exception gives false, the latter logged as CE06.
         */
        public boolean checkNetworkConnection() {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                boolean isConnected = networkInfo != null && networkInfo.isConnected();
                return (isConnected);
            } catch (Exception ex) {
                Log.i(TAG, "checkNetworkConnection: " + ex.getMessage());
                ErrorCode = "CE06";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
                return false;
            }
        }
    }
}
