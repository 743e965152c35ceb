/*
 * Posts a high-priority notification that opens MainActivity when tapped. DisplasyNotification
 * first calls CreateNotificationChannel so the "default" channel exists on Android 8 and later. It
 * then wraps the launch intent in a PendingIntent, builds the notification for that channel and
 * posts it under an id from a counter shared by all instances. On Android 8+ the channel step sets
 * the cached NotificationManager; otherwise the display step fetches it. Exceptions are logged and
 * recorded through DbManager with a CE code rather than thrown.
 */
package com.mibeto.it.myschool.Util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.MainActivity;
import com.mibeto.it.myschool.R;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class Notification {
    static final String TAG = "Notification";
    static String ErrorCode = "CE00";
    /**
     * Seeded from epoch milliseconds modulo Integer.MAX_VALUE and shared by all instances. A seed
     * of 5000 gives ids 5000, 5001 and so on, so each post adds a new notification instead of
     * replacing an earlier one.
     */
    private static final AtomicInteger nextNotificationId = new AtomicInteger((int) (new Date().getTime() % Integer.MAX_VALUE));

    Context context;

    PendingIntent pendingIntent;
    NotificationManager mNotificationManager;

    public Notification(Context context) {
        this.context = context;
    }


    public void DisplasyNotification(String NotificationTitle, String NotificationDiscription) {
        try {
            // This must come first because on Android 8+ a notification whose channel was never
            // created is not shown.
            CreateNotificationChannel();

            //Creating an intent
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            //Creating a pending intent and wrapping our intent
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // Request code 0 makes every notification share one PendingIntent, which
                // FLAG_UPDATE_CURRENT refreshes in place. Android 12 and later require a
                // mutability flag, so FLAG_MUTABLE is added only on that branch.
                pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else
                pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel id must match the one created in CreateNotificationChannel. On Android
            // 8+ that channel's importance governs alerting; the priority, sound and vibration set
            // here apply on older versions.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(NotificationTitle)
                    .setContentText(NotificationDiscription)
                    .setColor(Color.parseColor("#009688"))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher2))
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(new long[]{100, 200, 300})
                    .setChannelId("default")
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            //Making the notification auto-cancelable
            if (mNotificationManager == null)
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder.setAutoCancel(true);


            //It is used to provide a unique id for each notification we create.
            int notificationId = nextNotificationId.getAndIncrement();
            mNotificationManager.notify(notificationId, notificationBuilder.build());

        } catch (Exception e) {
            Log.i(TAG, "DisplasyNotification: " + e.getMessage());
            ErrorCode = "CE01";
            // Stores the message and the line of the top stack frame. The static ErrorCode is
            // overwritten first, so it holds the code of the last failing method.
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        }
    }


    //This method is used to create notification channel
    private void CreateNotificationChannel() {
        try {
            //For Android 8 and above create a notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel("default", "My School Notification", importance);
                notificationChannel.setDescription(" My School App Notifications");
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }

        } catch (Exception e) {
            Log.i(TAG, "CreateNotificationChannel: " + e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        }

    }

}
