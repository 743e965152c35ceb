/*
 * Uploads locally stored suggestions that are waiting to be synced. onStartCommand starts a worker
 * thread that reads the pending rows from DbManager. For each row it picks the database name,
 * guardian id and student id to send, using the student whose RegID matches the row and otherwise
 * the "StudentData" preferences. It then builds a JSON body with the text Base64-encoded and hands
 * it to the inner BackgroundService, which posts it with Volley when a network is available. A
 * success reply writes the server-issued id back to the local row, and both a success reply and a
 * network error ask the service to stop.
 */
package com.mibeto.it.myschool.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.data.network.MySingleton;

import org.json.JSONObject;

public class UpdateSuggest extends Service {

    /**
     * Static, so every instance shares it; each catch block sets its own code just before writing
     * to the catch log, so the value only reflects the most recent failure.
     */
    static String ErrorCode = "CE00";
    static final String TAG = "UpdateSuggest";
    int std_id;
    int GardID;
    String DbName;
    /**
     * The service itself, set when the object is constructed; the worker thread passes it to
     * DbManager, and checkNetworkConnection uses it to reach the connectivity service.
     */
    Context context = this;
    /**
     * Created in saveSuggestsToSync on the thread that calls it, so runnables posted to it from
     * the worker run on that calling thread.
     */
    Handler handler;
    int count;

    SharedPreferences pref;
    SharedPreferences.Editor editor;
    SharedPreferences student_App;
    SharedPreferences.Editor student_Editor_App;
    private static final String PREF_NAME = "MySchoolapp";

    // All Shared Preferences Keys
    private static final String STUDENT_DATA = "StudentData";
    /**
     * 0 is the value of Context.MODE_PRIVATE, so the preferences file is readable only by this
     * app.
     */
    int PRIVATE_MODE = 0;
    private static final String REG_TOKEN = "REG_TOKEN";
    private static final String REG_UPDATED = "UPDATED";

