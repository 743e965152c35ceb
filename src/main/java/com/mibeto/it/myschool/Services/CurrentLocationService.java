/*
 * Drives fused location updates through a Google API client on behalf of an Activity that also
 * implements GPS_ON_OF. Calling ConnectApiClientAndStratAupdate builds and connects the client.
 * onConnected then builds a high-accuracy request and calls startLocationUpdates, which checks
 * permissions and GPS settings and registers this object as the listener. Fixes with accuracy
 * under 100 m mark GPS as on and are broadcast as a "Current_Location" intent, while poorer fixes
 * re-enter startLocationUpdates. Failures are stored through DbManager.insertCatchLog with a code
 * held in the static ErrorCode.
 */
package com.mibeto.it.myschool.Services;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.mibeto.it.myschool.DbManager;

public class CurrentLocationService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<LocationSettingsResult>{
     Context context;
     Activity activity;
     /**
      * Milliseconds: updates are aimed at every 10 s and never arrive faster than every 5 s. A
      * smallest displacement of zero sets no distance threshold.
      */
     private static final int UPDATE_INTERVAL = 10000;
     private static final int FAST_INTERVAL = 5000;
     private static final int DISPLACEMEN = 0;
     static final String TAG="CurrentLocationService";
     GPS_ON_OF gps_on_of;
    /**
     * The context must be an Activity that implements GPS_ON_OF. Otherwise a cast throws, the
     * failure is recorded as CE01, and the fields after the failed cast stay null.
     */
    public CurrentLocationService(Context context) {
        try{
            this.context = context;
            activity = (Activity) context;
            gps_on_of = (GPS_ON_OF) context;
        }catch (Exception e){
            Log.i(TAG, "CurrentLocationService: "+e.getMessage());
            ErrorCode="CE01";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }

    private GoogleApiClient mGoogleApiClient;
    LocationRequest mlocationRequest;
    static String ErrorCode="CE00";
    public void ConnectApiClientAndStratAupdate() {
        try{
            // A new client is built only when none exists or it is disconnected. An already
            // connected client goes straight to startLocationUpdates and reuses the request built
            // in onConnected.
            if(mGoogleApiClient==null||!mGoogleApiClient.isConnected()) {
                mGoogleApiClient = new GoogleApiClient.Builder(context, this, this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                // Connecting is asynchronous. Updates start from onConnected, not here.
                mGoogleApiClient.connect();
            }else{
                startLocationUpdates();
            }
        }catch (Exception e){
            Log.i(TAG, "ConnectApiClientAndStratAupdate: "+e.getMessage());
            ErrorCode="CE02";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            // The request must exist before startLocationUpdates runs, because both the settings
            // check and the update registration use it.
            mlocationRequest = LocationRequest.create();
            mlocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mlocationRequest.setInterval(UPDATE_INTERVAL);
            mlocationRequest.setFastestInterval(FAST_INTERVAL);
            mlocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mlocationRequest.setSmallestDisplacement(DISPLACEMEN);

            startLocationUpdates();
        }catch (Exception e){
            Log.i(TAG, "onConnected: "+e.getMessage());
            ErrorCode="CE03";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }

    public void startLocationUpdates() {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                // Permission is requested only when both coarse and fine are denied. The answer
                // returns to the Activity with request code 100, and this method does not retry on
                // its own.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                }else{
                    // On API 23 and above, the settings check runs and updates are requested even
                    // while GPS is off. Below 23, updates are requested only when GPS is already
                    // on; otherwise only the settings check runs.
                    if(!isGbsEnabled()) {
                        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mlocationRequest);
                        builder.setAlwaysShow(true);
                        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
                        // The settings outcome is delivered asynchronously to onResult.
                        result.setResultCallback(this);
                    }
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mlocationRequest, this);
                }
            }else {
                if(!isGbsEnabled()) {
                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mlocationRequest);
                    builder.setAlwaysShow(true);
                    PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
                    result.setResultCallback(this);
                }else{
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mlocationRequest, this);
                }
            }
        }catch (Exception e){
            Log.i(TAG, "startLocationUpdates: "+e.getMessage());
            ErrorCode="CE04";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Only the GPS provider is checked, so a device with network location alone counts as
     * disabled.
     */
    private boolean isGbsEnabled() {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch (Exception e){
            Log.i(TAG, "isGbsEnabled: "+e.getMessage());
            ErrorCode="CE05";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            return false;
        }
    }

    public void stopLocationUpdates(){
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }catch (Exception e){
            Log.i(TAG, "stopLocationUpdates: "+e.getMessage());
            ErrorCode="CE07";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if(location!=null){
            try {
                Log.i("kkkkk", "chchchchch");
                // Only fixes with an accuracy radius above 0 and below 100 m are accepted. For
                // example, 35 m is broadcast, while 0 m or 150 m calls startLocationUpdates again,
                // which registers this listener again.
                if (location.getAccuracy() != 0 && location.getAccuracy() < 100) {
                    gps_on_of.SetGPS_ON(true);
                    Intent intent = new Intent("Current_Location");
                    intent.putExtra("Loc_Lat", location.getLatitude());
                    intent.putExtra("Loc_Long", location.getLongitude());
                    // Receivers registered for the action "Current_Location" read double extras
                    // "Loc_Lat" and "Loc_Long".
                    context.sendBroadcast(intent);

                } else {
                    startLocationUpdates();

                }
            }catch (Exception e){
                Log.i(TAG, "onLocationChanged: "+e.getMessage());
                ErrorCode="CE08";
                DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            }

        }

    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        try {
            final Status status = locationSettingsResult.getStatus();
            // Only SUCCESS and RESOLUTION_REQUIRED are handled. Any other status code does
            // nothing.
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    gps_on_of.SetGPS_ON(true);
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        // Shows the system dialog for turning location on. The user's choice
                        // arrives in the Activity's onActivityResult with request code 100.
                        status.startResolutionForResult(activity, 100);
                        Toast.makeText(activity, "request code 100", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(activity, "request code 100" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }catch (Exception e){
            Log.i(TAG, "onResult: "+e.getMessage());
            ErrorCode="CE09";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }
}
