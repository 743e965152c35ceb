/*
 * Shows a guardian's students one at a time, with each student's fee types, instalment parts and
 * running totals read from the local database, and can pull fresher data from a server. onCreate
 * loads the students from DbManager on a worker thread and fills a spinner back on the UI thread
 * through handler. Each spinner selection resets the totals, saves the position to shared
 * preferences and calls setData, which reads fees and parts on two more threads and posts the
 * results to the views. RefreshFees sends the chosen student's identifiers with Volley, replaces
 * that student's stored fees and parts with the answer, and then calls setData again. Most methods
 * catch their own exceptions, set a code such as CE01, log it through DbManager.insertCatchLog and
 * show AppConst's warning dialog.
 */
package com.mibeto.it.myschool.ui.fees;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mibeto.it.myschool.Adapter.Fees_List_Adapter;
import com.mibeto.it.myschool.Adapter.Part_List_Adapter;
import com.mibeto.it.myschool.Adapter.Student_SpinnerAdapter;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.Part;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.data.network.MySingleton;
import com.mibeto.it.myschool.ui.auth.LastLogin;
import com.mibeto.it.myschool.ui.auth.Login;
import com.mibeto.it.myschool.ui.behaviour.Student;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fess extends AppCompatActivity {
    /**
     * recyclerView lists the fee types of the chosen student and part_recyclerView lists that
     * student's instalment parts; both get a fresh LinearLayoutManager and adapter each time
     * setData posts its results.
     */
    RecyclerView recyclerView, part_recyclerView;
    private static final String PREF_NAME = "myschool";
    /**
     * The adapters built in setData are handed these same list objects, so the lists are cleared
     * and refilled in place, and ListsEmptied notifies the adapters after a clear, rather than the
     * fields being reassigned.
     */
    ArrayList<Fees> feesList;
    ArrayList<Part> partList;
    TextView TotalValuetxt,PaidValuetxt,RemainValuetxt,CurrentValuetxt;
    Button Refresh;
    /**
     * Totals over the chosen student's parts: TotalValue sums every part, PayedValue the paid
     * ones, CurrentValue the unpaid ones whose date has passed, and RemainValue is TotalValue
     * minus PayedValue; all four go back to 0.0 before each reload.
     */
    double TotalValue = 0.0,RemainValue = 0.0,PayedValue = 0.0,CurrentValue = 0.0;
    ProgressDialog progressDialog;
    /**
     * loadingFram is shown while a student's data is being read, Suspended when the student's
     * Suspended flag is 1, and MainContent once fees or parts have been posted to the lists.
     */
    View loadingFram,Suspended,MainContent;
    Spinner student_spinnser;
    int LastSelectedPos = 0;
    /**
     * Filled once by the worker thread in onCreate in cursor order, so each spinner position and
     * each position saved under KEY_POS is an index into this list.
     */
    ArrayList<Student> students;
    ImageView LogoImage;
    Toolbar toolbar;
    /**
     * Created in onCreate, which runs on the main thread, so the runnables that the worker threads
     * post through it run on the UI thread and may touch views.
     */
    Handler handler;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * 0 is the value of Context.MODE_PRIVATE, so the preference files opened with it belong to
     * this app only.
     */
    int PRIVATE_MODE = 0;
    /**
     * The student-loading loop in onCreate overwrites these for every row, so afterwards they hold
     * the last row's values; RefreshFees sets DbName, org_ID and GardID again from the chosen
     * student before its request reads them.
     */
    int std_id, reg_id, org_ID, GardID;
    String DbName;
    Cursor cursor;

    /**
     * Key in the PREF_NAME preference file under which the last chosen spinner position is stored
     * and read back on the next start.
     */
    public static final String KEY_POS="StdPos";
    static final String TAG = "FessActivity";
    /**
     * Static and shared by every catch block in the class; each handler sets it just before
     * logging, so it holds the code of the most recent failure, and getParams reads nothing from
     * it.
     */
    static String ErrorCode= "CE00";



    /**
     * Builds the screen, loads the students and wires the refresh button and the spinner. Data
     * appears only after the spinner fires its first selection, which follows the adapter that the
     * student thread posts back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        setContentView(R.layout.activity_fess);
        toolbar= (Toolbar) findViewById(R.id.anim_toolbar);
        Suspended = findViewById(R.id.Suspended);
        LogoImage = (ImageView)findViewById(R.id.my_logo);

        // getLocal falls back to "ar" when no language was saved and returns "" when reading
        // fails, so every value other than exactly "en" shows the second logo.
        if (getLocal().equals("en")){
            LogoImage.setImageResource(R.drawable.myschool_logo_en);
        }else{
            LogoImage.setImageResource(R.drawable.tool_log_bar);

        }


        recyclerView = findViewById(R.id.fees_recycler_view);
        part_recyclerView = findViewById(R.id.part_recycler_view);
        student_spinnser = findViewById(R.id.student_spinnser);
            loadingFram = findViewById(R.id.Loading_progress);
            MainContent = findViewById(R.id.maincontent);
            // The content stays hidden behind the loading frame until one of setData's threads
            // posts rows; a suspended student never reaches that point.
            MainContent.setVisibility(View.GONE);
            loadingFram.setVisibility(View.VISIBLE);
            setSupportActionBar(toolbar);
           getSupportActionBar().setTitle("");
           getSupportActionBar().setDisplayHomeAsUpEnabled(true);


            feesList = new ArrayList<>();
            partList = new ArrayList<>();
            students = new ArrayList<>();
            handler = new Handler();


        TotalValuetxt = findViewById(R.id.total_);
        PaidValuetxt = findViewById(R.id.payed_);
        RemainValuetxt = findViewById(R.id.remain_);
        CurrentValuetxt = findViewById(R.id.current_);
        Refresh = findViewById(R.id.Refresh);
        // A refresh runs only with an active connected network; otherwise a short toast is shown.
        // The dialog is not cancelable, so it stays until RefreshFees' response or error listener
        // dismisses it.
        Refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                if(checkNetworkConnection()){
                    try {
                        // A new dialog is made on every click and stored in the field, so the
                        // listeners of the latest request dismiss the latest dialog.
                        progressDialog = new ProgressDialog(Fess.this);
                        progressDialog.setMessage(getBaseContext().getResources().getString(R.string.p_wait));
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        RefreshFees();
                    } catch (Exception e) {
                        Log.i(TAG, "onClick: "+e.getMessage());
                        ErrorCode = "CE01";
                        DbManager.getInstance(getBaseContext());
                        // The stack frame's line number is appended so the logged entry shows
                        // where the exception was raised; this same pattern recurs in every catch
                        // block of the class.
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);

                    }
                }else{
                    Toast.makeText(Fess.this, "لايوجد إتصال بالانترنت", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                    ErrorCode = "CE02";
                    Log.i(TAG, "onClick: "+e.getMessage());
                    DbManager.getInstance(getBaseContext());
                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                    AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
                }
            }
        });

        // The database is read off the main thread; only the adapter setup is posted back, because
        // views may be touched only on the UI thread.
        new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Cursor cursor = DbManager.getInstance(getBaseContext()).getStudents();
                    // A null or empty cursor leaves students empty and posts a toast instead; the
                    // spinner still gets an adapter below, just with no items.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            std_id = cursor.getInt(cursor.getColumnIndex("std_id"));
                            reg_id = cursor.getInt(cursor.getColumnIndex("RegID"));
                            String std_no = cursor.getString(cursor.getColumnIndex("std_no"));
                            org_ID = cursor.getInt(cursor.getColumnIndex("org_ID"));
                            String std_name = cursor.getString(cursor.getColumnIndex("std_name"));
                            String std_class = cursor.getString(cursor.getColumnIndex("std_class"));
                            String std_sub_class = cursor.getString(cursor.getColumnIndex("std_sub_class"));
                            DbName = cursor.getString(cursor.getColumnIndex("DbName"));
                            GardID = cursor.getInt(cursor.getColumnIndex("GardID"));
                            int Suspended= cursor.getInt(cursor.getColumnIndex("Suspended"));
                            // The registration id is stored as a string, which RefreshFees reads
                            // back through getRegID and sends as RegID; the three zero arguments
                            // are passed as they stand.
                            Student student = new Student(std_id, org_ID, std_name, std_no, std_class, std_sub_class, DbName, GardID, Suspended, 0, 0, 0, String.valueOf(reg_id));
                            students.add(student);

                            cursor.moveToNext();
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Fess.this, "NO STUDENTS", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    }catch (Exception e){
                        ErrorCode = "CE03";
                        Log.i(TAG, "run: "+e.getMessage());
                        DbManager.getInstance(getBaseContext());
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
                    }
                    // Posted whether or not the read above failed, so the spinner always gets an
                    // adapter over whatever students were added before any exception.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {


                            try{
                            Student_SpinnerAdapter spinnerAdapter = new Student_SpinnerAdapter(Fess.this, students);
                            student_spinnser.setAdapter(spinnerAdapter);
                            // Restores the position saved by SaveStudentPosition. This runnable
                            // runs after onCreate has returned, so the selection listener below is
                            // already attached and loads that student's data.
                            student_spinnser.setSelection(getLastSelectedPos());

                            }catch (Exception e){
                                Log.i(TAG, "run: "+e.getMessage());
                                ErrorCode = "CE02";
                                DbManager.getInstance(getBaseContext());
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                                AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
                            }
                        }
                    });
                }
            }).start();

        // Every selection, including the first one that follows setting the adapter, clears both
        // lists and the totals before loading, so one student's rows never show under another.
        student_spinnser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                    try {
                    loadingFram.setVisibility(View.VISIBLE);
                    feesList.clear();
                    partList.clear();
                    // Notifying the adapters right after the clear keeps their item counts in step
                    // with the now-empty lists while the new rows are being read.
                    ListsEmptied();
                    TotalValue = 0.0;
                    RemainValue = 0.0;
                    PayedValue = 0.0;
                    CurrentValue = 0.0;
                    // Saving before loading means RefreshFees, which reads the position back from
                    // preferences, targets the student shown on screen.
                    SaveStudentPosition(pos);
                    setData(pos);

                    }catch (Exception e){
                        ErrorCode = "CE03";
                        Log.i(TAG, "onItemSelected: "+e.getMessage());
                        DbManager.getInstance(getBaseContext());
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

        } catch (Exception e) {
            Log.i(TAG, "onCreate: "+e.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
        }

    }

    /**
     * Reads the saved language code from the "Language" preferences, "ar" when none was saved; a
     * failure is logged as CE05 and returns "".
     */
    private String getLocal() {
        try {
            SharedPreferences prefs = getSharedPreferences("Language", Context.MODE_PRIVATE);
            String language = prefs.getString("My_Lang", "ar");
            return language;

        } catch (Exception e) {
            Log.i(TAG, "getLocal: "+e.getMessage());
            ErrorCode = "CE05";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
            return "";

        }

    }
    /**
     * Stores the spinner position under KEY_POS on its own thread; commit writes synchronously
     * there, so the UI thread is not blocked. The pos parameter is captured by the runnable, which
     * Java allows because it is effectively final.
     */
    private void SaveStudentPosition(int pos) {
        try {


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                editor = pref.edit();
                editor.putInt(KEY_POS, pos);
                editor.commit();

                }catch (Exception e){
                    Log.i(TAG, "run: "+e.getMessage());
                    ErrorCode = "CE06";
                    DbManager.getInstance(getBaseContext());
                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                    AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
                }
            }
        });
        thread.start();

        } catch (Exception e) {
            Log.i(TAG, "SaveStudentPosition: "+e.getMessage());
            ErrorCode = "CE07";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
        }

    }
    /**
     * Builds a custom toast from R.layout.toast whose text view shows a fixed message, displayed
     * for the long duration at the bottom of the screen, 80 pixels up.
     */
    private void ShowWaringDailog() {
        try {
        LayoutInflater inflater = getLayoutInflater();
        // The root passed is the toast_layout_root view looked up in this activity's layout; the
        // inflated view then becomes the toast's content.
        View layout = inflater.inflate(R.layout.toast,
                (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText("عفواً التسجيل موقوف لهذا الطالب الرجاء متابعة إدارة المدرسة");

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 80);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
        } catch (Exception e) {
            Log.i(TAG, "ShowWaringDailog: "+e.getMessage());
            ErrorCode = "CE08";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
        }

    }
    /**
     * Reads the position saved by SaveStudentPosition, 0 when none was saved; a failure is logged
     * as CE09 and also returns 0.
     */
    private int getLastSelectedPos() {
        try {
        pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();

        return pref.getInt(KEY_POS,0);

        } catch (Exception e) {
            Log.i(TAG, "getLastSelectedPos: "+e.getMessage());
            ErrorCode = "CE09";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
            return 0;
        }



    }
    /**
     * Milliseconds since the Unix epoch; onPause stores this count as a decimal string.
     */
    private long getCurrentTimeStamp() {
        return System.currentTimeMillis();
    }

    /**
     * When LastLogin.CheckLastLogin returns true, clears the is_login flag in the "MySchoolapp"
     * preferences and opens Login. super.onRestart is called afterwards in either case, also after
     * an exception.
     */
    @Override
    protected void onRestart() {
        try {
        LastLogin LL = new LastLogin(Fess.this);
        if (LL.CheckLastLogin()) {
            pref = getSharedPreferences("MySchoolapp", PRIVATE_MODE);
            editor = pref.edit();
            editor.putBoolean("is_login", false);
            editor.apply();

            Intent intent = new Intent(Fess.this, Login.class);
            // NEW_TASK together with CLEAR_TASK clears the whole existing task before Login
            // starts, so the back button cannot return to this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        }
        } catch (Exception e) {
            Log.i(TAG, "onRestart: "+e.getMessage());
            ErrorCode = "CE010";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
        }
        super.onRestart();

    }
    /**
     * Each time the screen leaves the foreground, the current millisecond count is written for
     * account 1 through DbManager.updateAccountLoginDate before super.onPause runs.
     */
    @Override
    protected void onPause() {
        try {
        DbManager.getInstance(getBaseContext()).updateAccountLoginDate(1, String.valueOf(getCurrentTimeStamp()));

        } catch (Exception e) {
            Log.i(TAG, "onPause: "+e.getMessage());
            ErrorCode = "CE011";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
        }

        super.onPause();
    }

    /**
     * Shows the suspended notice or loads the student's data: fees and parts are read on two
     * separate threads that run in parallel, and each posts its own UI update, so either list may
     * appear first.
     */
    private void setData(int pos) {
            try {
                    // An index outside the students list throws here, which the outer catch logs
                    // as CE16.
                    if (students.get(pos).getSuspended()==1){
                        // For a suspended student only the notice is shown; no fees or parts are
                        // read, and MainContent is left as it was.
                        loadingFram.setVisibility(View.GONE);
                        Suspended.setVisibility(View.VISIBLE);
                    }else {
                        loadingFram.setVisibility(View.GONE);
                        Suspended.setVisibility(View.GONE);

                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                               try{
                                   // Fees are read by the student's id and organisation id, since
                                   // the table can hold rows of students from several schools.
                                   Cursor cursor = DbManager.getInstance(getBaseContext()).getStudentFees(students.get(pos).getStudent_id(),students.get(pos).getOrg_ID());
                                   ArrayList<Fees> loaded = new ArrayList<>();
                                // With no fee rows nothing is posted, so the fee list keeps the
                                // empty state its caller left it in.
                                if (cursor.moveToFirst()) {
                                    while (cursor.isAfterLast() == false) {
                                        int std_id = cursor.getInt(cursor.getColumnIndex("std_id"));
                                        int FeesTypeId = cursor.getInt(cursor.getColumnIndex("FeesTypeId"));
                                        String FeesTypeName = cursor.getString(cursor.getColumnIndex("FeesTypeName"));
                                        String Value = cursor.getString(cursor.getColumnIndex("FeesValue"));
                                        Fees fess = new Fees(std_id,FeesTypeId,FeesTypeName,Value);
                                        loaded.add(fess);
                                        cursor.moveToNext();
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                            loadingFram.setVisibility(View.GONE);
                                            MainContent.setVisibility(View.VISIBLE);
                                            recyclerView.setHasFixedSize(true);
                                            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(Fess.this);
                                            recyclerView.setLayoutManager(layoutManager);
                                            feesList.clear();
                                            // Rows are collected into the thread's own list and
                                            // handed over here, so feesList, which the adapter
                                            // reads, changes only on the UI thread.
                                            feesList.addAll(loaded);
                                            Fees_List_Adapter adapter = new Fees_List_Adapter(Fess.this,feesList);
                                            recyclerView.setAdapter(adapter);
                                            }catch (Exception e){
                                                Log.i(TAG, "run: "+e.getMessage());
                                                ErrorCode = "CE11";
                                                DbManager.getInstance(getBaseContext());
                                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                                                AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
                                            }

                                        }
                                    });

                                }
                                cursor.close();


                               }catch (Exception e){
                                   Log.i(TAG, "run: "+e.getMessage());
                                   ErrorCode = "CE12";
                                   DbManager.getInstance(getBaseContext());
                                   DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                                   AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
                               }
                            }
                        });
                            thread.start();

                        Thread thread1 = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                    // Parts are read by the same student id and organisation id as
                                    // the fees.
                                    Cursor cursor = DbManager.getInstance(getBaseContext()).getStudentParts(students.get(pos).getStudent_id(), students.get(pos).getOrg_ID());
                                    ArrayList<Part> loaded = new ArrayList<>();
                                    double total = 0.0, payed = 0.0, current = 0.0;
                                    if (cursor.moveToFirst()) {
                                        while (cursor.isAfterLast() == false) {
                                            int std_id = cursor.getInt(cursor.getColumnIndex("std_id"));
                                            String PartDate = cursor.getString(cursor.getColumnIndex("part_date"));
                                            String PartValue = cursor.getString(cursor.getColumnIndex("part_value"));
                                            int paymentStatus = cursor.getInt(cursor.getColumnIndex("paid"));

                                            Part part = new Part(std_id, PartDate, PartValue,paymentStatus);
                                            loaded.add(part);
                                            // A part value that is not a number makes parseDouble
                                            // throw, which ends the loop through the CE15 catch
                                            // with nothing posted. Example: parts of 100 paid, 200
                                            // unpaid dated before today and 300 unpaid dated after
                                            // today give total 600, payed 100 and current 200.
                                            total += Double.parseDouble(PartValue);
                                            // unpaid parts whose date has already passed count as currently due
                                            if (paymentStatus == 1) {
                                                payed += Double.parseDouble(PartValue);
                                            } else if (IsPartDatePass(PartDate,getDate()) && paymentStatus == 0) {
                                                current += Double.parseDouble(PartValue);
                                            }

                                            cursor.moveToNext();
                                        }
                                        // These final copies exist because the anonymous Runnable
                                        // can capture only effectively final locals, and total,
                                        // payed and current change inside the loop.
                                        final double sumTotal = total, sumPayed = payed, sumCurrent = current;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try{
                                                partList.clear();
                                                partList.addAll(loaded);
                                                TotalValue = sumTotal;
                                                PayedValue = sumPayed;
                                                CurrentValue = sumCurrent;
                                                // String.valueOf on a double always prints a decimal
                                                // point, so a total of 600 shows as 600.0.
                                                TotalValuetxt.setText(String.valueOf(TotalValue));
                                                PaidValuetxt.setText(String.valueOf(PayedValue));
                                                // Remaining counts every unpaid part, both overdue
                                                // and future: with the example totals above it is
                                                // 600 - 100 = 500, while CurrentValue shows only the
                                                // overdue 200.
                                                RemainValue = TotalValue - PayedValue;
                                                RemainValuetxt.setText(String.valueOf(RemainValue));
                                                CurrentValuetxt.setText(String.valueOf(CurrentValue));
                                                part_recyclerView.setHasFixedSize(true);
                                                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(Fess.this);
                                                part_recyclerView.setLayoutManager(layoutManager);
                                                Part_List_Adapter adapter = new Part_List_Adapter(Fess.this,partList);
                                                part_recyclerView.setAdapter(adapter);
                                                loadingFram.setVisibility(View.GONE);
                                                MainContent.setVisibility(View.VISIBLE);
                                                }catch (Exception e){
                                                    Log.i(TAG, "run: "+e.getMessage());
                                                    ErrorCode = "CE013";
                                                    DbManager.getInstance(getBaseContext());
                                                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                                                    AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
                                                }
                                            }
                                        });

                                    }else {

                                        // With no part rows the part list is reset to an empty
                                        // adapter, the loading frame is hidden and the no_fees
                                        // string is shown as a toast.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try{
                                                partList.clear();
                                                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(Fess.this);
                                                part_recyclerView.setLayoutManager(layoutManager);
                                                Part_List_Adapter adapter = new Part_List_Adapter(Fess.this,partList);
                                                part_recyclerView.setAdapter(adapter);
                                                loadingFram.setVisibility(View.GONE);
                                                Toast.makeText(Fess.this,getString(R.string.no_fees), Toast.LENGTH_SHORT).show();
                                                }catch (Exception e){
                                                    Log.i(TAG, "run: "+e.getMessage());
                                                    ErrorCode = "CE014";
                                                    DbManager.getInstance(getBaseContext());
                                                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                                                    AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
                                                }
                                            }
                                        });
                                    }
                                    cursor.close();
                                    }catch (Exception e){
                                        Log.i(TAG, "run: "+e.getMessage());
                                        ErrorCode = "CE15";
                                        DbManager.getInstance(getBaseContext());
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                                        AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
                                    }
                                }
                            });
                            thread1.start();
                        }

            } catch (Exception e) {
                Log.i(TAG, "setData: "+e.getMessage());
                ErrorCode = "CE16";
                DbManager.getInstance(getBaseContext());
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);

            }


    }

    /**
     * Today's date as yyyy-MM-dd; the English locale keeps the digits ASCII so the string parses
     * with the same pattern as the stored part dates. A failure is logged as CE17 and returns "".
     */
    private String getDate() {
        try {
            Date myDate = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String myDateStr = sdf.format(myDate);
            return myDateStr;
        } catch (Exception e) {
            Log.i(TAG, "getDate: "+e.getMessage());
            ErrorCode = "CE17";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);

            return "";

        }
    }
    /**
     * Returns true only when the current date is strictly after the part date, so a part dated
     * today is not yet counted as due. An empty or badly formed date makes parse throw, which the
     * inner catch turns into false.
     */
    private boolean IsPartDatePass(String date,String currentDate) {
        try {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            Date setDate = simpleDateFormat.parse(date);
            Date currDate = simpleDateFormat.parse(currentDate);
            Boolean after = currDate.after(setDate);
            if (after) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
        } catch (Exception e) {
            Log.i(TAG, "IsPartDatePass: "+e.getMessage());
            ErrorCode = "CE18";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);

            return false;
        }

    }
    /**
     * True only when there is an active network and it reports itself as connected; no network or
     * any exception gives false.
     */
    public boolean checkNetworkConnection() {

        try {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
        } catch (Exception e) {
            Log.i(TAG, "checkNetworkConnection: "+e.getMessage());
            ErrorCode = "CE19";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);

            return false;
        }
    }
    /** Tells the lists' adapters, on the UI thread, that the lists were emptied. */
    private void ListsEmptied() {
        // Adapters are null before the first setData has posted rows, so those lists are skipped.
        for (RecyclerView list : new RecyclerView[]{recyclerView, part_recyclerView}) {
            if (list.getAdapter() != null) {
                list.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the server for the chosen student's fee data and, on success, swaps that student's
     * stored fees and parts for the answer and reloads the screen. The request's fields are read
     * from the fields and locals set here, so they must be assigned before it is queued.
     */
    private void RefreshFees() {
        try {
        // the request and the stored answer belong to the chosen student's school
        Student chosen = students.get(getLastSelectedPos());
        DbName = chosen.getDbName();
        org_ID = chosen.getOrg_ID();
        GardID = chosen.getGardID();
        // Both values come from the same saved position as chosen, and being locals captured by
        // the listeners and getParams, they stay fixed even if the selection changes before the
        // answer arrives.
        Integer MyStdID=students.get(getLastSelectedPos()).getStudent_id();
        String MyRegID=students.get(getLastSelectedPos()).getRegID();
        Log.e("fees_refresh", "MySt dID:"+MyStdID+", MyRegID:"+MyRegID);

        // A form POST whose parameters come from getParams below; the answer is handled as text
        // and parsed into JSON inside the listener.
        StringRequest request = new StringRequest(Request.Method.POST, "http://203.0.113.10:2979/myschool_connect/guardians/app-getMobileData.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("fees_refresh", "response: " + response);
                try {
                    // The answer must be a JSON array whose first object carries ErrorCode; only
                    // "0000" leads to storing data, and a non-array answer throws and lands in the
                    // CE19 catch.
                    JSONArray array = new JSONArray(response);
                    JSONObject jsonObject = array.getJSONObject(0);
                    if (jsonObject != null && jsonObject.getString("ErrorCode").equals("0000")) {

                        JSONArray MyStdFee = jsonObject.getJSONArray("StdFees");
                        JSONArray MyStdPart = jsonObject.getJSONArray("StdPart");
                        // Stored rows are replaced only when StdFees has entries; an empty StdFees
                        // leaves both the stored fees and parts as they were, even if StdPart has
                        // entries.
                        if (MyStdFee != null && MyStdFee.length() > 0) {
                            // The organisation id goes to the delete calls as a string but to the
                            // insert calls below as an int.
                            DbManager.getInstance(getBaseContext()).DeleteStudentFees(MyStdID, "" + org_ID);
                            DbManager.getInstance(getBaseContext()).DeleteStudentParts(MyStdID, "" + org_ID);
                            for (int i = 0; i < MyStdFee.length(); i++) {
                                JSONObject object = (JSONObject) MyStdFee.get(i);
                                int StdID = Integer.parseInt(object.getString("StdID"));
                                // fee type names arrive Base64-encoded
                                String feesTypeName=object.getString("FeesTypeName");
                                // Fee type names are decoded with Base64.DEFAULT, which ignores
                                // line breaks, and the bytes are read as UTF-8 so non-Latin names
                                // are kept.
                                byte[] feesTypeName_Data = Base64.decode(feesTypeName, Base64.DEFAULT);
                                String FeesTypeName=new String(feesTypeName_Data,"UTF-8");
                                int FeesTypeID = Integer.parseInt(object.getString("FeesTypeID"));
                                String StdFeesValue = object.getString("StdFeesValue");
                                DbManager.getInstance(getBaseContext()).insertStudentFees(StdID, FeesTypeID, FeesTypeName, StdFeesValue, org_ID);
                            }
                            if (MyStdPart != null && MyStdPart.length() > 0) {
                                for (int i = 0; i < MyStdPart.length(); i++) {
                                    JSONObject object = (JSONObject) MyStdPart.get(i);
                                    int StdID = Integer.parseInt(object.getString("StdID"));
                                    String PartDate = object.getString("PartDate");
                                    String PartValue = object.getString("PartValue");
                                    // The Payed flag is stored as the part's paid column, which
                                    // setData compares against 1 for paid and 0 for unpaid when
                                    // building the totals.
                                    int iPayed=Integer.parseInt(object.getString("Payed"));
                                    DbManager.getInstance(getBaseContext()).insertStudentPart(StdID, PartDate, PartValue, iPayed, org_ID);
                                }
                            }

                            // The same reset that a spinner selection does, followed by setData on
                            // the saved position, so the screen is rebuilt from the rows just
                            // inserted.
                            loadingFram.setVisibility(View.VISIBLE);
                            feesList.clear();
                            partList.clear();
                            ListsEmptied();
                            TotalValue = 0.0;
                            RemainValue = 0.0;
                            PayedValue = 0.0;
                            CurrentValue = 0.0;

                            setData(getLastSelectedPos());

                        }
                        // The dialog is dismissed in every branch, including a successful answer
                        // whose StdFees was empty.
                        progressDialog.dismiss();

                    } else if (jsonObject != null && jsonObject.getString("ErrorCode").equals("9999")) {
                        progressDialog.dismiss();

                    } else {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    // Malformed JSON, a missing key or a number that fails to parse ends up here;
                    // the dialog is dismissed after the warning is shown.
                    Log.i(TAG, "onResponse: "+e.getMessage());
                    ErrorCode = "CE19";
                    DbManager.getInstance(getBaseContext());
                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                    AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);

                    progressDialog.dismiss();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors are logged as CE20 with Volley's own message, without
                // a line number, since no exception is thrown here.
                try {
                    ErrorCode = "CE20";
                    DbManager.getInstance(getBaseContext());
                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,error.getMessage());
                    AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
                progressDialog.dismiss();
                } catch (Exception e) {
                    Log.i(TAG, "onErrorResponse: "+e.getMessage());
                    ErrorCode = "CE21";
                    DbManager.getInstance(getBaseContext());
                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                    AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
                }
            }
        }) {

            // Form fields sent with the POST: the school's database name, organisation,
            // registration, guardian and student ids, plus fixed GetModules and AppType values
            // that are sent as they stand.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                try {
                Map<String, String> parm = new HashMap<>();

                parm.put("DbName", DbName);
                parm.put("orgID", "" + org_ID);
                parm.put("RegID", "" + MyRegID);
                parm.put("GardID", "" + GardID);
                parm.put("StdID", "" + String.valueOf(MyStdID));
                parm.put("GetModules", "1,0,0,0,0,0,0,0");
                parm.put("AppType", "1");

                return parm;

                } catch (Exception e) {
                    ErrorCode = "CE22";
                    DbManager.getInstance(getBaseContext());
                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                    AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
                    // Returned only when building the map throws, after the failure has been
                    // logged as CE22.
                    return null;
                }
            }
        };
        // The first attempt times out after 1000 ms, and with one retry and a backoff multiplier
        // of 1.0 the second attempt waits 1000 + 1000 × 1.0 = 2000 ms before the error listener is
        // called.
        request.setRetryPolicy(new DefaultRetryPolicy(1000, 1, 1.0f));
        // The request goes onto the queue held by MySingleton for this context; its listeners run
        // once the request completes or fails.
        MySingleton.getmInstance(Fess.this).addToRequestQueue(request);
        } catch (Exception e) {
            Log.i(TAG, "RefreshFees: "+e.getMessage());
            ErrorCode = "CE23";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(Fess.this).ShowWaringDailog(ErrorCode);
        }
    }

}
