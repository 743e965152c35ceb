/*
 * Fetches the details of one stored message by its ID and applies the attendance list it carries
 * to the local database for a single date. doInBackground only checks connectivity and queues a
 * Volley POST. When the response arrives, parsing and database writes move to a new Thread. For
 * each stored student in the list, that date's rows are deleted and, depending on status and
 * notes, one row is reinserted. A notification is shown after each insert.
 */
package com.mibeto.it.myschool;

import android.content.Context;
import android.content.Intent;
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
import com.mibeto.it.myschool.Services.UpdateStudentAttendance;
import com.mibeto.it.myschool.Util.Notification;
import com.mibeto.it.myschool.Util.School;
import com.mibeto.it.myschool.data.network.MySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAttendanceJobServiceExecuter extends AsyncTask<Void, Void, String> {
    static final String TAG = "UpdateAttendanceJobServiceExecuter";
    private static final String PREF_NAME = "MySchoolapp";
    private static final String REG_TOKEN = "REG_TOKEN";
    private static final String REG_UPDATED = "UPDATED";
    String org_ID;
    /**
     * Static and shared by every instance of this class. Each catch block overwrites it with its
     * own code just before logging.
     */
    static String ErrorCode = "CE00";
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    int PRIVATE_MODE = 0;
    /**
     * An instance field written from the worker thread. It is set only after an insert and cleared
     * once that student's notification is shown.
     */
    boolean ShowNotification = false;
    Context context;
    String MessageType;
    String MessagID;
    String SubClassID;
    String StudentID;
    School school;

    /**
     * With only a context, the message fields and school stay null, so running the update needs
     * the six-argument constructor.
     */
    public UpdateAttendanceJobServiceExecuter(Context context) {
        try {
            this.context = context;
        } catch (Exception e) {
            Log.i(TAG, "UpdateAttendanceJobServiceExecuter: " + e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * OrgID must be integer text, since every database call parses it. MessagID must be non-null,
     * because getParams trims it.
     */
    public UpdateAttendanceJobServiceExecuter(Context context, String MessageType, String OrgID, String SubClassID, String StudentID, String MessagID) {
        this.context = context;
        this.MessageType = MessageType;
        org_ID = OrgID;
        this.SubClassID = SubClassID;
        this.StudentID = StudentID;
        this.MessagID = MessagID;
        this.org_ID = OrgID;
        this.school = new School(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // Returns once the request is queued, or at once when offline. The attendance writes
            // happen later on the worker thread, so this string does not reflect them.
            UpdateStudentAttendance(org_ID, MessagID, StudentID, SubClassID);
            return "UpdateStudentFees";
        } catch (Exception e) {
            Log.i(TAG, "doInBackground: " + e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        }
        return "";
    }

    public void UpdateStudentAttendance(final String OrgID, final String MessagID, final String StdID, final String SubClassID) {
        // The connectivity check sits outside the try, so a failure in it propagates to
        // doInBackground and is logged as CE02.
        if (checkNetworkConnection()) {
            try {

                String url = "https://app.school-server.example/getMessageDetails.php";
                StringRequest searchRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        // Volley normally delivers onResponse on the main thread. The per-student
                        // database loop therefore runs on its own Thread, and exceptions raised
                        // inside it never reach the CE03 catch below.
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // Any other ErrorCode ends the thread without touching the
                                    // database.
                                    if (jsonObject.getString("ErrorCode").equals("0000")) {
                                        JSONObject messageObject = jsonObject.getJSONObject("ServerResponse");
                                        String MessageDate = messageObject.getString("MessageDate");
                                        String encodedMessageDetails = messageObject.getString("MessageDetails");
                                        // MessageDetails is JSON carried inside a string, so it is
                                        // parsed again. It must hold a Date and an Attendence
                                        // array.
                                        JSONObject MessageDetails = new JSONObject(encodedMessageDetails);
                                        String date = MessageDetails.getString("Date");
                                        JSONArray attendenceList = MessageDetails.getJSONArray("Attendence");
                                        int Counter = 0;
                                        for (int i = 0; i < attendenceList.length(); i++) {

                                            JSONObject studentListObj = attendenceList.getJSONObject(i);

                                            String StdID = studentListObj.getString("StdID");
                                            // AttendStatus and Notes arrive Base64-encoded and
                                            // decode to UTF-8 text. The decoded AttendStatus must
                                            // be integer text for the parseInt checks below.
                                            byte[] decodedAttendStatus = Base64.decode(studentListObj.getString("AttendStatus"), Base64.DEFAULT);
                                            String AttendStatus = new String(decodedAttendStatus, "UTF-8");
                                            byte[] decodedNotes = Base64.decode(studentListObj.getString("Notes"), Base64.DEFAULT);
                                            // Trimmed, so notes made only of whitespace count as
                                            // empty in the status check below.
                                            String Notes = new String(decodedNotes, "UTF-8").trim().toString();

                                            // An entry whose student is not stored under this
                                            // OrgID is skipped: nothing is deleted, inserted or
                                            // shown.
                                            Cursor cursorStudent = DbManager.getInstance(context).getStudents(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                            if (null != cursorStudent) {
                                                if (cursorStudent.getCount() > 0) {
                                                    cursorStudent.moveToFirst();

                                                    int studentID = Integer.parseInt(StdID);
                                                    // Counter becomes 1 for a stored student and 2 after
                                                    // an insert. The notification also needs
                                                    // ShowNotification, which only an insert sets. For
                                                    // example, status "1" with empty notes deletes that
                                                    // date's rows and shows nothing.
                                                    Counter++;
                                                    // Remove the student's existing attendance for that date first
                                                    DbManager.getInstance(context).DeleteStudentAttendanceByDate(Integer.parseInt(StdID), OrgID, date);

                                                    // A row is written only for a status other than 1,
                                                    // or for status 1 with notes. For example, status
                                                    // "2" with empty notes inserts a row, status "1"
                                                    // with notes "late" inserts one, and status "1" with
                                                    // empty notes leaves the student with no row for the
                                                    // date.
                                                    if (Integer.parseInt(AttendStatus) != 1 || (Integer.parseInt(AttendStatus) == 1 && !Notes.equals(""))) {
                                                        Cursor cursorAttendance = DbManager.getInstance(context).getAttendance(Integer.parseInt(StdID), Integer.parseInt(OrgID), Integer.parseInt(AttendStatus), date, Notes);
                                                        // A null cursor is treated like an empty one, so
                                                        // either case leads to the insert. A matching row
                                                        // found after the delete above blocks a duplicate
                                                        // insert.
                                                        if (null == cursorAttendance || cursorAttendance.getCount() <= 0) {
                                                            DbManager.getInstance(context).insertStudentAttendance(AttendStatus, date, Notes, Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                                            ShowNotification = true;
                                                            Counter++;
                                                        }
                                                        if (null != cursorAttendance) {
                                                            cursorAttendance.close();
                                                        }
                                                    }

                                                    // studentID != 0 excludes an entry whose StdID is
                                                    // "0". Counter and the flag are reset afterwards, so
                                                    // the next student starts from zero.
                                                    if (ShowNotification && Counter != 0 && studentID != 0) {
                                                        String OrgName = "";
                                                        OrgName = school.getSchoolByStdID(studentID, Integer.parseInt(OrgID));
                                                        // Moves the cursor back to the first student row
                                                        // before reading std_name for the notification text.
                                                        cursorStudent.moveToFirst();
                                                        String stdName = cursorStudent.getString(cursorStudent.getColumnIndex("std_name"));
                                                        Notification msg = new Notification(context);
                                                        msg.DisplasyNotification("الحضور و الغياب" + " - " + OrgName, "تم تحديث بيانات حضور وغياب الطالب " + stdName);
                                                        ShowNotification = false;
                                                        Counter = 0;
                                                    }


                                                }
                                                // Closed for every non-null cursor, including one
                                                // with no rows.
                                                cursorStudent.close();
                                            }


                                        }
                                    }
                                } catch (JSONException e) {
                                    // A missing key or malformed JSON stops the remaining entries.
                                    // Students already processed keep their changes.
                                    Intent intent = new Intent(context, UpdateStudentAttendance.class);
                                    Log.i(TAG, "UpdateStudentAttendance: " + e.getMessage());
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }


                        });

                        t.start();

                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("MessagID", MessagID.trim());
                        return params;

                    }

                };
                // The first attempt waits up to 100000 ms, and the single retry, with multiplier
                // 1, waits up to 200000 ms.
                searchRequest.setRetryPolicy(new DefaultRetryPolicy(
                        100000,
                        1,
                        1));

                MySingleton.getmInstance(context).addToRequestQueue(searchRequest);

            } catch (Exception e) {
                Log.i(TAG, "UpdateStudentAttendance: " + e.getMessage());
                ErrorCode = "CE03";
                DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            }
        }

    }


    /**
     * A null NetworkInfo counts as offline. There is no catch here, so exceptions go to the
     * caller.
     */
    public boolean checkNetworkConnection() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isConnected = (networkInfo != null && networkInfo.isConnected());
        return (isConnected);
    }

}
