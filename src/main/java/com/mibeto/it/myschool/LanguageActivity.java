/*
 * Lets the user switch the app between Arabic and English. onCreate reads the saved code from the
 * "Language" preferences to pick the logo and pre-check a radio button. Tapping either row saves
 * the new code, applies it to the resources and recreates the screen, so onCreate runs again with
 * the new value. Up and back both go to MainActivity. Every handler catches its own exceptions,
 * logs them, records them with a distinct code through DbManager and shows a warning dialog;
 * onPause stamps account row 1 with the current time.
 */
package com.mibeto.it.myschool;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.ui.auth.LastLogin;
import com.mibeto.it.myschool.ui.auth.Login;

import java.util.Locale;

public class LanguageActivity extends AppCompatActivity implements View.OnClickListener {
    Toolbar toolbar;
    /**
     * Clickable rows, one per language; onClick compares the clicked view against these two
     * references by identity.
     */
    LinearLayout Ar, En;
    ImageView LogoImage;
    static final String TAG = "LanguageActivity";
    /**
     * Static, so shared by all instances; each catch block overwrites it with its own code (CE01
     * to CE09) just before logging, so it holds the code of the most recent caught failure.
     */
    static String ErrorCode = "EC00";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_language);
            LogoImage = findViewById(R.id.my_logo);
            // Defaults to "ar" when nothing was saved, and is "" only if reading the preferences
            // threw; for example a stored "en" gives the English logo, while "ar" or "" falls to
            // the other logo.
            String lang = getLocal();
            if (lang.equals("en")) {
                LogoImage.setImageResource(R.drawable.myschool_logo_en);
            } else {
                LogoImage.setImageResource(R.drawable.tool_log_bar);
            }
            Ar = findViewById(R.id.arabic_lang);
            En = findViewById(R.id.english_lang);
            toolbar = findViewById(R.id.anim_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
            // Only the exact codes "ar" and "en" check a button; any other value, including ""
            // from a failed read, leaves both unchecked.
            if (lang.equals("ar")) {
                RadioButton radioButtonAR = findViewById(R.id.arabic_radio_button);
                radioButtonAR.setChecked(true);
            } else if (lang.equals("en")) {
                RadioButton radioButtonEN = findViewById(R.id.english_radio_button);
                radioButtonEN.setChecked(true);
            }
            Ar.setOnClickListener(this);
            En.setOnClickListener(this);

        } catch (Exception e) {
            Log.i(TAG, "onCreate: " + e.getMessage());
            ErrorCode = "CE01";
            // The stored message carries the line number of the top stack frame, so the log points
            // at where the exception started.
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (v == Ar) {
                RadioButton radioButtonAR = findViewById(R.id.arabic_radio_button);
                RadioButton radioButtonEN = findViewById(R.id.english_radio_button);
                // Both buttons are set by hand, clearing the other one first, so only the chosen
                // one shows as checked.
                radioButtonEN.setChecked(false);
                radioButtonAR.setChecked(true);
                // setLocal saves and applies the code, LoadLocal reads the saved code back and
                // applies it again, and recreate() rebuilds the activity so its views load
                // resources in the new locale and onCreate re-selects the logo and button.
                setLocal("ar");
                LoadLocal();
                recreate();

            } else if (v == En) {
                RadioButton radioButtonAR = findViewById(R.id.arabic_radio_button);
                RadioButton radioButtonEN = findViewById(R.id.english_radio_button);
                radioButtonAR.setChecked(false);
                radioButtonEN.setChecked(true);
                setLocal("en");
                LoadLocal();
                recreate();
            }
        } catch (Exception e) {
            Log.i(TAG, "onClick: " + e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    private void setLocal(String lang) {
        try {
            // Changes the process-wide default Locale as well as the base context's resources; the
            // Configuration is freshly created, so locale is the only field set on it before
            // updateConfiguration.
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            // apply() writes "My_Lang" in the background but updates the in-memory value at once,
            // so LoadLocal and the recreated onCreate already see the new code.
            SharedPreferences.Editor editor = getSharedPreferences("Language", MODE_PRIVATE).edit();
            editor.putString("My_Lang", lang);
            editor.apply();
        } catch (Exception e) {
            Log.i(TAG, "setLocal:  " + e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    private void LoadLocal() {
        try {
            SharedPreferences pref = getSharedPreferences("Language", MODE_PRIVATE);
            // Falls back to "ar" when no language has been saved, so a first run is treated as
            // Arabic.
            String language = pref.getString("My_Lang", "ar");
            setLocal(language);
        } catch (Exception e) {
            Log.i(TAG, "LoadLocal: " + e.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    private String getLocal() {
        // Stays "" only when the preference read throws; callers then match neither "ar" nor "en".
        String language = "";
        try {
            SharedPreferences pref = getSharedPreferences("Language", MODE_PRIVATE);
            language = pref.getString("My_Lang", "ar");
        } catch (Exception e) {
            Log.i(TAG, "getLocal: " + e.getMessage());
            ErrorCode = "CE05";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
        return language;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home) {
                // The home id comes from the up arrow enabled in onCreate; MainActivity is started
                // before finish() so this screen is replaced by it.
                startActivity(new Intent(this, MainActivity.class));
                finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        } catch (Exception e) {
            Log.i(TAG, "onOptionsItemSelected: " + e.getMessage());
            ErrorCode = "CE06";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            // Returning false on failure reports the item as not handled.
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // MainActivity is started and this activity finished before super.onBackPressed runs.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } catch (Exception e) {
            Log.i(TAG, "onBackPressed: " + e.getMessage());
            ErrorCode = "CE07";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
        super.onBackPressed();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////Check Last Login/////////////////////////////////////////
    int PRIVATE_MODE = 0;
    /**
     * Used by onRestart with the "MySchoolapp" preferences; PRIVATE_MODE is 0, the same value as
     * MODE_PRIVATE.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    private static final String PREF_NAME = "MySchoolapp";

    private long getCurrentTimeStamp() {
        // Milliseconds since the epoch; onPause stores this as a decimal string, which
        // MyJobServiceExecuter.convertDate later parses back with Long.parseLong.
        return System.currentTimeMillis();
    }

    @Override
    protected void onRestart() {
        try {
            LastLogin lastLogin = new LastLogin(this);
            // When CheckLastLogin returns true the "is_login" flag is set to false and Login is
            // started; otherwise the activity restarts normally.
            if (lastLogin.CheckLastLogin()) {
                pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                editor = pref.edit();
                editor.putBoolean("is_login", false);
                editor.apply();
                Intent intent = new Intent(this, Login.class);
                // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so
                // back from Login cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.i(TAG, "onRestart: " + e.getMessage());
            ErrorCode = "CE08";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
        // super.onRestart runs after the check, whether or not Login was started.
        super.onRestart();
    }

    @Override
    protected void onPause() {
        try {
            // Account row 1 receives the current time as a string each time the screen pauses;
            // this is the LastLogin value MyJobServiceExecuter reads.
            DbManager.getInstance(getBaseContext()).updateAccountLoginDate(1, String.valueOf(getCurrentTimeStamp()));
        } catch (Exception e) {
            Log.i(TAG, "onPause: " + e.getMessage());
            ErrorCode = "CE09";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
        super.onPause();
    }
}
