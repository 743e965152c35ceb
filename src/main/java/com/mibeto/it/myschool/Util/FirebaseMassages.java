/*
 * Takes a push message given as one comma-separated string, reports it back to the server and then
 * acts on it according to its first field. onMessageReceiving first checks the connection with
 * checkNetworkConnection. If there is one, it queues a Volley POST carrying the message id and the
 * guardian's OrgID and GardID from saved preferences. It then picks a branch by the type string.
 * Most types copy the remaining fields into a JobScheduler job on API 24 and up, or into an intent
 * for a started service below that; the rest write preferences, open the login screen, broadcast a
 * location or show a notification. Any exception is caught and stored through DbManager's catch
 * log with a code kept in the static ErrorCode field.
 */
package com.mibeto.it.myschool.Util;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.Services.InsertSuggestJobService;
import com.mibeto.it.myschool.Services.InsertSuggestServices;
import com.mibeto.it.myschool.Services.UpdateAdmissionJobService;
import com.mibeto.it.myschool.Services.UpdateAdmissionService;
import com.mibeto.it.myschool.Services.UpdateAttendanceJobService;
import com.mibeto.it.myschool.Services.UpdateBehaviorJobService;
import com.mibeto.it.myschool.Services.UpdateDaillyBookJobService;
import com.mibeto.it.myschool.Services.UpdateDailyBookService;
import com.mibeto.it.myschool.Services.UpdateFeesJobService;
import com.mibeto.it.myschool.Services.UpdateRegisterationJobService;
import com.mibeto.it.myschool.Services.UpdateRegisterationService;
import com.mibeto.it.myschool.Services.UpdateStudentAttendance;
import com.mibeto.it.myschool.Services.UpdateStudentBehavior;
import com.mibeto.it.myschool.Services.UpdateStudentData;
import com.mibeto.it.myschool.Services.UpdateStudentResultJobService;
import com.mibeto.it.myschool.Services.UpdateStudentResults;
import com.mibeto.it.myschool.Services.UpdateStudentTimeTable;
import com.mibeto.it.myschool.Services.UpdateStudentTransport;
import com.mibeto.it.myschool.Services.UpdateSuggestJobService;
import com.mibeto.it.myschool.Services.UpdateSuggestServices;
import com.mibeto.it.myschool.Services.UpdateSuggestType;
import com.mibeto.it.myschool.Services.UpdateSuggestTypeJobService;
import com.mibeto.it.myschool.Services.UpdateTimeTableJobService;
import com.mibeto.it.myschool.Services.UpdateTransportJobService;
import com.mibeto.it.myschool.data.network.MySingleton;
import com.mibeto.it.myschool.ui.auth.Login;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the Context given at construction, which every method uses for preferences, system
 * services, the database and starting work. The other instance fields are assigned again each time
 * they are used, not kept between messages.
 */
public class FirebaseMassages {

    /**
     * Preference file holding the login flag and the suspension marker written by type 10.
     */
    private static final String PREF_NAME = "MySchoolapp";
    /**
     * Preference file read while the acknowledgement body is built; its OrgID and GardID ints
     * become the OrgID and EntityID form fields.
     */
    private static final String GUARDIAN_DATA = "GuardianData";
    /**
     * Preference file where type 010 keeps the latest trip type and trip date.
     */
    private static final String PREF_TRIPE = "PREF_TRIPE";
    Context context;
    /**
     * Each of these handles is fetched again just before it is used, so a value left from an
     * earlier message is never read through them.
     */
    SharedPreferences pref, guardian_App, pref_tripe;
    SharedPreferences.Editor editor, guardian_Editor_App, editor_tripe;
    /**
     * 0 is the value of Context.MODE_PRIVATE, so each preference file is opened private to the
     * app.
     */
    int PRIVATE_MODE = 0;

    /**
     * Assigned again by every job-scheduling branch; the last job built and the scheduler service
     * stay here until the next message.
     */
    private JobScheduler jobScheduler;
    private JobInfo jobInfo;
    PendingIntent pendingIntent;

    /**
     * Tag for logcat and the source name passed to DbManager.insertCatchLog.
     */
    static final String TAG = "FirebaseMassage" ;
    /**
     * Static, so all instances share one value. Each catch block sets its own code just before
     * logging: CE01 for the response listener, CE02 for the error listener, headers and params,
     * CE03 for the dispatch and CE04 for the connectivity check.
     */
    static String ErrorCode ="CE00";

