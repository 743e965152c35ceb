/*
 * Reacts to connectivity broadcasts by switching two static banner views in MainActivity and, when
 * a network is up, starting four services. onReceive first stores the context that
 * checkNetworkConnection needs, then branches on its result. When connected, it shows the connect
 * banner for three seconds, hides the not-connected banner, and starts UpdateToken, UpdateSuggest,
 * RecallingMessages and CatchLog. When disconnected, only the banners change. Caught failures are
 * logged with a short error code, and most are also stored through DbManager.
 */
package com.mibeto.it.myschool.BroadcastReciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.MainActivity;
import com.mibeto.it.myschool.Services.CatchLog;
import com.mibeto.it.myschool.Services.RecallingMessages;
import com.mibeto.it.myschool.Services.UpdateSuggest;
import com.mibeto.it.myschool.Services.UpdateToken;

public class ConnectivityChangeBroadcastReciver extends BroadcastReceiver {

    static final String TAG = "ConnectivityChangeBroadcastReciver";
    /**
     * This field is static and shared by all receiver instances; it holds the code of the latest
     * caught failure.
     */
    static String ErrorCode = "CE00";

    Context context;


    @Override
    public void onReceive(final Context context, Intent intent) {
        // This must run before checkNetworkConnection, which reads this field to reach the
        // connectivity service.
        this.context = context;

        boolean isConnected = checkNetworkConnection();
        if (isConnected)
        {
            try {
                // If these static views are null, the exception is stored as CE01. The services
                // below still start, because they are in a separate try.
                MainActivity.notConnected.setVisibility(View.GONE);
                MainActivity.connect.setVisibility(View.VISIBLE);

                // The Runnable is posted on the connect view itself, so it runs on the UI thread
                // about 3000 ms later and hides the banner again.
                MainActivity.connect.postDelayed(new Runnable() {


                    @Override
                    public void run() {
                        MainActivity.connect.setVisibility(View.GONE);
                    }
                }, 3000);
            }catch (Exception e) {
                String ex = e.getMessage();
                Log.i(TAG, "OnReceive: " + e.getMessage());
                ErrorCode = "CE01";
                DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : " +e.getStackTrace()[0].getLineNumber());
            }

            try {
                Intent updateToken = new Intent(context, UpdateToken.class);
                Intent updateSuggest = new Intent(context, UpdateSuggest.class);
                Intent rcalling = new Intent(context, RecallingMessages.class);
                Intent catchLog = new Intent(context, CatchLog.class);


                // Both branches start the same four services in the same order. They differ only
                // in the error code they store: CE02 on API 26 and above, CE03 below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    try {
                        // MainActivity registers this receiver, so the app is in the foreground
                        // and may start them as plain services (none calls startForeground).
                        context.startService(updateToken);
                        context.startService(updateSuggest);
                        context.startService(rcalling);
                        context.startService(catchLog);
                    }catch (Exception e){
                        Log.i(TAG, "onReceive: "+e.getMessage());
                        ErrorCode = "CE02";
                        DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : " +e.getStackTrace()[0].getLineNumber());
                    }

                } else {
                    try{
                        context.startService(updateToken);
                        context.startService(updateSuggest);
                        context.startService(rcalling);
                        context.startService(catchLog);
                    }catch (Exception e){
                        Log.i(TAG, "onReceive: "+e.getMessage());
                        ErrorCode = "CE03";
                        DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : " +e.getStackTrace()[0].getLineNumber());
                    }
                }
            }catch (Exception e){
                // This catch covers only failures outside the two inner try blocks, such as
                // building the intents.
                Log.i(TAG, "onReceive: "+e.getMessage());
                ErrorCode = "CE04";
                DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : " +e.getStackTrace()[0].getLineNumber());
            }

        } else {
            try {
                // When there is no network, only the banners change and no service is started. A
                // failure here is logged as CE05 but not stored.
                MainActivity.notConnected.setVisibility(View.VISIBLE);
                MainActivity.connect.setVisibility(View.GONE);
            }catch (Exception e){
                Log.i(TAG, "onReceive: "+e.getMessage());
                ErrorCode = "CE05";
            }
        }
    }

    public boolean checkNetworkConnection() {
        boolean conn = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // A null NetworkInfo means there is no active network and counts as not connected; an
            // exception also leaves the result false.
            conn = (networkInfo != null && networkInfo.isConnected());
        }catch (Exception e){
            Log.i(TAG, "checkNetworkConnection: "+e.getMessage());
            ErrorCode = "CE06";
        }
        return conn;
    }


}
