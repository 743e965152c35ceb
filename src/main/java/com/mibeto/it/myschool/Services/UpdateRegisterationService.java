/*
 * Handles a registration-change message for one student. onStartCommand reads the organisation,
 * message, student and sub-class ids from the starting intent, loads the account password from the
 * local database, and hands the ids to the inner BackgroundService. That helper posts the message
 * id to the server, decodes the returned registration details and compares them with the class and
 * sub-class stored locally for the student. Depending on the result it marks the student
 * suspended, refreshes the record, or moves it to another class: it deletes the stale local
 * tables, shows a notification and queues a data download, either as a JobScheduler job or as a
 * started service. A student missing locally is fetched through AddStudent, inserted, and then
 * followed by ChangePass, which sends the password that onStartCommand loaded. Most failures are
 * written to the local catch log under the shared ErrorCode, while a failed or unparsable message
 * reply stops the service.
 */
package com.mibeto.it.myschool.Services;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.Util.Notification;
import com.mibeto.it.myschool.Util.School;
import com.mibeto.it.myschool.data.network.MySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started, unbound service: onBind returns null, so callers can only reach it with a start intent
 * that carries the ids as string extras.
 */
public class UpdateRegisterationService extends Service {

    /**
     * Public preference key under which SaveStudentPosition stores an int in the "myschool"
     * preference file.
     */
    public static final String KEY_POS = "StdPos";
    /**
     * Preference file used by SaveStudentPosition; the inner class declares its own PREF_NAME with
     * a different file name, which shadows this one inside BackgroundService.
     */
    private static final String PREF_NAME = "myschool";
    static final String TAG = "UpdateRegistrationService";
    /**
     * Assigned on the worker thread that SaveStudentPosition starts; BackgroundService declares
     * fields with the same names, so code inside the inner class refers to its own copies, not
     * these.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * The initializer binds this to the service itself at construction; Context calls made through
     * it only work once the framework has attached the base context, which happens before onCreate
     * and onStartCommand run.
     */
    Context context = this;
    /**
     * DbName is written by the message-reply handler from the local student row and read back when
     * the download extras are built; PASSWORD is filled by onStartCommand from the first account
     * row and later sent by ChangePass, and it stays null if no account row has ever been found.
     */
    String DbName, PASSWORD;
    /**
     * Created in onStartCommand before any request is queued, because AddStudent's reply handler
     * calls it to look up the school name.
     */
    School school;
    /**
     * Zero is the value of Context.MODE_PRIVATE, so the preference file is readable only by this
     * app.
     */
    int PRIVATE_MODE = 0;
    /**
     * Static, so it is shared by every instance and thread; each catch block overwrites it just
     * before writing to the catch log, so it only holds the code of the most recent logged
     * failure.
     */
    static String ErrorCode = "CE00";

    /**
     * Public no-argument constructor, required because the system creates service instances
     * itself.
     */
    public UpdateRegisterationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Entry point for each start request: reads the ids, prepares shared state, and queues the
     * message lookup, then returns at once without waiting for the network.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A missing extra comes back as null; the ids are later parsed with Integer.parseInt,
            // compared or trimmed, so each one is expected to be present.
            String MessageType = intent.getStringExtra("MessageType");
            String org_id = intent.getStringExtra("org_ID");
            String SubClassID = intent.getStringExtra("SubClassID");
            String StudentID = intent.getStringExtra("StudentID");
            String MessageID = intent.getStringExtra("MessageID");

            // Must exist before AddStudent's reply arrives, since that handler calls
            // school.getSchoolByStdID.
            school = new School(this);

