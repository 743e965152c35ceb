/*
 * Downloads one student's school data from a remote endpoint and mirrors it into the local
 * database whenever the service receives a start command. onStartCommand copies the identifiers
 * from the intent into fields and hands them to the inner BackgroundService, which checks
 * connectivity and queues a Volley POST carrying them as form fields. The response is a JSON
 * array: its last element holds a StudentFound count, and its first nine slots each hold either
 * the number 0 or one section object. A worker thread parses the response and rewrites fees,
 * timetable, exams, transport, registration, attendance, behaviour, daily book and suggestions
 * through DbManager, or deletes the student's local rows when the count is zero. Every completion
 * path of the request asks the service to stop itself, and each catch records the shared ErrorCode
 * through DbManager.insertCatchLog.
 */
package com.mibeto.it.myschool.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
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
import com.mibeto.it.myschool.data.network.MySingleton;
import com.mibeto.it.myschool.ui.complaint_suggestions.ComplaintModel;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadStudentData extends Service {
    /**
     * The service itself, captured when the instance is built; the outer class uses it for the
     * DbManager lookups in its catch blocks, while BackgroundService keeps its own context field.
     */
    Context context =this;
    /**
     * All are filled from intent extras on each start command and are overwritten by the next one;
     * reg_id is also read directly by the inner class when clearing suggestions, while the others
     * reach it as method arguments.
     */
    String reg_id , db_name , org_ID , GaurdianID, std_id  , SubClassID , GetModules;
    /**
     * The preference file, mode and key used only by SaveStudentPosition; a mode of 0 is the value
     * of Context.MODE_PRIVATE.
     */
    final String PREF_NAME = "myschool";
    /**
     * Assigned only inside SaveStudentPosition's worker thread, so they stay null until a student
     * is reported as missing.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    int PRIVATE_MODE = 0;
    final String KEY_POS = "StdPos";
    final String TAG = "MobileData";
   /**
    * Static, so it is shared by every instance and every thread here; each catch block overwrites
    * it just before logging. It therefore holds only the most recent code. CE04 through CE07 are
    * each set in two different places, so the tag and message logged with a code help tell the
    * sites apart.
    */
   static String  ErrorCode = "CE00";

    @Override
    public void onCreate() {
        super.onCreate();
        try{
        // Only the log call sits in the try; the catch below records CE01.
        Log.i(TAG, "onCreate: Started" );
        } catch (Exception e) {
            Log.i(TAG, "onCreate: "+e.getMessage());
            ErrorCode = "CE01";
            DbManager db = DbManager.getInstance(context);
            // The stored message is the exception text plus the position reported by the first
            // stack frame; the same pattern is repeated in every catch in this class.
            db.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+
                    e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Each start command reloads the fields from the new intent and issues a fresh request, so two
     * quick starts run two downloads in parallel, each on its own worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // getStringExtra yields null for a missing extra, and nulls are passed on unchanged; a
            // later Integer.parseInt(null) throws NumberFormatException inside the worker thread,
            // where it is caught. After the system recreates a sticky service, the intent can
            // itself be null, and the resulting exception lands in the catch below with CE02.
            db_name = intent.getStringExtra("db_name");
            org_ID = intent.getStringExtra("org_ID");
            reg_id = intent.getStringExtra("reg_id");
            GaurdianID = intent.getStringExtra("GaurdianID");
            std_id = intent.getStringExtra("std_id");
            SubClassID = intent.getStringExtra("SubClassID");
            GetModules = intent.getStringExtra("GetModules");
            Log.i(TAG, "onStartCommand: backgroundService ");
            // A new helper is created on every start, with the service as its context, so it can
            // reach the outer service's stopService and getSharedPreferences.
            BackgroundService backgroundService = new BackgroundService(DownloadStudentData.this);
            // Returns as soon as the request is queued; all parsing and database work happens
            // later, in the Volley callbacks and the worker thread they start.
            backgroundService.getAllStudentService(db_name, org_ID,reg_id,GaurdianID,std_id,SubClassID,GetModules);
        } catch (Exception e) {
            Log.i(TAG, "onStartCommand: "+e.getMessage());
            ErrorCode = "CE02";
            DbManager db = DbManager.getInstance(context);
            db.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+
                    e.getStackTrace()[0].getLineNumber());
        }
        // START_STICKY asks the system to recreate the service if its process is killed; the
        // stopService calls in the response and error handlers end it normally.
        return Service.START_STICKY;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }
    /**
     * An inner, non-static class, so its code can call the enclosing service's stopService and
     * getSharedPreferences and read reg_id and the preference fields.
     */
    public class BackgroundService {
        /**
         * This field shadows the outer context, so every reference to context inside this class,
         * including the ones in the anonymous callbacks, resolves to the value given to the
         * constructor.
         */
        Context context;

        public BackgroundService(Context context) {
            try{
            this.context = context;
            }catch (Exception e) {
                Log.i(TAG, "BackgroundService: "+e.getMessage());
                ErrorCode = "CE04";
                DbManager db = DbManager.getInstance(context);
                db.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+
                        e.getStackTrace()[0].getLineNumber());
            }
        }
        /**
         * The parameters are final so the anonymous listener, the worker thread and getParams can
         * capture them. StdID, OrgID and SubClassID must hold decimal integers, because they are
         * parsed with Integer.parseInt for every database call.
         */
        public void getAllStudentService(final String DbName, final String OrgID, final String RegID,
                                         final String GrardID, final String StdID, final String SubClassID, final String GetModules){
            try{
                Log.i(TAG, "getAllStudentService: started");
                // With no connected network, nothing is queued and nothing calls stopService, so
                // the service stays started until it is stopped elsewhere or receives another
                // command.
                if(checkNetworkConnection()){
                // A form-encoded POST whose body comes from getParams below; the raw body text is
                // handed to onResponse unchanged.
                StringRequest request =new StringRequest(Request.Method.POST, "http://203.0.113.10:2979/myschool_connect/guardians/app-getMobileData.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        Log.i(TAG, "onResponse: "+response);

                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Every section runs inside this one try, in a fixed order; the
                                // first JSONException, UnsupportedEncodingException or
                                // NumberFormatException skips all later sections, while the rows
                                // already written by earlier sections stay in place.
                                try {
                                    JSONObject jsonObject = null;
                                    Log.i(TAG, "run: jsonObject "+jsonObject);
                                    // The body must be a JSON array; an object, an error page or
                                    // an empty string throws JSONException and goes straight to
                                    // the catch at the end.
                                    JSONArray jsonArray = new JSONArray(response);
                                    // The status entry is always taken from the last element; for
                                    // a ten-element response, index 9 holds StudentFound and
                                    // indices 0 to 8 hold the sections.
                                    JSONObject object = jsonArray.getJSONObject(jsonArray.length()-1);
                                    // getString returns the text form of a numeric value, so both
                                    // 3 and "3" parse to 3; any value above zero means the student
                                    // exists, and zero or below takes the deletion branch.
                                    int StudentFound = Integer.parseInt(object.getString("StudentFound"));
                                    if(StudentFound > 0) {
                                        // Each section variable stays null unless its slot holds
                                        // an object, and each later block is guarded by a null
                                        // check on its own variable.
                                        JSONObject StdFeesJson = null, StdTimeTable = null, StdExam = null, StdTransport = null, StdInfo = null, StdAttend = null, StdBehaviour = null, StdDailyBook = null, StdSuggests = null;
                                        JSONArray StdFees = null, StdParts = null, StdSuggestsArray = null;
                                        // Slot order is fixed: 0 fees, 1 timetable, 2 exams, 3
                                        // transport, 4 registration, 5 attendance, 6 behaviour, 7
                                        // daily book, 8 suggestions. A slot holding the number 0
                                        // comes back from get as an Integer and equals(0) is true,
                                        // so the section is skipped. A string "0" does not match,
                                        // and getJSONObject then throws.
                                        if (!jsonArray.get(0).equals(0)) {
                                            StdFeesJson = jsonArray.getJSONObject(0);
                                            if (StdFeesJson != null) {
                                                // getJSONArray throws when a key is absent, so a
                                                // fees object must carry both StdFees and StdPart,
                                                // even if one of them is empty.
                                                StdFees = StdFeesJson.getJSONArray("StdFees");
                                                StdParts = StdFeesJson.getJSONArray("StdPart");
                                            }
                                        }
                                        if (!jsonArray.get(1).equals(0))
                                            StdTimeTable = jsonArray.getJSONObject(1);
                                        if (!jsonArray.get(2).equals(0))
                                            StdExam = jsonArray.getJSONObject(2);
                                        if (!jsonArray.get(3).equals(0))
                                            StdTransport = jsonArray.getJSONObject(3);
                                        //region StdInfo - Behav - attend - Suggests
                                        if (!jsonArray.get(4).equals(0))
                                            StdInfo = jsonArray.getJSONObject(4);
                                        if (!jsonArray.get(5).equals(0))
                                            StdAttend = jsonArray.getJSONObject(5);
                                        if (!jsonArray.get(6).equals(0))
                                            StdBehaviour = jsonArray.getJSONObject(6);
                                        if (!jsonArray.get(7).equals(0))
                                            StdDailyBook = jsonArray.getJSONObject(7);
                                        if (!jsonArray.get(8).equals(0))
                                            StdSuggests = jsonArray.getJSONObject(8);

                                        // Fees are applied only when the list is non-empty and the
                                        // section's ErrorCode is "0000"; an empty list leaves the
                                        // stored fees and instalments as they were.
                                        if (StdFees != null && StdFees.length() > 0) {
                                            if (StdFeesJson.getString("ErrorCode").equals("0000")) {
                                                // Existing fees and instalments for this student are
                                                // deleted first, so the downloaded lists replace
                                                // them instead of adding duplicates.
                                                DbManager.getInstance(context).DeleteStudentFees(Integer.parseInt(StdID), OrgID);
                                                DbManager.getInstance(context).DeleteStudentParts(Integer.parseInt(StdID), OrgID);
                                                for (int j = 0; j < StdFees.length(); j++) {
                                                    JSONObject JStdFees = (JSONObject) StdFees.get(j);
                                                    int stdID = Integer.parseInt(JStdFees.getString("StdID"));
                                                    // Text fields arrive Base64-encoded; Base64.DEFAULT
                                                    // decodes them to bytes, which are read as UTF-8,
                                                    // and an invalid Base64 string makes decode throw
                                                    // IllegalArgumentException.
                                                    byte[] Bfees = Base64.decode((JStdFees.getString("FeesTypeName")), Base64.DEFAULT);
                                                    String feesName = new String(Bfees, "UTF-8");
                                                    int feesID = Integer.parseInt(JStdFees.getString("FeesTypeID"));
                                                    String feesValue = JStdFees.getString("StdFeesValue");
                                                    // Each row is keyed by the StdID inside the element,
                                                    // while the deletes above used the StdID argument.
                                                    DbManager.getInstance(context).insertStudentFees(stdID, feesID, feesName, feesValue, Integer.parseInt(OrgID));
                                                }
                                                // Instalments are nested inside the fees check, so
                                                // they are written only when the same response also
                                                // carries at least one fee.
                                                if (StdParts != null && StdParts.length() > 0) {
                                                    for (int i = 0; i < StdParts.length(); i++) {
                                                        JSONObject JStdParts = (JSONObject) StdParts.get(i);
                                                        int StdPartID = Integer.parseInt(JStdParts.getString("StdID"));
                                                        String partDate = JStdParts.getString("PartDate");
                                                        String partValue = JStdParts.getString("PartValue");
                                                        // Payed must be an integer string, for example "1"
                                                        // or "0"; anything else throws
                                                        // NumberFormatException.
                                                        int payed = Integer.parseInt(JStdParts.getString("Payed"));
                                                        DbManager.getInstance(context).insertStudentPart(StdPartID, partDate, partValue, payed, Integer.parseInt(OrgID));
                                                    }
                                                }
                                            }
                                        }
                                        //region Study Time Table
                                        if (StdTimeTable != null) {
                                            // A section with any ErrorCode other than "0000" is
                                            // ignored as a whole, and the local timetable and week
                                            // bounds stay untouched.
                                            if (StdTimeTable.getString("ErrorCode").equals("0000")) {
                                                JSONArray TimeTable = StdTimeTable.getJSONArray("TimeTable");
                                                if (TimeTable != null && TimeTable.length() > 0) {
                                                    // Timetable rows are cleared by sub-class, not by
                                                    // student, so this replaces the whole sub-class's
                                                    // timetable with the downloaded one.
                                                    DbManager.getInstance(context).DeleteStudentStudy(Integer.parseInt(SubClassID), OrgID);
                                                    for (int j = 0; j < TimeTable.length(); j++) {
                                                        JSONObject JTimeTable = TimeTable.getJSONObject(j);
                                                        byte[] BSUbject = Base64.decode((JTimeTable.getString("SubjectName")), Base64.DEFAULT);
                                                        String studyName = new String(BSUbject, "UTF-8");
                                                        byte[] BTeacher = Base64.decode((JTimeTable.getString("StaffName")), Base64.DEFAULT);
                                                        String staffName = new String(BTeacher, "UTF-8");
                                                        // WeekDay and LessonNo must be integer strings;
                                                        // together with the sub-class they place each lesson
                                                        // in the grid.
                                                        int weekDay = Integer.parseInt(JTimeTable.getString("WeekDay"));
                                                        int lesson = Integer.parseInt(JTimeTable.getString("LessonNo"));
                                                        DbManager.getInstance(context).insertStdy_Tables(weekDay, lesson, studyName, staffName, Integer.parseInt(StdID), Integer.parseInt(OrgID), Integer.parseInt(SubClassID));
                                                    }
                                                }
                                                // The week bounds are stored whenever the section
                                                // succeeds, even when the TimeTable array is empty,
                                                // because they sit outside the length check.
                                                String WeekStartDay = StdTimeTable.getString("WeekStartDay");
                                                String WeekEndDay = StdTimeTable.getString("WeekEndDay");
                                                DbManager.getInstance(context).updateAccount(Integer.parseInt(WeekStartDay), Integer.parseInt(WeekEndDay));
                                            }
                                        }
                                        //endregion

                                        if (StdExam != null) {
                                            if (StdExam.getString("ErrorCode").equals("0000")) { // check operation if work or not
                                                // Unlike fees and attendance, nothing here clears
                                                // all of the student's exams first; each result and
                                                // exam is deleted and re-inserted one at a time, so
                                                // exams missing from the response remain stored.
                                                JSONArray examArray = StdExam.getJSONArray("Result");
                                                if (examArray != null && examArray.length() > 0) {
                                                    for (int f = 0; f < examArray.length(); f++) {
                                                        JSONObject J_ExamResult = examArray.getJSONObject(f);
                                                        String examID = J_ExamResult.getString("ExamID");
                                                        byte[] B_examName = Base64.decode(J_ExamResult.getString("ExamName"), Base64.DEFAULT);
                                                        String examName = new String(B_examName, "UTF-8");
                                                        String examDate = J_ExamResult.getString("ExamDate");
                                                        String resultID = J_ExamResult.getString("ResultID");
                                                        String Std_ID = J_ExamResult.getString("StdID");
                                                        String subClassID = J_ExamResult.getString("SubClassID");
                                                        String degreeSum = J_ExamResult.getString("DegreeSum");
                                                        String stdPercent = J_ExamResult.getString("StdPercent");
                                                        byte[] B_stdEvaluation = Base64.decode(J_ExamResult.getString("EvaluationName"), Base64.DEFAULT);
                                                        String evaluationName = new String(B_stdEvaluation, "UTF-8");
                                                        String Order = J_ExamResult.getString("StdOrder");
                                                        // A separate try lets a failed result write be
                                                        // logged and skipped while the exam and its subject
                                                        // degrees are still written.
                                                        try {
                                                            DbManager.getInstance(context).DeleteStdResult(OrgID, resultID, Std_ID);
                                                            // The result row is replaced by deleting it by org,
                                                            // result and student before inserting; the last four
                                                            // arguments are always zero.
                                                            DbManager.getInstance(context).insertStdResult(Integer.parseInt(Std_ID), Integer.parseInt(resultID), Integer.parseInt(OrgID), degreeSum, evaluationName, stdPercent, Order, Integer.parseInt("0")
                                                                    , Integer.parseInt("0"), Integer.parseInt("0"), Integer.parseInt("0"));
                                                        } catch (Exception e) {
                                                            Log.i("StdResults", "InsertedResult in Catch: " + e.toString());
                                                        }
                                                        // The exam is deleted by org, exam and sub-class,
                                                        // and its subject rows by student and exam, so the
                                                        // re-insert below cannot duplicate them.
                                                        DbManager.getInstance(context).DeleteStudentExam(OrgID, examID, subClassID);
                                                        DbManager.getInstance(context).DeleteStudentExamSubject(Integer.parseInt(Std_ID), OrgID, examID);
                                                        DbManager.getInstance(context).insertExam(Integer.valueOf(examID), examName, examDate, Integer.parseInt(resultID), Integer.parseInt(subClassID), Integer.parseInt(OrgID));
                                                        // Every result element must carry an
                                                        // ExamSubjectDegreeArray; a missing key throws
                                                        // JSONException and stops all later sections.
                                                        JSONArray DegreeArray = J_ExamResult.getJSONArray("ExamSubjectDegreeArray");
                                                        for (int h = 0; h < DegreeArray.length(); h++) {
                                                            JSONObject JExamSubject = DegreeArray.getJSONObject(h);
                                                            byte[] B_subjectName = Base64.decode(JExamSubject.getString("SubjectName"), Base64.DEFAULT);
                                                            String subjectName = new String(B_subjectName, "UTF-8");
                                                            String degree = JExamSubject.getString("Degree");
                                                            String maxDegree = JExamSubject.getString("MaxDegree");
                                                            // Calculative must be an integer string, and so must
                                                            // SubjectNo on the next line.
                                                            String calcutaive = JExamSubject.getString("Calculative");
                                                            String subjectNO = JExamSubject.getString("SubjectNo");
                                                            DbManager.getInstance(context).insertExamSubject(Integer.valueOf(Std_ID), Integer.parseInt(examID), subjectName, maxDegree, degree, Integer.valueOf(calcutaive), Integer.parseInt(subjectNO), Integer.parseInt(OrgID));
                                                        }
                                                    }
                                                }
                                            }//examResult
                                        }

                                        //region Transport
                                        if (StdTransport != null) {
                                            if (StdTransport.getString("ErrorCode").equals("0000")) { // check operation if work or not
                                                // Both arrays are read before any check, so a
                                                // transport object without either key throws
                                                // JSONException.
                                                final JSONArray StudentArray = StdTransport.getJSONArray("Student");
                                                final JSONArray StudentLines = StdTransport.getJSONArray("StudentLines");
                                                // Removes the student's stored transport rows off
                                                // this thread; it is defined here but executed only
                                                // when StudentLines is non-empty, with the
                                                // parameters StdID then OrgID.
                                                final AsyncTask<Integer,Void,Void> sync = new AsyncTask<Integer, Void, Void>() {
                                                    @Override
                                                    protected Void doInBackground(Integer... integers) {
                                                        try {
                                                            DbManager.getInstance(context).DeleteStudentTransport(integers[0], integers[1]);
                                                        } catch (Exception e) {
                                                            ErrorCode = "CE04";
                                                            DbManager db = DbManager.getInstance(context);
                                                            db.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+
                                                                    e.getStackTrace()[0].getLineNumber());
                                                        }
                                                        return null;
                                                    }
                                                };
                                                if (StudentLines != null && StudentLines.length() > 0) {
                                                    // AsyncTask.execute queues tasks on one serial
                                                    // executor, so this delete finishes before any of
                                                    // the insert tasks queued below start. When
                                                    // StudentLines is empty, old transport rows are
                                                    // kept.
                                                    sync.execute(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                                    // Only Student entries whose StdID string equals
                                                    // this student's StdID are used; the comparison is
                                                    // textual, so "07" does not match "7".
                                                    for (int h = 0; h < StudentArray.length(); h++) {
                                                        JSONObject StudentObject = StudentArray.getJSONObject(h);
                                                        Log.i("object", StudentObject.toString());
                                                        String StudentID = StudentObject.getString("StdID");
                                                        if (StdID.equals(StudentID)) {
                                                            // transport student
                                                            byte[] B_transportName = Base64.decode(StudentObject.getString("TransportName"), Base64.DEFAULT);
                                                            String transportName = new String(B_transportName, "UTF-8");
                                                            final String transportID = StudentObject.getString("TransportID");
                                                            byte[] B_regionNameM = Base64.decode(StudentObject.getString("RegionName"), Base64.DEFAULT);
                                                            String regionName = new String(B_regionNameM, "UTF-8");

                                                            // Each matching student entry is paired with every
                                                            // line entry for the same StdID; for example, one
                                                            // student entry and two line entries produce two
                                                            // transport inserts.
                                                            for (int x = 0; x < StudentLines.length(); x++) {
                                                                JSONObject LineObject = StudentLines.getJSONObject(x);
                                                                String Std_Id = LineObject.getString("StdID");
                                                                if (StdID.equals(Std_Id)) {
                                                                    //line info
                                                                    byte[] B_lineNameM = Base64.decode(LineObject.getString("LineName"), Base64.DEFAULT);
                                                                    String lineNameM = new String(B_lineNameM, "UTF-8");
                                                                    byte[] B_supervisorName = Base64.decode(LineObject.getString("SupervisorName"), Base64.DEFAULT);
                                                                    String supervisorName = new String(B_supervisorName, "UTF-8");
                                                                    String supervisorTele = LineObject.getString("SupervisorTele");
                                                                    byte[] B_driverName = Base64.decode(LineObject.getString("DriverName"), Base64.DEFAULT);
                                                                    String driverName = new String(B_driverName, "UTF-8");
                                                                    String driverTele = LineObject.getString("DriverTele");
                                                                    byte[] B_carType = Base64.decode(LineObject.getString("CarType"), Base64.DEFAULT);
                                                                    String carType = new String(B_carType, "UTF-8");
                                                                    String OnwayRec = LineObject.getString("StdOrder");
                                                                    String TwowayRec = LineObject.getString("StdOrder");
                                                                    String LineID = LineObject.getString("LineID");
                                                                    String TravelWay = LineObject.getString("TravelWay");

                                                                    // Each insert runs as its own AsyncTask behind the
                                                                    // delete above. The fifteen strings go in a fixed
                                                                    // order; positions 0, 11, 12, 13 and 14
                                                                    // (TransportID, StdID, OrgID, LineID, TravelWay) are
                                                                    // parsed as integers.
                                                                    new AsyncTask<String, Void, Void>() {
                                                                        @Override
                                                                        protected Void doInBackground(String... strings) {
                                                                            try {
                                                                                // A failure here is caught inside the task and
                                                                                // logged with CE05; it does not reach the worker
                                                                                // thread, so the remaining sections still run.
                                                                                DbManager.getInstance(context).insertTransport(Integer.parseInt(strings[0]), strings[1], strings[2], strings[3], strings[4], strings[5], strings[6], strings[7], strings[8], strings[9], strings[10], Integer.parseInt(strings[11]), Integer.parseInt(strings[12]), Integer.parseInt(strings[13]), Integer.parseInt(strings[14]));

                                                                            } catch (Exception e) {
                                                                                Log.i(TAG, "doInBackground: "+e.getMessage());
                                                                                ErrorCode = "CE05";
                                                                                DbManager db = DbManager.getInstance(context);
                                                                                db.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+
                                                                                        e.getStackTrace()[0].getLineNumber());
                                                                            }
                                                                            return null;
                                                                        }
                                                                    }.execute(transportID, transportName, regionName, lineNameM, supervisorName, supervisorTele, driverName, driverTele, carType, OnwayRec, TwowayRec, StdID, OrgID, LineID, TravelWay);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                            }//transportResult
                                        }

                                        //endregion
                                        if (StdInfo != null) {
                                            if (StdInfo.getString("ErrorCode").equals("0000")) {
                                                // Registration is rewritten only when the array has
                                                // at least one element; only the first element is
                                                // read.
                                                JSONArray JStudentInfo = StdInfo.getJSONArray("Registration");
                                                if (JStudentInfo != null && JStudentInfo.length() > 0) {
                                                    // A failed delete is logged with CE06, and the
                                                    // insert below is still attempted.
                                                    try {
                                                        DbManager.getInstance(context).DeleteStudentRegisteration(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                                    } catch (Exception e) {
                                                        ErrorCode = "CE06";
                                                        Log.i(TAG, "doInBackground: " + e.getMessage());
                                                        DbManager db = DbManager.getInstance(context);
                                                        db.insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " +
                                                                e.getStackTrace()[0].getLineNumber());
                                                    }
                                                    JSONObject JStudent = JStudentInfo.getJSONObject(0);
                                                    Log.i("RegistrationObject", JStudent.toString());
                                                    // RegStatus, TransportID and UniformCount are kept
                                                    // as strings here and parsed as integers inside the
                                                    // insert's try, so a bad value there is logged with
                                                    // CE07 rather than aborting the sync.
                                                    String regStatus = JStudent.getString("RegStatus");
                                                    byte[] B_stdName = Base64.decode(JStudent.getString("StudentName"), Base64.DEFAULT);
                                                    String stdName = new String(B_stdName, "UTF-8");
                                                    byte[] B_yearName = Base64.decode(JStudent.getString("YearName"), Base64.DEFAULT);
                                                    String yearName = new String(B_yearName, "UTF-8");
                                                    byte[] B_schoolName = Base64.decode(JStudent.getString("SchoolName"), Base64.DEFAULT);
                                                    String schoolName = new String(B_schoolName, "UTF-8");
                                                    byte[] B_classSubClass = Base64.decode(JStudent.getString("ClassSubClass"), Base64.DEFAULT);
                                                    String claSubClass = new String(B_classSubClass, "UTF-8");
                                                    byte[] B_genderName = Base64.decode(JStudent.getString("GenderName"), Base64.DEFAULT);
                                                    String genderName = new String(B_genderName, "UTF-8");
                                                    byte[] B_birthDate = Base64.decode(JStudent.getString("BirthDate"), Base64.DEFAULT);
                                                    String birthDate = new String(B_birthDate, "UTF-8");
                                                    byte[] B_gardAddress = Base64.decode(JStudent.getString("GaurdianAddress"), Base64.DEFAULT);
                                                    String address = new String(B_gardAddress, "UTF-8");
                                                    byte[] B_gardPhone = Base64.decode(JStudent.getString("GaurdianPhone"), Base64.DEFAULT);
                                                    String gardPhone = new String(B_gardPhone, "UTF-8");
                                                    byte[] B_gardJob = Base64.decode(JStudent.getString("GaurdianJob"), Base64.DEFAULT);
                                                    String gardJob = new String(B_gardJob, "UTF-8");
                                                    byte[] B_gardKinShip = Base64.decode(JStudent.getString("GaurdianKinShip"), Base64.DEFAULT);
                                                    String kinShip = new String(B_gardKinShip, "UTF-8");
                                                    byte[] B_regionName = Base64.decode(JStudent.getString("RegionName"), Base64.DEFAULT);
                                                    String regionName = new String(B_regionName, "UTF-8");
                                                    String transportID = JStudent.getString("TransportID");
                                                    String onwayRecord = JStudent.getString("onWayFees");
                                                    String towwayRecord = JStudent.getString("towWayFees");
                                                    String uniform = JStudent.getString("UniformCount");
                                                    String uniformValue = JStudent.getString("UnifromFeesValue");
                                                    // ClassID is passed on as a string and is not
                                                    // checked for being numeric.
                                                    String classID = JStudent.getString("ClassID");
                                                    // to Update Class ID at student table
                                                    DbManager.getInstance(context).UpdateStudent(StdID, classID, OrgID);
                                                    try {
                                                        // Wrapped on its own, so a failure records CE07 and
                                                        // the sync continues with attendance.
                                                        DbManager.getInstance(context).insertStudentReg(stdName, yearName, schoolName,
                                                                claSubClass, genderName, birthDate, address, gardPhone, gardJob, kinShip, regionName,
                                                                Integer.parseInt(transportID), onwayRecord, towwayRecord, Integer.parseInt(uniform), uniformValue, Integer.parseInt(StdID)
                                                                , Integer.parseInt(regStatus), Integer.parseInt(OrgID));
                                                    } catch (Exception e) {
                                                        Log.i(TAG, "doInBackground: " + e.getMessage());
                                                        ErrorCode = "CE07";
                                                        DbManager db = DbManager.getInstance(context);
                                                        db.insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " +
                                                                e.getStackTrace()[0].getLineNumber());
                                                    }
                                                }
                                            }
                                        }

                                        //endregion
                                        if (StdAttend != null) {
                                            if (StdAttend.getString("ErrorCode").equals("0000")) { // check operation if work or not
                                                JSONArray AttendArray = StdAttend.getJSONArray("Attendence");
                                                if (AttendArray != null && AttendArray.length() > 0) {
                                                    // All of the student's attendance rows are cleared
                                                    // first, so the stored list matches the downloaded
                                                    // one exactly; an empty array leaves the old rows.
                                                    DbManager.getInstance(context).DeleteStudentAttendance(Integer.parseInt(StdID), OrgID);
                                                    for (int t = 0; t < AttendArray.length(); t++) {
                                                        JSONObject AttendObject = AttendArray.getJSONObject(t);
                                                        byte[] B_Attend = Base64.decode(AttendObject.getString("Attend"), Base64.DEFAULT);
                                                        String attend = new String(B_Attend, "UTF-8");
                                                        // The date is stored as the raw string, without
                                                        // Base64 decoding, unlike Attend and Notes.
                                                        String date = AttendObject.getString("date");
                                                        byte[] B_Notes = Base64.decode(AttendObject.getString("Notes"), Base64.DEFAULT);
                                                        String Notes = new String(B_Notes, "UTF-8");
                                                        DbManager.getInstance(context).insertStudentAttendance(attend, date, Notes, Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                                    }
                                                }
                                            }//StdAttend
                                        }

                                        if (StdBehaviour != null) {
                                            if (StdBehaviour.getString("ErrorCode").equals("0000")) { // check operation if work or not
                                                JSONArray BehaviorArray = StdBehaviour.getJSONArray("Behavior");
                                                if (BehaviorArray != null && BehaviorArray.length() > 0) {
                                                    // Behaviour follows the same pattern as attendance:
                                                    // clear everything for the student, then insert each
                                                    // record with its integer StdBehaviorID.
                                                    DbManager.getInstance(context).DeleteStudentBehaviour(Integer.parseInt(StdID), OrgID);
                                                    for (int y = 0; y < BehaviorArray.length(); y++) {
                                                        JSONObject BehaviorObject = BehaviorArray.getJSONObject(y);
                                                        byte[] B_beh_Name = Base64.decode(BehaviorObject.getString("BehaviorName"), Base64.DEFAULT);
                                                        String BehaviorName = new String(B_beh_Name, "UTF-8");

                                                        String BehaviorDate = BehaviorObject.getString("StdBehaviorDate");
                                                        byte[] B_beh_details = Base64.decode(BehaviorObject.getString("StdBehaviorDetails"), Base64.DEFAULT);
                                                        String BehaviorDetails = new String(B_beh_details, "UTF-8");
                                                        byte[] B_beh_Type = Base64.decode(BehaviorObject.getString("BehaviorType"), Base64.DEFAULT);
                                                        String BehaviorType = new String(B_beh_Type, "UTF-8");
                                                        String BehaviorID = BehaviorObject.getString("StdBehaviorID");
                                                        DbManager.getInstance(context).insertStudentBehaviour(BehaviorName, BehaviorType, BehaviorDate,
                                                                BehaviorDetails, Integer.parseInt(StdID), Integer.parseInt(OrgID), Integer.parseInt(BehaviorID));
                                                    }
                                                }
                                            }
                                        }
                                        if (StdDailyBook != null) {
                                            if (StdDailyBook.getString("ErrorCode").equals("0000")) { // check operation if work or not
                                                JSONArray DailyArray = StdDailyBook.getJSONArray("DailyBook");
                                                if (DailyArray != null && DailyArray.length() > 0) {
                                                    // Daily book entries are deleted and re-inserted one
                                                    // ID at a time, without clearing the student's other
                                                    // entries first, so entries absent from the response
                                                    // stay stored.
                                                    for (int z = 0; z < DailyArray.length(); z++) { // daily book
                                                        JSONObject CurDailyBook = (JSONObject) DailyArray.get(z);
                                                        String DailyBookID = CurDailyBook.getString("DailyBookID");
                                                        byte[] DailyBook_Detail = Base64.decode(CurDailyBook.getString("DailyBookDetails"), Base64.DEFAULT);
                                                        String DailyBookDetails = new String(DailyBook_Detail, "UTF-8");
                                                        String DailyBookDate = CurDailyBook.getString("DailyBookDate");
                                                        byte[] B_SubjectName = Base64.decode(CurDailyBook.getString("SubjectName"), Base64.DEFAULT);
                                                        String subjectName = new String(B_SubjectName, "UTF-8");
                                                        byte[] B_staffName = Base64.decode(CurDailyBook.getString("StaffName"), Base64.DEFAULT);
                                                        String staffName = new String(B_staffName, "UTF-8");
                                                        // The delete by DailyBookID, student and org keeps a
                                                        // repeated download from duplicating an entry.
                                                        DbManager.getInstance(context).DeleteDailyBook(Integer.parseInt(DailyBookID), Integer.parseInt(StdID), OrgID);
                                                        DbManager.getInstance(context).insertDailyBook(DailyBookDetails, DailyBookDate, Integer.parseInt(StdID), OrgID, Integer.valueOf(DailyBookID), subjectName, staffName);
                                                    }
                                                }
                                            }
                                        }
                                        //get any ComplaintSuggest added in the Server By  the App  in the server and back to app
                                        //complaints and suggests for std region
                                        if (StdSuggests != null) {
                                            if (StdSuggests.getString("ErrorCode").equals("0000")) { // check operation if work or not
                                                // getJSONArray throws if the StdSuggests key is
                                                // missing, before any local suggestions are removed.
                                                StdSuggestsArray = StdSuggests.getJSONArray("StdSuggests");
                                                // Suggestions are cleared for the reg_id field taken
                                                // from the intent whenever the section succeeds,
                                                // even when the array is empty, so an empty list
                                                // removes every stored suggestion for that
                                                // registration.
                                                DbManager.getInstance(context).deleteStudentSuggest(reg_id);
                                                if (StdSuggestsArray != null && StdSuggestsArray.length() > 0) {

                                                    for (int y = 0; y < StdSuggestsArray.length(); y++) { //suggeststudent
                                                        JSONObject SuggestsArray = (JSONObject) StdSuggestsArray.get(y);
                                                        Log.i(TAG, "run: SuggestsArray" + SuggestsArray.toString());
                                                        String SuggestID = SuggestsArray.getString("SuggestID");
                                                        String YearID = SuggestsArray.getString("YearID");
                                                        String RegID = SuggestsArray.getString("RegID");
                                                        String SubjectID = SuggestsArray.getString("SubjectID");
                                                        String SuggestDate = SuggestsArray.getString("SuggestDate");
                                                        String SuggestCat = SuggestsArray.getString("SuggestCat");
                                                        String SuggestTypeID = SuggestsArray.getString("SuggestTypeID");
                                                        byte[] B_SuggestText = Base64.decode(SuggestsArray.getString("SuggestText"), Base64.DEFAULT);
                                                        String SuggestText = new String(B_SuggestText, "UTF-8");
                                                        byte[] B_ReplyText = Base64.decode(SuggestsArray.getString("ReplyText"), Base64.DEFAULT);
                                                        String ReplyText = new String(B_ReplyText, "UTF-8");
                                                        String Deleted = SuggestsArray.getString("Deleted");
                                                        SuggestsArray.getString("Viewed");

                                                        String ReplyUserID = "";
                                                        // The reply user ID is reduced to a flag: "17" gives
                                                        // "1", while "0" or "-1" gives "0"; a non-numeric
                                                        // value throws NumberFormatException.
                                                        if (Integer.parseInt(SuggestsArray.getString("ReplyUserID")) > 0)
                                                            ReplyUserID = "1"; // a reply user is set
                                                        else
                                                            ReplyUserID = "0";
                                                        // All numeric fields are parsed with Long.parseLong,
                                                        // so any non-numeric ID or date-free number field
                                                        // aborts the remaining suggestions; the constants 1L
                                                        // and 0L are passed unchanged.
                                                        ComplaintModel complaintModel = new ComplaintModel(Long.parseLong(SuggestID), Long.parseLong(YearID),
                                                                Long.parseLong(SuggestCat), Long.parseLong(SuggestTypeID), SuggestDate, RegID,
                                                                Long.parseLong(SubjectID), SuggestText, Long.parseLong(ReplyUserID), ReplyText,
                                                                1L, Long.parseLong(Deleted), 0L);
                                                        DbManager.getInstance(context).insertSuggest(complaintModel);
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // student no longer found on the server: clear its local data
                                        SaveStudentPosition(0);
                                        // These deletes cover the same tables the success branch
                                        // fills, except the timetable, which is keyed by
                                        // sub-class, and the exam and result rows, which are
                                        // removed only through their subject rows.
                                        DbManager.getInstance(context).DeleteStudentRegisteration(Integer.parseInt(StdID), Integer.valueOf(OrgID));
                                        DbManager.getInstance(context).DeleteStudentFees(Integer.parseInt(StdID), OrgID);
                                        DbManager.getInstance(context).DeleteStudentParts(Integer.parseInt(StdID), OrgID);
                                        DbManager.getInstance(context).DeleteStudentBehaviour(Integer.parseInt(StdID), OrgID);
                                        DbManager.getInstance(context).DeleteStudentAttendance(Integer.parseInt(StdID), OrgID);
                                        DbManager.getInstance(context).DeleteDailyBook(Integer.parseInt(StdID), OrgID);
                                        DbManager.getInstance(context).DeleteStudentTransport(Integer.parseInt(StdID), OrgID);
                                        DbManager.getInstance(context).DeleteStudentExamSubject(StdID, OrgID);
                                        DbManager.getInstance(context).DeleteStudents(Integer.parseInt(StdID), OrgID);
                                        DbManager.getInstance(context).deleteStudentSuggest(reg_id);
                                    }
                                    // The explicit intent names this service class, so stopService
                                    // ends the running instance once every section has been
                                    // handled.
                                    Intent service =new Intent(context,DownloadStudentData.class);
                                    stopService(service);
                                    Log.i(TAG, "run:  end ............");
                                }catch(JSONException|UnsupportedEncodingException|NumberFormatException e){
                                    ErrorCode = "CE05";
                                    // The service is also stopped after a parse failure, so a
                                    // malformed response does not leave it running; the failure is
                                    // recorded with CE05.
                                    Intent service = new Intent(context,DownloadStudentData.class);
                                    stopService(service);
                                    DbManager db = DbManager.getInstance(context);
                                    db.insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " +
                                            e.getStackTrace()[0].getLineNumber());
                                }
                            }
                        });
                        thread.start();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try{
                            Intent service =new Intent(context,DownloadStudentData.class);
                            stopService(service);
                        }catch (Exception e) {
                            Log.i(TAG, "onErrorResponse: "+e.getMessage());
                            ErrorCode = "CE06";
                            DbManager db = DbManager.getInstance(context);
                            db.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+
                                    e.getStackTrace()[0].getLineNumber());
                        }
                    }
                }){
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String,String> map = new HashMap<>();
                        map.put("DbName",DbName);
                        map.put("orgID",OrgID);
                        map.put("RegID",RegID);
                        map.put("GardID",GrardID);
                        map.put("StdID",StdID);
                        map.put("GetModules",GetModules);
                        map.put("AppType","1");
                        return map;
                    }
                };
                // The timeout starts at 5000 ms with Volley's default retry count and backoff
                // multiplier; with one retry and a multiplier of 1, the retry waits 5000 + 5000 ×
                // 1 = 10000 ms, about 15 seconds in all before onErrorResponse.
                request.setRetryPolicy(new DefaultRetryPolicy(5*1000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // The request goes onto the queue held by MySingleton, which performs the network
                // call and invokes one of the two listeners above.
                MySingleton.getmInstance(context).addToRequestQueue(request);
                 }
            }catch (Exception e) {
                Log.i(TAG, "getAllStudentService: "+e.getMessage());
                ErrorCode = "CE07";
                DbManager db = DbManager.getInstance(context);
                db.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+
                        e.getStackTrace()[0].getLineNumber());
            }

        }
        /**
         * Writes on a separate thread into the outer service's pref and editor fields; apply()
         * stores the change in memory at once and writes it to disk asynchronously.
         */
        private void SaveStudentPosition(final int pos) {
            try{
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // getSharedPreferences is the enclosing service's method, so the value lands
                    // in the file named by PREF_NAME under key KEY_POS.
                    pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                    editor = pref.edit();
                    editor.putInt(KEY_POS, pos);
                    editor.apply();
                }
            });
            thread.start();
            } catch (Exception e) {
                Log.i(TAG, "SaveStudentPosition: "+e.getMessage());
                ErrorCode = "CE08";
                DbManager db = DbManager.getInstance(context);
                db.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+
                        e.getStackTrace()[0].getLineNumber());
            }
        }

        /**
         * Reports whether a default network exists and is connected at call time; it cannot
         * guarantee the server is reachable.
         */
        public boolean  checkNetworkConnection(){
            boolean isConnected =false;
            try{
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no default network, which the next
            // line treats as not connected.
            NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();
            isConnected=(networkInfo!=null && networkInfo.isConnected());
            return isConnected;
            }catch (Exception e) {
                Log.i(TAG, "checkNetworkConnection: "+e.getMessage());
                ErrorCode = "CE09";
                DbManager db = DbManager.getInstance(context);
                db.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+
                        e.getStackTrace()[0].getLineNumber());
            }
            // Reached only after an exception, so a failed lookup counts as offline and no request
            // is sent.
            return false;
        }
    }
}
