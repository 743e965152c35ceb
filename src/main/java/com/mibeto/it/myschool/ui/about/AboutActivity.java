/*
 * Shows an about screen: onCreate picks a logo by the stored language, writes a version label and
 * makes two views open an outside web page through RoboWebSite. Each method catches its own
 * exceptions, logs them, writes a catch log row through DbManager under its own code held in the
 * shared static ErrorCode, and shows a warning dialog. Lifecycle hooks tie the screen to the login
 * session: onRestart sends the user back to Login on a cleared task when LastLogin says so, and
 * onPause stores the current time as a login date.
 */
package com.mibeto.it.myschool.ui.about;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.ui.auth.LastLogin;
import com.mibeto.it.myschool.ui.auth.Login;

public class AboutActivity extends AppCompatActivity {

    //SharedPref For Login and Logout
    SharedPreferences pref;
    /**
     * Only onRestart sets pref and editor, and it uses them to clear the login flag.
     */
    SharedPreferences.Editor editor;
    /**
     * 0 has the same value as Context.MODE_PRIVATE, so the preferences file stays private to the
     * app.
     */
    int PRIVATE_MODE = 0;
    private static final String PREF_NAME = "MySchoolapp";
    //SharedPref For App
    SharedPreferences pref_App;
    SharedPreferences.Editor editor_App;
    private static final String PREF_NAME_App = "MySchoolapp";
    /**
     * Static and shared by every instance; each catch block overwrites it just before logging, so
     * it holds the code of the latest failure.
     */
    static String ErrorCode = "CE00";

    Toolbar toolbar;
    ImageView LogoImage;
    final static String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before the try so the base activity is set up even if the layout or toolbar setup
        // throws.
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_about);
            toolbar = findViewById(R.id.anim_toolbar);
            setSupportActionBar(toolbar);
            // The title is blanked so the toolbar shows only the logo image, and the up arrow is
            // turned on.
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            LogoImage = findViewById(R.id.my_logo);
            View mibetoWEB = findViewById(R.id.roboweb);
            TextView versionName = findViewById(R.id.VersionName);
            String Lang = getLocal();

            // Only "en" picks the English logo; the default "ar" and any other stored value pick
            // the other drawable.
            if (Lang.equals("en")) {
                LogoImage.setImageResource(R.drawable.myschool_logo_en);
            } else {
                LogoImage.setImageResource(R.drawable.tool_log_bar);
            }
            // A separate try keeps a failure in the version label from skipping the click
            // listeners set up below.
            try {
                versionName.setText(getBaseContext().getResources().getString(R.string.v_no) + " 16.4.1");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The text view and the icon below both call RoboWebSite, so either one opens the same
            // page.
            mibetoWEB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RoboWebSite();
                }
            });

            ImageView roboWebIcon = findViewById(R.id.robo);

            roboWebIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RoboWebSite();
                }
            });
        } catch (Exception e) {
            Log.i(TAG, "onCreate: " + e.getMessage());
            ErrorCode = "CE01";
            // The logged message joins the exception text with the position of the top stack
            // frame.
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Returns epoch milliseconds; onPause stores this value as its decimal string.
     */
    private long getCurrentTimeStamp() {
        long currentTime_millis = System.currentTimeMillis();
        return currentTime_millis;
    }

    /**
     * Reads "My_Lang" from the "Language" preferences and falls back to "ar" when it was never
     * set; after an exception it logs code CE02 and returns null.
     */
    private String getLocal() {
        try {
            SharedPreferences pref = this.getSharedPreferences("Language", MODE_PRIVATE);
            String Local = pref.getString("My_Lang", "ar");
            return Local;
        } catch (Exception e) {
            Log.i(TAG, "getLocal: " + e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            return null;
        }
    }

    private void RoboWebSite() {
        try {
            Intent webSite = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://vendor-site.example"));
            // startActivity runs only when some installed app can handle the view intent, so a
            // device with no browser does not throw ActivityNotFoundException.
            if (webSite.resolveActivity(getPackageManager()) != null) {
                startActivity(webSite);
            }
        } catch (Exception e) {
            Log.i(TAG, "RoboWebSite: " + e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    @Override
    protected void onRestart() {
        try {
            LastLogin lastLogin = new LastLogin(this);
            // When LastLogin reports the session as expired, is_login is set to false and Login is
            // started with NEW_TASK and CLEAR_TASK, which removes this screen and the rest of the
            // back stack.
            if (lastLogin.CheckLastLogin()) {
                pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                editor = pref.edit();
                editor.putBoolean("is_login", false);
                editor.apply();
                Intent i = new Intent(this, Login.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        } catch (Exception e) {
            Log.i(TAG, "onRestart:  " + e.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
        // The superclass call comes after the check and still runs when the check throws.
        super.onRestart();
    }

    @Override
    protected void onPause() {
        try {
            String TimeStamp = String.valueOf(getCurrentTimeStamp());
            // The first argument is fixed at 1 and the time goes in as text, so a clock value of
            // 1234 ms is stored as "1234".
            DbManager.getInstance(getBaseContext()).updateAccountLoginDate(1, TimeStamp);
        } catch (Exception e) {
            Log.i(TAG, "onPause: " + e.getMessage());
            ErrorCode = "CE05";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
        super.onPause();
    }
}