    /**
     * The context is kept and read again later by the Volley callbacks, after onMessageReceiving
     * has returned, so it has to stay usable for as long as a request may be pending.
     */
    public FirebaseMassages(Context context) {
        this.context = context;
    }

    /**
     * Most types lay out their fields as org id, subclass id, student id and message id at indexes
     * 1 to 4. For example, "1,5,12,300,77" gives orgID 5, SubClassID 12, StudentID 300 and
     * MessageID 77, and it schedules the registration job. A null message fails at the split and
     * reaches the outer catch before anything is sent. A message too short for its branch is still
     * acknowledged, then fails at the first missing index and reaches the same catch. A type with
     * no branch gets the acknowledgement only.
     */
    public void onMessageReceiving(String messageReceived) {
        try {

            Log.i(TAG, "message: " + messageReceived);

            // split drops trailing empty fields, so "6,5,12,300,40,88," has six elements, not
            // seven. Fields are not trimmed, so a space after a comma stays in the value.
            String[] data_array = messageReceived.split(",");

            // The type is compared as a string, so "10" and "010", or "11" and "011", reach
            // different branches.
            final String MessageType = data_array[0];
            final String orgID;
            final String SubClassID;
            final String StudentID;
            String MessageID;

            Log.i(TAG, "MessageType: " + MessageType);

            //get the recent downloaded date.
            Date currentTime = Calendar.getInstance().getTime();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String date = formatter.format(currentTime);

            //--------------------Update MessageID  Start------------------------------
            if (checkNetworkConnection()) {
                Log.i("FireBase", "Internet Found");

                // Only logs the reply. Nothing below waits for it or reads it, because the
                // dispatch continues as soon as the request is queued.
                Response.Listener<String> response_Listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("FireBase", response);
                        try {

                            // The non-null branch only logs the reply, and the else branch only
                            // logs that the reply was missing; neither changes any stored state.
                            if (response != null) {
                                try {

                                    Log.i("FireBase", "messageReceived Response: " + response);

                                } catch (Error error) {

                                    Log.i("FireBase", "messageReceived Error: " + error.getMessage());

                                }
                            } else {

                                Log.i("FireBase", "messageReceived Error:  Response == Null data...");
                            }

                        } catch (Exception ex) {
                            // Like every catch block here, it logs the message, sets ErrorCode and
                            // stores the text together with the line of the top stack frame in the
                            // DbManager catch log.
                            Log.i(TAG, "onResponse: "+ex.getMessage());
                            ErrorCode = "CE01";
                            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());

                        }

                    }
                };

