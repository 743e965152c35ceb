/*
 * Lets a signed-in guardian link one more student to the device by entering the student number.
 * onCreate loads the guardian's account row from the local database. A click on the add button
 * checks the number, and SendRequest posts it with the guardian's phone and push token. On a
 * STATUS_OK reply the student is stored locally unless already present, a password request is sent
 * for that student's database, a background download of the student's data is started, and
 * OnServiceFinish clears the form and shows the success view. Lifecycle hooks record the time the
 * screen was left and may send the user back to login, and each catch block writes its own error
 * code to the local catch log.
 */
package com.mibeto.it.myschool;

import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.method.HideReturnsTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mibeto.it.myschool.Services.DownloadStudentData;
import com.mibeto.it.myschool.Services.MyJobSchedulerStudentUpdate;
import com.mibeto.it.myschool.data.network.MySingleton;
import com.mibeto.it.myschool.ui.auth.LastLogin;
import com.mibeto.it.myschool.ui.auth.Login;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddStdudent extends AppCompatActivity implements View.OnClickListener ,Comm {

    EditText add_student;
    TextView add;
    Toolbar toolbar ;
    String DbName ,RegID ;
    /**
     * Guardian data copied in onCreate from the first account row. These fields stay null, or 0
     * for the ints, when the account table has no row.
     */
    String GaurdianName ;
    String GaurdianPhone ;
    int StudentSusppended ,acount_id;
    /**
     * Created anew by each SendRequest call. Every reply path and OnServiceFinish dismiss it.
     */
    ProgressDialog progressDialog;
    View  option_success ;
    ImageView LogoImage ;
    String PASSWORD ;

    /**
     * Static, so it is shared by all instances of this screen. Each catch block overwrites it with
     * its own code before writing the catch log, so it holds the code of the latest failure.
     */
    static String ErrorCode ="CE00";
    static final String TAG = "AddStudent";

    SharedPreferences pref ;
    /**
     * Preferences file and key from which getTokent reads the push registration token. onRestart
     * uses the same file for the is_login flag.
     */
    private static final String PREF_NAME = "MySchoolapp";
    private static final String REG_TOKEN = "REG_TOKEN";

    /**
     * Set only in SendRequest's branch for API 24 and above.
     */
    private JobScheduler jobScheduler;
    private JobInfo jobInfo;
    int PRIVATE_MODE =  0;

    SharedPreferences.Editor editor ;
    private MyJobServiceExecuter myJobServiceExecuter;
    /**
     * Base for the per-student job id, which is JOB_ID plus the student id.
     */
    private static final int JOB_ID=111;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_add_stdudent);
            toolbar = findViewById(R.id.anim_toolbar);
            setSupportActionBar(toolbar);
            LogoImage = findViewById(R.id.my_logo);
            // getLocal returns "ar" when no language was saved, so only an explicit "en" selects
            // the English logo.
            if(getLocal().equals("en")){
                LogoImage.setImageResource(R.drawable.myschool_logo_en);
            }else {
                LogoImage.setImageResource(R.drawable.tool_log_bar);
            }
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            add = findViewById(R.id.add_btn);

            add_student = findViewById(R.id.edit_add_student);
            // Shows the typed characters plainly instead of masking them.
            add_student.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            option_success = findViewById(R.id.option_success);
            add.setOnClickListener(this);

            Cursor account_cursor =  DbManager.getInstance(getBaseContext()).getAccount();

            // Only the first account row is read. With no row, the fields above keep their
            // defaults.
            if (account_cursor !=null && account_cursor.getCount() >0) {
                account_cursor.moveToFirst();
                 acount_id = account_cursor.getInt(account_cursor.getColumnIndex("acount_id"));
                 GaurdianName = account_cursor.getString(account_cursor.getColumnIndex("acount_name"));
                 GaurdianPhone = account_cursor.getString(account_cursor.getColumnIndex("phone"));
                 StudentSusppended =  account_cursor.getInt(account_cursor.getColumnIndex("suspended"));
                 PASSWORD = account_cursor.getString(account_cursor.getColumnIndex("password"));
            }
            // The cursor is closed on both paths, whether it was empty or read.
            if (account_cursor != null) account_cursor.close();
        }catch (Exception e){
            Log.i(TAG, "onCreate: "+e.getMessage());
            ErrorCode ="CE01";
            // The log entry adds the line number of the top stack frame to the exception message.
            DbManager.getInstance(getBaseContext()).insertCatchLog( TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }

    }
     /**
      * Returns the saved language, or "ar" when the key is absent. Returns "" if reading the
      * preferences throws, and onCreate treats that like any value other than "en".
      */
     private String getLocal(){
         String lang ="";
         try {
          SharedPreferences  pref = getSharedPreferences("Language",MODE_PRIVATE);
            lang = pref.getString("My_Lang","ar");

         }catch (Exception e){
             Log.i(TAG, "getLocal: "+e.getMessage());
             ErrorCode ="CE02";
             DbManager.getInstance(getBaseContext()).insertCatchLog( TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
         }
         return lang;
     }
    @Override
    public void onClick(View v) {
        try {
            if (v== add){
                // Hides the success marker from a previous add, so it only reflects the current
                // attempt.
                option_success.setVisibility(View.INVISIBLE);
                // Empty input and input shorter than six characters are rejected on the field. For
                // example "12345" shows an error, while "123456" is sent to the server.
                if (add_student.getText().toString().isEmpty()){
                    add_student.setError(getBaseContext().getResources().getString(R.string.student_number));
                }else if (add_student.getText().toString().length() < 6){
                    add_student.setError(getString(R.string.std_no_not_corr));
                }else {
                    SendRequest(add_student.getText().toString());
                }

            }
        }catch (Exception e){
            Log.i(TAG, "onClick: "+e.getMessage());
            ErrorCode ="CE03";
            DbManager.getInstance(getBaseContext()).insertCatchLog( TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }

    }


    /**
     * Posts the student number to the account-check endpoint and handles the reply on the main
     * thread, where Volley delivers responses. The progress dialog opened here must be dismissed
     * by every reply path.
     */
    public void SendRequest(final String stdudent_no){
        try {
            // When offline, only a toast is shown. No dialog is opened and no request is made.
            if (checkNetworkConnection()){
                progressDialog = new ProgressDialog(AddStdudent.this);
                progressDialog.setMessage(getBaseContext().getString(R.string.p_wait));
                // Not cancelable, so the user cannot act again until a reply or an error dismisses
                // it.
                progressDialog.setCancelable(false);
                progressDialog.show();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10:2979/myschool_connect/guardians/app-CheckAcount.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            String status = obj.getString("status");
                            // Read before the status is tested. Any reply without this object,
                            // even a not-found one, therefore ends in the JSONException branch,
                            // which only dismisses the dialog.
                            JSONObject jsonObject = obj.getJSONObject("ServerResponse");

                            if (status.equals("STATUS_OK")) {

                                String StdID = jsonObject.getString("StdID");
                                String StdNo = jsonObject.getString("StdNo");
                                String StudentName = jsonObject.getString("StudentName");
                                String Suspended= jsonObject.getString("Suspended");
                                String org_ID = jsonObject.getString("org_ID");
                                String ClassName = jsonObject.getString("ClassName");
                                String SubClassName = jsonObject.getString("SubClassName");
                                String GaurdianName2 = jsonObject.getString("GaurdianName");
                                String GauarianPhone2= jsonObject.getString("GaurdianPhone");
                                String GaurdianID = jsonObject.getString("GaurdianID");
                                String SubClassID = jsonObject.getString("SubClassID");
                                String RegIDS = jsonObject.getString("RegID");
                                String DbNam = jsonObject.getString("DbName");
                                String class_id = jsonObject.getString("ClassID");

                                // Looks the student up locally by the server's id, to avoid
                                // inserting the same student twice.
                                Cursor accountCursor =  DbManager.getInstance(getBaseContext()).getStudents(Integer.parseInt(StdID));

                                // Existence is computed first, so the cursor can be closed before
                                // either branch runs.
                                boolean studentExists = accountCursor != null && accountCursor.getCount() >0;
                                if (accountCursor != null) accountCursor.close();
                                if (studentExists) {
                                    progressDialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AddStdudent.this);
                                    builder.setTitle(getBaseContext().getResources().getString(R.string.attention));
                                    builder.setMessage(getBaseContext().getResources().getString(R.string.std_alraedy_exis));
                                    builder.setPositiveButton(getBaseContext().getResources().getString(R.string.agree_btn), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                    AlertDialog dialog =builder.create();
                                    dialog.show();
                                }else {
                                    // Numeric fields arrive as JSON strings and are parsed here.
                                    // ClassID is stored as a string.
                                    DbManager.getInstance(getBaseContext()).insertStudent(Integer.parseInt(StdID),Integer.parseInt(org_ID),StudentName,StdNo,ClassName,SubClassName,RegIDS,DbNam,Integer.valueOf(GaurdianID),Integer.parseInt(SubClassID),Integer.parseInt(Suspended),class_id);
                                    // Queues a separate request that is not awaited. The download
                                    // below starts without waiting for its reply.
                                    ChangePass(DbNam,true);
                                    // API 24 and above use a scheduled job. Older versions start
                                    // DownloadStudentData directly with the same extras.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        ComponentName componentName = new ComponentName(AddStdudent.this, MyJobSchedulerStudentUpdate.class);
                                        PersistableBundle persistableBundle = new PersistableBundle();

                                        persistableBundle.putString("db_name", DbNam);
                                        persistableBundle.putString("org_ID", org_ID);
                                        persistableBundle.putString("reg_id", RegIDS);
                                        persistableBundle.putString("GaurdianID", GaurdianID);
                                        persistableBundle.putString("std_id", StdID);
                                        persistableBundle.putString("SubClassID", SubClassID);

                                        // The same fixed nine-entry module list is passed on both
                                        // paths.
                                        persistableBundle.putString("GetModules", "1,1,1,1,1,1,1,1,1");

                                        // The id is per student. For example, student id 42 gives
                                        // job id 153, so adding different students schedules
                                        // separate jobs.
                                        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID + Integer.parseInt(StdID), componentName);
                                        // The job only runs once some network connection is
                                        // available.
                                        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                                        builder.setExtras(persistableBundle);

                                        jobInfo = builder.build();

                                        jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                        // Scheduling again with an id already in use replaces the
                                        // pending job with that id.
                                        jobScheduler.schedule(jobInfo);
                                    } else {
                                        Intent intent = new Intent(AddStdudent.this, DownloadStudentData.class);
                                        intent.putExtra("db_name", DbNam);
                                        intent.putExtra("org_ID", org_ID);
                                        intent.putExtra("reg_id", RegIDS);
                                        intent.putExtra("GaurdianID", GaurdianID);
                                        intent.putExtra("std_id", StdID);
                                        intent.putExtra("SubClassID", SubClassID);

                                        intent.putExtra("GetModules", "1,1,1,1,1,1,1,1,1");

                                        startService(intent);
                                    }
                                    // Called right after the job is scheduled or the service is
                                    // started, not when the download completes.
                                    OnServiceFinish();
                                }
                            }else if (status.equals("STATUS_NOT_FOUND")) {
                                progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(AddStdudent.this);
                                builder.setTitle("تنبيه");
                                builder.setMessage("لايوجد طالب بهذه المعلومات تاكد من صحة رقم الطالب ");
                                builder.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                final AlertDialog dialog =builder.create();
                                dialog.show();

                            } else {
                                progressDialog.dismiss();
                            }


                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(AddStdudent.this, "مشكلة في الشبكة أرجو المحاولة لاحقاً", Toast.LENGTH_SHORT).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("phone_no",GaurdianPhone);
                        params.put("std_no",stdudent_no);
                        params.put("operation","add");
                        params.put("std_Token",getTokent());
                        return params;
                    }
                };
                // Allows 100000 ms for the first attempt and one retry. With multiplier 1.0 the
                // retry's timeout doubles to 200000 ms.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000,
                        1,
                        1.0f));
                MySingleton.getmInstance(AddStdudent.this).addToRequestQueue(stringRequest);
            }else {
                Toast.makeText(this, "NO NETWORK CONNECTION ", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            Log.i(TAG, "SendRequest:  "+e.getMessage());
            ErrorCode ="CE04";
            DbManager.getInstance(getBaseContext()).insertCatchLog( TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }

    private long getCurrentTimeStamp(){
        return System.currentTimeMillis();
    }

    @Override
    protected void onRestart() {
        try {
            // When LastLogin.CheckLastLogin returns true, the login flag is cleared and Login is
            // started in a fresh task, which removes this screen's task.
            LastLogin  lastLogin = new LastLogin(AddStdudent.this);
            boolean result = lastLogin.CheckLastLogin();
            if (result){
                pref = getSharedPreferences(PREF_NAME,PRIVATE_MODE);
                editor = pref.edit();
                editor.putBoolean("is_login",false);
                editor.apply();
                Intent intent  = new Intent(this,Login.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }catch (Exception e){
            Log.i(TAG, "onRestart: "+e.getMessage());
            ErrorCode ="CE05";
            DbManager.getInstance(getBaseContext()).insertCatchLog( TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
        super.onRestart();
    }

    @Override
    protected void onPause() {
        try {
            // Stores the current epoch milliseconds, as a string, against account id 1 each time
            // the screen is paused.
            DbManager.getInstance(getBaseContext()).updateAccountLoginDate(1,String.valueOf(getCurrentTimeStamp()));
        }catch (Exception e){
            Log.i(TAG, "onPause: "+e.getMessage());
            ErrorCode ="CE06";
            DbManager.getInstance(getBaseContext()).insertCatchLog( TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
        super.onPause();
    }
    /**
     * True only when an active network exists and reports itself connected. An exception also
     * gives false.
     */
    public boolean checkNetworkConnection(){
        boolean netWorkConnection = false ;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            netWorkConnection = networkInfo!=null&& networkInfo.isConnected();
        }catch (Exception e){
            Log.i(TAG, "checkNetworkConnection: "+e.getMessage());
            ErrorCode ="CE07";
            DbManager.getInstance(getBaseContext()).insertCatchLog( TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
        return netWorkConnection;
    }
    public void ClearInput(){
        try {
            add_student.setText("");
        }catch (Exception e){
            Log.i(TAG, "ClearInput: "+e.getMessage());
            ErrorCode ="CE08";
            DbManager.getInstance(getBaseContext()).insertCatchLog( TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }

    }
    /**
     * Callback from Comm, also called directly by SendRequest after a successful add. If
     * progressDialog was never created, the exception is caught and logged as CE09, and the
     * success view stays hidden.
     */
    @Override
    public void OnServiceFinish() {
        try {
            ClearInput();
            progressDialog.dismiss();
            option_success.setVisibility(View.VISIBLE);
        }catch (Exception e){
            Log.i(TAG, "OnServiceFinish: "+e.getMessage());
            ErrorCode ="CE09";
            DbManager.getInstance(getBaseContext()).insertCatchLog( TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Returns the stored registration token, or "" when it is missing or reading fails. It also
     * reassigns the shared pref field.
     */
    private String getTokent(){
    String  token = "";
        try {
           pref = getApplication().getSharedPreferences(PREF_NAME ,PRIVATE_MODE);
           token = pref.getString(REG_TOKEN,"");
        }catch (Exception e){
            Log.i(TAG, "getTokent: "+e.getMessage());
            ErrorCode ="CE010";
            DbManager.getInstance(getBaseContext()).insertCatchLog( TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
        return token ;
    }
    /**
     * Posts the account's stored password, the guardian's phone and the new student's database
     * name to the change-password endpoint. Called only after a student is inserted.
     */
    private void ChangePass(final String Db_Nmae,boolean success){
        try {
            if (checkNetworkConnection()){
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10:2979/myschool_connect/guardians/app-changePassword.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            String status = obj.getString("status");
                            Log.e("status", status);
                            // "0000" is handled as success and "0001" as a separate status. The
                            // reply is only parsed here, and the local account row is left
                            // unchanged.
                            if (status.equals("0000")){
                                String newPass = obj.getJSONObject("ServerResponse").getString("UserPassword");
                            } else {
                                if (status.equals("0001")){

                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(AddStdudent.this, "CONNECTION  Error ", Toast.LENGTH_SHORT).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Log.i("GaurdianPhone", GaurdianPhone);
                        Map<String, String> params = new HashMap<String, String>();

                        // The new password comes from the account row loaded in onCreate, and the
                        // old-password field is a fixed literal.
                        params.put("old_pass", "test");
                        params.put("pass_new", String.valueOf(PASSWORD));
                        params.put("phone_no", GaurdianPhone);
                        params.put("DbName",Db_Nmae);
                        return params;
                    }
                };
                // Allows 1000 ms for the first attempt and one retry, and the retry's timeout
                // doubles to 2000 ms.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000,
                        1,
                        1.0f));
                MySingleton.getmInstance(AddStdudent.this).addToRequestQueue(stringRequest);
            }else {
                Toast.makeText(AddStdudent.this, "NO NETWORK CONNECTION ", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            Log.i(TAG, "ChangePass: "+e.getMessage());
            ErrorCode ="CE011";
            DbManager.getInstance(getBaseContext()).insertCatchLog( TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }
}
