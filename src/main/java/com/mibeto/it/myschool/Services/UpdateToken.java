/*
 * Runs as a started service that, on each start, reads the stored registration token, the account
 * row and the student rows on a background task, then sends the token to the server once per
 * student and, when the account holds a last-login value, also posts that login time per student.
 * The inner BackgroundService wraps the preference reads and writes and the token request, and
 * shares the outer pref, editor and static ErrorCode fields. Server replies arrive through Volley
 * listeners, and failures write an error code to the local catch log. The last-login reply for the
 * final student marks the account as updated and stops the service.
 */
package com.mibeto.it.myschool.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.data.network.MySingleton;
import com.mibeto.it.myschool.ui.behaviour.Student;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateToken extends Service {
    static final String TAG = "UpdateToken";
    /**
     * The service itself serves as the Context for the database, the preferences and the request
     * queue.
     */
    Context context = this;
    /**
     * Reassigned by every BackgroundService helper call, so it holds whichever preferences object
     * was fetched last.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Zero is the value of Context.MODE_PRIVATE, so the preferences file stays private to the app.
     */
    int PRIVATE_MODE = 0;
    /**
     * Static and overwritten by every catch block, so it holds only the most recent error code
     * from any instance or thread.
     */
    static String ErrorCode="CE00";

    private final static String REG_TOKEN = "REG_TOKEN";
    private final static String REG_UPDATED = "UPDATED";
    private static final String PREF_NAME = "MySchoolapp";

    @Override
    public void onCreate() {
        super.onCreate();
    }
    /**
     * Reset to 0 before each send loop and raised once per student, so the loop can tell when it
     * reaches the last student.
     */
    int count;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            final List<Student> students = new ArrayList<>();
            final ArrayList<String> GardList = new ArrayList<>();
            final BackgroundService backgroundService = new BackgroundService(this);

            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // Work happens only when the Suspended preference is 0. isSuspended also
                        // returns 0 when the read fails, so a failed read still lets the work go
                        // ahead.
                        if (backgroundService.isSuspended() == 0) {
                            // Stays empty when account 1 has no row, and then only tokens are
                            // sent, with no last-login posts.
                            String lastlogin = "";
                            Cursor account = DbManager.getInstance(context).getAccount(1);
                            if (account != null && account.getCount() > 0) {
                                account.moveToFirst();
                                lastlogin = account.getString(account.getColumnIndex("LastLogin"));

                            }
                            if (account != null) {
                                account.close();
                            }
                            final String token = backgroundService.getTokent();
                            // An empty stored token means no registration token exists yet, so
                            // nothing is sent.
                            if (!token.equals("")) {
                                Cursor studentsCursor = DbManager.getInstance(context).getStudents();
                                if (studentsCursor != null && studentsCursor.getCount() > 0) {
                                    studentsCursor.moveToFirst();
                                    do {
                                        Student student = new Student(studentsCursor.getInt(studentsCursor.getColumnIndex("std_id")),
                                                studentsCursor.getInt(studentsCursor.getColumnIndex("org_ID")),
                                                studentsCursor.getString(studentsCursor.getColumnIndex("std_name")),
                                                studentsCursor.getString(studentsCursor.getColumnIndex("std_no")),
                                                studentsCursor.getString(studentsCursor.getColumnIndex("std_class")),
                                                studentsCursor.getString(studentsCursor.getColumnIndex("std_sub_class")),
                                                studentsCursor.getString(studentsCursor.getColumnIndex("DbName")),
                                                studentsCursor.getInt(studentsCursor.getColumnIndex("GardID")),
                                                studentsCursor.getInt(studentsCursor.getColumnIndex("Suspended")),
                                                studentsCursor.getInt(studentsCursor.getColumnIndex("Suspended")));
                                        // Collects distinct guardian ids as strings. For example,
                                        // students with GardIDs 7, 7 and 9 give the list ["7",
                                        // "9"].
                                        if (!GardList.contains(String.valueOf(studentsCursor.getInt(studentsCursor.getColumnIndex("GardID"))))) {
                                            GardList.add(String.valueOf(studentsCursor.getInt(studentsCursor.getColumnIndex("GardID"))));
                                        }
                                        students.add(student);
                                    } while (studentsCursor.moveToNext());
                                }
                                if (studentsCursor != null) {
                                    studentsCursor.close();
                                }
                                // Every student's GardID was added to GardList and appears there
                                // once, so the inner body runs exactly once per student. With
                                // GardIDs 7, 7 and 9, it sends three token requests, two of them
                                // for guardian 7, each with that student's DbName.
                                count = 0;
                                for (int i = 0; i < students.size(); i++) {
                                    for (int j = 0; j < GardList.size(); j++) {
                                        if (String.valueOf(students.get(i).getGardID()).equals(GardList.get(j))) {
                                            count++;
                                            // Only queues an asynchronous request and returns at
                                            // once, so the loop does not wait for any reply.
                                            backgroundService.UpdateStudentToken(String.valueOf(students.get(i).getGardID()), token, students.get(i).getDbName());
                                            if (!lastlogin.equals("")) {
                                                final JSONObject Main_Json = new JSONObject();
                                                try {
                                                    Main_Json.put("DbName", students.get(i).getDbName());
                                                    // convertDate reads the stored value as milliseconds
                                                    // since the epoch and returns null when it is not a
                                                    // number. org.json drops a key that is put with a
                                                    // null value.
                                                    Main_Json.put("LastLoginDate", convertDate(lastlogin));
                                                    Main_Json.put("GardID", students.get(i).getGardID());
                                                    // count reaches students.size() only on the final
                                                    // student. With three students, this is true only on
                                                    // the third pass, so only that request may mark the
                                                    // account updated and stop the service.
                                                    final boolean isLast = (count == students.size());

                                                    // Each student gets its own thread, which only
                                                    // queues the last-login request.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (isLast) {
                                                                UpdateLastLogin(Main_Json, true);
                                                            } else {
                                                                UpdateLastLogin(Main_Json, false);
                                                            }
                                                        }
                                                    }).start();

                                                } catch (JSONException e) {
                                                     ErrorCode="CE01";
                                                    Log.i(TAG, "doInBackground: " + e.getMessage());
                                                    // A JSON build failure stops the service before the
                                                    // CE01 log entry is written.
                                                    Intent intent = new Intent(context, UpdateToken.class);
                                                    stopService(intent);
                                                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                                }

                                            }
                                        }
                                    }

                                }


                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the background work is logged as CE02 and the service
                        // stays running.
                        Log.i(TAG, "doInBackground: " + e.getMessage());
                        ErrorCode="CE02";
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                    }
                    return null;
                }
            };


            task.execute();

        } catch (Exception e) {
            Log.i(TAG, "onStartCommand: " + e.getMessage());
            ErrorCode="CE03";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        }
        // START_STICKY asks the system to recreate the service if its process is killed while the
        // service is started.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Posts the JSON body as the request payload, and does nothing when there is no network.
     * Success needs both ResponseStatus and ErrorCode in the reply to match. Even then, only a
     * call with Updated true writes to the account and stops the service.
     */
    public void UpdateLastLogin(JSONObject Main_Json, final boolean Updated) {
        try {
            if (checkNetworkConnection()) {
                String url = "http://203.0.113.10:2979/myschool_connect/guardians/app-setLastLogin.php";


                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, Main_Json, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply that lacks either key throws JSONException, which logs CE013
                            // and stops the service.
                            String ResponseStatus = response.getString("ResponseStatus");
                            String ErrorCode = response.getString("ErrorCode");
                            if (ResponseStatus.equals("SERIAL_SENT_SUCCESSFULLY") && ErrorCode.equals("0000")) {
                                if (Updated) {
                                    DbManager db = DbManager.getInstance(context);
                                    db.updateAccount(0, Updated);
                                    Intent intent = new Intent(context, UpdateToken.class);
                                    stopService(intent);
                                }
                            }
                        } catch (JSONException e) {
                             ErrorCode="CE013";
                            Log.i(TAG, "onResponse: " + e.getMessage());
                            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                            Intent intent = new Intent(context, UpdateToken.class);
                            stopService(intent);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {

                            Intent intent = new Intent(context, UpdateToken.class);
                            stopService(intent);
                        } catch (Exception e) {
                             ErrorCode="CE014";
                            Log.i(TAG, "onErrorResponse: " + e.getMessage());
                            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                        }
                    }
                });

                MySingleton.getmInstance(context).addToRequestQueue(request);
            }
        } catch (Exception e) {
            Log.i(TAG, "UpdateLastLogin: " + e.getMessage());
            ErrorCode="CE015";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * True only when there is an active network that reports itself as connected. On any exception
     * it logs CE016 and returns false.
     */
    public boolean checkNetworkConnection() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            return (networkInfo != null && networkInfo.isConnected());
        } catch (Exception e) {
            Log.i(TAG, "checkNetworkConnection: " + e.getMessage());
            ErrorCode="CE016";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            return false;
        }
    }


    /**
     * Parses a millisecond epoch string and formats it in the device's default time zone, using
     * English digits and names. For example, "0" gives "1970-01-01 00:00:00" on a device set to
     * UTC. Non-numeric input sets CE017 without logging and returns null.
     */
    public static String convertDate(String time) {
        String date = null;
        try {
            long timestamp = Long.parseLong(time);
            Date d = new Date(timestamp);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            date = format.format(d);

        } catch (Exception e) {
             ErrorCode="CE017";

        }
        return date;
    }


    /**
     * Inner helper that keeps its own context for preferences, connectivity and the request queue.
     * It writes through the outer service's pref, editor and ErrorCode, and logs through the
     * service's base context.
     */
    public class BackgroundService {
        Context context;

        public BackgroundService(Context context) {
            try {
                this.context = context;
            } catch (Exception e) {
                Log.i(TAG, "BackgroundService: " + e.getMessage());
                ErrorCode="CE04";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            }
        }

        /**
         * Sends a form POST with the guardian id, database name and token, and does nothing when
         * offline. When the reply's ErrorCode is "0000", the REG_UPDATED preference is set to
         * false if Status is "OK" and to true otherwise. Other error codes leave the preference
         * unchanged.
         */
        public void UpdateStudentToken(final String gardID, final String token, final String dbName) {
            try {

                if (checkNetworkConnection()) {

                    StringRequest request = new StringRequest(Request.Method.POST, "http://203.0.113.10:2979/myschool_connect/guardians/app-UpdateToken.php", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // This local shadows the static field, so the reply's code never
                                // reaches the catch log.
                                String ErrorCode = jsonObject.getString("ErrorCode");
                                if (ErrorCode.equals("0000")) {
                                    if (jsonObject.getString("Status").equals("OK")) {
                                        UpdateTokenStatus(false);
                                    } else {
                                        UpdateTokenStatus(true);
                                    }
                                }
                            } catch (JSONException e) {
                                 ErrorCode="CE05";
                                Log.i(TAG, "onResponse: " + e.getMessage());
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                // A reply that is not valid JSON, or that lacks the expected keys,
                                // logs CE05 and stops the service.
                                Intent intent = new Intent(context, UpdateToken.class);
                                stopService(intent);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {

                                Intent intent = new Intent(context, UpdateToken.class);
                                stopService(intent);
                            } catch (Exception e) {
                                 ErrorCode="CE06";
                                Log.i(TAG, "onErrorResponse: " + e.getMessage());
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                            }

                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> parms = new HashMap<>();
                            parms.put("GardID", gardID.trim());
                            parms.put("DbName", dbName.trim());
                            parms.put("GardToken", token);
                            return parms;
                        }
                    };

                    // A 100-second initial timeout, with Volley's default retry count and backoff
                    // multiplier.
                    request.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    MySingleton.getmInstance(context).addToRequestQueue(request);

                }
            } catch (Exception e) {
                Log.i(TAG, "UpdateStudentToken: " + e.getMessage());
                 ErrorCode="CE07";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            }
        }


        /**
         * Returns "" when no token was ever stored, and null when reading the preferences throws.
         */
        private String getTokent() {
            try {
                pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                return pref.getString(REG_TOKEN, "");
            } catch (Exception e) {
                Log.i(TAG, "getTokent: " + e.getMessage());
                 ErrorCode="CE08";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            }
            return null;
        }

        /**
         * Defaults to true when the flag has never been written. It reads through the application
         * context rather than the helper's own context.
         */
        private boolean isTokentUpdated() {
            try {
                pref = getApplication().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                return pref.getBoolean(REG_UPDATED, true);
            } catch (Exception e) {
                Log.i(TAG, "isTokentUpdated: " + e.getMessage());
                 ErrorCode="CE09";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());

            }
            return false;
        }

        /**
         * Same check as the outer method, but it uses the helper's context and logs CE010.
         */
        public boolean checkNetworkConnection() {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                return (networkInfo != null && networkInfo.isConnected());
            } catch (Exception e) {
                Log.i(TAG, "checkNetworkConnection: " + e.getMessage());
                 ErrorCode="CE010";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                return false;
            }
        }


        /**
         * apply() commits the change in memory at once and writes it to disk in the background, so
         * later reads in this process already see the new value.
         */
        public void UpdateTokenStatus(boolean status) {
            try {
                pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                editor = pref.edit();
                editor.putBoolean(REG_UPDATED, status);
                editor.apply();
            } catch (Exception e) {
                Log.i(TAG, "UpdateTokenStatus: " + e.getMessage());
                 ErrorCode="CE011";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            }
        }

        /**
         * Returns the stored Suspended value, 0 when it has never been set, and 0 when the read
         * throws.
         */
        public int isSuspended() {
            try {
                pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                editor = pref.edit();

                return pref.getInt("Suspended", 0);
            } catch (Exception e) {
                Log.i(TAG, "isSuspended: " + e.getMessage());
                 ErrorCode="CE012";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                return 0;
            }
        }
    }

}
