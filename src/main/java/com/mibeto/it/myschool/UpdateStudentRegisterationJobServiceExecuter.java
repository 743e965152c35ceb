/*
 * Keeps one student's local registration data in step with the server, run as a background task.
 * doInBackground calls UpdateRegisteration, which queues a Volley POST keyed by a message ID. Its
 * response callback decodes the student record and updates or clears local tables, depending on
 * suspension and on how the stored class and sub-class compare with the new ones. It then
 * schedules a data download through JobScheduler on Android N and up, or through a started service
 * below that. When the student is not stored locally, AddStudent fetches it through a second
 * request, reinserts it, sends the stored account password through ChangePass and schedules a full
 * download. Each failure is logged with a per-method code into DbManager's catch log.
 */
package com.mibeto.it.myschool;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mibeto.it.myschool.Services.DownloadStudentData;
import com.mibeto.it.myschool.Services.MyJobSchedulerStudentUpdate;
import com.mibeto.it.myschool.Util.Notification;
import com.mibeto.it.myschool.Util.School;
import com.mibeto.it.myschool.data.network.MySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String result only says whether the request was queued, so the actual database work happens
 * later inside the Volley response callbacks. Use the six-argument constructor for a real update,
 * because the message, organisation, sub-class and student IDs, the School helper and PASSWORD are
 * set only there.
 */
