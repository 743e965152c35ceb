/*
 * Keeps a local SQLite copy of school data for each linked student. This covers the login account,
 * student rows, fees and payment parts, the weekly timetable, daily book entries, attendance,
 * behaviour, exams with subject degrees and results, transport, registration, suggestions, an
 * error log and queued messages. getInstance hands out one helper. SQLiteOpenHelper calls onCreate
 * to build every table on a fresh install and onUpgrade to add columns step by step on older
 * installs; there a shared preference flag can also trigger refreshData, which drops and rebuilds
 * the data tables and schedules a download per stored student. The write methods build
 * ContentValues or parameterised where clauses, most of them scoped by a student id plus org_ID,
 * while the get methods return open Cursors that the caller reads and closes. Most data methods
 * store the handle they opened in the shared db field, which closeDb closes.
 */
package com.mibeto.it.myschool;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.mibeto.it.myschool.Services.DownloadStudentData;
import com.mibeto.it.myschool.Services.MyJobSchedulerStudentUpdate;
import com.mibeto.it.myschool.Util.PUtil;
import com.mibeto.it.myschool.ui.behaviour.Student;
import com.mibeto.it.myschool.ui.complaint_suggestions.ComplaintModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The framework opens or creates the file named by DATABASE_NAME and compares its stored version
 * with DATABASE_VERSION the first time getReadableDatabase or getWritableDatabase is called,
 * running onCreate or onUpgrade before that call returns.
 */
public class DbManager extends SQLiteOpenHelper {
    /**
     * Database Version
     **/
    private static final int DATABASE_VERSION = 14;

    /**
     * Database Name
     **/
    private static final String DATABASE_NAME = "myschool";

    /**
     * Tables Names
     **/
    private static final String TABLE_ACCOUNT = "account";
    /**
     * Table names used in every query; renaming one makes the SQL point at a different table, and
     * existing installs keep the old table unless onUpgrade moves it.
     */
    private static final String TABLE_FEES = "StdFees";
    private static final String TABLE_STD_PART = "StdPart";
    private static final String TABLE_STADY = "stady_tables";
    private static final String TABLE_DAILY_BOOK = "dailybook_table";
    private static final String TABLE_ATTENDANCE = "Attendace";
    private static final String TABLE_BEHAVIOUR = "StdBehaviour";
    /**
     * Not dropped by ClearTables, so refreshData can still read the stored students after the
     * other data tables are rebuilt.
     */
    private static final String TABLE_STUDENT = "student";
    private static final String TABLE_StdDegree = "StdDegree";
    /**
     * Suggestions table; ClearTables drops it, so pending suggestions are lost when refreshData
     * runs.
     */
    private static final String TABLE_SUGGEST = "Suggests";
    private static final String TABLE_EXAM = "EXAM";
    private static final String TABLE_STD_RESULT = "stdresults";
    private static final String TABLE_Transport = "Transport";
    private static final String TABLE_Registeration = "studentRegistration";
    /**
     * Table name for queued messages; ClearTables leaves it alone, so queued rows survive
     * refreshData.
     */
    private static final String TABLE_FireBaseMessages = "firebaseMessages";

    private static final String ID = "id";

    /**TABLE ACCOUNT COLUMNS **/
    private static final String ACOUNT_ID="acount_id";
    private static final String ACOUNT_NAME="acount_name";
    private static final String ACOUNT_PHONE_NO="phone";
    /**
     * Column of the timetable table, not of account; getStdy_Tables filters and sorts on it.
     */
    private static final String WEEKDAY="weekday";
    /**
     * Column of the student table despite being grouped here; refreshData reads it into each
     * Student.
     */
    private static final String STUDENT_NO="std_no";
    private static final String ACOUNT_PASSWORD="password";
    private static final String ACOUNT_JOB="job";
    private static final String ACOUNT_ADDRESS="address";
    private static final String ACOUNT_ACTIVTION="activtion";
    /**
     * Integer flag column on the account row, written by CraeteAccount.
     */
    private static final String ADMIN_SUSPENDED="suspended";
    private static final String Sync="Sync";// ----- Added with Version 4
    private static final String ACTIVE_YEAR="ActiveYear";// ----- Added with Version 12
    /** TABLE STUDENT COLUMNS **/
    private static final String STUDENT_ID = "std_id";
    private static final String STUDENT_NAME = "std_name";
    private static final String STUDENT_CLASS = "std_class";
    private static final String STUDENT_SUB_CLASS = "std_sub_class";
    private static final String STUDENT_Suspended = "Suspended";
    private static final String DBNAME = "DbName";
    private static final String REGID = "RegID";
    private static final String GARDID = "GardID";
    /**
     * Every table's organisation column is literally org_ID, so ORG_ID and the various *_ORGID
     * constants are the same text and the queries use them interchangeably across tables.
     */
    private static final String ORG_ID="org_ID";
    /**
     * Student id column of the timetable table, used by DeleteStudentStudyTable; the lookups in
     * getStdy_Tables go by SubClassID instead.
     */
    private static final String STUDENT_STDAY_ID="student_id";
    private static final String STUDENT_STDAY_ORGID="org_ID";

    /**
     * Same text as STUDENT_STDAY_SubClassID and SubClassID. The student, timetable and exam tables
     * each carry a SubClassID column, and queries filter or join on it through whichever of these
     * names is at hand.
     */
    private static final String STUDENT_SUBCLASSID="SubClassID";
    /**
     * Teacher name text on timetable rows; getSubjectDate returns it paired with the subject name.
     */
    private static final String STAFFNAME="staff_name";

    /**
     * Lesson position within a day; getStdy_Tables sorts by it after filtering on one weekday.
     */
    private static final String LESSON_NO="lesson_no";
    private static final String STUDENT_STDAY_SubClassID="SubClassID";

    /** TABLE STDFEES COLUMNS **/
    private static final String FEES_STD_ID="std_id";

    /**
     * Fee type id on StdFees rows; no key is declared, so the same type can be stored twice for a
     * student.
     */
    private static final String FeesTypeID="FeesTypeId";
    private static final String FEEST_YPE_NAME="FeesTypeName";
    /**
     * Stored as TEXT, which matters for the != 0 test in getStudentFees.
     */
    private static final String FEES_VALUE="FeesValue";
    private static final String FEES_ORGID="org_ID";
    /** TABLE STDPART COLUMNS **/
    private static final String PART_STD_ID="std_id";

    /**
     * Part amount as TEXT; getAllFees sums it, and SQLite converts numeric-looking text while
     * summing.
     */
    private static final String PART_VALUE="part_value";
    /**
     * Integer paid flag; getStudents treats 0 as an unpaid part.
     */
    private static final String PAID="paid";

    /**
     * Due date of a part, compared as text in getStudents and sorted as text in getStudentParts,
     * so yyyy-MM-dd values order by calendar date.
     */
    private static final String PAR_TDATE="part_date";

    private static final String PART_ORGID="org_ID";
    /** TABLE STDY__TABLES COLUMNS **/
    private static final String STADY_ID="s_id";
    /**
     * Subject name text on timetable rows.
     */
    private static final String SUBJECTNAME="subject_name";
    private static final String STDAY_StaffID="StaffID";// column with constraints ---- added vith version 11
    private static final String STDAY_SubjectID="SubjectID";// column with constraints ---- added vith version 11
    /** TABLE DAILY BOOK COLUMNS **/
    private static final String DAILY_BOOKID="daily_bookID";
    /**
     * Free-text body of a daily book entry.
     */
    private static final String DAILY_BOOK_DETAIL="daily_book_Detail";
    /**
     * Date text of a daily book entry; getDaily_Book and DeleteDailyBook(String) match it exactly
     * as text.
     */
    private static final String DAILY_BOOK_DATE="daily_book_Date";
    /**
     * Student id on daily book rows, used to scope lookups and deletes.
     */
    private static final String DAILY_BOOK_STDID="daily_book_StdID";
    private static final String DAILY_BOOK_ORGID="org_ID";
    /**
     * Second id on daily book rows, apart from the local autoincrement daily_bookID.
     * getDaily_Book(int) and the DeleteDailyBook overloads that take DailyBookIdServer match on
     * it, and several rows (one per student) can share a value.
     */
    private static final String DailyBookID="DailyBookID";
    private static final String DailyBookSubject="SubjectName";
    private static final String DailyBookTeacher="TeacherName";
    private static final String DAILY_SubjectID="SubjectID";// column with constraints ---- added vith version 11
    private static final String DAILY_StaffID="StaffID";// column with constraints ---- added vith version 11
    private static final String DAILY_Degree="Degree";// column with constraints ---- added vith version 11

    /** TABLE ATTENDANCE COLUMNS **/
    private static final String ATTENDANCEID="AttendaceID";
    /**
     * Attendance status stored as TEXT; the getAttendance overloads compare it as text, so an int
     * argument turned into "1" matches a stored "1".
     */
    private static final String ATTEND="Attend";
    /**
     * Attendance date text; ordering and equality on it are plain text comparisons.
     */
    private static final String ATTENDANCE_DATE="AttendaceDate";
    private static final String NOTES="Notes";
    private static final String ATTENDANCE_STDID="StdID";
    private static final String ATTENDANCE_ORGID="org_ID";

    /** TABLE BEHAVIOUR COLUMNS **/
    private static final String BEHAVIOURID="BehaviourID";
    /**
     * Behaviour name text on each behaviour row.
     */
    private static final String BEHAVIOURNAME="BehaviourName";
    private static final String BEHAVIOURTYPE="BehaviourType";
    private static final String BEHAVIOURDATE="BehaviourDate";
    private static final String BEHAVIOURDETAIL="BehaviourDetail";
    private static final String BEHAVIOURSTDID="BehaviourStdID";
    private static final String BEHAVIOURORGID="org_ID";
    /**
     * Second id on behaviour rows, next to the local autoincrement BehaviourID; the three-argument
     * getBehaviour and DeleteStudentBehaviour narrow to one record through it.
     */
    private static final String StdBehaviorID="StdBehaviorID";

    /** TABLE StdDegree COLUMNS **/
    private static final String StdDegreeID="StdDegreeID";
    private static final String StdDegree_StdID="StdID";
    /**
     * Declared NOT NULL in the schema; insertExamSubject passes an int, so it is always filled
     * there.
     */
    private static final String StdDegree_EXAMID="ExamID";
    private static final String StdDegree_SubjectName="SubjectName";
    private static final String StdDegree_Degree="Degree";
    /**
     * First sort key of getStudentExamSubject, ahead of SubjectNo.
     */
    private static final String StdDegree_Calculative="Calculative";
    /**
     * Second sort key of getStudentExamSubject, applied within equal Calculative values.
     */
    private static final String StdDegree_SubjectNo="SubjectNo";
    private static final String StdDegree_ORGID="org_ID";
    private static final String StdDegree_SubjectMaxDegree="MaxDegree";// column with constraints ---- added vith version 10
    //Suggests
    private static final String SUGGEST_ID="Suggest_Id";
    /**
     * Used as the table name of the suggestion-type table in onCreate, not as a column.
     */
    private static final String SUGGEST_TYPE="suggest_type";
    private static final String Year_ID="Year_Id";
    private static final String Suggest_Cat="Suggest_Cat";
    private static final String Suggest_Type_ID="Suggest_Type_Id";
    private static final String Suggest_Date="Suggest_Date";
    private static final String Reg_ID="Reg_ID";
    private static final String Subject_ID="Subject_Id";
    /**
     * Reply flag; getSuggestsToSync sorts on it after Reply_View.
     */
    private static final String Replyed="Replyed";
    private static final String Suggest_Text="Suggest_Text";
    private static final String Reply_Text="Reply_Text";
    /**
     * Reply-seen value; getAllSuggests sorts ascending on it, so 0 rows come before 1 rows.
     */
    private static final String Reply_View="Reply_View";
    /**
     * Soft-delete flag; getAllSuggests hides rows where it is not 0, while getSuggestsToSync still
     * returns them.
     */
    private static final String Deleted="Deleted";
    //suggest type
    private static final String SuggestTypeID="SuggestTypeID";
    /**
     * Same text as STUDENT_Suspended; here it names the suspended flag of the suggestion-type
     * table.
     */
    private static final String Suspended="Suspended";
    private static final String suggestTypeName="SuggestTypeName";
    private static final String suggestTypes="suggest_types";
    /** Student Exams Table **/
    private static final String EXAM_ID="ExamID";
    private static final String EXAM_NAME="ExamName";
    private static final String EXAM_ORGID="org_ID";
    private static final String ExamDate="ExamDate";
    /**
     * In EXAM it links an exam to its stdresults rows; insertStdResult stores its Exam_ID argument
     * in this column.
     */
    private static final String ResultID="ResultID";
    /**
     * SubClassID of the exam table; getStudentExams and DeleteStudentExams select exams by it.
     */
    private static final String SubClassID="SubClassID";
    /** Student Results Table **/
    private static final String RESULT_STUDENT_ID="StudentID";
    /**
     * Degree total kept as TEXT in stdresults.
     */
    private static final String DEGREE_SUM="DegreeSum";
    private static final String STD_EVALUATION="EvaluationName";
    private static final String STD_PERCENT="StdPercent";
    private static final String STD_ORDER="StdOrder";
    /**
     * Integer flag columns of stdresults, filled by insertStdResult and returned as they are by
     * getStudentResult.
     */
    private static final String STD_RESULT_VIEW="StdResultView";
    private static final String SUBJECT_VIEW="SubjectView";
    private static final String LATE_FEES="LateFees";
    private static final String HIDE_RESULT_BY_FEES="HideResultByFees";
    /** Student Transport Table **/
    private static final String TransportID="TransportID";
    private static final String TransportName="TransportName";
    private static final String RegionName="RegionName";
    private static final String LineName="LineName";
    private static final String TeacherName="TeacherName";
    private static final String TeacherTele="TeacherTele";
    private static final String DriverName="DriverName";
    private static final String DriverTele="DriverTele";
    private static final String CarType="CarType";
    private static final String StdsCount="StdsCount";
    /**
     * Same text as STD_ORDER; here it is the student's position text on a transport row.
     */
    private static final String Transport_StdOrder="StdOrder";
    private static final String Transport_StdID="StdID";
    private static final String Transport_ORGID="org_ID";
    /**
     * Line id shared by every student row on the same line; UpdateTransportLine matches on it.
     */
    private static final String Transport_LineID="LineID";

