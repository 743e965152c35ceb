/*
 * Android screen where a guardian types an activation code and chooses a new password, checks the
 * code against the one stored in the local account row, then posts the account, student, device
 * and push-token details to a remote activation endpoint. onCreate loads the account row and the
 * first student's GardID from DbManager, starts the Firebase installation token fetch, and wires
 * the continue button to ValidateUserInput. On a STATUS_OK reply the local account is updated with
 * the MD5 hex of the password, and the user is sent to Login with the back stack cleared. Most
 * methods catch their own exceptions, log them through insertCatchLog under a method-specific
 * error code, and show a warning dialog keyed by that code.
 */
package com.mibeto.it.myschool.ui.auth;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.data.network.MySingleton;
import com.mibeto.it.myschool.ui.behaviour.Student;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registered as the focus listener of the three input fields, where it scrolls the form, and as
 * the click listener of the "not received" view, where it opens the message dialog. The continue
 * button uses its own anonymous listener.
 */
public class ValidateAcount extends AppCompatActivity implements View.OnFocusChangeListener, View.OnClickListener {
    static final String TAG = "ValidateAccount";
    Toolbar toolbar;
    TextView countinue;
    AlertDialog alertDialog;
    TextView phone_no;
    EditText edit_activtion_code, edit_password, edit_password_again;
    ProgressDialog progressDialog;
    /**
     * Code read from the local account's "activtion" column. The typed code must equal it before
     * any request is sent. When no account row exists it stays null, so the equality check always
     * fails.
     */
    String Activation_code;
    /**
     * Taken from the GardID column of the first student row in onCreate. It stays 0 when there are
     * no student rows.
     */
    int GaurdianID;
    String GaurdianName;
    String GaurdianPhone;
    String StudentSusppended;
    /**
     * These student fields, together with RegID and DbName, are overwritten for every student row
     * in ValidateUserInput. After the loop they hold the last row's values, which getParams then
     * sends.
     */
    String stdudent_No;
    String stdudent_Name;
    String org_ID;
    String RegID;
    String DbName;
    ScrollView scrollView;
    /**
     * Built from the last student row read in ValidateUserInput. getParams reads its number, ids
     * and RegID.
     */
    Student student;
    SharedPreferences pref;
    @SuppressLint("CommitPrefEdits")
    SharedPreferences.Editor editor;
    View Not_Rec_Message;
    /**
     * Key under which getTokent stores the installation token in the PREF_NAME preferences file.
     */
    private static final String REG_TOKEN = "REG_TOKEN";
    private static final String PREF_NAME = "MySchoolapp";
    /**
     * 0 is the value of Context.MODE_PRIVATE, so the preferences file is private to the app.
     */
    int PRIVATE_MODE = 0;
    /**
     * Static and filled asynchronously by getTokent. It is sent as std_Token with whatever value
     * it holds when the request body is built.
     */
    private static String token;
    String DeviceSerial;
    /**
     * Static and shared by all instances. Each catch block assigns its own code here before
     * showing the warning dialog.
     */
    static String ErrorCode="CE00";
    ImageView LogoImage;

    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup runs in one try block. If any step throws, for example a missing view, the
        // remaining steps are skipped and CE01 is logged and shown.
        try {
            setContentView(R.layout.activity_validate_acount);

            //Step 1: Initializing all Views
            toolbar = findViewById(R.id.anim_toolbar);
            countinue = findViewById(R.id.countinue_btn);
            phone_no = findViewById(R.id.phone_no);
            edit_activtion_code = findViewById(R.id.edit_activtion_code);
            // HideReturnsTransformationMethod shows the typed characters as-is instead of masking
            // them.
            edit_activtion_code.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            edit_password = findViewById(R.id.edit_password);
            LogoImage = findViewById(R.id.my_logo);
            edit_password_again = findViewById(R.id.edit_password_again);
            scrollView = findViewById(R.id.scrol);
            Not_Rec_Message = findViewById(R.id.Not_Rec);
            scrollView.setEnabled(false);
            //Step 2: Setting Support Bar
            setSupportActionBar(toolbar);
            // Non-null here because setSupportActionBar was just called with the toolbar. The
            // empty title leaves room for the logo.
            getSupportActionBar().setTitle("");
            Not_Rec_Message.setOnClickListener(this);
            //Step 3: Setting Filed Listeners
            edit_activtion_code.setOnFocusChangeListener(this);
            edit_password.setOnFocusChangeListener(this);
            edit_password_again.setOnFocusChangeListener(this);
            // Focusing the first field fires onFocusChange, which scrolls the form toward it.
            edit_activtion_code.requestFocus();
            //Step 4: getting Device ID
            DeviceSerial = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            //Step 5:Set Logo
            if (getLocal().equals("en")){
                LogoImage.setImageResource(R.drawable.myschool_logo_en);
            }else{
                LogoImage.setImageResource(R.drawable.tool_log_bar);
            }
            //Step 6:getting token
            getTokent();
            //Step 7: Getting Account Info
            Cursor cursor_acc = DbManager.getInstance(getBaseContext()).getAccount();
            // Only the first account row is read. With no rows the four fields stay null, the
            // phone label shows "0null", and validation can never pass the code check.
            if (cursor_acc != null && cursor_acc.getCount() > 0) {
                cursor_acc.moveToFirst();
                GaurdianName = cursor_acc.getString(cursor_acc.getColumnIndex("acount_name"));
                GaurdianPhone = cursor_acc.getString(cursor_acc.getColumnIndex("phone"));
                StudentSusppended = cursor_acc.getString(cursor_acc.getColumnIndex("suspended"));
                Activation_code = cursor_acc.getString(cursor_acc.getColumnIndex("activtion"));
            }
            // Step 8: getting Guardian ID
            Cursor cursor_student = DbManager.getInstance(getBaseContext()).getStudents();
            if (cursor_student != null && cursor_student.getCount() > 0) {
                cursor_student.moveToFirst();
                // GaurdianID comes from the first student row only, unlike the loop in
                // ValidateUserInput, which reads every row.
                GaurdianID = cursor_student.getInt(cursor_student.getColumnIndex("GardID"));
            }

            //Step 9: Setting Listeners for countinue
            countinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fields are read at click time, so each press validates the current text.
                    String Activation_code_G = edit_activtion_code.getText().toString();
                    String New_password = edit_password.getText().toString();
                    String New_password_Again = edit_password_again.getText().toString();
                    ValidateUserInput(Activation_code_G, New_password, New_password_Again);
                }
            });
            // Setting phone number
            phone_no.setText("0" + GaurdianPhone);

        } catch (Exception e) {
            Log.i(TAG, "onCreate: "+e.getMessage());
            ErrorCode="CE01";
            DbManager.getInstance(getBaseContext())
                    .insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Checks run in a fixed order, and the first failure sets an error on its field and stops.
     * Only when every check passes and a network is present does it read the students, show a
     * blocking progress dialog and queue the POST. The progress dialog is dismissed in every
     * response branch.
     */
    private void ValidateUserInput(String Activation_code_G, String New_password, String New_password_Again) {
        try {
            if (Activation_code_G.equals("")) {
                edit_activtion_code.setError(getString(R.string.validation_number));
                edit_activtion_code.requestFocus();
            } else if (!(Activation_code_G.length() >= 5 && Activation_code_G.length() <= 5)) {
                edit_activtion_code.setError(getString(R.string.ver_code_not_correct));
            } else if (New_password.equals("")) {
                edit_password.setError(getString(R.string.pass_number));
                edit_password.requestFocus();
            } else if (New_password.length() < 4) {
                edit_password.setError(getString(R.string.cust_oldpass_short_mess));
            } else if (New_password_Again.equals("")) {
                edit_password_again.setError(getString(R.string.retype_pass));
                edit_password_again.requestFocus();
            } else if (!(New_password.equals(New_password_Again))) {
                edit_password_again.setError(getString(R.string.pass_not_match));
            } else if (!Activation_code_G.equals(Activation_code)) {
                edit_activtion_code.setError(getString(R.string.ver_code_not_correct));
            } else if (checkNetworkConnection()) {
                progressDialog = new ProgressDialog(ValidateAcount.this);
                progressDialog.setMessage(getString(R.string.validate_sms));
                // Non-cancelable, so the user cannot dismiss it; the response and error listeners
                // both close it.
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Getting Student info
                Cursor cursor_student = DbManager.getInstance(getBaseContext()).getStudents();
                if (cursor_student != null && cursor_student.getCount() > 0) {
                    cursor_student.moveToFirst();
                    // Every row replaces the previous values. With three students, only the third
                    // one's data reaches getParams.
                    do {
                        int student_id = cursor_student.getInt(cursor_student.getColumnIndex("std_id"));
                        stdudent_No = cursor_student.getString(cursor_student.getColumnIndex("std_no"));
                        org_ID = String.valueOf(cursor_student.getInt(cursor_student.getColumnIndex("org_ID")));
                        stdudent_Name = cursor_student.getString(cursor_student.getColumnIndex("std_name"));
                        String std_class = cursor_student.getString(cursor_student.getColumnIndex("std_class"));
                        String std_sub_class = cursor_student.getString(cursor_student.getColumnIndex("std_sub_class"));
                        RegID = cursor_student.getString(cursor_student.getColumnIndex("RegID"));
                        DbName = cursor_student.getString(cursor_student.getColumnIndex("DbName"));
                        student = new Student(student_id, Integer.parseInt(org_ID), stdudent_Name, stdudent_No, std_class, std_sub_class, RegID);
                    } while (cursor_student.moveToNext());
                } else {
                    // The dialog is dismissed before throwing so it does not stay on screen. The
                    // outer catch logs the message under CE04.
                    progressDialog.dismiss();
                    throw new Exception("عفوا لاتوجد بيانات طلاب !");
                }

                // The local database is closed before the request; the response handler goes back
                // through DbManager.getInstance.
                DbManager.getInstance(getBaseContext()).closeDb();
                // Volley sends this as a form POST whose body comes from getParams, and delivers
                // the response and error callbacks on the main thread.
                StringRequest validate = new StringRequest(Request.Method.POST, "http://203.0.113.10:2979/myschool_connect/guardians/app-Activiation.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // getString throws if "status" is missing, and a non-JSON body throws
                            // in the constructor; both end in the catch with CE02.
                            String Status = json.getString("status");
                            Log.e("STATUS_OK", Status);
                            // Only STATUS_OK changes local data and navigates. Any other status
                            // just closes the dialog and leaves the user on this screen without a
                            // message.
                            if (Status.equals("STATUS_OK")) {
                                progressDialog.dismiss();
                                // The stored password is the same MD5 hex string that getParams
                                // sends as "pass".
                                DbManager.getInstance(getBaseContext()).updateAccount(
                                        1, encryptMd5(New_password));

                                Intent i = new Intent(ValidateAcount.this, Login.class);
                                // CLEAR_TOP together with finish() removes this screen, so back
                                // from Login cannot return here. NO_ANIMATION suppresses the
                                // transition.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(i);
                                finish();
                            }
                            else if (Status.equals("STATUS_NOT_OK")) {

                                progressDialog.dismiss();

                            } else {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "onResponse: "+e.getMessage());
                            progressDialog.dismiss();
                            e.printStackTrace();
                            Log.i(TAG, "ValidateUserInput: "+e.getMessage());
                            ErrorCode="CE02";
                            DbManager.getInstance(getBaseContext())
                                    .insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                            AppConst.getInstance(ValidateAcount.this).ShowWaringDailog(ErrorCode);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            progressDialog.dismiss();
                            // The dialog is closed first so the user can press continue again
                            // after a timeout or network failure.
                            Toast.makeText(ValidateAcount.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.i(TAG, "onErrorResponse: "+e.getMessage());
                            DbManager.getInstance(getBaseContext())
                                    .insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                            ErrorCode="CE03";
                            AppConst.getInstance(ValidateAcount.this).ShowWaringDailog(ErrorCode);
                        }
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        String date_time = getDateTime();
                        Map<String, String> params = new HashMap<>();
                        params.put("act_date", date_time);
                        params.put("phone_no", GaurdianPhone);
                        // Appending "" turns the numeric getters into strings, since the form map
                        // only holds strings.
                        params.put("std_no", student.getStudent_no() + "");
                        params.put("account_name", GaurdianName);
                        params.put("GaurdianID", GaurdianID + "");
                        params.put("DeviceSerial", DeviceSerial);
                        // The password travels as its 32-character MD5 hex digest, not as typed
                        // text.
                        params.put("pass", encryptMd5(New_password));
                        params.put("admin_sus", "0");
                        params.put("Std_ID", student.getStudent_id() + "");
                        params.put("org_ID", student.getOrg_ID() + "");
                        params.put("RegID", student.getRegID());
                        params.put("DbName", DbName);
                        params.put("std_Token", token);
                        // Account type comes from the ACCTYPE preferences and defaults to "NEW".
                        params.put("TYPE", getTYPE());
                        return params;
                    }
                };
                // 100000 ms initial timeout with one retry. A backoff multiplier of 1.0 doubles
                // the timeout to 200000 ms for the retry, so the error callback can take about 300
                // seconds to fire.
                validate.setRetryPolicy(new DefaultRetryPolicy(100000, 1, 1.0f));
                MySingleton.getmInstance(this).addToRequestQueue(validate);
            } else {
                Toast.makeText(this, getBaseContext().getResources().
                        getString(R.string.net_error), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Catches synchronous failures in this method, including the no-student exception
            // thrown above.
            Log.i(TAG, "ValidateUserInput: "+e.getMessage());
            ErrorCode="CE04";
            DbManager.getInstance(getBaseContext())
                    .insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Reads "My_Lang" from the "Language" preferences, defaulting to "ar". It returns null only
     * after logging CE05.
     */
    private String getLocal() {
        try{
            SharedPreferences prefs = getSharedPreferences("Language", MODE_PRIVATE);
            String local = prefs.getString("My_Lang", "ar");
            return local;
        }
        catch (Exception e){
            Log.i(TAG, "getLocal: "+e.getMessage());
            ErrorCode="CE05";
            DbManager.getInstance(getBaseContext())
                    .insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // When the first account row has acount_id 1, back presses are swallowed and the
            // screen stays open. With no row the id is 0 and back works normally.
            int account_id = getAccountId();
            if (account_id == 1) {
                return;
            }
            super.onBackPressed();
        } catch (Exception e) {
            Log.i(TAG, "onBackPressed: "+e.getMessage());
            ErrorCode="CE06";
            DbManager.getInstance(getBaseContext())
                    .insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset (UTF-8 on Android) and returns the
     * lowercase hex digest, always 32 characters long. It returns "" when MD5 is unavailable or
     * anything else throws.
     */
    public String encryptMd5(String password) {

        try {
            MessageDigest messageDigest = null;
            try {
                messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(password.getBytes());
                byte[] resultByte = messageDigest.digest();
                StringBuilder builder = new StringBuilder();
                for (byte b : resultByte) {
                    // Masking with 255 turns the signed byte into 0..255; for example, byte -1
                    // gives 255, which becomes "ff".
                    String hexString = Integer.toHexString(b & 255);
                    // Values below 16 give a single hex digit, so one zero is added; byte 10 gives
                    // "a", which becomes "0a". This keeps every byte at two characters.
                    while (hexString.length() < 2) {
                        hexString = "0" + hexString;
                    }
                    builder.append(hexString);
                }

                return builder.toString();
            } catch (NoSuchAlgorithmException E) {
                E.printStackTrace();
                return "";
            }
        } catch (Exception e) {
            Log.i(TAG, "encryptMd5: "+e.getMessage());
            ErrorCode="CE07";
            DbManager.getInstance(getBaseContext())
                    .insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            return "";
        }

    }

    /**
     * Returns true only when there is an active network that reports itself connected. It checks
     * the connection state, not whether the server is reachable.
     */
    public boolean checkNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private String getDateTime() {
        try {
            // The timestamp uses the device's current time zone and default locale in the form
            // year-month-day hour:minute:second, with a 24-hour clock.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = new Date();
            return dateFormat.format(date);
        } catch (Exception e) {
            Log.i(TAG, "getDateTime: "+e.getMessage());
            ErrorCode="CE08";
            DbManager.getInstance(getBaseContext())
                    .insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            return "";
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus scrolls; losing focus does nothing.
        if (hasFocus) {
            try {
                // The scroll is relative to the current position, so a field whose bottom is at
                // 300 px moves the view down 320 px more. ScrollView clamps this at the end of its
                // content.
                scrollView.smoothScrollBy(0, v.getBottom() + 20);
            } catch (Exception e) {
                Log.i(TAG, "onFocusChange: "+e.getMessage());
                ErrorCode="CE09";
                DbManager.getInstance(getBaseContext())
                        .insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            }

        }
    }

    /**
     * Returns acount_id from the first account row, or 0 when there is no row or the query throws.
     */
    private int getAccountId() {
        int Id = 0;
        try {
            Cursor cursor_account = DbManager.getInstance(getBaseContext()).getAccount();
            if (cursor_account != null && cursor_account.getCount() > 0) {
                cursor_account.moveToFirst();
                Id = cursor_account.getInt(cursor_account.getColumnIndex("acount_id"));
            }
            return Id;
        } catch (Exception e) {
            Log.i(TAG, "getAccountId: "+e.getMessage());
            ErrorCode="CE010";
            DbManager.getInstance(getBaseContext())
                    .insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            return 0;
        }
    }

    private void getTokent() {
        try {
            // getToken(false) returns the cached token unless it has expired. The listener runs on
            // the main thread once the task finishes.
            FirebaseInstallations.getInstance().getToken(false).addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<InstallationTokenResult> task) {
                    // On failure the static token keeps its previous value and nothing is saved.
                    if (!task.isSuccessful()) {
                        return;
                    }
                    token = task.getResult().getToken();
                    String msg = token;
                    // Save it to SharedPeferences
                    pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                    editor = pref.edit();
                    editor.putString(REG_TOKEN, msg);
                    // apply() writes the preferences asynchronously; the token is also kept in the
                    // static field for getParams.
                    editor.apply();
                }
            });
        } catch (Exception e) {
            Log.i(TAG, "getTokent: "+e.getMessage());
            ErrorCode="CE011";
            DbManager.getInstance(getBaseContext())
                    .insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    @Override
    public void onClick(View v) {
        try{
            // Only the "not received" view is handled here; the continue button has its own
            // listener.
            if (v == Not_Rec_Message) {
                String local=getLocal();
                View view = LayoutInflater.from(this).inflate(R.layout.message_dailog, null);
            ImageView logo_Image=view.findViewById(R.id.Logo);
            if (local.equals("en")){
                logo_Image.setImageResource(R.drawable.myschool_logo_en);
            }else{
                logo_Image.setImageResource(R.drawable.tool_log_bar);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            TextView close_msg = view.findViewById(R.id.colose_dilog);
            // The dialog is non-cancelable, so this close view is the only way to dismiss it. It
            // reads the alertDialog field, which is assigned before the click can happen.
            close_msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();

                }
            });

            builder.setView(view);
            builder.setCancelable(false);

            alertDialog = builder.create();
            if (!alertDialog.isShowing()) {
                alertDialog.show();
            }
        }
        } catch (Exception e) {
            Log.i(TAG, "onClick: "+e.getMessage());
            ErrorCode="CE012";
            DbManager.getInstance(getBaseContext())
                    .insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }

    }
    private String getTYPE(){
        try{
            // Reads "TYPE" from the ACCTYPE preferences with "NEW" as the default. It returns ""
            // only after logging CE013.
            SharedPreferences acctype = getSharedPreferences("ACCTYPE", MODE_PRIVATE);
            String Type = acctype.getString("TYPE", "NEW");
            return Type;}
        catch (Exception e) {
            Log.i(TAG, "getTYPE: "+e.getMessage());
            ErrorCode="CE013";
            DbManager.getInstance(getBaseContext())
                    .insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            return "";
        }
    }
}
