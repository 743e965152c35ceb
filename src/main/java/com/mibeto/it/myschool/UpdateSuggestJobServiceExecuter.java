/*
 * Fetches the reply to a submitted suggestion or complaint, stores it against the matching local
 * suggestion and notifies the user. The background step checks connectivity and queues a Volley
 * POST with the message ID. The response listener decodes the Base64 reply, updates each stored
 * suggestion whose ID matches and shows a notification for each match. Afterwards the listener,
 * its JSON catch or the error listener stops UpdateSuggestServices, so the service ends once the
 * reply has been handled or has failed.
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
import com.mibeto.it.myschool.Services.UpdateSuggestServices;
import com.mibeto.it.myschool.Util.Notification;
import com.mibeto.it.myschool.Util.School;
import com.mibeto.it.myschool.data.network.MySingleton;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSuggestJobServiceExecuter extends AsyncTask<Void,Void,String>{
    Context context;
    String MessageType , org_ID  , StudentID , MessagID;
    final String TAG = "UpdateSuggests";
    private static final String PREF_NAME = "MySchoolapp";
    private static final String REG_TOKEN = "REG_TOKEN";
    private static final String REG_UPDATED = "UPDATED";

    boolean ShowNotification = false ;

    School school ;

    int PRIVATE_MODE = 0;

    SharedPreferences pref ;
    SharedPreferences.Editor editor ;

    /**
     * Static, so every instance shares it and it holds the code of the latest failure: CE01 to
     * CE04 by stage.
     */
    static String ErrorCode = "CE00" ;

    /**
     * The School helper is created here, but only the context is used by the listener below.
     */
    public UpdateSuggestJobServiceExecuter(Context context, String messageType, String org_ID, String studentID, String messagID) {
        this.context = context;
        MessageType = messageType;
        this.org_ID = org_ID;
        StudentID = studentID;
        MessagID = messagID;
        this.org_ID = org_ID;
        school = new School(context);
    }

    /**
     * Sets only the context. school and all message fields stay null.
     */
    public UpdateSuggestJobServiceExecuter(Context context) {
        try {
            this.context = context;
        }catch (Exception e){
            Log.i(TAG, "UpdateSuggestJobServiceExecuter: "+e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }

    }

    @Override
    protected String doInBackground(Void... voids) {
        // Returns a fixed label once the request is queued, before any reply arrives. An empty
        // string means setup threw.
        try {
            UpdateSuggestType(org_ID,MessagID,StudentID);
            return "UpdateStudentFees";
        }catch (Exception e){
            Log.i(TAG, "doInBackground: "+e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            return "";
        }
    }

    /**
     * When offline, no request is queued, so none of the stopService calls below runs.
     */
    public void UpdateSuggestType(final String orgID, final String MessagID, final String studStudentID){
        try {
            if(checkNetworkConnection())
            {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://app.results-host.example/getMessageDetails.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            JSONObject jsonObject = new JSONObject(response);
                            String Code = jsonObject.getString("ErrorCode");
                            // With any other code nothing is stored, but the service is still
                            // stopped below.
                            if(Code.equals("0000")) {
                                // Success
                                JSONObject jsonObject1 = jsonObject.getJSONObject("ServerResponse");
                                String MessageDate = jsonObject1.getString("MessageDate");
                                String MessageDetails = jsonObject1.getString("MessageDetails");
                                // Backslashes are not stripped here, so MessageDetails must
                                // already be plain JSON text.
                                JSONObject jsonObject2 = new JSONObject(MessageDetails);
                                String SuggestID = jsonObject2.getString("SuggestID");
                                // ReplyText is Base64 of UTF-8 bytes. A Base64 error is not a
                                // JSONException, so it escapes the catch and the service is not
                                // stopped on that path.
                                byte[] data = Base64.decode(jsonObject2.getString("ReplyText"), Base64.DEFAULT);
                                String ReplyText = new String(data, StandardCharsets.UTF_8);
                                Log.i(TAG, "onResponse: ReplyText "+ jsonObject2.getString("ReplyText"));
                                String NewRegID = jsonObject2.getString("RegID");
                                Log.i("StdID",studStudentID+"");

                                // Every stored suggestion is scanned and compared as a string,
                                // rather than queried by ID.
                                Cursor Suggests = DbManager.getInstance(context).getAllSuggests();

                                if (Suggests != null && Suggests.getCount() > 0){

                                    Suggests.moveToFirst();
                                    do{
                                        String suggestID = Suggests.getString(Suggests.getColumnIndex("Suggest_Id"));
                                        if(SuggestID.equals(suggestID)){
                                            // Stores the new RegID, the flag "1", the decoded
                                            // reply and "0" against SuggestID.
                                            DbManager.getInstance(context).updateSuggestToReply(NewRegID,String.valueOf(1),ReplyText,String.valueOf(0),SuggestID);

                                            ShowNotification = true ;

                                            // One notification per matching row, so duplicate
                                            // Suggest_Id rows show it more than once.
                                            Notification notification = new Notification(context);
                                            notification.DisplasyNotification("المقترحات والشكاوى ","لقد تم الرد علي المقترح او الشكوي المقدمة ...");
                                            ShowNotification = false ;
                                        }

                                    }while (Suggests.moveToNext());
                                }
                                if (Suggests != null) {
                                    Suggests.close();
                                }

                            }
                            // The service is stopped after any parsed response, whether or not a
                            // match was found.
                            Intent intent = new Intent(context, UpdateSuggestServices.class);
                            context.stopService(intent);

                        }catch (JSONException e) {

                            // A malformed response also stops the service, after the stack trace
                            // is printed.
                            Intent intent = new Intent(context, UpdateSuggestServices.class);
                            context.stopService(intent);

                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and server errors stop the service without storing anything.
                        Intent intent = new Intent(context, UpdateSuggestServices.class);
                        context.stopService(intent);
                    }
                }) {
                    @Override
                    protected Map<String,String> getParams()throws AuthFailureError {
                        Map<String,String> params = new HashMap<>();
                        params.put("MessagID",MessagID.trim());
                        return params;
                    }
                };
                // Volley treats the second value as a retry count, so there are up to two tries,
                // timing out at 5000 ms and then 10000 ms.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                        5000, // Timeout 5 seconds
                        1, // Number of attempts
                        1 //DEFAULT_BACKOFF_MULT
                ));
                MySingleton.getmInstance(context).addToRequestQueue(stringRequest);
            }
        }catch (Exception e){
            Log.i(TAG, "UpdateSuggestType: "+e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Returns false when no network is active, or when the system call throws; a throw is also
     * logged as CE04.
     */
    public boolean checkNetworkConnection(){
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            boolean isConnected = (networkInfo != null && networkInfo.isConnected());
            return isConnected;
        }catch (Exception e){
            Log.i(TAG, "checkNetworkConnection: "+e.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            return false;
        }
    }

}
