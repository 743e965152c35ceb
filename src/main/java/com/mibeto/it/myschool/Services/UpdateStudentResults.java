/*
 * An Android started service that fetches one results message from a remote endpoint and stores
 * its exam results in the local database. Each start reads organisation, message, student and
 * sub-class IDs from the intent and hands them to an inner helper, which posts the message ID with
 * Volley when a network is connected. The response callback decodes exam info, a subject list and
 * per-student degrees, replaces any stored copy of that exam inside one database transaction,
 * inserts subject rows for local students, and may show a notification. The response,
 * error-response and no-network paths stop the service, and caught failures are logged to logcat
 * and to a catch log through DbManager with a short code kept in the static ErrorCode.
 */
package com.mibeto.it.myschool.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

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
import com.mibeto.it.myschool.ui.behaviour.Student;
import com.mibeto.it.myschool.ui.behaviour.SubjectsList;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started only: onBind returns null, so clients cannot bind, and each startService call runs
 * onStartCommand, which queues one request.
 */
public class UpdateStudentResults extends Service {

    static final String TAG = "UpdateStudentResults";
    /**
     * Static, so it is shared by every instance and by the inner class; each catch block
     * overwrites it before logging, so it holds whichever code was set last.
     */
    static String ErrorCode = "CE00";
    /**
     * Assigned in onStartCommand before the request is queued, because the response callback reads
     * it later to look up the school name.
     */
    School school;


    Context context = this;
    String DbName;
    boolean ShowNotification = false;

