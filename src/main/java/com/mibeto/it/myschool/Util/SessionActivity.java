package com.mibeto.it.myschool.Util;

import android.content.Intent;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.ui.auth.LastLogin;
import com.mibeto.it.myschool.ui.auth.Login;

/**
 * What the screens started from the home screen share: the toolbar with the logo of the saved
 * language, the 6-hour session check on restart and the last-activity stamp on pause.
 */
public abstract class SessionActivity extends AppCompatActivity {
    protected static String ErrorCode = "CE00";

    protected abstract String tag();

    /** Puts the layout's toolbar in place, with an Up arrow and the logo of the saved language. */
    protected void setToolbar() {
        Toolbar toolbar = findViewById(R.id.anim_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ImageView LogoImage = findViewById(R.id.my_logo);
        LogoImage.setImageResource(getLocal().equals("en") ? R.drawable.myschool_logo_en : R.drawable.tool_log_bar);
    }

    protected String getLocal() {
        return getSharedPreferences("Language", MODE_PRIVATE).getString("My_Lang", "ar");
    }

    protected void logError(String code, Exception e) {
        Log.i(tag(), code + ": " + e.getMessage());
        ErrorCode = code;
        DbManager.getInstance(getBaseContext()).insertCatchLog(tag(), ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
    }

    @Override
    protected void onRestart() {
        try {
            if (new LastLogin(this).CheckLastLogin()) {
                getSharedPreferences("MySchoolapp", MODE_PRIVATE).edit().putBoolean("is_login", false).apply();
                Intent i = new Intent(this, Login.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        } catch (Exception e) {
            logError("CE90", e);
        }
        super.onRestart();
    }

    @Override
    protected void onPause() {
        try {
            DbManager.getInstance(getBaseContext()).updateAccountLoginDate(1, String.valueOf(System.currentTimeMillis()));
        } catch (Exception e) {
            logError("CE91", e);
        }
        super.onPause();
    }
}
