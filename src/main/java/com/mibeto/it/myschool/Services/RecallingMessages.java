package com.mibeto.it.myschool.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.RecallingMessagesJobServiceExecuter;

/**
 * Started when the app resumes online or the connection comes back: runs
 * RecallingMessagesJobServiceExecuter for the message its extras name.
 */
public class RecallingMessages extends Service {

    static String ErrorCode = "CE00";
    final String TAG = "RecallingMessages";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            new RecallingMessagesJobServiceExecuter(this, intent.getStringExtra("MessageType"), intent.getStringExtra("org_ID"),
                    intent.getStringExtra("StudentID"), intent.getStringExtra("MessageID")).execute();
        } catch (Exception ex) {
            Log.i(TAG, "onStartCommand: " + ex.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                    ex.getStackTrace()[0].getLineNumber());
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