    /**
     * Student-table flag added in upgrade 9 and written by the UpdateStudent overloads.
     */
    private static final String Travel_Suspended="TravelSuspended";
    /**
     * Student-table flag added in upgrade 9 with default 0.
     */
    private static final String Hide_Result="HideResult";
    /**
     * Table name of the error log; CatchLogID is its autoincrement key.
     */
    private static final String CatchLogTable="CatchLog";
    /** Student Registeration Table **/
    private static final String Registeration_id="Registration_id";
    private static final String Registeration_StudentName="Registration_StudentName";
    private static final String Registeration_YearName="Registration_YearName";
    private static final String Registeration_SchoolName="Registration_SchoolName";
    private static final String Registeration_SubClassName="Registration_SubClassName";
    private static final String Registeration_GenderName="Registration_GenderName";
    private static final String Registeration_BirthDate="Registration_BirthDate";
    private static final String Registeration_GaurdianAddress="Registration_GaurdianAddress";
    private static final String Registeration_GaurdianPhone="Registration_GaurdianPhone";
    private static final String Registeration_GaurdianJob="Registration_GaurdianJob";
    private static final String Registeration_GaurdianKinShip="Registration_GaurdianKinShip";
    private static final String Registeration_RegionName="Registration_RegionName";
    private static final String Registeration_TransportID="Registration_TransportID";
    private static final String Registeration_onWayFees="Registration_onWayFees";
    private static final String Registeration_towWayFees="Registration_towWayFees";
    private static final String Registeration_UniformCount="Registration_UniformCount";
    private static final String Registeration_UnifromFeesValue="Registration_UnifromFeesValue";
    /**
     * Student id of the registration row, joined to student.std_id in
     * getStudentRegisterationSubClassName.
     */
    private static final String Registeration_StdID="Registration_StdID";
    private static final String Registeration_RegStatus="Registration_RegStatus";
    private static final String Registeration_ORGID="org_ID";

    /** Firebase Messages **/
    private static final String FireBaseMessageID="MessageID";
    private static final String FireBaseMessages_ReceivedDate="ReceivedDate";
    /**
     * Text "0" or "1"; getWaitingFirebaseMessages selects "0" and setFirebaseMessageDone writes
     * "1".
     */
    private static final String FireBaseMessages_Done="Done";

    /** Catch Log **/
    private static final String CatchLogID="CatchLogID";
    /**
     * Timestamp text from PUtil, set by insertCatchLog.
     */
    private static final String CatchLogDate="CatchLogDate";
    private static final String ErrorClass="ErrorClass";
    private static final String ErrorCode="ErrorCode";
    private static final String ErrorDesc="ErrorDesc";
    private static final String AppName="AppName";
    private static final String OrgID="OrgID";
    private static final String EntityID="EntityID";
    /**
     * Same text as Sync; 1 marks rows that getCatchLog returns.
     */
    private static final String LogSync="Sync";


    static String ERROR_CODE = "EC00";

    /**
     * volatile is what makes the double-checked locking in getInstance correct: a thread that sees
     * a non-null value also sees the fully constructed helper.
     */
    private static volatile DbManager instance = null;

    /**
     * Hold the scheduler and the job last built by refreshData; each loop pass overwrites them.
     */
    private JobScheduler jobScheduler;
    private JobInfo jobInfo;

    /**
     * Shared handle reassigned by most methods through getWritableDatabase or getReadableDatabase;
     * it stays null until one of them runs, and closeDb closes whatever it holds.
     */
    SQLiteDatabase db;

    /**
     * Value 0 equals Context.MODE_PRIVATE, so the preference file is private to the app.
     */
    int PRIVATE_MODE = 0;
    /**
     * Opened in onUpgrade to read the UpdateType flag.
     */
    SharedPreferences v_pref;
    SharedPreferences.Editor editor;
    /**
     * Name of the preference file that holds the integer UpdateType read by onUpgrade.
     */
    private static final String PREF_VERSION = "MySchoolVersion";

    /**
     * Lazily creates the single helper with double-checked locking and returns the same object on
     * every later call.
     */
    public static DbManager getInstance(Context mcontext) {

        // The unsynchronised check lets calls after creation skip the lock.
        if (instance == null) {
            synchronized (DbManager.class) {
                // Checked again under the lock so two threads that both passed the first check
                // still create only one helper.
                if (instance == null) {
                    // The Context from this first call is kept for the life of the helper;
                    // contexts passed on later calls are ignored.
                    instance = new DbManager(mcontext);
                }

            }

        }

        return instance;
    }

    /**
     * Used by onUpgrade for preferences, by insertCatchLog and insertFirebaseMessage through
     * PUtil, and by refreshData to schedule jobs or start the service.
     */
    Context context;
    static final String TAG = "DBManager";

    /**
     * Private so that only getInstance creates the helper; the super constructor only records name
     * and version, and the file is opened on the first get call.
     */
    private DbManager(Context mcontext) {
        super(mcontext, DATABASE_NAME, null, DATABASE_VERSION);
        context = mcontext;
    }

