/*
 * Lets a guardian start a password reset by entering a phone number and a student number. Tapping
 * continue checks both fields locally and then, if a network is active, posts them to a server
 * endpoint while a non-cancelable progress dialog blocks input. On a STATUS_OK reply it stores the
 * returned activation code through DbManager and packs the returned student and guardian details
 * into an Intent for ValidateAcount. OnServiceFinish then closes the dialog, opens that screen and
 * finishes this one. Other replies show a message or only close the dialog. Each method catches
 * its own exceptions, records them with a code in the catch log and shows a warning dialog.
 */
package com.mibeto.it.myschool.ui.auth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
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
import com.mibeto.it.myschool.Comm;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.data.network.MySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgetPasswod extends AppCompatActivity implements View.OnClickListener, Comm, View.OnFocusChangeListener {
    Toolbar toolbar;
    TextView countinue;
    EditText gaurdian_phone, student_no;
    private static final int MY_PERMISSIONS_REQUEST_SEND_SMS = 0;
    /*-------------Connection-----------*/
    AlertDialog alertDialog;
    ProgressDialog progressDialog;
    Intent intent;
    /*-------------SharePrefs-----------*/
    private static final String PREF_NAME = "myschool";
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    int PRIVATE_MODE = 0;
    ScrollView scrollView;
    /**
     * phoneNo and var_code receive the guardian phone and activation code from a successful
     * lookup; zainAr and sudani both receive the first two characters of the typed phone for the
     * prefix check in ValidateUserInput.
     */
    String phoneNo, sudani, zainAr,var_code;

    /**
     * Static, so it is shared by every instance and holds the code of the most recent caught
     * failure; each catch block assigns its own code before logging it.
     */
    static String ErrorCode = "CE00";
    static final String TAG = "ForgetPassword";

    ImageView LogoImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_forget_passwod);
            /*-----------Object---------*/
            countinue = findViewById(R.id.countinue_btn);
            toolbar = findViewById(R.id.anim_toolbar);
            scrollView = findViewById(R.id.scrol);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            gaurdian_phone = findViewById(R.id.edit_gaurdian_phone);
            student_no = findViewById(R.id.edit_student_no);
            // Both fields share onFocusChange, which scrolls the form back near the top whenever
            // either of them gains focus.
            gaurdian_phone.setOnFocusChangeListener(this);
            // HideReturnsTransformationMethod shows the typed characters as plain text instead of
            // masking them.
            gaurdian_phone.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            student_no.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            student_no.setOnFocusChangeListener(this);
            // Stores "FPASS" as the account type in the ACCTYPE preferences as soon as the screen
            // opens, before any input is checked; the same value later travels in the Intent extra
            // TYPE.
            setTYPE("FPASS");

            LogoImage = findViewById(R.id.my_logo);

            // getLocal falls back to "ar" when no language has been saved, so only an explicit
            // "en" selects the English logo.
            if (getLocal().equals("en")) {
                LogoImage.setImageResource(R.drawable.myschool_logo_en);
            } else {
                LogoImage.setImageResource(R.drawable.tool_log_bar);
            }

            // Reads the raw text of both fields at click time and hands it to ValidateUserInput,
            // which does all the checking and the network call.
            countinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String phone = gaurdian_phone.getText().toString();
                        String std_no = student_no.getText().toString();
                        ValidateUserInput(phone,std_no);
                    } catch (Exception e) {
                        ErrorCode = "CE01";
                        Log.i(TAG, "onClick: " + e.getMessage());
                        // Appends the line number of the top stack frame so the catch log shows
                        // where the failure arose.
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(ForgetPasswod.this).ShowWaringDailog(ErrorCode);
                    }
                }
            });
        } catch (Exception e) {
            Log.i(TAG, "onCreate: " + e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(ForgetPasswod.this).ShowWaringDailog(ErrorCode);
        }
    }

    private String getLocal() {
        try {
            // Reads the saved language code from the Language preferences; "ar" is returned when
            // nothing has been stored, and null only if reading throws.
            SharedPreferences preferences = getSharedPreferences("Language", MODE_PRIVATE);
            String language = preferences.getString("My_Lang", "ar");
            return language;
        } catch (Exception ex) {
            Log.i(TAG, "getLocal: " + ex.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(ForgetPasswod.this).ShowWaringDailog(ErrorCode);

        }
        return null;
    }

    /**
     * Left empty: onCreate gives the continue button its own anonymous listener and does not
     * register this activity as a click listener.
     */
    @Override
    public void onClick(View view) {


    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (b) {
            try {
                // post queues the scroll on the UI thread so it runs after the current focus
                // handling finishes; y = 10 keeps the form close to its top.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, 10);
                    }
                });
            } catch (Exception e) {
                Log.i(TAG, "onFocusChange: " + e.getMessage());
                ErrorCode = "CE04";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(ForgetPasswod.this).ShowWaringDailog(ErrorCode);
            }
        }
    }

    /**
     * True only when an active network exists and reports itself connected; with no active network
     * getActiveNetworkInfo returns null and the result is false, as it is when an exception is
     * caught.
     */
    public boolean checkNetworkConnection() {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnected());
        } catch (Exception e) {
            Log.i(TAG, "checkNetworkConnection: " + e.getMessage());
            ErrorCode = "CE05";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(ForgetPasswod.this).ShowWaringDailog(ErrorCode);
        }
        return false;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: phone empty, phone shorter than
     * 10, phone prefix, student number empty, student number shorter than 6, then network. Only
     * when all pass is the request sent; each failure marks its field with an error, and the
     * empty-field cases also move focus to that field.
     */
    private void ValidateUserInput(String phone, final String stdudent_no) {
        try {
            // The prefix is read only for non-empty input, since substring(0, 2) needs at least
            // two characters.
            if (!phone.equals("")) {
                zainAr = phone.substring(0, 2).trim();
                sudani = phone.substring(0, 2).trim();
                Log.i("LOO", zainAr + "****" + sudani + "****"+phone);

            }
            if (phone.equals("")) {
                gaurdian_phone.setError(getString(R.string.E_Gad_Phone));
                gaurdian_phone.requestFocus();

            } else if (phone.length() < 10) {

                gaurdian_phone.setError(getString(R.string.Gard_Phone_No_Corr));
            } else if (!zainAr.equals("09") && !sudani.equals("01")) {
                gaurdian_phone.setError(getString(R.string.Gard_Phone_No_Corr));

            } else

                if (stdudent_no.equals("")) {
                student_no.setError(getString(R.string.enter_std_no));
                student_no.requestFocus();

            } else if (stdudent_no.length() < 6) {
                student_no.setError(getString(R.string.std_no_not_corr));

            } else if (checkNetworkConnection()) {
                // Not cancelable, so the user stays in the wait state until a listener below
                // dismisses it; every response path, including empty bodies, errors and caught
                // exceptions, does so.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.p_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Volley delivers onResponse and onErrorResponse on the main thread, which is why
                // they can show dialogs and start activities directly.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10:2979/myschool_connect/guardians/app-CheckAcount.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.e("status", response);
                                // An empty body skips parsing and only closes the progress dialog.
                                if (response.length()>0){
                                try {
                                    JSONObject jsonObject = new JSONObject(response);

                                    String status = jsonObject.getString("status");
                                    // ServerResponse is read before the status is compared, so any
                                    // reply lacking that object throws into the catch below even
                                    // when its status is not STATUS_OK.
                                    JSONObject jsonObject1 = jsonObject.getJSONObject("ServerResponse");
                                    Log.e("json", jsonObject1.toString());
                                    Log.e("status", status);
                                    if (status.equals("STATUS_OK")) {
                                        // Each of these keys must be present in ServerResponse; a
                                        // single missing key throws, the catch runs and no
                                        // navigation happens.
                                        String std_id = jsonObject1.getString("StdID");
                                        String studentNo = jsonObject1.getString("StdNo");
                                        String studentName = jsonObject1.getString("StudentName");
                                        String suspended = jsonObject1.getString("Suspended");
                                        String orgID = jsonObject1.getString("org_ID");
                                        String className = jsonObject1.getString("ClassName");
                                        String subClassName = jsonObject1.getString("SubClassName");
                                        String gaurdianName = jsonObject1.getString("GaurdianName");
                                        String gaurdianPhone = jsonObject1.getString("GaurdianPhone");
                                        String activatioCode = jsonObject1.getString("Activation_code");
                                        String RegID = jsonObject1.getString("RegID");
                                        String DbName = jsonObject1.getString("DbName");
                                        String GaurdianID = jsonObject1.getString("GaurdianID");
                                        Log.e("GaurdianID", GaurdianID);
                                        phoneNo = gaurdianPhone;
                                        var_code = activatioCode;

                                        // Two DbManager updateAccount overloads are called in
                                        // turn, first with the activation code and then with 0.
                                        DbManager.getInstance(getBaseContext()).updateAccount(activatioCode);
                                        DbManager.getInstance(getBaseContext()).updateAccount(0);
                                        // Kept in a field so OnServiceFinish, which takes no
                                        // arguments, can start it.
                                        intent = new Intent(ForgetPasswod.this, ValidateAcount.class);
                                        intent.putExtra("Activation_code", activatioCode);
                                        intent.putExtra("std_id", std_id);
                                        intent.putExtra("StdNo", studentNo);
                                        intent.putExtra("StudentName", studentName);
                                        intent.putExtra("GaurdianName", gaurdianName);
                                        intent.putExtra("GaurdianPhone", gaurdianPhone);
                                        intent.putExtra("org_ID", orgID);
                                        intent.putExtra("Suspended", suspended);
                                        intent.putExtra("RegID", RegID);
                                        intent.putExtra("DbName", DbName);
                                        // Carries "FPASS", the same value setTYPE stored in
                                        // preferences during onCreate.
                                        intent.putExtra("TYPE", "FPASS");
                                        Log.i("STDNO", studentNo);
                                        OnServiceFinish();

                                    } else if (status.equals("STATUS_NOT_FOUND")) {
                                        progressDialog.dismiss();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswod.this);
                                        builder.setMessage(getString(R.string.no_st_error));
                                        builder.setPositiveButton(R.string.agree_btn, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.create().show();

                                    } else if (status.equals("STATUS_NOT_SUP")) {
                                        progressDialog.dismiss();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswod.this);
                                        builder.setMessage(getString(R.string.no_st_error));
                                        builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        });
                                        builder.create().show();

                                    } else {
                                        // Any other status closes the dialog without showing the
                                        // user a message.
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    ErrorCode = "CE05";
                                    Log.i(TAG, "onResponse: " + e.getMessage());
                                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                    AppConst.getInstance(ForgetPasswod.this).ShowWaringDailog(ErrorCode);
                                    progressDialog.dismiss();
                                    e.printStackTrace();

                                }
                            }else
                                    progressDialog.dismiss();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // Volley routes timeouts, connection failures and non-2xx replies here
                            // alike, so all of them get one generic network message.
                            progressDialog.dismiss();
                            Toast.makeText(ForgetPasswod.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {
                            ErrorCode = "CE06";
                            Log.i(TAG, "onErrorResponse: " + e.getMessage());
                            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                            AppConst.getInstance(ForgetPasswod.this).ShowWaringDailog(ErrorCode);
                        }
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        // Sends characters 1 through 9 of the phone, dropping its first character:
                        // "0912345678" becomes "912345678". Validation has already ensured at
                        // least 10 characters, so the range fits, and anything past the tenth
                        // character is not sent.
                        params.put("phone_no", phone.substring(1, 10));
                        params.put("std_no", stdudent_no);
                        return params;
                    }
                };
                // Each attempt waits up to 100000 ms (100 seconds), with Volley's default retry
                // count and backoff multiplier.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // Adds the request to the shared request queue and returns at once; the listeners
                // above run when it completes.
                MySingleton.getmInstance(this).addToRequestQueue(stringRequest);
            } else {
                Toast.makeText(this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.i(TAG, "ValidateUserInput: " + e.getMessage());
            ErrorCode = "CE07";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(ForgetPasswod.this).ShowWaringDailog(ErrorCode);
        }
    }

    @Override
    public void OnServiceFinish() {
        try {
            progressDialog.dismiss();
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Log.i(TAG, "OnServiceFinish: " + e.getMessage());
            ErrorCode = "CE08";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(ForgetPasswod.this).ShowWaringDailog(ErrorCode);
        }
    }

    private void setTYPE(String type) {
        try {
            // apply() writes the preference asynchronously, so this call does not wait for the
            // disk write.
            SharedPreferences sharedPreferences = getSharedPreferences("ACCTYPE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("TYPE", type);
            editor.apply();
        } catch (Exception ex) {
            Log.i(TAG, "setTYPE: " + ex.getMessage());
            ErrorCode = "CE09";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(ForgetPasswod.this).ShowWaringDailog(ErrorCode);
        }
    }
}
