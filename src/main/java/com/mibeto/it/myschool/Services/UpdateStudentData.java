/*
 * Handles one pushed message per start: for message type "2" it downloads that message's details
 * by ID, replaces the student's stored fee and part rows with the downloaded ones, shows one
 * notification and then stops itself. The inner BackgroundService does the network work.
 * UpdateStudentFees checks connectivity, queues a Volley POST on the MySingleton queue, and hands
 * the reply to a worker thread that writes through the DbManager singleton. RefreshFees is a
 * second path that asks another endpoint directly for a student's fee data and writes it the same
 * way. Each catch block writes to the catch log through DbManager.insertCatchLog, using a CE code
 * held in the shared static ErrorCode.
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

public class UpdateStudentData extends Service {
    static final String TAG = "UpdateStudentData";
    /**
     * Static, so all instances and threads share it; each catch block overwrites it just before
     * logging, so it only describes the latest failure. CE05, CE06 and CE07 are set both in
     * RefreshFees and in UpdateStudentFees, so the logged message text is what tells those paths
     * apart.
     */
    static String ErrorCode = "CE00";
    Context context = this;
    /**
     * Set by RefreshFees from the matched student row and sent as the DbName request parameter. If
     * no row matches, it keeps whatever value it already held, which is null on a fresh instance.
     */
    String DbName;
    /**
     * Limits the fees notification to one per service instance: it is checked before notifying and
     * set to true after the first notification.
     */
    boolean ShowNotification =false;
    School school;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("ABB", "Started");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only through start commands
        // and stops itself.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android passes a null intent when it recreates a START_STICKY service. That, or a
        // missing MessageType extra, throws here or at the equals check below and ends in the CE01
        // catch, with no request sent.
        try {
            String MessageType = intent.getStringExtra("MessageType");
            String org_ID = intent.getStringExtra("org_ID");
            String reg_id = intent.getStringExtra("reg_id");
            String SubClassID = intent.getStringExtra("SubClassID");
            String StudentID = intent.getStringExtra("StudentID");
            String MessageID = intent.getStringExtra("MessageID");
            // Kept in a field because the worker thread in UpdateStudentFees later uses it to look
            // up the school name for the notification.
            school = new School(this);
            BackgroundService service= new BackgroundService(this);

            Log.e("fees_refresh", "Start");

            // Only type "2" is handled. For any other type nothing is queued, and nothing in this
            // class stops the service on that path.
            if(MessageType.equals("2"))
            {
                 service.UpdateStudentFees(org_ID,MessageID);

            }
        } catch (Exception e) {
            Log.i(TAG, "onStartCommand: " + e.getMessage());
            ErrorCode = "CE01";
            // getStackTrace()[0] is the frame where the exception was thrown, so the log stores
            // that line number next to the message.
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        }
        // START_STICKY asks Android to recreate the service after its process is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Log.i("BAA", "STOPED");
        } catch (Exception e) {
            Log.i(TAG, "onDestroy: " + e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        }
    }



    /**
     * A non-static inner class, so its methods share the outer service's fields (DbName,
     * ShowNotification, school, ErrorCode) and call its stopService and getBaseContext directly.
     */
    public class BackgroundService {
        Context context;
        public BackgroundService(Context context) {
            try
            {
                this.context = context;
            } catch (Exception e) {
                Log.i(TAG, "BackgroundService: " + e.getMessage());
                ErrorCode = "CE03";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            }
        }
        /**
         * Posts the registration, guardian and student IDs to the data endpoint and, on a "0000"
         * reply, replaces the student's fee and part rows for this organization. StdID and org_ID
         * must parse as integers, or a NumberFormatException ends in the CE07 catch. It checks no
         * connectivity first and never stops the service.
         */
        public void RefreshFees(String StdID, final String MyRegID, String org_ID, final String GaurdianID)
        {
            try {
                final Integer MyStdID = Integer.parseInt(StdID);
                final Integer org_ID_num = Integer.parseInt(org_ID);
                // The request names the student's own school database.
                Cursor student = DbManager.getInstance(context).getStudents(MyStdID, org_ID_num);
                if (student.moveToFirst()) DbName = student.getString(student.getColumnIndex("DbName"));
                student.close();
                Log.e("fees_refresh", "MyStdID:" + MyStdID + ", MyRegID:" + MyRegID);
                String link = "http://203.0.113.10:2979/myschool_connect/guardians/app-getMobileData.php";
                // Volley calls both listeners on the main thread, so the parsing and database
                // writes in this onResponse run there.
                StringRequest request = new StringRequest(Request.Method.POST, link,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.e("fees_refresh", "response: " + response);
                                JSONObject descOBJ = null;
                                try {
                                    // The reply must be a JSON array whose first element carries
                                    // ErrorCode, StdFees and StdPart; an empty array or a
                                    // non-array body throws JSONException and is logged as CE04.
                                    JSONArray response1 = new JSONArray(response);
                                    descOBJ = response1.getJSONObject(0);

                                    // "0000" is treated as success and "9999" is only logged; any
                                    // other code, or a missing one, falls through to the final
                                    // branch or the JSON catch.
                                    if (descOBJ != null && descOBJ.getString("ErrorCode").equals("0000"))
                                    {
                                        JSONArray StdFeesArray = descOBJ.getJSONArray("StdFees");
                                        JSONArray StdPartArray = descOBJ.getJSONArray("StdPart");

                                        // Stored rows are deleted only when the reply has at least
                                        // one fee entry, so an empty StdFees leaves stored fees
                                        // and parts untouched; parts are written only inside this
                                        // branch.
                                        if (StdFeesArray != null && StdFeesArray.length() > 0)
                                        {
                                                // Both tables are cleared for this student and
                                                // organization first, so the loops rebuild them
                                                // instead of adding duplicate rows.
                                                DbManager.getInstance(context).DeleteStudentFees(MyStdID,""+ org_ID_num);
                                                DbManager.getInstance(context).DeleteStudentParts(MyStdID,""+ org_ID_num);
                                                JSONObject object =null;
                                                for (int i = 0; i < StdFeesArray.length(); i++)
                                                {
                                                    object = (JSONObject) StdFeesArray.get(i);
                                                    // Each row is stored under the StdID given in that
                                                    // row of the reply, while the deletion above used
                                                    // MyStdID.
                                                    int stdID= Integer.parseInt(object.getString("StdID"));
                                                    // Fee type names arrive Base64 encoded and are
                                                    // decoded to UTF-8 text; fee values, part dates and
                                                    // part values are stored as the strings received.
                                                    byte[] FeesTypeName = Base64.decode(object.getString("FeesTypeName"), Base64.DEFAULT);
                                                    String RealFeesTypeName = new String(FeesTypeName, "UTF-8");
                                                    int FeesTypeID= Integer.parseInt(object.getString("FeesTypeID"));
                                                    String StdFeesValue= object.getString("StdFeesValue");
                                                    DbManager.getInstance(context).insertStudentFees(stdID,FeesTypeID,RealFeesTypeName,StdFeesValue, org_ID_num);
                                                }
                                                if (StdPartArray != null && StdPartArray.length() > 0)
                                                {
                                                    for (int i = 0; i < StdPartArray.length(); i++)
                                                    {
                                                        object = (JSONObject) StdPartArray.get(i);
                                                        int stdID= Integer.parseInt(object.getString("StdID"));
                                                        String PartDate= object.getString("PartDate");
                                                        String PartValue= object.getString("PartValue");
                                                        int Payed= Integer.parseInt(object.getString("Payed"));
                                                        DbManager.getInstance(context).insertStudentPart(stdID,PartDate,PartValue,Payed, org_ID_num);

                                                    }
                                                }
                                        }
                                        Log.e("fees_refresh", "response: " + descOBJ.getString("ErrorCode"));
                                    }
                                    else if (descOBJ != null && descOBJ.getString("ErrorCode").equals("9999"))
                                    {
                                        Log.e("fees_refresh", "response: " + descOBJ.getString("ErrorCode"));

                                    }
                                    else {
                                        Log.e("fees_refresh", "response: null");

                                    }

                                } catch (JSONException e) {
                                    Log.e("fees_refresh", "1" + e.getMessage().toString());
                                    ErrorCode = "CE04";
                                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());

                                } catch (UnsupportedEncodingException e) {
                                    Log.e("fees_refresh", "2" + e.getMessage().toString());
                                    ErrorCode = "CE05";
                                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                               }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("fees_refresh", "3" + error.getMessage());
                                ErrorCode = "CE06";
                                // Transport failures, including a timeout after the retry, land
                                // here and are logged as CE06 with no stored data changed.
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, error.getMessage());
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("DbName", DbName);
                        params.put("orgID", "" + org_ID_num);
                        params.put("RegID", "" + MyRegID);
                        params.put("GardID", "" + GaurdianID);
                        params.put("StdID", "" + MyStdID);
                        params.put("GetModules", "1,0,0,0,0,0,0,0");
                        params.put("AppType", "1");
                        return params;
                    }
                };
                // 1000 ms first timeout, one retry, multiplier 1.0. Volley adds timeout ×
                // multiplier on each retry, so the second try waits 2000 ms and the request fails
                // after two attempts.
                request.setRetryPolicy(new DefaultRetryPolicy(
                        1000,
                        1,
                        1.0f));
                // The method returns once the request is queued; the reply is handled later by the
                // listeners above.
                MySingleton.getmInstance(context).addToRequestQueue(request);
            } catch (Exception e) {
                Log.i(TAG, "RefreshFees: " + e.getMessage());
                ErrorCode = "CE07";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            }
        }

        /**
         * Fetches one pushed message by MessagID and applies the fee data inside it, then stops
         * the service; without a connection it stops the service at once. org_ID must be a decimal
         * integer string: it is parsed inside the worker thread, whose catch clauses handle only
         * JSONException and UnsupportedEncodingException.
         */
        public void UpdateStudentFees(String org_ID, String MessagID)
        {
            try
            {
                // With no network no request is made, and the else branch stops the service so it
                // does not stay running.
                if(checkNetworkConnection())
                {
                    final String org_ID_final = org_ID;
                    String link = "http://messages.example/getMessageDetails.php";
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, link,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(final String response) {
                                    // Parsing and database writes run off the main thread
                                    Thread thread=new Thread(new Runnable() {
                                        @Override
                                        public void run() {

                                            JSONObject jsonObject = null;
                                            try {
                                                // Reply shape: an object with ErrorCode and
                                                // ServerResponse. ServerResponse holds MessageDate
                                                // and MessageDetails. MessageDetails is itself a
                                                // JSON string with its own ErrorCode plus StdFees
                                                // and StdPart, which are in turn JSON strings parsed
                                                // as arrays.
                                                jsonObject = new JSONObject(response);
                                                // Stays 0 unless a "0000" reply is parsed, in which
                                                // case the notification step below looks up student
                                                // 0.
                                                Integer StudentID = 0;

                                                // Any code other than "0000" skips all database
                                                // writes but still reaches the notification step and
                                                // stopService.
                                                if (jsonObject.getString("ErrorCode").equals("0000"))
                                                {

                                                    jsonObject = jsonObject.getJSONObject("ServerResponse");
                                                    Log.i("ServerResponse", jsonObject.toString());
                                                    String MessageDate = jsonObject.getString("MessageDate");
                                                    String MessageDetails = jsonObject.getString("MessageDetails");
                                                    jsonObject = new JSONObject(MessageDetails);
                                                    String StdFees = jsonObject.getString("StdFees");
                                                    String StdPart = jsonObject.getString("StdPart");

                                                    JSONArray jsonArray_StdFees = new JSONArray(StdFees);
                                                    JSONArray jsonArray_StdPart = new JSONArray(StdPart);
                                                    Log.i("StdFeesArray", StdFees);
                                                    Log.i("StdPartArray", StdPart);

                                                    // The student is taken from the first fee entry, so
                                                    // an empty StdFees array throws JSONException here
                                                    // and the service stops through the CE05 catch
                                                    // without touching stored data.
                                                    StudentID = Integer.parseInt(jsonArray_StdFees.getJSONObject(0).getString("StdID"));

                                                    // The ErrorCode inside MessageDetails must also be
                                                    // "0000" before anything is written.
                                                    if (jsonObject.getString("ErrorCode").equals("0000"))
                                                    {
                                                        Cursor students = DbManager.getInstance(context).getStudents(StudentID, Integer.parseInt(org_ID_final));
                                                        // Rows are replaced only for a student already
                                                        // stored for this organization; for an unknown
                                                        // student the fee data is not stored.
                                                        if (students != null && students.getCount() > 0)
                                                        {
                                                            // Deleting both tables first makes this a full
                                                            // replacement. Parts are rewritten whatever StdPart
                                                            // holds, so an empty StdPart leaves the student with
                                                            // no part rows.
                                                            DbManager.getInstance(context).DeleteStudentFees(StudentID,org_ID_final);
                                                            DbManager.getInstance(context).DeleteStudentParts(StudentID,org_ID_final);

                                                            JSONObject object = null;
                                                            for (int i = 0; i < jsonArray_StdFees.length(); i++)
                                                            {
                                                                object = (JSONObject) jsonArray_StdFees.get(i);
                                                                int stdID = Integer.parseInt(object.getString("StdID"));
                                                                byte[] FeesTypeName = Base64.decode(object.getString("FeesTypeName"), Base64.DEFAULT);
                                                                String RealFeesTypeName = new String(FeesTypeName, "UTF-8");
                                                                int FeesTypeID = Integer.parseInt(object.getString("FeesTypeID"));
                                                                String StdFeesValue = object.getString("StdFeesValue");
                                                                DbManager.getInstance(context).insertStudentFees(stdID, FeesTypeID, RealFeesTypeName, StdFeesValue, Integer.parseInt(org_ID_final));
                                                            }

                                                            for (int i = 0; i < jsonArray_StdPart.length(); i++)
                                                            {
                                                                object = (JSONObject) jsonArray_StdPart.get(i);
                                                                int stdID = Integer.parseInt(object.getString("StdID"));
                                                                String PartDate = object.getString("PartDate");
                                                                String PartValue = object.getString("PartValue");
                                                                int Payed = Integer.parseInt(object.getString("Payed"));
                                                                DbManager.getInstance(context).insertStudentPart(stdID, PartDate, PartValue, Payed, Integer.parseInt(org_ID_final));
                                                            }
                                                        }
                                                        if (students != null) students.close();
                                                    }
                                                }
                                                // Runs after the write attempt whatever the
                                                // ErrorCode was, but notifies only if a stored row
                                                // exists for StudentID. The title joins a fixed
                                                // prefix with the name from School.getSchoolByStdID,
                                                // and the text joins a fixed message with the row's
                                                // std_name.
                                                if(!ShowNotification)
                                                {
                                                    Cursor students = DbManager.getInstance(context).getStudents(StudentID, Integer.parseInt(org_ID_final));

                                                    if (students != null && students.getCount() > 0)
                                                    {
                                                        students.moveToFirst();
                                                        String std_name = students.getString(students.getColumnIndex("std_name"));
                                                        String SchoolName = school.getSchoolByStdID(StudentID, Integer.parseInt(org_ID_final));
                                                        Notification notification = new Notification(context);
                                                        notification.DisplasyNotification("الرسوم الدراسية - " + SchoolName, "تم تحديث رسوم الطالب " + std_name);
                                                        // Later replies handled by this same instance skip
                                                        // the notification block.
                                                        ShowNotification=true;
                                                    }
                                                    if (students != null) students.close();
                                                }
                                                // Ends the service after one message; a later start
                                                // creates a new instance, with ShowNotification back
                                                // to false.
                                                Intent serviceIntent = new Intent(context, UpdateStudentData.class);
                                                stopService(serviceIntent);
                                            } catch (JSONException e) {
                                                Log.i(TAG, "run: " + e.getMessage());
                                                ErrorCode = "CE05";
                                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                                // A malformed reply still stops the service, so it
                                                // does not keep running after the failure.
                                                Intent serviceIntent = new Intent(context, UpdateStudentData.class);
                                                stopService(serviceIntent);
                                                e.printStackTrace();
                                            } catch (UnsupportedEncodingException e) {
                                                // Unlike the JSON catch, this path logs and returns
                                                // without calling stopService.
                                                ErrorCode = "CE06";
                                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                                e.printStackTrace();
                                                Log.i(TAG, "run:  " + e.getMessage());
                                            }
                                        }
                                    });
                                    thread.start();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    try {
                                        // A Volley network or server error also ends the service;
                                        // no catch-log entry is written for the Volley error
                                        // itself.
                                        Intent serviceIntent = new Intent(context, UpdateStudentData.class);
                                        stopService(serviceIntent);
                                    } catch (Exception e) {
                                        Log.i(TAG, "onErrorResponse: " + e.getMessage());
                                        ErrorCode = "CE07";
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                    }
                                }
                            }
                    ) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<>();
                            // Trimmed so that surrounding whitespace in the message ID taken from
                            // the start intent is not sent to the server.
                            params.put("MessagID", MessagID.trim());
                             return params;
                        }
                    };
                    // 5000 ms first timeout, one retry, multiplier 1.0: the retry waits 10000 ms,
                    // so a silent server is given up after about 15 seconds, and the ErrorListener
                    // then stops the service.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                            5000,
                            1,
                            1.0f));
                    MySingleton.getmInstance(context).addToRequestQueue(stringRequest);
                } else {
                    stopService(new Intent(context, UpdateStudentData.class));
                }

            } catch (Exception e) {
                Log.i(TAG, "UpdateStudentFees: " + e.getMessage());
                ErrorCode = "CE08";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            }

        }
        /**
         * Returns false when there is no active network, when it is not connected, or when reading
         * connectivity throws, which is logged as CE09.
         */
        public boolean checkNetworkConnection() {
            boolean connected = false;
            try {
                NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                connected = networkInfo != null && networkInfo.isConnected();
            } catch (Exception e) {
                Log.i(TAG, "checkNetworkConnection: " + e.getMessage());
                ErrorCode = "CE09";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            }
            return connected;

        }

    }


}
