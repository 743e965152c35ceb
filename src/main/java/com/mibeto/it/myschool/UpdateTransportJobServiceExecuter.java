/*
 * Fetches the details of one transport message from the server, applies them to the local database
 * off the main thread, and then posts a notification. doInBackground passes the org, message and
 * student IDs to UpdateStudentTransport. When a network is active, that method queues a Volley
 * POST carrying the message ID, and the response is parsed on a new thread. A student ID of "0"
 * marks a line-level update, which rewrites the line record: without any check when the org ID is
 * "0", otherwise only when the org's stored lines contain that line ID. Any other student ID
 * queues deletion of that student's transport rows, then inserts the server's lines whose
 * EndUserID is "0". Each database write runs in a nested AsyncTask whose onPostExecute shows the
 * notification.
 */
package com.mibeto.it.myschool;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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
 * The String result is only a label: "Student Data Job Service" once the request is queued, or
 * empty when an exception escapes. The real work finishes later in Volley and thread callbacks, so
 * the result does not tell whether the update was applied.
 */
public class UpdateTransportJobServiceExecuter extends AsyncTask<Void, Void, String> {
    /**
     * Set by the six-argument constructor; doInBackground passes org_ID, MessagID and StudentID on
     * to UpdateStudentTransport.
     */
    String MessageType, org_ID, SubClassID, StudentID, MessagID;
    Context context;
    School school;
    final static String TAG = "UpdateTransportJobServiceExecuter";
    //Shared Preference
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    int PRIVATE_MODE = 0;
    /**
     * Static, so it is shared by every instance. Each catch block overwrites it with its own code
     * (CE01 to CE04) just before logging, so it holds the code of the most recent failure in any
     * instance.
     */
    static String ErrorCode = "CE00";
    // Sharedpref file name
    private static final String PREF_NAME = "MySchoolapp";
    private static final String REG_TOKEN = "REG_TOKEN";
    private static final String REG_UPDATED = "UPDATED";