    public UpdateSuggest() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Fallback database name, read from the "StudentData" preferences and cached in DbName;
     * returns null when the key is absent or reading fails.
     */
    public String getDbName(){
        try {

            student_App = getApplication().getSharedPreferences(STUDENT_DATA, PRIVATE_MODE);
            DbName = student_App.getString("DbName", null);
            return DbName;
        }catch (Exception ex){
            Log.i(TAG, "getDbName:  " + ex.getMessage());
            ErrorCode = "CE01";
            // getStackTrace()[0] is the frame where the exception was raised, so its line number
            // is appended to the logged message.
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                    ex.getStackTrace()[0].getLineNumber());
            return null;
        }
    }

    /**
     * Fallback guardian id from the same preferences; returns 0 when the key is absent or reading
     * fails.
     */
    public int getGardID(){
        try {
            student_App = getApplication().getSharedPreferences(STUDENT_DATA, PRIVATE_MODE);
            GardID = student_App.getInt("GardID", 0);
            return GardID;
        }catch (Exception ex){
            Log.i(TAG, "getGardID: " + ex.getMessage());
            ErrorCode = "CE02" ;
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                    ex.getStackTrace()[0].getLineNumber());
            return 0;
        }
    }

    /**
     * Fallback student id from the same preferences; returns 0 when the key is absent or reading
     * fails.
     */
    public int getStudentId(){
        try {

            student_App = getApplication().getSharedPreferences(STUDENT_DATA, PRIVATE_MODE);
            std_id = student_App.getInt("std_id", 0);
            return std_id;
        }catch (Exception ex){
            Log.i(TAG, "getStudentId: " + ex.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : "
                    + ex.getStackTrace()[0].getLineNumber());
            return 0;
        }
    }

    /**
     * Runs the database read and the per-row upload loop on a new thread so onStartCommand returns
     * without waiting; each start command launches its own thread.
     */
    private void saveSuggestsToSync(){
        try {


            // A Handler built without a Looper binds to the current thread's Looper, so it must be
            // made here and not inside the worker thread, which has no Looper.
            handler = new Handler();
            // One sender is shared by every row of this pass.
            final BackgroundService backgroundService = new BackgroundService(UpdateSuggest.this);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    Cursor cursor = DbManager.getInstance(context).getSuggestsToSync();

                    Log.i(TAG, "run: cursor.getCount() = " + cursor.getCount());
                    // An empty result only logs; no request is made and the service is not stopped
                    // on this path.
                    if (cursor != null && cursor.getCount() > 0) {
                        Log.i("Suggests", "Cursor: " + cursor.getCount());
                        // getCount() > 0 guarantees a first row, so the do/while handles it before
                        // advancing.
                        cursor.moveToFirst();
                        do {

                            String LocalID = cursor.getString(cursor.getColumnIndex("LOCAL_SUGGEST_ID"));
                            String SuggestID = cursor.getString(cursor.getColumnIndex("Suggest_Id"));
                            String SuggestCategoryTypeId = cursor.getString(cursor.getColumnIndex("Suggest_Cat"));
                            String SuggestTypeId = cursor.getString(cursor.getColumnIndex("Suggest_Type_Id"));
                            String SuggestText = cursor.getString(cursor.getColumnIndex("Suggest_Text"));
                            String Deleted = cursor.getString(cursor.getColumnIndex("Deleted"));
                            // The complaint is sent for the student it was written for (its Reg_ID).
                            String RegID = cursor.getString(cursor.getColumnIndex("Reg_ID"));
                            // Starts from the preferences values and replaces them with the
                            // matching student's. For example, if preferences hold std_id 5, this
                            // row's Reg_ID is "12", and a student row has RegID "12" with std_id
                            // 9, then StdID 9 is sent. With no match 5 is sent, and with several
                            // matches the last one wins.
                            String dbName = getDbName();
                            int gardId = getGardID(), stdId = getStudentId();
                            // The student list is queried again for every suggestion row and
                            // closed after the scan.
                            Cursor owner = DbManager.getInstance(context).getStudents();
                            while (owner != null && owner.moveToNext()) {
                                // String.valueOf turns a null RegID column into the text "null",
                                // so the comparison itself never throws.
                                if (String.valueOf(owner.getString(owner.getColumnIndex("RegID"))).equals(RegID)) {
                                    dbName = owner.getString(owner.getColumnIndex("DbName"));
                                    gardId = owner.getInt(owner.getColumnIndex("GardID"));
                                    stdId = owner.getInt(owner.getColumnIndex("std_id"));
                                }
                            }
                            if (owner != null) owner.close();

                            try {
                                // Request body for the server; the fixed entries are sent exactly
                                // as written, and the Deleted flag is sent with the row's other
                                // values.
                                JSONObject object = new JSONObject();
                                object.put("MySystemLang", "1");
                                object.put("MainJsonChoice", "setStdSuggests");
                                object.put("DbName", dbName);
                                object.put("SuggestCat", SuggestCategoryTypeId);
                                object.put("SuggestTypeID", SuggestTypeId);
                                object.put("GuardianID", gardId);
                                object.put("StdID", stdId);
                                object.put("SubjectID", "0");
                                object.put("TeacherID", "0");
                                // The text is UTF-8 encoded and then Base64 DEFAULT encoded, which
                                // adds line breaks; for example, "Hi" becomes "SGk=" followed by a
                                // newline. A null text throws here, and the catch below skips this
                                // row.
                                object.put("SuggestText", Base64.encodeToString(SuggestText.getBytes("UTF-8"), Base64.DEFAULT));
                                object.put("SuggestID", SuggestID);
                                object.put("Deleted", Deleted);

                                Log.i(TAG, object.toString());

                                // Only queues the request, or does nothing when offline; the loop
                                // moves on without waiting for the reply.
                                backgroundService.saveSuggest(LocalID, object);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                ErrorCode = "CE06";
                                Log.i(TAG, "run: " + ex.getMessage());
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : "
                                        + ex.getStackTrace()[0].getLineNumber());
                            }

                        } while (cursor.moveToNext());

                    } else {
                        // Posting runs the log call on the thread that owns handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "run: no Suggests to sync...");
                            }
                        });
                    }
                    // Closed on both branches once the rows have been handled.
                    cursor.close();
                }
            });
            thread.start();

        }catch (Exception ex){
            Log.i(TAG, "saveSuggest: " + ex.getMessage());
            ErrorCode = "CE07";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                    ex.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * The intent is never read, so a restart with a null intent still runs a full pass.
     * START_STICKY asks the system to recreate the service if it is killed while started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            saveSuggestsToSync();

        }catch (Exception ex){
            Log.i(TAG, "onStartCommand: " + ex.getMessage());
            ErrorCode = "CE09";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                    ex.getStackTrace()[0].getLineNumber());
        }

        return START_STICKY;

    }





    /**
     * Non-static inner class, so it can call the outer service's checkNetworkConnection and
     * stopService.
     */
    public class BackgroundService{

        Context context;

        public BackgroundService(Context context) {
            try {
                this.context = context;
            }catch (Exception ex){
                Log.i(TAG, "BackgroundService: " + ex.getMessage());
                ErrorCode = "CE011";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                        ex.getStackTrace()[0].getLineNumber());
            }
        }

        /**
         * Posts one suggestion; when offline, nothing is sent and the local row is left as it was.
         */
        public void saveSuggest(final String locale_id, final JSONObject object) {
            try {

                if (checkNetworkConnection()) {
                    String URL = "http://203.0.113.10:2979/myschool_connect/guardians/16_suggests.php";
                    // POST with object as the JSON body; the reply is parsed as a JSON object.
                    JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(Request.Method.POST, URL, object,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {

                                        // Only ErrorCode "0000" counts as success; any other code
                                        // leaves the row unchanged and the service running.
                                        if (response.getString("ErrorCode").equals("0000")){
                                            String SuggestID = response.getString("SuggestID");
                                            DbManager dbManager = DbManager.getInstance(context);
                                            // Stores the server-issued SuggestID against the row
                                            // that has this local id.
                                            dbManager.updateSuggestId(0, SuggestID, locale_id);

                                            Log.i(TAG, "onResponse: Update the Sync Filed With Global ID -> " + SuggestID);

                                            // stop Service
                                            Intent service = new Intent(context, UpdateSuggest.class);
                                            // Asks the system to stop the service once this row
                                            // has been confirmed.
                                            stopService(service);
                                        }


                                    }catch (Exception ex){

                                        Intent service = new Intent(context, UpdateSuggest.class);
                                        stopService(service);
                                        Log.i(TAG, "onResponse: " + ex.getMessage());
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                // stop Service
                                Intent service = new Intent(context, UpdateSuggest.class);
                                stopService(service);

                            }catch (Exception ex){
                                Log.i(TAG, "onErrorResponse: " + ex.getMessage());
                                ErrorCode = "CE19";
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                                        ex.getStackTrace()[0].getLineNumber());
                            }

                        }
                    });

                    // Added to the shared request queue; Volley delivers the listener callbacks on
                    // the main thread.
                    MySingleton.getmInstance(context).addToRequestQueue(jsonArrayRequest);

                }

            }catch (Exception ex){
                Log.i(TAG, "saveSuggest: " + ex.getMessage());
                ErrorCode = "CE020";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                        ex.getStackTrace()[0].getLineNumber());

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * True only when an active network exists and reports itself connected; false on any
     * exception.
     */
    public boolean checkNetworkConnection() {

        boolean isConnected = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            isConnected = (networkInfo != null && networkInfo.isConnected());
            return isConnected;

        }catch (Exception ex){
            Log.i(TAG, "checkNetworkConnection: " + ex.getMessage());
            ErrorCode = "CE024";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                    ex.getStackTrace()[0].getLineNumber());
            return false;
        }
    }
}
