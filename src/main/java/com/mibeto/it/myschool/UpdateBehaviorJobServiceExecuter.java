/*
 * Fetches one student behaviour record from the school server and mirrors it into the local
 * database, posting a notification when a stored record is removed or a visible one is stored.
 * doInBackground only calls UpdateStuden_Behavior, which checks connectivity with
 * checkNetworkConnection and queues a Volley POST carrying the message ID. The real work happens
 * later, in the response listener, after doInBackground has already returned. Failures go to
 * DbManager.insertCatchLog under the shared static ErrorCode.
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

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateBehaviorJobServiceExecuter extends AsyncTask<Void, Void, String> {

    /**
     * Used both as the logcat tag and as the source name in catch-log rows.
     */
    static final String TAG = "UpdateBehaviorJobServiceExcuter";
    private static final String PREF_NAME = "MySchoolapp";

    private static final String REG_UPDATED = "UPDATED";
    private static final String REG_TOKEN = "REG_TOKEN";
    SharedPreferences pref;
    SharedPreferences.Editor editor;


    /**
     * Static, so shared by every instance; each catch site overwrites it just before logging: CE01
     * constructor, CE02 doInBackground, CE03 request or response handling, CE04 connectivity
     * check.
     */
    static String ErrorCode = "CE00";

    Context context;

    String MessageType;
    String org_ID;
    String SubClassID;
    String StudentID;
    String MessagID;

    int PRIVATE_MODE = 0;

    /**
     * Set true and reset to false within the same branch, so it does not carry a value from one
     * response to the next.
     */
    boolean ShowNotification = false;

    School school;

    /**
     * Stores only the context and leaves the message identifiers and school unset, so it fits
     * calls that need just the context, such as checkNetworkConnection.
     */
    public UpdateBehaviorJobServiceExecuter(Context context) {

        try {
            this.context = context;
        } catch (Exception ex) {
            Log.i(TAG, "UpdateBehaviorJobServiceExecuter:  " + ex.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }

    }

    /**
     * Captures the identifiers that doInBackground passes on; school is created here because the
     * response listener reads the institute name from it.
     */
    public UpdateBehaviorJobServiceExecuter(Context context, String MessageType, String org_ID, String SubClassID, String StudentID, String MessagID) {


        this.context = context;
        this.MessageType = MessageType;
        this.org_ID = org_ID;
        this.SubClassID = SubClassID;
        this.StudentID = StudentID;
        this.MessagID = MessagID;
        this.org_ID = org_ID;
        school = new School(context);

    }

    @Override
    protected String doInBackground(Void... params) {


        // The returned marker does not reflect the server outcome: the request finishes after this
        // method returns, so only a synchronous exception changes the result, to an empty string.
        String result = "UpdateStudentFees";

        try {


            // Only enqueues the request and returns before the server answers.
            UpdateStuden_Behavior(org_ID, MessagID, StudentID, SubClassID);

        } catch (Exception ex) {
            Log.i(TAG, "doInBackground: " + ex.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            return "";
        }

        return result;
    }

    /**
     * OrgID and StdID must be decimal integer strings, because the listener converts them with
     * Integer.parseInt for every database call.
     */
    public void UpdateStuden_Behavior(final String OrgID, final String MessagID, final String StdID, final String subClassId) {
        try {

            // With no active connection nothing is sent or logged and the method simply returns.
            if (checkNetworkConnection()) {

                StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://app.myschool-host.example/getMessageDetails.php", new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {


                            JSONObject json = new JSONObject(response);

                            // Any code other than "0000" is ignored silently: no database change
                            // and no notification.
                            String ServErrorCode = json.getString("ErrorCode");
                            if (ServErrorCode.equals("0000")) {

                                JSONObject jsonServResponse = json.getJSONObject("ServerResponse");

                                String Msg_Date = jsonServResponse.getString("MessageDate");
                                // MessageDetails arrives as a JSON string with escaping
                                // backslashes; stripping every backslash lets it parse as an
                                // object, e.g. {\"StdBehaviorID\":\"7\"} becomes
                                // {"StdBehaviorID":"7"}.
                                String Msg_Details = jsonServResponse.getString("MessageDetails").replaceAll("\\\\", "");

                                JSONObject jsonBehaviour = new JSONObject(Msg_Details);
                                Log.i("MessageDetails", jsonBehaviour.toString());

                                String StdBehaviorID = jsonBehaviour.getString("StdBehaviorID");
                                // The three text fields are Base64 of UTF-8 text; the ID, date and
                                // the two flags are read as plain strings.
                                String BehaviorType = new String(Base64.decode(jsonBehaviour.getString("BehaviorType"), Base64.DEFAULT), "UTF-8");
                                String Behavior = new String(Base64.decode(jsonBehaviour.getString("Behavior"), Base64.DEFAULT), "UTF-8");
                                String BehaviorDetails = new String(Base64.decode(jsonBehaviour.getString("BehaviorDetails"), Base64.DEFAULT), "UTF-8");
                                String BehaviorDate = jsonBehaviour.getString("BehaviorDate");
                                String VisibileToGuardian = jsonBehaviour.getString("VisibileToGuardian");
                                String Deleted = jsonBehaviour.getString("Deleted");


                                // Remove the stored copy of this behaviour if it exists.
                                Cursor cursor = DbManager.getInstance(context).getBehaviour(Integer.parseInt(StdID), Integer.parseInt(OrgID), Integer.parseInt(StdBehaviorID));

                                // An existing row is deleted whatever the flags say, so an update
                                // becomes delete-then-insert in the block further down.
                                if (cursor != null && cursor.getCount() > 0) {
                                    boolean IsDelete = DbManager.getInstance(context).DeleteStudentBehaviour(Integer.parseInt(StdID), OrgID, StdBehaviorID);

                                    // Notify only when the behaviour is hidden or deleted on the server side.
                                    if ((VisibileToGuardian.equals("0") || Deleted.equals("1")) && IsDelete) {

                                        // The cursor variable is reused, so the behaviour cursor
                                        // is closed before it is replaced with the student lookup.
                                        cursor.close();
                                        // The student lookup confirms the student is stored
                                        // locally and supplies std_name for the notification text.
                                        cursor = DbManager.getInstance(context).getStudents(Integer.parseInt(StdID), Integer.parseInt(OrgID));

                                        if (cursor != null && cursor.getCount() > 0) {
                                            cursor.moveToFirst();

                                            String stdName = cursor.getString(cursor.getColumnIndex("std_name"));

                                            ShowNotification = true;
                                            /****************** Create Notification ********************/
                                            if (ShowNotification) {

                                                // The institute name is appended to the notification
                                                // title so guardians with children at several
                                                // schools can tell them apart.
                                                String InstituteName = school.getSchoolByStdID(Integer.parseInt(StdID), Integer.parseInt(OrgID));

                                                Notification notification = new Notification(context);

                                                notification.DisplasyNotification("السلوك والأداء - " + InstituteName, "تم حذف سلوك وأداء للطالب " + stdName);
                                                ShowNotification = false;

                                            }

                                        }


                                    }


                                }


                                // The flags are compared as exact strings. Example: a stored
                                // record that arrives with "1" and "0" is deleted above without a
                                // notification, then re-inserted here with the update
                                // notification. A new record that arrives with VisibileToGuardian
                                // "0" is neither stored nor announced.
                                if (VisibileToGuardian.equals("1") && Deleted.equals("0")) {

                                    // to check that student exist
                                    if (cursor != null) cursor.close();
                                    cursor = DbManager.getInstance(context).getStudents(Integer.parseInt(StdID), Integer.parseInt(OrgID));

                                    if (cursor != null && cursor.getCount() > 0) {
                                        cursor.moveToFirst();

                                        String stdName = cursor.getString(cursor.getColumnIndex("std_name"));

                                        ShowNotification = true;

                                        // The insert happens only when the student row exists, so
                                        // records for students not stored locally are dropped.
                                        DbManager.getInstance(context).insertStudentBehaviour(Behavior, BehaviorType, BehaviorDate, BehaviorDetails, Integer.parseInt(StdID), Integer.parseInt(OrgID), Integer.parseInt(StdBehaviorID));


                                        /****************** Create Notification ********************/
                                        if (ShowNotification) {

                                            String InstituteName = school.getSchoolByStdID(Integer.parseInt(StdID), Integer.parseInt(OrgID));

                                            Notification notification = new Notification(context);

                                            notification.DisplasyNotification("السلوك والأداء - " + InstituteName, "تم تحديث بيانات السلوك والأداء للطالب " + stdName);
                                            ShowNotification = false;

                                        }


                                    }


                                }

                                // Closes whichever cursor is current; each earlier reassignment
                                // closed its predecessor first.
                                if (cursor != null) cursor.close();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.i(TAG, "UpdateStuden_Behavior:  " + e.getMessage());
                            ErrorCode = "CE03";
                            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Log the error.
                        Log.i(TAG, "UpdateStuden_Behavior:  " + error.getMessage());
                        // Network and HTTP failures share CE03 with parse failures; the stored
                        // text, prefixed "onErrorResponse:", tells them apart.
                        ErrorCode = "CE03";
                        DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, "onErrorResponse: " + error.toString());
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                        Map<String, String> MyData = new HashMap<String, String>();
                        MyData.put("MessagID", MessagID.trim());
                        return MyData;
                    }
                };

                // A 100000 ms timeout, at most one retry, and a backoff multiplier of 1.0, under
                // which Volley grows the timeout by its own length, so the retry waits 200000 ms.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000, 1, 1.0F));
                // The shared queue from MySingleton sends the request and delivers the response to
                // the listeners above.
                MySingleton.getmInstance(context).addToRequestQueue(stringRequest);


            }


        } catch (Exception ex) {
            Log.i(TAG, "UpdateStuden_Behavior:  " + ex.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }
    }


    /**
     * Returns false both when no network is connected and when the lookup throws; in the latter
     * case the error is logged under CE04.
     */
    public boolean checkNetworkConnection() {
        boolean isConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, which counts as
            // disconnected.
            isConnected = (networkInfo != null && networkInfo.isConnected());

        } catch (Exception ex) {
            Log.i(TAG, "checkNetworkConnection: " + ex.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }

        return isConnected;
    }
}
