/*
 * Fetches the details of one transport message from the backend and applies them to the local
 * transport tables, then shows a notification. onStartCommand reads the organisation, message and
 * student ids from the intent and passes them to BackgroundService.UpdateStudentTransport. That
 * method checks for a network connection, POSTs the message id with Volley and parses the reply on
 * a separate thread. A student id of "0" updates a transport line's details; any other id replaces
 * that student's transport rows with the lines in the reply. The service is stopped after the
 * reply is handled, after a request error, or when no network is available.
 */
package com.mibeto.it.myschool.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.Util.Notification;
import com.mibeto.it.myschool.Util.School;
import com.mibeto.it.myschool.data.network.MySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started, unbound service: onBind returns null, so clients can only start it with an intent
 * carrying the ids as string extras.
 */
public class UpdateStudentTransport extends Service {
    static final String TAG = "UpdateStudentTransport";
    String DbName ;
    /**
     * Captures the service instance when the object is built; the inner class reads this field
     * through its own context, which is set to the same service.
     */
    Context context = this;
    /**
     * Assigned in onStartCommand before the request is queued, and read later by the notification
     * code to look up the student's school name, so it must be set before any reply arrives.
     */
    School school;
    /**
     * Static and overwritten just before each log call, so the value passed to insertCatchLog is
     * the code set on the line directly above it. It is shared by every instance and thread of
     * this service.
     */
    static String ErrorCode = "CE00";

    public UpdateStudentTransport() {

    }



