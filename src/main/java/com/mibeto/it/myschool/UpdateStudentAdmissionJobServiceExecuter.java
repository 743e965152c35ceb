/*
 * doInBackground only queues a POST carrying the message ID through UpdateRegisteration; all local
 * changes happen later, in the Volley response handler. That handler looks up the student row,
 * clears the student's module data, and then either ends the admission or promotes the student,
 * depending on Ended. Ending resets "StdPos" in the "myschool" preferences, deletes the student
 * row, and restarts MainActivity in a fresh task when no student is left. Promotion schedules job
 * 1112 plus the student ID to run MyJobSchedulerStudentUpdate, then updates the student's class.
 * Failures are recorded in the catch-log table under codes CE01 to CE04.
 */
package com.mibeto.it.myschool;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.PersistableBundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mibeto.it.myschool.Services.MyJobSchedulerStudentUpdate;
import com.mibeto.it.myschool.Util.Notification;
import com.mibeto.it.myschool.data.network.MySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The job form of UpdateAdmissionService: a type-9 message (Ended "1") ends a student's admission
 * and removes the student; a type-11 message (Ended "0") promotes the student, clears the old
 * year's data and downloads it again.
 */
public class UpdateStudentAdmissionJobServiceExecuter extends AsyncTask<Void, Void, String> {
    Context context;
    String MessageType, org_ID, SubClassID, StudentID, MessagID, Ended;
    static final String TAG = "UpdateStudentAdmission";
    /**
     * Static and shared by every instance; it holds the code of the last failure logged.
     */
    static String ErrorCode = "CE00";

    public UpdateStudentAdmissionJobServiceExecuter(Context context, String messageType, String org_ID, String subClassID,
                                                    String studentID, String messagID, String ended) {
        this.context = context;
        MessageType = messageType;
        this.org_ID = org_ID;
        SubClassID = subClassID;
        StudentID = studentID;
        MessagID = messagID;
        Ended = ended;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // Returns right after queueing; whether the change succeeded is only known inside the
            // callback.
            UpdateRegisteration(org_ID, MessagID, StudentID, SubClassID, Ended);
            return "UpdateAdmission";
        } catch (Exception e) {
            Log.i(TAG, "doInBackground: " + e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            return "";
        }
    }

