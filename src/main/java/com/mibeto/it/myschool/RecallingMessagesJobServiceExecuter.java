/*
 * Posts one stored message ID to the server and uses the reply to update or insert a single local
 * suggest type. doInBackground only checks connectivity and queues a Volley request, so the
 * database writes and the stopService call happen later, in the response or error listener. The
 * SuggestTypeID is compared against every stored type to choose between an update with a
 * notification and a plain insert. Only a server ErrorCode of "0000" leads to the message being
 * marked done. Each method's catch block logs failures to DbManager's catch log under its own
 * code.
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
import com.mibeto.it.myschool.Services.RecallingMessages;
import com.mibeto.it.myschool.Util.Notification;
import com.mibeto.it.myschool.Util.School;
import com.mibeto.it.myschool.data.network.MySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one waiting suggest-type message: it posts the message ID, then inserts or updates the local
 * suggest type it describes, marks the message done, and stops the RecallingMessages service once
 * the response is handled.
 */
public class RecallingMessagesJobServiceExecuter extends AsyncTask<Void, Void, String> {
    static final String TAG = "RecallingMessageJobServiceExecuter";
    private static final String PREF_NAME = "MySchoolapp";
    private static final String REG_TOKEN = "REG_TOKEN";
    private static final String REG_UPDATED = "UPDATED";
    String org_ID;
    /**
     * Static, so every instance of this class shares one value. Each catch block overwrites it
     * just before logging: CE01 for the constructor, CE02 for doInBackground, CE03 for
     * recallingMessages and CE08 for checkNetworkConnection.
     */
    static String ErrorCode = "CE00";
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Set to true only around the update notification and reset right after, so it is false again
     * once each match has been handled.
     */
    boolean ShowNotification = false;
    Context context;
    int PRIVATE_MODE = 0;
    String MessageType;
    String MessagID;
    School school;
    String StudentID;

