/*
 * Refreshes the locally stored fee and installment records of students in the background, either
 * for the one student named by a message or for every stored student of an organization.
 * doInBackground chooses the path: a StudentID of "0" takes the all-students path, and any other
 * value takes the single-message path. Both paths only queue POST requests on the shared Volley
 * queue, so doInBackground returns before any response is stored. Each response handler deletes
 * the student's stored fees and installments and then inserts the rows it received. The
 * single-message path also shows one notification per task instance. Exceptions are logged to the
 * catch log under the CE codes held in the shared ErrorCode.
 */
package com.mibeto.it.myschool;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mibeto.it.myschool.Util.Notification;
import com.mibeto.it.myschool.Util.School;
import com.mibeto.it.myschool.data.network.MySingleton;
import com.mibeto.it.myschool.ui.behaviour.Student;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFeesJobServiceExecuter extends AsyncTask<Void, Void, String> {
    /**
     * Used for the database, the network queue, connectivity checks and notifications; every
     * method needs it to be non-null.
     */
    Context context;
    /**
     * Set by the full constructor; of these message fields, only org_ID, StudentID and MessagID
     * are read, and StudentID decides the path in doInBackground.
     */
    String MessageType;
    String org_ID;
    String SubClassID;
    String StudentID;
    String MessagID;

    static final String TAG = "UpdateFeesJobServiceExecuter";

    /**
     * Scratch fields that UpdateAllStudentsFees overwrites for each cursor row, so after the loop
     * they hold the last student's values.
     */
    Integer MyStdID;
    Integer MyRegID;
    String std_no;
    String std_name;
    String std_class;
    String std_sub_class;
    String DbName;
    Integer GardID;
    Integer Suspended;

    /**
     * Built only by the full constructor; the single-message handler uses it to look up the school
     * name for the notification.
     */
    School school;
    /**
     * Stays false until a notification is shown, which limits this instance to at most one
     * notification.
     */
    boolean ShowNotification = false;
    /**
     * Gets one entry for each student row visited by UpdateAllStudentsFees and is never cleared,
     * so calling that method twice adds the rows twice.
     */
    ArrayList<Student> students = new ArrayList<>();
    /**
     * Static, so every instance shares the last code set; each catch block sets it just before
     * writing it to the catch log.
     */
    static String ErrorCode="CE00";

    // SharedPreferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;
    // Shared pref mode
    int PRIVATE_MODE = 0;
    private static final String PREF_NAME = "MySchoolapp";
    private static final String REG_TOKEN = "REG_TOKEN";

    private static final String REG_UPDATED = "UPDATED";


    /**
     * Sets only the context, leaving the message fields and school unset; the catch logs to the
     * catch log under CE01.
     */
    public UpdateFeesJobServiceExecuter(Context context) {
        try {
            this.context = context;
        } catch (Exception e) {
            Log.i(TAG, "UpdateFeesJobServiceExecuter: " + e.getMessage());
            ErrorCode="CE01";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Takes all the values doInBackground needs, including the StudentID whose value "0" selects
     * the all-students path.
     */
    public UpdateFeesJobServiceExecuter(Context context, String MessageType, String org_ID, String SubClassID, String StudentID, String MessagID) {
        this.context = context;
        this.MessageType = MessageType;
        this.org_ID = org_ID;
        this.SubClassID = SubClassID;
        this.StudentID = StudentID;
        this.MessagID = MessagID;
        school = new School(this.context);
    }


    @Override
    protected String doInBackground(Void... voids) {
        try {
            // A null StudentID throws here; the catch below logs it under CE02 and returns an
            // empty string.
            if (StudentID.equals("0")) {
                UpdateAllStudentsFees(org_ID);
            } else {
                UpdateStudentFees(org_ID, MessagID);
            }
              // This result only means the requests were queued, because the database writes
              // happen later in the response callbacks.
              return "UpdateStudentFees";
        } catch (Exception e) {
            Log.i(TAG, "doInBackground: " + e.getMessage());
            ErrorCode="CE02";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            return "";
        }
    }

    /**
     * Asks the message endpoint for the details of MessagID and, on a success code, replaces the
     * fees and installments of the student named in the first fee row. Nothing is sent without an
     * active connection.
     */
    public void UpdateStudentFees(String OrgID, String MessagID) {
        try {
            // When the check fails nothing is queued or logged, and the message is not fetched
            // again later.
            if (checkNetworkConnection()) {
                StringRequest stringRequest = new StringRequest(Request.Method.POST,
                        "http://app.school-portal.example/getMessageDetails.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response) {

                                // Volley delivers responses on the main thread, so the JSON
                                // parsing and database work run on a new thread, one per response.
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            int stdID = 0;
                                            // Only "0000" counts as success; any other code skips
                                            // storage but still reaches the notification step with
                                            // stdID left at 0.
                                            if (jsonObject.getString("ErrorCode").equals("0000")) {

                                                JSONObject jsonObjectServerResponse = jsonObject.getJSONObject("ServerResponse");
                                                Log.i("ServerResponse", jsonObjectServerResponse.toString());
                                                String MessageDate = jsonObjectServerResponse.getString("MessageDate");
                                                // MessageDetails arrives as a string holding JSON,
                                                // and its StdFees and StdPart entries are strings
                                                // holding arrays, so each level is parsed again.
                                                String msgTypeDetail = jsonObjectServerResponse.getString("MessageDetails");

                                                JSONObject jsonObjectMSGDetails = new JSONObject(msgTypeDetail);
                                                String MyStdFees = jsonObjectMSGDetails.getString("StdFees");
                                                String MyStdParts = jsonObjectMSGDetails.getString("StdPart");
                                                JSONArray MyStdFeesJsonArray = new JSONArray(MyStdFees);
                                                JSONArray MyStdPartsJsonArray = new JSONArray(MyStdParts);

                                                // The student id comes from the first fee row. An
                                                // empty StdFees array throws a JSONException here,
                                                // which ends this run before anything is deleted or
                                                // notified.
                                                JSONObject jsonObjectStdFees = MyStdFeesJsonArray.getJSONObject(0);
                                                int std_id = Integer.parseInt(jsonObjectStdFees.getString("StdID"));
                                                stdID = std_id;
                                                // The nested payload has its own error code, so a
                                                // successful outer reply with a failed inner one
                                                // stores nothing.
                                                String ErrorCodeJS = jsonObjectMSGDetails.getString("ErrorCode");

                                                if (ErrorCodeJS.equals("0000")) {

                                                    // Storage happens only for a student already held
                                                    // for this org. For example, std_id 12 with no local
                                                    // row under OrgID 5 leaves the database untouched.
                                                    Cursor crsStudent = DbManager.getInstance(context).getStudents(std_id, Integer.parseInt(OrgID));
                                                    if (crsStudent != null && crsStudent.getCount() > 0) {

                                                        // Deleting first turns the inserts into a full
                                                        // replacement. If a later row fails to parse, the
                                                        // data deleted here stays lost and only the earlier
                                                        // rows remain.
                                                        DbManager.getInstance(context).DeleteStudentFees(std_id, OrgID);
                                                        DbManager.getInstance(context).DeleteStudentParts(std_id, OrgID);
                                                        for (int i = 0; i < MyStdFeesJsonArray.length(); i++) {
                                                            JSONObject jsonObjectStud = (JSONObject) MyStdFeesJsonArray.get(i);
                                                            int StdID = Integer.parseInt(jsonObjectStud.getString("StdID"));
                                                            // FeesTypeName is sent as Base64 of UTF-8 bytes and
                                                            // is decoded before storage.
                                                            byte[] data = Base64.decode(jsonObjectStud.getString("FeesTypeName"), Base64.DEFAULT);
                                                            String FeesTypeName = new String(data, "UTF-8");
                                                            int FeesTypeID = Integer.parseInt(jsonObjectStud.getString("FeesTypeID"));
                                                            String StdFeesValue = jsonObjectStud.getString("StdFeesValue");
                                                            DbManager.getInstance(context).insertStudentFees(StdID, FeesTypeID, FeesTypeName, StdFeesValue, Integer.parseInt(OrgID));
                                                        }
                                                        // An empty StdPart array leaves the student with no
                                                        // installment rows, because the deletes above have
                                                        // already run.
                                                        for (int i = 0; i < MyStdPartsJsonArray.length(); i++) {
                                                            JSONObject jsonObjectStud = (JSONObject) MyStdPartsJsonArray.get(i);
                                                            int StdID = Integer.parseInt(jsonObjectStud.getString("StdID"));
                                                            String PartDate = jsonObjectStud.getString("PartDate");
                                                            String PartValue = jsonObjectStud.getString("PartValue");
                                                            int Payed = Integer.parseInt(jsonObjectStud.getString("Payed"));
                                                            DbManager.getInstance(context).insertStudentPart(StdID, PartDate, PartValue, Payed, Integer.parseInt(OrgID));
                                                        }
                                                    }
                                                    if (crsStudent != null) crsStudent.close();
                                                }
                                            }
                                            // Shown only if the student exists locally. With stdID
                                            // still 0 after a failed reply, the lookup needs a
                                            // stored student with id 0 under the org.
                                            if (!ShowNotification) {
                                                Cursor crsStudent = DbManager.getInstance(context).getStudents(stdID, Integer.parseInt(OrgID));
                                                if (crsStudent != null && crsStudent.getCount() > 0) {
                                                    crsStudent.moveToFirst();
                                                    String Std_Name = crsStudent.getString(crsStudent.getColumnIndex("std_name"));
                                                    String schoolName = school.getSchoolByStdID(stdID, Integer.parseInt(OrgID));
                                                    Notification notification = new Notification(context);
                                                    // The title carries the school name and the body the
                                                    // student's name, both read from local data.
                                                    notification.DisplasyNotification("تعديل الرسوم - " + schoolName, "تم تحديث رسوم الطالب " + Std_Name);
                                                    ShowNotification = true;
                                                }
                                                if (crsStudent != null) crsStudent.close();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                thread.start();
                            }
                        }, new Response.ErrorListener() {
                    // Network failures are dropped here without a log or a catch log entry; the
                    // only retries are those of the retry policy.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> parameters = new HashMap<>();
                        // The id is trimmed before sending; a null MessagID throws here when
                        // Volley builds the body.
                        parameters.put("MessagID", MessagID.trim());

                        return parameters;
                    }

                };
                // 100000 ms, that is 100 seconds per attempt, with Volley's default retry count
                // and backoff multiplier.
                int socketTimeout = 100000;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                stringRequest.setRetryPolicy(policy);
                MySingleton.getmInstance(context).addToRequestQueue(stringRequest);
            }
        } catch (Exception e)
        {
            Log.i(TAG, "UpdateStudentFees: " + e.getMessage());
            ErrorCode="CE03";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Queues one fees request for each student stored under OrgID and records each one in
     * students. There is no connectivity check on this path; offline requests fail through the
     * error listener.
     */
    public void UpdateAllStudentsFees(final String OrgID) {
        try {
            // the students of the push's school: each is requested and filed under its org
            Cursor cursorStudents = DbManager.getInstance(context).getStudents(OrgID);
            if (cursorStudents != null && cursorStudents.getCount() > 0) {
                cursorStudents.moveToFirst();
                do {
                    // Reads the row into the shared fields, which the final locals below then copy
                    // for this request.
                    MyStdID = cursorStudents.getInt(cursorStudents.getColumnIndex("std_id"));
                    MyRegID = cursorStudents.getInt(cursorStudents.getColumnIndex("RegID"));
                    std_no = cursorStudents.getString(cursorStudents.getColumnIndex("std_no"));
                    std_name = cursorStudents.getString(cursorStudents.getColumnIndex("std_name"));
                    std_class = cursorStudents.getString(cursorStudents.getColumnIndex("std_class"));
                    std_sub_class = cursorStudents.getString(cursorStudents.getColumnIndex("std_sub_class"));
                    DbName = cursorStudents.getString(cursorStudents.getColumnIndex("DbName"));
                    GardID = cursorStudents.getInt(cursorStudents.getColumnIndex("GardID"));
                    Suspended = cursorStudents.getInt(cursorStudents.getColumnIndex("Suspended"));


                    // Logged at error level on every row, so each queued request leaves a trace
                    // with its student and registration ids.
                    Log.e("fees_refresh", "MyStdID:"+ MyStdID + ", MyRegID:"+ MyRegID);

                {
                    // Values of this row; the fields are overwritten before the request runs
                    final Integer requestStdID = MyStdID;
                    final Integer requestRegID = MyRegID;
                    final Integer requestGardID = GardID;
                    final String requestDbName = DbName;

                    // GetStudentFees
                    StringRequest stringRequest_GetStudentFees = new StringRequest(Request.Method.POST,
                            "http://203.0.113.10:2979/myschool_connect/guardians/app-getMobileData.php",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(final String response) {
                                    Log.e("UpdateStdsFees", "response: " + response);
                                    try {

                                        // The reply is an array whose first object carries the
                                        // error code and the StdFees and StdPart arrays.
                                        JSONArray responseArray = new JSONArray(response);
                                        JSONObject jsonObject = responseArray.getJSONObject(0);

                                        if (jsonObject != null && jsonObject.getString("ErrorCode").equals("0000")) {
                                            JSONArray StdFeesJSONArray = jsonObject.getJSONArray("StdFees");
                                            JSONArray StdPartJSONArray = jsonObject.getJSONArray("StdPart");
                                            // Old data is replaced only when at least one fee row
                                            // arrives; an empty StdFees array keeps the stored
                                            // fees and installments as they were.
                                            if (StdFeesJSONArray != null && StdFeesJSONArray.length() > 0) {
                                                // The deletes use the org_ID field while the inserts
                                                // use OrgID; doInBackground passes org_ID as OrgID,
                                                // so both refer to the same org.
                                                DbManager.getInstance(context).DeleteStudentFees(requestStdID, org_ID+"");
                                                DbManager.getInstance(context).DeleteStudentParts(requestStdID, org_ID+"");
                                                for (int i = 0; i < StdFeesJSONArray.length(); i++) {
                                                    JSONObject jsonObjectStud = (JSONObject) StdFeesJSONArray.get(i);
                                                    int StdID = Integer.parseInt(jsonObjectStud.getString("StdID"));
                                                    byte[] data = Base64.decode(jsonObjectStud.getString("FeesTypeName"), Base64.DEFAULT);
                                                    String FeesTypeName = new String(data, "UTF-8");
                                                    int FeesTypeID = Integer.parseInt(jsonObjectStud.getString("FeesTypeID"));
                                                    String StdFeesValue = jsonObjectStud.getString("StdFeesValue");
                                                    DbManager.getInstance(context).insertStudentFees(StdID, FeesTypeID, FeesTypeName, StdFeesValue, Integer.parseInt(OrgID));
                                                }
                                                // Installments are inserted only inside the
                                                // non-empty fees branch, after the fee rows.
                                                if (StdPartJSONArray != null && StdPartJSONArray.length() > 0) {
                                                    for (int i = 0; i < StdPartJSONArray.length(); i++) {
                                                        JSONObject jsonObjectStud = (JSONObject) StdPartJSONArray.get(i);
                                                        int StdID = Integer.parseInt(jsonObjectStud.getString("StdID"));
                                                        String PartDate = jsonObjectStud.getString("PartDate");
                                                        String PartValue = jsonObjectStud.getString("PartValue");
                                                        int Payed = Integer.parseInt(jsonObjectStud.getString("Payed"));
                                                        DbManager.getInstance(context).insertStudentPart(StdID, PartDate, PartValue, Payed, Integer.parseInt(OrgID));
                                                    }
                                                }
                                            }
                                        } else if (jsonObject != null && jsonObject.getString("ErrorCode").equals("9999")) {
                                            Log.e("UpdateStdsFees", "response: " + jsonObject.getString("ResponseStatusAndroid"));
                                        } else {
                                            Log.e("UpdateStdsFees", "response: " + jsonObject.getString("ErrorCode"));
                                        }
                                    } catch (JSONException e) {
                                        // Failures are only logged to Logcat here. Rows inserted
                                        // before the failing one stay, since the deletes have
                                        // already run.
                                        Log.e("UpdateStdsFees", "1" + e.getMessage().toString());
                                    } catch (UnsupportedEncodingException e) {
                                        Log.e("UpdateStdsFees", "2" + e.getMessage().toString());
                                    } finally {
                                        Log.e("UpdateStdsFees", "End of get fees");
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed request changes no stored data for that student.
                            Log.e("UpdateStdsFees", "3" + error.getMessage());
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            // Body values come from the captured row, except orgID, which uses the
                            // org_ID field; the GetModules and AppType values are fixed.
                            Map<String, String> params = new HashMap<>();
                            params.put("DbName", requestDbName);
                            params.put("orgID", org_ID+"");
                            params.put("RegID", requestRegID+"");
                            params.put("GardID", requestGardID+"");
                            params.put("StdID", requestStdID+"");
                            params.put("GetModules", "1,0,0,0,0,0,0,0");
                            params.put("AppType", "1");

                            return params;
                        }
                    };
                    // Same 100-second timeout and default retry settings as the single-message
                    // request.
                    stringRequest_GetStudentFees.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    MySingleton.getmInstance(context).addToRequestQueue(stringRequest_GetStudentFees);
                    // Built right away from the current row, before any response arrives. The
                    // Suspended value is passed for both of the last two arguments.
                    Student student = new Student(MyStdID, Integer.parseInt(OrgID), std_name, std_no, std_class, std_sub_class, Suspended, Suspended);
                    students.add(student);
                }

                            } while (cursorStudents.moveToNext());
                        }
                        // The cursor is closed only when the loop ends normally; an exception
                        // jumps to the catch and leaves it open.
                        if (cursorStudents != null) cursorStudents.close();

                    }
                    catch (Exception e)
                    {
                        // An exception stops the loop, but requests queued for earlier rows still
                        // run; it is logged under CE04.
                        Log.i(TAG, "UpdateAllStudentsFees: " + e.getMessage());
                        ErrorCode="CE04";
                        DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                    }
            }


    /**
     * Returns true only when an active network exists and reports itself connected. Any exception,
     * such as a null context, gives false and is logged under CE08.
     */
    public boolean checkNetworkConnection() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networInfo = connectivityManager.getActiveNetworkInfo();
            return (networInfo != null && networInfo.isConnected());
        } catch (Exception e) {
            Log.i(TAG, "checkNetworkConnection: " + e.getMessage());
            ErrorCode="CE08";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            return false;
        }
    }
}
