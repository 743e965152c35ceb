/*
 * Reads every row of the catch-log table on a background thread, turns each row into a JSON object
 * and sends the whole array, wrapped under "CatchLogs", as one POST through the shared Volley
 * queue. The response handler deletes only the rows whose IDs the server lists back, so
 * unconfirmed rows stay stored for the next run. Failures while reading, sending or checking the
 * network are written back into the same table under their own code, so they go out with a later
 * run. doInBackground returns once the request is queued, before any answer arrives.
 */
package com.mibeto.it.myschool;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mibeto.it.myschool.data.network.MySingleton;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The job form of the CatchLog service: posts every stored catch-log row in one request and
 * deletes the rows the server confirms.
 */
public class CatchLogJobServiceExecuter extends AsyncTask<Void, Void, String> {
    Context context;
    static final String TAG = "CatchLogJobServiceExecuter";
    /**
     * Static, so it is shared by every instance; each catch block sets it just before logging, and
     * it holds the code of the most recent failure.
     */
    static String ErrorCode = "CE00";

    public CatchLogJobServiceExecuter(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            JSONArray Json_CatchLog = new JSONArray();
            // The cursor may be null or empty; the loop is then skipped and an empty "CatchLogs"
            // array is still posted.
            Cursor cursor = DbManager.getInstance(context).getCatchLog();
            try {
            if (cursor != null && cursor.getCount() > 0) {
                // The do-while reads the current row before it advances, so the cursor must be
                // placed on the first row, and the count check above must pass first.
                cursor.moveToFirst();
                do {
                    JSONObject obj = new JSONObject();
                    obj.put("CatchLogID", cursor.getInt(cursor.getColumnIndex("CatchLogID")));
                    // These five columns are copied as strings; the ID columns around them are
                    // read as ints.
                    for (String column : new String[]{"CatchLogDate", "ErrorClass", "ErrorCode", "ErrorDesc", "AppName"}) {
                        obj.put(column, cursor.getString(cursor.getColumnIndex(column)));
                    }
                    obj.put("OrgID", cursor.getInt(cursor.getColumnIndex("OrgID")));
                    obj.put("EntityID", cursor.getInt(cursor.getColumnIndex("EntityID")));
                    Json_CatchLog.put(obj);
                } while (cursor.moveToNext());
            }
            } finally {
                // Runs in the finally block, so the cursor is closed even when a put or
                // getColumnIndex throws partway through the rows.
                if (cursor != null) {
                    cursor.close();
                }
            }
            JSONObject CatchLogRequestArray = new JSONObject();
            CatchLogRequestArray.put("CatchLogs", Json_CatchLog);
            sendCatchLog(CatchLogRequestArray);
            // The request is only queued at this point; row deletion happens later, in onResponse.
            return "CatchLog";
        } catch (Exception e) {
            Log.i(TAG, "doInBackground: " + e.getMessage());
            ErrorCode = "CE01";
            // The failure is stored as a new catch-log row, with the line number of the top stack
            // frame appended to the message.
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            return "";
        }
    }

    public void sendCatchLog(JSONObject jsonArray) {
        // Without a connection nothing is queued, and every row stays for the next run.
        if (!checkNetworkConnection()) {
            return;
        }
        String url = "http://203.0.113.10:2979/myschool_connect/common/catch_log.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonArray, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Rows are deleted only when both fields match; a missing key throws
                    // JSONException, which the catch below records as CE02.
                    if (response.getString("ErrorCode").equals("0000") && response.getString("ResponseStatusAndroid").equals("SERIAL_SENT_SUCCESSFULLY")) {
                        // The IDs arrive as one comma-separated string: "4,7,9" deletes rows 4, 7
                        // and 9. An empty string splits into a single empty ID.
                        for (String id : response.getString("SuccessfullSyncCatchLogIDs").split(",")) {
                            DbManager.getInstance(context).deleteCatchLogRow(id);
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "onResponse: " + e.getMessage());
                    ErrorCode = "CE02";
                    DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors are only logged, not stored, and the rows stay for a later
                // attempt.
                Log.i(TAG, "onErrorResponse: " + error.getMessage());
            }
        });
        // 5000 ms initial timeout, with Volley's default retry count and backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getmInstance(context).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Returns false both when there is no active connected network and when the lookup itself
     * throws.
     */
    public boolean checkNetworkConnection() {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnected());
        } catch (Exception e) {
            Log.i(TAG, "checkNetworkConnection: " + e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            return false;
        }
    }
}
