/*
 * Fetches a class's timetable for one message from the server and rebuilds it in the local
 * database. doInBackground calls UpdateStudentTimeTable, which posts the message ID only when a
 * network is connected. The reply holds a JSON array of lessons. The stored timetable for the
 * sub-class and organisation is deleted, and if local students exist for it, each lesson is
 * inserted, the week range is taken from the first lesson, and one notification is shown. With no
 * connection, or on a request error, nothing is saved and no service is stopped.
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mibeto.it.myschool.Util.Notification;
import com.mibeto.it.myschool.Util.School;
import com.mibeto.it.myschool.data.network.MySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTimeTableJobServiceExecuter extends AsyncTask<Void, Void, String> {
    /**
     * Fixed text, used as the log tag and as the catch-log source.
     */
    static final String TAG = "UpdateTimeTableServiceExecute";
    String MessageType, org_ID, SubClassID, StudentID, MessagID;
    Context context;
    /**
     * Once set to true it is never reset, so an instance shows at most one timetable notification.
     */
    boolean ShowNotification = false;
    School school;
    /**
     * Static and shared by all instances; holds the last CE code set by a catch block.
     */
    static String ErrorCode = "CE00";
    //SharedPref
    int PRIVATE_MODE = 0;
    private static final String PREF_NAME = "MySchoolapp";
    private static final String REG_TOKEN = "REG_TOKEN";
    private static final String REG_UPDATED = "UPDATED";
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    /**
     * Sets only the context; the IDs and school stay null, so the six-argument constructor is
     * needed before executing.
     */
    public UpdateTimeTableJobServiceExecuter(Context context) {
        try {
            this.context = context;

        } catch (Exception ex) {
            Log.i(TAG, "UpdateTimeTableJobServiceExecuter: " + ex.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * SubClassID selects which class's timetable rows are deleted, which students are read, and
     * which sub-class the new lessons are filed under.
     */
    public UpdateTimeTableJobServiceExecuter(Context context, String MessageType, String org_ID,String SubClassID, String StudentID, String MessID) {
        this.context = context;
        this.MessageType = MessageType;
        this.org_ID = org_ID;
        this.SubClassID=SubClassID;
        this.StudentID = StudentID;
        this.MessagID = MessID;

        this.org_ID = org_ID;
        school=new School(context);
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            UpdateStudentTimeTable(org_ID, MessagID, StudentID,SubClassID);

            return "UpdateStudentFees";

        } catch (Exception ex) {
            Log.i(TAG, "doInBackground: " + ex.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            return "";
        }
    }

    public void UpdateStudentTimeTable(final String OrgID, final String MessagID, final String StdID, final String SubClassID) {
        try {

            // There is no else branch: without a connection the message is neither fetched nor
            // saved.
            if (checkNetworkConnection()) {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://app.backend.example/getMessageDetails.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject jsonObject = new JSONObject(response);
                            String ErrorCode = jsonObject.getString("ErrorCode");
                            // Any server code other than "0000" leaves the stored timetable
                            // untouched.
                            if (ErrorCode.equals("0000")) {

                                JSONObject ServerResponse = jsonObject.getJSONObject("ServerResponse");
                                String MessageDate = ServerResponse.getString("MessageDate");
                                String MessageDetails = ServerResponse.getString("MessageDetails");

                                // MessageDetails is a JSON array encoded as text inside the string
                                // field.
                                JSONArray obj = new JSONArray(MessageDetails);
                                // The delete runs before the student check, so when no students
                                // are stored for this sub-class, the old rows are removed and none
                                // are inserted.
                                DbManager.getInstance(context).DeleteStudentStudy(Integer.parseInt(SubClassID),OrgID);

                                // The student cursor serves both as the gate for inserting and as
                                // the source of names for the notification.
                                Cursor cur = DbManager.getInstance(context).getStudents(SubClassID, OrgID);
                                try {
                                if (cur != null && cur.getCount() > 0) {
                                    // Lessons are inserted one by one, so if a later element fails
                                    // to parse, the earlier inserts stay and the rest are missing.
                                    for (int i = 0; i < obj.length(); i++) {
                                        JSONObject jsonobject = obj.getJSONObject(i);


                                        String SubjectName = jsonobject.getString("SubjectName");
                                        byte[] bytes1 = Base64.decode(SubjectName, Base64.DEFAULT);
                                        // Passing the charset by name makes the checked
                                        // UnsupportedEncodingException possible, which is caught
                                        // below.
                                        String SName = new String(bytes1, "UTF-8");

                                        String StaffName = jsonobject.getString("StaffName");
                                        byte[] bytes2 = Base64.decode(StaffName, Base64.DEFAULT);
                                        String TName = new String(bytes2, "UTF-8");

                                        // WeekDay and LessonNo arrive as text and must be numeric,
                                        // or parseInt throws.
                                        int Weekday = Integer.parseInt(jsonobject.getString("WeekDay"));
                                        int LessonNo = Integer.parseInt(jsonobject.getString("LessonNo"));

                                        DbManager.getInstance(context).insertStdy_Tables(Weekday, LessonNo, SName, TName, Integer.parseInt(StdID), Integer.parseInt(OrgID), Integer.parseInt(SubClassID));

                                    }


                                    String schoolname = school.getSchoolByStdID(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                    // The week range is read from the first lesson only; an empty
                                    // array throws a JSONException here, so the account update and
                                    // the notification are skipped.
                                    JSONObject jsonobject = obj.getJSONObject(0);
                                    String WeekStartDay = jsonobject.getString("WeekStartDay");
                                    String WeekEndDay = jsonobject.getString("WeekEndDay");

                                    // WeekStartDay and WeekEndDay must be numeric text for the
                                    // account update.
                                    DbManager.getInstance(context).updateAccount(Integer.parseInt(WeekStartDay), Integer.parseInt(WeekEndDay));

                                    // With one student the message names that student; with two or
                                    // more, for example three in a class, it names the class and
                                    // sub-class read from the first row.
                                    if (cur.getCount() <= 1) {
                                        cur.moveToFirst();
                                        String std_name = cur.getString(cur.getColumnIndex("std_name"));
                                        if (!ShowNotification) {
                                            new Notification(context).DisplasyNotification("الجداول الدراسية - " + schoolname, "تم تحديث بيانات الجدول الدراسي للطالب " + std_name);
                                            ShowNotification = true;
                                        }

                                    } else {
                                        cur.moveToFirst();
                                        String std_class = cur.getString(cur.getColumnIndex("std_class"));
                                        String std_sub_class = cur.getString(cur.getColumnIndex("std_sub_class"));

                                        if(!ShowNotification) {
                                            new Notification(context).DisplasyNotification("الجداول الدراسية - " + schoolname, "تم تحديث بيانات الجداول الدراسية لطلاب الصف " + std_class + " " + std_sub_class);
                                            ShowNotification=true;
                                        }

                                    }

                                }
                                } finally {
                                    // The finally block closes the cursor on every path, including
                                    // parse exceptions thrown above.
                                    if (cur != null) cur.close();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> map = new HashMap<>();
                        // Only the trimmed message ID is posted.
                        map.put("MessagID", MessagID.trim());

                        return map;
                    }
                };
                // A 100000 ms (100 s) timeout, far longer than the 5000 ms used for suggestion
                // types, with Volley's default retries and backoff.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


                MySingleton.getmInstance(context).addToRequestQueue(stringRequest);
            }
        } catch (Exception ex) {
            // Failures while building or queuing the request are logged under CE03.
            Log.i(TAG, "UpdateStudentTimeTable: " + ex.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Returns false when no network is active or connected, and also when the lookup throws, which
     * is logged as CE04.
     */
    public boolean checkNetworkConnection() {
        boolean res = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            res = networkInfo != null && networkInfo.isConnected();
        } catch (Exception ex) {
            Log.i(TAG, "checkNetworkConnection: " + ex.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }
        return res;
    }
}
