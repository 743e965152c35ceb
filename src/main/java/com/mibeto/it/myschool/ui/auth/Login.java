/*
 * Runs the password login screen. The typed password must be non-empty and at least four
 * characters, and the account must not carry the stored suspension flag; only then is it hashed to
 * a lowercase MD5 hex string. The hash is looked up through DbManager on a background thread. A
 * matching row is copied into instance fields, saved as a session in the "MySchoolapp" preferences
 * and sent to MainActivity as extras, while no match posts a toast through the Handler made in
 * onCreate. Most methods catch their own exceptions, set the shared static ErrorCode, log it
 * through DbManager and show a warning dialog.
 */
package com.mibeto.it.myschool.ui.auth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.MainActivity;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;

import java.security.MessageDigest;

public class Login extends AppCompatActivity implements View.OnClickListener {
    TextView countinue;
    EditText pass;
    View ForgetPass;
    Toolbar toolbar;
    Handler handler;
    ProgressDialog progressDialog;
    /**
     * Filled from the first matching row on the authentication thread. createLoginSession and the
     * MainActivity intent read these values back, so they must be set before either runs.
     */
    int acount_id;
    String GaurdianName,GaurdianPhone,PASSWORD;
    int StudentSusppended;
    /**
     * Static, so it holds the code of the latest failure across all instances; each catch block
     * overwrites it with its own code before logging and showing it.
     */
    static String ErrorCode="CE00";
    /**
     * Zero is the value of Context.MODE_PRIVATE and is used when opening the app preferences file.
     */
    int PRIVATE_MODE=0;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    static final String TAG="Login";

    /**
     * This one preferences file holds both the session keys below and the "Suspended" flag read by
     * isSuspended.
     */
    private static final String PREF_NAME =  "MySchoolapp";
    public static  final String KEY_PASS = "pass";
    public static  final String KEY_PHONE = "phone";
    private static final String KEY_NAME = "fname";
    private static final String IS_LOGIN = "is_login";

