/*
 * Reads the waiting rows once on each start command and starts one task for each row, passing the
 * four fields split from its MessageID column. The service keeps running after the tasks start,
 * because it returns START_STICKY.
 */
package com.mibeto.it.myschool.Services;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.RecallingMessagesJobServiceExecuter;

/**
 * Started when the app resumes online or the connection comes back: runs
 * RecallingMessagesJobServiceExecuter for each message that waits in firebaseMessages, and stops
 * when none waits.
 */
public class RecallingMessages extends Service {

    static String ErrorCode = "CE00";
    final String TAG = "RecallingMessages";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Cursor waiting = DbManager.getInstance(this).getWaitingFirebaseMessages();
            if (waiting.moveToFirst()) {
                do {
                    // "MessageType,OrgID,StudentID,MessageID", as insertFirebaseMessage keeps it
                    String[] message = waiting.getString(waiting.getColumnIndex("MessageID")).split(",");
                    // A row with fewer than four comma-separated fields throws here, and the catch
                    // below logs CE01 and ends the loop, so later rows wait for the next start.
                    new RecallingMessagesJobServiceExecuter(this, message[0], message[1], message[2], message[3]).execute();
                } while (waiting.moveToNext());
            } else {
                // Runs only when the cursor has no rows; when rows exist, the service stays up
                // after starting the tasks.
                stopSelf();
            }
            waiting.close();
        } catch (Exception ex) {
            Log.i(TAG, "onStartCommand: " + ex.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                    ex.getStackTrace()[0].getLineNumber());
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
