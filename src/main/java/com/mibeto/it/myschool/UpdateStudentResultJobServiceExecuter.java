/*
 * Fetches the details of one result message from the server, rewrites the local copy of that
 * exam's results and then shows a notification. The background step only checks connectivity and
 * queues a Volley POST carrying the message ID. All storage happens later, in the response
 * listener. That listener replaces each student's overall result, then replaces the exam row and
 * its subject rows. It stores one degree per subject for every listed student who is also stored
 * locally for the sub-class, and shows one notification. Each stage that fails is logged and
 * written to the catch log with a stage code, kept in the shared static ErrorCode.
 */
package com.mibeto.it.myschool;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
 * Runs with no task parameters. Build it with the full constructor before execute, because
 * doInBackground reads the ID fields set there.
 */
public class UpdateStudentResultJobServiceExecuter extends AsyncTask<Void,Void,String>{

    Context context;

    /**
     * Set by the full constructor. MessagID is sent to the server, and org_ID, StudentID and
     * SubClassID are passed to UpdateStudentResults. MessageType is stored but not read in this
     * class.
     */
    String MessageType , org_ID ,SubClassID , StudentID , MessagID ;

    static final String TAG = "UpdateStudentResultJobServiceExecuter";
    private static final String PREF_NAME = "MySchoolapp";
    private static final String REG_TOKEN = "REG_TOKEN";
    private static final String REG_UPDATED = "UPDATED";

    /**
     * Static, so every instance shares it and it holds the code of the latest failure: CE01 in the
     * constructor, CE02 in the background step, CE03 in request setup, CE04 in the connectivity
     * check.
     */
    static String ErrorCode = "CE00" ;

    int PRIVATE_MODE = 0;

    School school ;

    boolean ShowNotification = false ;

    SharedPreferences pref ;
    SharedPreferences.Editor editor ;

    /**
     * The School helper created here is needed later, to look up the school name for the
     * notification title.
     */
    public UpdateStudentResultJobServiceExecuter(Context context, String messageType, String org_ID, String subClassID, String studentID, String messagID) {
        this.context = context;
        MessageType = messageType;
        this.org_ID = org_ID;
        SubClassID = subClassID;
        StudentID = studentID;
        MessagID = messagID;
        this.org_ID = org_ID;
        school = new School(context);
    }

