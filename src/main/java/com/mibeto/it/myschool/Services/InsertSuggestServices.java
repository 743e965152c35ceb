/*
 * Hands each start intent's extras to a new InsertSuggestJobServiceExecuter and returns at once;
 * that task stops this service when its request ends. Failures while starting it are recorded as
 * CE01.
 */
package com.mibeto.it.myschool.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.InsertSuggestJobServiceExecuter;

/**
 * Below API 24, runs a type-16 message (a complaint or suggestion that the school adds).
 */
public class InsertSuggestServices extends Service {

    static String ErrorCode = "CE00";
    final String TAG = "InsertSuggests";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The "MessageID" extra becomes the task's message ID. After a sticky restart Android
            // may pass a null intent; the call then throws and the catch below records it.
            new InsertSuggestJobServiceExecuter(this, intent.getStringExtra("MessageType"), intent.getStringExtra("org_ID"),
                    intent.getStringExtra("StudentID"), intent.getStringExtra("MessageID")).execute();
        } catch (Exception ex) {
            Log.i(TAG, "onStartCommand: " + ex.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                    ex.getStackTrace()[0].getLineNumber());
        }
        // START_STICKY asks the system to recreate the service if it is killed while running.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