    /**
     * Stores only the context; the request fields and school are left unset.
     */
    public UpdateTransportJobServiceExecuter(Context context) {
        try {
            this.context = context;

        } catch (Exception ex) {
            Log.i(TAG, "UpdateTransportJobServiceExecuter: " + ex.getMessage());
            ErrorCode = "CE01";
            // Frame 0 of the stack trace is where the exception was thrown; its line number is
            // appended to the message stored through DbManager.insertCatchLog.
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Captures the IDs for one message. school is built here because the student branch looks up a
     * school name for its notifications.
     */
    public UpdateTransportJobServiceExecuter(Context context, String MessageType, String org_id, String SubClassId, String StdID, String MessageID) {
        this.context = context;
        this.MessageType = MessageType;
        this.org_ID = org_id;
        this.SubClassID = SubClassId;
        this.StudentID = StdID;
        this.MessagID = MessageID;
        school = new School(context);
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // Only queues the request and returns. Parsing and database work happen later on other
            // threads, so reaching the return does not mean the update succeeded.
            UpdateStudentTransport(org_ID, MessagID, StudentID);

            return "Student Data Job Service";
        } catch (Exception ex) {
            Log.i(TAG, "doInBackground: " + ex.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            return "";
        }

    }

    /**
     * When no network is active, nothing is fetched or queued, and there is no later retry. The
     * three parameters are final so the callbacks can capture them. OrgID, StdID2 and the server's
     * numeric fields must parse as integers wherever the branches below convert them.
     */
    public void UpdateStudentTransport(final String OrgID, final String MessagID2, final String StdID2) {
        try {
            if (checkNetworkConnection()) {
                String url = "https://app.school-portal.example/getMessageDetails.php";
                StringRequest st = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        // Volley delivers onResponse on the main thread, so parsing and cursor
                        // reads are moved to a new plain thread. The nested AsyncTasks then carry
                        // the database writes.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject jsonObject, jsonObject1 = null;

                                try {
                                    jsonObject = new JSONObject(response);
                                    Log.i("jsonObject000", jsonObject.toString());
                                    // Only ErrorCode "0000" is processed. Any other code ends
                                    // processing with no change and no notification. A missing key
                                    // throws JSONException, which is only printed.
                                    if (jsonObject.getString("ErrorCode").equals("0000")) {
                                        jsonObject1 = jsonObject.getJSONObject("ServerResponse");
                                        // The value is discarded, but the call still throws
                                        // JSONException when MessageDate is absent, which ends
                                        // processing.
                                        jsonObject1.getString("MessageDate");
                                        // MessageDetails arrives as a JSON string with escaping
                                        // backslashes. The regex "\\\\" matches one literal
                                        // backslash, so every backslash is stripped before the
                                        // text is parsed again. For example, {\"LineID\":\"5\"}
                                        // becomes {"LineID":"5"}.
                                        String MessageDetails = jsonObject1.getString("MessageDetails").replaceAll("\\\\", "");
                                        final JSONObject jsonObject2 = new JSONObject(MessageDetails);
                                        Log.i("ree", jsonObject2.toString());
                                        Log.i("StdID", StdID2.toString());
                                        // A student ID of "0" marks a line-level message; any
                                        // other value is handled as a student-specific transport
                                        // update.
                                        if (StdID2.trim().equals("0")) {
                                            Log.i("StdIDD", StdID2.toString());
                                            String LineTypeID = jsonObject2.getString("LineTypeID");
                                            // Names are sent Base64-encoded and decoded as UTF-8,
                                            // so non-ASCII text survives the JSON transport. Phone
                                            // numbers and IDs arrive as plain strings.
                                            byte[] LineName_Byte = Base64.decode(jsonObject2.getString("LineName"), Base64.DEFAULT);
                                            String LineName = new String(LineName_Byte, "UTF-8");
                                            byte[] SupervisorName_Byte = Base64.decode(jsonObject2.getString("SupervisorName"), Base64.DEFAULT);
                                            String SupervisorName = new String(SupervisorName_Byte, "UTF-8");
                                            String SupervisorTele = jsonObject2.getString("SupervisorTele");
                                            byte[] DriverName_Byte = Base64.decode(jsonObject2.getString("DriverName"), Base64.DEFAULT);
                                            String DriverName = new String(DriverName_Byte, "UTF-8");
                                            String DriverTele = jsonObject2.getString("DriverTele");
                                            byte[] CarType_Byte = Base64.decode(jsonObject2.getString("CarType"), Base64.DEFAULT);
                                            String CarType = new String(CarType_Byte, "UTF-8");
                                            String LinId = jsonObject2.getString("LineID");
                                            String LineTypeName = "";
                                            // Maps line types 1, 2 and 3 to fixed Arabic display
                                            // labels; any other type leaves the label empty.
                                            if (LineTypeID.trim().equals("1"))
                                                LineTypeName = "مدرسي اتجاهين";
                                            else if (LineTypeID.trim().equals("2"))
                                                LineTypeName = "مدرسي حضور";
                                            else if (LineTypeID.trim().equals("3")) {
                                                LineTypeName = "مدرسي عودة";
                                            }
                                            Log.i("TransportName", OrgID + "899");
                                            // Org ID "0" updates the line without checking the
                                            // local line list. Any other org updates only a line
                                            // that is already stored for it.
                                            if (OrgID.trim().equals("0")) {
                                                // Arguments travel as a string array and are parsed
                                                // again inside. This overload receives LineTypeID
                                                // first and LinId (index 9) as its last integer, and
                                                // does not receive OrgID (index 8). Both phone
                                                // numbers get a leading "0", so "912345678" is
                                                // stored as "0912345678".
                                                new AsyncTask<String, Void, Void>() {
                                                    @Override
                                                    protected Void doInBackground(String... strings) {
                                                        DbManager.getInstance(context).UpdateTransportLine(Integer.parseInt(strings[0]),
                                                                strings[1],
                                                                strings[2],
                                                                strings[3],
                                                                strings[4],
                                                                strings[5],
                                                                strings[6],
                                                                strings[7],
                                                                Integer.parseInt(strings[9])
                                                        );
                                                        return null;
                                                    }

                                                    @Override
                                                    protected void onPostExecute(Void aVoid) {
                                                        super.onPostExecute(aVoid);
                                                        // LineName is an effectively final local captured
                                                        // from the enclosing run method. The notification is
                                                        // shown after the write's doInBackground finishes.
                                                        new Notification(context).DisplasyNotification("الترحيل", "تم تحديث  بيانات ترحيل " + LineName);
                                                    }
                                                }.execute(new String[]{LineTypeID,
                                                        LineTypeName,
                                                        LineName,
                                                        SupervisorName,
                                                        "0" + SupervisorTele,
                                                        DriverName,
                                                        "0" + DriverTele,
                                                        CarType,
                                                        OrgID,
                                                        LinId
                                                });
                                            } else {
                                                // Lists the transport lines stored for this org; the
                                                // loop searches them for the line named in the
                                                // message.
                                                Cursor studentLines = DbManager.getInstance(context).getStudentTransportLines(Integer.parseInt(OrgID));
                                                // A null or empty cursor skips the loop, so an
                                                // unknown org or line produces no update and no
                                                // notification.
                                                if (studentLines != null && studentLines.getCount() > 0) {
                                                    studentLines.moveToFirst();
                                                    do {
                                                        // LinId is parsed on every row, so a non-numeric
                                                        // value throws NumberFormatException.
                                                        if (Integer.parseInt(LinId) == studentLines.getInt(studentLines.getColumnIndex("LineID"))) {

                                                            new AsyncTask<String, Void, Void>() {
                                                                @Override
                                                                protected Void doInBackground(String... strings) {
                                                                    // This overload receives both the org ID (index 8)
                                                                    // and the line ID (index 9) as integers, together
                                                                    // with the same labels and the "0"-prefixed phone
                                                                    // numbers.
                                                                    DbManager.getInstance(context).UpdateTransportLine(Integer.parseInt(strings[0]),
                                                                            strings[1],
                                                                            strings[2],
                                                                            strings[3],
                                                                            strings[4],
                                                                            strings[5],
                                                                            strings[6],
                                                                            strings[7],
                                                                            Integer.parseInt(strings[8]),
                                                                            Integer.parseInt(strings[9])
                                                                    );
                                                                    return null;
                                                                }

                                                                @Override
                                                                protected void onPostExecute(Void aVoid) {
                                                                    super.onPostExecute(aVoid);
                                                                    new Notification(context).DisplasyNotification("الترحيل", "تم تحديث  بيانات ترحيل " + LineName);

                                                                }
                                                            }.execute(new String[]{LineTypeID,
                                                                    LineTypeName,
                                                                    LineName,
                                                                    SupervisorName,
                                                                    "0" + SupervisorTele,
                                                                    DriverName,
                                                                    "0" + DriverTele,
                                                                    CarType,
                                                                    OrgID,
                                                                    LinId
                                                            });
                                                            // Closes the cursor and returns at the first match,
                                                            // so at most one write is queued. The close after
                                                            // the loop covers the no-match case.
                                                            studentLines.close();
                                                            return;
                                                        }
                                                    }
                                                    while (studentLines.moveToNext());
                                                }
                                                if (studentLines != null) studentLines.close();
                                            }
                                        } else {
                                            // Student branch: StdLines lists candidate lines,
                                            // while StdTransport holds the transport, region and
                                            // name fields shared by every inserted row.
                                            JSONArray jsonArray2 = jsonObject2.getJSONArray("StdLines");
                                            jsonObject1 = jsonObject2.getJSONObject("StdTransport");
                                            if (jsonObject.getString("ErrorCode").equals("0000")) {
                                                // Queues deletion of this student's transport rows
                                                // for the org before any insert is queued.
                                                // AsyncTask.execute uses a serial executor by
                                                // default, so this delete runs before the inserts
                                                // below.
                                                new AsyncTask<Integer, Void, Void>() {
                                                    @Override
                                                    protected Void doInBackground(Integer... integers) {
                                                        DbManager.getInstance(context).DeleteStudentTransport(integers[0], integers[1]);
                                                        return null;
                                                    }
                                                }.execute(new Integer[]{Integer.parseInt(StdID2), Integer.parseInt(OrgID)});

                                                // An empty StdLines array skips inserts and notifies
                                                // at once, using the stored student name. When lines
                                                // are present, one notification follows each
                                                // inserted row instead.
                                                if (jsonArray2.length() > 0) {
                                                    for (int i = 0; i < jsonArray2.length(); i++) {
                                                        jsonObject = jsonArray2.getJSONObject(i);
                                                        // Only entries whose EndUserID is "0" are inserted;
                                                        // other entries are skipped without a notification.
                                                        if (jsonObject.getString("EndUserID").equals("0")) {

                                                            // TransportName, TransportID and RegionName come
                                                            // from StdTransport and are decoded again for each
                                                            // matching line, so every row carries the same
                                                            // values for them.
                                                            byte[] TransportName_Byte = Base64.decode(jsonObject1.getString("TransportName"), Base64.DEFAULT);
                                                            String TransportName = new String(TransportName_Byte, "UTF-8");
                                                            String TransportID = jsonObject1.getString("TransportID");
                                                            byte[] RegionName_Byte = Base64.decode(jsonObject1.getString("RegionName"), Base64.DEFAULT);
                                                            String RegionName = new String(RegionName_Byte, "UTF-8");
                                                            byte[] LineName_Byte = Base64.decode(jsonObject.getString("LineName"), Base64.DEFAULT);
                                                            String LineName = new String(LineName_Byte, "UTF-8");
                                                            byte[] SupervisorName_Byte = Base64.decode(jsonObject.getString("SupervisorName"), Base64.DEFAULT);
                                                            String SupervisorName = new String(SupervisorName_Byte, "UTF-8");
                                                            String SupervisorTele = jsonObject.getString("SupervisorTele");
                                                            byte[] DriverName_Byte = Base64.decode(jsonObject.getString("DriverName"), Base64.DEFAULT);
                                                            String DriverName = new String(DriverName_Byte, "UTF-8");
                                                            String DriverTele = jsonObject.getString("DriverTele");
                                                            byte[] CarType_Byte = Base64.decode(jsonObject.getString("CarType"), Base64.DEFAULT);
                                                            String CarType = new String(CarType_Byte, "UTF-8");

                                                            // StdOrder is read twice, and the two reads fill
                                                            // consecutive insert parameters with the same value.
                                                            String StudentOrder = jsonObject.getString("StdOrder");
                                                            String StudentOrderAgain = jsonObject.getString("StdOrder");
                                                            String LineID = jsonObject.getString("LineID");
                                                            String TravelWay = jsonObject.getString("TravelWay");
                                                            Log.i("TravelWay", TravelWay);
                                                            // Fifteen parameters in insert order. Indexes 0 and
                                                            // 11 to 14 (TransportID, StdID2, OrgID, LineID,
                                                            // TravelWay) are parsed as integers, so TravelWay
                                                            // and LineID must be numeric; indexes 1 to 10 stay
                                                            // strings. Unlike the line branch, phone numbers are
                                                            // passed without a leading "0".
                                                            new AsyncTask<String, Void, Void>() {
                                                                @Override
                                                                protected Void doInBackground(String... params) {

                                                                    DbManager.getInstance(context).insertTransport(Integer.parseInt(params[0]),
                                                                            params[1],
                                                                            params[2],
                                                                            params[3],
                                                                            params[4],
                                                                            params[5],
                                                                            params[6],
                                                                            params[7],
                                                                            params[8],
                                                                            params[9],
                                                                            params[10],
                                                                            Integer.parseInt(params[11]),
                                                                            Integer.parseInt(params[12]),
                                                                            Integer.parseInt(params[13]),
                                                                            Integer.parseInt(params[14]));
                                                                    return null;
                                                                }

                                                                @Override
                                                                protected void onPostExecute(Void aVoid) {
                                                                    super.onPostExecute(aVoid);
                                                                    // Reads the student after the insert to get std_name
                                                                    // for the message. If the student is not stored
                                                                    // locally, no notification is shown.
                                                                    Cursor cursor = DbManager.getInstance(context).getStudents(Integer.parseInt(StdID2), Integer.parseInt(OrgID));
                                                                    if (cursor != null && cursor.getCount() > 0) {
                                                                        cursor.moveToFirst();
                                                                        // The title joins a fixed Arabic label and the
                                                                        // school name found for this student and org.
                                                                        String school_name = school.getSchoolByStdID(Integer.parseInt(StdID2), Integer.parseInt(OrgID));
                                                                        new Notification(context).DisplasyNotification("الترحيل" + " - " + school_name, "تم تحديث  بيانات ترحيل الطلاب " + cursor.getString(cursor.getColumnIndex("std_name")));
                                                                    }
                                                                    if (cursor != null) cursor.close();
                                                                }
                                                            }.execute(new String[]{
                                                                    TransportID,
                                                                    TransportName,
                                                                    RegionName,
                                                                    LineName,
                                                                    SupervisorName,
                                                                    SupervisorTele,
                                                                    DriverName,
                                                                    DriverTele,
                                                                    CarType,
                                                                    StudentOrder,
                                                                    StudentOrderAgain,
                                                                    StdID2,
                                                                    OrgID,
                                                                    LineID,
                                                                    TravelWay

                                                            });
                                                        }
                                                    }
                                                } else {
                                                    // Reached when StdLines is empty: nothing is
                                                    // inserted after the queued delete, and the
                                                    // notification is built from the stored student
                                                    // record.
                                                    Cursor studentInfo = DbManager.getInstance(context).getStudents(Integer.parseInt(StdID2), Integer.parseInt(OrgID));
                                                    if (studentInfo != null && studentInfo.getCount() > 0) {
                                                        studentInfo.moveToFirst();
                                                        String ParentName2 = studentInfo.getString(studentInfo.getColumnIndex("std_name"));
                                                        String school_name = school.getSchoolByStdID(Integer.parseInt(StdID2), Integer.parseInt(OrgID));
                                                        new Notification(context).DisplasyNotification("الترحيل" + " - " + school_name, "تم تحديث  بيانات ترحيل الطلاب " + ParentName2);

                                                    }
                                                    if (studentInfo != null) studentInfo.close();
                                                }
                                            }
                                        }
                                    }

                                } catch (JSONException e) {
                                    // Parsing failures are only printed; they produce no catch-log
                                    // entry and no notification.
                                    e.printStackTrace();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }, new Response.ErrorListener() {
                    // Error responses produce no log, notification or database change.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        final Map<String, String> param = new HashMap<>();
                        param.put("MessagID", MessagID2.trim());
                        return param;
                    }
                };
                // Sets a 5000 ms first timeout, one retry and a backoff multiplier of 1.0. The
                // retry's timeout grows to 5000 + 5000 × 1.0 = 10000 ms, so two attempts can take
                // about 15 seconds in all.
                st.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
                // Adds the request to the queue held by MySingleton; the call returns at once.
                MySingleton.getmInstance(context).addToRequestQueue(st);

            }
        } catch (Exception ex) {
            Log.i(TAG, "UpdateStudentTransport: " + ex.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }

    }

    //Check Connection
    public boolean checkNetworkConnection() {
        // Starts as false, so any failure while reading connectivity is treated as offline.
        boolean isConnected = false; // Initial Value
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); // Get the connectivity manager object
            // getActiveNetworkInfo returns null when there is no default network. isConnected also
            // rules out a network that is still connecting.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo(); // Get the active network information object
            if (activeNetwork != null && activeNetwork.isConnected()) // If network connected
            {
                isConnected = true;
            }

        } catch (Exception ex) {
            Log.i(TAG, "checkNetworkConnection: " + ex.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }
        return isConnected; // return value
    }
}