    /**
     * Runs only when the database file has no schema yet, inside the helper's transaction. It
     * builds the full current shape including every upgrade column, so new installs never pass
     * through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Account table with no key. The update methods below pass a null where clause, so every
        // row here changes at once. Columns left out by CraeteAccount take these defaults:
        // WeekStartDay 1, WeekEndDay 7, LastLogin empty, Sync 0, ActiveYear 0.
        String CREATE_TABLE_ACCOUNT = " CREATE TABLE " + TABLE_ACCOUNT + "("
                + ACOUNT_ID + " INTEGER, "
                + ACOUNT_PHONE_NO + " TEXT, "
                + ACOUNT_NAME + " TEXT, "
                + ADMIN_SUSPENDED + " INTEGER, "
                + ACOUNT_PASSWORD + " TEXT, "
                + ACOUNT_JOB + " TEXT, "
                + ACOUNT_ADDRESS + " TEXT, "
                + ACOUNT_ACTIVTION + " TEXT, "
                + "WeekStartDay INTEGER DEFAULT 1, "
                + "WeekEndDay INTEGER DEFAULT 7, "
                + "LastLogin TEXT DEFAULT '',"
                + Sync + " INTEGER DEFAULT 0 ,"
                + ACTIVE_YEAR + " INTEGER DEFAULT 0)";


        // Student table with no primary key; std_id together with org_ID identifies a student in
        // the update and delete methods, and inserting the same pair twice gives two rows.
        String CREATE_TABLE_STUDENT = "CREATE TABLE " + TABLE_STUDENT + "("
                + STUDENT_ID + " INTEGER, "
                + ORG_ID + " INTEGER, "
                + STUDENT_NAME + " TEXT, "
                + STUDENT_NO + " TEXT, "
                + STUDENT_CLASS + " TEXT,"
                + STUDENT_SUB_CLASS + " TEXT, "
                + REGID + " TEXT, "
                + DBNAME + " TEXT, "
                + GARDID + " INTEGER, "
                + STUDENT_SUBCLASSID + " INTEGER, "
                + STUDENT_Suspended + " INTEGER DEFAULT 0, "
                + Hide_Result + " INTEGER DEFAULT 0, "
                + Travel_Suspended + " INTEGER DEFAULT 0, "
                + "ClassID INTEGER DEFAULT 0)";

        // Fees rows per student and org; DeleteStudentFees removes them by those two values.
        String CREATE_TABLE_FEES = "CREATE TABLE " + TABLE_FEES + "("
                + FEES_STD_ID + " INTEGER, "
                + FeesTypeID + " INTEGER, "
                + FEEST_YPE_NAME + " TEXT, "
                + FEES_VALUE + " TEXT, "
                + FEES_ORGID + " INTEGER)";

        // Payment parts; paid is an integer flag and part_date a text date read by getStudents and
        // getAllFees.
        String CREATE_TABLE_PART = "CREATE TABLE " + TABLE_STD_PART + "("
                + PART_STD_ID + " INTEGER, "
                + PAR_TDATE + " TEXT, "
                + PART_VALUE + " TEXT, "
                + PAID + " INTEGER, "
                + PART_ORGID + " INTEGER)";

        // Timetable rows with a local autoincrement key; lookups go by SubClassID, weekday and org
        // rather than by student.
        String CREATE_TABLE_STADY = "CREATE TABLE " + TABLE_STADY + "("
                + STADY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + WEEKDAY + " INTEGER, "
                + LESSON_NO + " INTEGER, "
                + SUBJECTNAME + " TEXT, "
                + STAFFNAME + " TEXT, "
                + STUDENT_STDAY_ID + " INTEGER, "
                + ORG_ID + " INTEGER, "
                + STUDENT_STDAY_SubClassID + " INTEGER, "
                + STDAY_StaffID + " INTEGER DEFAULT 0, "
                + STDAY_SubjectID + " INTEGER DEFAULT 0)";


        // Daily book rows with a local key plus the separate DailyBookID; StaffID, SubjectID and
        // Degree default to 0 because insertDailyBook does not set them.
        String CREATE_TABLE_DAILY_BOOK = "CREATE TABLE " + TABLE_DAILY_BOOK + "("
                + DAILY_BOOKID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DAILY_BOOK_DETAIL + " TEXT, "
                + DAILY_BOOK_DATE + " TEXT, "
                + DAILY_BOOK_STDID + " INTEGER, "
                + ORG_ID + " INTEGER, "
                + DailyBookID + " INTEGER, "
                + DailyBookSubject + " TEXT, "
                + DailyBookTeacher + " TEXT, "
                + DAILY_StaffID + " INTEGER DEFAULT 0, "
                + DAILY_SubjectID + " INTEGER DEFAULT 0, "
                + DAILY_Degree + " INTEGER DEFAULT 0)";

        // Attendance rows keyed locally; getAttendance reads them per student and org.
        String CREATE_TABLE_ATTENDANCE = "CREATE TABLE " + TABLE_ATTENDANCE + "("
                + ATTENDANCEID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ATTEND + " TEXT, "
                + ATTENDANCE_DATE + " TEXT, "
                + NOTES + " TEXT, "
                + ATTENDANCE_STDID + " INTEGER, "
                + ATTENDANCE_ORGID + " INTEGER)";

        // Behaviour rows keyed locally, with StdBehaviorID as a second id for single-record
        // lookups.
        String CREATE_TABLE_BEHAVIOUR = "CREATE TABLE " + TABLE_BEHAVIOUR + "("
                + BEHAVIOURID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + BEHAVIOURNAME + " TEXT, "
                + BEHAVIOURTYPE + " TEXT, "
                + BEHAVIOURDATE + " TEXT, "
                + BEHAVIOURDETAIL + " TEXT, "
                + BEHAVIOURSTDID + " INTEGER, "
                + ORG_ID + " INTEGER, "
                + StdBehaviorID + " INTEGER)";
        // next table
        String CREATE_TABLE_StdDegree = "CREATE TABLE " + TABLE_StdDegree + "("
                + StdDegreeID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + StdDegree_EXAMID + " INTEGER NOT NULL, "
                + StdDegree_SubjectName + " TEXT, "
                + StdDegree_Degree + " TEXT, "
                + StdDegree_Calculative + " INTEGER, "
                + StdDegree_StdID + " INTEGER, "
                + StdDegree_SubjectNo + " INTEGER, "
                + StdDegree_ORGID + " INTEGER, "
                + StdDegree_SubjectMaxDegree + " TEXT DEFAULT '100')";
        // next table
        String CREATE_TABLE_EXAM = "CREATE TABLE " + TABLE_EXAM + "("
                + EXAM_ID + " INTEGER, "
                + EXAM_NAME + " TEXT, "
                + ExamDate + " TEXT, "
                + ResultID + " INTEGER, "
                + SubClassID + " INTEGER, "
                + EXAM_ORGID + " INTEGER)";
        // next table
        String CREATE_TABLE_STUDENTRESULTS = "CREATE TABLE " + TABLE_STD_RESULT + "("
                + RESULT_STUDENT_ID + " INTEGER, "
                + ResultID + " INTEGER, "
                + ORG_ID + " INTEGER, "
                + DEGREE_SUM + " TEXT, "
                + STD_EVALUATION + " TEXT, "
                + STD_PERCENT + " TEXT, "
                + STD_ORDER + " TEXT, "
                + STD_RESULT_VIEW + " INTEGER, "
                + SUBJECT_VIEW + " INTEGER, "
                + LATE_FEES + " INTEGER, "
                + HIDE_RESULT_BY_FEES + " INTEGER)";

        // Line details (name, teacher, driver, car) are copied into each student's row.
        // getStudentTransport picks a row by StdID, org_ID and TravelWay, and UpdateTransportLine
        // rewrites all rows sharing a LineID.
        String CREATE_TABLE_TRANSPORT = "CREATE TABLE " + TABLE_Transport + "("
                + TransportID + " INTEGER, "
                + TransportName + " TEXT, "
                + RegionName + " TEXT, "
                + LineName + " TEXT, "
                + TeacherName + " TEXT, "
                + TeacherTele + " TEXT, "
                + DriverName + " TEXT, "
                + DriverTele + " TEXT, "
                + CarType + " TEXT, "
                + StdsCount + " TEXT, "
                + Transport_StdOrder + " TEXT, "
                + Transport_StdID + " INTEGER, "
                + Transport_ORGID + " INTEGER, "
                + Transport_LineID + " INTEGER, "
                + "TravelWay INTEGER)";

        // Registration rows keyed locally and tied to a student by Registration_StdID and org_ID.
        String CREATE_TABLE_Registeration = "CREATE TABLE " + TABLE_Registeration + "("
                + Registeration_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Registeration_StudentName + " TEXT, "
                + Registeration_YearName + " TEXT, "
                + Registeration_SchoolName + " TEXT, "
                + Registeration_SubClassName + " TEXT, "
                + Registeration_GenderName + " TEXT, "
                + Registeration_BirthDate + " TEXT, "
                + Registeration_GaurdianAddress + " TEXT, "
                + Registeration_GaurdianPhone + " TEXT, "
                + Registeration_GaurdianJob + " TEXT, "
                + Registeration_GaurdianKinShip + " TEXT, "
                + Registeration_RegionName + " TEXT, "
                + Registeration_TransportID + " INTEGER, "
                + Registeration_onWayFees + " TEXT, "
                + Registeration_towWayFees + " TEXT, "
                + Registeration_UniformCount + " INTEGER, "
                + Registeration_UnifromFeesValue + " TEXT, "
                + Registeration_StdID + " INTEGER, "
                + Registeration_RegStatus + " INTEGER, "
                + Registeration_ORGID + " INTEGER)";

        // All-text table without a key; queued entries are told apart only by the composite string
        // in MessageID.
        String CREATE_TABLE_FireBaseMessages = "CREATE TABLE " + TABLE_FireBaseMessages + "("
                + FireBaseMessageID + " TEXT, "
                + FireBaseMessages_ReceivedDate + " TEXT, "
                + FireBaseMessages_Done + " TEXT)";

        // LOCAL_SUGGEST_ID is assigned by SQLite on insert and is the key for updateSuggest,
        // updateSuggestId, deleteSuggest and updateDeletedFiled, while Suggest_Id is filled
        // separately.
        String CREATE_TABLE_Suggest = "CREATE TABLE " + TABLE_SUGGEST + "("
                + "LOCAL_SUGGEST_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SUGGEST_ID + " INTEGER, "
                + Year_ID + " INTEGER, "
                + Suggest_Cat + " INTEGER, "
                + Suggest_Type_ID + " INTEGER, "
                + Suggest_Date + " TEXT, "
                + Reg_ID + " INTEGER, "
                + Subject_ID + " INTEGER, "
                + Suggest_Text + " TEXT, "
                + Replyed + " INTEGER, "
                + Reply_Text + " TEXT , "
                + Reply_View + " INTEGER , "
                + Deleted + " INTEGER , "
                + Sync + " INTEGER )";


        // Suggestion-type table named by SUGGEST_TYPE; ClearTables does not drop it.
        String CREATE_TABLE_SuggestType = "CREATE TABLE " + SUGGEST_TYPE + "("
                + SuggestTypeID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + suggestTypeName + " TEXT, "
                + Suspended + " INTEGER)";

        // Error log; rows with Sync 1 are read by getCatchLog and removed one by one through
        // deleteCatchLogRow.
        String CREATE_TABLE_CatchLog = "CREATE TABLE " + CatchLogTable + "("
                + CatchLogID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CatchLogDate + " TEXT, "
                + ErrorClass + " TEXT, "
                + ErrorCode + " TEXT, "
                + ErrorDesc + " TEXT,"
                + AppName + " TEXT, "
                + OrgID + " INTEGER , "
                + EntityID + " INTEGER ,"
                + LogSync + " INTEGER )";

        // No table declares a foreign key, so the order of these statements has no effect on the
        // result.
        db.execSQL(CREATE_TABLE_ACCOUNT);
        db.execSQL(CREATE_TABLE_STUDENT);
        db.execSQL(CREATE_TABLE_FEES);
        db.execSQL(CREATE_TABLE_PART);
        db.execSQL(CREATE_TABLE_STADY);
        db.execSQL(CREATE_TABLE_DAILY_BOOK);
        db.execSQL(CREATE_TABLE_ATTENDANCE);
        db.execSQL(CREATE_TABLE_BEHAVIOUR);
        db.execSQL(CREATE_TABLE_StdDegree);
        db.execSQL(CREATE_TABLE_EXAM);
        db.execSQL(CREATE_TABLE_STUDENTRESULTS);
        db.execSQL(CREATE_TABLE_TRANSPORT);
        db.execSQL(CREATE_TABLE_Registeration);
        db.execSQL(CREATE_TABLE_FireBaseMessages);
        db.execSQL(CREATE_TABLE_Suggest);
        db.execSQL(CREATE_TABLE_SuggestType);
        db.execSQL(CREATE_TABLE_CatchLog);

    }


    /**
     * Runs inside the helper's transaction whenever the stored version is below DATABASE_VERSION;
     * it must not call getWritableDatabase or getReadableDatabase itself, which is why refreshData
     * is handed this db.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The preference is read before any schema change, but only acted on at the end, after all
        // column additions are in place.
        v_pref = context.getSharedPreferences(PREF_VERSION, PRIVATE_MODE);
        editor = v_pref.edit();
        // Missing key gives 0, which means no rebuild.
        int iUpdatedWithSharedPreference = v_pref.getInt("UpdateType", 0);
        // Clears the list that refreshData fills.
        students = new ArrayList<>();

        // upgrades from version 1 to version 2
        if (oldVersion < 2) {
            // Unlike the later blocks these statements have no try, so if either fails the
            // exception leaves onUpgrade, the helper's transaction rolls back and the stored
            // version is not raised.
            db.execSQL("ALTER TABLE " + TABLE_ACCOUNT + " ADD COLUMN WeekStartDay INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE " + TABLE_ACCOUNT + " ADD COLUMN WeekEndDay INTEGER DEFAULT 7");
        }

        // Adds LastLogin and the account Sync flag; existing rows get '' and 0.
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE " + TABLE_ACCOUNT + " ADD COLUMN LastLogin TEXT DEFAULT '' ");
            db.execSQL("ALTER TABLE " + TABLE_ACCOUNT + " ADD COLUMN " + Sync + " INTEGER DEFAULT 0 ");
        }

        // From here each statement has its own try, so one that fails, for instance because the
        // column is already present, does not stop the following ones; the exception is dropped.
        if (oldVersion < 9) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_STUDENT + " ADD COLUMN " + Hide_Result + " INTEGER DEFAULT 0 ");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE " + TABLE_STUDENT + " ADD COLUMN " + Travel_Suspended + " INTEGER DEFAULT 0 ");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE " + TABLE_STUDENT + " ADD COLUMN ClassID INTEGER DEFAULT 0 ");
            } catch (Exception e) {
            }

        }

        if (oldVersion < 10) {
            try {
                // Installs older than 10 gain the message queue table; if it already exists the
                // CREATE fails and is ignored.
                db.execSQL("CREATE TABLE " + TABLE_FireBaseMessages + "("
                        + FireBaseMessageID + " TEXT, "
                        + FireBaseMessages_ReceivedDate + " TEXT, "
                        + FireBaseMessages_Done + " TEXT)");
            } catch (Exception e) {
            }
            try {
                // Creates stdresults for older installs with the same columns as onCreate.
                db.execSQL("CREATE TABLE " + TABLE_STD_RESULT + "(" + RESULT_STUDENT_ID + " INTEGER, " + ResultID + " INTEGER, " + ORG_ID + " INTEGER, " + DEGREE_SUM + " TEXT, " + STD_EVALUATION + " TEXT, " + STD_PERCENT + " TEXT, " + STD_ORDER + " TEXT, " + STD_RESULT_VIEW + " INTEGER, " + SUBJECT_VIEW + " INTEGER, " + LATE_FEES + " INTEGER, " + HIDE_RESULT_BY_FEES + " INTEGER)");
            } catch (Exception e) {
            }
            try {
                // Existing degree rows get '100' as their maximum.
                db.execSQL("ALTER TABLE " + TABLE_StdDegree + " ADD COLUMN " + StdDegree_SubjectMaxDegree + " TEXT DEFAULT '100' ");
            } catch (Exception e) {
            }

        }
        if (oldVersion < 11) {
            try {
                // Existing timetable rows get 0 for the new staff and subject ids.
                db.execSQL("ALTER TABLE " + TABLE_STADY + " ADD COLUMN " + STDAY_StaffID + " INTEGER DEFAULT 0 ");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE " + TABLE_STADY + " ADD COLUMN " + STDAY_SubjectID + " INTEGER DEFAULT 0 ");
            } catch (Exception e) {
            }

            try {
                db.execSQL("ALTER TABLE " + TABLE_DAILY_BOOK + " ADD COLUMN " + DAILY_StaffID + " INTEGER DEFAULT 0 ");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE " + TABLE_DAILY_BOOK + " ADD COLUMN " + DAILY_SubjectID + " INTEGER DEFAULT 0 ");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE " + TABLE_DAILY_BOOK + " ADD COLUMN " + DAILY_Degree + " INTEGER DEFAULT 0 ");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE " + TABLE_DAILY_BOOK + " ADD COLUMN " + DAILY_Degree + " INTEGER DEFAULT 0 ");
            } catch (Exception e) {
            }
        }
        if (oldVersion < 12) {
            try {
                // Existing account rows start with ActiveYear 0.
                db.execSQL("ALTER TABLE " + TABLE_ACCOUNT + " ADD COLUMN " + ACTIVE_YEAR + " INTEGER DEFAULT 0 ");
            } catch (Exception e) {
            }
        }
        if (oldVersion < 13) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_DAILY_BOOK + " ADD COLUMN " + DAILY_Degree + " INTEGER DEFAULT 0 ");
            } catch (Exception e) {
            }

        }
        if (oldVersion < 14) {
            try {
                // Upgrading to 14 empties the error log, including rows not yet returned by
                // getCatchLog; the table itself stays.
                db.execSQL("DELETE FROM " + CatchLogTable);
            } catch (Exception Ex) {

            }
        }


        // Only a stored UpdateType of exactly 1 triggers the rebuild, and it runs with the
        // upgrade's own db handle.
        if (iUpdatedWithSharedPreference == 1) {
            // will clear all tables and create them again
            refreshData(db);

        }

    }

    /**
     * Filled by refreshData with one Student per stored student row.
     */
    ArrayList<Student> students;


    /**
     * Storing Account details in database
     **/
    public long CraeteAccount(int acount_id,String phone,String acount_name,int suspended,String password,String activtion,String job,String address){
        // insert returns the new row id, or -1 on failure instead of throwing. Columns not given
        // here take their schema defaults.
        db=this.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put(ACOUNT_ID,acount_id);
        values.put(ACOUNT_PHONE_NO,phone);
        values.put(ACOUNT_NAME,acount_name);
        values.put(ADMIN_SUSPENDED,suspended);
        values.put(ACOUNT_PASSWORD,password);
        values.put(ACOUNT_JOB,job);
        values.put(ACOUNT_ADDRESS,address);
        values.put(ACOUNT_ACTIVTION,activtion);

        long id=db.insert(TABLE_ACCOUNT,null,values);
        return id;
    }

    /**
     * insertOrThrow raises SQLException on failure, so a failed fee row reaches the caller as an
     * exception.
     */
    public void insertStudentFees(int std_id,int Feesid,String fees_name,String fees_value,int org_id) {
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FEES_STD_ID, std_id);
        values.put(FeesTypeID, Feesid);
        values.put(FEEST_YPE_NAME, fees_name);
        values.put(FEES_VALUE, fees_value);
        values.put(FEES_ORGID, org_id);

