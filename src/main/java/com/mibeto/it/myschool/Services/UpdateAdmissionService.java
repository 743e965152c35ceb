/*
 * Handles a message id passed in the start intent: it asks the server for that message's details
 * and applies them to the local student database. onStartCommand reads the extras and the stored
 * account, then hands the ids to the inner BackgroundService. Its UpdateRegisteration checks
 * connectivity, posts the message id with Volley and acts on the reply. When Ended is "1", every
 * local record of the student is deleted on an AsyncTask, and MainActivity restarts if no student
 * remains. Otherwise the student's dependent data is deleted, the student is moved to the new
 * class, and a fresh download is queued through JobScheduler or DownloadStudentData.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.MainActivity;
import com.mibeto.it.myschool.Util.Notification;
import com.mibeto.it.myschool.Util.School;
import com.mibeto.it.myschool.data.network.MySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAdmissionService extends Service {
    static final String TAG = "UpdateAdmissionService";
    /**
     * Holds this service. The inner BackgroundService declares its own context field, which
     * onStartCommand sets to this same object.
     */
    Context context = this;

    /**
     * Used only by SaveStudentPosition. The inner class reads a different preferences file, so
     * keys in one are never seen by the other.
     */
    private static final String PREF_NAME = "myschool";

    /**
     * Static and shared. Each catch writes its own CE code here right before logging, so it holds
     * the code of the latest failure in any instance.
     */
    static String ErrorCode = "CE00";

    public static final String KEY_POS = "StdPos";
    /**
     * 0 equals Context.MODE_PRIVATE, so the preferences file is readable only by this app.
     */
    int PRIVATE_MODE = 0;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    School school;

    String PASSWORD;
    String GaurdianPhone;


    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service cannot be bound; it runs only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The starter must use these exact extra keys; a missing key yields null rather than
            // an error here.
            String MessageType = intent.getStringExtra("MessageType");
            String org_id = intent.getStringExtra("org_ID");
            String subClass_ID = intent.getStringExtra("SubClassID");
            String student_ID = intent.getStringExtra("StudentID");
            String messageID = intent.getStringExtra("MessageID");
            String Ended = intent.getStringExtra("Ended");
            school=new School(this);


            DbManager mDatabase = DbManager.getInstance(context);
            // Only the first account row is read. A null or empty cursor leaves PASSWORD at its
            // earlier value.
            Cursor cursor=mDatabase.getAccount();
            if (cursor!=null){
                if (cursor.getCount()>0){
                    cursor.moveToFirst();
                    PASSWORD=cursor.getString(cursor.getColumnIndex("password"));
                }
                cursor.close();
            }

            // BackgroundService is a non-static inner class, so its code calls
            // checkNetworkConnection, SaveStudentPosition and stopService on this instance.
            BackgroundService backgroundService=new BackgroundService(this);
            backgroundService.UpdateRegisteration(org_id,messageID,student_ID,subClass_ID,Ended);

        }catch (Exception e){
            Log.i(TAG, "onStartCommand: "+e.getMessage());
            ErrorCode="CE01";
            DbManager mDatabase = DbManager.getInstance(getBaseContext());
            mDatabase.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }


        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent. In that case the first getStringExtra throws, and the catch above logs
        // CE01.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Returns true only when an active network reports isConnected. No active network, or any
     * exception, yields false; the exception is logged as CE08.
     */
    public boolean checkNetworkConnection(){
        boolean isConnected;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, so the null test
            // comes first.
            isConnected = (activeNetwork != null && activeNetwork.isConnected());
        }catch (Exception e){
            Log.i(TAG, "checkNetworkConnection: "+e.getMessage());
            ErrorCode="CE08";
            DbManager mDatabase = DbManager.getInstance(getBaseContext());
            mDatabase.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            isConnected=false;
        }

        return isConnected;
    }
    /**
     * Stores pos under StdPos in the myschool preferences file. The write happens on a new thread,
     * so the call returns before it is saved.
     */
    private void SaveStudentPosition(final int pos) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                    editor = pref.edit();

                    editor.putInt(KEY_POS, pos);

                    // commit writes synchronously, which is acceptable here because it runs on the
                    // spawned thread. The pref and editor fields are replaced on every call.
                    editor.commit();
                }
            }).start();
        }catch (Exception e){
            Log.i(TAG, "SaveStudentPosition: "+e.getMessage());
            ErrorCode="CE09";
            DbManager mDatabase = DbManager.getInstance(getBaseContext());
            mDatabase.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Wraps the network request and its reply handling. It borrows checkNetworkConnection,
     * SaveStudentPosition, stopService and the database from the enclosing service.
     */
    public class BackgroundService{
        /**
         * A separate preferences file from the outer PREF_NAME; getTokent reads REG_TOKEN from
         * here.
         */
        private static final String PREF_NAME="MySchoolapp";
        private static final String REG_TOKEN="REG_TOKEN";

        Context context;
        int PRIVATE_MODE = 0;
        SharedPreferences pref;
        SharedPreferences.Editor editor;


        private JobInfo jobInfo;
        private JobScheduler jobScheduler;

        public BackgroundService(Context context) {
            try {
                this.context = context;
            }catch (Exception e){
                Log.i(TAG, "BackgroundService: "+e.getMessage());
                ErrorCode="CE03";
                DbManager mDatabase = DbManager.getInstance(getBaseContext());
                mDatabase.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            }

        }


        /**
         * Ended selects the branch: "1" removes the student completely, and any other value moves
         * the student to a new class. OrgID, StdID and SubClassID come from the start intent and
         * are used beside the ids in the server reply.
         */
        public void UpdateRegisteration(final  String OrgID,final  String MessagID,final  String StdID,final  String SubClassID,final  String Ended){
            try {
                // With no connection, no request is made and the service is stopped in the else
                // branch.
                if (checkNetworkConnection()) {
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.portal.example/getMessageDetails.php", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Any ErrorCode other than "0000" makes no change and shows no
                                // notification.
                                if (jsonObject.getString("ErrorCode").equals("0000")) {

                                    JSONObject jsonObjectServer = jsonObject.getJSONObject("ServerResponse");

                                    String msgDetails = jsonObjectServer.getString("MessageDetails");
                                    // Every backslash is removed so that the escaped inner JSON
                                    // can be parsed. For example, {\"StdID\":\"5\"} becomes
                                    // {"StdID":"5"}.
                                    msgDetails = msgDetails.replaceAll("\\\\", "");
                                    final JSONObject jsonObjectDetails = new JSONObject(msgDetails);
                                    Log.i("MessageDetailsennmmvvv", ">>>[>> " + jsonObjectDetails.toString() + ">>]>>>");

                                    // stdID comes from the server reply, while StdID is the intent
                                    // parameter. The deletions use stdID, but this lookup, the
                                    // study-table delete and the later re-read use StdID, so they
                                    // address the same student only when the two match.
                                    final String stdID = jsonObjectDetails.getString("StdID");
                                    final String classID = jsonObjectDetails.getString("ClassID");
                                    final String GENDER = jsonObjectDetails.getString("Gender");
                                    String StudentGender = "";
                                    DbManager mDatabase = DbManager.getInstance(context);
                                    // A StdID or OrgID that is not a number throws
                                    // NumberFormatException. The last catch logs it as CE05 and
                                    // stops the service.
                                    final Cursor cursor = mDatabase.getStudents(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                    if (cursor != null) {
                                        if (cursor.getCount() > 0) {
                                            cursor.moveToFirst();
                                            // StudentGender holds the std_name column and is
                                            // appended to the message text. It stays empty when no
                                            // row matches.
                                            StudentGender = cursor.getString(cursor.getColumnIndex("std_name"));
                                        }
                                        cursor.close();
                                    }
                                    String gen;
                                    // Gender code "2" picks the second word form; "1" and any
                                    // other value share the first.
                                    if (GENDER.trim().equals("1")){
                                        gen=" الطالب ";
                                    }else if (GENDER.trim().equals("2")){
                                        gen=" الطالبة ";
                                    }else {
                                        gen=" الطالب ";
                                    }
                                    String message;
                                    String Title = "التسجيل - ";
                                    // A null Ended throws here, which lands in the CE05 catch and
                                    // stops the service.
                                    if (Ended.equals("1")){
                                        message = "تم إنهاء قبول "+gen+StudentGender;


                                        // Runs the deletions off the calling thread, then does the
                                        // empty-database check back on the main thread in
                                        // onPostExecute.
                                        new AsyncTask<String, Void, Void>() {

                                            @Override
                                            protected Void doInBackground(String... strings) {
                                                // Resets the stored StdPos to 0 before the student
                                                // is removed. The write happens on its own thread.
                                                SaveStudentPosition(0);
                                                DbManager mDatabase = DbManager.getInstance(context);
                                                mDatabase.DeleteStudentRegisteration(Integer.parseInt(stdID), Integer.valueOf(OrgID));
                                                mDatabase.DeleteStudentFees(Integer.parseInt(stdID), OrgID);
                                                mDatabase.DeleteStudentParts(Integer.parseInt(stdID), OrgID);
                                                mDatabase.DeleteStudentBehaviour(Integer.parseInt(stdID), OrgID);
                                                mDatabase.DeleteStudentAttendance(Integer.parseInt(stdID), OrgID);
                                                mDatabase.DeleteDailyBook(Integer.parseInt(stdID), OrgID);
                                                mDatabase.DeleteStudentTransport(Integer.parseInt(stdID), OrgID);
                                                mDatabase.DeleteStudentExamSubject(stdID, OrgID);
                                                mDatabase.DeleteStudentStudyTable(OrgID, Integer.parseInt(StdID));

                                                // The student row is deleted last, after each
                                                // dependent table has been cleared for that student.
                                                mDatabase.DeleteStudents(Integer.parseInt(stdID), OrgID);
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void aVoid) {
                                                super.onPostExecute(aVoid);
                                                DbManager mDatabase = DbManager.getInstance(context);
                                                Cursor cursor = mDatabase.getStudents();
                                                // If no students remain, MainActivity restarts in a
                                                // cleared task. NEW_TASK is required because context
                                                // is a service, not an activity.
                                                if (cursor == null || cursor.getCount() <= 0) {
                                                    Intent intent=new Intent(context, MainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    context.startActivity(intent);
                                                }
                                                if (cursor != null) cursor.close();

                                            }
                                        }.execute(stdID,OrgID);

                                        // Shown right after execute, so the notification can
                                        // appear before the deletions finish.
                                        Notification notification = new Notification(context);
                                        notification.DisplasyNotification(Title, message);

                                    }
                                    else{
                                        message = "تم ترحيل  "+gen+StudentGender;
                                        Title = "ترحيل الطلاب - ";

                                        // Only the first account row's phone is kept in the outer
                                        // GaurdianPhone field.
                                        Cursor cursor2 = mDatabase.getAccount();
                                        if (cursor2 != null) {
                                            if (cursor2.getCount() > 0) {
                                                cursor2.moveToFirst();
                                                GaurdianPhone = cursor2.getString(cursor2.getColumnIndex("phone"));
                                            }
                                            cursor2.close();
                                        }


                                        // These deletions run in order on the Volley callback.
                                        // They match the other branch except that DeleteStudents
                                        // is absent, so the student row stays and UpdateStudent
                                        // can move it.
                                        mDatabase.DeleteStudentRegisteration(Integer.parseInt(stdID), Integer.parseInt(OrgID));
                                        mDatabase.DeleteStudentFees(Integer.parseInt(stdID), OrgID);
                                        mDatabase.DeleteStudentParts(Integer.parseInt(stdID), OrgID);
                                        mDatabase.DeleteStudentBehaviour(Integer.parseInt(stdID), OrgID);
                                        mDatabase.DeleteStudentAttendance(Integer.parseInt(stdID), OrgID);
                                        mDatabase.DeleteDailyBook(Integer.parseInt(stdID), OrgID);
                                        mDatabase.DeleteStudentTransport(Integer.parseInt(stdID), OrgID);
                                        mDatabase.DeleteStudentExamSubject(stdID, OrgID);
                                        mDatabase.DeleteStudentStudyTable(OrgID, Integer.parseInt(stdID));

                                        // Runs whether or not the row below is found. SubClassID
                                        // here is the method's String parameter; the int of the
                                        // same name exists only inside the block below.
                                        mDatabase.UpdateStudent(StdID, classID, SubClassID, OrgID);

                                        // Re-reads the updated row to get the ids sent with the
                                        // download. If no row is found, nothing is scheduled and
                                        // no notification is shown.
                                        final Cursor cursor1 = mDatabase.getStudents(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                        if (cursor1 != null) {
                                            if (cursor1.getCount() > 0) {
                                                cursor1.moveToFirst();
                                                final int std_id = cursor1.getInt(cursor1.getColumnIndex("std_id"));
                                                final int org_id = cursor1.getInt(cursor1.getColumnIndex("org_ID"));
                                                final String db_name = cursor1.getString(cursor1.getColumnIndex("DbName"));
                                                final int gard_id = cursor1.getInt(cursor1.getColumnIndex("GardID"));
                                                final int SubClassID = cursor1.getInt(cursor1.getColumnIndex("SubClassID"));
                                                final String RegID = cursor1.getString(cursor1.getColumnIndex("RegID"));

                                                // API 24 and later use JobScheduler. Older versions
                                                // start DownloadStudentData directly with the same
                                                // keys and values.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                                    ComponentName componentName = new ComponentName(context, MyJobSchedulerStudentUpdate.class);
                                                    PersistableBundle persistableBundle = new PersistableBundle();
                                                    persistableBundle.putString("db_name", db_name);
                                                    persistableBundle.putString("org_ID", String.valueOf(org_id));
                                                    persistableBundle.putString("reg_id", RegID);
                                                    persistableBundle.putString("GaurdianID", String.valueOf(gard_id));
                                                    persistableBundle.putString("std_id", String.valueOf(std_id));
                                                    persistableBundle.putString("SubClassID", String.valueOf(SubClassID));
                                                    String Modulles="1,1,1,1,1,1,1,1,1";
                                                    persistableBundle.putString("GetModules", Modulles);

                                                    // The job id is 1112 plus the student's id, so
                                                    // back-to-back messages for different students
                                                    // each keep their download queued.
                                                    jobInfo = new JobInfo.Builder(1112 + std_id, componentName)
                                                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                                            .setExtras(persistableBundle)
                                                            .build();
                                                    jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                                    // Scheduling with an id that is already pending
                                                    // replaces that job, so a second message for the
                                                    // same student keeps only the newest extras.
                                                    jobScheduler.schedule(jobInfo);
                                                } else {
                                                    Intent intent = new Intent(context, DownloadStudentData.class);
                                                    intent.putExtra("db_name", String.valueOf(db_name));
                                                    intent.putExtra("org_ID", String.valueOf(org_id));
                                                    intent.putExtra("reg_id", RegID);
                                                    intent.putExtra("GaurdianID", String.valueOf(gard_id));
                                                    intent.putExtra("std_id", String.valueOf(std_id));
                                                    intent.putExtra("SubClassID", String.valueOf(SubClassID));
                                                    String Modulles="1,1,1,1,1,1,1,1,1";

                                                    intent.putExtra("GetModules", Modulles);
                                                    context.startService(intent);
                                                }
                                                // This notification appears only when the student
                                                // row was found, after the download has been queued.
                                                Notification notification = new Notification(context);
                                                notification.DisplasyNotification(Title, message);
                                            }
                                            // Closed whether or not it had a row.
                                            cursor1.close();
                                        }

                                    }


                                }


                            } catch (JSONException e) {
                                Log.i(TAG, "onResponse: "+e.getMessage());
                                ErrorCode="CE04";
                                DbManager mDatabase = DbManager.getInstance(getBaseContext());
                                mDatabase.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                                // stopService is the outer service's method, so a JSON parse
                                // failure stops this UpdateAdmissionService.
                                Intent intent = new Intent(context, UpdateAdmissionService.class);
                                stopService(intent);
                            }catch (Exception e){
                                Log.i(TAG, "onResponse: "+e.getMessage());
                                ErrorCode="CE05";
                                DbManager mDatabase = DbManager.getInstance(getBaseContext());
                                mDatabase.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                                // Other failures stop the service too.
                                Intent intent = new Intent(context, UpdateAdmissionService.class);
                                stopService(intent);
                            }
                        }


                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }


                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<>();
                            // The request body carries only the trimmed message id; all other
                            // fields come from the reply.
                            params.put("MessagID", MessagID.trim());

                            return params;
                        }

                    };
                    // The first attempt times out after 5000 ms and one retry is allowed. With a
                    // multiplier of 1.0, Volley adds 5000 × 1.0, so the retry waits 10000 ms.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));

                    // The request goes on the shared queue from MySingleton, and the listeners
                    // above run when it completes.
                    MySingleton.getmInstance(context).addToRequestQueue(stringRequest);
                } else {
                    stopService(new Intent(context, UpdateAdmissionService.class));
                }
            }catch (Exception e){
                Log.i(TAG, "UpdateRegisteration: "+e.getMessage());
                ErrorCode="CE06";
                DbManager mDatabase = DbManager.getInstance(getBaseContext());
                mDatabase.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            }
        }

        private String getTokent(){
            String token = null;
            try {
                // getApplication belongs to the enclosing service, and the file read is
                // MySchoolapp, not myschool.
                pref = getApplication().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                // Returns "" when no token is stored. It returns null only if the lookup throws,
                // after logging CE07.
                token = pref.getString(REG_TOKEN, "");
            }catch (Exception e){
                Log.i(TAG, "getTokent: "+e.getMessage());
                ErrorCode="CE07";
                DbManager mDatabase = DbManager.getInstance(getBaseContext());
                mDatabase.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            }

            return token;
        }
    }

}
