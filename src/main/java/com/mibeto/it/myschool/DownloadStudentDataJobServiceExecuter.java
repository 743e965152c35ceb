/*
 * Fetches one student's school data from a remote endpoint and replaces that student's rows in the
 * local database with what the server returns. doInBackground calls getAllStudentService. If a
 * network is up, that method queues a Volley POST carrying the database, organisation,
 * registration, guardian, student and module fields. The response listener moves the JSON parsing
 * and DbManager writes onto a new thread. The reply is a JSON array whose fixed slots hold fees,
 * timetable, results, student transport, registration, attendance, behaviour, daily book and
 * suggestions, and whose last element holds StudentFound. Each failure is written to the catch log
 * under its own ErrorCode value, kept in a static field shared by every instance.
 */
package com.mibeto.it.myschool;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.mibeto.it.myschool.data.network.MySingleton;
import com.mibeto.it.myschool.ui.complaint_suggestions.ComplaintModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as an AsyncTask only to reach getAllStudentService off the caller's thread; the String
 * result reports only whether queuing the request threw, since the reply is handled later by
 * Volley's listener.
 */
public class DownloadStudentDataJobServiceExecuter extends AsyncTask<Void, Void, String> {
    private static final String PREF_NAME = "MySchoolapp";
    private static final String REG_TOKEN = "REG_TOKEN";
    private static final String REG_UPDATED = "UPDATED";
    String db_name;
    /**
     * Static, so every instance shares it: each catch block overwrites it with its own code before
     * logging, and it ends up holding the code of whichever failure happened last in the process.
     */
    static String ErrorCode = "CE00";
    String org_ID;
    String reg_id;
    int PRIVATE_MODE = 0;
    /**
     * These fields are never given values in the code shown; only the schoolPrefs and schoolEditor
     * pair below is used, by SaveStudentPosition.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    String GaurdianID;
    String std_id;
    Context context;
    String SubClassID;
    String GetModules;
    /**
     * Name of the preferences file SaveStudentPosition writes to; the mode 0 beside it is passed
     * to getSharedPreferences unchanged.
     */
    final String schoolPrefName = "myschool";
    int schoolPrivateMode = 0;
    SharedPreferences.Editor schoolEditor;
    SharedPreferences schoolPrefs;
    /**
     * Preference key under which SaveStudentPosition stores the student position; the no-student
     * branch writes 0 here.
     */
    final String KEY_POS = "StdPos";
    final String TAG = "MobileData";

    /**
     * Sets only the context, so every request field stays null; with this form only
     * checkNetworkConnection works on real values.
     */
    public DownloadStudentDataJobServiceExecuter(Context context) {

        this.context = context;
    }

    /**
     * Stores the values that doInBackground passes on to getAllStudentService; ID is kept as
     * GaurdianID and sent as GardID, and GetMdeules is kept as GetModules.
     */
    public DownloadStudentDataJobServiceExecuter(Context context,
                                                 String db_name,
                                                 String org_ID,
                                                 String reg_id,
                                                 String ID,
                                                 String std_id,
                                                 String SubClassID,
                                                 String GetMdeules) {
        this.context = context;
        this.db_name = db_name;
        this.org_ID = org_ID;
        this.reg_id = reg_id;
        this.GaurdianID = ID;
        this.std_id = std_id;
        this.SubClassID = SubClassID;
        this.GetModules = GetMdeules;
    }

    /**
     * getAllStudentService only builds and queues the request, so returning "ok" means nothing
     * threw while queuing, not that any data was stored.
     */
    @Override
    protected String doInBackground(Void... strings) {
        try {
            getAllStudentService(db_name, org_ID, reg_id, GaurdianID, std_id, SubClassID, GetModules);
        } catch (Exception e) {
            Log.i(TAG, "doInBackground: " + e.getMessage());
            // CE01 marks a failure that escaped getAllStudentService; in practice that method
            // catches its own exceptions, so this path is a last resort.
            ErrorCode = "CE01";
            DbManager.getInstance(context);
            // The log entry is the exception message plus the line number from the first stack
            // frame, so the failing statement can be found from the catch log alone.
            DbManager.getInstance(context).insertCatchLog("MobileData",ErrorCode,e.getMessage() + " Line : "+e.getStackTrace()[0].getLineNumber());
            return "";
        }


        // Also returned when checkNetworkConnection is false and no request was sent at all.
        return "ok";
    }