    @Override
    public void onCreate() {
        super.onCreate();
        try {

            Log.i("StdResults", "UpdateStudentResults OnCreate");
        }catch (Exception ex)
        {
            Log.i(TAG, "onCreate: "+ex.getMessage());
            ErrorCode = "CE01";

            // The catch log entry is the exception message followed by " Line : " and the line
            // number of the top stack frame; the same format is used in every catch below.
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage()+ " Line : "+ex.getStackTrace()[0].getLineNumber());

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // With START_STICKY the system may restart the service with a null intent; the first
            // getStringExtra then throws, and the catch below logs code CE02 without sending a
            // request.
            String MessageType = intent.getStringExtra("MessageType");
            String OrgID = intent.getStringExtra("org_ID");
            String MyID = intent.getStringExtra("reg_id");
            String SubClassID = intent.getStringExtra("SubClassID");
            String StdID = intent.getStringExtra("StudentID");
            String MessagID = intent.getStringExtra("MessageID");
            school=new School(UpdateStudentResults.this);
            // A new helper is created on each start with the service as its context, so each start
            // command sends its own request.
            BackgroundService backgroundService = new BackgroundService(this);
            backgroundService.UpdateStudentResults(OrgID, MessagID, StdID, SubClassID);
        }catch (Exception ex)
        {
            Log.i(TAG, "onStartCommand: "+ex.getMessage());
            ErrorCode = "CE02";

            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage()+ " Line : "+ex.getStackTrace()[0].getLineNumber());
        }


        // START_STICKY asks the system to recreate the service if it is killed while started.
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
     * A non-static inner class, so it can call the outer service's stopService and getBaseContext
     * and read its school field directly.
     */
    public class BackgroundService {
        Context context;

        public BackgroundService(Context con) {

            try {
                context = con;
            } catch (Exception ex) {
                Log.i(TAG, "BackgroundService: " + ex.getMessage());
                ErrorCode = "CE04";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage()+ " Line : "+ex.getStackTrace()[0].getLineNumber());
            }
        }

        /**
         * Returns at once: the network work is queued and the response or error callback does the
         * storing and stops the service later.
         */
        public void UpdateStudentResults(String OrgID, String MessagID, final String StdID,final String SubClassID) {

            try {
                if (checkNetworkConnection()) {
                    String url = "https://api.results-host.example/getMessageDetails.php";

                    StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("StdResults", "Response: " + response);
                            // Opened before the try so the finally block can end any transaction
                            // begun inside it.
                            SQLiteDatabase results = DbManager.getInstance(context).getWritableDatabase();
                            try {

                                JSONObject jsonObject = new JSONObject(response);
                                String errorCode = jsonObject.getString("ErrorCode");
                                // Only "0000" is handled as success; any other code stops the
                                // service without touching the database.
                                if (errorCode.equals("0000")) {
                                    JSONObject serverResponse = jsonObject.getJSONObject("ServerResponse");
                                    String MessageDate = serverResponse.getString("MessageDate");
                                    String MessageDetails = serverResponse.getString("MessageDetails");
                                    // The details arrive as an escaped JSON string; drop the backslashes before parsing
                                    String s1 = MessageDetails.replaceAll("\\\\", "");
                                    // For example, a details string of {\"ExamID\":\"5\"} becomes
                                    // {"ExamID":"5"} after the replace and parses as an object
                                    // here.
                                    JSONObject sub = new JSONObject(s1);
                                    JSONObject dataMsg = sub.getJSONObject("ExamInfo");
                                    JSONArray SubjectLists = sub.getJSONArray("SubjectLists");
                                    JSONArray StudentsResults = sub.getJSONArray("StudentsResults");
                                    String ExamID = dataMsg.getString("ExamID");
                                    // Base64.DEFAULT decoding throws IllegalArgumentException on
                                    // malformed input, which lands in the IllegalArgumentException
                                    // handler below.
                                    byte[] data = Base64.decode(dataMsg.getString("ExamName"), Base64.DEFAULT);
                                    String ExamName = new String(data, "UTF-8");
                                    String ExamDate = dataMsg.getString("ExamDate");
                                    String ResultID = dataMsg.getString("ResultID");
                                    // This local shadows the method parameter of the same name, so
                                    // the delete, the student query and the notification all use
                                    // the sub-class ID carried in the message, not the one from
                                    // the intent.
                                    String SubClassID = dataMsg.getString("SubClassID");
                                    // An exam already stored for this sub-class, organisation and
                                    // exam ID is deleted together with its subject rows before the
                                    // insert, so a repeated message replaces the results instead
                                    // of duplicating them. The delete and the inserts are one
                                    // transaction, so a message that fails part way keeps the
                                    // stored results.
                                    results.beginTransaction();
                                    // A non-numeric ID makes parseInt throw NumberFormatException,
                                    // a subclass of IllegalArgumentException, so it is caught
                                    // below and the transaction is rolled back.
                                    Cursor cursor_StudentExams = DbManager.getInstance(context).getStudentExams(Integer.parseInt(SubClassID), Integer.parseInt(OrgID), Integer.parseInt(ExamID));
                                    // The cursor is only used as an existence test; any matching
                                    // row triggers deletion of both the exam and its subject rows.
                                    if (cursor_StudentExams != null && cursor_StudentExams.getCount() > 0) {
                                        DbManager.getInstance(context).DeleteStudentExam(OrgID, ExamID, SubClassID);
                                        DbManager.getInstance(context).DeleteStudentExamSubject(Integer.parseInt(ExamID), OrgID);
                                    }
                                    if (cursor_StudentExams != null) cursor_StudentExams.close();

                                    DbManager.getInstance(context).insertExam(Integer.valueOf(ExamID), ExamName, ExamDate, Integer.parseInt(ResultID), Integer.valueOf(SubClassID), Integer.parseInt(OrgID));

                                    ArrayList<SubjectsList> SubjectsList = new ArrayList<>();
                                    ArrayList<Student> StudentsList = new ArrayList<>();
                                    // Holds student IDs as strings so they can be compared
                                    // directly with the StdID strings in the response; for
                                    // example, local std_id 12 becomes "12", which matches a
                                    // result with StdID "12" but not one with "012".
                                    ArrayList<String> student_IDS_ArrayList = new ArrayList<String>();

                                    Cursor StudentData = DbManager.getInstance(context).getStudents(SubClassID, OrgID);
                                    if (StudentData != null && StudentData.getCount() > 0) {
                                        StudentData.moveToFirst();
                                        // A do-while is used because getCount() > 0 guarantees
                                        // that moveToFirst lands on a row.
                                        do {

                                            int std_id = StudentData.getInt(StudentData.getColumnIndex("std_id"));
                                            String std_no = StudentData.getString(StudentData.getColumnIndex("std_no"));
                                            int org_ID = StudentData.getInt(StudentData.getColumnIndex("org_ID"));
                                            String std_name = StudentData.getString(StudentData.getColumnIndex("std_name"));
                                            String std_class = StudentData.getString(StudentData.getColumnIndex("std_class"));
                                            String std_sub_class = StudentData.getString(StudentData.getColumnIndex("std_sub_class"));
                                            int gardID = StudentData.getInt(StudentData.getColumnIndex("GardID"));
                                            String dbName = StudentData.getString(StudentData.getColumnIndex("DbName"));
                                            int Suspended = StudentData.getInt(StudentData.getColumnIndex("Suspended"));

                                            Log.i("OrgID", org_ID + "");
                                            Student student = new Student(std_id, org_ID, std_name, std_no, std_class, std_sub_class, dbName, gardID, Suspended, Suspended);
                                            if (!student_IDS_ArrayList.contains(String.valueOf(std_id)))
                                                student_IDS_ArrayList.add(String.valueOf(std_id));

                                            StudentsList.add(student);
                                        } while (StudentData.moveToNext());

                                    }
                                    if (StudentData != null) StudentData.close();

                                    // With no local students in this sub-class, no subjects or
                                    // degrees are stored, yet the exam row inserted above is still
                                    // committed below.
                                    if (StudentsList.size()>0) {
                                        for (int s = 0; s < SubjectLists.length(); s++) {
                                            JSONObject Subjects = (JSONObject) SubjectLists.get(s);

                                            String SubjectID = Subjects.getString("SubjectID");
                                            byte[] SubjectNameBytes = Base64.decode(Subjects.getString("SubjectName"), Base64.DEFAULT);
                                            String SubjectName = new String(SubjectNameBytes, "UTF-8");
                                            String MaxDegree = Subjects.getString("MaxDegree");
                                            String Calculative = Subjects.getString("Calculative");
                                            String SubjectNo = Subjects.getString("SubjectNo");
                                            // StdID here is the method parameter, since the loop
                                            // variable of the same name is declared further down;
                                            // the later insert reads only the subject name,
                                            // maximum degree, calculative flag, number and ID from
                                            // these objects.
                                            SubjectsList subs = new SubjectsList(StdID, ExamID, SubjectName, MaxDegree, "0", Integer.parseInt(Calculative), Integer.parseInt(SubjectNo), SubjectID);
                                            SubjectsList.add(subs);
                                        }

                                        // One subject row is inserted for each pair of a matching
                                        // result and a listed subject; for example, 3 subjects and
                                        // 2 results of which 1 belongs to a local student give 3
                                        // inserts.
                                        for (int y = 0; y < StudentsResults.length(); y++) {
                                            JSONObject StudentsResult = (JSONObject) StudentsResults.get(y);
                                            String StdID = StudentsResult.getString("StdID");

                                            String SubjectsDegrees = StudentsResult.getString("SubjectsDegrees");
                                            // SubjectsDegrees is itself JSON text, so it is parsed
                                            // a second time into an object whose keys are subject
                                            // IDs.
                                            JSONObject SubjectsResult = new JSONObject(SubjectsDegrees);
                                            for (int k = 0; k < SubjectsList.size(); k++) {
                                                Log.i("ADD", StdID);
                                                // Results for students not stored locally for this
                                                // sub-class are skipped; the check runs once for
                                                // each subject.
                                                if (student_IDS_ArrayList.contains(StdID)) {
                                                    Log.i("ExamID", ExamID.toString());
                                                    // SubjectsResult is keyed by SubjectID. If a result
                                                    // lacks a listed subject, getString throws
                                                    // JSONException, which ends the loop in the handler
                                                    // below and rolls back this message's changes.
                                                    DbManager.getInstance(context).insertExamSubject(Integer.valueOf(StdID), Integer.parseInt(ExamID), SubjectsList.get(k).getSubjectName(), SubjectsList.get(k).getMaxDegree(), SubjectsResult.getString(SubjectsList.get(k).getSubjectID()), SubjectsList.get(k).getCalculative(), SubjectsList.get(k).getSubjectNo(), Integer.parseInt(OrgID));
                                                }
                                            }
                                        }

                                        // Re-queries the same students but reads only the first
                                        // row, so at most one notification is shown per message,
                                        // naming that row's class and sub-class.
                                        Cursor ExistStudentData = DbManager.getInstance(context).getStudents(SubClassID, OrgID);
                                        if (ExistStudentData != null && ExistStudentData.getCount() > 0) {
                                            ExistStudentData.moveToFirst();
                                            String std_sub_class = ExistStudentData.getString(ExistStudentData.getColumnIndex("std_sub_class"));
                                            String std_class = ExistStudentData.getString(ExistStudentData.getColumnIndex("std_class"));
                                            int std_id = ExistStudentData.getInt(ExistStudentData.getColumnIndex("std_id"));
                                            Log.i("std_id", std_id + "");
                                            if (student_IDS_ArrayList.contains(String.valueOf(std_id))) {
                                                ShowNotification = true;
                                                if (ShowNotification) {
                                                    String S_Name = school.getSchoolName(SubClassID, OrgID);
                                                    // The title joins a fixed prefix with the school
                                                    // name, and the body joins fixed text with the class
                                                    // and sub-class of the first student row.
                                                    new Notification(context).DisplasyNotification("النتائج - " + S_Name, "تم تحديث نتيجة الصف " + std_class + " "+std_sub_class);
                                                    ShowNotification = false;
                                                }
                                            }
                                        }
                                        if (ExistStudentData != null) ExistStudentData.close();

                                    }
                                    // Marked successful only after every insert and the
                                    // notification step, so an exception anywhere above leaves the
                                    // transaction to be rolled back in finally.
                                    results.setTransactionSuccessful();
                                    Intent msgIntent = new Intent(context, UpdateStudentResults.class);
                                    // The service stops itself after each handled response; a new
                                    // start command is needed for the next message.
                                    stopService(msgIntent);
                                } else {
                                    stopService(new Intent(context, UpdateStudentResults.class));
                                }


                            } catch (JSONException e) {
                                ErrorCode = "CE04";
                                Log.i(TAG, "onResponse: " + e.getMessage());
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+ " Line : "+e.getStackTrace()[0].getLineNumber());
                                Intent msgIntent = new Intent(context, UpdateStudentResults.class);
                                stopService(msgIntent);
                                Toast.makeText(UpdateStudentResults.this, "عفواً،، حدث خطأ رقم (2) في استقبال البيانات", Toast.LENGTH_SHORT).show();
                                Log.i("StdResults", "Try Error: " + e.toString());
                            } catch (UnsupportedEncodingException e) {
                                ErrorCode = "CE05";
                                Log.i(TAG, "onResponse: " + e.getMessage());
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+ " Line : "+e.getStackTrace()[0].getLineNumber());
                                stopService(new Intent(context, UpdateStudentResults.class));
                                Toast.makeText(UpdateStudentResults.this, "عفواً،، حدث خطأ رقم (1) في استقبال البيانات", Toast.LENGTH_SHORT).show();
                                Log.i("StdResults", "Try Error: " + e.toString());
                            } catch (IllegalArgumentException e) {
                                ErrorCode = "CE04";
                                Log.i(TAG, "onResponse: " + e.getMessage());
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+ " Line : "+e.getStackTrace()[0].getLineNumber());
                                stopService(new Intent(context, UpdateStudentResults.class));
                            } finally {
                                // Ending a transaction that was not marked successful rolls back
                                // the delete and inserts; the inTransaction guard is needed
                                // because the non-"0000" path never begins one.
                                if (results.inTransaction()) results.endTransaction();
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {

                                Intent msgIntent = new Intent(context, UpdateStudentResults.class);
                                stopService(msgIntent);
                            } catch (Exception ex) {
                                ErrorCode = "CE06";
                                Log.i(TAG, "onErrorResponse: " + ex.getMessage());
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage()+ " Line : "+ex.getStackTrace()[0].getLineNumber());
                            }
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<>();
                            params.put("MessagID", MessagID.trim());
                            return params;
                        }
                    };
                    // Each attempt times out after 5 * 1000 = 5000 ms, with Volley's default retry
                    // count and backoff multiplier.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    // Queued on the shared request queue; the callbacks above run later, after
                    // this method has returned.
                    MySingleton.getmInstance(context).addToRequestQueue(stringRequest);
                } else {
                    // Without a connection no request is made and the service stops at once, so
                    // the message is not retried here.
                    stopService(new Intent(context, UpdateStudentResults.class));
                }
            } catch (Exception ex) {
                Log.i(TAG, "UpdateStudentResults: " + ex.getMessage());
                ErrorCode = "CE05";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage()+ " Line : "+ex.getStackTrace()[0].getLineNumber());
            }
        }

        /**
         * Reports whether the active default network is connected; getActiveNetworkInfo returns
         * null when there is none, which counts as offline.
         */
        public boolean checkNetworkConnection() {
            try {
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected()) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                Log.i(TAG, "checkNetworkConnection: " + ex.getMessage());
                ErrorCode = "CE06";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage()+ " Line : "+ex.getStackTrace()[0].getLineNumber());
            }
            // Reached only after an exception, so a failure while checking is treated as no
            // connection.
            return false;
        }

    }

}
