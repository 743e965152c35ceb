/*
 * Handles incoming Firebase messages by taking the raw string under the "message" key of the data
 * payload and passing it to FirebaseMassages for processing. Because it extends
 * MyFirebaseInstanceIdService, this one service also inherits the token-refresh handling.
 */
package com.mibeto.it.myschool.Util;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.mibeto.it.myschool.DbManager;

import java.lang.annotation.Target;
import java.util.Map;


public class MyFirebaseMassagingService extends MyFirebaseInstanceIdService {
    /**
     * These statics hide the parent's fields of the same name, so log and catch-log entries
     * written here carry this class's tag and codes.
     */
    static final String TAG = "MyFirebaseMassagingService";
    PendingIntent pendingIntent;
    static String title;
    static String message;
    Context context = this;
    private Target mTarget;
    private JobInfo jobInfo;
    static String ErrorCode = "CE00";

    private JobScheduler jobScheduler;
    private static final String REG_UPDATED = "UPDATED";
    private static final String REG_TOKEN = "REG_TOKEN";
    private static final int JOB_ID = 1112;
    FirebaseMassages firebaseMassages;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {

            Map<String, String> dataMap = remoteMessage.getData();
            Log.i("FireBase: ", "RemoteMessage: " + remoteMessage);

            // get returns null when the payload has no "message" key, and that null is passed on
            // unchanged.
            String jsonData = dataMap.get("message");
            firebaseMassages = new FirebaseMassages(this);
            firebaseMassages.onMessageReceiving(jsonData);

            Log.i("RemoteMessage", "Message Id : " + remoteMessage.getMessageId());
        } catch (Exception e) {
            Log.i(TAG, "onMessageReceived: " + e.getMessage());
            ErrorCode = "CE01";
            DbManager dbManager = DbManager.getInstance(getBaseContext());
            dbManager.insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        }

    }


    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

}
