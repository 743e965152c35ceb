/*
 * Receives refreshed Firebase messaging tokens and saves each one to the "MySchoolapp" preferences
 * with the UPDATED flag set to true, then starts follow-up work. On Android N and later it
 * schedules the MyJobScheduler job, which runs once any network is available and is kept across
 * reboots. On older versions it starts the UpdateToken service directly, but only if a connection
 * exists at that moment; otherwise the token simply stays stored with its flag set.
 */
package com.mibeto.it.myschool.Util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.MyJobServiceExecuter;
import com.mibeto.it.myschool.Services.MyJobScheduler;
import com.mibeto.it.myschool.Services.UpdateToken;

public class MyFirebaseInstanceIdService extends FirebaseMessagingService {
    private static final String REG_TOKEN = "REG_TOKEN";
    private static final String REG_UPDATED = "UPDATED";
    static final String TAG = "MyFirebaseInstanceIdService";
    private static final String PREF_NAME = "MySchoolapp";
    static String ErrorCode = "CE00";
    SharedPreferences pref;
    /**
     * 0 is the value of Context.MODE_PRIVATE, so these preferences are private to this app.
     */
    int PRIVATE_MODE = 0;
    SharedPreferences.Editor editor;
    String token = "";
    /**
     * Scheduling again with this fixed ID replaces any job still pending, so a burst of token
     * refreshes leaves only one job queued.
     */
    private static final int JOB_ID = 10200;
    private JobScheduler jobScheduler;
    private JobInfo jobInfo;
    private Context context = this;
    private MyJobServiceExecuter myJobServiceExecuter;

    @Override
    public void onNewToken(String token) {
        try {

            super.onNewToken(token);

            pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
            editor.putString(REG_TOKEN, token);
            editor.putBoolean(REG_UPDATED, true);
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // new token and flag for any later read in this process.
            editor.apply();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ComponentName componentName = new ComponentName(context, MyJobScheduler.class);
                JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, componentName);

                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                builder.setPersisted(true);
                jobInfo = builder.build();
                jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

                jobScheduler.schedule(jobInfo);
            } else {
                // Without a connection nothing is started here; the stored token and the UPDATED
                // flag remain for later use.
                if (checkNetworkConnection()) {
                    Intent intent = new Intent(context, UpdateToken.class);
                    context.startService(intent);
                }
            }

        } catch (Exception e) {
            Log.i(TAG, "onNewToken: " + e.getMessage());
            ErrorCode = "CE02";
            DbManager dbManager = DbManager.getInstance(getBaseContext());
            dbManager.insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        }


    }

    /**
     * Returns false when there is no active network (getActiveNetworkInfo then returns null) or
     * when the active network is not yet connected.
     */
    public boolean checkNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());

    }
}