    /**
     * The SubClassID, MessagID and Ended parameters shadow the fields of the same names, and the
     * callbacks below capture these final parameters.
     */
    public void UpdateRegisteration(final String OrgID, final String MessagID, final String StdID, final String SubClassID, final String Ended) {
        try {
            if (checkNetworkConnection()) {
                // There is no else branch: without a connection nothing is sent and nothing is
                // logged.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.portal.example/getMessageDetails.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("ErrorCode").equals("0000")) {
                                // Every backslash is stripped from the nested JSON string before
                                // parsing, so {\"StdID\":\"5\"} becomes {"StdID":"5"}.
                                String msgDetails = jsonObject.getJSONObject("ServerResponse").getString("MessageDetails").replaceAll("\\\\", "");
                                JSONObject details = new JSONObject(msgDetails);
                                // stdID, from the server details, keys the module deletes and the
                                // student-row delete; StdID, the method parameter, keys the
                                // lookup, the job ID, the study table and UpdateStudent.
                                String stdID = details.getString("StdID");
                                String classID = details.getString("ClassID");
                                // A trimmed Gender of "2" picks one of two fixed words; any other
                                // value picks the other. The chosen word goes before the name in
                                // the notification.
                                String gen = details.getString("Gender").trim().equals("2") ? " الطالبة " : " الطالب ";
                                DbManager mDatabase = DbManager.getInstance(context);
                                String StudentName = "";
                                // A non-numeric ID throws here, and the catch below records CE02
                                // before anything is deleted. With no matching row, the name stays
                                // empty.
                                Cursor cursor = mDatabase.getStudents(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                if (cursor != null && cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    StudentName = cursor.getString(cursor.getColumnIndex("std_name"));
                                }
                                // Runs before Ended is checked, so the module data is cleared both
                                // when the admission ends and when the student is promoted.
                                DeleteStudentData(mDatabase, stdID, OrgID, StdID);
                                Notification notification = new Notification(context);
                                if (Ended.equals("1")) {
                                    // commit writes the preference synchronously, before the
                                    // student row is removed.
                                    context.getSharedPreferences("myschool", Context.MODE_PRIVATE).edit().putInt("StdPos", 0).commit();
                                    mDatabase.DeleteStudents(Integer.parseInt(stdID), OrgID);
                                    notification.DisplasyNotification("التسجيل - ", "تم إنهاء قبول " + gen + StudentName);
                                    Cursor students = mDatabase.getStudents();
                                    // The count is taken before closing; a null or empty cursor
                                    // means no student is left.
                                    boolean noStudents = students == null || students.getCount() <= 0;
                                    if (students != null) students.close();
                                    if (noStudents) {
                                        Intent intent = new Intent(context, MainActivity.class);
                                        // NEW_TASK is needed to start an activity from a
                                        // non-activity context; CLEAR_TASK first clears the task
                                        // that already exists.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        context.startActivity(intent);
                                    }
                                } else if (cursor != null && cursor.getCount() > 0) {
                                    PersistableBundle persistableBundle = new PersistableBundle();
                                    // The lookup cursor is still open here; it is closed only
                                    // after both branches.
                                    persistableBundle.putString("db_name", cursor.getString(cursor.getColumnIndex("DbName")));
                                    persistableBundle.putString("org_ID", cursor.getString(cursor.getColumnIndex("org_ID")));
                                    persistableBundle.putString("reg_id", cursor.getString(cursor.getColumnIndex("RegID")));
                                    persistableBundle.putString("GaurdianID", cursor.getString(cursor.getColumnIndex("GardID")));
                                    persistableBundle.putString("std_id", cursor.getString(cursor.getColumnIndex("std_id")));
                                    persistableBundle.putString("SubClassID", SubClassID);
                                    // GetModules is passed as nine comma-separated "1" values.
                                    persistableBundle.putString("GetModules", "1,1,1,1,1,1,1,1,1");
                                    // Job ID is 1112 plus the student ID, so student 40 gets job
                                    // 1152. Each student has its own job, and scheduling the same
                                    // student again replaces the pending job.
                                    JobInfo jobInfo = new JobInfo.Builder(1112 + Integer.parseInt(StdID), new ComponentName(context, MyJobSchedulerStudentUpdate.class))
                                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                            .setExtras(persistableBundle)
                                            .build();
                                    ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(jobInfo);
                                    notification.DisplasyNotification("ترحيل الطلاب - ", "تم ترحيل  " + gen + StudentName);
                                }
                                // Closed only after the branches, since the promotion branch still
                                // reads from it.
                                if (cursor != null) cursor.close();
                                // For promotion this runs even when no student row was found,
                                // using the ClassID from the details.
                                if (!Ended.equals("1")) {
                                    mDatabase.UpdateStudent(StdID, classID, SubClassID, OrgID);
                                }
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "onResponse: " + e.getMessage());
                            ErrorCode = "CE02";
                            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport errors are only logged, not stored in the catch-log table.
                        Log.i(TAG, "onErrorResponse: " + error.getMessage());
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("MessagID", MessagID.trim());
                        return params;
                    }
                };
                // 5000 ms timeout, one retry, and a backoff multiplier of 1.0, so the retry waits
                // just as long.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
                MySingleton.getmInstance(context).addToRequestQueue(stringRequest);
            }
        } catch (Exception e) {
            Log.i(TAG, "UpdateRegisteration: " + e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        }
    }

    /** Removes the student's data of every module; the student row stays. */
    private void DeleteStudentData(DbManager mDatabase, String stdID, String OrgID, String StdID) {
        // A non-numeric stdID throws here, the remaining deletes are skipped, and the exception
        // reaches the catch in onResponse.
        mDatabase.DeleteStudentRegisteration(Integer.parseInt(stdID), Integer.parseInt(OrgID));
        mDatabase.DeleteStudentFees(Integer.parseInt(stdID), OrgID);
        mDatabase.DeleteStudentParts(Integer.parseInt(stdID), OrgID);
        mDatabase.DeleteStudentBehaviour(Integer.parseInt(stdID), OrgID);
        mDatabase.DeleteStudentAttendance(Integer.parseInt(stdID), OrgID);
        mDatabase.DeleteDailyBook(Integer.parseInt(stdID), OrgID);
        mDatabase.DeleteStudentTransport(Integer.parseInt(stdID), OrgID);
        mDatabase.DeleteStudentExamSubject(stdID, OrgID);
        // This is the only delete keyed by the message's StdID; its arguments come in the order
        // organization, then student.
        mDatabase.DeleteStudentStudyTable(OrgID, Integer.parseInt(StdID));
    }

    /**
     * Returns false both when no connected network exists and when the lookup throws.
     */
    public boolean checkNetworkConnection() {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnected());
        } catch (Exception e) {
            Log.i(TAG, "checkNetworkConnection: " + e.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            return false;
        }
    }
}