    ImageView LogoImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_login);
            countinue =  findViewById(R.id.countinue_btn);
            toolbar = findViewById(R.id.anim_toolbar);
            pass= findViewById(R.id.login_pass);
            ForgetPass = findViewById(R.id.ForgetPass);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("");
            // Created on the main thread, so runnables posted to it from the authentication thread
            // run on the UI thread.
            handler=new Handler();
            LogoImage=findViewById(R.id.my_logo);

            // The language code comes from a separate "Language" preferences file. Anything other
            // than "en", including the default "ar", gets the second logo.
            if (getLocal().equals("en")){
                LogoImage.setImageResource(R.drawable.myschool_logo_en);
            }else {
                LogoImage.setImageResource(R.drawable.tool_log_bar);
            }

            countinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        ValidateUserInput(pass.getText().toString());
                    }catch (Exception e){
                        ErrorCode="CE01";
                        Log.i(TAG, "onClick:  "+e.getMessage());
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(Login.this).ShowWaringDailog(ErrorCode);
                    }
                }
            });
            ForgetPass.setOnClickListener(this);

            // isSuspended and createLoginSession reopen this same file, so they do not depend on
            // this assignment having been reached.
            pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        }catch (Exception e){
            Log.i(TAG, "onCreate: "+e.getMessage());
            ErrorCode="EC02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }

    }
    private String getLocal() {
        // Returns "ar" when no language has been saved yet.
        SharedPreferences pref = getSharedPreferences("Language", MODE_PRIVATE);
        String My_Lang = pref.getString("My_Lang", "ar");
        return My_Lang;
    }
    private void ValidateUserInput(String password) {
        // The checks run in order and stop at the first hit: empty input, then a length under
        // four, then suspension. For example, "abc" is rejected here while "abcd" goes on to
        // hashing and lookup. The length counts the raw typed characters, before hashing.
        try {
            if (password.equals("")) {
                pass.setError("أدخل كلمة المرور");
            }else if (password.length() <4) {
                pass.setError("كلمة المرور قصيرة");
            }
            else if (isSuspended()==1){
                ShowWaringDailog();
            }
            else {
                String encrypredpass=encryptMd5(password);
                AuthenticateUser(encrypredpass);
            }
        }catch (Exception e){
            Log.i(TAG, "ValidateUserInput: "+e.getMessage());
            ErrorCode="CE03";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }
    public int isSuspended() {
        // Returns the stored "Suspended" int, or 0 if it was never written. Callers treat only the
        // value 1 as suspended. Also reassigns the shared pref field.
        try {
            pref = getApplication().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            int data=pref.getInt("Suspended",0);
            Log.i(IS_LOGIN,""+data);
            return data;
        }catch (Exception e){
            Log.i(TAG, "isSuspended: "+e.getMessage());
            ErrorCode="CE04";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
        // Reached only after an exception, so a failure to read the flag lets the caller go on as
        // not suspended.
        return 0;
    }
    private void ShowWaringDailog() {
        // Shows the suspension notice as a long toast using the custom toast layout, offset 80
        // pixels up from the bottom edge.
        try {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast,
                    (ViewGroup) findViewById(R.id.toast_layout_root));
            TextView tv=layout.findViewById(R.id.text);
            tv.setText("عفواً تم ايقاف هذا الحساب الرجاء متابعة إدارة المدرسة");
            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.BOTTOM, 0, 80);
            toast.setDuration(Toast.LENGTH_LONG);

            toast.setView(layout);
            toast.show();
        }catch (Exception e){
            Log.i(TAG, "ShowWaringDailog: "+e.getMessage());
            ErrorCode="CE05";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }
    private void AuthenticateUser(final String password) {
        // Receives the already hashed password. The query runs on a new plain thread so the UI
        // thread is not blocked, and only the wrong-password toast is routed back through handler.
        try {
            Thread thread=new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Cursor cur = DbManager.getInstance(getBaseContext()).AuthenticateUser(password);
                        // Only the first row is read, even if the cursor holds several. A null
                        // cursor and an empty one both fall through to the wrong-password branch.
                        if (cur != null && cur.getCount() > 0) {
                            cur.moveToFirst();
                            acount_id = cur.getInt(cur.getColumnIndex("acount_id"));
                            GaurdianName = cur.getString(cur.getColumnIndex("acount_name"));
                            GaurdianPhone = cur.getString(cur.getColumnIndex("phone"));
                            StudentSusppended = cur.getInt(cur.getColumnIndex("suspended"));
                            PASSWORD = cur.getString(cur.getColumnIndex("password"));
                            // Closed before the session is written, because every needed column
                            // has already been copied into fields.
                            cur.close();
                            // The time argument is the current epoch milliseconds turned into its
                            // decimal string.
                            DbManager.getInstance(getBaseContext()).updateAccountLoginDate(1, String.valueOf(getCurrentTimeStamp()), 1);
                            // Must come after the field assignments above, because
                            // createLoginSession reads GaurdianName, GaurdianPhone and PASSWORD.
                            createLoginSession();
                            Intent go = new Intent(Login.this, MainActivity.class);
                            go.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            go.putExtra("acount_id", acount_id);
                            go.putExtra("GaurdianName",GaurdianName);
                            go.putExtra("GaurdianPhone",GaurdianPhone);

                            go.putExtra("Suspended",StudentSusppended);
                            // setFlags replaced all flags with NO_ANIMATION, so addFlags here adds
                            // NEW_TASK and CLEAR_TOP on top of it, keeping all three.
                            go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                            startActivity(go);
                            // Removes the login screen so that going back from MainActivity does
                            // not return here.
                            finish();
                        } else {
                            if (cur != null) cur.close();
                            // A toast needs a thread with a Looper, so the message is posted to
                            // the main-thread handler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(Login.this, getBaseContext().getResources().getString(R.string.pass_wrong), Toast.LENGTH_LONG).show();
                                    }catch (Exception e){
                                        Log.i(TAG, "AuthenticateUser: "+e.getMessage());
                                        ErrorCode="CE06";
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                                        AppConst.getInstance(Login.this).ShowWaringDailog(ErrorCode);
                                    }
                                }
                            });
                        }
                    }catch (Exception e){
                        Log.i(TAG, "AuthenticateUser: "+e.getMessage());
                        ErrorCode="CE07";
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(Login.this).ShowWaringDailog(ErrorCode);
                    }
                }
            });
            thread.start();
        }catch (Exception e){
            Log.i(TAG, "AuthenticateUser: "+e.getMessage());
            ErrorCode="CE08";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    private long getCurrentTimeStamp() {
        // Epoch milliseconds from the system clock, so the value follows any change to the device
        // clock.
        long time= System.currentTimeMillis();
        return time;
    }
    //Hash the password with MD5 before checking -----------------
    public String encryptMd5(String toEncrypt) {
        // Hashes the input's bytes in the platform default charset, then writes each of the 16
        // digest bytes as two lowercase hex digits, giving a 32-character string.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            byte[] bytes = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte hash1 : bytes) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as
                // "ff" instead of a sign-extended int. A byte of 10 gives "a", which the loop
                // below pads to "0a".
                String hex = Integer.toHexString(0xFF & hash1);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            String enc = hexString.toString();
            return enc;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "encryptMd5: "+e.getMessage());
            ErrorCode="CE09";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
        // Returned only after a failure, so AuthenticateUser then looks up the empty string.
        return "";
    }
    /**
     * Create login session
     * */
    public void createLoginSession(){
        try {

            // The flag and the three account strings are written in one batch. apply updates the
            // in-memory preferences at once and writes to disk asynchronously, so a later read of
            // this file sees the new values.
            pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();

            editor.putBoolean(IS_LOGIN, true);
            editor.putString(KEY_NAME, GaurdianName);
            editor.putString(KEY_PHONE, GaurdianPhone);
            editor.putString(KEY_PASS, PASSWORD);
            editor.apply();

        }catch (Exception e){
            Log.i(TAG, "createLoginSession: "+e.getMessage());
            ErrorCode="CE10";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);

        }

    }
    public boolean checkNetworkConnection() {
        try {

            // Returns true only when an active network exists and reports itself connected; a null
            // NetworkInfo gives false.
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = networkInfo != null && networkInfo.isConnected();

            return isConnected;
        }catch (Exception e){
            Log.i(TAG, "checkNetworkConnection: "+e.getMessage());
            ErrorCode="CE11";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            return false;
        }

    }

    @Override
    public void onClick(View view) {
        try {
            // Only the forgot-password view is handled here. The continue button has its own
            // anonymous listener, so clicks from any other view do nothing.
            if (view == ForgetPass) {
                // A suspended account gets the same notice as at login and cannot open the
                // recovery screen.
                if (isSuspended()==1){
                    ShowWaringDailog();
                }else {
                    startActivity(new Intent(this, ForgetPasswod.class));
                }

            }
        }catch (Exception e){
            Log.i(TAG, "onClick: "+e.getMessage());
            ErrorCode="CE12";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }
}
