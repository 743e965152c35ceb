package com.mibeto.it.myschool.Util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;

/**
 * Asks once for the app to be let run in the background: it opens the app's settings screen
 * and records in MyPREFERENCES/autoStart that it was asked.
 */
public class AutoStartHelper {
    static final String TAG = "AutoStartHelper";
    static String ErrorCode = "CE00";
    private static AutoStartHelper instance;

    public static AutoStartHelper getInstance() {
        if (instance == null) {
            instance = new AutoStartHelper();
        }
        return instance;
    }

    public void getAutoStartPermission(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
            context.getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE).edit().putString("autoStart", "asked").apply();
        } catch (Exception e) {
            Log.i(TAG, "getAutoStartPermission: " + e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        }
    }
}
