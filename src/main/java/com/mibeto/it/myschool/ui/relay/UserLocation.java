/*
 * Shows the latitude and longitude carried by each "Driver_Location" broadcast, from onCreate
 * until onDestroy unregisters the receiver. It also holds the registration helper that
 * HomeLocation uses for its own action.
 */
package com.mibeto.it.myschool.ui.relay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.SessionActivity;

/**
 * The driver's position during today's trip: each "Driver_Location" broadcast (a push of type
 * 010) shows its latitude and longitude.
 */
public class UserLocation extends SessionActivity {
    final static String TAG = "UserLocation";
    TextView latitude, longitude;

    private final BroadcastReceiver driverLocation = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // These extras are read as strings, unlike the doubles HomeLocation reads for
            // "Current_Location".
            latitude.setText(intent.getStringExtra("Loc_Lat"));
            longitude.setText(intent.getStringExtra("Loc_Long"));
        }
    };

    @Override
    protected String tag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_location);
            setToolbar();
            latitude = findViewById(R.id.loc_lat);
            longitude = findViewById(R.id.loc_long);
            // The same helper registers HomeLocation's receiver, so both screens register the same
            // way.
            registerLocationReceiver(this, driverLocation, "Driver_Location");
        } catch (Exception e) {
            logError("CE01", e);
        }
    }

    /** Registers for the app's own broadcast of this name. */
    static void registerLocationReceiver(Context context, BroadcastReceiver receiver, String action) {
        // Context.RECEIVER_NOT_EXPORTED exists from API 33; with it, broadcasts sent by other apps
        // do not reach the receiver. Below 33 the two-argument form is used.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(action));
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(driverLocation);
        super.onDestroy();
    }
}