    /**
     * Sets only the context. school and all message fields stay null.
     */
    public UpdateStudentResultJobServiceExecuter(Context context) {
        try {
            this.context = context;
        }catch (Exception e){
            Log.i(TAG, "UpdateStudentResultJobServiceExecuter: "+e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        // The request is only queued here, so TAG comes back before any response arrives and does
        // not show whether results were stored. An empty string means setup threw.
        try {
            UpdateStudentResults(org_ID,MessagID,StudentID,SubClassID);
            return TAG ;
        }catch (Exception e){
            Log.i(TAG, "doInBackground: "+e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            return "";
        }
    }

    /**
     * The parameters are captured by the anonymous listener and request, which run after this
     * method has returned. With no active connection nothing is queued and nothing is logged.
     */
    public void UpdateStudentResults(final String orgID, final String MessagID, final String studStudentID, final String subSubClassID){
        try {
            if(checkNetworkConnection())
            {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://app.results-host.example/getMessageDetails.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("StdResults","Response: "+response);
                        // Obtained before parsing so that the finally block can end the
                        // transaction that is begun further down.
                        SQLiteDatabase results = DbManager.getInstance(context).getWritableDatabase();
                        try{
                            JSONObject jsonObject = new JSONObject(response);
                            String Code = jsonObject.getString("ErrorCode");
                            // Any other code skips all storage without logging. A missing
                            // ErrorCode key throws JSONException, which is logged below.
                            if(Code.equals("0000")) {
                                // Success
                                String ServerResponse = jsonObject.getJSONObject("ServerResponse").getString("MessageDetails");
                                // The details arrive as JSON text with escaped quotes. The regex
                                // matches a single backslash, so {\"ExamID\":\"5\"} becomes
                                // {"ExamID":"5"}, which parses. Backslashes inside values are
                                // removed as well.
                                ServerResponse = ServerResponse.replaceAll("\\\\","");
                                JSONObject jsonObject1 = new JSONObject(ServerResponse);
                                JSONObject resultInfo = jsonObject1.getJSONObject("ExamInfo");
                                JSONArray SubjectLists = jsonObject1.getJSONArray("SubjectLists");
                                JSONArray StudentsResults = jsonObject1.getJSONArray("StudentsResults");

                                String exam_ID = resultInfo.getString("ExamID");

                                // Names are Base64 of UTF-8 bytes. Malformed Base64 makes decode
                                // throw IllegalArgumentException, which neither catch of this
                                // listener handles.
                                byte[] examName = Base64.decode(resultInfo.getString("ExamName"), Base64.DEFAULT);
                                String exam_Name = new String(examName, "UTF-8");

                                String exam_Date = resultInfo.getString("ExamDate");
                                String result_ID = resultInfo.getString("ResultID");
                                // This sub-class, not the constructor's SubClassID, keys every
                                // later lookup and delete.
                                String subSubClass_ID = resultInfo.getString("SubClassID");

                                // Saving Results Data in DB
                                for(int i=0; i<StudentsResults.length() ; i++)
                                {
                                    // Each entry replaces one student's overall result for this
                                    // result ID. These writes happen before the transaction
                                    // begins.
                                    JSONObject StudentJsonObject = (JSONObject) StudentsResults.get(i);
                                    String student_ID = StudentJsonObject.getString("StdID");
                                    String degree_Sum = StudentJsonObject.getString("DegreeSum");
                                    String student_Percent = StudentJsonObject.getString("StdPercent");

                                    byte[] evaluationName = Base64.decode(StudentJsonObject.getString("EvaluationName"), Base64.DEFAULT);
                                    String evaluation_Name = new String(evaluationName, "UTF-8");

                                    String student_Order = StudentJsonObject.getString("StdOrder");

                                    try {
                                        // Deleting by org, result and student first means a
                                        // repeated message leaves one row per student, not
                                        // duplicates.
                                        Long insertStudentResultID = DbManager.getInstance(context).DeleteStdResult(orgID,result_ID,student_ID);
                                        // A non-numeric ID makes parseInt throw. The inner catch
                                        // logs it and moves on, so one bad entry does not stop the
                                        // loop.
                                        Long insertStudentResult = DbManager.getInstance(context).insertStdResult(Integer.parseInt(student_ID), Integer.parseInt(result_ID),Integer.parseInt(orgID)
                                                , degree_Sum, evaluation_Name, student_Percent, student_Order, Integer.parseInt("0")
                                                , Integer.parseInt("0"), Integer.parseInt("0"), Integer.parseInt("0"));

                                    }catch (Exception e){
                                        Log.i("StdResults","InsertedResult in Catch: "+ e.toString());
                                    }
                                }
                                // Saving Exam Data in DB, as one transaction, so a message that fails part way keeps the stored exam
                                results.beginTransaction();
                                // If rows already exist for this exam in this sub-class, the old
                                // exam and its subject rows are deleted before the new exam row is
                                // inserted. A NumberFormatException here is caught by neither
                                // catch below, so finally ends the transaction without success.
                                Cursor Exams = DbManager.getInstance(context).getStudentExams(Integer.parseInt(subSubClass_ID),Integer.parseInt(orgID),Integer.parseInt(exam_ID));

                                if(Exams != null && Exams.getCount() > 0) {
                                    DbManager.getInstance(context).DeleteStudentExam(orgID,exam_ID,subSubClass_ID);
                                    // Subject rows are removed by exam and org only, whichever
                                    // students they belong to.
                                    DbManager.getInstance(context).DeleteStudentExamSubject(Integer.parseInt(exam_ID),orgID);
                                }
                                if (Exams != null) Exams.close();
                                Long InsertedExams = DbManager.getInstance(context).insertExam(Integer.valueOf(exam_ID),exam_Name,exam_Date,Integer.parseInt(result_ID)
                                        ,Integer.valueOf(subSubClass_ID),Integer.parseInt(orgID));

                                Log.i("StdResults","InsertedExams: "+InsertedExams.toString());

                                ArrayList<SubjectsList> subjectsListArray = new ArrayList<>();
                                ArrayList<Student> StudentsList = new ArrayList<>();
                                ArrayList<String> StudentsIDList = new ArrayList<>();

                                Log.i("StdResults","OrgID: "+ orgID +", SubClassID: "+ subSubClass_ID);

                                // Local students of the sub-class. Only students found here get
                                // subject degrees stored.
                                Cursor students = DbManager.getInstance(context).getStudents(subSubClass_ID,orgID);

                                if(students != null && students.getCount() > 0)
                                {
                                    // Safe because getCount was checked above. The do-while then
                                    // reads every row.
                                    students.moveToFirst();
                                    do {

                                        int stdID = students.getInt(students.getColumnIndex("std_id"));
                                        String std_no = students.getString(students.getColumnIndex("std_no"));
                                        int ORGID = students.getInt(students.getColumnIndex("org_ID"));
                                        String std_name = students.getString(students.getColumnIndex("std_name"));
                                        String std_class = students.getString(students.getColumnIndex("std_class"));
                                        String std_sub_class = students.getString(students.getColumnIndex("std_sub_class"));
                                        int GardID = students.getInt(students.getColumnIndex("GardID"));
                                        String DbName = students.getString(students.getColumnIndex("DbName"));
                                        int Suspended = students.getInt(students.getColumnIndex("Suspended"));


                                        Log.i("StdResults","org_ID: "+ ORGID +", std_sub_class: "+ std_sub_class);

                                        // Suspended is passed for both of the last two constructor
                                        // arguments.
                                        Student student = new Student(stdID,ORGID,std_name,std_no,std_class,std_sub_class,DbName,GardID,Suspended,Suspended);

                                        // IDs are kept unique and as strings, so they can be
                                        // compared with the StdID strings from the server.
                                        if (!StudentsIDList.contains(String.valueOf(stdID)))
                                            StudentsIDList.add(String.valueOf(stdID));

                                        StudentsList.add(student);

                                    }while (students.moveToNext());
                                }
                                if (students != null) students.close();

                                Log.i("StdResults","Students in SubClass: "+ StudentsList.size());

                                // With no local students, subjects and degrees are skipped, but
                                // the exam row above is still committed.
                                if(StudentsList.size() > 0) {
                                    // Getting Subjects
                                    for (int j = 0; j < SubjectLists.length(); j++) {
                                        JSONObject SubjectJsonObject = (JSONObject) SubjectLists.get(j);
                                        String Subject_ID = SubjectJsonObject.getString("SubjectID");

                                        byte[] SubName = Base64.decode(SubjectJsonObject.getString("SubjectName"), Base64.DEFAULT);
                                        String Subject_Name = new String(SubName, "UTF-8");

                                        String max_Degree = SubjectJsonObject.getString("MaxDegree");
                                        String is_Calculative = SubjectJsonObject.getString("Calculative");
                                        String subject_No = SubjectJsonObject.getString("SubjectNo");

                                        // The degree is set to "0" here. Real degrees are looked
                                        // up per student below through getSubjectID. studStudentID
                                        // is the constructor's StudentID.
                                        SubjectsList subjectsList = new SubjectsList(studStudentID, exam_ID, Subject_Name
                                                , max_Degree, "0", Integer.parseInt(is_Calculative), Integer.parseInt(subject_No),Subject_ID);

                                        subjectsListArray.add(subjectsList);
                                    }

                                    Log.i("StdResults", "SubjectsListArray: "+subjectsListArray.size());

                                    for (int i=0; i<StudentsResults.length() ; i++){
                                        JSONObject StudentJsonObject = (JSONObject) StudentsResults.get(i);
                                        String std_ID =  StudentJsonObject.getString("StdID");
                                        String subjects_Degrees = StudentJsonObject.getString("SubjectsDegrees");

                                        // SubjectsDegrees is itself JSON text keyed by subject ID.
                                        // For example, {"12":"45"} gives degree 45 for subject 12.
                                        JSONObject SUBDegrees = new JSONObject(subjects_Degrees);

                                        Log.i("StdResults","StdID: "+std_ID);

                                        for (int k = 0; k < subjectsListArray.size() ; k++) {

                                            // This lookup runs before the membership check. A
                                            // subject missing from any student's degrees throws
                                            // JSONException and rolls back the exam, even for a
                                            // student not stored locally.
                                            Log.i("StdResults","SubjectID: "+SUBDegrees.getString(subjectsListArray.get(k).getSubjectID()));


                                            // Degrees are stored only for students of the local
                                            // sub-class. Others are only logged.
                                            if(StudentsIDList.contains(std_ID)) {
                                                long insertExamSubject = DbManager.getInstance(context).insertExamSubject(Integer.valueOf(std_ID), Integer.parseInt(exam_ID), subjectsListArray.get(k).getSubjectName()
                                                            , subjectsListArray.get(k).getMaxDegree(), SUBDegrees.getString(subjectsListArray.get(k).getSubjectID())
                                                            , subjectsListArray.get(k).getCalculative(), subjectsListArray.get(k).getSubjectNo(), Integer.parseInt(orgID));
                                                Log.i("StdResults","SubjectID: "+SUBDegrees.getString(subjectsListArray.get(k).getSubjectID())+", Insert: "+insertExamSubject);
                                            }else {

                                                Log.i("StdResults","StdID Not Fond: "+std_ID);
                                            }

                                        }
                                    }

                                    // Showing Notification
                                    Cursor students1 = DbManager.getInstance(context).getStudents(subSubClass_ID,orgID);

                                    // Only the first student row is read, so at most one
                                    // notification is shown per message.
                                    if (students1 != null && students1.getCount() > 0){

                                        students1.moveToFirst();

                                        String std_subSubClass = students1.getString(students1.getColumnIndex("std_sub_class"));
                                        String std_class = students1.getString(students1.getColumnIndex("std_class"));

                                        int stdid = students1.getInt(students1.getColumnIndex("std_id"));

                                        Log.i("std_id",stdid +"");

                                        // StudentsIDList was filled from the same query, so this
                                        // check holds when the rows are unchanged between the two
                                        // reads.
                                        if (StudentsIDList.contains(String.valueOf(stdid))) {
                                            ShowNotification = true;
                                            if (ShowNotification) {
                                                // The title uses the school name, and the text names
                                                // the class and sub-class of the first student row.
                                                String SchoolName = school.getSchoolName(subSubClass_ID, orgID);
                                                Notification notification = new Notification(context);
                                                notification.DisplasyNotification("النتائج - " + SchoolName, "تم تحديث نتيجة الصف " + std_class + " " + std_subSubClass);
                                                ShowNotification = false;
                                            }
                                        }
                                    }
                                    if (students1 != null) students1.close();
                                }
                                // Reached only when every step above finished without throwing.
                                // Only then does endTransaction in finally commit.
                                results.setTransactionSuccessful();

                            }
                        }catch (JSONException e) {
                            Log.i("StdResults","Try Error: "+e.toString());
                        } catch (UnsupportedEncodingException e) {
                            Log.i("StdResults","Try Error: "+e.toString());
                        } finally {
                            // Runs on every path. Without setTransactionSuccessful, SQLite rolls
                            // back the work done since beginTransaction, while per-student results
                            // saved before it stay.
                            if (results.inTransaction()) results.endTransaction();
                        }
                    }
                }, new Response.ErrorListener() {
                    // Network and server errors are ignored. Beyond the retry policy nothing is
                    // logged or retried.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
                    @Override
                    protected Map<String,String> getParams()throws AuthFailureError {
                        Map<String,String> params = new HashMap<>();
                        // MessagID is trimmed when Volley builds the request body.
                        params.put("MessagID",MessagID.trim());
                        return params;
                    }
                };
                // Volley treats the second value as a retry count, so there are up to two tries.
                // With multiplier 1 the timeout grows from 5000 ms to 10000 ms for the retry.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                        5000, // Timeout 5 seconds
                        1, // Number of attempts
                        1 //DEFAULT_BACKOFF_MULT
                ));
                // The shared queue sends the request off this thread. The listener runs once the
                // response is delivered.
                MySingleton.getmInstance(context).addToRequestQueue(stringRequest);
            }
        }catch (Exception e){
            Log.i(TAG, "UpdateStudentResults: "+e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Returns false when no network is active, or when the system call throws; a throw is also
     * logged as CE04.
     */
    public boolean checkNetworkConnection(){
        try{
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            boolean isConnected = (networkInfo != null && networkInfo.isConnected());
            return isConnected;
        }catch (Exception e){
            Log.i(TAG, "checkNetworkConnection: "+e.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            return false;
        }
    }
}
