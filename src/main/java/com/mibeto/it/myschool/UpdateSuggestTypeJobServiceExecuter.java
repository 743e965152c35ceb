/*
 * Fetches the details of one suggestion-type message from the server and stores that type in the
 * local database. doInBackground calls UpdateSuggestType, which first checks connectivity. When
 * there is no network, or the Volley request fails, the message's type, organisation, student and
 * message IDs are saved through insertFirebaseMessage. A successful reply is parsed, and the
 * stored type with the same ID is updated, or a new type is inserted. The response, error and
 * offline paths each end by stopping the UpdateSuggestType service.
 */
package com.mibeto.it.myschool;

import android.content.Context;
import android.content.Intent;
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
import com.mibeto.it.myschool.Services.UpdateSuggestType;
import com.mibeto.it.myschool.Util.Notification;
import com.mibeto.it.myschool.Util.School;
import com.mibeto.it.myschool.data.network.MySingleton;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSuggestTypeJobServiceExecuter extends AsyncTask<Void, Void, String> {
    /**
     * Used both as the log tag and as the source name in catch-log rows.
     */
    static final String TAG = UpdateSuggestTypeJobServiceExecuter.class.getSimpleName();
    String MessageType, org_ID, StudentID, MessagID;
    Context context;
    boolean ShowNotification = false;
    /**
     * Static, so every instance shares it and it holds whichever CE code was set last; each catch
     * block sets its own code before logging.
     */
    static String ErrorCode = "CE00";
    School school;

    //SharedPref
    int PRIVATE_MODE = 0;
    private static final String PREF_NAME = "MySchoolapp";
    private static final String REG_TOKEN = "REG_TOKEN";
    private static final String REG_UPDATED = "UPDATED";
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    /**
     * Stores only the context; the message fields and school stay null, so executing the task
     * needs the five-argument constructor.
     */
    public UpdateSuggestTypeJobServiceExecuter(Context context) {
        try {
            this.context = context;
        } catch (Exception ex) {
            Log.i(TAG, "UpdateSuggestTypeJobServiceExecuter: " + ex.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * These four IDs are both the request parameter source and what the error and offline paths
     * save, and School is needed to name the school in the notification.
     */
    public UpdateSuggestTypeJobServiceExecuter(Context context, String MessageType, String org_ID, String StudentID, String MessID) {
        this.context = context;
        this.MessageType = MessageType;
        this.org_ID = org_ID;
        this.StudentID = StudentID;
        this.MessagID = MessID;

        this.org_ID = org_ID;
        school = new School(context);

    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            UpdateSuggestType(org_ID, MessagID, StudentID);

            return "UpdateStudentFees";

        } catch (Exception ex) {
            Log.i(TAG, "doInBackground: " + ex.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            return "";
        }
    }

    /**
     * Called from the background thread, but its database work happens in the Volley listeners,
     * which run after doInBackground has already returned.
     */
    public void UpdateSuggestType(final String OrgID, final String MessagID, final String StdID) {
        try {

            if (checkNetworkConnection()) {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://app.backend.example/getMessageDetails.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // This local ErrorCode hides the static field; any value other than
                            // "0000" skips all database work but still stops the service.
                            String ErrorCode = jsonObject.getString("ErrorCode");
                            boolean Update = true;
                            if (ErrorCode.equals("0000")) {
                                JSONObject ServerResponse = jsonObject.getJSONObject("ServerResponse");
                                String MessageDate = ServerResponse.getString("MessageDate");
                                String MessageDetails = ServerResponse.getString("MessageDetails");

                                // MessageDetails arrives as JSON text inside a string, so it is
                                // parsed a second time.
                                JSONObject obj = new JSONObject(MessageDetails);

                                Log.i("MessageDetails", obj.toString());

                                String SuggestTypeID = obj.getString("SuggestTypeID");
                                String SuggestTypeName = obj.getString("SuggestTypeName");
                                // The type name is sent Base64-encoded and is decoded to UTF-8
                                // text before storing.
                                byte[] bytes1 = Base64.decode(SuggestTypeName, Base64.DEFAULT);
                                String TypeName = new String(bytes1, StandardCharsets.UTF_8);
                                // Suspended and SuggestTypeID must be numeric text, because both
                                // go through Integer.parseInt when stored.
                                String Suspend = obj.getString("Suspended");

                                Log.i("StdID", StdID + "");
                                // Every stored type is scanned, because matching is done in Java
                                // and not in a query.
                                Cursor cursorUpdate = DbManager.getInstance(context).getAllSuggestTypes();

                                // Update the type if it is already stored, otherwise insert it below
                                if (cursorUpdate != null && cursorUpdate.getCount() > 0) {
                                    cursorUpdate.moveToFirst();

                                    do {
                                        // The IDs are compared as text, so a stored "7" and an
                                        // incoming "07" do not match and would lead to an insert.
                                        if (SuggestTypeID.equals(cursorUpdate.getString(cursorUpdate.getColumnIndex("SuggestTypeID")))) {
                                            DbManager.getInstance(context).updateSuggestType(TypeName, Integer.parseInt(SuggestTypeID), Integer.parseInt(Suspend), SuggestTypeID);
                                            // Clearing Update stops the insert after the loop;
                                            // each row with a matching ID is updated and raises
                                            // its own notification.
                                            Update = false;
                                            ShowNotification = true;
                                            // StdID and OrgID must parse as integers for the
                                            // school lookup used in the notification title.
                                            String schoolname = school.getSchoolByStdID(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                            new Notification(context).DisplasyNotification("تحديث انواع المقترحات والشكاوى" + schoolname, "تم تحديث انواع المقترحات والشكاوى بنجاح!");
                                            ShowNotification = false;

                                        }
                                    } while (cursorUpdate.moveToNext());
                                }
                                // The cursor is closed whether it had rows or was empty.
                                if (cursorUpdate != null) {
                                    cursorUpdate.close();
                                }
                                // For example, with stored IDs "1" and "2" and an incoming "3", no
                                // row matches, Update stays true and the type is inserted; inserts
                                // show no notification.
                                if (Update) {
                                    DbManager.getInstance(context).insertSuggestType(TypeName, Integer.parseInt(SuggestTypeID), Integer.parseInt(Suspend));

                                }

                            }

                            Intent intent = new Intent(context, UpdateSuggestType.class);
                            context.stopService(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Intent intent = new Intent(context, UpdateSuggestType.class);
                            context.stopService(intent);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a request failure the message identity is kept in the database rather
                        // than dropped.
                        DbManager.getInstance(context).insertFirebaseMessage(MessageType, OrgID, StdID, MessagID);
                        Intent intent = new Intent(context, UpdateSuggestType.class);
                        context.stopService(intent);
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> map = new HashMap<>();
                        // Only the trimmed message ID is posted; the server resolves everything
                        // else from it.
                        map.put("MessagID", MessagID.trim());

                        return map;
                    }
                };
                // 5000 ms timeout, with Volley's default retry count and backoff multiplier.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


                MySingleton.getmInstance(context).addToRequestQueue(stringRequest);
            } else {
                // With no connection, the same save-and-stop path as a request error is taken, and
                // no request is made.
                DbManager.getInstance(context).insertFirebaseMessage(MessageType, OrgID, StdID, MessagID);
                Intent intent = new Intent(context, UpdateSuggestType.class);
                context.stopService(intent);
            }
        } catch (Exception ex) {
            Log.i(TAG, "UpdateSuggestType: " + ex.getMessage());
            // Catch-log entries from this method are tagged CE03.
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Returns false when there is no active network or when the lookup throws, which is logged as
     * CE04.
     */
    public boolean checkNetworkConnection() {
        boolean res = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            res = networkInfo != null && networkInfo.isConnected();
        } catch (Exception ex) {
            Log.i(TAG, "checkNetworkConnection: " + ex.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }
        return res;
    }
}
