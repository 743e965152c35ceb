/*
 * Runs the app's launch screen: it applies the saved language, plays the logo animations, waits
 * two seconds on a worker thread and then picks the next screen. When a validated account with a
 * student row exists, or when no account exists at all, it first asks the server for account info.
 * It then compares the server's version name with the installed one and shows a forced or optional
 * update dialog. If the local and server active years fail its rule, it instead rebuilds local
 * tables and schedules per-student downloads. Most paths end in Check_Login, which reads the local
 * account row and the login flag to choose the validate, login, create-account or main screen.
 * Failures set the shared static ErrorCode, log it through DbManager and show it through AppConst.
 */
package com.mibeto.it.myschool.ui.auth;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.MainActivity;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Services.DownloadStudentData;
import com.mibeto.it.myschool.Services.MyJobSchedulerStudentUpdate;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.data.network.MySingleton;
import com.mibeto.it.myschool.ui.behaviour.Student;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash_Screen extends AppCompatActivity {
    /**
     * Worker thread created in animateSplaschScreen; it does the two-second wait and then the
     * database and network checks away from the UI thread.
     */
    Thread splashTread;
    /**
     * Both update dialogs share this one reference; onDestroy dismisses whichever was created last
     * if it is still showing.
     */
    AlertDialog alertDialog;
    /**
     * lan holds the language code from getLocal, which defaults to "ar"; any value other than "en"
     * selects the non-English logo resources.
     */
    String lan,versionName = "";
    private static final String PREF_NAME = "MySchoolapp";
    private static final String VERSION_NAME = "MySchoolVersion";
    private static final String IS_LOGIN = "is_login";
    private static final String KEY_NAME = "fname";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_PASS = "pass";
    private static final String REG_TOKEN = "REG_TOKEN";
    static final String TAG = "SplashScreen";
    /**
     * pref holds the login flag and the stored token under PREF_NAME; pref_VERSION records the
     * pending update kind and target version. Both are assigned in onCreate before the animation
     * thread can read them.
     */
    SharedPreferences pref,pref_VERSION;
    SharedPreferences.Editor editor,editor_VERSION;
    /**
     * Zero is the value of Context.MODE_PRIVATE, so both preference files are opened private to
     * the app.
     */
    int PRIVATE_MODE = 0;
    ImageView  LogoImage;
    int CurrentVersionCode=0;
    String CurrentVersionName="";
    /**
     * Active year read from the local account table in CheckApp_Update; if several rows exist the
     * last one wins, and it stays 0 when the table is empty.
     */
    int AccountActiveYear = 0;
    /**
     * Used only on API 24 and above to queue per-student update jobs.
     */
    private JobScheduler jobScheduler;
    private JobInfo jobInfo;
    /**
     * Static, so the most recent failure code stays visible across instances; each catch block
     * overwrites it before logging it with insertCatchLog and showing it with ShowWaringDailog.
     */
    static String ErrorCode = "CE00";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // The language is applied before setContentView so the layout inflates with the chosen
            // locale's resources.
            lan = getLocal();
            setLocal(lan);
            setContentView(R.layout.activity_splash__screen);
            try {
                versionName = "16.4.1";
            } catch (Exception e) {
                e.printStackTrace();
                ErrorCode = "CE01";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            }
            // The same logo view later receives the slide animation started in
            // animateSplaschScreen.
            LogoImage = findViewById(R.id.appame);
            if (lan.equals("en")) {
                LogoImage.setImageResource(R.drawable.myschool_logo_en);
            } else {
                LogoImage.setImageResource(R.drawable.myschool_logo);
            }
            // Preferences must be opened before StartAnimations, because the splash thread calls
            // checkUserHaveFCM_Token and Check_Login, and both read pref.
            pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            pref_VERSION = getSharedPreferences(VERSION_NAME, PRIVATE_MODE);
            Log.i(TAG,"B4 StartAnimation: ");
            // Returns at once; the navigation decision is made later on the splash thread.
            StartAnimations();
        } catch (Exception e) {
            ErrorCode = "CE02";
            // The logged message is the exception text plus the line number of the top stack
            // frame. A failure in any earlier step skips StartAnimations, so no navigation happens
            // and the user sees the CE02 warning instead.
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            Log.i(TAG, "onCreate: " + e.getMessage());
        }
    }

    /**
     * Runs on the splash thread. It requests a Firebase installation token only when nothing is
     * stored under REG_TOKEN, and without forcing a refresh. The result arrives later on a
     * listener and is saved with apply. A failed task is ignored, so the key stays empty and the
     * next launch tries again. The navigation that follows doesn't wait for this result.
     */
    private void checkUserHaveFCM_Token(){
        if (pref.getString(REG_TOKEN, "").isEmpty()) {
            try {
                FirebaseInstallations.getInstance().getToken(false)
                        .addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
                            @Override
                            public void onComplete(Task<InstallationTokenResult> task) {
                                if (!task.isSuccessful()) {
                                    return;
                                }
                                // Get a new token
                                String token = task.getResult().getToken();
                                // The preferences are reopened before writing, so the save doesn't
                                // depend on the field set in onCreate.
                                pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                                editor = pref.edit();
                                editor.putString(REG_TOKEN, token);
                                editor.apply();
                            }
                        });
            } catch (Exception e) {
                Log.i(TAG, "getTokent: " + e.getMessage());
                ErrorCode = "CE011";
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * Called from the splash thread with the first student's database name and guardian ID, or
     * with an empty name and 0 when no account row exists. Both connectivity checks must pass.
     * CheckServerConnection blocks for up to two seconds on its socket, which is why this method
     * runs off the UI thread. The request is asynchronous, so the next screen is chosen inside the
     * Volley listeners.
     */
    private void CheckApp_Update(String DbName, int GaurdianID) {
        if (checkNetworkConnection() && CheckServerConnection()) {
            // The body names the server-side action and the app type next to the account keys; a
            // failed put is only logged, and the request is still sent with whatever keys were
            // added.
            JSONObject params = new JSONObject();
            try {
                params.put("DbName",DbName);
                params.put("GaurdianID",GaurdianID);
                params.put("AppType","1");
                params.put("MainJsonChoice","getAccountInfo");
                Log.i(TAG, "CheckApp_Update: Param -> : " + params);
            } catch (Exception e) {
                Log.i(TAG, "CheckApp_Update Param -> : " + e.getMessage());
            }
            // The local active year is read before the request because the response handler
            // compares it with the server's value.
            Cursor account = DbManager.getInstance(getApplication()).getAccount();
            if (account != null && account.getCount() > 0) {
                account.moveToFirst();
                do{
                    Log.i(TAG, "onResponse: get Count : "+account.getCount());
                    AccountActiveYear = account.getInt(account.getColumnIndex("ActiveYear"));
                } while (account.moveToNext());
            }
            if (account != null) account.close();
            try{
                // The params object is posted as the JSON body; the first listener handles a
                // parsed reply, and the error listener handles network failures and timeouts.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:2979/myschool_connect/guardians/guardian_get_account_info.php", params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject responses) {
                        try {
                            if (!responses.equals("")) {
                                String ErrorCodeService = responses.getString("ErrorCode");
                                String ResponseStatusAndroid = responses.getString("ResponseStatusAndroid");
                                // Only the success code "0000" together with the expected status
                                // string leads to the version check; any other pair goes straight
                                // to Check_Login.
                                if (ErrorCodeService.equals("0000") && ResponseStatusAndroid.equals("GET_Gaurdian_INFO_SUCCESSFULLY")) {
                                    String VersionCode = responses.getString("VersionCode");
                                    String VersionName = responses.getString("VersionName");
                                    int ActiveYear = 0;
                                    // ActiveYear is read only when the reply carries a GaurdianID
                                    // key. Otherwise it stays 0, which the year rule below treats
                                    // as nothing newer on the server.
                                    if (responses.has("GaurdianID")) {
                                        ActiveYear = Integer.parseInt(responses.getString("ActiveYear"));
                                        responses.getString("GaurdianID");
                                    }
                                    PackageInfo pInfo = null;
                                    try {
                                        // The installed version name and code come from the
                                        // package manager for this app's own package.
                                        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    CurrentVersionCode = pInfo.versionCode;
                                    CurrentVersionName = pInfo.versionName;
                                    // Both names are split on dots and their first three parts are
                                    // parsed as integers, so each name needs at least three
                                    // numeric parts; for example, "2.10.3" gives 2, 10 and 3.
                                    // Parts are compared as numbers, so 10 ranks above 9.
                                    String[] LastVersion_array = VersionName.split("\\.");
                                    String[] CurrentVersion_array = CurrentVersionName.split("\\.");
                                    Log.i("LastVersion_array",CurrentVersionName);
                                    Log.i("CurrentVersion_array",VersionName);
                                    int CurrentMajorVersion = Integer.parseInt(CurrentVersion_array[0]);
                                    int CurrentMinorVersion = Integer.parseInt(CurrentVersion_array[1]);
                                    int CurrentSmallVersion = Integer.parseInt(CurrentVersion_array[2]);
                                    int MajorVersion = Integer.parseInt(LastVersion_array[0]);
                                    int MinorVersion = Integer.parseInt(LastVersion_array[1]);
                                    int SmallVersion = Integer.parseInt(LastVersion_array[2]);
                                    // Versions are compared by major, then minor, then patch.
                                    // Installed 2.3.1 against server 3.0.0 gives type 1, and
                                    // against 2.4.0 gives type 2; both force the update. Against
                                    // 2.3.5 it gives type 3 and the optional dialog. An installed
                                    // version equal to or above the server's, such as 2.4.0
                                    // against 2.3.9, goes on to the active-year check.
                                    if(CurrentMajorVersion < MajorVersion){ // current < new
                                        // The pending update kind and the target version are
                                        // stored in the version preferences before the dialog
                                        // opens.
                                        editor_VERSION = pref_VERSION.edit();
                                        editor_VERSION.putInt("UpdateType",1);
                                        editor_VERSION.putString("NewVersion",VersionName);
                                        editor_VERSION.apply();
                                        // The forced dialog has no path to Check_Login, so
                                        // navigation stops here unless the user leaves for the
                                        // store.
                                        Show_Update_DialogForce();
                                    } else if(CurrentMajorVersion == MajorVersion && CurrentMinorVersion < MinorVersion){ // current < new
                                        editor_VERSION = pref_VERSION.edit();
                                        editor_VERSION.putInt("UpdateType",2);
                                        editor_VERSION.putString("NewVersion",VersionName);
                                        editor_VERSION.apply();
                                        Show_Update_DialogForce();
                                    } else if(CurrentMajorVersion == MajorVersion && CurrentMinorVersion == MinorVersion
                                            && CurrentSmallVersion < SmallVersion){ // current < new
                                        editor_VERSION = pref_VERSION.edit();
                                        editor_VERSION.putInt("UpdateType",3);
                                        editor_VERSION.putString("NewVersion",VersionName);
                                        editor_VERSION.apply();
                                        // The optional dialog's decline button resumes navigation
                                        // through Check_Login.
                                        Show_Update_Dialog();
                                    } else {
                                        Log.i(TAG, "onResponse: No New Version to UPDATE...");
                                        // Goes straight to login when the local year is at least
                                        // the server's, except that a local 0 passes only when the
                                        // server's year is also 0 or below. Examples: local 5 and
                                        // server 5 gives login; local 0 and server 0 gives login;
                                        // local 4 and server 5 gives a reset; local 0 and server 3
                                        // gives a reset.
                                        if ((AccountActiveYear >= ActiveYear) && (AccountActiveYear != 0 || ActiveYear <= 0)) {
                                            Check_Login();
                                            Log.i(TAG, "onResponse: Check login ;( ...");
                                        }else {
                                            // Reset branch: it saves the server's year, then
                                            // clears and recreates the local tables through
                                            // DbManager, and reads the students back through the
                                            // same database handle.
                                            SQLiteDatabase myWritableDb = DbManager.getInstance(getBaseContext()).getReadableDatabase();
                                            DbManager.getInstance(getBaseContext()).updateActiveYear(ActiveYear);
                                            Log.i(TAG, "onResponse: "+AccountActiveYear);
                                            DbManager.getInstance(getBaseContext()).ClearTables(myWritableDb);
                                            DbManager.getInstance(getBaseContext()).CreateTables(myWritableDb);
                                            // Job IDs start after this base and are incremented
                                            // before use, so two students get jobs 1073 and 1074.
                                            // Scheduling with an ID already held by a pending job
                                            // replaces that job.
                                            int jobId  = 1072 ;
                                            ArrayList<Student> arrayList = new ArrayList<>();
                                            // Students are read after CreateTables; if the cursor
                                            // is null or empty, no download is scheduled and the
                                            // flow goes straight to Check_Login.
                                            Cursor  student = DbManager.getInstance(getBaseContext()).getStudents(myWritableDb);
                                            if(student!=null && student.getCount() > 0) {
                                                student.moveToFirst();
                                                do{
                                                    int StudentID = student.getInt(student.getColumnIndex("std_id"));
                                                    String StudentNo = student.getString(student.getColumnIndex("std_no"));
                                                    int ORG_ID = student.getInt(student.getColumnIndex("org_ID"));
                                                    String StudentName = student.getString(student.getColumnIndex("std_name"));
                                                    String StudentClass = student.getString(student.getColumnIndex("std_class"));
                                                    String StudentSubClass = student.getString(student.getColumnIndex("std_sub_class"));
                                                    int SubClassID = student.getInt(student.getColumnIndex("SubClassID"));
                                                    int GardID = student.getInt(student.getColumnIndex("GardID"));
                                                    String DbName = student.getString(student.getColumnIndex("DbName"));
                                                    String RegID = student.getString(student.getColumnIndex("RegID"));
                                                    // Each row becomes a Student whose fields supply the
                                                    // download extras below.
                                                    Student mStudent = new Student(StudentID,ORG_ID,StudentName,StudentNo,StudentClass,StudentSubClass,DbName,GardID,SubClassID,RegID);
                                                    Log.i(TAG, "refreshData: Student -> " + mStudent.getStudent_no());

                                                    arrayList.add(mStudent);
                                                } while (student.moveToNext());
                                                for (int i=0;i<arrayList.size();i++){
                                                    jobId++;
                                                    // On API 24 and above, each student gets a
                                                    // JobScheduler job that runs
                                                    // MyJobSchedulerStudentUpdate once a Wi-Fi or mobile
                                                    // connection is up. On older versions,
                                                    // DownloadStudentData is started directly as a
                                                    // service. Both paths pass the same string extras,
                                                    // including a fixed nine-entry module list.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //JobService
                                                        ComponentName componentName = new ComponentName(Splash_Screen.this,
                                                                MyJobSchedulerStudentUpdate.class);
                                                        PersistableBundle bundle = new PersistableBundle();
                                                        bundle.putString("db_name", String.valueOf(arrayList.get(i).getDbName()));
                                                        bundle.putString("org_ID", String.valueOf(arrayList.get(i).getOrg_ID()));
                                                        bundle.putString("reg_id", String.valueOf(arrayList.get(i).getRegID()));
                                                        bundle.putString("GaurdianID", String.valueOf(arrayList.get(i).getGardID()));
                                                        bundle.putString("std_id", String.valueOf(arrayList.get(i).getStudent_id()));
                                                        bundle.putString("SubClassID", String.valueOf(arrayList.get(i).getSubClassID()));
                                                        bundle.putString("GetModules", "1,1,1,1,1,1,1,1,1");

                                                        JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName);
                                                        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY); // WIFI OR DATA
                                                        builder.setExtras(bundle);
                                                        jobInfo = builder.build();
                                                        // The scheduler service is fetched for each student;
                                                        // the field keeps the last JobInfo built.
                                                        jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
                                                        jobScheduler.schedule(jobInfo);
                                                        Log.i(TAG, "refreshData: Job ID  -> " + jobId);
                                                    } else { //IntentService
                                                        Intent intent = new Intent(Splash_Screen.this, DownloadStudentData.class);
                                                        intent.putExtra("db_name", String.valueOf(arrayList.get(i).getDbName()));
                                                        intent.putExtra("org_ID", String.valueOf(arrayList.get(i).getOrg_ID()));
                                                        intent.putExtra("reg_id", String.valueOf(arrayList.get(i).getRegID()));
                                                        intent.putExtra("GaurdianID", String.valueOf(arrayList.get(i).getGardID()));
                                                        intent.putExtra("std_id", String.valueOf(arrayList.get(i).getStudent_id()));
                                                        intent.putExtra("SubClassID", String.valueOf(arrayList.get(i).getSubClassID()));
                                                        intent.putExtra("GetModules", "1,1,1,1,1,1,1,1,1");

                                                        startService(intent);
                                                        Log.i(TAG, "refreshData: Intent  -> " + arrayList.get(i).getStudent_id());
                                                    }
                                                }
                                            }
                                            if (student != null) student.close();
                                            // Navigation continues at once, and the downloads run
                                            // independently of the next screen.
                                            Check_Login();
                                            Log.i(TAG, "onResponse: -> AccountActiveYear :  " + AccountActiveYear + " === ActiveYear : " + ActiveYear);
                                        }
                                    }
                                } else {
                                    Log.i(TAG, "onResponse: " );
                                    Check_Login();
                                }
                            } else {
                                Log.i(TAG, "onResponse:  responses is empty ....");
                            }
                        } catch (JSONException e) {
                            // A missing key in the reply still lets navigation continue through
                            // Check_Login.
                            Log.i(TAG, "onResponse: " + e.getMessage());
                            Check_Login();

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or server errors are logged as CE06.1 and shown in a warning,
                        // and navigation then continues anyway. The inner catch stops a failure in
                        // logging or in the dialog from skipping Check_Login.
                        try {
                            Log.i(TAG, "onErrorResponse: -> " + error.getMessage());
                            ErrorCode = "CE06.1";
                            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, error.getMessage());
                            AppConst.getInstance(Splash_Screen.this).ShowWaringDailog(ErrorCode);
                        } catch (Exception e) {
                        }
                        Check_Login();
                    }
                });
                // Volley's default timeout, retry count and backoff multiplier are applied
                // explicitly.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy
                        (DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // The request is sent through the shared queue held by MySingleton.
                MySingleton.getmInstance(getBaseContext()).addToRequestQueue(jsonObjectRequest);
            }catch (Exception e){
                Log.i(TAG, "run: " + e.getMessage());
            }
        } else {
            // Offline path: the toast and the login decision are posted to the UI thread because
            // this method is called from the splash thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(Splash_Screen.this, R.string.not_connected, Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "run: No Internet Access");
                    Check_Login();
                }
            });
        }
    }

    /**
     * Chooses the next screen from the first row of the local account table. acount_id 0 opens
     * ValidateAcount. A value of 1 opens Login or MainActivity, depending on the saved login flag
     * and the LastLogin check. Any other value, or no row at all, opens CreateAcount. It reads
     * pref through isLoggedIn, so onCreate must already have assigned pref.
     */
    private void Check_Login() {
        try {
            Cursor account = DbManager.getInstance(getBaseContext()).getAccount();
            if (account != null && account.getCount() > 0) {
                account.moveToFirst();
                // Only the first row's acount_id is used, and the cursor is closed before any
                // branch starts an activity.
                int acount_id = account.getInt(account.getColumnIndex("acount_id"));
                account.close();
                // Unlike the other branches, this one doesn't call finish, so the splash ends only
                // through onPause once the new screen covers it.
                if (acount_id == 0) {
                    // to validate screen
                    startActivity(new Intent(Splash_Screen.this, ValidateAcount.class));
                } else if (acount_id == 1 && !isLoggedIn()) { // validated but not logged in
                    Log.i("12test", "0");

                    Intent intent = new Intent(Splash_Screen.this, Login.class);
                    // FLAG_ACTIVITY_NO_ANIMATION suppresses the window transition, so the login
                    // screen replaces the splash without one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();
                } else if (acount_id == 1 && isLoggedIn()) {  // validated and logged in
                    // When CheckLastLogin returns true, the saved login flag is cleared so later
                    // launches also go to Login, and Login starts in a fresh task.
                    if(new LastLogin(this).CheckLastLogin()){
                        Log.i(TAG,"12test 1");
                        //logout case and empty session data
                        pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                        editor = pref.edit();
                        editor.putBoolean(IS_LOGIN, false);
                        editor.apply();
                        // start intent
                        Intent intent = new Intent(this, Login.class);
                        // NEW_TASK together with CLEAR_TASK removes every existing activity in the
                        // task, this one included, so no finish call follows.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }  else {
                        // Otherwise the login date is stamped off the UI thread, and MainActivity
                        // opens only after that write, in onPostExecute on the main thread. A
                        // failing write is only logged and does not block the home screen.
                        new AsyncTask<Void, Void, Void>() {
                            @Override protected Void doInBackground(Void... params) {
                                try {
                                    // The timestamp is passed as a decimal string of epoch
                                    // milliseconds.
                                    DbManager.getInstance(getBaseContext()).updateAccountLoginDate(1, String.valueOf(getCurrentTimeStamp()));
                                }catch (Exception e){
                                    Log.i(TAG, "doInBackground: ");
                                }
                                return null;
                            }
                            @Override protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                try {
                                    // to home screen
                                    Intent intent = new Intent(Splash_Screen.this, MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                    finish();
                                }catch (Exception e){
                                    Log.i(TAG, "onPostExecute: " + e.getMessage());
                                    ErrorCode = " CE06";
                                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                    AppConst.getInstance(Splash_Screen.this).ShowWaringDailog(ErrorCode);
                                }
                            }
                        }.execute();
                    }
                } else {
                    // Any acount_id other than 0 or 1 is handled like a missing account.
                    Intent intent = new Intent(Splash_Screen.this, CreateAcount.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();
                }
            } else {
                // A null or empty cursor means no account exists yet, so account creation comes
                // first.
                if (account != null) account.close();
                Intent intent = new Intent(Splash_Screen.this, CreateAcount.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
        }catch (Exception e){
            ErrorCode = "CE07";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            Log.i(TAG, "Check_Login: "+ e.getMessage());
        }
    }
    /**
     * Milliseconds since the Unix epoch, taken from the system clock.
     */
    private long getCurrentTimeStamp(){
        long milliSeconds = System.currentTimeMillis();
        return milliSeconds;
    }
    /**
     * Because it finishes on pause, the splash never comes back: starting the next screen, opening
     * the store or moving the app to the background ends this activity, and onDestroy then closes
     * any open dialog.
     */
    @Override protected void onPause() {
        super.onPause();
        finish();
    }
    /**
     * Reachability probe: it opens a plain TCP socket to the host and port of the URL that
     * MySingleton.serverUrl returns and waits at most two seconds. Any exception counts as
     * unreachable, including a timeout or a URL without an explicit port (getPort gives -1, which
     * InetSocketAddress rejects). Try-with-resources closes the socket, and the call blocks the
     * calling thread.
     */
    public boolean CheckServerConnection() {
        boolean weAreConnected = false;
        try (Socket sock = new Socket()) {
            URL server = new URL(MySingleton.serverUrl("http://203.0.113.10:2979/"));
            InetSocketAddress sockaddr = new InetSocketAddress(server.getHost(), server.getPort());
            int timeoutMs = 2000; // 2 seconds
            sock.connect(sockaddr, timeoutMs);
            weAreConnected = true;
        } catch (Exception e) {
            weAreConnected = false;
        }
        return weAreConnected;
    }
    /**
     * True only when an active network exists and reports connected; with no active network,
     * getActiveNetworkInfo returns null and the result is false. It says nothing about the server,
     * which CheckServerConnection tests.
     */
    public boolean checkNetworkConnection(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
    @Override
    public void onAttachedToWindow() {
        try {
            Window window = getWindow();
            window.setFormat(PixelFormat.RGBA_8888);
        }catch (Exception e){
            Log.i(TAG, "onAttachedToWindow: "+ e.getMessage());
            ErrorCode = "CE08";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
        super.onAttachedToWindow();
    }
    /**
     * Called at the end of onCreate; it only forwards to animateSplaschScreen with this activity
     * as the context.
     */
    public void StartAnimations() {
        //splash screen handling
        animateSplaschScreen(Splash_Screen.this);
    }

    /**
     * Posts to the UI thread to start the fade on the root layout and the slide on the logo, then
     * starts splashTread. The thread sleeps in 100 ms steps until 2000 ms have passed, then runs
     * the token check and the account lookup that chooses between CheckApp_Update and Check_Login.
     * The animations and the wait run side by side, so the decision comes about two seconds after
     * onCreate.
     */
    public void animateSplaschScreen(final Context context) {
        Log.i(TAG, "in animateSplaschScreen: ");
        try{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "in runOnUiThread: ");
                    //load animation
                    Animation slideAnimation = AnimationUtils.loadAnimation(context,
                            R.anim.alpha);
                    // reset rewinds the freshly loaded animation before it is started.
                    slideAnimation.reset();
                    RelativeLayout llayout = (RelativeLayout) findViewById(R.id.activity_splash_screen_view);
                    // Clearing first stops any animation already attached to the layout.
                    llayout.clearAnimation();
                    llayout.startAnimation(slideAnimation);
                    Animation slideAnimation1 = AnimationUtils.loadAnimation(context,
                            R.anim.translatetext);
                    slideAnimation1.reset();
                    //image of text logo
                    ImageView tv = (ImageView) findViewById(R.id.appame);
                    tv.startAnimation(slideAnimation1);

                    splashTread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                Log.i(TAG, "in new Thread: ");
                                int waited = 0;
                                // A fixed delay of 20 steps of 100 ms, about two seconds, before
                                // any check runs.
                                while (waited < 2000) {
                                    sleep(100);
                                    waited += 100;
                                }
                                Log.i(TAG, "in new Thread2: ");
                                checkUserHaveFCM_Token(); // fetch a token if the user does not have one
                                // Only acount_id 1 can reach the server check, and only with a
                                // student row to supply the request keys; an account row with any
                                // other ID goes straight to Check_Login.
                                Cursor account = DbManager.getInstance(context).getAccount();
                                if (account != null && account.getCount() > 0) {
                                    account.moveToFirst();
                                    int acount_id = account.getInt(account.getColumnIndex("acount_id"));
                                    account.close();
                                    if (acount_id == 1) {
                                        Cursor student = DbManager.getInstance(context).getStudent();
                                        // One check answers for the account: each answer opens the next screen.
                                        if(student!=null && student.getCount()>0) {
                                            student.moveToFirst();
                                            // Only the first student row supplies the guardian ID
                                            // and database name.
                                            int GardID = student.getInt(student.getColumnIndex("GardID"));
                                            String DB_NAME = student.getString(student.getColumnIndex("DbName"));
                                            student.close();
                                            Log.i(TAG, "run: account is exist");
                                            CheckApp_Update(DB_NAME, GardID);
                                        } else {
                                            if (student != null) student.close();
                                            Check_Login();
                                        }
                                    }else{
                                        Check_Login();
                                    }
                                } else {
                                    // With no account row the server is still asked, with an empty
                                    // database name and guardian ID 0, so the update check runs
                                    // before account creation.
                                    if (account != null) account.close();
                                    Log.i(TAG, "run: account is not exist");
                                    CheckApp_Update("", 0);
                                }
                            } catch (Exception e) {
                                Log.i(TAG, "run: " + e.getMessage());
                                // Any failure in the wait or the lookups leaves the splash without
                                // navigation and reports CE09.
                                ErrorCode = "CE09";
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                AppConst.getInstance(Splash_Screen.this).ShowWaringDailog(ErrorCode);
                            }
                        }
                    };
                    splashTread.start();
                }
            });
        }catch (Exception e){
            Log.i(TAG, "animateSplaschScreen: "+e.getMessage());
            ErrorCode = "CE10";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }
    /**
     * Optional update dialog. The confirm button dismisses it and opens this package's store
     * listing in the store app, or the web listing when no app handles the market URI. The decline
     * button dismisses it and continues with Check_Login. setCancelable(false) means back presses
     * and outside taps don't close it, so the user must choose.
     */
    private void Show_Update_Dialog() {
        try{
            LayoutInflater mInflater = LayoutInflater.from(this);
            View vlItem_layout = mInflater.inflate(R.layout.exit_app, null);
            final ImageView logo = vlItem_layout.findViewById(R.id.Logo);
            final TextView mess = vlItem_layout.findViewById(R.id.mess);
            // The logo follows the same language rule as onCreate, but uses a different drawable
            // for non-English.
            if (lan.equals("en")) {
                logo.setImageResource(R.drawable.myschool_logo_en);
            } else {
                logo.setImageResource(R.drawable.tool_log_bar);
            }
            mess.setText(R.string.app_update_mess);
            final TextView yes = vlItem_layout.findViewById(R.id.yes_btn);
            yes.setText(R.string.update_btn);
            final TextView no = vlItem_layout.findViewById(R.id.no_btn);
            no.setText(R.string.update_no_btn);
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    try {
                        // setPackage pins the intent to the store app; if that app is missing,
                        // startActivity throws ActivityNotFoundException and the web intent is
                        // used instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                        intent.setPackage("com.android.vending");
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }
            });
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    Check_Login();
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(vlItem_layout);
            builder.setCancelable(false);
            alertDialog = builder.create();
            if (!alertDialog.isShowing()) {
                alertDialog.show();
                // The width is set after show, once the dialog window exists, so the dialog spans
                // the screen width.
                alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }catch (Exception e){
            Log.i(TAG,"Show_Update_Dialog: "+e.getMessage());
            ErrorCode = "CE010";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }
    /**
     * Forced update dialog: it follows the same pattern but has a single confirm button that opens
     * the store and no decline path, so nothing calls Check_Login once it appears. Because it is
     * non-cancelable, it stays up until the user leaves for the store, which also finishes this
     * activity through onPause.
     */
    private void Show_Update_DialogForce() {
        Log.i(TAG,"in Show_Update_DialogForce ");
        try {
            Log.i(TAG,"in try Show_Update_DialogForce ");
            LayoutInflater mInflater = LayoutInflater.from(this);
            // Uses a separate layout, which must contain the Logo, mess and yes_btn views.
            View vlItem_layout = mInflater.inflate(R.layout.app_apdate, null);
            final ImageView logo = vlItem_layout.findViewById(R.id.Logo);
            final TextView mess = vlItem_layout.findViewById(R.id.mess);
            if (lan.equals("en")) {
                logo.setImageResource(R.drawable.myschool_logo_en);
            } else {
                logo.setImageResource(R.drawable.tool_log_bar);
            }
            mess.setText(R.string.app_update_mess);
            final TextView yes = vlItem_layout.findViewById(R.id.yes_btn);
            yes.setText(R.string.update_btn);
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                        intent.setPackage("com.android.vending");
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(vlItem_layout);
            builder.setCancelable(false);
            alertDialog = builder.create();
            if (!alertDialog.isShowing()) {
                alertDialog.show();
                alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }catch (Exception e){
            Log.i(TAG,"Show_Update_DialogForce: "+e.getMessage());
            ErrorCode = "CE011";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }
    /**
     * Reads IS_LOGIN from pref and defaults to false when the key was never written. If pref is
     * not yet set, the catch logs CE012 and false is returned.
     */
    public boolean isLoggedIn() {
        boolean result = false;
        try{
            editor = pref.edit();
            result = pref.getBoolean(IS_LOGIN, false);
        }catch (Exception e){
            Log.i(TAG,"isLoggedIn: "+e.getMessage());
            ErrorCode = "CE012";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
        return result;
    }
    /**
     * Sets the JVM default locale and updates the base context's resource configuration, so later
     * resource lookups in this activity use that language. It then saves the code under My_Lang in
     * the Language preferences, where getLocal finds it on the next launch.
     */
    private void setLocal(String lang) {
        try {
            Locale mLocale = new Locale(lang);
            Locale.setDefault(mLocale);
            Configuration mConfiguration = new Configuration();
            mConfiguration.locale = mLocale;
            getBaseContext().getResources().updateConfiguration(
                    mConfiguration,
                    getBaseContext().getResources().getDisplayMetrics()
            );
            SharedPreferences.Editor editor = getSharedPreferences("Language", MODE_PRIVATE).edit();
            editor.putString("My_Lang", lang);
            editor.apply();
        }catch (Exception e){
            Log.i(TAG,"setLocal: "+e.getMessage());
            ErrorCode = "CE013";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }
    /**
     * Dismisses a still-showing update dialog so it isn't left attached to the window of a
     * destroyed activity.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        try{
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }catch (Exception e){
            Log.i(TAG,"onDestroy: "+e.getMessage());
            ErrorCode = "CE014";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }
    /**
     * Reads the saved language code, defaulting to "ar" when none was saved; if the read fails, it
     * logs CE015 and returns null.
     */
    private String getLocal() {
        try {
            SharedPreferences prefs = getSharedPreferences("Language", MODE_PRIVATE);
            return prefs.getString("My_Lang", "ar");
        }catch (Exception e){
            Log.i(TAG,"getLocal: "+e.getMessage());
            ErrorCode = "CE015";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            return null;
        }
    }
}
