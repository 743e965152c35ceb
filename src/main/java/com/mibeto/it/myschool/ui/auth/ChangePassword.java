/*
 * Lets a signed-in guardian change their password. onCreate reads the local account row and the
 * distinct database names of the guardian's students from DbManager. ValidateData checks the three
 * fields and compares the typed old password, hashed by encryptMd5, against the stored hash. It
 * then sends one Volley POST per database name through ChangePass. The request marked as last
 * decides whether the success view or a no-subscriber dialog appears, using the shared counter Num
 * of accepted replies. onCreate must run first because PASSWORD, GaurdianPhone and DbName are read
 * by the later steps.
 */
package com.mibeto.it.myschool.ui.auth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.data.network.MySingleton;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends AppCompatActivity implements View.OnClickListener {
    static final String TAG = "ChangePassword";
    /**
     * Static, so it is shared by every instance of this activity. Each catch block overwrites it
     * before logging, so it holds the code of the most recent failure.
     */
    static String ErrorCode = "CE00";
    ImageView LogoImage;
    TextView Update_btn;
    Toolbar toolbar;
    View option_success;
    EditText Old_pass, New_pass, New_pass_again;
    ProgressDialog progressDialog;
    /**
     * PASSWORD holds the lowercase hex MD5 hash of the current password, as read from the local
     * account row. It is replaced by the new hash after a round succeeds.
     */
    String PASSWORD, GaurdianName, GaurdianPhone;
    int acount_id, StudentSusppended;
    SharedPreferences pref, pref_App;
    SharedPreferences.Editor editor, editor_App;
    /**
     * Distinct database names taken from the student rows. Each entry gets its own change request,
     * in list order.
     */
    ArrayList<String> DbName = new ArrayList<String>();
    /**
     * Counts the "0000" replies received in the current round. ValidateData resets it to 0 before
     * sending requests.
     */
    int Num = 0;
    int PRIVATE_MODE = 0;
    /**
     * Both preference names share the same value, so both refer to the same preferences file.
     */
    private static final String PREF_NAME = "MySchoolapp";
    private static final String PREF_NAME_App = "MySchoolapp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_change_password);
            toolbar = findViewById(R.id.anim_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            LogoImage = findViewById(R.id.my_logo);
            // getLocal falls back to "ar" when no language is saved. Any value other than "en"
            // shows the second logo.
            if (getLocal().equals("en")) {
                LogoImage.setImageResource(R.drawable.myschool_logo_en);
            } else {
                LogoImage.setImageResource(R.drawable.tool_log_bar);
            }

            //get reference from xml
            Old_pass = (EditText) findViewById(R.id.old_pass);
            New_pass = (EditText) findViewById(R.id.new_pass);
            New_pass_again = (EditText) findViewById(R.id.new_pass_again);

            Update_btn = (TextView) findViewById(R.id.update_btn);
            option_success = findViewById(R.id.option_success);

            //add listener to textView
            Update_btn.setOnClickListener(this);

            // Only the first account row is read. If the cursor is null or empty, the fields keep
            // their defaults: null strings and 0 ints.
            Cursor cursor_account = DbManager.getInstance(getApplicationContext()).getAccount();
            if (cursor_account != null && cursor_account.getCount() > 0) {
                cursor_account.moveToFirst();
                acount_id = cursor_account.getInt(cursor_account.getColumnIndex("acount_id"));
                GaurdianName = cursor_account.getString(cursor_account.getColumnIndex("acount_name"));
                GaurdianPhone = cursor_account.getString(cursor_account.getColumnIndex("phone"));
                StudentSusppended = cursor_account.getInt(cursor_account.getColumnIndex("suspended"));
                PASSWORD = cursor_account.getString(cursor_account.getColumnIndex("password"));
            }
            if (cursor_account != null) {
                cursor_account.close();
            }

            Cursor c = DbManager.getInstance(getApplicationContext()).getStudents();
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                // The contains check adds each database name once. For example, student rows with
                // names A, B, A give the list [A, B], so two requests are sent.
                do {
                    if (!DbName.contains(c.getString(c.getColumnIndex("DbName")))) {
                        DbName.add(c.getString(c.getColumnIndex("DbName")));
                    }
                } while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }

        } catch (Exception e) {
            Log.i(TAG, "onCreate: " + e.getMessage());
            ErrorCode = "CE01";
            // The logged text appends the line number of the exception's top stack frame to its
            // message.
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (v == Update_btn) {
                // The success view is hidden first so a previous success does not stay visible
                // during a new attempt.
                option_success.setVisibility(View.INVISIBLE);
                ValidateData();
            }
        } catch (Exception e) {
            Log.i(TAG, "onClick: " + e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    //get local language
    private String getLocal() {
        try {
            SharedPreferences prefs = getSharedPreferences("Language", MODE_PRIVATE);
            return prefs.getString("My_Lang", "ar");
        } catch (Exception e) {
            Log.i(TAG, "getLocal: " + e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            return null;
        }
    }

    //validate data
    public void ValidateData() {
        try {
            // Checks run in order, and only the first failing check sets an error. Every field
            // must be non-empty and at least 4 characters. For example, new "abcd" and again
            // "abce" pass the length checks but fail the match check, which sets the error on the
            // confirmation field.
            if (Old_pass.getText().toString().isEmpty()) {
                Old_pass.setError(getBaseContext().getResources().getString(R.string.cust_oldpass_mess));
            } else if (Old_pass.getText().toString().length() < 4) {
                Old_pass.setError(getBaseContext().getResources().getString(R.string.cust_oldpass_short_mess));
            } else if (New_pass.getText().toString().isEmpty()) {
                New_pass.setError(getBaseContext().getResources().getString(R.string.cust_newpass_mess));
            } else if (New_pass.getText().toString().length() < 4) {
                New_pass.setError(getBaseContext().getResources().getString(R.string.cust_newpass_short_mess));
            } else if (New_pass_again.getText().toString().isEmpty()) {
                New_pass_again.setError(getBaseContext().getResources().getString(R.string.cust_newpass_again));
            } else if (New_pass_again.getText().toString().length() < 4) {
                New_pass_again.setError(getBaseContext().getResources().getString(R.string.cust_newpass_short_mess));
            } else if (!New_pass.getText().toString().equals(New_pass_again.getText().toString())) {
                New_pass_again.setError(getBaseContext().getResources().getString(R.string.cust_newpass_match));
            } else if (!encryptMd5(Old_pass.getText().toString()).equals(PASSWORD)) {
                Old_pass.setError(getBaseContext().getResources().getString(R.string.old_pass_err));
            } else {
                if (checkNetworkConnection()) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getBaseContext().getResources().getString(R.string.p_wait)); // Setting Message
                    // Not cancelable, so the user cannot dismiss it while requests are pending.
                    // The response and error handlers dismiss it.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    Num = 0;
                    for (int i = 0; i < DbName.size(); i++) {
                        // Only the last index is flagged true. With three names, requests 0 and 1
                        // get false and request 2 gets true. Requests are queued in this order,
                        // but their replies arrive asynchronously.
                        if (i == DbName.size() - 1) {
                            ChangePass(DbName.get(i), true);
                        } else {
                            ChangePass(DbName.get(i), false);
                        }
                    }
                } else {
                    Toast.makeText(this, "لايوجد إتصال بالانترنت", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "ValidateData: " + e.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    //hash password using MD5
    public String encryptMd5(String password) {
        try {
            // Digests the bytes of the string in the platform default charset and renders the
            // 16-byte result as 32 lowercase hex characters.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(password.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps the signed byte to 0–255, so -1 becomes "ff" rather than
                // "ffffffff". A value of 10 gives "a", which the loop pads to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (Exception e) {
            try {
                e.printStackTrace();
                // When hashing fails, the method prints the stack trace and returns an empty
                // string instead of a hash.
                return "";
            } catch (Exception e2) {
                Log.i(TAG, "encryptMd5: " + e2.getMessage());
                ErrorCode = "CE06";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e2.getMessage() + " Line : " + e2.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
                return null;
            }
        }
    }

    //change pass request
    private void ChangePass(final String Db_Nmae, final boolean success) {
        try {
            if (checkNetworkConnection()) {
                // The texts are captured when the request is built. Later edits, or ClearInput
                // running after another reply, do not change what getParams sends.
                final String oldPassText = Old_pass.getText().toString();
                final String newPassText = New_pass.getText().toString();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10:2979/myschool_connect/guardians/app-changePassword.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("status", response);
                        JSONObject jsonRootObject = null;
                        try {
                            // Status: 0000 (Success), 0001 (no matching subscriber)
                            jsonRootObject = new JSONObject(response);
                            String status = jsonRootObject.getString("status");
                            Log.e("status", status);
                            if (status.equals("0000")) {
                                // Reading ServerResponse.UserPassword throws JSONException if
                                // either key is missing, which sends control to the CE07 handler.
                                // The value read is not used.
                                jsonRootObject.getJSONObject("ServerResponse").getString("UserPassword");

                                // Account row 1 gets the new hash on every accepted reply, not
                                // only on the last request's reply.
                                DbManager.getInstance(getApplicationContext()).UpdateAccountInfo(1,
                                        encryptMd5(newPassText));
                                Num += 1;
                                // Only the request flagged last closes the round. It stores the
                                // new hash in PASSWORD, clears the fields, dismisses the dialog
                                // and shows the success view.
                                if (success) {
                                    PASSWORD = encryptMd5(newPassText);
                                    ClearInput();
                                    progressDialog.dismiss();
                                    option_success.setVisibility(View.VISIBLE);
                                }

                            }else if (status.equals("0001")){
                                if(success){
                                    // A "0001" reply to the last request shows the no-subscriber
                                    // dialog only if no "0000" has been counted yet. Otherwise the
                                    // round counts as a success. Example: with two databases, the
                                    // first replies "0000" (Num becomes 1) and the last replies
                                    // "0001", so the success view appears. The outcome depends on
                                    // which replies arrive first.
                                    if(Num == 0){
                                        progressDialog.dismiss();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ChangePassword.this);
                                        builder.setMessage("لايوجد مشترك بهذه البيانات ");
                                        builder.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.create().show();
                                    } else {
                                        PASSWORD = encryptMd5(newPassText);
                                        ClearInput();
                                        progressDialog.dismiss();
                                        option_success.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            // Any unparseable reply dismisses the progress dialog, whichever
                            // request it belongs to.
                            progressDialog.dismiss();
                            e.printStackTrace();
                            ErrorCode = "CE07";
                            Log.i(TAG, "onResponse: " + e.getMessage());
                            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                            AppConst.getInstance(ChangePassword.this).ShowWaringDailog(ErrorCode);
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // The null and isShowing checks allow for the dialog having already been
                        // dismissed by another request's handler.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        ErrorCode = "CE08";
                        Log.i(TAG, "onErrorResponse:  " + error.getMessage());
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, error.getMessage());
                        AppConst.getInstance(ChangePassword.this).ShowWaringDailog(ErrorCode);
                        Toast.makeText(ChangePassword.this, "CONNECTION  Error ", Toast.LENGTH_SHORT).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        // Volley calls getParams to build the form body. The passwords are trimmed
                        // here, while validation and the local hashing use the untrimmed text.
                        Log.i("GaurdianPhone", GaurdianPhone);
                        Map<String, String> MyData = new HashMap<String, String>();
                        MyData.put("old_pass", String.valueOf(oldPassText.trim()));
                        MyData.put("pass_new", String.valueOf(newPassText.trim()));
                        MyData.put("phone_no", GaurdianPhone);
                        MyData.put("DbName", Db_Nmae);
                        return MyData;
                    }
                };
                // Sets a 1000 ms initial timeout, one retry and a backoff multiplier of 1.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000,
                        1,
                        1));
                // All requests go through the app-wide queue held by MySingleton.
                MySingleton.getmInstance(ChangePassword.this).addToRequestQueue(stringRequest);
            } else {
                // The network is checked again for each request. When it is lost, this dismisses
                // the round's dialog if it is showing and shows a toast.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                Toast.makeText(this, "NO NETWORK CONNECTION ", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.i(TAG, "ChangePass: " + e.getMessage());
            ErrorCode = "CE09";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    //clear input fields
    public void ClearInput() {
        try {
            Old_pass.setText("");
            New_pass.setText("");
            New_pass_again.setText("");
        } catch (Exception e) {
            Log.i(TAG, "ClearInput: " + e.getMessage());
            ErrorCode = "CE010";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    //check Internet connection
    public boolean checkNetworkConnection() {
        try {
            ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no active network, so the result is
            // true only for an active network that is connected.
            return (netInfo != null && netInfo.isConnected());
        } catch (Exception e) {
            Log.i(TAG, "checkNetworkConnection: " + e.getMessage());
            ErrorCode = "CE011";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            return false;
        }
    }

    //date_time
    private long getCurrentTimeStamp() {
        // Milliseconds since the Unix epoch. onPause stores this value as a string.
        return System.currentTimeMillis();
    }

    @Override
    protected void onRestart() {
        try {
            LastLogin lastLogin = new LastLogin(this);
            // When CheckLastLogin returns true, the stored is_login flag is cleared and the Login
            // screen opens in a fresh task. FLAG_ACTIVITY_CLEAR_TASK removes this activity and the
            // rest of the back stack.
            if (lastLogin.CheckLastLogin()) {
                pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                editor = pref.edit();
                editor.putBoolean("is_login", false);
                editor.apply();
                Intent login_form = new Intent(this, Login.class);
                login_form.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(login_form);
            }
        } catch (Exception e) {
            Log.i(TAG, "onRestart: " + e.getMessage());
            ErrorCode = "CE012";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
        // super.onRestart runs after the check, whether or not the Login screen was started.
        super.onRestart();
    }

    @Override
    protected void onPause() {
        try {
            // Each time the activity is paused, the current timestamp is written as the login date
            // of account row 1.
            DbManager.getInstance(getApplicationContext()).updateAccountLoginDate(1, String.valueOf(getCurrentTimeStamp()));
        } catch (Exception e) {
            Log.i(TAG, "onPause: " + e.getMessage());
            ErrorCode = "CE013";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
        super.onPause();
    }
}
