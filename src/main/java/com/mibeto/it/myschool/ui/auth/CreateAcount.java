/*
 * Collects a guardian phone number and a student number, checks them locally, then posts them with
 * Volley and, when the server reports a match, stores the returned account and student rows
 * through DbManager, queues a background student-data download and opens ValidateAcount. onCreate
 * binds the views and listeners and stores the account type, and onStart reads the saved language
 * to choose the logo and the language-toggle label. The continue button calls ValidateUserInput,
 * whose response listener fills the shared intent field that OnServiceFinish then launches. The
 * language dialog saves the chosen locale to preferences and recreates the activity, so onStart
 * runs again with the new value. Each method of the class catches its own exceptions, records a CE
 * code with the message in DbManager's catch log, and shows a warning dialog with that code.
 */
package com.mibeto.it.myschool.ui.auth;

import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.method.HideReturnsTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
import com.mibeto.it.myschool.MyJobServiceExecuter;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Services.DownloadStudentData;
import com.mibeto.it.myschool.Services.MyJobSchedulerStudentUpdate;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.Util.PUtil;
import com.mibeto.it.myschool.data.network.MySingleton;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Student Account Information
 * phone no, student no, activation code
 * check the validation , and then insert data for local database
 * fetch data from server
 * */
public class CreateAcount extends AppCompatActivity implements View.OnClickListener, Comm, View.OnFocusChangeListener {

    static final String TAG = "CreateAccount";
    /**
     * Static, so one value is shared by all instances; each catch block overwrites it with its own
     * code just before handing it to insertCatchLog and ShowWaringDailog, so it reflects only the
     * latest failure.
     */
    static String ErrorCode = "CE00";
    /**
     * Created in ValidateUserInput just before the request is queued; the response paths, the
     * error listener and OnServiceFinish all dismiss it, so they depend on the request having been
     * sent first.
     */
    ProgressDialog progressDialog;
    SharedPreferences pref;
    int PRIVATE_MODE = 0;
    /**
     * Filled from the GaurdianPhone and Activation_code fields of a successful server response.
     */
    String phoneNo, var_code;
    TextView USER_GUIDE, TERMS_CONDITION, show_terms;
    EditText gaurdian_phone, student_no;
    /**
     * Holds whichever of the language, user-guide or terms dialogs was created last; the close
     * handlers in those dialogs dismiss through this field.
     */
    AlertDialog alertDialog;
    CheckBox agree_checkbox;
    SharedPreferences.Editor editor;
    Toolbar toolbar;
    TextView countinue, Lang;
    ImageView LogoImage;
    /**
     * Built in the response listener with the student details as extras and read by
     * OnServiceFinish, which therefore must run after the listener has assigned it.
     */
    Intent intent;
    /**
     * Both hold the first two characters of the entered phone number, trimmed; ValidateUserInput
     * compares them with "09" and "01".
     */
    String sudani, zainAr;
    private PUtil pUtil;
    /**
     * Language code read by getLocal in onStart; the dialog methods use it to pick the logo, so
     * they rely on onStart having run.
     */
    String ln;
    ScrollView scrollView;

    private final static String REG_TOKEN = "REG_TOKEN";
    private final static String PREF_NAME = "myschool";
    private final static int MY_PERMISSIONS_REQUEST_SEND_SMS = 0;
/*
**
*** Background Service Variables
**/
private MyJobServiceExecuter myJobServiceExecuter;
    private JobInfo jobInfo;
    private JobScheduler jobScheduler;
    /**
     * Fixed id for the student update job; scheduling again with the same id replaces a pending
     * job with that id instead of adding a second one.
     */
    private final static int JOB_ID = 1012;

