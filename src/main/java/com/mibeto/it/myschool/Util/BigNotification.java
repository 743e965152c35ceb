/*
 * Builds and posts an expanded-text system notification that opens MainActivity when tapped.
 * DisplasyNotification first registers the "default" channel on Android O and later, then builds
 * the notification for that same channel ID and posts it under an ID derived from the current
 * time. Each method records its failures through DbManager.insertCatchLog with its own code stored
 * in the shared static ErrorCode. When the context is an Activity, it also shows AppConst's
 * warning toast.
 */
package com.mibeto.it.myschool.Util;

import android.app.Activity;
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

public class BigNotification {
    static final String TAG = "BigNotification";
    /**
     * Static and overwritten by each catch block, so it holds the code of the latest failure
     * across all instances: CE01 for posting, CE02 for channel creation.
     */
    static String ErrorCode = "CE00";
    PendingIntent pendingIntent;
    Context context;
    /**
     * Cached after the first lookup; CreateNotificationChannel also assigns it on Android O and
     * later.
     */
    NotificationManager mNotificationManager;

    // constructor
    public BigNotification(Context ctx) {
        this.context = ctx;
    }


    public void DisplasyNotification(String strTitle, String strMessage) {
        try {
            // Must run before notify, because on Android O and later a notification whose channel
            // is not registered is not shown.
            CreateNotificationChannel();
            Intent intent = new Intent(context, MainActivity.class);
            // CLEAR_TOP brings an already running MainActivity to the front and closes the
            // activities above it, instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent, and each new call replaces its extras.
            pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // setChannelId below must match CHANNEL_ID in CreateNotificationChannel, or the
            // notification has no registered channel on Android O and later.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(strTitle)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage))
                    .setColor(Color.parseColor("#009688"))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher))
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(new long[]{100, 200, 300})
                    .setChannelId("default")
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
            }
            notification.setAutoCancel(true);
            // Seconds since the epoch, wrapped into a non-negative int. For example,
            // 5,000,000,000,000 ms gives 5,000,000,000 s, and 5,000,000,000 mod 2,147,483,647 is
            // 705,032,706. Two notifications posted within the same second get the same ID, so the
            // second replaces the first.
            int ID = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
            mNotificationManager.notify(ID, notification.build());
        } catch (Exception e) {
            Log.i(TAG, "DisplasyNotification: "+e.getMessage());
            ErrorCode = "CE01";
            DbManager dbManager = DbManager.getInstance(context);
            dbManager.insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            if (context instanceof Activity) {
                AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            }
        }

    }

    /**
     * On Android O and later, registers the "default" channel at default importance; below O,
     * notifications need no channel and the method does nothing.
     */
    private void CreateNotificationChannel() {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "My School Notification";
                String description = " My School App Notifications";
                String CHANNEL_ID = "default";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel =
                        new NotificationChannel(CHANNEL_ID, name, importance);
                channel.setDescription(description);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(channel);

            }
        } catch (Exception e)
        {
            Log.i(TAG, "CreateNotificationChannel: "+e.getMessage());
            ErrorCode="CE02";
            DbManager dbManager=DbManager.getInstance(context);
            dbManager.insertCatchLog(TAG, ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            if (context instanceof Activity) {
                AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            }
        }

    }

}