                // Only logs the failure. The request is not queued again after Volley gives up, so
                // the server may never receive this acknowledgement.
                Response.ErrorListener error_Listener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {


                        try {
                            Log.i("FireBase", "messageReceived Response error: " + error.getMessage());

                        } catch (Exception ex) {
                            Log.i(TAG, "onErrorResponse: "+ex.getMessage());
                            ErrorCode = "CE02";
                            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());
                        }

                    }
                };


                // POST whose form fields come from getParams. Volley calls getHeaders and
                // getParams when it builds the request on its own thread, so they read the
                // captured data_array and the preferences at that later time.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.example/messageReceived.php", response_Listener, error_Listener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {

                        // Declares the form encoding that matches the key-value body Volley builds
                        // from the params map.
                        Map<String, String> headers = new HashMap<>();

                        try {

                            headers.put("Content-Type", "application/x-www-form-urlencoded");


                        } catch (Exception ex) {
                            Log.i(TAG, "getHeaders: "+ex.getMessage());
                            ErrorCode = "CE02";
                            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());
                        }


                        return headers;
                    }

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {

                        Map<String, String> params = new HashMap<String, String>();

                        try {

                            // Type 6 carries ClassID at index 4 and the message id at index 5, and
                            // type 61 is read the same way, although no dispatch branch handles
                            // 61. Every other type takes index 4. If the message is shorter than
                            // the index read, the exception is caught below and the map returns
                            // empty, so the server gets no fields. For type 010, index 4 is the
                            // trip type, which is therefore sent as MessageID.
                            if (data_array[0].equals("6") || data_array[0].equals("61")) {

                                params.put("MessageID", data_array[5]);

                            } else {

                                params.put("MessageID", data_array[4]);
                            }

                            // Read when the body is built, so the values saved at that moment are
                            // the ones sent, even if they changed after the message arrived.
                            guardian_App = context.getSharedPreferences(GUARDIAN_DATA, PRIVATE_MODE);

                            // Missing keys default to 0, so a device without saved guardian data
                            // sends OrgID 0 and EntityID 0.
                            params.put("OrgID", String.valueOf(guardian_App.getInt("OrgID", 0)));
                            params.put("EntityID", String.valueOf(guardian_App.getInt("GardID", 0)));
                            params.put("EntityType", "0");

                        } catch (Exception ex) {
                            Log.i(TAG, "getParams: "+ex.getMessage());
                            ErrorCode = "CE02";
                            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());
                        }


                        return params;
                    }
                };

                // Each attempt gets a one-second timeout (1 * 1000 ms), with Volley's default
                // retry count and backoff multiplier, before the error listener runs.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                        1 * 1000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // Queued on the queue returned by MySingleton.getmInstance. The call returns at
                // once, and the type handling below runs without waiting for the reply.
                MySingleton.getmInstance(context).addToRequestQueue(stringRequest);

            } else {

                Log.i("messageReceivedresponse", "No Internet Found");

            }
            //--------------------Update MessageID  End--------------------------------

            // 10 ,,,, suspension.
            if (MessageType.equals("10")) {

                // Type 10 reads no field after the type. apply updates the in-memory preferences
                // at once and writes them to disk in the background, so is_login false and
                // Suspended 1 are set before Login starts.
                pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                editor = pref.edit();
                editor.putBoolean("is_login", false);
                editor.putInt("Suspended", 1);
                editor.apply();

                Intent i = new Intent(context, Login.class);
                // NEW_TASK lets an activity start from a context that may not be an activity.
                // CLEAR_TASK with it removes the activities already in that task, so back does not
                // return to earlier screens.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);

            } else if (MessageType.equals("1")) { // 1 ,,,, update Registration data.

                // The student-scoped fields sit at indexes 1 to 4; a message with fewer than five
                // fields stops here and goes to the outer catch.
                orgID = data_array[1];
                SubClassID = data_array[2];
                StudentID = data_array[3];
                MessageID = data_array[4];

                // On API 24 and up the work is handed to JobScheduler with a network requirement.
                // Below that, the matching service is started at once with the same values under
                // the same keys as intent extras, including org_ID for the org id. The other
                // branches that start work follow this same pattern.
                if (Build.VERSION.SDK_INT >= 24) {

                    ComponentName componentName = new ComponentName(context, UpdateRegisterationJobService.class);

                    PersistableBundle persistableBundle = new PersistableBundle();

                    persistableBundle.putString("MessageType", MessageType);
                    persistableBundle.putString("org_ID", orgID);
                    persistableBundle.putString("SubClassID",SubClassID);
                    persistableBundle.putString("StudentID",StudentID);
                    persistableBundle.putString("MessageID",MessageID);

                    // The job id is taken from the worker class name and the student, so it
                    // differs from the ids of types 9 and 11, and a message for another student
                    // does not replace a pending one.
                    JobInfo.Builder mJobInfoBuilder = new JobInfo.Builder((componentName.getClassName() + StudentID).hashCode(), componentName);
                    // NETWORK_TYPE_ANY holds the job until some network is connected, so a message
                    // received offline is still processed once the device reconnects.
                    mJobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    mJobInfoBuilder.setExtras(persistableBundle);
                    jobInfo = mJobInfoBuilder.build();

                    // schedule replaces any pending job with the same id, so the choice of id
                    // decides whether messages of a type queue up as one job or several.
                    jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(jobInfo);

                } else {

                    Intent intent = new Intent(context, UpdateRegisterationService.class);
                    intent.putExtra("MessageType", MessageType);
                    intent.putExtra("org_ID", orgID);
                    intent.putExtra("SubClassID",SubClassID);
                    intent.putExtra("StudentID",StudentID);
                    intent.putExtra("MessageID",MessageID);
                    context.startService(intent);
                }

            } else if (MessageType.equals("2")) { // 2 ,,,, update Fees data.

                orgID = data_array[1];
                SubClassID = data_array[2];
                StudentID = data_array[3];
                MessageID = data_array[4];

                if (Build.VERSION.SDK_INT >= 24) {

                    ComponentName componentName = new ComponentName(context, UpdateFeesJobService.class);

                    PersistableBundle persistableBundle = new PersistableBundle();

                    persistableBundle.putString("MessageType", MessageType);
                    persistableBundle.putString("org_ID", orgID);
                    persistableBundle.putString("SubClassID",SubClassID);
                    persistableBundle.putString("StudentID",StudentID);
                    persistableBundle.putString("MessageID",MessageID);

                    // The id is the hash of the worker's class name, so a later type 2 message
                    // replaces a pending type 2 job, whatever the student.
                    JobInfo.Builder mJobInfoBuilder = new JobInfo.Builder(componentName.getClassName().hashCode(), componentName);
                    mJobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    mJobInfoBuilder.setExtras(persistableBundle);
                    jobInfo = mJobInfoBuilder.build();

                    jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(jobInfo);

                } else {

                    // Below API 24, fees go to UpdateStudentData, a different class from the job
                    // worker used on newer devices.
                    Intent intent = new Intent(context, UpdateStudentData.class);
                    intent.putExtra("MessageType", MessageType);
                    intent.putExtra("org_ID", orgID);
                    intent.putExtra("SubClassID",SubClassID);
                    intent.putExtra("StudentID", StudentID);
                    intent.putExtra("MessageID",MessageID);
                    context.startService(intent);
                }

            } else if (MessageType.equals("3")) { // 3 ,,,, update Transport data.

                orgID = data_array[1];
                SubClassID = data_array[2];
                StudentID = data_array[3];
                MessageID = data_array[4];

                if (Build.VERSION.SDK_INT >= 24) {

                    ComponentName componentName = new ComponentName(context, UpdateTransportJobService.class);

                    PersistableBundle persistableBundle = new PersistableBundle();

                    persistableBundle.putString("MessageType", MessageType);
                    persistableBundle.putString("org_ID", orgID);
                    persistableBundle.putString("SubClassID",SubClassID);
                    persistableBundle.putString("StudentID",StudentID);
                    persistableBundle.putString("MessageID",MessageID);

                    // The same class-name hash scheme as type 2 applies, so only the latest
                    // pending transport job is kept.
                    JobInfo.Builder mJobInfoBuilder = new JobInfo.Builder(componentName.getClassName().hashCode(), componentName);
                    mJobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    mJobInfoBuilder.setExtras(persistableBundle);
                    jobInfo = mJobInfoBuilder.build();

                    jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(jobInfo);

                } else {

                    Intent intent = new Intent(context, UpdateStudentTransport.class);
                    intent.putExtra("MessageType", MessageType);
                    intent.putExtra("org_ID", orgID);
                    intent.putExtra("SubClassID",SubClassID);
                    intent.putExtra("StudentID", StudentID);
                    intent.putExtra("MessageID",MessageID);
                    Log.i("here", StudentID);
                    context.startService(intent);

                }


            } else if (MessageType.equals("4")) { // 4 ,,,, update timeTable data.

                orgID = data_array[1];
                SubClassID = data_array[2];
                StudentID = data_array[3];
                MessageID = data_array[4];

                if (Build.VERSION.SDK_INT >= 24) {

                    ComponentName componentName = new ComponentName(context, UpdateTimeTableJobService.class);

                    PersistableBundle persistableBundle = new PersistableBundle();

                    persistableBundle.putString("MessageType", MessageType);
                    persistableBundle.putString("org_ID", orgID);
                    persistableBundle.putString("SubClassID",SubClassID);
                    persistableBundle.putString("StudentID",StudentID);
                    persistableBundle.putString("MessageID",MessageID);

                    // With the fixed id 214, a second timetable message replaces one still
                    // pending, so only the latest extras reach the job if the first has not run.
                    JobInfo.Builder mJobInfoBuilder = new JobInfo.Builder(214, componentName);
                    mJobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    mJobInfoBuilder.setExtras(persistableBundle);
                    jobInfo = mJobInfoBuilder.build();

                    jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(jobInfo);

                } else {

                    Intent intent = new Intent(context, UpdateStudentTimeTable.class);
                    intent.putExtra("MessageType", MessageType);
                    intent.putExtra("org_ID", orgID);
                    intent.putExtra("SubClassID",SubClassID);
                    intent.putExtra("StudentID", StudentID);
                    intent.putExtra("MessageID",MessageID);
                    context.startService(intent);

                }


            } else if (MessageType.equals("5")) { // 5 ,,,, update StudentAttendance data.

                Log.i( TAG, "onMessageReceiving: " + "=============================== onMessageReceiving");


                // Attendance uses the common layout, so MessageID here is index 4, the same index
                // getParams sent to the server.
                orgID = data_array[1];
                SubClassID = data_array[2];
                StudentID = data_array[3];
                MessageID = data_array[4];


                if (Build.VERSION.SDK_INT >= 24) {

                    ComponentName componentName = new ComponentName(context, UpdateAttendanceJobService.class);

                    PersistableBundle persistableBundle = new PersistableBundle();

                    persistableBundle.putString("MessageType", MessageType);
                    persistableBundle.putString("org_ID", orgID);
                    persistableBundle.putString("SubClassID",SubClassID);
                    persistableBundle.putString("StudentID",StudentID);
                    persistableBundle.putString("MessageID",MessageID);

                    Log.i(TAG, "onMessageReceiving:" + "JobInfo" + " MessageID" + MessageID);

                    // Job id 212 is used by this type only.
                    JobInfo.Builder mJobInfoBuilder = new JobInfo.Builder(212, componentName);
                    mJobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    mJobInfoBuilder.setExtras(persistableBundle);
                    jobInfo = mJobInfoBuilder.build();

                    jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(jobInfo);

                } else {

                    Intent intent = new Intent(context, UpdateStudentAttendance.class);
                    intent.putExtra("MessageType", MessageType);
                    intent.putExtra("org_ID", orgID);
                    intent.putExtra("SubClassID",SubClassID);
                    intent.putExtra("StudentID", StudentID);
                    intent.putExtra("MessageID",MessageID);
                    context.startService(intent);

                    Log.i(TAG, "onMessageReceiving: " + "MessageID" + MessageID);

                }


            } else if (MessageType.equals("6") ) { // 6 ,,,, update student Daily Book Data.

                String operation,ClassID;

                // ClassID at index 4 pushes the message id to index 5, which matches the index
                // getParams uses. For "6,5,12,300,40,88" the job gets ClassID 40, MessageID 88 and
                // operation ADD.
                orgID = data_array[1];

                SubClassID = data_array[2];
                StudentID = data_array[3];
                ClassID = data_array[4];
                MessageID = data_array[5];

                operation = "ADD";
                Log.i("OrgID", orgID);

                // a seventh field marks a deletion
                if(data_array.length == 7){

                    // Only exactly seven fields give DEL. Eight or more stay ADD, and so does a
                    // trailing empty seventh field, because split drops it.
                    operation = "DEL";

                }

                if (Build.VERSION.SDK_INT >= 24) {

                    ComponentName componentName = new ComponentName(context, UpdateDaillyBookJobService.class);

                    PersistableBundle persistableBundle = new PersistableBundle();

                    Log.i("MessageType",MessageType);
                    persistableBundle.putString("MessageType", MessageType);
                    persistableBundle.putString("org_ID", orgID);
                    persistableBundle.putString("SubClassID",SubClassID);
                    persistableBundle.putString("StudentID", StudentID);
                    persistableBundle.putString("MessageID",MessageID);
                    persistableBundle.putString("operation",operation);
                    persistableBundle.putString("ClassID",ClassID);

                    // Fixed id 1333 is shared by all type 6 messages, so a newer one replaces a
                    // pending one, even if it is for another student or is an ADD following a DEL.
                    JobInfo.Builder mJobInfoBuilder = new JobInfo.Builder(1333, componentName);
                    mJobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    mJobInfoBuilder.setExtras(persistableBundle);
                    jobInfo = mJobInfoBuilder.build();

                    jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(jobInfo);

                } else {

                    Intent intent = new Intent(context, UpdateDailyBookService.class);

                    intent.putExtra("MessageType", MessageType);
                    intent.putExtra("org_ID", orgID);
                    intent.putExtra("SubClassID",SubClassID);
                    intent.putExtra("StudentID", StudentID);
                    intent.putExtra("MessageID",MessageID);
                    intent.putExtra("operation",operation);
                    intent.putExtra("ClassID",ClassID);
                    context.startService(intent);

                }


            } else if (MessageType.equals("7")) { // 7 ,,,, update student Behavior Data.

                orgID = data_array[1];
                SubClassID = data_array[2];
                StudentID = data_array[3];
                MessageID = data_array[4];

                if (Build.VERSION.SDK_INT >= 24) {

                    ComponentName componentName = new ComponentName(context, UpdateBehaviorJobService.class);

                    PersistableBundle persistableBundle = new PersistableBundle();

                    persistableBundle.putString("MessageType", MessageType);
                    persistableBundle.putString("org_ID", orgID);
                    persistableBundle.putString("SubClassID",SubClassID);
                    persistableBundle.putString("StudentID", StudentID);
                    persistableBundle.putString("MessageID",MessageID);

                    // With the fixed id 555, a newer behaviour message replaces one still pending,
                    // whatever the student.
                    JobInfo.Builder mJobInfoBuilder = new JobInfo.Builder(555, componentName);
                    mJobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    mJobInfoBuilder.setExtras(persistableBundle);
                    jobInfo = mJobInfoBuilder.build();

                    jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(jobInfo);

                } else {

                    Intent intent = new Intent(context, UpdateStudentBehavior.class);
                    intent.putExtra("MessageType", MessageType);
                    intent.putExtra("org_ID", orgID);
                    intent.putExtra("SubClassID",SubClassID);
                    intent.putExtra("StudentID", StudentID);
                    intent.putExtra("MessageID",MessageID);
                    context.startService(intent);

                }


            } else if (MessageType.equals("8")) { // 8 ,,,, update student Result Data.

                Log.i("FireBase: ", "Exams");

                orgID = data_array[1];
                SubClassID = data_array[2];
                StudentID = data_array[3];
                MessageID = data_array[4];

                if (Build.VERSION.SDK_INT >= 24) {

                    ComponentName componentName = new ComponentName(context, UpdateStudentResultJobService.class);

                    PersistableBundle persistableBundle = new PersistableBundle();

                    persistableBundle.putString("MessageType", MessageType);
                    persistableBundle.putString("org_ID", orgID);
                    persistableBundle.putString("SubClassID",SubClassID);
                    persistableBundle.putString("StudentID", StudentID);
                    persistableBundle.putString("MessageID",MessageID);


                    // The job id is taken from the worker class name, so it differs from the id
                    // 212 that type 5 uses.
                    JobInfo.Builder mJobInfoBuilder = new JobInfo.Builder(componentName.getClassName().hashCode(), componentName);
                    mJobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    mJobInfoBuilder.setExtras(persistableBundle);
                    jobInfo = mJobInfoBuilder.build();

                    jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(jobInfo);

                } else {

                    // Below API 24, results go to UpdateStudentResults with the same five extras
                    // as the job.
                    Intent intent = new Intent(context, UpdateStudentResults.class);
                    intent.putExtra("MessageType", MessageType);
                    intent.putExtra("org_ID", orgID);
                    intent.putExtra("SubClassID",SubClassID);
                    intent.putExtra("StudentID", StudentID);
                    intent.putExtra("MessageID",MessageID);
                    context.startService(intent);

                }


            } else if (MessageType.equals("9") ) { // 9 ,,,, update Admission data.

                String Ended;
                orgID = data_array[1];
                SubClassID = data_array[2];
                StudentID = data_array[3];
                MessageID = data_array[4];
                // Types 9 and 11 start the same worker classes, and only MessageType and Ended
                // differ between them: Ended is 1 here and 0 in type 11.
                Ended ="1";

                if (Build.VERSION.SDK_INT >= 24) {

                    ComponentName componentName = new ComponentName(context, UpdateAdmissionJobService.class);

                    PersistableBundle persistableBundle = new PersistableBundle();

                    persistableBundle.putString("MessageType", MessageType);
                    persistableBundle.putString("org_ID", orgID);
                    persistableBundle.putString("SubClassID",SubClassID);
                    persistableBundle.putString("StudentID",StudentID);
                    persistableBundle.putString("MessageID",MessageID);
                    persistableBundle.putString("Ended",Ended);

                    // The job id is taken from the worker class name and the student, so it is
                    // shared with type 11 of the same student only. Either one replaces
                    // whichever is still pending for that student.
                    JobInfo.Builder mJobInfoBuilder = new JobInfo.Builder((componentName.getClassName() + StudentID).hashCode(), componentName);
                    mJobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    mJobInfoBuilder.setExtras(persistableBundle);
                    jobInfo = mJobInfoBuilder.build();

                    jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(jobInfo);

                } else {

                    Intent intent = new Intent(context, UpdateAdmissionService.class);
                    intent.putExtra("MessageType", MessageType);
                    intent.putExtra("org_ID", orgID);
                    intent.putExtra("SubClassID",SubClassID);
                    intent.putExtra("StudentID",StudentID);
                    intent.putExtra("MessageID",MessageID);
                    intent.putExtra("Ended",Ended);
                    context.startService(intent);
                }

            } else if (MessageType.equals("010") ) { // 010 ,,,, driver location and trip data.

                // Type 010 carries no org, student or message id. Fields 1 to 5 are latitude,
                // longitude, account type, trip type and trip date, all kept as strings, so the
                // message needs at least six fields.
                String trip_type,trip_date,location_lat,location_long,account_type;

                location_lat = data_array[1];
                location_long = data_array[2];
                account_type = data_array[3];
                trip_type = data_array[4];
                trip_date = data_array[5];

                // This broadcast is limited to this app's package. Only its receivers registered
                // for "Driver_Location" get it.
                Intent intent = new Intent("Driver_Location");
                intent.setPackage(context.getPackageName());
                // The broadcast carries only the position and account type; trip type and date are
                // saved below for readers of PREF_TRIPE.
                intent.putExtra("Loc_Lat", location_lat);
                intent.putExtra("Loc_Long", location_long);
                intent.putExtra("AccountType", account_type);
                context.sendBroadcast(intent);

                // Each 010 message overwrites the previous TripType and TripeDate; apply writes
                // them in the background.
                pref_tripe = context.getSharedPreferences(PREF_TRIPE,PRIVATE_MODE);
                editor_tripe = pref_tripe.edit();
                editor_tripe.putString("TripType", trip_type);
                editor_tripe.putString("TripeDate", trip_date);
                editor_tripe.apply();

            } else if (MessageType.equals("011") ) { // 011 ,,,, trip start notification.

                // Type 011 reads no field after the type. It passes a fixed title and body to
                // Notification and starts no job and changes no data.
                new Notification(context)
                        .DisplasyNotification("ترحيل الطلاب", "لقد بدأت رحلة خط الترحيل الخاصة بكم الرجاء التهيئ ومتابعة سير الخط على الخريطة من الان الي وصول الطالب الى المدرسة  ");
            } else if (MessageType.equals("11") ) { // 11 ,,,, update Admission data.

                // Same layout and the same class-plus-student job id as type 9, with Ended fixed
                // at 0 for both paths.
                orgID = data_array[1];
                SubClassID = data_array[2];
                StudentID = data_array[3];
                MessageID = data_array[4];

                if (Build.VERSION.SDK_INT >= 24) {

                    ComponentName componentName = new ComponentName(context, UpdateAdmissionJobService.class);

                    PersistableBundle persistableBundle = new PersistableBundle();

                    persistableBundle.putString("MessageType", MessageType);
                    persistableBundle.putString("org_ID", orgID);
                    persistableBundle.putString("SubClassID",SubClassID);
                    persistableBundle.putString("StudentID",StudentID);
                    persistableBundle.putString("MessageID",MessageID);
                    persistableBundle.putString("Ended","0");

                    JobInfo.Builder mJobInfoBuilder = new JobInfo.Builder((componentName.getClassName() + StudentID).hashCode(), componentName);
                    mJobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    mJobInfoBuilder.setExtras(persistableBundle);
                    jobInfo = mJobInfoBuilder.build();

                    jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(jobInfo);

                } else {

                    Intent intent = new Intent(context, UpdateAdmissionService.class);
                    intent.putExtra("MessageType", MessageType);
                    intent.putExtra("org_ID", orgID);
                    intent.putExtra("SubClassID",SubClassID);
                    intent.putExtra("StudentID",StudentID);
                    intent.putExtra("MessageID",MessageID);
                    intent.putExtra("Ended","0");
                    context.startService(intent);
                }

            }  else if (MessageType.equals("12") ) { // 12 ,,,, update password (Account table) data.

                // Type 12 runs entirely on the calling thread, with no job or service. It reads
                // the account id from index 3, passes it with 0 to DbManager.UpdateAccountInfo,
                // then shows a fixed notification. It needs at least four fields.
                String account_id;
                orgID = data_array[1];
                SubClassID = data_array[2];
                account_id = data_array[3];


                // A failure here skips the notification below and reaches the outer catch with
                // code CE03.
                DbManager.getInstance(context).UpdateAccountInfo(account_id,0);

                new Notification(context)
                        .DisplasyNotification("تعديل كلمة المرور", " تم تعديل كلمة المرور الخاصة بك  ");

            } else if (MessageType.equals("14") ) { // 14 ,,,, update Suggestion.

                // Types 14, 15 and 16 skip index 2: org id at 1, student id at 3, message id at 4,
                // and Ended always 0. They differ only in worker class and fixed job id (231, 232,
                // 242), so each of these types keeps at most one pending job.
                orgID = data_array[1];
                StudentID = data_array[3];
                MessageID = data_array[4];
                Log.i("FireBase: ", "MessageID: "+MessageID);

                if (Build.VERSION.SDK_INT >= 24) {

                    ComponentName componentName = new ComponentName(context, UpdateSuggestJobService.class);

                    PersistableBundle persistableBundle = new PersistableBundle();

                    persistableBundle.putString("MessageType", MessageType);
                    persistableBundle.putString("org_ID", orgID);
                    persistableBundle.putString("StudentID",StudentID);
                    persistableBundle.putString("MessageID",MessageID);
                    persistableBundle.putString("Ended","0");

                    JobInfo.Builder mJobInfoBuilder = new JobInfo.Builder(231, componentName);
                    mJobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    mJobInfoBuilder.setExtras(persistableBundle);
                    jobInfo = mJobInfoBuilder.build();

                    jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(jobInfo);

                } else {

                    Intent intent = new Intent(context, UpdateSuggestServices.class);
                    intent.putExtra("MessageType", MessageType);
                    intent.putExtra("org_ID", orgID);
                    intent.putExtra("StudentID",StudentID);
                    intent.putExtra("MessageID",MessageID);
                    intent.putExtra("Ended","0");
                    context.startService(intent);
                }

            } else if (MessageType.equals("15") ) { // 15 ,,,, update Type.

                // Same field layout as type 14. The worker is UpdateSuggestTypeJobService, or
                // UpdateSuggestType below API 24.
                orgID = data_array[1];
                StudentID = data_array[3];
                MessageID = data_array[4];

                if (Build.VERSION.SDK_INT >= 24) {

                    ComponentName componentName = new ComponentName(context, UpdateSuggestTypeJobService.class);

                    PersistableBundle persistableBundle = new PersistableBundle();

                    persistableBundle.putString("MessageType", MessageType);
                    persistableBundle.putString("org_ID", orgID);
                    persistableBundle.putString("StudentID",StudentID);
                    persistableBundle.putString("MessageID",MessageID);
                    persistableBundle.putString("Ended","0");

                    JobInfo.Builder mJobInfoBuilder = new JobInfo.Builder(232, componentName);
                    mJobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    mJobInfoBuilder.setExtras(persistableBundle);
                    jobInfo = mJobInfoBuilder.build();

                    jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(jobInfo);

                } else {

                    Intent intent = new Intent(context, UpdateSuggestType.class);
                    intent.putExtra("MessageType", MessageType);
                    intent.putExtra("org_ID", orgID);
                    intent.putExtra("StudentID",StudentID);
                    intent.putExtra("MessageID",MessageID);
                    intent.putExtra("Ended","0");
                    context.startService(intent);
                }

            } else if (MessageType.equals("16") ) { // 16 ,,,, insert Suggestion.

                // Same field layout as type 14. The worker is InsertSuggestJobService, or
                // InsertSuggestServices below API 24.
                orgID = data_array[1];
                StudentID = data_array[3];
                MessageID = data_array[4];

                if (Build.VERSION.SDK_INT >= 24) {

                    ComponentName componentName = new ComponentName(context, InsertSuggestJobService.class);

                    PersistableBundle persistableBundle = new PersistableBundle();

                    persistableBundle.putString("MessageType", MessageType);
                    persistableBundle.putString("org_ID", orgID);
                    persistableBundle.putString("StudentID",StudentID);
                    persistableBundle.putString("MessageID",MessageID);
                    persistableBundle.putString("Ended","0");

                    JobInfo.Builder mJobInfoBuilder = new JobInfo.Builder(242, componentName);
                    mJobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    mJobInfoBuilder.setExtras(persistableBundle);
                    jobInfo = mJobInfoBuilder.build();

                    jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(jobInfo);

                } else {

                    Intent intent = new Intent(context, InsertSuggestServices.class);
                    intent.putExtra("MessageType", MessageType);
                    intent.putExtra("org_ID", orgID);
                    intent.putExtra("StudentID",StudentID);
                    intent.putExtra("MessageID",MessageID);
                    intent.putExtra("Ended","0");
                    context.startService(intent);
                }

            }

        } catch (Exception ex) {

            // Catches any failure in parsing or dispatch, such as a missing index. By then the
            // acknowledgement may already be queued, and earlier steps of the branch, such as
            // preference writes, stay done.
            Log.i(TAG, "onMessageReceiving: " + ex.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());

        }

    }

    //Internet Connectivity Checking.
    public boolean checkNetworkConnection(){

        // Starts false, so a failure in the lookup below is reported as no connection.
        boolean isConnected = false;

        try {

            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Null when no network is active, which the next line treats as not connected.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            isConnected = (networkInfo != null && networkInfo.isConnected());

        }
        catch (Exception ex){

            Log.i(TAG, "checkNetworkConnection: "+ex.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());
        }
        return isConnected;
    }

}
