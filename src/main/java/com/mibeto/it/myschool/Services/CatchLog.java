/*
 * Uploads locally stored error records to a server and deletes the rows the server confirms. When
 * the service starts, onStartCommand reads every row from DbManager.getCatchLog, turns each row
 * into a JSON object, wraps the array under the "CatchLogs" key and passes it to the inner
 * BackgroundService. BackgroundService posts it with Volley only when a network is connected, and
 * its response callback deletes the returned IDs. Rows that are not confirmed are never deleted
 * here, so they are read again on the next start. Failures are written back through insertCatchLog
 * with a code held in the shared static ErrorCode.
 */
package com.mibeto.it.myschool.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.data.network.MySingleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatchLog extends Service {
    static final String TAG="CatchLog";
    /**
     * Shared by every method and by the inner class. Each catch block overwrites it with its own
     * code just before recording, so it holds only the most recent failure's code.
     */
    static String ErrorCode="CE00";
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Log.i(TAG, "Started");
        }catch (Exception e){
            Log.i(TAG, "onCreate: "+e.getMessage());
            ErrorCode="CE01";
            // Errors go into the same local table this service uploads, so they are sent on a
            // later start. The line number comes from the top stack frame.
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) throws RuntimeException {


        try {
            // Filled inside the inner try. If reading the cursor fails part way through, the rows
            // already added are still sent below.
            JSONArray Json_CatchLog=new JSONArray();
            JSONObject CatchLogRequestArray = new JSONObject();
            Cursor cursor=null;
            try{

                cursor=DbManager.getInstance(getApplication()).getCatchLog();
                Log.i(TAG, "onStartCommand: "+cursor.getCount());
                if (cursor != null && cursor.getCount() > 0) {
                    // A fresh cursor sits before the first row, so it must be moved before the
                    // do-while. The count check above makes sure the body first runs on a real
                    // row.
                    cursor.moveToFirst();
                    do {
                        // Column indexes are looked up by name on each row. The JSON keys below
                        // reuse the same names.
                        int CatchLogID = cursor.getInt(cursor.getColumnIndex("CatchLogID"));
                        String CatchLogDate = cursor.getString(cursor.getColumnIndex("CatchLogDate"));
                        String ErrorClass = cursor.getString(cursor.getColumnIndex("ErrorClass"));
                        // This local variable hides the static ErrorCode, so the codes recorded by
                        // the handlers below are not affected by row data.
                        String ErrorCode = cursor.getString(cursor.getColumnIndex("ErrorCode"));
                        String ErrorDesc = cursor.getString(cursor.getColumnIndex("ErrorDesc"));
                        String AppName = cursor.getString(cursor.getColumnIndex("AppName"));
                        int OrgID = cursor.getInt(cursor.getColumnIndex("OrgID"));
                        int EntityID = cursor.getInt(cursor.getColumnIndex("EntityID"));
                        JSONObject obj = new JSONObject();
                        obj.put("CatchLogID", CatchLogID);
                        obj.put("CatchLogDate", CatchLogDate);
                        obj.put("ErrorClass", ErrorClass);
                        obj.put("ErrorCode", ErrorCode);
                        obj.put("ErrorDesc", ErrorDesc);
                        obj.put("AppName", AppName);
                        obj.put("OrgID", OrgID);
                        obj.put("EntityID", EntityID);
                        Json_CatchLog.put(obj);
                    }while (cursor.moveToNext());
                    Log.i("CatchLog", "onStartCommand: Catch Log "+Json_CatchLog);
                }else {
                    Log.i("CatchLog", "onStartCommand: No any catch log to Sync ");
                }

            }catch (Exception e){
                // Recording the failure can itself throw, so a nested handler records that second
                // failure as CE03.
                try {
                    ErrorCode = "CE02";
                    DbManager.getInstance(getApplication()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                    Log.i("CatchLog", "onStartCommand: "+e.getMessage()+" Line : " + e.getStackTrace()[0].getLineNumber());
                }catch (Exception e1){
                    Log.i(TAG, "onStartCommand: "+e1.getMessage());
                    ErrorCode="CE03";
                    DbManager.getInstance(getApplication()).insertCatchLog(TAG,ErrorCode,e1.getMessage()+" Line : "+e1.getStackTrace()[0].getLineNumber());
                }
            }finally {
                // Runs whether the read succeeded or failed, so the cursor is always released
                // before the upload starts.
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Also runs when no rows were found, so an empty "CatchLogs" array is still posted
            // whenever the network is up.
            CatchLogRequestArray.put("CatchLogs", Json_CatchLog);
            BackgroundService backgroundService = new BackgroundService(this);
            backgroundService.sendCatchLog(CatchLogRequestArray);

        }catch (Exception e){
            Log.i(TAG, "onStartCommand: "+e.getMessage());
            ErrorCode="CE04";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
        // Asks the system to recreate the service after it is killed, which runs another upload
        // pass.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Log.i(TAG, "stoped");
        }catch (Exception e){
            Log.i(TAG, "onDestroy: "+e.getMessage());
            ErrorCode="CE05";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Non-static inner class, so its handlers use the enclosing service's getBaseContext and the
     * static ErrorCode. The stored context is used for the connectivity check, the request queue
     * and row deletion.
     */
    public class BackgroundService{
        DbManager dbManager;
        Context context;
        public BackgroundService(Context context) {
            try {
                this.context = context;
            }catch (Exception e){
                Log.i(TAG, "BackgroundService: "+e.getMessage());
                ErrorCode="CE06";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            }
        }

        /**
         * Despite its name, the parameter is the wrapper object built in onStartCommand, with the
         * array under "CatchLogs".
         */
        public void sendCatchLog(JSONObject jsonArray) {
            try {
                // When offline, nothing is sent and nothing is recorded. The rows stay in place
                // for the next run.
                if (checkNetworkConnection()) {
                    String url = "http://203.0.113.10:2979/myschool_connect/common/catch_log.php";
                    final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonArray, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String ErrorCode = response.getString("ErrorCode");
                                // Rows are deleted only when ErrorCode is "0000" and the status
                                // string matches. Any other reply is only logged.
                                if (ErrorCode.equals("0000") && response.getString("ResponseStatusAndroid").equals("SERIAL_SENT_SUCCESSFULLY")){

                                    String SuccessfullSyncCatchLogIDsString = response.getString("SuccessfullSyncCatchLogIDs");
                                    Log.i(TAG, "onResponse: Successfull Sync CatchLog "+SuccessfullSyncCatchLogIDsString);
                                    // For example, "12,15,20" splits into three IDs and deletes
                                    // three rows. An empty string yields one empty ID, which is
                                    // still passed to deleteCatchLogRow.
                                    String[] SuccessfullSyncCatchLogIDs = SuccessfullSyncCatchLogIDsString.split(",");
                                    for (int i = 0; i < SuccessfullSyncCatchLogIDs.length; i++) {
                                        // Each deletion has its own try, so one failing ID does
                                        // not stop the remaining deletions.
                                        try {
                                            DbManager.getInstance(context).deleteCatchLogRow(SuccessfullSyncCatchLogIDs[i]);
                                        }catch (Exception e1){
                                            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,"CE07",e1.getMessage()+" Line : "+e1.getStackTrace()[0].getLineNumber());
                                        }
                                        Log.i(TAG, " onResponse: was deleted catch with ID :  " + SuccessfullSyncCatchLogIDs[i]);
                                    }
                                }else {
                                    Log.i(TAG, "onResponse: "+ErrorCode);
                                }
                            } catch (JSONException e) {
                                // The local ErrorCode declared in the try is out of scope in this
                                // catch, so both this line and the next refer to the static field.
                                CatchLog.ErrorCode="CE08";
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                                Log.i(TAG, "onResponse: "+e.getMessage());
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Transport errors are only logged and not stored, so every row stays
                            // queued.
                            Log.i(TAG, "onErrorResponse: "+error.getMessage());
                        }
                    });


                    // Each attempt times out after 5000 ms, with Volley's default retry count and
                    // backoff multiplier.
                    jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    // Queuing is asynchronous, so sendCatchLog returns before any reply arrives.
                    // Deletions happen later, in onResponse.
                    MySingleton.getmInstance(context).addToRequestQueue(jsonObjectRequest);
                }
            }catch (Exception e){
                Log.i(TAG, "sendCatchLog: "+e.getMessage());
                ErrorCode="CE07";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            }
        }
        public boolean checkNetworkConnection() {
            boolean isConnected = false;
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // A null NetworkInfo means there is no active network and counts as disconnected.
                isConnected = ((networkInfo != null) && networkInfo.isConnected());
                return isConnected;
            }catch (Exception e){
                Log.i(TAG, "checkNetworkConnection: "+e.getMessage());
                ErrorCode="CE08";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                return false;
            }
        }
    }
}
