/*
 * Shows a live latitude and longitude taken from "Current_Location" broadcasts. onCreate registers
 * currentLocation through UserLocation.registerLocationReceiver, then creates
 * CurrentLocationService with this screen and starts its updates. SetGPS_ON, the GPS_ON_OF
 * callback, switches the state line between waiting and GPS off. onDestroy stops the updates and
 * unregisters the receiver.
 */
package com.mibeto.it.myschool.ui.relay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Services.CurrentLocationService;
import com.mibeto.it.myschool.Services.GPS_ON_OF;
import com.mibeto.it.myschool.Util.SessionActivity;

/**
 * The home's position: CurrentLocationService follows the device's location and each
 * "Current_Location" broadcast shows its latitude and longitude.
 */
public class HomeLocation extends SessionActivity implements GPS_ON_OF {
    final static String TAG = "HomeLocation";
    TextView latitude, longitude, gpsState;
    CurrentLocationService currentLocationService;

    private final BroadcastReceiver currentLocation = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras are read as doubles; a missing one reads as the default 0 and is shown as
            // "0.0".
            latitude.setText(String.valueOf(intent.getDoubleExtra("Loc_Lat", 0)));
            longitude.setText(String.valueOf(intent.getDoubleExtra("Loc_Long", 0)));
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
            gpsState = findViewById(R.id.gps_state);
            // The receiver is in place before the service starts its updates, so nothing sent as
            // updates begin arrives with no receiver.
            UserLocation.registerLocationReceiver(this, currentLocation, "Current_Location");
            currentLocationService = new CurrentLocationService(this);
            currentLocationService.ConnectApiClientAndStratAupdate();
        } catch (Exception e) {
            logError("CE01", e);
        }
    }

    @Override
    public void SetGPS_ON(boolean b) {
        // true shows the waiting-for-position text, false the GPS-off text.
        gpsState.setText(b ? R.string.waiting_position : R.string.gps_off);
    }

    @Override
    protected void onDestroy() {
        // Ends the updates started in onCreate and drops the receiver registered there.
        currentLocationService.stopLocationUpdates();
        unregisterReceiver(currentLocation);
        super.onDestroy();
    }
}