    /**
     * Runs each time the activity becomes visible, including after recreate(), so the logo and the
     * toggle label follow the language stored by setLocal. When the stored code is "en" the
     * English logo is shown and the label is set in Arabic script; any other value shows the other
     * logo and the English label. The view updates need the views bound in onCreate.
     */
    @Override
    protected void onStart() {
        try {
            ln = getLocal();
            if (ln.equals("en")) {
                Lang.setText("تغيير اللغة");
                LogoImage.setImageResource(R.drawable.myschool_logo_en);
            } else {
                Lang.setText("Change Language");
                LogoImage.setImageResource(R.drawable.tool_log_bar);
            }
            super.onStart();
        } catch (Exception e) {
            Log.i(TAG, "onStart: " + e.getMessage());
            ErrorCode = "CE01";
            // Each catch block in this class follows this pattern: the message plus the line
            // number of the top stack frame goes to the local catch log under TAG and the current
            // code, then a warning dialog shows that code.
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(CreateAcount.this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Binds the views, attaches listeners and records the account type before any input is
     * possible. The activity itself handles clicks on the guide and terms views and focus on both
     * edit fields; the language label and the continue button get their own listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_create_acount);
            countinue = (TextView) findViewById(R.id.countinue_btn);
            toolbar = (Toolbar) findViewById(R.id.anim_toolbar);
            USER_GUIDE = (TextView) findViewById(R.id.user_guide);
            TERMS_CONDITION = (TextView) findViewById(R.id.terms_conditions);
            scrollView = findViewById(R.id.scrol);
            show_terms = (TextView) findViewById(R.id.show_terms);
            Lang = findViewById(R.id.Lang);
            // PUtil is created here because the response listener later saves the org and entity
            // ids through it.
            pUtil = new PUtil(getBaseContext());
            Log.i("Create Account ", "onCreate: test");
            setSupportActionBar(toolbar);
            LogoImage = (ImageView) findViewById(R.id.my_logo);
            Lang.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Show_DialogLang();
                }
            });
            // setSupportActionBar above makes the toolbar the bar this call edits; the title is
            // blanked so only the layout's own content shows.
            getSupportActionBar().setTitle("");
            gaurdian_phone = (EditText) findViewById(R.id.edit_gaurdian_phone);
            // HideReturnsTransformationMethod shows the typed characters as plain text, so the
            // numbers stay visible while typed.
            gaurdian_phone.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            student_no = (EditText) findViewById(R.id.edit_student_no);
            student_no.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            agree_checkbox = (CheckBox) findViewById(R.id.agree_checkbox);
            USER_GUIDE.setOnClickListener(this);
            TERMS_CONDITION.setOnClickListener(this);
            gaurdian_phone.setOnFocusChangeListener(this);
            student_no.setOnFocusChangeListener(this);
            show_terms.setOnClickListener(this);
            // Stores "NEW" under TYPE in the ACCTYPE preferences; the same value is also sent as
            // the TYPE extra to ValidateAcount.
            setTYPE("NEW");
            countinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The raw text is passed untrimmed; ValidateUserInput applies all checks
                        // and sends the request only if they pass.
                        String gaurdian_Mobile = gaurdian_phone.getText().toString();
                        String std_no = student_no.getText().toString();
                        ValidateUserInput(gaurdian_Mobile, std_no);
                    } catch (Exception e) {
                        Log.i(TAG, "onClick: " + e.getMessage());
                        ErrorCode = "CE02";
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(CreateAcount.this).ShowWaringDailog(ErrorCode);
                    }
                }
            });

        } catch (Exception e) {
            Log.i(TAG, "onCreate: " + e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(CreateAcount.this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Returns the stored language code, or "ar" when none has been saved yet; null comes back only
     * if reading the preferences throws.
     */
    private String getLocal() {
        try {
            SharedPreferences prefs = getSharedPreferences("Language", MODE_PRIVATE);
            return prefs.getString("My_Lang", "ar");
        } catch (Exception e) {
            ErrorCode = "CE04";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(CreateAcount.this).ShowWaringDailog(ErrorCode);
            Log.i(TAG, "getLocal: " + e.getMessage());
        }
        return null;
    }

    /**
     * Builds a dialog with Arabic and English rows whose radio buttons start from the current ln.
     * Tapping a row checks its button, stores and applies the language, then recreates the
     * activity so every view reloads in the new locale. The row handlers dismiss through the
     * alertDialog field, which is assigned further down before show(), so it is set by the time a
     * row can be tapped.
     */
    private void Show_DialogLang() {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            final View dialogView = inflater.inflate(R.layout.lang, null);
            LinearLayout ARbtn = (LinearLayout) dialogView.findViewById(R.id.arabic_lang);
            LinearLayout ENbtn = (LinearLayout) dialogView.findViewById(R.id.english_lang);
            final RadioButton
                    ArRadioButton = (RadioButton) dialogView.findViewById(R.id.arabic_radio_button);
            final RadioButton EnRadioButton = (RadioButton) dialogView.findViewById(R.id.english_radio_button);
            ImageView lim = (ImageView) dialogView.findViewById(R.id.Logo);
            if (ln.equals("en"))
                lim.setImageResource(R.drawable.myschool_logo_en);
            else
                lim.setImageResource(R.drawable.tool_log_bar);
            // If ln is neither "ar" nor "en", neither radio button starts checked.
            if (ln.equals("ar"))
                ArRadioButton.setChecked(true);
            else if (ln.equals("en"))
                EnRadioButton.setChecked(true);
            ARbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        EnRadioButton.setChecked(false);
                        ArRadioButton.setChecked(true);
                        // setLocal saves the choice before recreate(), so the new instance's
                        // onStart reads "ar" from preferences.
                        setLocal("ar");
                        // LoadLocal reads the value just written and applies it again through
                        // setLocal.
                        LoadLocal();
                        recreate();
                        alertDialog.dismiss();
                    } catch (Exception e) {
                        ErrorCode = "CE05";
                        Log.i(TAG, "onClick: " + e.getMessage());
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(CreateAcount.this).ShowWaringDailog(ErrorCode);
                    }
                }
            });
            ENbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ArRadioButton.setChecked(false);
                        EnRadioButton.setChecked(true);
                        setLocal("en");
                        LoadLocal();
                        recreate();
                        alertDialog.dismiss();
                    } catch (Exception e) {
                        Log.i(TAG, "onClick:  " + e.getMessage());
                        ErrorCode = " CE06";
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(CreateAcount.this).ShowWaringDailog(ErrorCode);
                    }
                }
            });
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            // The positive button only closes the dialog; the language stays as it was.
            dialogBuilder.setPositiveButton(getString(R.string.close_app), (dialog, whichButton) -> {
                dialog.dismiss();
            });
            dialogBuilder.setView(dialogView);
            alertDialog = dialogBuilder.create();
            alertDialog.show();
            // Stretches the dialog to full screen width after it is shown; its height follows the
            // content.
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            ErrorCode = "CE07";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(CreateAcount.this).ShowWaringDailog(ErrorCode);
            Log.i(TAG, "Show_DialogLang: " + e.getMessage());
        }
    }

    /**
     * Sets the process default locale and pushes a Configuration with that locale into the base
     * context's resources, then saves the code under My_Lang in the Language preferences. Views
     * that are already inflated keep their text, which is why the callers recreate the activity
     * afterwards. Example: setLocal("en") makes later string lookups resolve English resources and
     * makes getLocal return "en".
     */
    private void setLocal(String lang) {
        try {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources()
                    .updateConfiguration(config,
                            getBaseContext().getResources()
                                    .getDisplayMetrics());
            SharedPreferences.Editor editor = getSharedPreferences("Language", MODE_PRIVATE).edit();
            editor.putString("My_Lang", lang);
            // apply() writes to disk in the background, but the in-memory preferences hold the new
            // value at once, so a read right after sees it.
            editor.apply();
        } catch (Exception e) {
            Log.i(TAG, "setLocal: " + e.getMessage());
            ErrorCode = "CE08";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(CreateAcount.this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Reapplies the stored language, defaulting to "ar", by passing it to setLocal, which also
     * writes the same value back.
     */
    private void LoadLocal() {
        try {
            SharedPreferences prefs = getSharedPreferences("Language", MODE_PRIVATE);
            String language = prefs.getString("My_Lang", "ar");
            setLocal(language);
        } catch (Exception e) {
            Log.i(TAG, "LoadLocal: " + e.getMessage());
            ErrorCode = "CE09";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(CreateAcount.this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Registered on both edit fields. When either gains focus, a scroll to y = 10 is posted to the
     * scroll view's queue so it runs after the current focus and layout pass rather than during
     * it; losing focus only logs.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        try {
            if (hasFocus) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, 10);
                    }
                });
            } else {
                Log.i(TAG, "onFocusChange: ");
            }
        } catch (Exception e) {
            Log.i(TAG, "onFocusChange: " + e.getMessage());
            ErrorCode = "CE010";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(CreateAcount.this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * True only when an active network exists and reports connected; a null NetworkInfo, meaning
     * no active network, gives false. It checks local connectivity only, not whether the server
     * answers, so the request can still fail and reach the error listener.
     */
    public boolean checkNetworkConnection() {
        try {
            ConnectivityManager cm = (ConnectivityManager) this
                    .getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected();
        } catch (Exception e) {
            Log.i(TAG, "checkNetworkConnection:  " + e.getMessage());
            ErrorCode = "CE07";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(CreateAcount.this).ShowWaringDailog(ErrorCode);
        }
        return false;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty phone, phone shorter than
     * 10 characters, phone not starting with "09" or "01", empty student number, student number
     * shorter than 6, terms box unchecked, no network. A POST is sent only when all of them pass,
     * and the rest of the flow happens in the response listener. Example: "0912345678" with
     * "123456" passes, while "0912345678" with "12345" stops at the length check with
     * std_no_not_corr.
     */
    private void ValidateUserInput(final String phone_no, final String stdudent_no) {
        try {
            // The prefix is captured only when there are at least two characters. It is read only
            // in the third check, which is reached only after the length-10 check has passed, so
            // both fields are set by then.
            if (phone_no.length() >= 2) {
                zainAr = phone_no.substring(0, 2).trim();
                sudani = phone_no.substring(0, 2).trim();
            }
            if (phone_no.equals("")) {
                gaurdian_phone.setError(getString(R.string.E_Gad_Phone));
                gaurdian_phone.requestFocus();
            } else if (phone_no.length() < 10) {
                gaurdian_phone.setError("");
            } else if (!zainAr.equals("09") && !sudani.equals("01")) {
                gaurdian_phone.setError(getString(R.string.Gard_Phone_No_Corr));
            } else if (stdudent_no.equals("")) {
                student_no.setError(getString(R.string.enter_std_no));
                student_no.requestFocus();
            } else if (stdudent_no.length() < 6) {
                student_no.setError(getString(R.string.std_no_not_corr));
            } else {
                if (agree_checkbox.isChecked()) {
                    if (checkNetworkConnection()) {
                        // The dialog is not cancelable, so it stays until a response, an error or
                        // OnServiceFinish dismisses it.
                        progressDialog = new ProgressDialog(CreateAcount.this);
                        progressDialog.setMessage(getString(R.string.please_wait));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                                "http://203.0.113.10:2979/myschool_connect/guardians/app-CheckAcount.php", new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // An empty body skips parsing and shows the numbered error (1)
                                // toast.
                                if (response.length() > 0) {
                                    //Json
                                    try {
                                        Log.i("CreateAcc" , "Response length: " + response.length());
                                        // ServerResponse and Suggests_Types are read before status
                                        // is compared, so every response, including not-found
                                        // ones, must carry both; a missing key or a body that is
                                        // not a JSON object throws JSONException and lands in the
                                        // catch below with error (2).
                                        JSONObject jsonObject = new JSONObject(response);
                                        String status = jsonObject.getString("status");
                                        JSONObject serverResponse = jsonObject.getJSONObject("ServerResponse");
                                        JSONArray suggestTypes = jsonObject.getJSONArray("Suggests_Types");
                                        // Suggestion types are stored before the status is
                                        // examined, so they are written for every parsed response
                                        // whatever its status. A row whose id or suspended flag is
                                        // not an integer is skipped by the inner catch, and the
                                        // loop continues.
                                        for (int i = 0; i < suggestTypes.length(); i++) {
                                            JSONObject types_json_object = suggestTypes.getJSONObject(i);
                                            String SuggestTypeName = types_json_object.getString("SuggestTypeName");
                                            String SuggestTypeID = types_json_object.getString("SuggestTypeID");
                                            String SuggestTypeSuspended = types_json_object.getString("Suspended");
                                            try {

                                                DbManager.getInstance(getApplicationContext()).insertSuggestType(
                                                        SuggestTypeName,
                                                        Integer.parseInt(SuggestTypeID),
                                                        Integer.parseInt(SuggestTypeSuspended));

                                            } catch (Exception e) {
                                                System.out.println("not a number" + e);
                                            }

                                        }
                                        // Three statuses are handled by name; any other value
                                        // shows toast error (3).
                                        if (status.equals("STATUS_OK")) {

                                            // All seventeen fields are read up front with
                                            // getString, so a missing one aborts before any
                                            // preference or database write.
                                            final String StdID = serverResponse.getString("StdID");
                                            final String StdNo = serverResponse.getString("StdNo");
                                            final String StudentName = serverResponse.getString("StudentName");
                                            final String Suspended = serverResponse.getString("Suspended");
                                            final String org_ID = serverResponse.getString("org_ID");
                                            final String ClassName = serverResponse.getString("ClassName");
                                            final String SubClassName = serverResponse.getString("SubClassName");
                                            final String gaurdian_name = serverResponse.getString("GaurdianName");
                                            final String gaurdian_gob = serverResponse.getString("GaurdianJob");
                                            final String gaurdian_adress = serverResponse.getString("GaurdianAddress");
                                            final String gaurdian_mobile = serverResponse.getString("GaurdianPhone");
                                            final String activation_code = serverResponse.getString("Activation_code");
                                            final String RegID = serverResponse.getString("RegID");
                                            final String DbName = serverResponse.getString("DbName");
                                            final String GaurdianID = serverResponse.getString("GaurdianID");
                                            final String SubClassID = serverResponse.getString("SubClassID");
                                            final String ClassID = serverResponse.getString("ClassID");
                                            // parseInt on org_ID and GaurdianID throws
                                            // NumberFormatException on non-numeric text, which
                                            // falls to the outer catch with error (2); the same
                                            // holds for the other parseInt calls below.
                                            pUtil.saveOrgID(Integer.parseInt(org_ID));
                                            pUtil.saveEntityID(Integer.parseInt(GaurdianID));
                                            phoneNo = gaurdian_mobile;
                                            var_code = activation_code;
                                            // The account row gets the guardian mobile, name,
                                            // activation code, job and address from the response,
                                            // with 0 and empty values in the other slots; a result
                                            // of zero or less throws and is reported as error (2).
                                            long check = DbManager.getInstance(getApplicationContext()).CraeteAccount(0, gaurdian_mobile, gaurdian_name,
                                                    0, "", activation_code, gaurdian_gob, gaurdian_adress);
                                            if (check > 0) {
                                                // The student row is written only after the account
                                                // insert succeeded, and a result of zero or less
                                                // again aborts with an exception.
                                                long check_std = DbManager.getInstance(getApplicationContext()).insertStudent(Integer.parseInt(StdID), Integer.parseInt(org_ID), StudentName, StdNo, ClassName,
                                                        SubClassName, RegID, DbName, Integer.parseInt(GaurdianID), Integer.parseInt(SubClassID), Integer.parseInt(Suspended), ClassID);
                                                if (check_std > 0) {
                                                    // The extras carry the activation code and student
                                                    // details to ValidateAcount; TYPE "NEW" matches the
                                                    // value setTYPE stored.
                                                    intent = new Intent(CreateAcount.this, ValidateAcount.class);
                                                    intent.putExtra("Activation_code", activation_code);
                                                    intent.putExtra("std_id", StdID);
                                                    intent.putExtra("StdNo", StdNo);
                                                    intent.putExtra("StudentName", StudentName);
                                                    intent.putExtra("GaurdianName", gaurdian_name);
                                                    intent.putExtra("GaurdianPhone", gaurdian_mobile);
                                                    intent.putExtra("org_ID", org_ID);
                                                    intent.putExtra("Suspended", Suspended);
                                                    intent.putExtra("RegID", RegID);
                                                    intent.putExtra("DbName", DbName);
                                                    intent.putExtra("TYPE", "NEW");
                                                    // On API 24 and above the download runs as a
                                                    // JobScheduler job that waits for any network; on
                                                    // older versions the DownloadStudentData service is
                                                    // started at once. Both receive the same seven keys
                                                    // and values, with the ids kept as the strings
                                                    // received.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        ComponentName serviceName = new ComponentName(CreateAcount.this, MyJobSchedulerStudentUpdate.class);
                                                        PersistableBundle persistableBundle = new PersistableBundle();
                                                        persistableBundle.putString("db_name", DbName);
                                                        persistableBundle.putString("org_ID", org_ID);
                                                        persistableBundle.putString("reg_id", RegID);
                                                        persistableBundle.putString("GaurdianID", GaurdianID);
                                                        persistableBundle.putString("std_id", StdID);
                                                        persistableBundle.putString("SubClassID", SubClassID);
                                                        persistableBundle.putString("GetModules", "1,1,1,1,1,1,1,1,1");
                                                        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName);
                                                        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                                                        builder.setExtras(persistableBundle);
                                                        jobInfo = builder.build();
                                                        // Scheduling only queues the job; the download is
                                                        // not awaited, and control goes straight on to
                                                        // OnServiceFinish.
                                                        jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
                                                        jobScheduler.schedule(jobInfo);
                                                    } else {
                                                        Intent intentServiceDownload = new Intent(CreateAcount.this, DownloadStudentData.class);
                                                        intentServiceDownload.putExtra("db_name", DbName);
                                                        intentServiceDownload.putExtra("org_ID", org_ID);
                                                        intentServiceDownload.putExtra("reg_id", RegID);
                                                        intentServiceDownload.putExtra("GaurdianID", GaurdianID);
                                                        intentServiceDownload.putExtra("std_id", StdID);
                                                        intentServiceDownload.putExtra("SubClassID", SubClassID);
                                                        intentServiceDownload.putExtra("GetModules", "1,1,1,1,1,1,1,1,1");
                                                        startService(intentServiceDownload);

                                                    }

                                                    // Called right after the download is queued or
                                                    // started, not when it completes: it closes the
                                                    // progress dialog and opens ValidateAcount with the
                                                    // intent built above.
                                                    OnServiceFinish();
                                                } else {
                                                    throw new Exception("Error in insert an Student!");
                                                }
                                            } else {
                                                throw new Exception("Error in insert an account!");
                                            }

                                        } else if (status.equals("STATUS_NOT_FOUND")) {

                                            // Not-found and not-supported statuses show the same
                                            // no_std message in a one-button alert, after the
                                            // progress dialog is closed.
                                            progressDialog.dismiss();
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(CreateAcount.this);
                                            alertDialog.setMessage(getString(R.string.no_std));
                                            alertDialog.setPositiveButton(getString(R.string.close), (dialog, which) -> {
                                                dialog.dismiss();
                                            });
                                            AlertDialog alert = alertDialog.create();
                                            alert.show();

                                        } else if (status.equals("STATUS_NOT_SUP")) {

                                            progressDialog.dismiss();
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(CreateAcount.this);
                                            alertDialog.setMessage(getString(R.string.no_std));
                                            alertDialog.setPositiveButton(getString(R.string.close), (dialog, which) -> dialog.dismiss());
                                            AlertDialog alert = alertDialog.create();
                                            alert.show();

                                        } else {
                                            progressDialog.dismiss();
                                            Toast.makeText(CreateAcount.this, "عفواً،، حدث خطأ رقم (3) في استقبال البيانات", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        // Any exception from parsing, parseInt or the two inserts
                                        // ends here: the progress dialog is closed, toast error
                                        // (2) is shown, and the failure is logged.
                                        ErrorCode = "CE08";
                                        progressDialog.dismiss();
                                        Toast.makeText(CreateAcount.this, "عفواً،، حدث خطأ رقم (2) في استقبال البيانات", Toast.LENGTH_SHORT).show();
                                        Log.i("CreateAcc", "Try Error: " + e.toString());
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                        AppConst.getInstance(CreateAcount.this).ShowWaringDailog(ErrorCode);
                                    }

                                } else {
                                    progressDialog.dismiss();
                                    Toast.makeText(CreateAcount.this, "عفواً،، حدث خطأ رقم (1) في استقبال البيانات", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            // Volley calls this on a timeout, a connection failure or an error
                            // status once its retries are used up; it shows the same no_enternet
                            // message as the offline check.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progressDialog.dismiss();
                                Toast.makeText(CreateAcount.this, getString(R.string.no_enternet), Toast.LENGTH_SHORT).show();

                            }
                        }) {
                            // Sends the phone number without its first character, the student
                            // number as typed, and operation=check, form-encoded by StringRequest.
                            // Example: "0912345678" goes out as phone_no=912345678. The earlier
                            // checks ensure the phone has at least 10 characters, so substring(1)
                            // cannot fail here.
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                Map<String, String> hashMap = new HashMap<>();
                                hashMap.put("phone_no", phone_no.substring(1, phone_no.length()));
                                hashMap.put("std_no", stdudent_no);
                                hashMap.put("operation", "check");
                                Log.i(TAG, "Params : " + hashMap);
                                return hashMap;
                            }
                        };
                        // Initial timeout of 100000 ms, or 100 seconds, with Volley's default
                        // retry count and backoff multiplier, so a slow server is waited on a long
                        // time before the error listener runs.
                        stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        // MySingleton supplies the request queue; Volley delivers the listeners
                        // above on the main thread once the request completes.
                        MySingleton.getmInstance(CreateAcount.this).addToRequestQueue(stringRequest);
                    } else {
                        // No network: only a toast is shown and no progress dialog was created.
                        Toast.makeText(CreateAcount.this, getString(R.string.no_enternet), Toast.LENGTH_SHORT).show();

                    }
                } else {
                    // Terms not accepted: the request is not sent.
                    Toast.makeText(this, getString(R.string.conf_term), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "ValidateUserInput: " + e.getMessage());
            ErrorCode = "CE010";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(CreateAcount.this).ShowWaringDailog(ErrorCode);
        }

    }


    /**
     * Inflates the user-guide layout with the logo for the current ln as a non-cancelable dialog,
     * so it closes only through its own close view, which dismisses through the alertDialog field.
     */
    private void Show_Dialog() {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.user_guide_dialog, null);
            ImageView lim = (ImageView) dialogView.findViewById(R.id.Logo);
            if (ln.equals("en"))
                lim.setImageResource(R.drawable.myschool_logo_en);
            else
                lim.setImageResource(R.drawable.tool_log_bar);
            TextView close_dilog = (TextView) dialogView.findViewById(R.id.colose_dilog);
            close_dilog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setView(dialogView);
            dialogBuilder.setCancelable(false);
            alertDialog = dialogBuilder.create();
            if (!alertDialog.isShowing()) {
                alertDialog.show();
                alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

        } catch (Exception e) {
            Log.i(TAG, "Show_Dialog: " + e.getMessage());
            ErrorCode = "CE011";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(CreateAcount.this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Built the same way as Show_Dialog but with the terms layout; it also replaces the
     * alertDialog field, so its close view dismisses this dialog.
     */
    private void TERMS_Dialog() {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.term_condition_dialog, null);
            ImageView lim = (ImageView) dialogView.findViewById(R.id.Logo);
            if (ln.equals("en"))
                lim.setImageResource(R.drawable.myschool_logo_en);
            else
                lim.setImageResource(R.drawable.tool_log_bar);
            TextView close_dilog = (TextView) dialogView.findViewById(R.id.colose_dilog);
            close_dilog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setView(dialogView);
            dialogBuilder.setCancelable(false);
            alertDialog = dialogBuilder.create();
            if (!alertDialog.isShowing()) {
                alertDialog.show();
                alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } catch (Exception e) {
            Log.i(TAG, "TERMS_Dialog: " + e.getMessage());
            ErrorCode = "CE012";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(CreateAcount.this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Dispatches clicks from the three views registered in onCreate by identity; both the terms
     * view and show_terms open the terms dialog, and any other view is ignored.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v == USER_GUIDE)
                Show_Dialog();
            else if (v == TERMS_CONDITION)
                TERMS_Dialog();
            else if (v == show_terms)
                TERMS_Dialog();
        } catch (Exception e) {
            Log.i(TAG, "onClick: " + e.getMessage());
            ErrorCode = "CE013";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(CreateAcount.this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Implements Comm's callback and is called directly from the success path. CLEAR_TOP with
     * NEW_TASK, followed by finish(), removes this screen, so going back from ValidateAcount does
     * not return here.
     */
    @Override
    public void OnServiceFinish() {
        try {
            progressDialog.dismiss();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Log.i(TAG, "OnServiceFinish: " + e.getMessage());
            ErrorCode = "CE014";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(CreateAcount.this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Saves the account type under TYPE in the ACCTYPE preferences with apply(), replacing any
     * earlier value.
     */
    private void setTYPE(String type) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences("ACCTYPE", MODE_PRIVATE).edit();
            editor.putString("TYPE", type);
            editor.apply();
        } catch (Exception e) {
            Log.i(TAG, "setTYPE: " + e.getMessage());
            ErrorCode = "CE015";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(CreateAcount.this).ShowWaringDailog(ErrorCode);
        }

    }


}