    @Override
    public void onCreate() {
        super.onCreate();

        }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // MessageType and SubClassID are read but not passed on; only org_ID, MessageID and
            // StudentID reach the request.
            String MessageType = intent.getStringExtra("MessageType");
            String OrgID = intent.getStringExtra("org_ID");
            String subClassID = intent.getStringExtra("SubClassID");
            String StdID = intent.getStringExtra("StudentID");
            String MessageID = intent.getStringExtra("MessageID");
            // Built here, not in onCreate, so each start command gets a fresh School tied to this
            // service.
            school = new School(this);
            // Returns as soon as the request is queued or the service is stopped; the network
            // reply is handled later on Volley's listener and a worker thread.
            new BackgroundService(this).UpdateStudentTransport( OrgID , MessageID , StdID);

        }catch (Exception e){
            // On a sticky restart the system may deliver a null intent. getStringExtra then
            // throws, and this block logs CE01 along with the line of the first stack frame.
            Log.i(TAG, "onStartCommand: "+e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        }
        // START_STICKY asks the system to recreate the service if it is killed, which is why the
        // null-intent case above can occur.
        return START_STICKY;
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
     * Inner (non-static) class, so it can call the outer service's stopService and getBaseContext
     * and read its school field. It keeps its own context, which onStartCommand sets to the
     * service.
     */
    public class BackgroundService {
        Context context;
        /**
         * The only work is storing the context, so the catch block is reached only if that
         * assignment throws.
         */
        public BackgroundService(Context context){

            try {
                this.context = context;


            }catch (Exception e){
                Log.i(TAG, "BackgroundService: "+e.getMessage());
                ErrorCode = "CE03";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            }


        }
        /**
         * Either queues one POST request or stops the service at once when offline. All database
         * writes happen later, after the reply arrives. OrgID, MessagID and StdID are final
         * because the anonymous listeners and AsyncTasks capture them.
         */
        public void UpdateStudentTransport(final String OrgID , final String MessagID , final String StdID){


            try {

                // Without an active connection no request is sent and the service stops.
                if (checkNetworkConnection()) {
                    // Volley delivers onResponse on the main thread, so the parsing and the cursor
                    // queries below are moved onto a new Thread to keep them off it.
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://backend.example/getMessageDetails.php", new Response.Listener<String>() {
                        @Override
                        public void onResponse(final String response) {
                            new Thread(new Runnable() {

                                @Override
                                public void run() {

                                    try {
                                        String LineTypeName = "";
                                        Log.i("response", response.toString());

                                        // The reply is a JSON object with an ErrorCode and, on
                                        // success, a ServerResponse object. Any other ErrorCode
                                        // skips every update, but the service is still stopped
                                        // below.
                                        final JSONObject jsonObject = new JSONObject(response);
                                        if (jsonObject.getString("ErrorCode").equals("0000")) {
                                            final JSONObject ServerResponse = jsonObject.getJSONObject("ServerResponse");
                                            String MessageDate = ServerResponse.getString("MessageDate");
                                            String strSub = ServerResponse.getString("MessageDetails");
                                            // MessageDetails arrives as a string holding escaped
                                            // JSON. Removing every backslash turns, for example,
                                            // {\"LineID\":\"5\"} into {"LineID":"5"} so it can be
                                            // parsed. This also strips any backslash that belongs
                                            // inside a value.
                                            strSub = strSub.replaceAll("\\\\", "");

                                            final JSONObject ree = new JSONObject(strSub);
                                            Log.i("ree", ree.toString());
                                            Log.i("StdID", StdID.toString());
                                            // A StdID of "0" selects the line-level update. Any
                                            // other value is parsed as a student id in the else
                                            // branch, and a non-numeric value there throws
                                            // NumberFormatException, which neither catch clause
                                            // handles.
                                            if (StdID.trim().equals("0")){
                                                String LineTypeID = ree.getString("LineTypeID");
                                                // Names, supervisor, driver and car type arrive
                                                // Base64-encoded and are decoded as UTF-8 bytes.
                                                // Telephone numbers and ids are read as plain
                                                // strings.
                                                byte[] data = Base64.decode(ree.getString("LineName"), Base64.DEFAULT);
                                                final String LineName = new String(data, "UTF-8");

                                                data = Base64.decode(ree.getString("SupervisorName"), Base64.DEFAULT);
                                                final String Supervisor = new String(data, "UTF-8");
                                                final String SupervisorTele = ree.getString("SupervisorTele");
                                                data = Base64.decode(ree.getString("DriverName"), Base64.DEFAULT);
                                                final String Driver = new String(data, "UTF-8");
                                                final String DriverTele = ree.getString("DriverTele");
                                                data = Base64.decode(ree.getString("CarType"), Base64.DEFAULT);
                                                final String CarType = new String(data, "UTF-8");
                                                final String LineID = ree.getString("LineID");

                                                Log.i("LineTypeID", LineTypeID + "");

                                            // Maps the numeric line type to a fixed Arabic label.
                                            // Any value other than 1, 2 or 3 leaves LineTypeName
                                            // as the empty string set above, and that empty label
                                            // is what gets stored.
                                            if (LineTypeID.trim().equals("1")) {
                                                    LineTypeName = "مدرسي اتجاهين";
                                                } else if (LineTypeID.trim().equals("2")) {
                                                    LineTypeName = "مدرسي حضور";
                                                } else if (LineTypeID.trim().equals("3")) {
                                                    LineTypeName = "مدرسي عودة";
                                                }


                                                Log.i("TransportName", OrgID + "899");
                                                // With OrgID "0" the line is updated directly
                                                // without checking the local line list. Otherwise it
                                                // is updated only if the organisation already has a
                                                // local line with the same LineID.
                                                if (OrgID.trim().equals("0")) {

                                                    new AsyncTask<String, Void, Void>() {

                                                        @Override
                                                        protected Void doInBackground(String... strings) {
                                                            try {
                                                                // The array order is fixed by the execute call
                                                                // below: 0 is the id "0", 1 the type label, 2 to 7
                                                                // the names and phone numbers, 8 OrgID and 9 LineID.
                                                                // This overload takes element 9 as its last int and
                                                                // does not read element 8.
                                                                DbManager.getInstance(context).UpdateTransportLine(Integer.parseInt(strings[0]), strings[1], strings[2], strings[3], strings[4], strings[5], strings[6], strings[7], Integer.parseInt(strings[9]));
                                                            } catch (Exception e) {
                                                                Log.i(TAG, "doInBackground: "+e.getMessage());
                                                            }
                                                            return null;
                                                        }

                                                        @Override
                                                        protected void onPostExecute(Void aVoid) {
                                                            super.onPostExecute(aVoid);
                                                            try {

                                                                Notification ns = new Notification(context);
                                                                // Runs after doInBackground and also after an
                                                                // exception is caught there, so the notification is
                                                                // shown even if the update failed.
                                                                ns.DisplasyNotification("الترحيل", "تم تحديث  بيانات ترحيل " + LineName);
                                                            }catch (Exception ex){
                                                                Log.i(TAG, "onPostExecute: "+ex.getMessage());
                                                            }
                                                        }
                                                    }.execute("0", LineTypeName, LineName, Supervisor, "0"+SupervisorTele, Driver, "0"+DriverTele, CarType,  OrgID,LineID);
                                                } else {

                                                    Cursor c = DbManager.getInstance(context).getStudentTransportLines(Integer.parseInt(OrgID));
                                                    if (c != null && c.getCount() > 0) {
                                                        c.moveToFirst();
                                                        do {
                                                            // LineID is parsed again on every row, so a
                                                            // non-numeric LineID in the reply throws here. That
                                                            // exception is neither a JSONException nor an
                                                            // UnsupportedEncodingException.
                                                            if(Integer.parseInt(LineID) == c.getInt(c.getColumnIndex("LineID"))) {
                                                            new AsyncTask<String, Void, Void>() {

                                                                @Override
                                                                protected Void doInBackground(String... strings) {
                                                                    try {
                                                                        // Uses the overload that also takes OrgID (element
                                                                        // 8) along with LineID (element 9), unlike the OrgID
                                                                        // "0" branch.
                                                                        DbManager.getInstance(context).UpdateTransportLine(Integer.parseInt(strings[0]), strings[1], strings[2], strings[3], strings[4], strings[5], strings[6], strings[7], Integer.parseInt(strings[8]), Integer.parseInt(strings[9]));
                                                                    } catch (Exception e) {
                                                                        Log.i(TAG, "doInBackground: "+e.getMessage());
                                                                    }
                                                                    return null;
                                                                }

                                                                @Override
                                                                protected void onPostExecute(Void aVoid) {
                                                                    super.onPostExecute(aVoid);
                                                                    try {

                                                                        Notification ns = new Notification(context);
                                                                        ns.DisplasyNotification("الترحيل", "تم تحديث  بيانات ترحيل " + LineName);
                                                                    }catch (Exception ex){
                                                                        Log.i(TAG, "onPostExecute: "+ex.getMessage());
                                                                    }
                                                                }

                                                            }.execute("0", LineTypeName, LineName, Supervisor, "0"+SupervisorTele, Driver, "0"+DriverTele, CarType, OrgID,LineID);
                                                                // Stops at the first matching row, so at most one
                                                                // update is queued even if several rows share the
                                                                // LineID.
                                                                break;
                                                            }
                                                        } while (c.moveToNext());
                                                    }
                                                    // Closed on both paths, whether or not a match was
                                                    // found.
                                                    if (c != null) {
                                                        c.close();
                                                    }
                                                }
                                            }else {

                                                    // In the student branch, StdLines lists the
                                                    // student's lines and StdTransport holds the
                                                    // transport and region shared by all of them. A
                                                    // missing key throws JSONException and ends up in
                                                    // the CE014 handler.
                                                    final JSONArray StdLines = ree.getJSONArray("StdLines");
                                                    final JSONObject StdTransport = ree.getJSONObject("StdTransport");

                                                    if (jsonObject.getString("ErrorCode").equals("0000")) {
                                                        // The student's existing transport rows are deleted
                                                        // first. Tasks started with execute() run one at a
                                                        // time in submission order on AsyncTask's default
                                                        // serial executor, so this delete runs before the
                                                        // inserts queued in the loop below.
                                                        new AsyncTask<Integer, Void, Void>() {

                                                            @Override
                                                            protected Void doInBackground(Integer... integers) {
                                                                try {
                                                                    DbManager.getInstance(context).DeleteStudentTransport(integers[0], integers[1]);
                                                                } catch (Exception e) {
                                                                    Log.i(TAG, "doInBackground: " + e.getMessage());
                                                                }
                                                                return null;
                                                            }
                                                        }.execute(Integer.parseInt(StdID), Integer.parseInt(OrgID));

                                                        // for Create Line
                                                        if (StdLines.length() > 0) {

                                                            // Each qualifying entry queues its own insert task
                                                            // and, after it runs, its own notification, so a
                                                            // reply with two matching lines shows two
                                                            // notifications for the same student.
                                                            for (int i = 0; i < StdLines.length(); i++) {
                                                                JSONObject jsonObject1 = StdLines.getJSONObject(i);
                                                                // Only entries whose EndUserID is "0" are inserted;
                                                                // all other entries are skipped without comment.
                                                                if (jsonObject1.getString("EndUserID").equals("0")) {
                                                                    byte[] data = Base64.decode(StdTransport.getString("TransportName"), Base64.DEFAULT);
                                                                    final String TransportName = new String(data, "UTF-8");
                                                                    final String TransportID = StdTransport.getString("TransportID");
                                                                    data = Base64.decode(StdTransport.getString("RegionName"), Base64.DEFAULT);
                                                                    final String RegionName = new String(data, "UTF-8");

                                                                    data = Base64.decode(jsonObject1.getString("LineName"), Base64.DEFAULT);
                                                                    final String LineName = new String(data, "UTF-8");
                                                                    data = Base64.decode(jsonObject1.getString("SupervisorName"), Base64.DEFAULT);
                                                                    final String Supervisor = new String(data, "UTF-8");

                                                                    final String SupervisorTele = jsonObject1.getString("SupervisorTele");
                                                                    data = Base64.decode(jsonObject1.getString("DriverName"), Base64.DEFAULT);
                                                                    final String Driver = new String(data, "UTF-8");

                                                                    final String DriverTele = jsonObject1.getString("DriverTele");
                                                                    data = Base64.decode(jsonObject1.getString("CarType"), Base64.DEFAULT);
                                                                    final String CarType = new String(data, "UTF-8");

                                                                    final String StdOrder = jsonObject1.getString("StdOrder");
                                                                    // StdOrder is read twice from the same key, so both
                                                                    // order columns receive the same value.
                                                                    final String StdOrder2 = jsonObject1.getString("StdOrder");
                                                                    final String LineID = jsonObject1.getString("LineID");
                                                                    final String TravelWay = jsonObject1.getString("TravelWay");
                                                                    Log.i("TravelWay", TravelWay);

                                                                    new AsyncTask<String, Void, Void>() {

                                                                        @Override
                                                                        protected Void doInBackground(String... strings) {
                                                                            try {
                                                                                // Fifteen arguments taken from the execute call
                                                                                // below: 0 TransportID, 1 to 10 names, phone
                                                                                // numbers, car type and the two orders, then 11
                                                                                // StdID, 12 OrgID, 13 LineID and 14 TravelWay parsed
                                                                                // as ints. A non-numeric TravelWay makes the parse
                                                                                // throw, the catch here logs it, and that row is not
                                                                                // inserted.
                                                                                DbManager.getInstance(context).insertTransport(Integer.parseInt(strings[0]), strings[1], strings[2], strings[3], strings[4], strings[5], strings[6], strings[7], strings[8], strings[9], strings[10], Integer.parseInt(strings[11]), Integer.parseInt(strings[12]), Integer.parseInt(strings[13]), Integer.parseInt(strings[14]));
                                                                            } catch (Exception e) {
                                                                                Log.i(TAG, "doInBackground: "+e.getMessage());
                                                                            }
                                                                            return null;
                                                                        }

                                                                        @Override
                                                                        protected void onPostExecute(Void aVoid) {
                                                                            super.onPostExecute(aVoid);
                                                                            try {
                                                                                // The notification needs the student's name from the
                                                                                // local students table. If the student is not stored
                                                                                // there, nothing is shown, but the cursor is still
                                                                                // closed.
                                                                                Cursor studentInfo = DbManager.getInstance(context).getStudents(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                                                                if (studentInfo != null && studentInfo.getCount() > 0) {
                                                                                    studentInfo.moveToFirst();
                                                                                    String DbName = school.getSchoolByStdID(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                                                                    Notification ns = new Notification(context);
                                                                                    ns.DisplasyNotification("الترحيل - " + DbName, "تم تحديث  بيانات ترحيل الطلاب " + studentInfo.getString(studentInfo.getColumnIndex("std_name")));
                                                                                }
                                                                                if (studentInfo != null) {
                                                                                    studentInfo.close();
                                                                                }

                                                                            }catch (Exception ex){
                                                                                Log.i(TAG, "onPostExecute: "+ex.getMessage());
                                                                            }
                                                                        }
                                                                    }.execute(TransportID, TransportName, RegionName, LineName, Supervisor, SupervisorTele, Driver, DriverTele, CarType, StdOrder, StdOrder2, StdID, OrgID, LineID, TravelWay);
                                                                }
                                                            }
                                                        } else {
                                                            // With an empty StdLines the student has no lines
                                                            // left after the delete, and the user is only
                                                            // notified that the transport data changed.
                                                            Cursor studentInfo = DbManager.getInstance(context).getStudents(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                                            if (studentInfo != null) {
                                                                try {
                                                                    if (studentInfo.getCount() > 0) {
                                                                        studentInfo.moveToFirst();
                                                                        String StudentName = studentInfo.getString(studentInfo.getColumnIndex("std_name"));
                                                                        String DbName = school.getSchoolByStdID(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                                                        Notification ns = new Notification(context);
                                                                        ns.DisplasyNotification("الترحيل - " + DbName, "تم تحديث  بيانات ترحيل الطلاب " + StudentName);
                                                                    }
                                                                } catch (Exception ex) {
                                                                    Log.i(TAG, "run: " + ex.getMessage());
                                                                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, "CE011", ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());
                                                                } finally {
                                                                    // The finally block closes the cursor even when
                                                                    // reading the name or the school lookup throws.
                                                                    studentInfo.close();
                                                                }
                                                            }
                                                        }
                                                    }
                                            }
                                        }


                                        // Stops the service once the reply has been parsed and the
                                        // AsyncTasks have been queued. It does not wait for them
                                        // to finish.
                                        Intent intent = new Intent(context, UpdateStudentTransport.class);
                                        stopService(intent);
                                    }catch (JSONException ex){
                                        // A malformed reply or a missing key lands here: logged as
                                        // CE014 and the service is stopped.
                                        ErrorCode = "CE014";
                                        Log.i(TAG, "run: "+ex.getMessage());
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());
                                        Intent intent = new Intent(context, UpdateStudentTransport.class);
                                        stopService(intent);
                                        ex.printStackTrace();
                                    }catch (UnsupportedEncodingException ex){
                                        // A decoding failure is logged as CE013, but unlike the
                                        // JSON case this path does not call stopService.
                                        Log.i(TAG, "run: "+ex.getMessage());
                                        ErrorCode = "CE013";
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());
                                        ex.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any Volley failure, including timeouts after the retry, just stops
                            // the service. Nothing is written to the database.
                            try {
                                Intent intent = new Intent(context, UpdateStudentTransport.class);
                                stopService(intent);
                            }catch (Exception ex){
                                Log.i(TAG, "onErrorResponse: "+ex.getMessage());
                                ErrorCode = "CE014";
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
                            }
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            // The form body holds one field whose key is spelled MessagID,
                            // carrying the trimmed message id.
                            Map<String, String> params = new HashMap<>();

                            params.put("MessagID", MessagID.trim());

                            return params;
                        }
                    };
                                                // Volley's DefaultRetryPolicy starts with a 5000 ms
                                                // timeout and uses the library's default retry count
                                                // and backoff multiplier. With one retry and a
                                                // multiplier of 1, the second attempt waits 5000 +
                                                // 5000 × 1 = 10000 ms.
                                                stringRequest.setRetryPolicy(new DefaultRetryPolicy(

                                                    5000,

                                                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,

                                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                            )
                        );

                    // Uses the app's shared request queue, so the request runs with its other
                    // Volley traffic and the call returns at once.
                    MySingleton.getmInstance(context).addToRequestQueue(stringRequest);

                    } else {
                        // With no connection the service stops immediately, and no request or
                        // database work is attempted.
                        stopService(new Intent(context, UpdateStudentTransport.class));
                    }
                }catch(Exception e){
                    Log.i(TAG, "UpdateStudentTransport: " + e.getMessage());
                    ErrorCode = "CE04";
                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                }



            }
        /**
         * Returns false when there is no active network or when the lookup throws; in the second
         * case CE05 is logged first.
         */
        public boolean checkNetworkConnection() {
            boolean isConnected = false;
            try {

                // CONNECTIVITY_SERVICE is inherited from Context through the enclosing Service,
                // which is why it can be used here unqualified.
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // A network can be active but not yet connected, so both conditions must hold
                // before the request is sent.
                isConnected = (networkInfo != null && networkInfo.isConnected());
            }catch(Exception e){
                Log.i(TAG, "checkNetworkConnection: "+e.getMessage());
                ErrorCode = "CE05";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            }
            return isConnected;
        }




        }
}