            // Only the first account row is read; if the cursor is empty PASSWORD keeps its
            // previous value, which is null on the first start of this instance.
            Cursor cursor = DbManager.getInstance(context).getAccount();
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                PASSWORD = cursor.getString(cursor.getColumnIndex("password"));
            }
            // Closed whether or not a row was found, so the cursor is released on both paths.
            if (cursor != null) cursor.close();

            // The inner class is non-static, so it holds this service and uses its
            // getSystemService, startService, stopService, checkNetworkConnection and ChangePass;
            // UpdateRegisteration only queues a request and returns.
            UpdateRegisterationService.BackgroundService background = new UpdateRegisterationService.BackgroundService(this);
            background.UpdateRegisteration(org_id, MessageID, StudentID, SubClassID);
        } catch (Exception ex) {
            // Any failure here is logged, then recorded in the database catch log with the line
            // number taken from the top frame of the stack trace.
            Log.i(TAG, "onStartCommand: " + ex.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage()+ " Line : "+ex.getStackTrace()[0].getLineNumber());
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start intent arrives, so a queued but unanswered request is dropped.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true only when an active network exists and reports itself connected; no active
     * network, a disconnected one, or any exception (logged as CE09) all give false.
     */
    public boolean checkNetworkConnection() {
        //------------------------NETWORK DETECTION CODE-----------------
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            } else
                return false;

        } catch (Exception ex) {
            Log.i(TAG, "checkNetworkConnection: " + ex.getMessage());
            ErrorCode = "CE09";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage()+ " Line : "+ex.getStackTrace()[0].getLineNumber());
            return false;
        }
    }

    /**
     * Posts the stored password, guardian phone and database name as a form, then returns before
     * any reply; the reply is only parsed and logged, and nothing is written back locally.
     * Statuses other than "0000" are ignored.
     */
    private void ChangePass(final String Db_Nmae, final String GaurdianPhone, final String PASSWORD, final boolean show) {
        try {
            // Without a network the request is not queued or retried later; the user only sees a
            // toast.
            if (checkNetworkConnection()) {

                String url ="http://203.0.113.10:2979/myschool_connect/guardians/app-changePassword.php";

                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {

                                    // A body that is not JSON, or lacks "status", throws
                                    // JSONException and is logged as CE010.
                                    JSONObject JSON = new JSONObject(response);
                                    String status = JSON.getString("status");


                                    Log.e("status", status);
                                    if (status.equals("0000")) {
                                        // On "0000" the UserPassword value is read from
                                        // ServerResponse; a missing key throws and lands in the
                                        // same catch block.
                                        JSONObject jsonObject = JSON.getJSONObject("ServerResponse");
                                        jsonObject.getString("UserPassword");

                                    } else if (status.equals("0001")) {

                                    }
                                } catch (JSONException je) {
                                    ErrorCode = "CE010";
                                    je.printStackTrace();
                                    Log.i(TAG, "onResponse: " + je.getMessage());
                                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, je.getMessage()+ " Line : "+je.getStackTrace()[0].getLineNumber());
                                }
                            }
                        },
                        new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                try {
                                    // Volley delivers error callbacks on the main thread, so the
                                    // toast can be shown directly from here.
                                    Toast.makeText(context, "CONNECTION  Error ", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    ErrorCode = "CE011";
                                    Log.i(TAG, "onErrorResponse: " + e.getMessage());
                                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage()+ " Line : "+e.getStackTrace()[0].getLineNumber());
                                }
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> MyData = new HashMap<String, String>();
                        MyData.put("old_pass", "test");
                        MyData.put("pass_new",String.valueOf(PASSWORD)); //Add the data you'd like to send to the server.
                        MyData.put("phone_no", GaurdianPhone); //Add the data you'd like to send to the server.
                        MyData.put("DbName", Db_Nmae);
                        return MyData;
                    }
                };
                // Initial timeout of 1000 ms with Volley's default retry count and backoff
                // multiplier; with a multiplier of 1 the retry's timeout grows to 1000 + 1000 × 1
                // = 2000 ms.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Queued on the shared request queue returned by MySingleton; the response
                // listeners run later, after this method has returned.
                MySingleton.getmInstance(context).addToRequestQueue(stringRequest);
            } else {
                Toast.makeText(context, "NO NETWORK CONNECTION ", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Log.i(TAG, "ChangePass: " + ex.getMessage());
            ErrorCode = "CE012";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage()+ " Line : "+ex.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Stores pos under KEY_POS on a new thread; commit blocks only that thread, so the caller
     * returns before the value is written, and the outer pref and editor fields are assigned from
     * that thread.
     */
    private void SaveStudentPosition(final int pos) {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                    editor = pref.edit();
                    editor.putInt(KEY_POS, pos);
                    editor.commit();
                }
            });
            thread.start();
        } catch (Exception ex) {
            Log.i(TAG, "SaveStudentPosition: " + ex.getMessage());
            ErrorCode = "CE013";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage()+ " Line : "+ex.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Helper bound to the outer service instance; it drives the message lookup and, for students
     * unknown locally, the account check that inserts them.
     */
    public class BackgroundService {
        int PRIVATE_MODE = 0;
        /**
         * File that holds the registration token read by getTokent; getTokent uses the same name
         * as a literal.
         */
        private static final String PREF_NAME = "MySchoolapp";
        private static final String REG_TOKEN = "REG_TOKEN";
        SharedPreferences pref;
        SharedPreferences.Editor editor;
        /**
         * Rebuilt and overwritten by every branch that schedules a download job; only the last
         * scheduled job remains in these fields.
         */
        private JobInfo jobInfo;
        private JobScheduler jobScheduler;
        /**
         * The service passed in by onStartCommand; used for database access, notifications and
         * component names.
         */
        Context context;

        /**
         * Only stores the given context; no request is made until UpdateRegisteration is called.
         */
        public BackgroundService(Context context) {
            try {
                this.context = context;
            } catch (Exception ex) {
                Log.i(TAG, "BackgroundService: " + ex.getMessage());
                ErrorCode = "CE03";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage()+ " Line : "+ex.getStackTrace()[0].getLineNumber());
            }
        }

        /**
         * Posts the trimmed message id and, on a "0000" reply, applies the returned registration
         * to the local student identified by StdID and OrgID. Without a network it returns without
         * queuing anything and without stopping the service.
         */
        public void UpdateRegisteration(final String OrgID, final String MessagID, final String StdID, final String SubClassID) {
            try {
                if (checkNetworkConnection()) {
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://app.portal.example/getMessageDetails.php",
                            new com.android.volley.Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {

                                        JSONObject jsonObject = new JSONObject(response);
                                        // The reply's "ErrorCode" field is used as the status; any
                                        // value other than "0000" ends the handler with nothing
                                        // done.
                                        String status = jsonObject.getString("ErrorCode");
                                        if (status.equals("0000")) {
                                            JSONObject jsonObject2 = jsonObject.getJSONObject("ServerResponse");
                                            String ServerStdID = "";
                                            String GaurdianPhone = "";
                                            String StdName = "";
                                            String SchoolName = "";
                                            String SubClassName = "";
                                            String Gender = "";
                                            String ClassName = "";
                                            // MessageDetails arrives as a string holding escaped
                                            // JSON; removing every backslash undoes the escaping,
                                            // e.g. {\"RegStatus\":\"1\"} becomes
                                            // {"RegStatus":"1"}, which is then parsed as its own
                                            // object. The regex "\\\\" matches a single backslash,
                                            // so backslashes inside values are removed as well.
                                            String MessageDetails = jsonObject2.getString("MessageDetails");
                                            MessageDetails = MessageDetails.replaceAll("\\\\", "");
                                            JSONObject jsonObject3 = new JSONObject(MessageDetails);
                                            Log.i("MessageDetailsennmmvvv", ">>>[>> " + jsonObject2.toString() + ">>]>>>");
                                            String RegStatus = jsonObject3.getString("RegStatus");
                                            ServerStdID = jsonObject3.getString("StdID");
                                            String StdNo = jsonObject3.getString("StdNo");
                                            String GaurdianID = jsonObject3.getString("GaurdianID");
                                            // Text fields are Base64-encoded UTF-8; an invalid
                                            // Base64 string makes Base64.decode throw
                                            // IllegalArgumentException, which reaches the final
                                            // catch and stops the service. Ids, dates and fees are
                                            // read as plain strings.
                                            byte[] data = Base64.decode(jsonObject3.getString("StdName"), Base64.DEFAULT);
                                            StdName = new String(data, "UTF-8");
                                            byte[] data2 = Base64.decode(jsonObject3.getString("SchoolName"), Base64.DEFAULT);
                                            SchoolName = new String(data2, "UTF-8");
                                            byte[] data3 = Base64.decode(jsonObject3.getString("SubClassName"), Base64.DEFAULT);
                                            SubClassName = new String(data3, "UTF-8");
                                            byte[] data4 = Base64.decode(jsonObject3.getString("Gender"), Base64.DEFAULT);
                                            Gender = new String(data4, "UTF-8");
                                            String BirthDate = jsonObject3.getString("BirthDate");
                                            byte[] data5 = Base64.decode(jsonObject3.getString("ClassName"), Base64.DEFAULT);
                                            ClassName = new String(data5, "UTF-8");
                                            GaurdianPhone = jsonObject3.getString("GaurdianPhone");
                                            byte[] data6 = Base64.decode(jsonObject3.getString("GaurdianJob"), Base64.DEFAULT);
                                            String GaurdianJob = new String(data6, "UTF-8");
                                            byte[] data7 = Base64.decode(jsonObject3.getString("KinShip"), Base64.DEFAULT);
                                            String KinShip = new String(data7, "UTF-8");
                                            byte[] data8 = Base64.decode(jsonObject3.getString("RegionName"), Base64.DEFAULT);
                                            String RegionName = new String(data8, "UTF-8");
                                            String TransportID = jsonObject3.getString("TransportID");

                                            String Transport_One_Fees = jsonObject3.getString("OneWayFees");
                                            String Transport_Two_Fees = jsonObject3.getString("TwoWayFees");
                                            String UniformCount = jsonObject3.getString("UniformCount");
                                            String Uniform_fees = jsonObject3.getString("UniformFeesValue");
                                            String AdmissionEnded = jsonObject3.getString("AdmissionEnded");
                                            String RegistrationEnded = jsonObject3.getString("RegistrationEnded");
                                            String Suspended = jsonObject3.getString("Suspended");
                                            String StdTraveling = jsonObject3.getString("TravelSuspended");
                                            String HideResult = jsonObject3.getString("HideResult");
                                            String ClassID = jsonObject3.getString("ClassID");
                                            // Display name for notifications: a prefix word chosen
                                            // from the decoded gender, followed by the decoded
                                            // name.
                                            String StudentName = "";
                                            /*----Check if students is male or female -- */
                                            if (Gender.trim().equals("ذكر")) {
                                                StudentName = " الطالب " + StdName;
                                            } else if (Gender.trim().equals("انثى")) {
                                                StudentName = " الطالبة " + StdName;
                                            } else {
                                                StudentName = " الطالب " + StdName;
                                            }
                                            /*---------Check if students regestration is stopped --*/
                                            if (Suspended.equals("1")) {
                                                DbManager.getInstance(context).UpdateStudent(StdID, OrgID, Integer.parseInt(Suspended), StdTraveling, HideResult);
                                                Notification notification = new Notification(context);
                                                notification.DisplasyNotification("التسجيل - " + SchoolName, "عفواً تسجيل " + StudentName + " موقوف ");
                                            }
                                            // Only the exact value "0" reaches the class
                                            // comparison; any other Suspended value is ignored, as
                                            // is an OrgID of "0".
                                            if (Suspended.equals("0")) {
                                                if (!OrgID.equals("0")) {
                                                    /*-----Check if student exist in the database --*/
                                                    Cursor cursor = DbManager.getInstance(context).getStudents(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                                    if (cursor != null && cursor.getCount() > 0) {
                                                        cursor.moveToFirst();
                                                        int LocalSubClassID = cursor.getInt(cursor.getColumnIndex("SubClassID"));
                                                        String RegID = cursor.getString(cursor.getColumnIndex("RegID"));
                                                        // Stored in the outer DbName field so the job extras
                                                        // built below can read it.
                                                        DbName = cursor.getString(cursor.getColumnIndex("DbName"));
                                                        String LocalClassID = cursor.getString(cursor.getColumnIndex("ClassID"));

                                                        /*----Check if student is in the same class ---*/
                                                        if (SubClassID.equals(String.valueOf(LocalSubClassID)) && ClassID.equals(String.valueOf(LocalClassID))) {
                                                            /*----Same class and subclass: refresh the registration data ---*/
                                                            DbManager.getInstance(context).UpdateStudent(StdID, OrgID, Integer.parseInt(Suspended), StdTraveling, HideResult);
                                                            DbManager.getInstance(context).DeleteStudentRegisteration(Integer.parseInt(ServerStdID), Integer.valueOf(OrgID));
                                                            // On API 24 and later the download runs as a
                                                            // JobScheduler job that waits for any network; older
                                                            // devices start DownloadStudentData at once with the
                                                            // same keys passed as intent extras.
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                ComponentName componentName = new ComponentName(context, MyJobSchedulerStudentUpdate.class);
                                                                PersistableBundle persistableBundle = new PersistableBundle();
                                                                persistableBundle.putString("db_name", DbName);
                                                                persistableBundle.putString("org_ID", OrgID);
                                                                persistableBundle.putString("reg_id", RegID);
                                                                persistableBundle.putString("GaurdianID", GaurdianID);
                                                                persistableBundle.putString("std_id", StdID);
                                                                persistableBundle.putString("SubClassID", SubClassID);
                                                                persistableBundle.putString("GetModules", "0,0,0,0,1,0,0,0");
                                                                // The job id is 2011 plus the student id, e.g. StdID
                                                                // "57" gives 2068; scheduling with an id already
                                                                // pending replaces that job, so repeated messages
                                                                // for one student leave a single queued download.
                                                                JobInfo.Builder builder = new JobInfo.Builder(2011 + Integer.parseInt(StdID), componentName);
                                                                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                                                                builder.setExtras(persistableBundle);
                                                                jobInfo = builder.build();
                                                                // getSystemService is the outer service's method,
                                                                // reachable because this class is an inner class.
                                                                jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                                                jobScheduler.schedule(jobInfo);
                                                            } else {
                                                                Intent intent = new Intent(context, DownloadStudentData.class);
                                                                intent.putExtra("db_name", DbName);
                                                                intent.putExtra("org_ID", OrgID);
                                                                intent.putExtra("reg_id", RegID);
                                                                intent.putExtra("GaurdianID", GaurdianID);
                                                                intent.putExtra("std_id", StdID);
                                                                intent.putExtra("SubClassID", SubClassID);
                                                                intent.putExtra("GetModules", "0,0,0,0,1,0,0,0");
                                                                startService(intent);
                                                            }
                                                            // The notification is shown once the download has
                                                            // been queued, without waiting for it to finish.
                                                            Notification notification = new Notification(context);
                                                            notification.DisplasyNotification("التسجيل - " + SchoolName, "تم تحديث بيانات تسجيل " + StudentName);

                                                        } else if (!SubClassID.equals(String.valueOf(LocalSubClassID)) && !ClassID.equals(String.valueOf(LocalClassID))) {
                                                            /*----Different class and different subclass ---*/
                                                            DbManager.getInstance(context).UpdateStudent(StdID, SubClassID, OrgID, Integer.parseInt(Suspended), StdTraveling, HideResult, SubClassName);
                                                            DbManager.getInstance(context).DeleteStudentRegisteration(Integer.parseInt(ServerStdID), Integer.valueOf(OrgID));
                                                            DbManager.getInstance(context).DeleteDailyBook(Integer.parseInt(ServerStdID), OrgID);
                                                            DbManager.getInstance(context).DeleteStudentStudy(LocalSubClassID, OrgID);
                                                            DbManager.getInstance(context).DeleteStudentExamSubject(StdID, OrgID);

                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                ComponentName componentName = new ComponentName(context, MyJobSchedulerStudentUpdate.class);
                                                                PersistableBundle persistableBundle = new PersistableBundle();
                                                                persistableBundle.putString("db_name", DbName);
                                                                persistableBundle.putString("org_ID", OrgID);
                                                                persistableBundle.putString("reg_id", RegID);
                                                                persistableBundle.putString("GaurdianID", GaurdianID);
                                                                persistableBundle.putString("std_id", StdID);
                                                                persistableBundle.putString("SubClassID", SubClassID);
                                                                // Compared with the refresh case, this list also
                                                                // sets the second, third and eighth entries, so more
                                                                // data is fetched again after the move.
                                                                persistableBundle.putString("GetModules", "0,1,1,0,1,0,0,1");
                                                                JobInfo.Builder builder = new JobInfo.Builder(2011 + Integer.parseInt(StdID), componentName);
                                                                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                                                                builder.setExtras(persistableBundle);
                                                                jobInfo = builder.build();
                                                                jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                                                jobScheduler.schedule(jobInfo);
                                                            } else {
                                                                Intent intent = new Intent(context, DownloadStudentData.class);
                                                                intent.putExtra("db_name", DbName);
                                                                intent.putExtra("org_ID", OrgID);
                                                                intent.putExtra("reg_id", RegID);
                                                                intent.putExtra("GaurdianID", GaurdianID);
                                                                intent.putExtra("std_id", StdID);
                                                                intent.putExtra("SubClassID", SubClassID);
                                                                intent.putExtra("GetModules", "0,1,1,0,1,0,0,1");
                                                                startService(intent);
                                                            }
                                                            Notification notification = new Notification(context);
                                                            notification.DisplasyNotification("التسجيل - " + SchoolName, "تم نقل " + StudentName + " من " + ClassName);
                                                        } else if (!SubClassID.equals(String.valueOf(LocalSubClassID)) && ClassID.equals(String.valueOf(LocalClassID))) {
                                                            /*----Different subclass in the same class ---*/
                                                            DbManager.getInstance(context).UpdateStudent(StdID, SubClassID, OrgID, Integer.parseInt(Suspended), StdTraveling, HideResult, SubClassName);
                                                            DbManager.getInstance(context).DeleteStudentRegisteration(Integer.parseInt(ServerStdID), Integer.valueOf(OrgID));
                                                            DbManager.getInstance(context).DeleteDailyBook(Integer.parseInt(ServerStdID), OrgID);
                                                            DbManager.getInstance(context).DeleteStudentStudy(LocalSubClassID, OrgID);
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                ComponentName componentName = new ComponentName(context, MyJobSchedulerStudentUpdate.class);
                                                                PersistableBundle persistableBundle = new PersistableBundle();
                                                                persistableBundle.putString("db_name", DbName);
                                                                persistableBundle.putString("org_ID", OrgID);
                                                                persistableBundle.putString("reg_id", RegID);
                                                                persistableBundle.putString("GaurdianID", GaurdianID);
                                                                persistableBundle.putString("std_id", StdID);
                                                                persistableBundle.putString("SubClassID", SubClassID);
                                                                persistableBundle.putString("GetModules", "0,1,0,0,1,0,0,1");
                                                                JobInfo.Builder builder = new JobInfo.Builder(2011 + Integer.parseInt(StdID), componentName);
                                                                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                                                                builder.setExtras(persistableBundle);
                                                                jobInfo = builder.build();
                                                                jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                                                jobScheduler.schedule(jobInfo);
                                                            } else {
                                                                Intent intent = new Intent(context, DownloadStudentData.class);
                                                                intent.putExtra("db_name", DbName);
                                                                intent.putExtra("org_ID", OrgID);
                                                                intent.putExtra("reg_id", RegID);
                                                                intent.putExtra("GaurdianID", GaurdianID);
                                                                intent.putExtra("std_id", StdID);
                                                                intent.putExtra("SubClassID", SubClassID);
                                                                intent.putExtra("GetModules", "0,1,0,0,1,0,0,1");
                                                                startService(intent);
                                                            }
                                                            Notification notification = new Notification(context);
                                                            notification.DisplasyNotification("التسجيل - " + SchoolName, "تم نقل " + StudentName + " من " + ClassName);
                                                        } else if (SubClassID.equals(String.valueOf(LocalSubClassID)) && !ClassID.equals(String.valueOf(LocalClassID))) {
                                                            /*----Same subclass in a different class ---*/
                                                            DbManager.getInstance(context).UpdateStudent(StdID, SubClassID, OrgID, Integer.parseInt(Suspended), StdTraveling, HideResult, SubClassName);
                                                            DbManager.getInstance(context).DeleteStudentRegisteration(Integer.parseInt(ServerStdID), Integer.valueOf(OrgID));
                                                            DbManager.getInstance(context).DeleteDailyBook(Integer.parseInt(ServerStdID), OrgID);
                                                            DbManager.getInstance(context).DeleteStudentStudy(LocalSubClassID, OrgID);
                                                            DbManager.getInstance(context).DeleteStudentExamSubject(StdID, OrgID);
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                ComponentName componentName = new ComponentName(context, MyJobSchedulerStudentUpdate.class);
                                                                PersistableBundle persistableBundle = new PersistableBundle();
                                                                persistableBundle.putString("db_name", DbName);
                                                                persistableBundle.putString("org_ID", OrgID);
                                                                persistableBundle.putString("reg_id", RegID);
                                                                persistableBundle.putString("GaurdianID", GaurdianID);
                                                                persistableBundle.putString("std_id", StdID);
                                                                persistableBundle.putString("SubClassID", SubClassID);
                                                                persistableBundle.putString("GetModules", "0,1,1,0,1,0,0,1");
                                                                JobInfo.Builder builder = new JobInfo.Builder(2011 + Integer.parseInt(StdID), componentName);
                                                                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                                                                builder.setExtras(persistableBundle);
                                                                jobInfo = builder.build();
                                                                jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                                                jobScheduler.schedule(jobInfo);
                                                            } else {
                                                                Intent intent = new Intent(context, DownloadStudentData.class);
                                                                intent.putExtra("db_name", DbName);
                                                                intent.putExtra("org_ID", OrgID);
                                                                intent.putExtra("reg_id", RegID);
                                                                intent.putExtra("GaurdianID", GaurdianID);
                                                                intent.putExtra("std_id", StdID);
                                                                intent.putExtra("SubClassID", SubClassID);
                                                                intent.putExtra("GetModules", "0,1,1,0,1,0,0,1");
                                                                startService(intent);
                                                            }
                                                            Notification notification = new Notification(context);
                                                            notification.DisplasyNotification("التسجيل - " + SchoolName, "تم نقل " + StudentName + " من " + ClassName);
                                                        }


                                                    } else {
                                                        // The student is not stored locally, so AddStudent
                                                        // asks the server by student number and guardian
                                                        // phone; Suspended is always "0" here, because this
                                                        // branch is only reached for that value.
                                                        AddStudent(StdNo, GaurdianPhone, OrgID, StudentName, Integer.parseInt(Suspended), SchoolName);
                                                    }
                                                    // Closed after whichever branch ran, including the
                                                    // AddStudent path.
                                                    if (cursor != null) cursor.close();
                                                }

                                            }
                                        }
                                    } catch (JSONException exception) {
                                        // A malformed reply, an undecodable field or a failed
                                        // number parse all end the same way: the stack trace is
                                        // printed and the service stops itself with an explicit
                                        // intent.
                                        exception.printStackTrace();
                                        Intent intent = new Intent(context, UpdateRegisterationService.class);
                                        stopService(intent);

                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                        Intent intent = new Intent(context, UpdateRegisterationService.class);
                                        stopService(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Intent intent = new Intent(context, UpdateRegisterationService.class);
                                        stopService(intent);
                                    }
                                }
                            },
                            new com.android.volley.Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // Called after Volley's retries are used up or on an HTTP
                                    // error; the service stops without logging to the catch table.
                                    Intent intent = new Intent(context, UpdateRegisterationService.class);
                                    stopService(intent);
                                }
                            }
                    ) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> MyData = new HashMap<String, String>();
                            // Read when the body is built; a null MessageID makes trim throw at
                            // that point.
                            MyData.put("MessagID", MessagID.trim());
                            return MyData;
                        }
                    };
                    // Five-second initial timeout; with the default multiplier of 1 a retry waits
                    // up to 5000 + 5000 × 1 = 10000 ms.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    MySingleton.getmInstance(context).addToRequestQueue(stringRequest);
                }

            } catch (Exception ex) {
                Log.i(TAG, "UpdateRegisteration: " + ex.getMessage());
                ErrorCode = "CE04";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage()+ " Line : "+ex.getStackTrace()[0].getLineNumber());
            }
        }

        /**
         * Returns the saved registration token, or the empty string if none was saved; on an
         * exception it logs CE05 and returns null, which HashMap accepts as a parameter value.
         */
        private String getTokent() {
            try {
                pref = getApplication().getSharedPreferences("MySchoolapp", PRIVATE_MODE);
                return pref.getString(REG_TOKEN, "");

            } catch (Exception ex) {
                Log.i(TAG, "getTokent: " + ex.getMessage());
                ErrorCode = "CE05";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage()+ " Line : "+ex.getStackTrace()[0].getLineNumber());
                return null;
            }
        }

        /**
         * Checks the student account on the server by guardian phone and student number and, on
         * STATUS_OK, replaces any local copy of the student with the server's data, notifies,
         * sends the password through ChangePass and queues a full download. Without a network
         * nothing is sent.
         */
        public void AddStudent(final String stdudent_no, final String GardPhone, final String OrgID, final String StudentName, final int Suspended, final String SchoolName) {
            try {
                if (checkNetworkConnection()) {

                    String url = "http://203.0.113.10:2979/myschool_connect/guardians/app-CheckAcount.php";
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                            new com.android.volley.Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.e("status", response);

                                    try {
                                        JSONObject JSON = new JSONObject(response);
                                        String status = JSON.getString("status");
                                        // ServerResponse is read before the status is tested, so a
                                        // reply without it goes to the catch block whatever its
                                        // status.
                                        JSONObject jsonObject = JSON.getJSONObject("ServerResponse");

                                        if (status.equals("STATUS_OK")) {


                                            String StdID = jsonObject.getString("StdID");
                                            String StdNo = jsonObject.getString("StdNo");
                                            String ServerStudentName = jsonObject.getString("StudentName");
                                            String Suspended = jsonObject.getString("Suspended");
                                            String ServerOrgID = jsonObject.getString("org_ID");
                                            String ClassName = jsonObject.getString("ClassName");
                                            String SubClassName = jsonObject.getString("SubClassName");
                                            String GaurdName = jsonObject.getString("GaurdianName");
                                            String GuardianPhone = jsonObject.getString("GaurdianPhone");
                                            String GuardianID = jsonObject.getString("GaurdianID");
                                            String SubClassID = jsonObject.getString("SubClassID");
                                            String RegID = jsonObject.getString("RegID");
                                            String DbName = jsonObject.getString("DbName");
                                            String ClassID = jsonObject.getString("ClassID");

                                            // Looked up by the server's StdID and the OrgID
                                            // argument; an existing row means the student is wiped
                                            // and inserted again rather than stored twice.
                                            Cursor cursor = DbManager.getInstance(context).getStudents(Integer.parseInt(StdID), Integer.valueOf(OrgID));
                                            if (cursor != null && cursor.getCount() > 0) {
                                                // Dependent tables are cleared first and the student
                                                // row last, so no child rows remain for a student
                                                // whose row is deleted and recreated below.
                                                DbManager.getInstance(context).DeleteStudentRegisteration(Integer.parseInt(StdID), Integer.valueOf(OrgID));
                                                DbManager.getInstance(context).DeleteStudentFees(Integer.parseInt(StdID), OrgID);
                                                DbManager.getInstance(context).DeleteStudentParts(Integer.parseInt(StdID), OrgID);
                                                DbManager.getInstance(context).DeleteStudentBehaviour(Integer.parseInt(StdID), OrgID);
                                                DbManager.getInstance(context).DeleteStudentAttendance(Integer.parseInt(StdID), OrgID);
                                                DbManager.getInstance(context).DeleteDailyBook(Integer.parseInt(StdID), OrgID);
                                                DbManager.getInstance(context).DeleteStudentTransport(Integer.parseInt(StdID), OrgID);
                                                DbManager.getInstance(context).DeleteStudentExamSubject(StdID, OrgID);
                                                DbManager.getInstance(context).DeleteStudents(Integer.parseInt(StdID), OrgID);

                                            }
                                            if (cursor != null) cursor.close();
                                            // The row is inserted under the server's org id, while
                                            // the lookup above and the school-name lookup below
                                            // use the OrgID argument; they refer to the same row
                                            // only when the two ids are equal.
                                            DbManager.getInstance(context).insertStudent(Integer.parseInt(StdID), Integer.parseInt(ServerOrgID), ServerStudentName, StdNo, ClassName, SubClassName, RegID, DbName, Integer.valueOf(GuardianID),
                                                    Integer.parseInt(SubClassID), Integer.parseInt(Suspended), ClassID);
                                            // Uses the school field that onStartCommand created
                                            // before the request was queued.
                                            String SchoolName = school.getSchoolByStdID(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                            com.mibeto.it.myschool.Util.Notification notification = new com.mibeto.it.myschool.Util.Notification(context);
                                            notification.DisplasyNotification("التسجيل - " + SchoolName, "  تمت إضافة " + StudentName + " إلي التطبيق ");
                                            // Sends the PASSWORD loaded in onStartCommand together
                                            // with the guardian phone and database name from this
                                            // reply.
                                            ChangePass(DbName, GuardianPhone, PASSWORD, true);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                ComponentName componentName = new ComponentName(context, MyJobSchedulerStudentUpdate.class);
                                                PersistableBundle persistableBundle = new PersistableBundle();
                                                persistableBundle.putString("db_name", DbName);
                                                persistableBundle.putString("org_ID", ServerOrgID);
                                                persistableBundle.putString("reg_id", RegID);
                                                persistableBundle.putString("GaurdianID", GuardianID);
                                                persistableBundle.putString("std_id", StdID);
                                                persistableBundle.putString("SubClassID", SubClassID);
                                                // A nine-entry list with every entry set, unlike the
                                                // eight-entry lists used for students already
                                                // stored, so everything is downloaded for a newly
                                                // added student.
                                                persistableBundle.putString("GetModules", "1,1,1,1,1,1,1,1,1");
                                                JobInfo.Builder builder = new JobInfo.Builder(2011 + Integer.parseInt(StdID), componentName);
                                                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                                                builder.setExtras(persistableBundle);
                                                jobInfo = builder.build();
                                                jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                                jobScheduler.schedule(jobInfo);

                                            } else {
                                                Intent intent = new Intent(context, DownloadStudentData.class);
                                                intent.putExtra("db_name", DbName);
                                                intent.putExtra("org_ID", ServerOrgID);
                                                intent.putExtra("reg_id", RegID);
                                                intent.putExtra("GaurdianID", GuardianID);
                                                intent.putExtra("std_id", StdID);
                                                intent.putExtra("SubClassID", SubClassID);
                                                intent.putExtra("GetModules", "1,1,1,1,1,1,1,1,1");
                                                startService(intent);
                                            }

                                        } else if (status.equals("STATUS_NOT_FOUND")) {

                                        }
                                    } catch (JSONException | NumberFormatException e) {
                                        ErrorCode = "CE05";
                                        Log.i(TAG, "onResponse: " + e.getMessage());
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage()+ " Line : "+e.getStackTrace()[0].getLineNumber());
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new com.android.volley.Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // A network or HTTP failure of the account check stops the
                                    // whole service.
                                    Intent intent = new Intent(context, UpdateRegisterationService.class);
                                    stopService(intent);
                                }
                            }
                    ) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> MyData = new HashMap<String, String>();
                            // Form fields sent with the account check; std_Token is put twice
                            // under one key, so getTokent runs twice but only one value is sent.
                            MyData.put("phone_no", GardPhone); //Add the data you'd like to send to the server.
                            MyData.put("std_no", stdudent_no);
                            MyData.put("std_Token", getTokent());
                            MyData.put("operation", "add");
                            MyData.put("std_Token", getTokent());
                            return MyData;
                        }
                    };

                    // One-second initial timeout with Volley's default retry count; a retry waits
                    // up to 2000 ms.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(1 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    MySingleton.getmInstance(context).addToRequestQueue(stringRequest);
                }
            } catch (Exception ex) {
                Log.i(TAG, "AddStudent: " + ex.getMessage());
                ErrorCode = "CE07";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage()+ " Line : "+ex.getStackTrace()[0].getLineNumber());
            }

        }
    }
}
