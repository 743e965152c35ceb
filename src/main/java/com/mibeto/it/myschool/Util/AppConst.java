/*
 * Keeps one process-wide helper that remembers the most recent Activity and uses it to show a
 * custom toast near the bottom of the screen carrying a technical error code. The instance expects
 * an Activity, because ShowWaringDailog inflates its layout through that Activity. A failure while
 * showing the toast is written through DbManager.insertCatchLog and is not rethrown to the caller.
 */
package com.mibeto.it.myschool.Util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;

public class AppConst {
    private static final String TAG = "AppConst";
    Activity activity;
    Context context;
    public final static String AppName = "GUARDIAN_APP";

    private static volatile AppConst instance = null;

    /**
     * Lazily creates one shared instance with double-checked locking. Each call that passes an
     * Activity makes that Activity the one used for later warnings.
     */
    public static AppConst getInstance(Context ctx) {
        if (instance == null) {
            synchronized (AppConst.class) {
                if (instance == null) {
                    instance = new AppConst(ctx);
                }
            }
        }
        // Both fields are refreshed under the class lock, so a later warning inflates from the
        // newest Activity passed in rather than the one the instance was first built with.
        if (ctx instanceof Activity) {
            synchronized (AppConst.class) {
                instance.activity = (Activity) ctx;
                instance.context = ctx;
            }
        }
        return instance;
    }

    private AppConst(Context ctx) {
        this.context = ctx;
        this.activity = (Activity) ctx;
    }


    public void ShowWaringDailog(String errorCode) {
        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            // The toast view comes from R.layout.toast, with the Activity's own toast_layout_root
            // view as parent; findViewById gives null when the current screen has no such view.
            View layout = inflater.inflate(R.layout.toast, (ViewGroup) activity.findViewById(R.id.toast_layout_root));
            TextView text = (TextView) layout.findViewById(R.id.text);
            // The shown text is a fixed prefix followed by the given code, for example CE01.
            text.setText("عفواً حدث خطأ فني بالرقم : "+errorCode);
            Toast toast = new Toast(context);
            toast.setGravity(Gravity.BOTTOM, 0, 80);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
            Log.i(TAG, "ShowWaringDailog: "+e.getMessage());
            DbManager dbManager = DbManager.getInstance(context);
            dbManager.insertCatchLog(TAG,errorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }


    }
}