        db.insertOrThrow(TABLE_FEES, null, values);
    }





    /**
     * isPaid 0 marks the part unpaid for getStudents, which also compares part_date as text
     * against today's yyyy-MM-dd.
     */
    public void insertStudentPart(int Paid_std_id,String part_date,String Paid_value,int isPaid,int Paid_org_id) {
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PART_STD_ID, Paid_std_id);
        values.put(PAR_TDATE, part_date);
        values.put(PART_VALUE, Paid_value);
        values.put(PAID, isPaid);
        values.put(PART_ORGID, Paid_org_id);
        db.insertOrThrow(TABLE_STD_PART, null, values);
    }


    /**
     * Returns the new StdDegree row id; MaxDegree is given explicitly, so the '100' default is not
     * used.
     */
    public long insertExamSubject(int Std_ID,int ExamID,String SubjectName,String MaxDegree,String degree,int calculative ,int subjectNo,int org_id) {
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(StdDegree_StdID, Std_ID);
        values.put(StdDegree_EXAMID, ExamID);
        values.put(StdDegree_SubjectName,SubjectName);
        values.put(StdDegree_SubjectMaxDegree,MaxDegree);
        values.put(StdDegree_Degree, degree);
        values.put(StdDegree_Calculative, calculative);
        values.put(StdDegree_SubjectNo, subjectNo);
        values.put(StdDegree_ORGID, org_id);
        return db.insertOrThrow(TABLE_StdDegree, null, values);
    }

    /**
     * DROP TABLE IF EXISTS keeps this from failing on tables that are already gone. account,
     * student, suggest_type and firebaseMessages are not dropped. It takes the handle as a
     * parameter so it can run inside onUpgrade.
     */
    public void ClearTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_FEES);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_STD_PART);


        db.execSQL("DROP TABLE IF EXISTS "+TABLE_STADY);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_DAILY_BOOK);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_ATTENDANCE);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_BEHAVIOUR);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_StdDegree);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_EXAM);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_STD_RESULT);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_Transport);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_Registeration);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_SUGGEST);
        db.execSQL("DROP TABLE IF EXISTS "+CatchLogTable);

    }

    /**
     * Recreates the same thirteen tables that ClearTables drops and must run after it, since plain
     * CREATE TABLE fails when the table exists. Its column lists mirror onCreate and have to be
     * kept in step with it.
     */
    public void CreateTables(SQLiteDatabase db) {
        String CREATE_TABLE_FEES="CREATE TABLE "+TABLE_FEES+"("+
                FEES_STD_ID+" INTEGER, "+
                FeesTypeID+" INTEGER, "+
                FEEST_YPE_NAME+" TEXT, "+
                FEES_VALUE+" TEXT, "+
                FEES_ORGID+" INTEGER)";

        String CREATE_TABLE_PART="CREATE TABLE "+TABLE_STD_PART+"("+
                PART_STD_ID+" INTEGER, "+
                PAR_TDATE+" TEXT, "+
                PART_VALUE+" TEXT, "+
                PAID+" INTEGER, "+
                PART_ORGID+" INTEGER)";

        String CREATE_TABLE_STADY="CREATE TABLE "+TABLE_STADY+"("
                + STADY_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                + WEEKDAY+" INTEGER, "
                + LESSON_NO+" INTEGER, "
                + SUBJECTNAME+" TEXT, "
                + STAFFNAME+" TEXT, "
                + STUDENT_STDAY_ID+" INTEGER, "
                + ORG_ID+" INTEGER, "
                + STUDENT_STDAY_SubClassID+" INTEGER, "
                + STDAY_StaffID + " INTEGER DEFAULT 0, "
                + STDAY_SubjectID + " INTEGER DEFAULT 0)";

        String CREATE_TABLE_DAILY_BOOK="CREATE TABLE "+TABLE_DAILY_BOOK+"("
                + DAILY_BOOKID  +" INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DAILY_BOOK_DETAIL+" TEXT, "
                + DAILY_BOOK_DATE+" TEXT, "
                + DAILY_BOOK_STDID+" INTEGER, "
                + ORG_ID+" INTEGER, "
                + DailyBookID+" INTEGER, "
                + DailyBookSubject+" TEXT, "
                + DailyBookTeacher+" TEXT, "
                + DAILY_StaffID + " INTEGER DEFAULT 0, "
                + DAILY_SubjectID + " INTEGER DEFAULT 0, "
                + DAILY_Degree + " INTEGER DEFAULT 0)";

        String CREATE_TABLE_ATTENDANCE="CREATE TABLE "+TABLE_ATTENDANCE+"("
                +ATTENDANCEID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                +ATTEND+" TEXT, "
                +ATTENDANCE_DATE+" TEXT, "
                +NOTES+" TEXT, "
                +ATTENDANCE_STDID+" INTEGER, "
                +ATTENDANCE_ORGID+" INTEGER)";

        String CREATE_TABLE_BEHAVIOUR="CREATE TABLE "+TABLE_BEHAVIOUR+"("
                +BEHAVIOURID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                +BEHAVIOURNAME+" TEXT, "
                +BEHAVIOURTYPE+" TEXT, "
                +BEHAVIOURDATE+" TEXT, "
                +BEHAVIOURDETAIL+" TEXT, "
                +BEHAVIOURSTDID+" INTEGER, "
                +ORG_ID+" INTEGER, "
                +StdBehaviorID+" INTEGER)";

        String CREATE_TABLE_StdDegree="CREATE TABLE "+TABLE_StdDegree+"("
                +StdDegreeID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                +StdDegree_EXAMID+" INTEGER NOT NULL, "
                +StdDegree_SubjectName+" TEXT, "
                +StdDegree_Degree+" TEXT, "
                +StdDegree_Calculative+" INTEGER, "
                +StdDegree_StdID+" INTEGER, "
                +StdDegree_SubjectNo+" INTEGER, "
                +StdDegree_ORGID+" INTEGER, "
                +StdDegree_SubjectMaxDegree+" TEXT DEFAULT '100')";

        String CREATE_TABLE_EXAM="CREATE TABLE "+TABLE_EXAM+"("
                +EXAM_ID + " INTEGER, "
                +EXAM_NAME+" TEXT, "
                +ExamDate+" TEXT, "
                +ResultID+" INTEGER, "
                +SubClassID+" INTEGER, "
                +EXAM_ORGID+" INTEGER)";

        String CREATE_TABLE_STUDENTRESULTS="CREATE TABLE "+TABLE_STD_RESULT+"("
                +RESULT_STUDENT_ID + " INTEGER, "
                +ResultID+" INTEGER, "
                +ORG_ID+" INTEGER, "
                +DEGREE_SUM+" TEXT, "
                +STD_EVALUATION+" TEXT, "
                +STD_PERCENT+" TEXT, "
                +STD_ORDER+" TEXT, "
                +STD_RESULT_VIEW+" INTEGER, "
                +SUBJECT_VIEW+" INTEGER, "
                +LATE_FEES+" INTEGER, "
                +HIDE_RESULT_BY_FEES+" INTEGER)";

        String CREATE_TABLE_TRANSPORT="CREATE TABLE "+TABLE_Transport+"("
                +TransportID + " INTEGER, "
                +TransportName+" TEXT, "
                +RegionName+" TEXT, "
                +LineName+" TEXT, "
                +TeacherName+" TEXT, "
                +TeacherTele+" TEXT, "
                +DriverName+" TEXT, "
                +DriverTele+" TEXT, "
                +CarType+" TEXT, "
                +StdsCount+" TEXT, "
                +Transport_StdOrder+" TEXT, "
                +Transport_StdID+" INTEGER, "
                +Transport_ORGID+" INTEGER, "
                +Transport_LineID+" INTEGER, "
                +"TravelWay INTEGER)";

        String CREATE_TABLE_Registeration="CREATE TABLE "+TABLE_Registeration+"("
                +Registeration_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                +Registeration_StudentName+" TEXT, "
                +Registeration_YearName+" TEXT, "
                +Registeration_SchoolName+" TEXT, "
                +Registeration_SubClassName+" TEXT, "
                +Registeration_GenderName+" TEXT, "
                +Registeration_BirthDate+" TEXT, "
                +Registeration_GaurdianAddress+" TEXT, "
                +Registeration_GaurdianPhone+" TEXT, "
                +Registeration_GaurdianJob+" TEXT, "
                +Registeration_GaurdianKinShip+" TEXT, "
                +Registeration_RegionName+" TEXT, "
                +Registeration_TransportID+" INTEGER, "
                +Registeration_onWayFees+" TEXT, "
                +Registeration_towWayFees+" TEXT, "
                +Registeration_UniformCount+" INTEGER, "
                +Registeration_UnifromFeesValue+" TEXT, "
                +Registeration_StdID+" INTEGER, "
                +Registeration_RegStatus+" INTEGER, "
                +Registeration_ORGID+" INTEGER)";

        String CREATE_TABLE_Suggest="CREATE TABLE "+TABLE_SUGGEST+"("
                +"LOCAL_SUGGEST_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                +SUGGEST_ID+" INTEGER, "
                + Year_ID +" INTEGER, "
                + Suggest_Cat +" INTEGER, "
                + Suggest_Type_ID +" INTEGER, "
                +Suggest_Date+" TEXT, "
                +Reg_ID+" INTEGER, "
                +Subject_ID+" INTEGER, "
                +Suggest_Text+" TEXT, "
                +Replyed+" INTEGER, "
                +Reply_Text+" TEXT , "
                +Reply_View+" INTEGER , "
                +Deleted+" INTEGER , "
                +Sync+" INTEGER )";

        String CREATE_TABLE_CatchLog="CREATE TABLE "+CatchLogTable+"("
                +CatchLogID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                +CatchLogDate+" TEXT, "
                +ErrorClass+" TEXT, "
                +ErrorCode+" TEXT, "
                +ErrorDesc+" TEXT, "
                +AppName+" TEXT, "
                +OrgID+" INTEGER , "
                +EntityID+" INTEGER ,"
                +Sync+" INTEGER )";

        db.execSQL(CREATE_TABLE_FEES);
        db.execSQL(CREATE_TABLE_PART);

        db.execSQL(CREATE_TABLE_STADY);
        db.execSQL(CREATE_TABLE_DAILY_BOOK);
        db.execSQL(CREATE_TABLE_ATTENDANCE);
        db.execSQL(CREATE_TABLE_BEHAVIOUR);
        db.execSQL(CREATE_TABLE_StdDegree);
        db.execSQL(CREATE_TABLE_EXAM);
        db.execSQL(CREATE_TABLE_STUDENTRESULTS);
        db.execSQL(CREATE_TABLE_TRANSPORT);
        db.execSQL(CREATE_TABLE_Registeration);
        db.execSQL(CREATE_TABLE_Suggest);
        db.execSQL(CREATE_TABLE_CatchLog);
    }
    ////////////////////////////////////////////////////////////////////
    public void updateAccountLoginDate(int activation,String AccountLastLoginDate){

        // The null where clause writes acount_id and LastLogin into every account row.
        db=this.getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put(ACOUNT_ID,activation);
        contentValues.put("LastLogin",AccountLastLoginDate);
        db.update(TABLE_ACCOUNT,contentValues,null,null);
    }

    /**
     * Same as the two-argument form, and also sets the account Sync flag on every row.
     */
    public void updateAccountLoginDate(int activation,String AccountLastLoginDate,int isSync){

        db=this.getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put(ACOUNT_ID,activation);
        contentValues.put("LastLogin",AccountLastLoginDate);
        contentValues.put(Sync,isSync);
        db.update(TABLE_ACCOUNT,contentValues,null,null);
    }





    /**
     * Returns the new exam row id; insertOrThrow raises SQLException on failure.
     */
    public long insertExam(int Exam_ID,String ExamName_,String ExamDAte,int resultID,int subclassID,int org_id) {
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(EXAM_ID, Exam_ID);
        values.put(EXAM_NAME, ExamName_);
        values.put(ExamDate,ExamDAte);
        values.put(ResultID,resultID);
        values.put(SubClassID,subclassID);
        values.put(EXAM_ORGID, org_id);
        return db.insertOrThrow(TABLE_EXAM, null, values);
    }

    /**
     * Exam_ID is written into the ResultID column, so getStudentResult and DeleteStdResult must be
     * given that same value as their result id.
     */
    public long insertStdResult(int Std_ID,int Exam_ID,int org_id,String degreesum, String Evaluation, String percent
            , String order, int resultView, int subjectView, int fees, int hideResult) {
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ResultID, Exam_ID);
        values.put(RESULT_STUDENT_ID,Std_ID);
        values.put(ORG_ID,org_id);
        values.put(DEGREE_SUM,degreesum);
        values.put(STD_EVALUATION,Evaluation);
        values.put(STD_PERCENT, percent);
        values.put(STD_ORDER, order);
        values.put(STD_RESULT_VIEW, resultView);
        values.put(SUBJECT_VIEW, subjectView);
        values.put(LATE_FEES, fees);
        values.put(HIDE_RESULT_BY_FEES,hideResult);

        return db.insertOrThrow(TABLE_STD_RESULT, null, values);

    }

    /**
     * Returns the number of rows removed. The string arguments are bound to ? and compared with
     * INTEGER columns; SQLite converts numeric text such as "12" to 12 before comparing.
     */
    public long DeleteStdResult(String orgId,String ExamID,String stdID) {
        db = this.getWritableDatabase();
        return db.delete(TABLE_STD_RESULT, ORG_ID + " =? AND " + ResultID + "=? AND " + RESULT_STUDENT_ID + "=?", new String[]{orgId, ExamID, stdID});
    }


    /**
     * One insert per call; travelWay becomes the TravelWay value that getStudentTransport filters
     * on.
     */
    public void insertTransport(int transportId, String transportName,String regionName,
                                String lineName,String teacherName,String teacherTele,
                                String driverName,String driverTele,String carType,
                                String stdsCount,String stdOrder,int stdId,int orgId,
                                int lineId,int travelWay ) {

        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TransportID, transportId);
        values.put(TransportName, transportName);
        values.put(RegionName, regionName);
        values.put(LineName, lineName);
        values.put(TeacherName, teacherName);
        values.put(TeacherTele, teacherTele);
        values.put(DriverName,driverName);
        values.put(DriverTele,driverTele);
        values.put(CarType,carType);
        values.put(StdsCount,stdsCount);
        values.put(Transport_StdOrder,stdOrder);
        values.put(Transport_StdID,stdId);
        values.put(Transport_ORGID,orgId);
        values.put(Transport_LineID,lineId);
        values.put("TravelWay", travelWay);
        db.insertOrThrow(TABLE_Transport, null, values);
    }

    /**
     * Changes every row whose LineID and org_ID match, which is every student's copy of that line.
     * RegionName, StdOrder, StdID and TravelWay stay as they were, and org_ID is rewritten with
     * the value it was matched on.
     */
    public void UpdateTransportLine(int transportId,String transportName,String lineName,String teacherName,String teacherTele,String driverName,String driverTele,String carType,int orgId,int lineId) {
        db = this.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put(TransportName,transportName);
        values.put(LineName,lineName);
        values.put(TeacherName,teacherName);
        values.put(TeacherTele,teacherTele);
        values.put(DriverName,driverName);
        values.put(DriverTele,driverTele);
        values.put(CarType,carType);
        values.put(Transport_ORGID,orgId);

        db.update(TABLE_Transport,values,Transport_LineID+"=? AND "+Transport_ORGID+"=?",new String[]{Integer.toString(lineId),Integer.toString(orgId)});
    }


    /**
     * Matches on LineID alone, so rows with that line id in any org are changed.
     */
    public void UpdateTransportLine(int transportId,String transportName,String lineName,String teacherName,String teacherTele,String driverName,String driverTele,String carType,int lineId) {
        db = this.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put(TransportName,transportName);
        values.put(LineName,lineName);
        values.put(TeacherName,teacherName);
        values.put(TeacherTele,teacherTele);
        values.put(DriverName,driverName);
        values.put(DriverTele,driverTele);
        values.put(CarType,carType);

        db.update(TABLE_Transport,values,Transport_LineID+"=? ",new String[]{Integer.toString(lineId)});
    }

    /**
     * insertOrThrow raises SQLException on failure; the local Registration_id is assigned by
     * SQLite.
     */
    public void insertStudentReg(String rName,String rYear,String rSchool,
                                 String rSubClass,String rGender,String rBirthDate,
                                 String rAdress,String rPhone,String rJob,
                                 String rKinShip,String rRegionName,int rTransportID ,
                                 String rOnwayFees,String rTowWayFees,int rUniCount,
                                 String rUniFees,int stdID,int rStatus,int orgID ) {
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Registeration_StudentName, rName);
        values.put(Registeration_YearName, rYear);
        values.put(Registeration_SchoolName, rSchool);
        values.put(Registeration_SubClassName,rSubClass);
        values.put(Registeration_GenderName, rGender);
        values.put(Registeration_BirthDate, rBirthDate);
        values.put(Registeration_GaurdianAddress,rAdress);
        values.put(Registeration_GaurdianPhone,rPhone);
        values.put(Registeration_GaurdianJob,rJob);
        values.put(Registeration_GaurdianKinShip, rKinShip);
        values.put(Registeration_RegionName,rRegionName);
        values.put(Registeration_TransportID,rTransportID);
        values.put(Registeration_onWayFees,rOnwayFees);
        values.put(Registeration_towWayFees,rTowWayFees);
        values.put(Registeration_UniformCount,rUniCount);
        values.put(Registeration_UnifromFeesValue,rUniFees);
        values.put(Registeration_StdID,stdID);
        values.put(Registeration_RegStatus,rStatus);
        values.put(Registeration_ORGID,orgID);

        db.insertOrThrow(TABLE_Registeration, null, values);
    }

    /**
     * insert returns -1 on failure rather than throwing. HideResult and TravelSuspended take their
     * default 0, and the ClassID string goes into an INTEGER column, where numeric text is stored
     * as a number.
     */
    public long insertStudent(int stID, int orgID, String stName,
                              String stNo, String stClass, String stSubClass,
                              String regID,String url,int gardID,int stSUbClassId , int StudentSuspended,String student_class_id_) {
        db=this.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put(STUDENT_ID,stID);
        values.put(ORG_ID,orgID);
        values.put(STUDENT_NAME,stName);
        values.put(STUDENT_NO,stNo);
        values.put(STUDENT_CLASS,stClass);
        values.put(STUDENT_SUB_CLASS,stSubClass);
        values.put(REGID,regID);
        values.put(DBNAME,url);
        values.put(GARDID,gardID);
        values.put(STUDENT_SUBCLASSID,stSUbClassId);
        values.put(STUDENT_Suspended,StudentSuspended);
        values.put("ClassID",student_class_id_);
        long id=db.insert(TABLE_STUDENT,null,values);

        return id;


    }

    /**
     * Writes the week bounds on every account row.
     */
    public void updateAccount(int mWeekStartDay,int mWeekEndDay){
        db=this.getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put("WeekStartDay",mWeekStartDay);
        contentValues.put("WeekEndDay",mWeekEndDay);
        db.update(TABLE_ACCOUNT,contentValues,null,null);
    }
    /**
     * Writes the Sync value on every account row.
     */
    public void updateAccount(int isSync,boolean isSync_Bool){
        db=this.getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put(Sync,isSync);
        db.update(TABLE_ACCOUNT,contentValues,null,null);
    }

    /**
     * Writes ActiveYear on every account row.
     */
    public void updateActiveYear(int ActiveYear){
        db=this.getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put(ACTIVE_YEAR,ActiveYear);
        db.update(TABLE_ACCOUNT,contentValues,null,null);
    }

    /**
     * Unlike the other inserts, a failure is caught, logged under the DailyTrack tag, and reported
     * by returning 0. A successful insert into the autoincrement table returns an id of 1 or more,
     * so 0 is unambiguous.
     */
    public long insertDailyBook(String Daily_book_detail,String dailyBook_date,int stdId_daily,String org_id,int DailyBook_Id,String subjectName,String teacherName ) {
        this.db=this.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put(DAILY_BOOK_DETAIL,Daily_book_detail);
        values.put(DAILY_BOOK_DATE,dailyBook_date);
        values.put(DAILY_BOOK_STDID,stdId_daily);
        values.put(DAILY_BOOK_ORGID,org_id);
        values.put(DailyBookID,DailyBook_Id);
        values.put(DailyBookSubject,subjectName);
        values.put(DailyBookTeacher,teacherName);
        long id=0;
        try {
            id = db.insertOrThrow(TABLE_DAILY_BOOK, null, values);
        }
        catch (Exception e){
            Log.i("DailyTrack","Insert Exception:"+e.toString());
        }
        return id;
    }

    /**
     * StaffID and SubjectID are not set and keep their default 0.
     */
    public void insertStdy_Tables(int weekdayss,int lesson ,String subjectName,String staffName,int studentID,int org_id,int subClassID) {
        db=this.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put(WEEKDAY,weekdayss);
        values.put(LESSON_NO,lesson);
        values.put(SUBJECTNAME,subjectName);
        values.put(STAFFNAME,staffName);
        values.put(STUDENT_STDAY_ID,studentID);
        values.put(ORG_ID,org_id);
        values.put(STUDENT_STDAY_SubClassID,subClassID);
        db.insertOrThrow(TABLE_STADY,null,values);

    }

    /**
     * Closes the handle last stored in db. db is null until another method has run, so calling
     * this first throws NullPointerException; later calls reopen the database through the helper.
     */
    public void closeDb(){
        db.close();
    }
    /**
     * Returns every account row; the caller closes the cursor.
     */
    public Cursor getAccount(){

        db=this.getReadableDatabase();
        String Queryacount="SELECT * FROM "+TABLE_ACCOUNT+" ";
        Cursor cursor=db.rawQuery(Queryacount,null);

        return cursor;
    }

    /**
     * isSync is an int, so concatenating it into the SQL yields only a number.
     */
    public Cursor getAccount(int isSync){

        db=this.getReadableDatabase();
        String Queryacount="SELECT * FROM "+TABLE_ACCOUNT+" WHERE "+Sync+" = "+isSync;
        Cursor cursor=db.rawQuery(Queryacount,null);

        return cursor;
    }

    /**
     * The password is bound as a parameter; an empty cursor means no account row has that
     * password.
     */
    public Cursor AuthenticateUser(String acount_password){
        db=this.getReadableDatabase();
        String Queryaccount="SELECT * FROM "+TABLE_ACCOUNT+" WHERE "+ACOUNT_PASSWORD+" = "+" ?";
        Cursor cursor=db.rawQuery(Queryaccount,new String[]{acount_password});
        return cursor;


    }

    public Cursor getStudents(){
        db=this.getReadableDatabase();

        // Today's date as yyyy-MM-dd. Locale.ENGLISH keeps the digits ASCII whatever the device
        // locale, so the text comparison with part_date below orders by date.
        Calendar calendar = Calendar.getInstance();
        Date todaysDate = calendar.getTime();
        SimpleDateFormat TodaysSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String TodaysStringDate_today = TodaysSimpleDateFormat.format(todaysDate);
        // each student with its earliest unpaid part that is already due
        String Std="SELECT student.*, Stdp."+PAR_TDATE+" FROM "+TABLE_STUDENT+" LEFT OUTER JOIN (SELECT std_id ,MIN("+PAR_TDATE+") AS "+PAR_TDATE+" FROM "+TABLE_STD_PART+" WHERE "+PAID+"=0 AND part_date < ? GROUP BY std_id) AS Stdp ON student.std_id = Stdp.std_id";
        // The LEFT OUTER JOIN keeps every student; one with no unpaid part dated before today gets
        // null in the extra part_date column. The subquery groups by std_id, so each student row
        // joins at most one part row, and the strict "<" leaves out parts due today.
        Cursor cursor=db.rawQuery(Std,new String[]{TodaysStringDate_today});
        return cursor;
    }

    /**
     * Uses the handle it is given and leaves the db field alone; refreshData calls it during
     * onUpgrade, where fetching a handle through the helper is not allowed.
     */
    public Cursor getStudents(SQLiteDatabase db){
        String Std="SELECT * FROM "+TABLE_STUDENT+" ";
        Cursor cursor=db.rawQuery(Std,null);
        return cursor;
    }

    /**
     * Same query as getStudents(SQLiteDatabase) but on a handle opened through the helper.
     */
    public Cursor getStudent(){
        db=this.getReadableDatabase();

        String Std="SELECT * FROM "+TABLE_STUDENT+" ";
        Cursor cursor=db.rawQuery(Std,null);
        return cursor;
    }


    /**
     * The first argument is matched against SubClassID, so it returns every student of one sub
     * class in one org.
     */
    public Cursor getStudents(String stdClass,String orgID){

        db=this.getReadableDatabase();
        String Student="SELECT * FROM "+TABLE_STUDENT+" WHERE "+ STUDENT_SUBCLASSID+" = ? AND "+ORG_ID+" = ?";

        Cursor cursor=db.rawQuery(Student,new String[]{stdClass,orgID});

        return cursor;
    }

    /**
     * Every student row stored for one org.
     */
    public Cursor getStudents(String orgID){
        db=this.getReadableDatabase();

        String Student="SELECT * FROM "+TABLE_STUDENT+" WHERE "+ORG_ID+" = ?";

        Cursor cursor=db.rawQuery(Student,new String[]{orgID});

        return cursor;
    }





    /**
     * Matches std_id in any org, so the same id under two orgs gives two rows.
     */
    public Cursor getStudents(int std_id){
        db=this.getReadableDatabase();
        String Student="SELECT * FROM "+TABLE_STUDENT+" WHERE "+STUDENT_ID+" = ? ";
        Cursor cursor=db.rawQuery(Student,new String[]{String.valueOf(std_id)});
        return cursor;
    }


    /**
     * One student in one org; an empty cursor when none matches.
     */
    public Cursor getStudents(int std_id, int org_id){

        db=this.getReadableDatabase();
        String Student="SELECT * FROM "+TABLE_STUDENT+" WHERE "+STUDENT_ID+" = ? AND "+ORG_ID+" = ?";
        Cursor c_students=db.rawQuery(Student,new String[]{String.valueOf(std_id),String.valueOf(org_id)});
        return c_students;

    }

    /**
     * The first argument is matched against SubClassID, not a student id. Since one weekday is
     * selected, the ORDER BY in effect sorts by lesson_no.
     */
    public Cursor getStdy_Tables(int std_id,int weekDay,int org_id){
        db=this.getReadableDatabase();
        String Student="SELECT * FROM "+TABLE_STADY+" WHERE "+ STUDENT_STDAY_SubClassID+" = ? AND "+WEEKDAY+" = ? AND "+ORG_ID+" = ? ORDER BY "+WEEKDAY + " ASC, " +LESSON_NO +" ASC";
        Cursor c_stadyTables=db.rawQuery(Student,new String[]{String.valueOf(std_id),String.valueOf(weekDay),String.valueOf(org_id)});
        return c_stadyTables;

    }

    /**
     * The date must equal the stored text exactly. Ordering by the local autoincrement key returns
     * entries in insertion order.
     */
    public Cursor getDaily_Book(int stdBook_id,String Date_,String orgId) {
        db = this.getReadableDatabase();
        String StudentDaily_Book="SELECT * FROM "+TABLE_DAILY_BOOK+" WHERE "+DAILY_BOOK_STDID+" = ?  AND "+DAILY_BOOK_DATE+" = ? AND "+DAILY_BOOK_ORGID+" = ? ORDER BY "+DAILY_BOOKID+" ASC";
        Cursor cDaily_book=db.rawQuery(StudentDaily_Book,new String[]{String.valueOf(stdBook_id),Date_,orgId});
        return cDaily_book;
    }

    /**
     * Every row carrying this DailyBookID, possibly one per student.
     */
    public Cursor getDaily_Book(int daily_book_DailyBookID) {
        db = this.getReadableDatabase();
        String StudentDaily_Book="SELECT * FROM "+TABLE_DAILY_BOOK+" WHERE "+DailyBookID+" = ?  ORDER BY "+DailyBookID+" ASC";
        Cursor cDaily_book=db.rawQuery(StudentDaily_Book,new String[]{String.valueOf(daily_book_DailyBookID)});
        return cDaily_book;
    }



    /**
     * Returns the transport rows for one student, org and TravelWay value.
     */
    public Cursor getStudentTransport(int stdId, int orgId,int travelWay){
        db=this.getReadableDatabase();
        String StudentTransport="SELECT * FROM "+TABLE_Transport+" WHERE "+Transport_StdID+" = ? AND "+Transport_ORGID+" = ? AND TravelWay = ? ";
        Cursor transport=db.rawQuery(StudentTransport,new String[]{String.valueOf(stdId),String.valueOf(orgId),String.valueOf(travelWay)});
        return transport;
    }



    /**
     * Returns every transport row of the org; since line details are copied per student, one line
     * appears once for each of its rows.
     */
    public Cursor getStudentTransportLines(int org_id){
        db=this.getReadableDatabase();
        String StudentTransport="SELECT * FROM "+TABLE_Transport+" WHERE "+ Transport_ORGID+" = ?";
        Cursor transports=db.rawQuery(StudentTransport,new String[]{String.valueOf(org_id)});
        return transports;
    }


    /**
     * insertOrThrow raises SQLException on failure.
     */
    public void insertStudentAttendance(String Attend_, String Attendance_Date, String Notes,
                                        int Attendance_StdID, int ORGID) {
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ATTEND, Attend_);
        values.put(ATTENDANCE_DATE, Attendance_Date);
        values.put(NOTES, Notes);
        values.put(ATTENDANCE_STDID, Attendance_StdID);
        values.put(ATTENDANCE_ORGID, ORGID);
        db.insertOrThrow(TABLE_ATTENDANCE, null, values);

    }

    /**
     * Sorted newest first by text comparison of AttendaceDate, which matches calendar order for
     * yyyy-MM-dd values.
     */
    public Cursor getAttendance(int att_StdID,int ORG_ID){
        db=this.getReadableDatabase();
        String StudentAttend= "SELECT * FROM "+TABLE_ATTENDANCE+" WHERE "+ATTENDANCE_STDID+" = ? AND "+ATTENDANCE_ORGID+" = ? ORDER BY "+ATTENDANCE_DATE +" DESC ";
        Cursor cattend=db.rawQuery(StudentAttend,new String[]{String.valueOf(att_StdID),String.valueOf(ORG_ID)});
        return cattend;
    }

    /**
     * Exact match on student, org, status, date and notes. Attend is sent as text, for example 1
     * becomes "1". A null Notes argument makes the binding throw, and a stored NULL never equals a
     * bound value.
     */
    public Cursor getAttendance(int att_StdID,int ORG_ID,int Attend,String attendanceDate,String Notes){
        db=this.getReadableDatabase();
        String StudentAttend="SELECT * FROM "+TABLE_ATTENDANCE+" WHERE "+ATTENDANCE_STDID+" = ? AND "+ATTENDANCE_ORGID+" = ? AND "+ATTEND+" = ? AND "+ATTENDANCE_DATE+" = ? AND "+NOTES+" = ? ORDER BY "+ATTENDANCE_DATE +" DESC ";
        Cursor cattend=db.rawQuery(StudentAttend,new String[]{String.valueOf(att_StdID),String.valueOf(ORG_ID),String.valueOf(Attend),attendanceDate,Notes});
        return cattend;
    }


    /**
     * Returns rows for the student and date whose Attend differs from the given value, for example
     * any status other than "1" when "1" is passed.
     */
    public Cursor getAttendance(int att_StdID,int ORG_ID,String Attend,String attendanceDate){
        db=this.getReadableDatabase();
        String StudentAttend="SELECT * FROM "+TABLE_ATTENDANCE+" WHERE "+ATTENDANCE_STDID+" = ? AND "+ATTENDANCE_ORGID+" = ? AND "+ATTEND+" != ? AND "+ATTENDANCE_DATE+" = ? ORDER BY "+ATTENDANCE_DATE +" DESC ";
        Cursor cattend=db.rawQuery(StudentAttend,new String[]{String.valueOf(att_StdID),String.valueOf(ORG_ID),String.valueOf(Attend),attendanceDate});
        return cattend;
    }

    /**
     * insertOrThrow raises SQLException on failure.
     */
    public void insertStudentBehaviour(String BehaviourName_, String BehaviourType, String BehaviourDate_,
                                       String BehaviourDetail,int BehaviourStdID, int ORG_ID,int stdBehaviourID) {
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(BEHAVIOURNAME, BehaviourName_);
        values.put(BEHAVIOURTYPE, BehaviourType);
        values.put(BEHAVIOURDATE, BehaviourDate_);
        values.put(BEHAVIOURDETAIL, BehaviourDetail);
        values.put(BEHAVIOURSTDID, BehaviourStdID);
        values.put(BEHAVIOURORGID, ORG_ID);
        values.put(StdBehaviorID, stdBehaviourID);

        db.insertOrThrow(TABLE_BEHAVIOUR, null, values);

    }

    /**
     * Sorted newest first by text comparison of BehaviourDate.
     */
    public Cursor getBehaviour(int BehaivorStdID,int ORGID){
        db=this.getReadableDatabase();
        String StudentBehaivor= "SELECT * FROM "+TABLE_BEHAVIOUR+" WHERE "+BEHAVIOURSTDID+" = ? AND "+BEHAVIOURORGID+"=? ORDER BY "+BEHAVIOURDATE +" DESC ";
        Cursor cBEhaivor=db.rawQuery(StudentBehaivor,new String[]{String.valueOf(BehaivorStdID),String.valueOf(ORGID)});
        return cBEhaivor;
    }

    /**
     * Narrows to one StdBehaviorID within the student and org.
     */
    public Cursor getBehaviour(int BehaivorStdID,int ORGID,int stdBehaviourID){
        db=this.getReadableDatabase();
        String StudentBehaivor= "SELECT * FROM "+TABLE_BEHAVIOUR+" WHERE "+BEHAVIOURSTDID+" = ? AND "+BEHAVIOURORGID+"=? AND "+StdBehaviorID+"=? ORDER BY "+BEHAVIOURDATE +" DESC ";
        Cursor cBEhaivor=db.rawQuery(StudentBehaivor,new String[]{String.valueOf(BehaivorStdID),String.valueOf(ORGID),String.valueOf(stdBehaviourID)});
        return cBEhaivor;
    }

    /**
     * Removes every behaviour row of the student in that org.
     */
    public void DeleteStudentBehaviour(int daily_StdID,String ORGID){

        this.db=this.getWritableDatabase();
        long cursor=db.delete(TABLE_BEHAVIOUR ,BEHAVIOURSTDID+"=? AND "+ORG_ID+"=?",new String[]{Integer.toString(daily_StdID),ORGID});
    }

    /**
     * Returns true when at least one row with that StdBehaviorID was removed, false when none
     * matched.
     */
    public boolean DeleteStudentBehaviour(int daily_StdID,String ORGID,String BahaivorStdId){

        this.db=this.getWritableDatabase();
        int cursor=db.delete(TABLE_BEHAVIOUR ,BEHAVIOURSTDID+"=? AND "+ORG_ID+"=? AND "+StdBehaviorID+"=?",new String[]{Integer.toString(daily_StdID),ORGID,BahaivorStdId});

        return cursor>0;
    }


    /**
     * Timetable rows are keyed by sub class, so this clears the timetable for every student of
     * that sub class in the org.
     */
    public void DeleteStudentStudy(int subClassId,String ORGID){

        this.db=this.getWritableDatabase();
        long cursor=db.delete(TABLE_STADY ,STUDENT_STDAY_SubClassID+"=? AND "+ORG_ID+"=?",new String[]{Integer.toString(subClassId),ORGID});
    }

    /**
     * Removes timetable rows by the student_id column instead of by sub class.
     */
    public void DeleteStudentStudyTable(String ORGID,int student_id){
        this.db=this.getWritableDatabase();
        long cursor=db.delete(TABLE_STADY ,STUDENT_STDAY_ID+"=? AND "+ORG_ID+"=?",new String[]{Integer.toString(student_id),ORGID});
    }
    /**
     * Removes every student's degrees for the exam in the org.
     */
    public void DeleteStudentExamSubject(int examId,String ORGID){

        this.db=this.getWritableDatabase();
        long cursor=db.delete(TABLE_StdDegree ,StdDegree_EXAMID+" =? AND "+StdDegree_ORGID+"=?",new String[]{Integer.toString(examId),ORGID});
    }
    /**
     * Removes the student's degrees for all exams in the org.
     */
    public void DeleteStudentExamSubject(String StdId,String ORGID){

        this.db=this.getWritableDatabase();
        long cursor=db.delete(TABLE_StdDegree ,StdDegree_StdID+" =? AND "+StdDegree_ORGID +"=?",new String[]{StdId,ORGID});
    }

    /**
     * Removes one student's degrees for one exam.
     */
    public void DeleteStudentExamSubject(int stdId,String ORGID,String ExamId){

        this.db=this.getWritableDatabase();
        long cursor=db.delete(TABLE_StdDegree ,StdDegree_StdID+"=? AND "+StdDegree_ORGID+"=? AND "+StdDegree_EXAMID+"=?",new String[]{Integer.toString(stdId),ORGID,ExamId});
    }

    /**
     * Same delete as the (int, String) overload further down, taking the org as an int.
     */
    public void DeleteStudentTransport(int stdId,int ORGID){

        this.db=this.getWritableDatabase();
        long cursor=db.delete(TABLE_Transport ,Transport_StdID+"=? AND "+Transport_ORGID+"=?",new String[]{Integer.toString(stdId),Integer.toString(ORGID)});
    }

    /**
     * Removes every exam of the sub class in the org; degrees and results stay in their own
     * tables.
     */
    public void DeleteStudentExams(int subClassId,String ORGID){
        this.db=this.getWritableDatabase();
        long cursor=db.delete(TABLE_EXAM ,  SubClassID+"=? AND "+EXAM_ORGID+"=?",new String[]{Integer.toString(subClassId),ORGID});

    }

    /**
     * Removes one exam row matched by org, exam id and sub class.
     */
    public void DeleteStudentExam(String org_id,String Exam_Id,String subClassId){
        this.db=this.getWritableDatabase();
        long cursor=db.delete(TABLE_EXAM ,  EXAM_ORGID+"=? AND "+EXAM_ID+" =? AND "+SubClassID+"=?",new String[]{org_id,Exam_Id,subClassId});

    }

    /**
     * Removes the student's registration rows in that org.
     */
    public void DeleteStudentRegisteration(int stdId,int ORGID){

        this.db=this.getWritableDatabase();
        long cursor=db.delete(TABLE_Registeration ,Registeration_StdID+"=? AND "+Registeration_ORGID+"=?",new String[]{Integer.toString(stdId),Integer.toString(ORGID)});
    }

    /**
     * Newest exam first by text comparison of ExamDate.
     */
    public Cursor getStudentExams(int subClassId,int orgId){
        db=this.getReadableDatabase();

        String ExamsQuery="SELECT * FROM "+TABLE_EXAM+" WHERE "+SubClassID+" = ? AND "+EXAM_ORGID+"=?  ORDER BY "+ExamDate+" DESC ";
        Cursor cExam=db.rawQuery(ExamsQuery ,new String[]{Integer.toString(subClassId),Integer.toString(orgId)});

        return cExam;

    }

    /**
     * One exam of a sub class; ExamID is not a key, so repeated inserts give several rows.
     */
    public Cursor getStudentExams(int subClassId,int orgId,int examId){
        db=this.getReadableDatabase();

        String ExamsQuery="SELECT * FROM "+TABLE_EXAM+" WHERE "+SubClassID+" = ? AND "+EXAM_ORGID+"=? AND "+EXAM_ID+" = ? ORDER BY "+EXAM_ID+" DESC ";
        Cursor cExam=db.rawQuery(ExamsQuery ,new String[]{Integer.toString(subClassId),Integer.toString(orgId),Integer.toString(examId)});

        return cExam;

    }


    /**
     * Sorted by Calculative, then SubjectNo, both ascending. Rows (1,2), (0,5) and (1,1) come out
     * as (0,5), (1,1), (1,2).
     */
    public Cursor getStudentExamSubject(int examId, int stdId, int orgId){
        db=this.getReadableDatabase();

        String ExamsQuery="SELECT * FROM "+TABLE_StdDegree+" WHERE "+StdDegree_EXAMID+" = ? AND "+StdDegree_StdID+" = ? AND "+StdDegree_ORGID+"=? ORDER BY "+StdDegree_Calculative+" , "+StdDegree_SubjectNo;
        Cursor cExam=db.rawQuery(ExamsQuery ,new String[]{Integer.toString(examId),Integer.toString(stdId),Integer.toString(orgId)});

        return cExam;

    }


    /**
     * resultId is compared with ResultID, which holds the Exam_ID given to insertStdResult.
     */
    public Cursor getStudentResult(int stdId, int orgId, int resultId){
        db=this.getReadableDatabase();

        String ExamsQuery="SELECT * FROM "+TABLE_STD_RESULT+" WHERE "+RESULT_STUDENT_ID+" = ? AND "+ORG_ID+"=? AND "+ResultID+"=?";
        Cursor cExam=db.rawQuery(ExamsQuery ,new String[]{Integer.toString(stdId),Integer.toString(orgId),Integer.toString(resultId)});

        return cExam;

    }

    /**
     * Every result row of the org across all students.
     */
    public Cursor getStudentResult(int orgId){
        db=this.getReadableDatabase();

        String ExamsQuery="SELECT * FROM "+TABLE_STD_RESULT+" WHERE "+ORG_ID+" = ?";
        Cursor cExam=db.rawQuery(ExamsQuery ,new String[]{Integer.toString(orgId)});

        return cExam;

    }

    /**
     * Registration rows of one student in one org.
     */
    public Cursor getStudentRegisteration(int stdId, int orgId){
        db=this.getReadableDatabase();

        String ExamsQuery="SELECT * FROM "+TABLE_Registeration+" WHERE "+Registeration_StdID+" = ? AND "+Registeration_ORGID+"=?";
        Cursor cExam=db.rawQuery(ExamsQuery ,new String[]{Integer.toString(stdId),Integer.toString(orgId)});

        return cExam;

    }



    /**
     * The INNER JOIN on both std id and org drops registrations whose student is not in the
     * student table. The filter reads the student's current SubClassID, as set by UpdateStudent.
     * Each row carries the registration columns plus student.std_id.
     */
    public Cursor getStudentRegisterationSubClassName(String subClassId, String orgId){
        db=this.getReadableDatabase();

        String ExamsQuery="SELECT "+TABLE_Registeration+".* , "+TABLE_STUDENT+"."+STUDENT_ID+" FROM "+TABLE_Registeration+" INNER JOIN "+TABLE_STUDENT+" ON ("+TABLE_Registeration+"."+Registeration_StdID+" = "+ TABLE_STUDENT+"."+STUDENT_ID+" AND "+TABLE_Registeration+"."+Registeration_ORGID+" = "+ TABLE_STUDENT+"."+ORG_ID+" ) WHERE "+TABLE_STUDENT+"."+STUDENT_STDAY_SubClassID+" = ? AND "+TABLE_STUDENT+"."+ORG_ID+"=?";
        Cursor cExam=db.rawQuery(ExamsQuery ,new String[]{String.valueOf(subClassId),String.valueOf(orgId)});

        return cExam;

    }




    ///////////////////////////////////
    ///////////////////////////////////

    public Cursor getStudentParts(int stdId,int orgId){
        // Parts of one student in due-date order, compared as text.
        db=this.getReadableDatabase();
        String Student="SELECT * FROM "+TABLE_STD_PART+" WHERE "+ PART_STD_ID+" = ? AND "+PART_ORGID+" = ? ORDER BY "+PAR_TDATE+" ";
        Cursor c_StdPart=db.rawQuery(Student,new String[]{String.valueOf(stdId),String.valueOf(orgId)});
        return c_StdPart;

    }

    /**
     * Parts due on that exact date text, across all students and orgs.
     */
    public Cursor getStudentParts(String partDate){
        db=this.getReadableDatabase();
        String Student="SELECT * FROM "+TABLE_STD_PART+" WHERE "+PAR_TDATE+" = ?";
        Cursor c_StdPart=db.rawQuery(Student,new String[]{partDate});
        return c_StdPart;

    }

    /**
     * One row per due date with the summed amounts of all students. Parts "100" and "50" on one
     * date give Total 150. part_value and paid in that row come from one of the group's rows, as
     * SQLite allows for bare columns.
     */
    public Cursor getAllFees(){
        db=this.getReadableDatabase();
        String SQL="SELECT "+ PAR_TDATE+", "+PART_VALUE+", "+PAID+", SUM("+PART_VALUE+") as "+"Total"+" FROM "+TABLE_STD_PART+" GROUP BY "+PAR_TDATE+" ORDER BY "+PAR_TDATE+" ASC";
        Cursor c_StdPart=db.rawQuery(SQL,null);
        return c_StdPart;

    }

    /**
     * FeesValue is TEXT, so SQLite compares the literal 0 as the text '0'; only rows whose value
     * is exactly that text are left out.
     */
    public Cursor getStudentFees(int stdId,int orgId){
        db=this.getReadableDatabase();
        String Student="SELECT * FROM "+TABLE_FEES+" WHERE "+FEES_STD_ID+" = ? AND "+FEES_ORGID+" = ? AND "+FEES_VALUE+" != 0 ";
        Cursor c_Stdfees=db.rawQuery(Student,new String[]{String.valueOf(stdId),Integer.toString(orgId)});
        return c_Stdfees;

    }

    /**
     * Writes the id and password on every account row.
     */
    public void updateAccount(int act, String pass){
        db=this.getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put(ACOUNT_ID,act);
        contentValues.put(ACOUNT_PASSWORD,pass);
        db.update(TABLE_ACCOUNT,contentValues,null,null);
    }



    /**
     * The travel and result flags arrive as strings and go into INTEGER columns, where numeric
     * text is stored as a number.
     */
    public void UpdateStudent(String std_ID,String org_id,int suspended,String TravelSuspended,String HideResult){
        db=this.getWritableDatabase();
        String where = STUDENT_ID+" = ? AND "+ ORG_ID+" = ?";
        String[] W=new String []{std_ID,org_id};
        ContentValues contentValues=new ContentValues();
        contentValues.put(STUDENT_Suspended,suspended);
        contentValues.put(Travel_Suspended,TravelSuspended);
        contentValues.put(Hide_Result,HideResult);
        db.update(TABLE_STUDENT,contentValues,where,W);
    }

    /**
     * Also moves the student to another sub class, which changes what getStudents(String, String)
     * and getStudentRegisterationSubClassName return for it.
     */
    public void UpdateStudent(String std_ID,String subId,String org_id,int suspended,String TravelSuspended,String HideResult,String subClass){
        db=this.getWritableDatabase();
        String where = STUDENT_ID+" = ? AND "+ ORG_ID+" = ?";
        String[] W=new String []{std_ID,org_id};
        ContentValues contentValues=new ContentValues();
        contentValues.put(STUDENT_Suspended,suspended);
        contentValues.put(Travel_Suspended,TravelSuspended);
        contentValues.put(Hide_Result,HideResult);
        contentValues.put(STUDENT_SUBCLASSID,subId);
        contentValues.put(STUDENT_SUB_CLASS,subClass);
        db.update(TABLE_STUDENT,contentValues,where,W);
    }

    /**
     * Changes ClassID and SubClassID only.
     */
    public void UpdateStudent(String std_ID,String classID,String subClassId,String org_id){
        db=this.getWritableDatabase();
        String where = STUDENT_ID+" = ? AND "+ ORG_ID+" = ?";
        String[] W=new String []{std_ID,org_id};
        ContentValues contentValues=new ContentValues();
        contentValues.put("ClassID",classID);
        contentValues.put(STUDENT_SUBCLASSID,subClassId);

        db.update(TABLE_STUDENT,contentValues,where,W);
    }

    /**
     * Changes ClassID only.
     */
    public void UpdateStudent(String std_ID,String classID,String org_id){
        db=this.getWritableDatabase();
        String where = STUDENT_ID+" = ? AND "+ ORG_ID+" = ?";
        String[] W=new String []{std_ID,org_id};
        ContentValues contentValues=new ContentValues();
        contentValues.put("ClassID",classID);

        db.update(TABLE_STUDENT,contentValues,where,W);
    }

    /**
     * Writes acount_id on every account row.
     */
    public void updateAccount(int activtion){
        db=this.getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put(ACOUNT_ID,activtion);
        db.update(TABLE_ACCOUNT,contentValues,null,null);
    }



    /**
     * Writes the activation text on every account row.
     */
    public void updateAccount(String activtion_code) {
        db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(ACOUNT_ACTIVTION, activtion_code);
        db.update(TABLE_ACCOUNT, contentValues, null, null);
    }




    /**
     * Writes id and password on every account row.
     */
    public void UpdateAccountInfo(int activation,String AccountPass){
        db=this.getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put(ACOUNT_ID,activation);
        contentValues.put(ACOUNT_PASSWORD,AccountPass);
        db.update(TABLE_ACCOUNT,contentValues,null,null);
    }

    /**
     * Writes the password on every account row.
     */
    public void UpdateAccountInfo(String AccountPass,int activation){
        db=this.getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put(ACOUNT_PASSWORD,AccountPass);
        db.update(TABLE_ACCOUNT,contentValues,null,null);
    }

    /**
     * Removes all attendance of the student in that org.
     */
    public void DeleteStudentAttendance(int DeleteAttend,String ORGID){

        this.db=this.getWritableDatabase();
        long cursor=db.delete(TABLE_ATTENDANCE ,ATTENDANCE_STDID+"=? AND "+ATTENDANCE_ORGID+"=?",new String[]{Integer.toString(DeleteAttend),ORGID});
    }

    /**
     * Removes attendance for one exact date text.
     */
    public void DeleteStudentAttendanceByDate(int stdID,String orgID,String attendanceDate){

        this.db=this.getWritableDatabase();
        long cursor =db.delete(TABLE_ATTENDANCE ,ATTENDANCE_STDID+"=? AND "+ATTENDANCE_ORGID+"=? AND "+ATTENDANCE_DATE+"=?",new String[]{Integer.toString(stdID),orgID,attendanceDate});
    }

    /**
     * Removes every fee row of the student in that org.
     */
    public void DeleteStudentFees(int FeesIdstd,String ORGID){

        this.db=this.getWritableDatabase();
        long cursor=db.delete(TABLE_FEES ,FEES_STD_ID+"=? AND "+FEES_ORGID+"=?",new String[]{Integer.toString(FeesIdstd),ORGID});
    }



    public void DeleteStudentTransport(int StudentId,String ORGID){

        this.db=this.getWritableDatabase();
        long cursor=db.delete(TABLE_Transport ,Transport_StdID+" =? AND "+Transport_ORGID+" =?",new String[]{Integer.toString(StudentId),ORGID});
    }

    /**
     * Removes every payment part of the student in that org.
     */
    public void DeleteStudentParts(int stdPartId,String ORGID){

        this.db=this.getWritableDatabase();
        long cursor=db.delete(TABLE_STD_PART ,PART_STD_ID+"=? AND "+PART_ORGID+"=?",new String[]{Integer.toString(stdPartId),ORGID});
    }

    /**
     * Only the student row goes; with no foreign keys, the student's rows in other tables remain
     * unless their own delete methods are called.
     */
    public void DeleteStudents(int stdId,String ORGID){

        this.db=this.getWritableDatabase();
        long cursor=db.delete(TABLE_STUDENT,STUDENT_ID+"=? AND "+ORG_ID+"=?",new String[]{Integer.toString(stdId),ORGID});
    }

    /**
     * Removes every daily book entry of the student in that org.
     */
    public void DeleteDailyBook(int daily_StdID,String ORGID){

        this.db=this.getWritableDatabase();
        long cursor=db.delete(TABLE_DAILY_BOOK ,DAILY_BOOK_STDID+" = ? AND "+DAILY_BOOK_ORGID+"=?",new String[]{Integer.toString(daily_StdID),ORGID});
    }


    /**
     * Matches DailyBookID across all students and orgs; true when at least one row went.
     */
    public boolean DeleteDailyBook(int DailyBookIdServer){

        this.db=this.getWritableDatabase();
        int cursor=db.delete(TABLE_DAILY_BOOK ,DailyBookID+" = ?",new String[]{String.valueOf(DailyBookIdServer)});

        return cursor >0;
    }


    /**
     * Same as above but limited to one student in one org.
     */
    public boolean DeleteDailyBook(int DailyBookIdServer, int stdId, String ORGID){

        this.db=this.getWritableDatabase();
        int cursor=db.delete(TABLE_DAILY_BOOK ,DailyBookID+" = ? AND "+DAILY_BOOK_STDID+" = ? AND "+DAILY_BOOK_ORGID+"=?",new String[]{String.valueOf(DailyBookIdServer), String.valueOf(stdId), ORGID});

        return cursor >0;
    }


    /**
     * Removes entries of every student on that date text and returns how many went; 0 when none
     * matched.
     */
    public Integer DeleteDailyBook(String date){
        int deleted=0;

        this.db=this.getWritableDatabase();
        deleted=db.delete(TABLE_DAILY_BOOK ,DAILY_BOOK_DATE+" = ?",new String[]{String.valueOf(date)});
        return deleted;


    }

    //Suggests


    public void insertSuggest(ComplaintModel mComplainter) {
        // Sync is set to 1 whatever the model holds, so a new suggestion is returned by
        // getSuggestsToSync. LOCAL_SUGGEST_ID is assigned by SQLite.
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(SUGGEST_ID, mComplainter.getSuggestId());
        values.put(Year_ID, mComplainter.getYearId());
        values.put(Suggest_Cat, mComplainter.getSuggestCat());
        values.put(Suggest_Type_ID, mComplainter.getSuggestTypeId());
        values.put(Suggest_Date, mComplainter.getSuggestDate());
        values.put(Reg_ID,mComplainter.getRegId());
        values.put(Subject_ID,mComplainter.getSubjectId());
        values.put(Replyed, mComplainter.getReplyed());
        values.put(Suggest_Text,mComplainter.getSuggestText());
        values.put(Reply_Text,mComplainter.getReplyText());
        values.put(Reply_View,mComplainter.getReplyView());
        values.put(Deleted,mComplainter.isDeleted());
        values.put(Sync,1);
        db.insertOrThrow(TABLE_SUGGEST, null, values);
    }

    /**
     * Deleted = 0 hides soft-deleted rows. Rows sort by Reply_View ascending, so 0 comes before 1,
     * then newest Suggest_Date first as text.
     */
    public Cursor getAllSuggests(){
        db=this.getReadableDatabase();
        String Suggests="SELECT * FROM "+TABLE_SUGGEST+" WHERE "+Deleted+" = 0 ORDER BY "+Reply_View+" ,"+Suggest_Date+" DESC";
        Cursor cSuggests=db.rawQuery(Suggests,null);
        return cSuggests;
    }

    /**
     * Filters on Sync only, so soft-deleted rows are included. Order is Reply_View descending,
     * then Replyed ascending, then newest date.
     */
    public Cursor getSuggestsToSync(){

        db=this.getReadableDatabase();
        String Suggests="SELECT * FROM "+TABLE_SUGGEST+" WHERE "+Sync+" = 1 ORDER BY "+Reply_View+" DESC, "+Replyed+", "+Suggest_Date+" DESC";
        Cursor cSuggests=db.rawQuery(Suggests,null);
        return cSuggests;

    }


    /**
     * Matched by local id; the given Is_Sync replaces the flag, so passing 0 takes the row out of
     * getSuggestsToSync.
     */
    public void updateSuggestId(int Is_Sync,String SUGGSET_ID,String local_Suggest_id){

        db=this.getWritableDatabase();
        String where="LOCAL_SUGGEST_ID = ?";

        String[] whereArgs=new String[]{local_Suggest_id};

        ContentValues contentValues=new ContentValues();
        contentValues.put(SUGGEST_ID,SUGGSET_ID);
        contentValues.put(Sync,Is_Sync);

        db.update(TABLE_SUGGEST,contentValues,where,whereArgs);
    }
    /**
     * Rewrites every column of the row with that local id and sets Sync back to 1. Returns the
     * number of rows changed, 0 when the local id is unknown.
     */
    public long updateSuggest(String SUGGSET_ID, String Year,
                              String Category_ID,String type,
                              String StartDate,String Student,
                              String subjectId,String Replay,
                              String Text,String ReplyText,
                              String ViewReply,String SuggestDeleted,
                              String LocalSuggestID  ){

        db=this.getWritableDatabase();

        long updatedLine=0;

        ContentValues contentValues=new ContentValues();
        contentValues.put(SUGGEST_ID,SUGGSET_ID);
        contentValues.put(Year_ID,Year);
        contentValues.put(Suggest_Cat,Category_ID);
        contentValues.put(Suggest_Type_ID,type);
        contentValues.put(Suggest_Date,StartDate);
        contentValues.put(Reg_ID,Student);
        contentValues.put(Subject_ID,subjectId);
        contentValues.put(Replyed,Replay);
        contentValues.put(Suggest_Text,Text);
        contentValues.put(Reply_Text,ReplyText);
        contentValues.put(Reply_View,ViewReply);
        contentValues.put(Deleted,SuggestDeleted);
        contentValues.put(Sync,1);
        updatedLine= db.update(TABLE_SUGGEST,contentValues,"LOCAL_SUGGEST_ID = ? ",new String[]{String.valueOf(LocalSuggestID)});


        return updatedLine;

    }


    /**
     * Matched by Suggest_Id, not the local key; Sync is not touched, so this update alone does not
     * bring the row into getSuggestsToSync.
     */
    public void updateSuggestToReply(String Student,String isReplyed,String Text,String isViewReply,String SugestionID){

        db=this.getWritableDatabase();

        ContentValues contentValues=new ContentValues();

        contentValues.put(Reg_ID,Student);
        contentValues.put(Replyed,isReplyed);
        contentValues.put(Reply_Text,Text);
        contentValues.put(Reply_View,isViewReply);
        db.update(TABLE_SUGGEST,contentValues,SUGGEST_ID+" = ? ",new String[]{String.valueOf(SugestionID)});

    }


    /**
     * Matched by Suggest_Id; changes only Reply_View.
     */
    public void updateReplyView(String ReplyView,String SugestID){

        db=this.getWritableDatabase();

        ContentValues contentValues=new ContentValues();

        contentValues.put(Reply_View,ReplyView);
        db.update(TABLE_SUGGEST,contentValues,SUGGEST_ID+" = ? ",new String[]{String.valueOf(SugestID)});

    }

    /**
     * Hard delete by local id; unlike updateDeletedFiled, nothing is left for getSuggestsToSync.
     */
    public void deleteSuggest( String localSuggestID) {
        this.db = this.getWritableDatabase();
        db.execSQL("delete from " + TABLE_SUGGEST + " where LOCAL_SUGGEST_ID = ?", new Object[]{String.valueOf(localSuggestID)});
    }

    /**
     * Soft delete: Deleted 1 hides the row from getAllSuggests, and Sync 1 keeps it in
     * getSuggestsToSync. Returns the number of rows changed.
     */
    public long updateDeletedFiled(String localSuggestID){

        db=this.getWritableDatabase();

        long updatedLine=0;

        ContentValues contentValues=new ContentValues();

        contentValues.put(Deleted,"1");
        contentValues.put(Sync,"1");
        updatedLine= db.update(TABLE_SUGGEST,contentValues,"LOCAL_SUGGEST_ID = ? ",new String[]{String.valueOf(localSuggestID)});


        return updatedLine;

    }

    /**
     * Removes every suggestion whose Reg_ID equals the given value.
     */
    public void deleteStudentSuggest( String RegID) {
        this.db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_SUGGEST + " where " + Reg_ID + " = ?", new Object[]{String.valueOf(RegID)});
    }

    /**
     * DISTINCT applies to the whole (subject, staff) pair; the parentheses only group. A subject
     * taught by two staff names gives two rows.
     */
    public Cursor getSubjectDate(String subClassId){

        db=this.getReadableDatabase();
        String s_Subjectname="SELECT DISTINCT("+SUBJECTNAME+"), "+STAFFNAME+" FROM "+TABLE_STADY+" where "+STUDENT_STDAY_SubClassID+ " = ?";
        Cursor teachers=db.rawQuery(s_Subjectname,new String[]{String.valueOf(subClassId)});
        return teachers;
    }

    // suggest type
    public void insertSuggestType(String suggest_type_name,int suggest_type_id,int suspened) {
        // SuggestTypeID is the primary key, so inserting an existing id throws through
        // insertOrThrow.
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SuggestTypeID,suggest_type_id);
        values.put(Suspended,suspened);
        values.put(suggestTypeName,suggest_type_name);
        db.insertOrThrow(SUGGEST_TYPE, null, values);
    }

    /**
     * Can rewrite the key itself; SQLiteDatabase.update throws a constraint exception if the new
     * id belongs to another row.
     */
    public void updateSuggestType(String suggest_type_name,int suggest_type_id,int suspened,String where_id) {
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SuggestTypeID,suggest_type_id);
        values.put(Suspended,suspened);
        values.put(suggestTypeName,suggest_type_name);
        db.update(SUGGEST_TYPE, values, SuggestTypeID+ " = ? ", new String[]{String.valueOf(where_id)});
    }

    /**
     * Every suggestion type, suspended or not.
     */
    public Cursor getAllSuggestTypes(){
        db=this.getReadableDatabase();
        String suggest="SELECT * FROM "+SUGGEST_TYPE;
        Cursor cSuggest=db.rawQuery(suggest,null);
        return  cSuggest;
    }

    /**
     * Matches std_id in any org, so several RegID rows can come back.
     */
    public Cursor getRegID(String stdID){
        db=this.getReadableDatabase();
        String RegID="SELECT "+REGID+" FROM "+TABLE_STUDENT+" WHERE "+STUDENT_ID+" = ?";
        Cursor regID=db.rawQuery(RegID,new String[]{String.valueOf(stdID)});
        return regID;
    }


    /**
     * DISTINCT covers the (SubjectName, Degree) pair across all students, so one subject with two
     * different degrees yields two rows.
     */
    public Cursor getStudentDegree(){
        db=this.getReadableDatabase();
        String std_swql="SELECT DISTINCT("+DailyBookSubject+") , "+DAILY_Degree+" FROM "+TABLE_DAILY_BOOK;
        Cursor std_delails=db.rawQuery(std_swql,null);
        return std_delails;
    }

    /**
     * Sums Degree over all daily book rows; SQLite returns NULL when there are no rows.
     */
    public Cursor getSumDegree(){
        db=this.getReadableDatabase();
        String Sum = "SELECT sum("+DAILY_Degree+") FROM "+TABLE_DAILY_BOOK;
        Cursor cSum=db.rawQuery(Sum,null);
        return cSum;
    }

    /**
     * Average degree times ten. Degrees 7 and 9 give 8, reported as 80. NULL when the table is
     * empty.
     */
    public Cursor getDegreeAvg (){
        db= this.getReadableDatabase();
        String Avg = "SELECT avg("+DAILY_Degree+")*10 FROM "+TABLE_DAILY_BOOK;
        Cursor cAvg=db.rawQuery(Avg,null);
        return cAvg;
    }


    /**
     * PUtil supplies the timestamp, org id and entity id. Sync 1 makes the row visible to
     * getCatchLog. insertOrThrow raises SQLException on failure.
     */
    public void insertCatchLog(String errorClass, String errorCode, String errorDescription) {
        db = this.getWritableDatabase();
        PUtil ObjPUtil=new PUtil(context);
        ContentValues values = new ContentValues();
        values.put(CatchLogDate, ObjPUtil.getCurrentTimeStamp());
        values.put(ErrorClass,errorClass);
        values.put(ErrorCode,errorCode);
        values.put(ErrorDesc,errorDescription);
        values.put(AppName,"GUARDIAN_APP");
        values.put(OrgID,ObjPUtil.getOrgId());
        values.put(EntityID,ObjPUtil.getEntityId());
        values.put(LogSync,1);


        db.insertOrThrow(CatchLogTable, null, values);
        Log.i(TAG, "insertCatchLog: inserts new row");
    }
    // for sync
    public Cursor getCatchLog(){
        // Rows still marked 1, in table order; the caller closes the cursor.
        db=this.getReadableDatabase();
        Cursor  LogCursor=db.rawQuery("SELECT * FROM  "+CatchLogTable+" WHERE "+LogSync+" = 1",null);
        return LogCursor;
    }
    /**
     * Removes one log row by CatchLogID; the text argument is compared with the INTEGER key, and
     * SQLite converts numeric text first.
     */
    public void deleteCatchLogRow(String Identifier) {
        this.db=this.getWritableDatabase();
        String sql="DELETE FROM "+CatchLogTable+" WHERE "+CatchLogID+" = ?";
        db.execSQL(sql, new Object[]{String.valueOf(Identifier)});
    }

    /**
     * Keeps a type-15 message whose details could not be fetched, as
     * "MessageType,OrgID,StudentID,MessageID", with Done "0" until RecallingMessages applies it.
     */
    public void insertFirebaseMessage(String MessageType, String OrgID, String StudentID, String MessageID) {
        // Uses insert, so a failed write returns -1 and is not reported to the caller.
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FireBaseMessageID, MessageType + "," + OrgID + "," + StudentID + "," + MessageID);
        values.put(FireBaseMessages_ReceivedDate, new PUtil(context).getCurrentTimeStamp());
        values.put(FireBaseMessages_Done, "0");
        db.insert(TABLE_FireBaseMessages, null, values);
    }

    /**
     * Done is TEXT, so the match is against the string "0".
     */
    public Cursor getWaitingFirebaseMessages() {
        db = this.getReadableDatabase();
        return db.rawQuery("SELECT * FROM " + TABLE_FireBaseMessages + " WHERE " + FireBaseMessages_Done + " = ?", new String[]{"0"});
    }

    /**
     * Rebuilds the key in insertFirebaseMessage's exact format, so arguments "15", "3", "42", "7"
     * match the MessageID "15,3,42,7". Every row with that key is set to "1"; no method here
     * deletes these rows.
     */
    public void setFirebaseMessageDone(String MessageType, String OrgID, String StudentID, String MessageID) {
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FireBaseMessages_Done, "1");
        db.update(TABLE_FireBaseMessages, values, FireBaseMessageID + " = ?", new String[]{MessageType + "," + OrgID + "," + StudentID + "," + MessageID});
    }


    // Recreates the data tables and schedules a fresh download for every stored student
    public void refreshData(SQLiteDatabase db){
        // Drop then create, on the given handle, so this works inside onUpgrade; account, student,
        // suggest_type and firebaseMessages keep their rows.
        ClearTables(db);
        CreateTables(db);

        // Rebuilt here so only the students read below are scheduled.
        students = new ArrayList<>();
        Cursor c_students = getStudents(db);
        // A null cursor matches neither branch and nothing is scheduled.
        if (c_students != null && c_students.getCount() == 0) {
            c_students.close();
        } else if (c_students!= null && c_students.getCount() > 0) {

            // Safe because the count is above zero; the do-while then visits every row once.
            c_students.moveToFirst();

            do {
                // These columns all exist in the student schema, so getColumnIndex does not return
                // -1 here.
                int stdID = c_students.getInt(c_students.getColumnIndex(STUDENT_ID));
                String std_no = c_students.getString(c_students.getColumnIndex(STUDENT_NO));
                int org_ID = c_students.getInt(c_students.getColumnIndex(ORG_ID));
                String std_Name = c_students.getString(c_students.getColumnIndex(STUDENT_NAME));
                String std_Class = c_students.getString(c_students.getColumnIndex(STUDENT_CLASS));
                String std_Subclass = c_students.getString(c_students.getColumnIndex(STUDENT_SUB_CLASS));
                int SUBClassID  = c_students.getInt(c_students.getColumnIndex(STUDENT_SUBCLASSID));
                int GardID  = c_students.getInt(c_students.getColumnIndex(GARDID));
                String dbName = c_students.getString(c_students.getColumnIndex(DBNAME));
                String RegID = c_students.getString(c_students.getColumnIndex(REGID));

                // Only these columns are carried over; suspension and result flags are not read.
                Student student = new Student(stdID, org_ID, std_Name, std_no, std_Class, std_Subclass, dbName, GardID, SUBClassID, RegID);
                Log.i(TAG, "refreshData: Student -> "+student.getStudent_no());

                students.add(student);


            } while (c_students.moveToNext());
            // Closed before scheduling, since only the students list is used from here on.
            c_students.close();

            // Incremented before each use, so student i gets job id 1073 + i; three students get
            // 1073, 1074 and 1075.
            int reqcode = 1072 ;

            for (int i = 0; i <students.size() ; i++) {

                String StringModuleID;


                // The same nine-entry module string goes to every student.
                StringModuleID="1,1,1,1,1,1,1,1,1" ;

                reqcode = reqcode +1 ;


                // From API 24 the download is a scheduled job; below that the service is started
                // at once.
                if (Build.VERSION.SDK_INT >= 24) {

                    ComponentName serviceName = new ComponentName(context,
                            MyJobSchedulerStudentUpdate.class);
                    PersistableBundle bundle = new PersistableBundle();
                    bundle.putString("db_name", String.valueOf(students.get(i).getDbName()));
                    bundle.putString("org_ID",String.valueOf( students.get(i).getOrg_ID()));
                    bundle.putString("reg_id", String.valueOf(students.get(i).getRegID()));
                    bundle.putString("GaurdianID", String.valueOf(students.get(i).getGardID()));
                    bundle.putString("std_id", String.valueOf(students.get(i).getStudent_id()));
                    bundle.putString("SubClassID", String.valueOf(students.get(i).getSubClassID()));
                    bundle.putString("GetModules", StringModuleID);
                    // Scheduling with an id that already has a pending job replaces that job, so a
                    // second refresh does not double the work for the same index.
                    JobInfo.Builder builder = new JobInfo.Builder(reqcode, serviceName);
                    // NETWORK_TYPE_ANY keeps the job waiting until some network is connected.
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    builder.setExtras(bundle);
                    jobInfo = builder.build();
                    // Fetched on each pass and kept in the field together with jobInfo.
                    jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(jobInfo);

                    Log.i(TAG, "refreshData: Job ID  -> "+reqcode);
                } else {
                    // The extras use the same keys and string values as the job bundle, so the
                    // service reads the same names.
                    Intent intent = new Intent(context, DownloadStudentData.class);
                    intent.putExtra("db_name", String.valueOf(students.get(i).getDbName()));
                    intent.putExtra("org_ID",String.valueOf( students.get(i).getOrg_ID()));
                    intent.putExtra("reg_id", String.valueOf(students.get(i).getRegID()));
                    intent.putExtra("GaurdianID", String.valueOf(students.get(i).getGardID()));
                    intent.putExtra("std_id", String.valueOf(students.get(i).getStudent_id()));
                    intent.putExtra("SubClassID", String.valueOf(students.get(i).getSubClassID()));
                    intent.putExtra("GetModules", StringModuleID);
                    // Started at once with no network condition, unlike the job path.
                    context.startService(intent);
                    Log.i(TAG, "refreshData: Intent  -> "+students.get(i).getStudent_id());

                }


            }



        }



    }



}