    /**
     * All parameters are final so the anonymous listener, the thread and getParams can capture
     * them. StdID, OrgID and SubClassID must be decimal integer strings, because the handler
     * parses them with Integer.parseInt for most DbManager calls. A parse failure in the handler
     * lands in the CE05 catch and ends the rest of the processing.
     */
    public void getAllStudentService(final String DbName, final String OrgID, final String RegID, final String GrardID, final String StdID, final String SubClassID, final String GetModules) {
        try {
            // With no active connected network nothing is sent and only the start message at the
            // end is logged; the caller gets no sign of this.
            if (checkNetworkConnection()) {
                // A form POST: the fields come from getParams below, and the body arrives as one
                // string that is parsed as a JSON array.
                StringRequest regRequest = new StringRequest(Request.Method.POST,
                        "http://203.0.113.10:2979/myschool_connect/guardians/app-getMobileData.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response) {

                                // Volley delivers responses on the main thread, so the parsing and
                                // the many DbManager writes are moved to a new thread to keep them
                                // off the UI thread.
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {

                                            Log.i(TAG, "run: respones " + response);
                                            // A top-level JSON array is expected; a body that is
                                            // not one throws JSONException here and goes straight
                                            // to the CE05 catch.
                                            JSONArray responseArray = new JSONArray(response);

                                            // The last array element is read for StudentFound,
                                            // parsed as an int. For example "2" gives 2 > 0 and
                                            // the nine sections are processed, while "0" falls to
                                            // the else branch that wipes this student's local
                                            // data.
                                            if (Integer.parseInt(responseArray.getJSONObject(responseArray.length() - 1).getString("StudentFound")) > 0) {
                                                JSONObject Fees = null;
                                                // Get the object of StdFees
                                                JSONArray StdFees = null;
                                                JSONArray STdParts = null;
                                                // Each of slots 0 to 8 holds either the number 0,
                                                // meaning the section is absent and its variable
                                                // stays null, or an object for that section. An
                                                // array shorter than nine entries throws on the
                                                // first missing index and stops everything through
                                                // CE05.
                                                if (!responseArray.get(0).equals(0)) {
                                                    Fees = responseArray.getJSONObject(0);

                                                    if (Fees != null) {
                                                        // When slot 0 is an object, both StdFees and StdPart
                                                        // must be present, because getJSONArray throws on a
                                                        // missing key and that would abort all later
                                                        // sections too.
                                                        StdFees = Fees.getJSONArray("StdFees");
                                                        STdParts = Fees.getJSONArray("StdPart");
                                                    }
                                                }
                                                // Get the object of TimeTable

                                                JSONObject TimettableObject = null;

                                                // Slot 1 holds the timetable, slot 2 results, slot 3
                                                // student transport, slot 4 registration, slot 5
                                                // attendance, slot 6 behaviour, slot 7 daily book
                                                // and slot 8 suggestions, each read the same way as
                                                // slot 0.
                                                if (!responseArray.get(1).equals(0)) {
                                                    TimettableObject = responseArray.getJSONObject(1);
                                                }
                                                // Get the object of Results
                                                JSONObject ResultsObject = null;
                                                if (!responseArray.get(2).equals(0)) {
                                                    ResultsObject = responseArray.getJSONObject(2);
                                                }

                                                // GetMobile student Object

                                                JSONObject StudentObject = null;
                                                if (!responseArray.get(3).equals(0)) {
                                                    StudentObject = responseArray.getJSONObject(3);
                                                }

                                                // GetMobile student Registration
                                                JSONObject StudentRegObject = null;
                                                if (!responseArray.get(4).equals(0)) {
                                                    StudentRegObject = responseArray.getJSONObject(4);
                                                }

                                                // GetMobile Attendence Object
                                                JSONObject AttendsObject = null;
                                                if (!responseArray.get(5).equals(0)) {
                                                    AttendsObject = responseArray.getJSONObject(5);
                                                }

                                                // GetMobile Behavior Object
                                                JSONObject BehaviorObject = null;
                                                if (!responseArray.get(6).equals(0)) {
                                                    BehaviorObject = responseArray.getJSONObject(6);
                                                }

                                                // GetMobile DailyBook Object
                                                JSONObject DailyBookObject = null;
                                                if (!responseArray.get(7).equals(0)) {
                                                    DailyBookObject = responseArray.getJSONObject(7);
                                                }

                                                JSONObject SuggestsObject = null;
                                                if (!responseArray.get(8).equals(0)) {
                                                    SuggestsObject = responseArray.getJSONObject(8);
                                                }

                                                // insert the new student data recieved

                                                // Student fees is found
                                                if (StdFees != null) {
                                                    // Fees are replaced only when at least one fee row
                                                    // came back and the fees ErrorCode is "0000";
                                                    // otherwise the stored fees and parts are left
                                                    // untouched.
                                                    if (StdFees != null && StdFees.length() > 0) {

                                                        // Delete the old student fees and parts

                                                        if (Fees.getString("ErrorCode").equals("0000")) {

                                                            // Old fees and payment parts for this student and
                                                            // organisation are both cleared before any insert.
                                                            // Clearing them first means re-running the download
                                                            // rewrites the set instead of adding duplicate rows.
                                                            DbManager.getInstance(context).DeleteStudentFees(Integer.parseInt(StdID), OrgID);
                                                            DbManager.getInstance(context).DeleteStudentParts(Integer.parseInt(StdID), OrgID);

                                                            // Inside this loop StdID is the row's own integer,
                                                            // declared in the loop body and hiding the method
                                                            // parameter; the insert uses that row value.
                                                            for (int i = 0; i < StdFees.length(); i++) {
                                                                JSONObject FeesObject = (JSONObject) StdFees.get(i);

                                                                int StdID = Integer.parseInt(FeesObject.getString("StdID"));
                                                                // Text fields arrive Base64 encoded and are decoded
                                                                // as UTF-8. Malformed Base64 throws
                                                                // IllegalArgumentException, which reaches the CE05
                                                                // catch and skips every later section.
                                                                String TypeName = new String(Base64.decode(FeesObject.getString("FeesTypeName"), Base64.DEFAULT), "UTF-8");
                                                                int TypeID = Integer.parseInt(FeesObject.getString("FeesTypeID"));
                                                                String FeesValue = FeesObject.getString("StdFeesValue");

                                                                DbManager.getInstance(context).insertStudentFees(StdID, TypeID, TypeName, FeesValue,
                                                                        Integer.parseInt(OrgID));
                                                            }

                                                            // Parts are inserted only inside the fees branch, so
                                                            // a reply carrying parts but no fee rows leaves the
                                                            // stored parts unchanged.
                                                            if (STdParts != null) {
                                                                if (STdParts.length() > 0) {
                                                                    for (int i = 0; i < STdParts.length(); i++) {
                                                                        JSONObject PartsObject = (JSONObject) STdParts.get(i);
                                                                        int StdID = Integer.parseInt(PartsObject.getString("StdID"));
                                                                        String PartDate = PartsObject.getString("PartDate");
                                                                        String PartValue = PartsObject.getString("PartValue");
                                                                        int Payed = Integer.parseInt(PartsObject.getString("Payed"));
                                                                        DbManager.getInstance(context).insertStudentPart(StdID, PartDate, PartValue, Payed, Integer.parseInt(OrgID));

                                                                    }
                                                                }
                                                            }
                                                        }

                                                    }
                                                }


                                                // TimeTable response is found
                                                if (TimettableObject != null) {
                                                    // The timetable is used only when its ErrorCode is
                                                    // "0000"; any other value skips both the lesson rows
                                                    // and the week update below.
                                                    if (TimettableObject.getString("ErrorCode").equals("0000")) {

                                                        JSONArray Timetable = TimettableObject.getJSONArray("TimeTable");

                                                        if (Timetable != null) {
                                                            // Old lessons are deleted by the SubClassID
                                                            // parameter, not by student, and only when the reply
                                                            // has at least one lesson, so an empty timetable
                                                            // keeps what is stored.
                                                            if (Timetable.length() > 0) {
                                                                // Delete Study

                                                                DbManager.getInstance(context).DeleteStudentStudy(Integer.parseInt(SubClassID), OrgID);


                                                                // Each lesson is stored with its week day and lesson
                                                                // number plus the student, organisation and
                                                                // sub-class IDs from the parameters; subject and
                                                                // staff names are Base64 decoded first.
                                                                for (int i = 0; i < Timetable.length(); i++) {

                                                                    JSONObject TimeTableObject = Timetable.getJSONObject(i);
                                                                    String Subject = new String(Base64.decode(TimeTableObject.getString("SubjectName"), Base64.DEFAULT), "UTF-8");
                                                                    String Staff = new String(Base64.decode(TimeTableObject.getString("StaffName"), Base64.DEFAULT), "UTF-8");
                                                                    int SubjectWeekID = Integer.parseInt(TimeTableObject.getString("WeekDay"));
                                                                    int LessonNo = Integer.parseInt(TimeTableObject.getString("LessonNo"));
                                                                    DbManager.getInstance(context).insertStdy_Tables(SubjectWeekID, LessonNo, Subject, Staff, Integer.parseInt(StdID), Integer.parseInt(OrgID), Integer.parseInt(SubClassID));
                                                                }
                                                            }
                                                        }


                                                        // The week bounds are applied even when the lesson
                                                        // array is empty, as long as the timetable ErrorCode
                                                        // matched.
                                                        String FromTheBegin, FromTheEnding;

                                                        FromTheBegin = TimettableObject.getString("WeekStartDay");

                                                        FromTheEnding = TimettableObject.getString("WeekEndDay");
                                                        // Both bounds must parse as integers; WeekStartDay
                                                        // and WeekEndDay are passed to updateAccount in that
                                                        // order.
                                                        DbManager.getInstance(context).updateAccount(Integer.parseInt(FromTheBegin), Integer.parseInt(FromTheEnding));
                                                    }
                                                }


                                                // Result Response

                                                if (ResultsObject != null) {
                                                    // Results need ErrorCode "0000"; each entry carries
                                                    // one result row plus its exam and the exam's
                                                    // subject degrees.
                                                    if (ResultsObject.getString("ErrorCode").equals("0000")) {
                                                        JSONArray Results = ResultsObject.getJSONArray("Result");

                                                        if (Results != null) {
                                                            if (Results.length() > 0) {
                                                                // Per result the order is: replace the result row,
                                                                // clear the exam and its subject rows, insert the
                                                                // exam, then insert its subjects.
                                                                for (int i = 0; i < Results.length(); i++) {
                                                                    JSONObject result = Results.getJSONObject(i);
                                                                    String ExamID = result.getString("ExamID");
                                                                    String ExamName = new String(Base64.decode(result.getString("ExamName"), Base64.DEFAULT), "UTF-8");
                                                                    String ExamDate = result.getString("ExamDate");
                                                                    String ResultID = result.getString("ResultID");
                                                                    // In this loop body StdID and SubClassID are the
                                                                    // result's own string fields and hide the method
                                                                    // parameters, so every delete and insert for this
                                                                    // result uses the values sent with it.
                                                                    String StdID = result.getString("StdID");
                                                                    String SubClassID = result.getString("SubClassID");
                                                                    String DegreeSum = result.getString("DegreeSum");
                                                                    String StdPercentage = result.getString("StdPercent");
                                                                    String EvalutionName = new String(Base64.decode(result.getString("EvaluationName"), Base64.DEFAULT), "UTF-8");
                                                                    String SDRSTDOR = result.getString("StdOrder");


                                                                    // Own try block: a failure writing the result row is
                                                                    // logged as CE02 and the loop still goes on to store
                                                                    // the exam and its subjects.
                                                                    try {

                                                                        DbManager.getInstance(context).DeleteStdResult(OrgID, ResultID, StdID);
                                                                        // The result row is deleted by organisation, result
                                                                        // and student before insert, so each result ID is
                                                                        // stored once per student; the trailing four integer
                                                                        // arguments are all 0.
                                                                        DbManager.getInstance(context).insertStdResult(Integer.parseInt(StdID), Integer.parseInt(ResultID), Integer.parseInt(OrgID), DegreeSum, EvalutionName, StdPercentage, SDRSTDOR, Integer.parseInt("0"), Integer.parseInt("0"), Integer.parseInt("0"), Integer.parseInt("0"));


                                                                    } catch (Exception ex) {
                                                                        Log.i("StdResults", "InsertedResult in Catch: " + ex.toString());
                                                                        ErrorCode = "CE02";
                                                                        DbManager.getInstance(context);
                                                                        DbManager.getInstance(context).insertCatchLog("MobileData",ErrorCode,ex.getMessage() + " Line : "+ex.getStackTrace()[0].getLineNumber());
                                                                    }


                                                                    // The exam is cleared by exam and sub-class, and its
                                                                    // subject rows by student and exam, before being
                                                                    // written again, so re-downloading an exam replaces
                                                                    // rather than duplicates it.
                                                                    DbManager.getInstance(context).DeleteStudentExam(OrgID, ExamID, SubClassID);
                                                                    DbManager.getInstance(context).DeleteStudentExamSubject(Integer.parseInt(StdID), OrgID, ExamID);


                                                                    // Integer.valueOf returns an Integer that is unboxed
                                                                    // for the call; like parseInt it throws on a
                                                                    // non-numeric string.
                                                                    DbManager.getInstance(context).insertExam(Integer.valueOf(ExamID), ExamName, ExamDate, Integer.parseInt(ResultID), Integer.parseInt(SubClassID), Integer.parseInt(OrgID));


                                                                    // ExamSubjectDegreeArray must be present in every
                                                                    // result, because getJSONArray throws on a missing
                                                                    // key and that ends all processing through CE05.
                                                                    JSONArray SubjectDegreeArray = result.getJSONArray("ExamSubjectDegreeArray");
                                                                    if (SubjectDegreeArray != null && SubjectDegreeArray.length() > 0) {
                                                                        for (int j = 0; j < SubjectDegreeArray.length(); j++) {

                                                                            JSONObject subjectObject = SubjectDegreeArray.getJSONObject(j);

                                                                            String SubjectName = new String(Base64.decode(subjectObject.getString("SubjectName"), Base64.DEFAULT), "UTF-8");
                                                                            String MaxDegree = subjectObject.getString("MaxDegree");
                                                                            String Degree = subjectObject.getString("Degree");
                                                                            String Calculative = subjectObject.getString("Calculative");
                                                                            String SubjectNO = subjectObject.getString("SubjectNo");

                                                                            // Calculative and SubjectNo must parse as integers;
                                                                            // degree values are stored as the strings received.
                                                                            DbManager.getInstance(context).insertExamSubject(Integer.valueOf(StdID), Integer.parseInt(ExamID), SubjectName, MaxDegree, Degree, Integer.valueOf(Calculative), Integer.parseInt(SubjectNO), Integer.parseInt(OrgID));
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // student response
                                                if (StudentObject != null) {
                                                    // The student section needs both Student and
                                                    // StudentLines arrays; transport is refreshed only
                                                    // when StudentLines is non-empty.
                                                    if (StudentObject.getString("ErrorCode").equals("0000")) {
                                                        JSONArray StudentArray = StudentObject.getJSONArray("Student");
                                                        JSONArray StudentLineArray = StudentObject.getJSONArray("StudentLines");
                                                        if (StudentLineArray != null && StudentLineArray.length() > 0) {

                                                            // The old transport rows are deleted on an
                                                            // AsyncTask. execute uses AsyncTask's serial
                                                            // executor, so this delete runs before the insert
                                                            // tasks queued after it in the loop below.
                                                            new AsyncTask<Integer, Void, Void>() {
                                                                @Override
                                                                protected Void doInBackground(Integer... integers) {
                                                                    DbManager.getInstance(context).DeleteStudentTransport(integers[0], integers[1]);

                                                                    return null;
                                                                }
                                                            }.execute(Integer.parseInt(StdID), Integer.parseInt(OrgID));

                                                            // Only the Student entry whose StdID string equals
                                                            // the parameter is used; its transport and region
                                                            // names then go with every matching line entry.
                                                            for (int i = 0; i < StudentArray.length(); i++) {
                                                                JSONObject student = StudentArray.getJSONObject(i);
                                                                Log.i("object", student.toString());


                                                                String ID = student.getString("StdID");
                                                                if (StdID.equals(ID)) {
                                                                    final String TransportName = new String(Base64.decode(student.getString("TransportName"), Base64.DEFAULT), "UTF-8");

                                                                    final String TransportId = student.getString("TransportID");
                                                                    final String RegionName = new String(Base64.decode(student.getString("RegionName"), Base64.DEFAULT), "UTF-8");

                                                                    // Every StudentLines entry whose StdID matches gives
                                                                    // one transport row, so a student on several lines,
                                                                    // for example one per travel direction, gets several
                                                                    // rows.
                                                                    for (int j = 0; j < StudentLineArray.length(); j++) {

                                                                        JSONObject lineObject = StudentLineArray.getJSONObject(j);
                                                                        String stdid = lineObject.getString("StdID");
                                                                        if (StdID.equals(stdid)) {
                                                                            final String LineName = new String(Base64.decode(lineObject.getString("LineName"), Base64.DEFAULT), "UTF-8");
                                                                            final String SupervisorName = new String(Base64.decode(lineObject.getString("SupervisorName"), Base64.DEFAULT), "UTF-8");
                                                                            final String SupervisorTele = lineObject.getString("SupervisorTele");
                                                                            final String DriverName = new String(Base64.decode(lineObject.getString("DriverName"), Base64.DEFAULT), "UTF-8");
                                                                            final String DeriverTele = lineObject.getString("DriverTele");
                                                                            final String CarType = new String(Base64.decode(lineObject.getString("CarType"), Base64.DEFAULT), "UTF-8");
                                                                            final String TransportStudentOrder = lineObject.getString("StdOrder");
                                                                            final String StdOrder = lineObject.getString("StdOrder");
                                                                            final String TransportLineId = lineObject.getString("LineID");
                                                                            final String travelWay = lineObject.getString("TravelWay");

                                                                            // Each insert is queued as its own AsyncTask on the
                                                                            // same serial executor, after the delete task above.
                                                                            // The values are passed as execute arguments in the
                                                                            // positional order read back in doInBackground.
                                                                            new AsyncTask<String, Void, Void>() {
                                                                                @Override
                                                                                protected Void doInBackground(String... strings) {
                                                                                    // Positions 0, 11, 12, 13 and 14 are parsed as
                                                                                    // integers: transport ID, student ID, organisation
                                                                                    // ID, line ID and travel way. A parse failure
                                                                                    // happens inside the task, outside this method's
                                                                                    // catch blocks.
                                                                                    DbManager.getInstance(context).insertTransport(
                                                                                            Integer.parseInt(strings[0]),
                                                                                            strings[1], // transport Name
                                                                                            strings[2],// region Name
                                                                                            strings[3],// Line Name ,
                                                                                            strings[4],// Supervisor name,
                                                                                            strings[5],   // Supervisor Tele phone,
                                                                                            strings[6],// Driver Name,
                                                                                            strings[7],   // Driver Tele phone,
                                                                                            strings[8],   // Car type,
                                                                                            strings[9],   // transport order,
                                                                                            strings[10],   // student line order,
                                                                                            Integer.parseInt(strings[11]), // student ID
                                                                                            Integer.parseInt(strings[12]),   // Organization ID,
                                                                                            Integer.parseInt(strings[13]),   // Line ID
                                                                                            Integer.parseInt(strings[14])
                                                                                    );

                                                                                    return null;
                                                                                }
                                                                            }.execute(TransportId
                                                                                    , TransportName
                                                                                    , RegionName
                                                                                    , LineName
                                                                                    , SupervisorName
                                                                                    , SupervisorTele
                                                                                    , DriverName
                                                                                    , DeriverTele
                                                                                    , CarType
                                                                                    , TransportStudentOrder
                                                                                    , StdOrder
                                                                                    , StdID
                                                                                    , OrgID
                                                                                    , TransportLineId
                                                                                    , travelWay);


                                                                        }

                                                                    }


                                                                }


                                                            }
                                                        }
                                                    }
                                                }

                                                // student Registeration
                                                if (StudentRegObject != null) {
                                                    // Registration needs ErrorCode "0000" and a
                                                    // non-empty Registration array; only the first
                                                    // element is read.
                                                    if (StudentRegObject.getString("ErrorCode").equals("0000")) {
                                                        JSONArray StudRegArray = StudentRegObject.getJSONArray("Registration");
                                                        if (StudRegArray != null && StudRegArray.length() > 0) {
                                                            // Own try block: if deleting the old registration
                                                            // fails, it is logged as CE03 and the new
                                                            // registration is still parsed and inserted.
                                                            try {
                                                                DbManager.getInstance(context).DeleteStudentRegisteration(Integer.parseInt(StdID), Integer.parseInt(OrgID));

                                                            } catch (Exception e) {
                                                                ErrorCode = "CE03";
                                                                Log.i(TAG, "doInBackground: " + e.getMessage());

                                                                DbManager.getInstance(context).insertCatchLog("MobileData",ErrorCode,e.getMessage() + " Line : "+e.getStackTrace()[0].getLineNumber());
                                                            }
                                                            // Most text fields, BirthDate included, arrive
                                                            // Base64 encoded; the IDs, fees, uniform count and
                                                            // status are read as plain strings.
                                                            JSONObject reg = StudRegArray.getJSONObject(0);

                                                            String RegStatus = reg.getString("RegStatus");
                                                            String StudentName = new String(Base64.decode(reg.getString("StudentName"), Base64.DEFAULT), "UTF-8");
                                                            String YearName = new String(Base64.decode(reg.getString("YearName"), Base64.DEFAULT), "UTF-8");
                                                            String SchoolName = new String(Base64.decode(reg.getString("SchoolName"), Base64.DEFAULT), "UTF-8");
                                                            String ClassName = new String(Base64.decode(reg.getString("ClassSubClass"), Base64.DEFAULT), "UTF-8");
                                                            String GenderName = new String(Base64.decode(reg.getString("GenderName"), Base64.DEFAULT), "UTF-8");
                                                            String BirthDate = new String(Base64.decode(reg.getString("BirthDate"), Base64.DEFAULT), "UTF-8");
                                                            String GaurdianAddress = new String(Base64.decode(reg.getString("GaurdianAddress"), Base64.DEFAULT), "UTF-8");
                                                            String GaurdianPhone = new String(Base64.decode(reg.getString("GaurdianPhone"), Base64.DEFAULT), "UTF-8");
                                                            String GaurdianJob = new String(Base64.decode(reg.getString("GaurdianJob"), Base64.DEFAULT), "UTF-8");
                                                            String GaurdianKinShip = new String(Base64.decode(reg.getString("GaurdianKinShip"), Base64.DEFAULT), "UTF-8");
                                                            String RegionName = new String(Base64.decode(reg.getString("RegionName"), Base64.DEFAULT), "UTF-8");
                                                            String TransportID = reg.getString("TransportID");
                                                            String onWayFees = reg.getString("onWayFees");
                                                            String towWayFees = reg.getString("towWayFees");
                                                            String UniformCount = reg.getString("UniformCount");
                                                            String UnifromFees = reg.getString("UnifromFeesValue");
                                                            String classId = reg.getString("ClassID");
                                                            // The student's class is updated from ClassID before
                                                            // the registration insert and outside its try block,
                                                            // so a failure here goes to CE05 and skips the
                                                            // insert and the later sections.
                                                            DbManager.getInstance(context).UpdateStudent(StdID, classId, OrgID);


                                                            // A failed insert, including any of its integer
                                                            // parses, is logged as CE04 and processing goes on
                                                            // to attendance.
                                                            try {
                                                                DbManager.getInstance(context).insertStudentReg(StudentName, YearName, SchoolName, ClassName, GenderName, BirthDate, GaurdianAddress, GaurdianPhone, GaurdianJob,
                                                                        GaurdianKinShip, RegionName, Integer.parseInt(TransportID), onWayFees, towWayFees, Integer.parseInt(UniformCount), UnifromFees, Integer.parseInt(StdID), Integer.parseInt(RegStatus), Integer.parseInt(OrgID));
                                                            } catch (Exception ex) {
                                                                Log.i(TAG, "doInBackground: " + ex.getMessage());
                                                                ErrorCode = "CE04";
                                                                DbManager.getInstance(context).insertCatchLog("MobileData",ErrorCode,ex.getMessage() + " Line : "+ex.getStackTrace()[0].getLineNumber());
                                                            }
                                                        }

                                                    }
                                                }

                                                if (AttendsObject != null) {
                                                    // Attendance rows are cleared for this student only
                                                    // when the reply has at least one row, then
                                                    // re-inserted from the reply.
                                                    if (AttendsObject.getString("ErrorCode").equals("0000")) {
                                                        JSONArray AttendenceArray = AttendsObject.getJSONArray("Attendence");
                                                        if (AttendenceArray != null && AttendenceArray.length() > 0) {
                                                            DbManager.getInstance(context).DeleteStudentAttendance(Integer.parseInt(StdID), OrgID);
                                                            for (int i = 0; i < AttendenceArray.length(); i++) {
                                                                JSONObject attendence = AttendenceArray.getJSONObject(i);
                                                                // Attend and Notes are Base64 decoded; the date is
                                                                // stored as the string received.
                                                                String attend = new String(Base64.decode(attendence.getString("Attend"), Base64.DEFAULT), "UTF-8");
                                                                String Date = attendence.getString("date");
                                                                String Nots = new String(Base64.decode(attendence.getString("Notes"), Base64.DEFAULT), "UTF-8");

                                                                DbManager.getInstance(context).insertStudentAttendance(attend, Date, Nots, Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                                            }
                                                        }
                                                    }
                                                }

                                                if (BehaviorObject != null) {
                                                    // Behaviour uses the same pattern: delete all rows
                                                    // for the student when the reply is non-empty, then
                                                    // insert each one with its StdBehaviorID.
                                                    if (BehaviorObject.getString("ErrorCode").equals("0000")) {
                                                        JSONArray BehaviorArray = BehaviorObject.getJSONArray("Behavior");
                                                        if (BehaviorArray != null && BehaviorArray.length() > 0) {
                                                            DbManager.getInstance(context).DeleteStudentBehaviour(Integer.parseInt(StdID), OrgID);
                                                            for (int i = 0; i < BehaviorArray.length(); i++) {
                                                                JSONObject behavior = BehaviorArray.getJSONObject(i);
                                                                String BehaviorName = new String(Base64.decode(behavior.getString("BehaviorName"), Base64.DEFAULT), "UTF-8");
                                                                String StdBehaviorDate = behavior.getString("StdBehaviorDate");
                                                                String StdBehaviorDetails = new String(Base64.decode(behavior.getString("StdBehaviorDetails"), Base64.DEFAULT), "UTF-8");
                                                                String BehaviorType = new String(Base64.decode(behavior.getString("BehaviorType"), Base64.DEFAULT), "UTF-8");
                                                                String StdBehaviorID = behavior.getString("StdBehaviorID");
                                                                // StdBehaviorID must be an integer string; the name,
                                                                // type and details are stored after Base64 decoding.
                                                                DbManager.getInstance(context).insertStudentBehaviour(BehaviorName, BehaviorType, StdBehaviorDate, StdBehaviorDetails, Integer.parseInt(StdID), Integer.parseInt(OrgID), Integer.parseInt(StdBehaviorID));
                                                            }
                                                        }
                                                    }
                                                }
                                                // DailyBook

                                                if (DailyBookObject != null) {
                                                    // Daily book entries are replaced one at a time
                                                    // instead of being cleared for the whole student
                                                    // first.
                                                    if (DailyBookObject.getString("ErrorCode").equals("0000")) {
                                                        JSONArray DailyBookArray = DailyBookObject.getJSONArray("DailyBook");
                                                        if (DailyBookArray != null && DailyBookArray.length() > 0) {
                                                            for (int i = 0; i < DailyBookArray.length(); i++) {
                                                                JSONObject dailyBookObject = (JSONObject) DailyBookArray.get(i);
                                                                String dailyBookID = dailyBookObject.getString("DailyBookID");
                                                                String dailyBookDetails = new String(Base64.decode(dailyBookObject.getString("DailyBookDetails"), Base64.DEFAULT), "UTF-8");
                                                                String dailbookDate = dailyBookObject.getString("DailyBookDate");
                                                                String subjectNaMe = new String(Base64.decode(dailyBookObject.getString("SubjectName"), Base64.DEFAULT), "UTF-8");
                                                                String staffNaMe = new String(Base64.decode(dailyBookObject.getString("StaffName"), Base64.DEFAULT), "UTF-8");


                                                                // Deletes by this entry's ID, student and
                                                                // organisation, then inserts it again, so sending
                                                                // the same entry twice leaves a single stored copy.
                                                                // OrgID is passed as a string here.
                                                                DbManager.getInstance(context).DeleteDailyBook(Integer.parseInt(dailyBookID), Integer.parseInt(StdID), OrgID);
                                                                DbManager.getInstance(context).insertDailyBook(dailyBookDetails, dailbookDate, Integer.parseInt(StdID), OrgID, Integer.valueOf(dailyBookID), subjectNaMe, staffNaMe);

                                                            }
                                                        }
                                                    }
                                                }


                                                if (SuggestsObject != null) {
                                                    // Suggestions are keyed on the registration ID field
                                                    // reg_id rather than on the student ID.
                                                    if (SuggestsObject.getString("ErrorCode").equals("0000")) {
                                                        JSONArray SuggestsArray = SuggestsObject.getJSONArray("StdSuggests");

                                                        // The delete runs before the emptiness check, so an
                                                        // empty StdSuggests array with ErrorCode "0000"
                                                        // still clears the stored suggestions.
                                                        DbManager.getInstance(context).deleteStudentSuggest(reg_id);
                                                        if (SuggestsArray != null && SuggestsArray.length() > 0) {
                                                            // Every numeric field read here must parse with
                                                            // Long.parseLong or Integer.parseInt; one bad row
                                                            // throws into CE05 and stops the rest.
                                                            for (int i = 0; i < SuggestsArray.length(); i++) {

                                                                JSONObject suggestObject = (JSONObject) SuggestsArray.get(i);
                                                                Log.i(TAG, "run: SuggestsArray" + suggestObject.toString());
                                                                String SuggestID = suggestObject.getString("SuggestID");
                                                                String YearID = suggestObject.getString("YearID");
                                                                String RegID = suggestObject.getString("RegID");
                                                                String SubjectID = suggestObject.getString("SubjectID");
                                                                String SuggestDate = suggestObject.getString("SuggestDate");
                                                                String SuggestCat = suggestObject.getString("SuggestCat");
                                                                String SuggesTypeID = suggestObject.getString("SuggestTypeID");
                                                                String SuggestText = new String(Base64.decode(suggestObject.getString("SuggestText"), Base64.DEFAULT), "UTF-8");
                                                                String ReplyText = new String(Base64.decode(suggestObject.getString("ReplyText"), Base64.DEFAULT), "UTF-8");
                                                                String Deleted = suggestObject.getString("Deleted");
                                                                String Viewed = suggestObject.getString("Viewed");
                                                                String ReplyUserID = suggestObject.getString("ReplyUserID");


                                                                // Reply flag derived from ReplyUserID: for example
                                                                // "15" gives 15 > 0 and reply "1", while "0" leaves
                                                                // reply "0".
                                                                String reply = "0";

                                                                if (Integer.parseInt(ReplyUserID) > 0) {
                                                                    reply = "1";
                                                                }
                                                                // Every downloaded suggestion is stored with this
                                                                // fixed value 1 and a trailing 0 in the model.
                                                                int getRegOrGhrdian = 1;

                                                                // The model's arguments are positional: IDs and
                                                                // flags go in as longs, the date and RegID as
                                                                // strings, and the suggestion and reply text after
                                                                // decoding.
                                                                ComplaintModel sendSuggest = new ComplaintModel(Long.parseLong(SuggestID),
                                                                        Long.parseLong(YearID),
                                                                        Long.parseLong(SuggestCat),
                                                                        Long.parseLong(SuggesTypeID),
                                                                        SuggestDate,
                                                                        RegID,
                                                                        Long.parseLong(SubjectID),
                                                                        SuggestText,
                                                                        Long.parseLong(reply),
                                                                        ReplyText,
                                                                        getRegOrGhrdian,
                                                                        Long.parseLong(Deleted),
                                                                        0
                                                                );


                                                                DbManager.getInstance(context).insertSuggest(sendSuggest);

                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                // No student found: reset the saved position and clear the local student data
                                                SaveStudentPosition(0);
                                                // With StudentFound at 0 the saved position is reset
                                                // and every local table for this student is cleared,
                                                // so no stale data stays on the device.
                                                DbManager.getInstance(context).DeleteStudentRegisteration(Integer.parseInt(StdID), Integer.parseInt(OrgID));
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
                                        } catch (Exception e) {

                                            // CE05 catches anything thrown while parsing or
                                            // storing, including JSON, number-format and Base64
                                            // errors; sections already written stay written.
                                            Log.i(TAG, "run: " + e.getMessage());
                                            ErrorCode = "CE05";
                                            DbManager.getInstance(context).insertCatchLog("MobileData",ErrorCode,e.getMessage() + " Line : "+e.getStackTrace()[0].getLineNumber());
                                        }
                                    }

                                }).start();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }

                ) {
                    // Supplies the POST form fields; the key names and spellings are what the
                    // endpoint receives, so renaming them changes the request.
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("DbName", DbName);
                        params.put("orgID", OrgID);
                        params.put("RegID", RegID);
                        params.put("GardID", GrardID);
                        params.put("StdID", StdID);
                        params.put("GetModules", GetModules);
                        // AppType is always sent as the fixed value "1".
                        params.put("AppType", "1");

                        Log.i(TAG, "getParams: " + params);
                        return params;

                    }
                };

                // Each attempt waits 5000 ms. With Volley's default of one retry and backoff
                // multiplier 1, the retry's timeout grows to 10000 ms.
                regRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // The request goes on the app-wide queue held by MySingleton, which sends it
                // asynchronously; this method returns without waiting.
                MySingleton.getmInstance(context).addToRequestQueue(regRequest);
            }
        } catch (Exception e) {
            // CE06 covers failures while building or queuing the request, not failures while
            // handling the reply.
            Log.i(TAG, "getAllStudentService: " + e.getMessage());
            ErrorCode = "CE06";
            DbManager.getInstance(context);
            DbManager.getInstance(context).insertCatchLog("MobileData",ErrorCode,e.getMessage() + " Line : "+e.getStackTrace()[0].getLineNumber());
        }
        // Logged on every call, including when no network was found and no request was made.
        Log.i(TAG, "getAllStudentService:  start ");
    }

    /**
     * Returns true only when an active network exists and reports itself connected; an exception
     * during the check is logged as CE07 and gives false.
     */
    public boolean checkNetworkConnection() {
        boolean isConnected = false; // initial Value
        try {

            // Needs a non-null context; the one-argument constructor is enough for this check.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, which is why
            // null is tested before isConnected.
            isConnected = (networkInfo != null && networkInfo.isConnected());
        } catch (Exception e) {
            Log.i(TAG, "checkNetworkConnection: " + e.getMessage());
            ErrorCode = "CE07";
            DbManager.getInstance(context);
            DbManager.getInstance(context).insertCatchLog("MobileData",ErrorCode,e.getMessage() + " Line : "+e.getStackTrace()[0].getLineNumber());
        }
        return isConnected;
    }

    // SAve Student Position in the shared preference
    private void SaveStudentPosition(final int Pos) {
        // The write runs on a new thread, and apply then saves to disk asynchronously, so a read
        // straight after this call may still see the old value.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Assigns the shared schoolPrefs and schoolEditor fields from the worker
                    // thread each time the method runs.
                    schoolPrefs = context.getSharedPreferences(schoolPrefName, schoolPrivateMode);
                    schoolEditor = schoolPrefs.edit();
                    // Stores Pos under StdPos in the myschool file; the only caller shown passes
                    // 0.
                    schoolEditor.putInt(KEY_POS, Pos);
                    schoolEditor.apply();
                }
            }).start();
        } catch (Exception e) {
            Log.i(TAG, "SaveStudentPosition: " + e.getMessage());
            // This catch sees only failures while creating or starting the thread; exceptions
            // inside run() are not caught here.
            ErrorCode = "CE08";
            DbManager.getInstance(context).insertCatchLog("MobileData",ErrorCode,e.getMessage() + " Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }
}