    /**
     * With only a context, MessageType, org_ID, StudentID, MessagID and school stay null, so
     * running the request needs the five-argument constructor.
     */
    public RecallingMessagesJobServiceExecuter(Context context) {
        try {
            this.context = context;
        } catch (Exception e) {
            Log.i(TAG, "RecallingMessagesJobServiceExecuter: " + e.getMessage());
            ErrorCode = "CE01";
            // The log text is the exception message followed by the line number of the top stack
            // frame.
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * OrgID and StudentID must be integer text, because the update path parses both to look up the
     * school name. MessagID must be non-null, because getParams trims it.
     */
    public RecallingMessagesJobServiceExecuter(Context context, String MessageType, String OrgID, String StudentID, String MessagID) {
        this.context = context;
        this.MessageType = MessageType;
        org_ID = OrgID;
        this.StudentID = StudentID;
        this.MessagID = MessagID;
        this.org_ID = OrgID;
        // Built once on the caller's thread and reused for every notification this instance shows.
        this.school = new School(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {

            // Returns as soon as the request is queued, or at once when offline, so the returned
            // string does not reflect the server result.
            recallingMessages(org_ID, MessagID, StudentID);
            return "UpdateStudentFees";
        } catch (Exception e) {
            Log.i(TAG, "doInBackground: " + e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        }
        return "";
    }

    public void recallingMessages(final String OrgID, final String MessagID, final String StdID) {
        try {
            // With no active connection nothing is sent, and this class does not stop the
            // RecallingMessages service.
            if (checkNetworkConnection()) {
                String url = "https://app.school-server.example/getMessageDetails.php";
                StringRequest searchRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Any other ErrorCode skips the database work and the done flag, but
                            // control still reaches stopService below.
                            if (jsonObject.getString("ErrorCode").equals("0000")) {
                                JSONObject messageObject = jsonObject.getJSONObject("ServerResponse");
                                String MessageDate = messageObject.getString("MessageDate");
                                String encodedMessageDetails = messageObject.getString("MessageDetails");
                                // MessageDetails is a JSON document carried inside a string field,
                                // so it is parsed a second time.
                                JSONObject MessageDetails = new JSONObject(encodedMessageDetails);
                                String SuggestTypeID = MessageDetails.getString("SuggestTypeID");

                                // SuggestTypeName arrives Base64-encoded and is decoded as UTF-8
                                // text. SuggestTypeID and Suspended must be integer text for the
                                // parseInt calls below.
                                byte[] decodedDetailsBytes = Base64.decode(MessageDetails.getString("SuggestTypeName"), Base64.DEFAULT);
                                String SuggestTypeName = new String(decodedDetailsBytes, "UTF-8");

                                String Suspended = MessageDetails.getString("Suspended");

                                boolean insertSuggestType = true;
                                Log.i("SuggestTypeName", SuggestTypeName);
                                Log.i("StdID", "" + StdID);
                                Cursor cursortoCheckTypeEx;
                                // Every stored suggest type is scanned here rather than queried by
                                // ID. The finally block closes the cursor even if the update or a
                                // parse throws.
                                cursortoCheckTypeEx = DbManager.getInstance(context).getAllSuggestTypes();

                                if (null != cursortoCheckTypeEx) {
                                    try {
                                    if (cursortoCheckTypeEx.getCount() > 0) {
                                        cursortoCheckTypeEx.moveToFirst();
                                        do {
                                            String SugTypID = cursortoCheckTypeEx.getString(cursortoCheckTypeEx.getColumnIndex("SuggestTypeID"));
                                            // Compared as strings, so "7" and "07" do not match.
                                            // Each matching row gets one update and one
                                            // notification, and with no match insertSuggestType
                                            // stays true.
                                            if (SuggestTypeID.equals(SugTypID)) {
                                                // if it is exist then update its value
                                               DbManager.getInstance(context).updateSuggestType(SuggestTypeName, Integer.parseInt(SuggestTypeID), Integer.parseInt(Suspended), SuggestTypeID);

                                                // Clearing this flag is what prevents the insert
                                                // below, so a type that is already stored is not
                                                // added a second time.
                                                insertSuggestType = false;
                                                ShowNotification = true;
                                                String OrgName = "";
                                                OrgName = school.getSchoolByStdID(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                                Notification msg = new Notification(context);
                                                msg.DisplasyNotification("تحديث انواع المقترحات والشكاوى" + OrgName, "تم تحديث انواع المقترحات والشكاوى بنجاح!");
                                                ShowNotification = false;
                                            }

                                        } while (cursortoCheckTypeEx.moveToNext());

                                    }
                                    } finally {
                                        cursortoCheckTypeEx.close();
                                    }

                                }

                                if (insertSuggestType) {
                                    DbManager.getInstance(context).insertSuggestType(SuggestTypeName, Integer.parseInt(SuggestTypeID), Integer.parseInt(Suspended));
                                }
                                // Runs only after the insert or update has succeeded. An exception
                                // thrown before this point leaves the message not marked done.
                                DbManager.getInstance(context).setFirebaseMessageDone(MessageType, OrgID, StdID, MessagID);

                            }

                            // Reached for every parsed response whatever its ErrorCode. Both catch
                            // blocks and the error listener stop the same service, so each handled
                            // outcome ends it.
                            Intent intent = new Intent(context, RecallingMessages.class);
                            context.stopService(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Intent intent = new Intent(context, RecallingMessages.class);
                            context.stopService(intent);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            Intent intent = new Intent(context, RecallingMessages.class);
                            context.stopService(intent);
                        }

                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Intent intent = new Intent(context, RecallingMessages.class);
                        context.stopService(intent);
                    }

                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        // The trimmed message ID is the only form field sent.
                        params.put("MessagID", MessagID.trim());
                        return params;

                    }

                };
                // Uses a 5000 ms timeout, one retry and a backoff multiplier of 1. Volley adds
                // timeout times multiplier on retry, so the second attempt waits up to 10000 ms
                // before the error listener runs.
                searchRequest.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        1,
                        1));

                MySingleton.getmInstance(context).addToRequestQueue(searchRequest);
            }
        } catch (Exception e) {
            Log.i(TAG, "recallingMessages: " + e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Looks only at the active network, and a null NetworkInfo counts as offline. Any exception is
     * logged as CE08 and also yields false.
     */
    public boolean checkNetworkConnection() {
        boolean isConnected = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            isConnected = (networkInfo != null && networkInfo.isConnected());
        } catch (Exception e) {
            Log.i(TAG, "checkNetworkConnection: " + e.getMessage());
            ErrorCode = "CE08";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        }
        return (isConnected);
    }

}
