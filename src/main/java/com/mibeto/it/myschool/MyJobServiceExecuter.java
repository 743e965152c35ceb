/*
 * Sends the token saved under REG_TOKEN and the last login time to the server for every stored
 * student. doInBackground does nothing when the "Suspended" preference is non-zero or no token is
 * saved. Otherwise it reads LastLogin from account row 1 and loads all students. For each student
 * it queues a token update through the inner BackgroundService and, if a login time exists, starts
 * a thread that posts it with UpdateLastLogin. Requests go to the MySingleton queue only while a
 * network is connected, and their responses update the "UPDATED" preference or the account record.
 */
package com.mibeto.it.myschool;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.mibeto.it.myschool.data.network.MySingleton;
import com.mibeto.it.myschool.ui.behaviour.Student;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJobServiceExecuter extends AsyncTask<Void, Void, String> {
    static final String TAG = "MyJobServicesExecuter";
    static String ERROR_CODE = "EC00";
    Context context;
    int PRIVATE_MODE = 0;
    private static final String PREF_NAME = "MySchoolapp";
    /**
     * Shared with the inner BackgroundService, which reassigns pref and editor on each of its
     * calls instead of keeping its own.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    private static final String REG_TOKEN = "REG_TOKEN";
    private static final String REG_UPDATED = "UPDATED";
    /**
     * Counts last-login posts queued in the current run; reset to 0 before the loop so the
     * final-post flag is computed per run.
     */
    int count = 0;

    public MyJobServiceExecuter(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... voids) {
        ArrayList<Student> studList = new ArrayList<>();
        ArrayList<String> GardList = new ArrayList<>();
        BackgroundService backgroundService = new BackgroundService(context);
        // A stored non-zero "Suspended" value skips all work, and the task still returns "OK".
        if (backgroundService.isSuspended() == 0) {
            String lastLogin = "";
            Cursor cursor = DbManager.getInstance(context).getAccount(1);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Epoch milliseconds as a decimal string, written through updateAccountLoginDate
                // in the onPause handlers; stays "" when row 1 is missing, which later skips the
                // last-login posts.
                lastLogin = cursor.getString(cursor.getColumnIndex("LastLogin"));
            }
            if (cursor != null) {
                cursor.close();
            }
            String tokent = backgroundService.getTokent();
            // Without a saved token nothing is sent, not even the last-login posts.
            if (!tokent.equals("")) {
                Cursor c = DbManager.getInstance(context).getStudents();
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        Student student = null;
                        int stud_id = c.getInt(c.getColumnIndex("std_id"));
                        String std_no = c.getString(c.getColumnIndex("std_no"));
                        int org_id = c.getInt(c.getColumnIndex("org_ID"));
                        String std_name = c.getString(c.getColumnIndex("std_name"));
                        String std_class = c.getString(c.getColumnIndex("std_class"));
                        String std_sub_class = c.getString(c.getColumnIndex("std_sub_class"));
                        int GardID = c.getInt(c.getColumnIndex("GardID"));
                        String DbName = c.getString(c.getColumnIndex("DbName"));
                        int suspended = c.getInt(c.getColumnIndex("Suspended"));
                        student = new Student(stud_id, org_id, std_name, std_no, std_class, std_sub_class, DbName, GardID, suspended, suspended);
                        // GardList keeps each guardian id once, as a string, in first-seen order,
                        // while studList keeps every student; two children of one guardian give
                        // one GardList entry and two studList entries.
                        if (!GardList.contains(String.valueOf(GardID))) {
                            GardList.add(String.valueOf(GardID));
                        }
                        studList.add(student);
                    } while (c.moveToNext());
                }
                if (c != null) {
                    c.close();
                }
                count = 0;
                // Each student's GardID appears in GardList exactly once, so the inner test passes
                // once per student and the body runs studList.size() times; two students sharing a
                // guardian queue the token update twice.
                for (int i = 0; i < studList.size(); i++) {
                    for (int j = 0; j < GardList.size(); j++) {
                        if (String.valueOf(studList.get(i).getGardID()).equals(GardList.get(j))) {
                            backgroundService.UpdateStudentToken(String.valueOf(studList.get(i).getGardID()), tokent, studList.get(i).getDbName());
                            // No last-login posts are made when account row 1 had no LastLogin
                            // value.
                            if (!lastLogin.equals("")) {
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("DbName", studList.get(i).getDbName());
                                    jsonObject.put("LastLoginDate", convertDate(lastLogin));
                                    jsonObject.put("GardID", studList.get(i).getGardID());
                                    // Copied into final locals so the anonymous Runnable captures
                                    // this student's payload and flag.
                                    final JSONObject Main_Json = jsonObject;
                                    // count rises once per post, so only the post for the last
                                    // student sees it reach studList.size(); with 3 students the
                                    // flags come out false, false, true.
                                    final boolean lastOne = ++count >= studList.size();
                                    // One new thread per student; UpdateLastLogin only checks the
                                    // network and enqueues the request, so each thread ends once
                                    // that is done.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.i("jsonObject", "okk");
                                            UpdateLastLogin(Main_Json, lastOne);
                                        }
                                    }).start();

                                } catch (JSONException e) {
                                }
                            }
                        }
                    }
                }
            }
        }
        // Always "OK"; the queued requests have not necessarily finished when this returns.
        return "OK";
    }

    /**
     * Inner (non-static) class so it can use the outer pref, editor and preference keys; its own
     * context field shadows the outer one but receives the same value here.
     */
    public class BackgroundService {
        Context context;

        public BackgroundService(Context context) {
            this.context = context;
        }

        public void UpdateStudentToken(final String GardID, final String Token, final String DbName) {
            if (checkNetworkConnection()) {
                // POSTs the form fields GardID, DbName and GardToken built in getParams; the reply
                // is parsed as JSON with ErrorCode and Status keys.
                StringRequest request = new StringRequest(Request.Method.POST, "http://203.0.113.10:2979/myschool_connect/guardians/app-UpdateToken.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            // Only ErrorCode "0000" changes anything: Status "OK" stores
                            // UPDATED=false, and any other status stores true; other codes,
                            // malformed JSON and network errors leave the flag unchanged.
                            if (object.getString("ErrorCode").equals("0000")) {
                                if (object.getString("Status").equals("OK")) {
                                    UpdateTokenStatus(false);
                                } else {
                                    UpdateTokenStatus(true);
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> Params = new HashMap<>();
                        Params.put("GardID", GardID);
                        Params.put("DbName", DbName);
                        Params.put("GardToken", Token);
                        return Params;
                    }
                };
                // Initial timeout of 100000 ms with Volley's default retry count and backoff
                // multiplier.
                request.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                MySingleton.getmInstance(context).addToRequestQueue(request);
            }
        }

        private String getTokent() {
            pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            // Returns "" when no token was saved, which doInBackground treats as nothing to send.
            return pref.getString(REG_TOKEN, "");
        }

        private boolean isTokentUpdated() {
            pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            // Defaults to true when the key has never been written.
            return pref.getBoolean(REG_UPDATED, true);
        }

        public boolean checkNetworkConnection() {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            // True only when an active network exists and reports itself connected; otherwise
            // callers skip their request without any notice.
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            } else {
                return false;
            }
        }

        public void UpdateTokenStatus(boolean status) {
            pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
            editor.putBoolean(REG_UPDATED, status);
            editor.apply();
        }

        /**
         * Reads the "Suspended" int with default 0, so a missing key counts as not suspended.
         */
        public int isSuspended() {
            pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
            return pref.getInt("Suspended", 0);
        }

    }

    /**
     * Posts the payload built in doInBackground as the JSON body; DbManager.updateAccount(0, true)
     * runs only when Updated is true and the reply has ResponseStatus "SERIAL_SENT_SUCCESSFULLY"
     * with ErrorCode "0000". A reply missing either key throws JSONException, which is ignored.
     */
    public void UpdateLastLogin(JSONObject jsonobject, final boolean Updated) {
        if (checkNetworkConnection()) {
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST
                    , "http://203.0.113.10:2979/myschool_connect/guardians/app-setLastLogin.php", jsonobject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        String ResponseStatus = response.getString("ResponseStatus");
                        String ErrorCode = response.getString("ErrorCode");
                        if (ResponseStatus.equals("SERIAL_SENT_SUCCESSFULLY") && ErrorCode.equals("0000")) {
                            if (Updated) {
                                DbManager.getInstance(context).updateAccount(0, Updated);
                            }

                        }
                    } catch (JSONException e) {

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            // No retry policy is set here, so Volley's defaults apply, unlike the token request.
            MySingleton.getmInstance(context).addToRequestQueue(jsonObjectRequest);
        }
    }

    public boolean checkNetworkConnection() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parses epoch milliseconds from a decimal string and formats them as yyyy-MM-dd HH:mm:ss in
     * the default time zone; Locale.ENGLISH keeps Latin digits even after setLocal makes Arabic
     * the default. An empty or non-numeric string throws NumberFormatException.
     */
    public static String convertDate(String date) {
        String formattedDate = "";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        long value = Long.parseLong(date);
        Date dateFormate = new Date(value);
        formattedDate = formatter.format(dateFormate);
        return formattedDate;
    }
}