public class UpdateStudentRegisterationJobServiceExecuter extends AsyncTask<Void, Void, String> {
    Context context;
    /**
     * Hold the most recently built and scheduled job. Every schedule path overwrites them, so they
     * never refer to more than the last student job queued by this instance.
     */
    private JobScheduler jobScheduler;
    private JobInfo jobInfo;
    /**
     * Name of the preferences file that getTokent reads the registration token from, under the
     * REG_TOKEN key.
     */
    private static final String PREF_NAME = "MySchoolapp";
    private static final String REG_TOKEN = "REG_TOKEN";
    private static final String REG_UPDATED = "UPDATED";
    /**
     * PRIVATE_MODE is 0, the value of Context.MODE_PRIVATE. pref and editor are shared fields,
     * reassigned by getTokent and by SaveStudentPosition's worker thread.
     */
    SharedPreferences pref; int PRIVATE_MODE = 0;
    SharedPreferences.Editor editor;
    /**
     * Set only by the six-argument constructor. SubClassID is the caller's sub-class, and
     * UpdateRegisteration compares it against the stored one; it is not taken from the server
     * reply.
     */
    String MessageType,org_ID,SubClassID,StudentID,MessagID;
     /**
      * Static, so it holds the code of the last caught failure across all instances. Each handler
      * sets its own code from CE01 to CE09 before writing the catch log.
      */
     static  String ErrorCode = "CE00";
    /**
     * Password column of the first account row, read once in the constructor and later sent by
     * ChangePass. It stays null when no account row exists.
     */
    String PASSWORD;
    /**
     * Separate preferences file used only by SaveStudentPosition, under the KEY_POS key.
     */
    private static final String PREF_NAME2 = "myschool";
    /**
     * Created only in the six-argument constructor; AddStudent uses it to look up the school name
     * after inserting a student.
     */
    School school;
    public static final String KEY_POS = "StdPos";
    static final String TAG = "UpdateStudentRegistrationJobServiceExecuter";
    /**
     * Stores only the context. None of the IDs, the School helper or PASSWORD are set by this
     * constructor.
     */
    public UpdateStudentRegisterationJobServiceExecuter(Context context) {
try {

    this.context = context;
}catch (Exception  e){
    Log.i(TAG, "UpdateStudentRegisterationJobServiceExecuter: "+e.getMessage());
    ErrorCode="CE02";
    DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());

}

    }
    /**
     * Copies the identifiers the update needs, then loads the account password so that a later
     * AddStudent can pass it on. Any failure is logged as CE01, leaving whatever fields were
     * already assigned.
     */
    public UpdateStudentRegisterationJobServiceExecuter(Context context,String MessageType,String org_ID,String SubClassID,String StudentID,String MessagID) {
        try{

            this.context = context;

            this.MessageType = MessageType;
            this. org_ID = org_ID;
            this. SubClassID=SubClassID;
            this.StudentID= StudentID;
            this.MessagID= MessagID;
            this.org_ID=org_ID;
            school= new School(this.context);
            // Only the first account row is used; an empty or null cursor leaves PASSWORD null.
            Cursor cursor = DbManager.getInstance(context).getAccount();
            if (cursor != null && cursor.getCount() >0)
            {
                cursor.moveToFirst();
                PASSWORD = cursor.getString(cursor.getColumnIndex("password"));
            }
            // Closed whether or not a row was read, so the account cursor is released on both
            // paths.
            if (cursor != null) cursor.close();

        }catch (Exception  e){
            Log.i(TAG, "UpdateStudentRegisterationJobServiceExecuter: "+e.getMessage());

            ErrorCode="CE01";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }

    }


    @Override
    protected String doInBackground(Void... voids) {
        try {
            UpdateRegisteration(org_ID,MessagID,StudentID,SubClassID);
            // "ok" means the request was handed to the queue, or skipped because the device is
            // offline, not that the registration was updated. "" is returned only when an
            // exception escapes UpdateRegisteration.
            return "ok";
        }catch (Exception  e){
            Log.i(TAG, "doInBackground: "+e.getMessage());
            ErrorCode="CE03";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
        return "";
    }
    /**
     * Fetches the message details for MessagID and reconciles the local student with them. OrgID,
     * StdID and SubClassID come from the caller. Parsing, the suspension check, the class
     * comparison, local deletes and the download scheduling all happen inside the response
     * listener, whose failures are logged as CE04.
     */
    public void UpdateRegisteration(final String OrgID, final String MessagID, final String StdID, final String SubClassID) {
        try {

                // Offline, the method returns without queuing anything and without any retry, so
                // the caller must run it again to update.
                if (checkNetworkConnection()) {
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://app.school-portal.example/getMessageDetails.php",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        // The reply is expected to carry ErrorCode and a
                                        // ServerResponse object. Any other ErrorCode than "0000"
                                        // leaves the local data untouched.
                                        JSONObject server_response = new JSONObject(response);

                                            if (server_response.getString("ErrorCode").equals("0000")) {

                                                // MessageDetails arrives as a JSON-encoded string
                                                // inside the JSON reply rather than as a nested
                                                // object, so it is parsed a second time below.
                                                String ServerResponse = server_response.getJSONObject("ServerResponse").getString("MessageDetails");
                                                // Removes every backslash before the second parse.
                                                // For example, the text {\"StdID\":\"5\"} becomes
                                                // {"StdID":"5"}, which JSONObject can read. A
                                                // backslash inside a real value would be dropped
                                                // too.
                                                ServerResponse=ServerResponse.replaceAll("\\\\", "");
                                                JSONObject UserResult = new JSONObject(ServerResponse);
                                                String RegStatus=UserResult.getString("RegStatus");

                                                    String ServerStdID = UserResult.getString("StdID");
                                                    String StdNo = UserResult.getString("StdNo");
                                                    String GuardianID = UserResult.getString("GaurdianID");
                                                    // Text fields such as names, gender, class and
                                                    // region are Base64 in the reply and decoded as
                                                    // UTF-8. IDs, phone, fees and flags are read as
                                                    // plain strings.
                                                    byte[] strVal = Base64.decode(UserResult.getString("StdName"),Base64.DEFAULT);
                                                    String StdName = new String(strVal, "UTF-8");

                                                    byte[] schoolName = Base64.decode(UserResult.getString("SchoolName"),Base64.DEFAULT);
                                                    String SchoolName = new String(schoolName, "UTF-8");

                                                    byte[] SubClassName = Base64.decode(UserResult.getString("SubClassName"),Base64.DEFAULT);
                                                    String subClassName = new String(SubClassName, "UTF-8");

                                                    byte[] Gender = Base64.decode(UserResult.getString("Gender"),Base64.DEFAULT);
                                                    String Gender_value = new String(Gender, "UTF-8");

                                                    String StudentBirthday = UserResult.getString("BirthDate");
                                                    byte[] ClassName = Base64.decode(UserResult.getString("ClassName"),Base64.DEFAULT);
                                                    String className = new String(ClassName, "UTF-8");
                                                    String GaurdianPhone = UserResult.getString("GaurdianPhone");

                                                    byte[] GuardianJob = Base64.decode(UserResult.getString("GaurdianJob"),Base64.DEFAULT);
                                                    String GuardianJob_value = new String(GuardianJob, "UTF-8");

                                                    byte[] KinShip = Base64.decode(UserResult.getString("KinShip"),Base64.DEFAULT);
                                                    String KinShip_value = new String(KinShip, "UTF-8");
                                                    byte[] RegionName = Base64.decode(UserResult.getString("RegionName"),Base64.DEFAULT);
                                                    String RegionName_value = new String(RegionName, "UTF-8");
                                                    String TransportID = UserResult.getString("TransportID");
                                                    String OneWayFees = UserResult.getString("OneWayFees");
                                                    String TwoWayFees = UserResult.getString("TwoWayFees");
                                                    String UniformCount = UserResult.getString("UniformCount");
                                                    String UniformFeesValue = UserResult.getString("UniformFeesValue");
                                                    String AdmissionEnded = UserResult.getString("AdmissionEnded");
                                                    String RegistrationEnded = UserResult.getString("RegistrationEnded");
                                                    String Suspended = UserResult.getString("Suspended");
                                                    String TravelSuspended = UserResult.getString("TravelSuspended");
                                                    String HideResult = UserResult.getString("HideResult");
                                                    // Holds the server's ClassID, not a registration
                                                    // flag; the branches below compare it against the
                                                    // stored ClassID.
                                                    String Registered = UserResult.getString("ClassID");
                                                    String Init="";
                                                    // Picks the prefix used in every notification text
                                                    // from the decoded gender. An unrecognised gender
                                                    // falls back to the same prefix as the first case.
                                                    if(Gender_value.trim().equals("ذكر")){
                                                        Init=" الطالب "+StdName;
                                                    }else if(Gender_value.trim().equals("انثى")){
                                                        Init=" الطالبة "+StdName;
                                                    }else {
                                                        Init=" الطالب "+StdName;
                                                    }
                                                    // Suspended is "1": only the suspension,
                                                    // travel-suspension and hide-result values are
                                                    // written, then the user is notified. No tables are
                                                    // cleared and no download is scheduled.
                                                    if(Suspended.equals("1")) {

                                                        // Integer.parseInt fails on a non-numeric Suspended,
                                                        // and the outer catch then logs CE04 with no local
                                                        // change.
                                                        DbManager.getInstance(context).UpdateStudent(StdID, OrgID, Integer.parseInt(Suspended), TravelSuspended, HideResult);

                                                        Notification notification = new Notification(context);
                                                        notification.DisplasyNotification("التسجيل - " + SchoolName, "عفواً تسجيل "+Init +" موقوف ");

                                                    }
                                                    // Reconciliation runs only for an active student
                                                    // ("0") and a non-zero organisation. Any other
                                                    // Suspended value, or OrgID "0", ends the callback
                                                    // without changes.
                                                    if((Suspended.equals("0"))&&(!OrgID.equals("0"))) {

                                                        // StdID and OrgID are the caller's values, parsed as
                                                        // ints. A non-numeric value throws here and is
                                                        // logged as CE04.
                                                        Cursor cursor = DbManager.getInstance(context).getStudents(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                                        if ((cursor != null) && (cursor.getCount() > 0)) {

                                                            cursor.moveToFirst();
                                                            // Stored values to compare against. db_name and
                                                            // reg_id are also passed to the download job so that
                                                            // it reads from the right school database.
                                                            int sub_class_id = cursor.getInt(cursor.getColumnIndex("SubClassID"));
                                                            String reg_id = cursor.getString(cursor.getColumnIndex("RegID"));
                                                            String db_name = cursor.getString(cursor.getColumnIndex("DbName"));
                                                            String ClassID = cursor.getString(cursor.getColumnIndex("ClassID"));
                                                            // Closed before the branches, since only the four
                                                            // values read above are needed from it.
                                                            cursor.close();

                                                            // Compare the stored class and sub-class with the server's to decide what to refresh
                                                            if ((SubClassID.equals(String.valueOf(sub_class_id))) && (Registered.equals(String.valueOf(ClassID)))) {
                                                                // Both sub-class and class match, so only the flags
                                                                // change. Registration rows are cleared and a
                                                                // download is scheduled to refill them.
                                                                DbManager.getInstance(context).UpdateStudent(StdID, OrgID, Integer.parseInt(Suspended), TravelSuspended, HideResult);
                                                                // Deletes by the server's StdID, while the update
                                                                // above uses the caller's StdID; both are expected
                                                                // to name the same student.
                                                                DbManager.getInstance(context).DeleteStudentRegisteration(Integer.parseInt(ServerStdID), Integer.valueOf(OrgID));
                                                                // JobScheduler path for Android N and up; older
                                                                // versions start DownloadStudentData directly with
                                                                // the same extras.
                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                    ComponentName componentName = new ComponentName(context, MyJobSchedulerStudentUpdate.class);

                                                                    PersistableBundle bundle = new PersistableBundle();
                                                                    bundle.putString("db_name", db_name);
                                                                    bundle.putString("org_ID", OrgID);
                                                                    bundle.putString("reg_id", reg_id);
                                                                    bundle.putString("GaurdianID", GuardianID);
                                                                    bundle.putString("std_id", StdID);
                                                                    bundle.putString("SubClassID", SubClassID);
                                                                    // The four schedule branches differ only in this
                                                                    // GetModules flag string and in which local tables
                                                                    // were deleted before it.
                                                                    bundle.putString("GetModules", "0,0,0,0,1,0,0,0");

                                                                    // The job id is derived from the student id, for
                                                                    // example StdID "37" gives 2011 + 37 = 2048. All
                                                                    // paths in this class use the same formula, so
                                                                    // scheduling again for one student replaces its
                                                                    // pending job instead of adding a second one.
                                                                    JobInfo.Builder builder = new JobInfo.Builder(2011 + Integer.parseInt(StdID), componentName);
                                                                    // 1 is JobInfo.NETWORK_TYPE_ANY, so the job waits
                                                                    // until some network is available.
                                                                    builder.setRequiredNetworkType(1);
                                                                    builder.setExtras(bundle);
                                                                    jobInfo = builder.build();
                                                                    // JOB_SCHEDULER_SERVICE is Context's static
                                                                    // constant, read here through the instance.
                                                                    jobScheduler = (JobScheduler) context.getSystemService(context.JOB_SCHEDULER_SERVICE);
                                                                    jobScheduler.schedule(jobInfo);


                                                                } else {

                                                                    Intent intent = new Intent(context, DownloadStudentData.class);
                                                                    intent.putExtra("db_name", db_name);
                                                                    intent.putExtra("org_ID", OrgID);
                                                                    intent.putExtra("reg_id", reg_id);
                                                                    intent.putExtra("GaurdianID", GuardianID);
                                                                    intent.putExtra("std_id", StdID);
                                                                    intent.putExtra("SubClassID", SubClassID);
                                                                    intent.putExtra("GetModules", "0,0,0,0,1,0,0,0");
                                                                    // The pre-N path starts the service at once, with no
                                                                    // network constraint; the job path waits for
                                                                    // connectivity.
                                                                    context.startService(intent);
                                                                }

                                                                // Sent after the download has only been scheduled,
                                                                // so the notification appears before the refreshed
                                                                // data arrives.
                                                                Notification notification = new Notification(context);
                                                                notification.DisplasyNotification("التسجيل - " + SchoolName, "تم تحديث بيانات تسجيل " + Init);
                                                            } else if ((!SubClassID.equals(String.valueOf(sub_class_id))) && (!Registered.equals(String.valueOf(ClassID)))) {

                                                                // Both class and sub-class differ: the
                                                                // seven-argument UpdateStudent also stores the new
                                                                // SubClassID and its decoded name.
                                                                DbManager.getInstance(context).UpdateStudent(StdID, SubClassID, OrgID, Integer.parseInt(Suspended), TravelSuspended, HideResult, subClassName);
                                                                DbManager.getInstance(context).DeleteStudentRegisteration(Integer.parseInt(ServerStdID), Integer.valueOf(OrgID));
                                                                // Clears daily-book rows for the student and study
                                                                // rows for the old sub-class, while sub_class_id is
                                                                // still the stored value. Exam-subject rows are
                                                                // cleared too because the class changed.
                                                                DbManager.getInstance(context).DeleteDailyBook(Integer.parseInt(ServerStdID), OrgID);
                                                                DbManager.getInstance(context).DeleteStudentStudy(sub_class_id, OrgID);
                                                                DbManager.getInstance(context).DeleteStudentExamSubject(StdID, OrgID);

                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                    ComponentName componentName = new ComponentName(context, MyJobSchedulerStudentUpdate.class);

                                                                    PersistableBundle bundle = new PersistableBundle();
                                                                    bundle.putString("db_name", db_name);
                                                                    bundle.putString("org_ID", OrgID);
                                                                    bundle.putString("reg_id", reg_id);
                                                                    bundle.putString("GaurdianID", GuardianID);
                                                                    bundle.putString("std_id", StdID);
                                                                    bundle.putString("SubClassID", SubClassID);
                                                                    // Same flag string as the branch where only the
                                                                    // class differs, matching the same set of deletions.
                                                                    bundle.putString("GetModules", "0,1,1,0,1,0,0,1");

                                                                    JobInfo.Builder builder = new JobInfo.Builder(2011 + Integer.parseInt(StdID), componentName);
                                                                    builder.setRequiredNetworkType(1);
                                                                    builder.setExtras(bundle);
                                                                    jobInfo = builder.build();
                                                                    jobScheduler = (JobScheduler) context.getSystemService(context.JOB_SCHEDULER_SERVICE);
                                                                    jobScheduler.schedule(jobInfo);


                                                                } else {

                                                                    Intent intent = new Intent(context, DownloadStudentData.class);

                                                                    intent.putExtra("db_name", db_name);
                                                                    intent.putExtra("org_ID", OrgID);
                                                                    intent.putExtra("reg_id", reg_id);
                                                                    intent.putExtra("GaurdianID", GuardianID);
                                                                    intent.putExtra("std_id", StdID);
                                                                    intent.putExtra("SubClassID", SubClassID);
                                                                    intent.putExtra("GetModules", "0,1,1,0,1,0,0,1");
                                                                    context.startService(intent);
                                                                }

                                                                Notification notification = new Notification(context);
                                                                // className is the server's class name, decoded
                                                                // above.
                                                                notification.DisplasyNotification("التسجيل - " + SchoolName, "تم نقل " + Init + " من " + className);


                                                            } else if ((!SubClassID.equals(String.valueOf(sub_class_id))) && (Registered.equals(String.valueOf(ClassID)))) {

                                                                // Sub-class changed inside the same class: the same
                                                                // deletions as a full move except exam subjects,
                                                                // which are kept.
                                                                DbManager.getInstance(context).UpdateStudent(StdID, SubClassID, OrgID, Integer.parseInt(Suspended), TravelSuspended, HideResult, subClassName);
                                                                DbManager.getInstance(context).DeleteStudentRegisteration(Integer.parseInt(ServerStdID), Integer.valueOf(OrgID));
                                                                DbManager.getInstance(context).DeleteDailyBook(Integer.parseInt(ServerStdID), OrgID);
                                                                DbManager.getInstance(context).DeleteStudentStudy(sub_class_id, OrgID);
                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                    ComponentName componentName = new ComponentName(context, MyJobSchedulerStudentUpdate.class);

                                                                    PersistableBundle bundle = new PersistableBundle();
                                                                    bundle.putString("db_name", db_name);
                                                                    bundle.putString("org_ID", OrgID);
                                                                    bundle.putString("reg_id", reg_id);
                                                                    bundle.putString("GaurdianID", GuardianID);
                                                                    bundle.putString("std_id", StdID);
                                                                    bundle.putString("SubClassID", SubClassID);
                                                                    // Differs from the full-move string in one flag,
                                                                    // matching the exam-subject rows that were kept.
                                                                    bundle.putString("GetModules", "0,1,0,0,1,0,0,1");

                                                                    JobInfo.Builder builder = new JobInfo.Builder(2011 + Integer.parseInt(StdID), componentName);
                                                                    builder.setRequiredNetworkType(1);
                                                                    builder.setExtras(bundle);
                                                                    jobInfo = builder.build();
                                                                    jobScheduler = (JobScheduler) context.getSystemService(context.JOB_SCHEDULER_SERVICE);
                                                                    jobScheduler.schedule(jobInfo);


                                                                } else {

                                                                    Intent intent = new Intent(context, DownloadStudentData.class);
                                                                    intent.putExtra("db_name", db_name);
                                                                    intent.putExtra("org_ID", OrgID);
                                                                    intent.putExtra("reg_id", reg_id);
                                                                    intent.putExtra("GaurdianID", GuardianID);
                                                                    intent.putExtra("std_id", StdID);
                                                                    intent.putExtra("SubClassID", SubClassID);
                                                                    intent.putExtra("GetModules", "0,1,0,0,1,0,0,1");
                                                                    context.startService(intent);
                                                                }

                                                                Notification notification = new Notification(context);
                                                                notification.DisplasyNotification("التسجيل - " + SchoolName, "تم نقل " + Init + " من " + className);


                                                            } else if ((SubClassID.equals(String.valueOf(sub_class_id))) && (!Registered.equals(String.valueOf(ClassID)))) {

                                                                // Class changed but sub-class matches: handled
                                                                // exactly like a change of both, including the
                                                                // exam-subject delete and the same GetModules
                                                                // string.
                                                                DbManager.getInstance(context).UpdateStudent(StdID, SubClassID, OrgID, Integer.parseInt(Suspended), TravelSuspended, HideResult, subClassName);
                                                                DbManager.getInstance(context).DeleteStudentRegisteration(Integer.parseInt(ServerStdID), Integer.valueOf(OrgID));
                                                                DbManager.getInstance(context).DeleteDailyBook(Integer.parseInt(ServerStdID), OrgID);
                                                                DbManager.getInstance(context).DeleteStudentStudy(sub_class_id, OrgID);
                                                                DbManager.getInstance(context).DeleteStudentExamSubject(StdID, OrgID);

                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                    ComponentName componentName = new ComponentName(context, MyJobSchedulerStudentUpdate.class);

                                                                    PersistableBundle bundle = new PersistableBundle();
                                                                    bundle.putString("db_name", db_name);
                                                                    bundle.putString("org_ID", OrgID);
                                                                    bundle.putString("reg_id", reg_id);
                                                                    bundle.putString("GaurdianID", GuardianID);
                                                                    bundle.putString("std_id", StdID);
                                                                    bundle.putString("SubClassID", SubClassID);
                                                                    bundle.putString("GetModules", "0,1,1,0,1,0,0,1");

                                                                    JobInfo.Builder builder = new JobInfo.Builder(2011 + Integer.parseInt(StdID), componentName);
                                                                    builder.setRequiredNetworkType(1);
                                                                    builder.setExtras(bundle);
                                                                    jobInfo = builder.build();
                                                                    jobScheduler = (JobScheduler) context.getSystemService(context.JOB_SCHEDULER_SERVICE);
                                                                    jobScheduler.schedule(jobInfo);


                                                                } else {

                                                                    Intent intent = new Intent(context, DownloadStudentData.class);
                                                                    intent.putExtra("db_name", db_name);
                                                                    intent.putExtra("org_ID", OrgID);
                                                                    intent.putExtra("reg_id", reg_id);
                                                                    intent.putExtra("GaurdianID", GuardianID);
                                                                    intent.putExtra("std_id", StdID);
                                                                    intent.putExtra("SubClassID", SubClassID);
                                                                    intent.putExtra("GetModules", "0,1,1,0,1,0,0,1");
                                                                    context.startService(intent);
                                                                }

                                                                Notification notification = new Notification(context);
                                                                notification.DisplasyNotification("التسجيل - " + SchoolName, "تم نقل " + Init + " من " + className);


                                                            }


                                                        } else {

                                                            // No stored row for this student and organisation,
                                                            // so the student is fetched and inserted instead.
                                                            // Fields from this reply (student number, guardian
                                                            // phone, suspension, school name) seed that request.
                                                            if (cursor != null) cursor.close();
                                                            // A non-numeric Suspended throws here before
                                                            // AddStudent runs, and the catch logs CE04.
                                                            AddStudent(StdNo, GaurdianPhone, OrgID, Init, Integer.parseInt(Suspended), SchoolName);
                                                        }

                                                    }
                                            }

                                    } catch (Exception  e) {
                                        Log.i(TAG, "UpdateRegisteration: "+e.getMessage());
                                        ErrorCode="CE04";
                                        DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                                    }

                                }
                            }, new Response.ErrorListener() {
                        // A network or HTTP error reaches this listener, which does nothing, so
                        // the local data stays as it was.
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }
                    ) {

                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            // The only parameter is the trimmed message ID. getParams runs when
                            // Volley builds the request body, after this method has returned.
                            Map<String, String> maps = new HashMap<String, String>();
                            maps.put("MessagID", MessagID.trim());
                            return maps;
                        }
                    };


                    // 5000 ms initial timeout, with Volley's default retry count and backoff
                    // multiplier.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                            5000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    // The request goes to the app's shared queue from MySingleton, so the response
                    // is delivered after doInBackground has returned.
                    MySingleton.getmInstance(context).addToRequestQueue(stringRequest);

                }
        }catch (Exception  e){
            // Covers only failures while building or queuing the request; failures in the callback
            // are logged above with the same code.
            Log.i(TAG, "UpdateRegisteration: "+e.getMessage());
            ErrorCode="CE04";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * True only when an active network exists and reports connected. A missing ConnectivityManager
     * or another exception returns false after logging CE05.
     */
    public boolean checkNetworkConnection(){
         boolean isConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            isConnected = (networkInfo != null && networkInfo.isConnected());

        }catch (Exception  e){
            Log.i(TAG, "checkNetworkConnection: "+e.getMessage());
            ErrorCode="CE05";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
        return isConnected;
    }
    /**
     * Returns the stored registration token, or "" when none is saved or reading fails (logged as
     * CE06). It is called from AddStudent's getParams at request time, so it always sends the
     * current value.
     */
    private String getTokent(){
        String tocken="";
        try {

            // Reassigns the shared pref field, which SaveStudentPosition also writes from its own
            // thread.
            pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);

            tocken = pref.getString(REG_TOKEN, "");

        }catch (Exception  e){
            Log.i(TAG, "getTokent:  "+e.getMessage());
            ErrorCode="CE06";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }

        return  tocken;

    }

    /**
     * Asks the server for the student by guardian phone and student number. On STATUS_OK it
     * replaces any local copy, inserts the returned record, notifies, sends the password and
     * schedules a full download. Offline, nothing is queued. StudentName is the notification
     * prefix built by the caller, and School is shadowed by a local variable inside the callback.
     */
    public void AddStudent(final String stdudent_no, final String GardPhone, final String OrgID,
                           final String StudentName, final int suspended,final String School){
        try {

                if (checkNetworkConnection()) {

                    StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10:2979/myschool_connect/guardians/app-CheckAcount.php",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Logs the raw reply at error level under the tag "status"
                                    // before parsing.
                                    Log.e("status", response);
                                    try {
                                        JSONObject server_response = new JSONObject(response);
                                        String status = server_response.getString("status");
                                        // Read before the status check, so a reply without a
                                        // ServerResponse object throws here even for
                                        // STATUS_NOT_FOUND, and is logged as CE07.
                                        JSONObject ServerResponse = server_response.getJSONObject("ServerResponse");
                                        // Only STATUS_OK changes anything; STATUS_NOT_FOUND and
                                        // any other status leave the local data unchanged.
                                        if (status.equals("STATUS_OK")) {

                                            String studentId = ServerResponse.getString("StdID");
                                            String student_no = ServerResponse.getString("StdNo");
                                            String student_name = ServerResponse.getString("StudentName");
                                            String Suspended = ServerResponse.getString("Suspended");
                                            String org_id = ServerResponse.getString("org_ID");
                                            String class_name = ServerResponse.getString("ClassName");
                                            String sub_class = ServerResponse.getString("SubClassName");
                                            String GaurdianName = ServerResponse.getString("GaurdianName");
                                            String GaurdianPhone = ServerResponse.getString("GaurdianPhone");
                                            String GaurdianId = ServerResponse.getString("GaurdianID");
                                            String SubClassID = ServerResponse.getString("SubClassID");
                                            String RegID = ServerResponse.getString("RegID");
                                            String DbName = ServerResponse.getString("DbName");
                                            String ClassID = ServerResponse.getString("ClassID");

                                            // Checks for an existing copy using the server's StdID
                                            // and the caller's OrgID, so that stale rows are
                                            // cleared before the fresh insert.
                                            Cursor cursor = DbManager.getInstance(context).getStudents(Integer.parseInt(studentId), Integer.valueOf(OrgID));
                                            if ((cursor != null) && (cursor.getCount() > 0)) {
                                                // Removes every per-student table this class knows
                                                // of, and the student row last, so that nothing is
                                                // left over from an earlier registration when the
                                                // insert below runs.
                                                DbManager.getInstance(context).DeleteStudentRegisteration(Integer.parseInt(studentId), Integer.valueOf(OrgID));
                                                DbManager.getInstance(context).DeleteStudentFees(Integer.parseInt(studentId), OrgID);
                                                DbManager.getInstance(context).DeleteStudentParts(Integer.parseInt(studentId), OrgID);
                                                DbManager.getInstance(context).DeleteStudentBehaviour(Integer.parseInt(studentId), OrgID);
                                                DbManager.getInstance(context).DeleteStudentAttendance(Integer.parseInt(studentId), OrgID);
                                                DbManager.getInstance(context).DeleteDailyBook(Integer.parseInt(studentId), OrgID);
                                                DbManager.getInstance(context).DeleteStudentTransport(Integer.parseInt(studentId), OrgID);
                                                DbManager.getInstance(context).DeleteStudentExamSubject(studentId, OrgID);
                                                DbManager.getInstance(context).DeleteStudents(Integer.parseInt(studentId), OrgID);

                                            }
                                            if (cursor != null) cursor.close();
                                            // Inserts using the server's org_ID, while the lookup
                                            // and deletions above used the caller's OrgID.
                                            // SubClassID, GaurdianID and Suspended must be numeric
                                            // strings, or parsing throws.
                                            DbManager.getInstance(context).insertStudent(Integer.parseInt(studentId), Integer.parseInt(org_id),
                                                    student_name, student_no, class_name, sub_class, RegID, DbName, Integer.valueOf(GaurdianId), Integer.parseInt(SubClassID), Integer.parseInt(Suspended),ClassID);

                                           // Must come after insertStudent, because the school
                                           // name is looked up from the student row just written.
                                           String School= school.getSchoolByStdID(Integer.parseInt(studentId), Integer.parseInt(OrgID));
                                        Notification notification = new Notification(context);
                                        notification.DisplasyNotification("التسجيل - " + School, "  تمت إضافة "+StudentName+" إلي التطبيق ");

                                            // Sends PASSWORD from the constructor, keyed by the
                                            // returned database name and guardian phone.
                                            ChangePass(DbName, GaurdianPhone, PASSWORD, true);

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            ComponentName componentName = new ComponentName(context, MyJobSchedulerStudentUpdate.class);

                                            PersistableBundle bundle = new PersistableBundle();
                                            bundle.putString("db_name", DbName);
                                            bundle.putString("org_ID", org_id);
                                            bundle.putString("reg_id", RegID);
                                            bundle.putString("GaurdianID", GaurdianId);
                                            bundle.putString("std_id", studentId);
                                            bundle.putString("SubClassID", SubClassID);
                                            // Every flag is set because nothing about this student
                                            // is stored yet; this string has one more entry than
                                            // the four strings in UpdateRegisteration.
                                            bundle.putString("GetModules", "1,1,1,1,1,1,1,1,1");

                                            // Same id formula as UpdateRegisteration, so a pending
                                            // refresh for this student is replaced by this full
                                            // download.
                                            JobInfo.Builder builder = new JobInfo.Builder(2011 + Integer.parseInt(studentId), componentName);
                                            builder.setRequiredNetworkType(1);
                                            builder.setExtras(bundle);
                                            jobInfo = builder.build();
                                            jobScheduler = (JobScheduler) context.getSystemService(context.JOB_SCHEDULER_SERVICE);
                                            jobScheduler.schedule(jobInfo);


                                        } else {

                                            Intent intent = new Intent(context, DownloadStudentData.class);
                                            intent.putExtra("db_name", DbName);
                                            intent.putExtra("org_ID", org_id);
                                            intent.putExtra("reg_id", RegID);
                                            intent.putExtra("GaurdianID", GaurdianId);
                                            intent.putExtra("std_id", studentId);
                                            intent.putExtra("SubClassID", SubClassID);
                                            intent.putExtra("GetModules", "1,1,1,1,1,1,1,1,1");
                                            // Pre-N path: the service starts at once with the same
                                            // extras as the job bundle.
                                            context.startService(intent);


                                        }

                                        } else if (status.equals("STATUS_NOT_FOUND")) {

                                        }


                                    } catch (JSONException e) {
                                        // Only JSONException is caught inside this listener; other
                                        // exceptions are not caught here.
                                        e.printStackTrace();
                                        Log.i(TAG, "AddStudent: "+e.getMessage());
                                        ErrorCode="CE07";
                                        DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());

                                    }
                                }
                            }, new Response.ErrorListener() {
                        // Network and HTTP errors are dropped here, so the student is not added
                        // until a later update reaches this path again.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }
                    ) {

                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            // Phone and student number identify the student, and operation "add"
                            // selects the action on the server. std_Token is put twice with the
                            // same getTokent value, so the map holds it once.
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("phone_no", GardPhone);
                            params.put("std_no", stdudent_no);
                            params.put("std_Token", getTokent());

                            params.put("operation", "add");
                            params.put("std_Token", getTokent());
                            return params;
                        }
                    };


                    // 1000 ms initial timeout, shorter than the details request, with Volley's
                    // default retries and backoff.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                            1000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    MySingleton.getmInstance(context).addToRequestQueue(stringRequest);

                }
        }catch (Exception  e){
            Log.i(TAG, "AddStudent: "+e.getMessage());
            ErrorCode="CE07";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }

    //ChangePasswored////
    private void ChangePass(final String Db_Nmae,final String GaurdianPhone,final String PASSWORD,final boolean ChangePass){
        // Posts the account password as the new password for the guardian phone in the given
        // school database. Offline, nothing is sent; the reply is parsed, but no local state is
        // changed.
        try {

            if (checkNetworkConnection()) {

                StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10:2979/myschool_connect/guardians/app-changePassword.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // A non-JSON reply or a missing status key is printed to the
                                    // stack trace only and not written to the catch log.
                                    JSONObject server_response = new JSONObject(response);
                                    String status = server_response.getString("status");
                                    Log.e("status", status);
                                    if (status.equals("0000")) {


                                        JSONObject ServerResponse = server_response.getJSONObject("ServerResponse");
                                        String User = ServerResponse.getString("UserPassword");
                                    } else if (status.equals("0001")) {

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();

                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
                ) {

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("old_pass", "test");
                        // String.valueOf sends the text "null" when no account row existed and
                        // PASSWORD stayed null.
                        params.put("pass_new", String.valueOf(PASSWORD));
                        params.put("phone_no", GaurdianPhone);
                        params.put("DbName", Db_Nmae);

                        return params;
                    }
                };


                // Same 1000 ms initial timeout and default retry settings as AddStudent.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                        1000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                MySingleton.getmInstance(context).addToRequestQueue(stringRequest);

            }
        }catch (Exception  e){
            // Covers only failures while building or queuing the request; network errors go to the
            // empty listener above.
            Log.i(TAG, "ChangePass:  "+e.getMessage());
            ErrorCode="CE08";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }}


    /**
     * Saves a list position under KEY_POS in the PREF_NAME2 file on a fresh thread. commit writes
     * synchronously, so the write blocks that thread and not the caller. The catch only covers
     * starting the thread; exceptions inside run are not logged.
     */
    private void SaveStudentPosition(final int pos){
        try {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reassigns the shared pref and editor fields from the worker thread, which
                    // can race with getTokent on the same instance.
                    pref = context.getSharedPreferences(PREF_NAME2, PRIVATE_MODE);
                    editor = pref.edit();
                    editor.putInt(KEY_POS, pos);
                    editor.commit();
                }
            });
            thread.start();

        }catch (Exception  e){
            Log.i(TAG, "SaveStudentPosition: "+e.getMessage());
            ErrorCode="CE09";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }
}
