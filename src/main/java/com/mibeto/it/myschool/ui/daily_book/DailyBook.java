/*
 * Shows the daily-book entries (detail text, subject and teacher) of one student on one date, read
 * from the local database. onCreate loads the students from the local database into a spinner,
 * working out for each student whether fees count as unpaid. It then asks the server for the
 * chosen date's entries for all students at once. A successful answer replaces that date's stored
 * rows, and DisplayDaily then reads the local rows for the student at STUDENT_POSITION and the
 * date shown in DateSelection. Picking a new date saves it through PUtil, syncs again when online,
 * and otherwise reads only the local rows. onPause stamps the current time into the account row,
 * and onRestart can send the user back to Login.
 */
package com.mibeto.it.myschool.ui.daily_book;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mibeto.it.myschool.Adapter.Daily_Book_Adapter;
import com.mibeto.it.myschool.Adapter.Student_SpinnerAdapter;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.Util.PUtil;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyBook extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * MainContent, loadingFram, no_tables and Suspended are swapped by DisplayDaily so that only
     * one of the four is left visible.
     */
    View MainContent;
    ImageView LogoImage;
    View loadingFram;
    View no_tables;
    Spinner student_spinnser;
    /**
     * Its text is the working date in yyyy-MM-dd form; the sync parameters, the stored-row delete
     * and every DisplayDaily call read the date from here.
     */
    TextView DateSelection;
    Daily_Book_Adapter daily_book_adapter;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the main looper.
     */
    Handler handler;
    RecyclerView recyclerView;
    /**
     * Overwritten with each student row while loading, so the value from the last row is the one
     * sent to the server.
     */
    String DbName = "";
    View Suspended;
    SharedPreferences pref, pref_App;
    /**
     * Zero has the same value as Context.MODE_PRIVATE.
     */
    int PRIVATE_MODE = 0;
    private static final String PREF_NAME = "myschool";
    private static final String PREF_NAME_App = "MySchoolapp";

    SharedPreferences.Editor editor, editor_App;
    /**
     * Filled in place by DisplayDaily and emptied when the date changes; each change is followed
     * by notifyDataSetChanged on the adapter.
     */
    ArrayList<Model_DailyBook> DailyBookList;
    ProgressDialog progressDialog;
    static final String TAG = "DailBook";
    /**
     * Preference key under which the spinner index is kept between openings of this screen.
     */
    public static final String KEY_POS = "StdPos";
    /**
     * Index into students of the selected spinner item; DisplayDaily and the sync callbacks use it
     * to pick the student.
     */
    int STUDENT_POSITION = 0;
    ArrayList<Student> students;
    PUtil pUtil;
    /**
     * Each catch block sets its own code here before logging, and the code is then shown in the
     * warning dialog; being static, it is shared by all instances.
     */
    static String ErrorCode = "CE00";
    /**
     * Start values for the date picker; month is zero-based, as DatePickerDialog expects.
     */
    int y, month, day;
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    /**
     * Pipe-separated student ids built in onCreate and sent to the server so that one request
     * covers every student.
     */
    String AllStds = "";
    JSONObject outJson = new JSONObject();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_daily_book);
            toolbar = findViewById(R.id.anim_toolbar);
            Suspended = findViewById(R.id.Suspended);
            setSupportActionBar(toolbar);
            LogoImage = findViewById(R.id.my_logo);

            // getLocal returns "ar" when no language was saved, so only an explicit "en" selects
            // the English logo.
            if (getLocal().equals("en")) {
                LogoImage.setImageResource(R.drawable.myschool_logo_en);
            } else {
                LogoImage.setImageResource(R.drawable.tool_log_bar);
            }

            // setSupportActionBar has just installed the toolbar, so the action bar is present
            // here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
            student_spinnser = findViewById(R.id.student_spinnser);
            DateSelection = findViewById(R.id.date_spinnser);
            recyclerView = findViewById(R.id.time_recycler_view);
            loadingFram = findViewById(R.id.Loading_progress);
            MainContent = findViewById(R.id.container_layout);
            no_tables = findViewById(R.id.no_tables);
            handler = new Handler();
            // Starts in the loading state; DisplayDaily later replaces it with the list, the empty
            // view or the suspended view.
            MainContent.setVisibility(View.GONE);
            loadingFram.setVisibility(View.VISIBLE);
            no_tables.setVisibility(View.GONE);
            pUtil = new PUtil(DailyBook
                    .this);
            //clear the saved date, so the date dialog starts from the current date
            pUtil.ResetDate();

            // this is the current date
            Date c = Calendar.getInstance().getTime();
            // Locale.ENGLISH keeps ASCII digits whatever the device language is, so the text
            // matches the zero-padded form that onDateSet builds and that the database and server
            // receive.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String formattedDate = df.format(c);
            DateSelection.setText(formattedDate);

            students = new ArrayList<>();
            DailyBookList = new ArrayList<>();
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(DailyBook
                    .this);
            recyclerView.setLayoutManager(layoutManager);
            daily_book_adapter = new Daily_Book_Adapter(DailyBook
                    .this, DailyBookList);
            recyclerView.setAdapter(daily_book_adapter);

            //Get StdID, StdOrgID, etc from local db
            Cursor mCursorstudent = DbManager.getInstance(getBaseContext()).getStudents();
            Log.i(TAG, "onCreate: getStudents -> " + mCursorstudent.getCount());
            // Each student row becomes one Student, and its id is added to AllStds.
            if (mCursorstudent != null && mCursorstudent.getCount() > 0) {
                mCursorstudent.moveToFirst();
                do {
                    int stdID = mCursorstudent.getInt(mCursorstudent.getColumnIndex("std_id"));
                    // With ids 5 and 9 this grows to "5|9|"; the trailing pipe is removed after
                    // the loop.
                    AllStds = AllStds + stdID + "|";
                    String stdNo = mCursorstudent.getString(mCursorstudent.getColumnIndex("std_no"));
                    int orgID = mCursorstudent.getInt(mCursorstudent.getColumnIndex("org_ID"));
                    String stdName = mCursorstudent.getString(mCursorstudent.getColumnIndex("std_name"));
                    String stdClass = mCursorstudent.getString(mCursorstudent.getColumnIndex("std_class"));
                    String subClass = mCursorstudent.getString(mCursorstudent.getColumnIndex("std_sub_class"));
                    DbName = mCursorstudent.getString(mCursorstudent.getColumnIndex("DbName"));
                    int GardID = mCursorstudent.getInt(mCursorstudent.getColumnIndex("GardID"));
                    int Suspended = mCursorstudent.getInt(mCursorstudent.getColumnIndex("Suspended"));
                    // Stays 0 unless a payment date exists, parses, and is more than seven days
                    // old for a student whose registration status is not 2.
                    int hasUnPaidFees = 0;
                    if (mCursorstudent.getString(mCursorstudent.getColumnIndex("part_date")) != null) {
                        //we have part_date(check payment)
                        String partDate = mCursorstudent.getString(mCursorstudent.getColumnIndex("part_date"));
                        // If the date text does not parse, the catch below logs it, the flag stays
                        // 0 and the student is still added.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            Date partD = formatter.parse(partDate);
                            // Milliseconds between the payment date and the moment onCreate began,
                            // since c was taken at the start.
                            long diff = c.getTime() - partD.getTime();
                            //Get RegStatus for this student; students with RegStatus 2 are not
                            //marked as having unpaid fees.
                            Cursor cursorRegStatus = DbManager.getInstance(getBaseContext()).getStudentRegisteration(stdID, orgID);
                            Log.i(TAG, "onCreate: getStudentRegisteration -> " + cursorRegStatus.getCount());
                            // Stays 0 when no registration row exists, so in that case only the
                            // age of the payment date decides the flag.
                            int RegistrationStatus = 0;
                            if (cursorRegStatus != null && cursorRegStatus.getCount() > 0) {
                                cursorRegStatus.moveToFirst();
                                // With several registration rows, the value of the last row is the
                                // one kept.
                                do {
                                    RegistrationStatus = cursorRegStatus.getInt(cursorRegStatus.getColumnIndex("Registration_RegStatus"));
                                } while (cursorRegStatus.moveToNext());
                            } else {
                                Toast.makeText(DailyBook
                                        .this, "No Registration_RegStatus", Toast.LENGTH_SHORT).show();
                            }
                            cursorRegStatus.close();

                            // toDays truncates, so a payment date ten days back gives 10 and sets
                            // the flag, while seven days and some hours gives 7 and does not.
                            if (TimeUnit.MILLISECONDS.toDays(diff) > 7 && RegistrationStatus != 2) {
                                hasUnPaidFees = 1;
                            }
                        } catch (Exception e) {
                            ErrorCode = "CE01";
                            Log.i(TAG, "onCreate: " + e.getMessage());
                            // The logged text is the exception message plus the line number of the
                            // first stack frame; the other catch blocks log the same way.
                            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                            e.printStackTrace();
                        }
                    }
                    Student student = new Student(stdID, orgID, stdName, stdNo, stdClass, subClass, DbName, GardID, Suspended, Suspended, 0, 0, hasUnPaidFees);
                    students.add(student);
                } while (mCursorstudent.moveToNext());

                // Appending a pipe and removing "||" drops the trailing separator: "5|9|" becomes
                // "5|9||" and then "5|9", and a single "5|" becomes "5".
                if (AllStds != "") {
                    AllStds = AllStds + "|";
                    AllStds = AllStds.replace("||", "");
                }
                Student_SpinnerAdapter adapter1 = new Student_SpinnerAdapter(DailyBook
                        .this, students);
                student_spinnser.setAdapter(adapter1);
                // Restores the index stored by SaveStudentPosition, which is 0 when nothing was
                // saved.
                student_spinnser.setSelection(getLastSelectedPos());
            } else {
                Toast.makeText(DailyBook
                        .this, "NO STUDENTS", Toast.LENGTH_SHORT).show();
            }
            mCursorstudent.close();

            // The progress dialog cannot be cancelled, so it blocks the screen until the response
            // or error callback dismisses it. When offline, only a toast is shown here.
            if (checkNetworkConnection()) {
                progressDialog = new ProgressDialog(DailyBook
                        .this);
                progressDialog.setMessage(getBaseContext().getResources().getString(R.string.p_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
                UpdateDailyFromServer();
            } else {
                Toast.makeText(DailyBook
                        .this, "لايوجد إتصال بالانترنت", Toast.LENGTH_SHORT).show();
            }


            student_spinnser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Saved at once, so the next opening of the screen restores the same
                        // student.
                        STUDENT_POSITION = position;
                        SaveStudentPosition(STUDENT_POSITION);
                        // Reads only local rows for the date currently shown, without contacting
                        // the server.
                        DisplayDaily(students.get(STUDENT_POSITION).getStudent_id(), DateSelection.getText().toString(), String.valueOf(students.get(STUDENT_POSITION).getOrg_ID()));
                    } catch (Exception e) {
                        ErrorCode = "CE02";
                        Log.i(TAG, "onItemSelected: " + e.getMessage());
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            DateSelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final Calendar c = Calendar.getInstance();// to get the current date
                        // After ResetDate the saved date is empty and the picker opens on today;
                        // otherwise it opens on the last picked date.
                        if (!pUtil.getLastDate().equals("")) {
                            String[] dateString = pUtil.getLastDate().split("-");
                            y = Integer.parseInt(dateString[0]);
                            // A saved "yyyy-03-05" gives month 2 and day 5, because the picker
                            // counts months from 0.
                            month = Integer.parseInt(dateString[1]) - 1;
                            day = Integer.parseInt(dateString[2]);
                        } else {
                            y = c.get(Calendar.YEAR);
                            month = c.get(Calendar.MONTH);
                            day = c.get(Calendar.DAY_OF_MONTH);
                        }
                        // mDateSetListener is read when the click happens; it is assigned further
                        // down in onCreate, before any click can arrive.
                        DatePickerDialog datePickerDialog = new DatePickerDialog
                                (DailyBook
                                        .this, android.R.style.Theme_Holo_Light_Dialog_MinWidth, mDateSetListener, y, month, day);
                        // Clears the dialog window's background so only the Holo picker itself is
                        // drawn.
                        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        datePickerDialog.setCancelable(false);
                        datePickerDialog.show();
                    } catch (Exception e) {
                        ErrorCode = "CE03";
                        Log.i(TAG, "onClick: " + e.getMessage());
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                    }
                }
            });

            mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // The picker reports months from 0, so March arrives as 2 and becomes 3 here.
                    month = month + 1;
                    try {
                        String dayStr = "";
                        String monthstr = "";

                        // Pads to two digits so the text keeps the yyyy-MM-dd form: day 5 and
                        // month 3 give "-03-05".
                        if (dayOfMonth < 10) {
                            dayStr = "0" + dayOfMonth;
                        } else {
                            dayStr = "" + dayOfMonth;
                        }
                        if (month < 10) {
                            monthstr = "0" + month;
                        } else {
                            monthstr = "" + month;
                        }
                        String finalDate = year + "-" + monthstr + "-" + dayStr;
                        // Saved so the next picker opens on this date instead of today.
                        pUtil.SaveDate(finalDate);
                        // Clears the previous date's entries right away, so they are not shown
                        // while the new date loads.
                        DailyBookList.clear();
                        daily_book_adapter.notifyDataSetChanged();
                        // Must be set before UpdateDailyFromServer below, because the request
                        // parameters and the later DisplayDaily read the date from this text.
                        DateSelection.setText(year + "-" + monthstr + "-" + dayStr);
                    } catch (Exception e) {
                        Log.i(TAG, "onDateSet: " + e.getMessage());
                        ErrorCode = "CE03";
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                    }

                    try {
                        // When online, the sync callback calls DisplayDaily itself; when offline,
                        // the stored rows are shown straight away.
                        if (checkNetworkConnection()) {
                            progressDialog = new ProgressDialog(DailyBook
                                    .this);
                            progressDialog.setMessage(getBaseContext().getResources().getString(R.string.p_wait));
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            UpdateDailyFromServer();
                        } else {
                            Toast.makeText(DailyBook
                                    .this, "لايوجد إتصال بالانترنت", Toast.LENGTH_SHORT).show();
                            DisplayDaily(students.get(STUDENT_POSITION).getStudent_id(), DateSelection.getText().toString(), String.valueOf(students.get(STUDENT_POSITION).getOrg_ID()));
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "onDateSet:  " + e.getMessage());
                        ErrorCode = "CE04";
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                    }
                }
            };
        } catch (Exception e) {
            Log.i(TAG, "onCreate: " + e.getMessage());
            ErrorCode = "CE05";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Reads My_Lang from the Language preferences and returns "ar" when nothing is stored; if
     * reading fails, it returns an empty string.
     */
    private String getLocal() {
        String Locallang = "";
        try {
            SharedPreferences languagePref = getSharedPreferences("Language", Context.MODE_PRIVATE);
            Locallang = languagePref.getString("My_Lang", "ar");
        } catch (Exception e) {
            Log.i(TAG, "getLocal: " + e.getMessage());
            ErrorCode = "CE06";
            DbManager.getInstance(getBaseContext()).getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(DailyBook
                    .this).ShowWaringDailog(ErrorCode);
        }
        return Locallang;
    }

    /**
     * The suspended and unpaid-fee check uses the student at STUDENT_POSITION, not the StudentID
     * argument, so callers pass that same student's id and org.
     */
    public void DisplayDaily(int StudentID, String Date, String StdORGID) {
        try {
            // Either flag equal to 1 sends control to the suspended view, and no rows are read.
            if (students.get(STUDENT_POSITION).getSuspended() != 1 && students.get(STUDENT_POSITION).getHasUnPaidFees() != 1) {
                try {
                    MainContent.setVisibility(View.VISIBLE);
                    no_tables.setVisibility(View.GONE);
                    loadingFram.setVisibility(View.GONE);
                    Suspended.setVisibility(View.GONE);
                    // Emptied before refilling, so repeated calls for the same date do not append
                    // duplicate entries.
                    DailyBookList.clear();
                    daily_book_adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    Log.i(TAG, "DisplayDaily: " + e.getMessage());
                    ErrorCode = "CE08";
                    DbManager.getInstance(getBaseContext()).getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                    AppConst.getInstance(DailyBook
                            .this).ShowWaringDailog(ErrorCode);
                }
                Log.i("DailyTrack", "Selected With: StdID=" + StudentID + ", DailyDate:" + Date + ", OrgID:" + StdORGID);
                // Rows are matched on student id, date text and org id, so the date must be in the
                // same yyyy-MM-dd form in which the rows were stored.
                Cursor mCursor = DbManager.getInstance(getBaseContext()).getDaily_Book(StudentID, Date, StdORGID);
                Log.i("DailyTrack", "Selected Rows: " + mCursor.getCount());
                // moveToFirst returns false on an empty cursor, and that case shows the no_tables
                // view.
                if (mCursor.moveToFirst()) {
                    while (!mCursor.isAfterLast()) {
                        String daily_book_Detail = mCursor.getString(mCursor.getColumnIndex("daily_book_Detail"));
                        String daily_book_Date = mCursor.getString(mCursor.getColumnIndex("daily_book_Date"));
                        int daily_book_StdID = mCursor.getInt(mCursor.getColumnIndex("daily_book_StdID"));
                        String subjectName = mCursor.getString(mCursor.getColumnIndex("SubjectName"));
                        String teacherName = mCursor.getString(mCursor.getColumnIndex("TeacherName"));
                        Model_DailyBook model_dailyBook = new Model_DailyBook(daily_book_Detail, daily_book_Date, daily_book_StdID, subjectName, teacherName);
                        DailyBookList.add(model_dailyBook);

                        mCursor.moveToNext();
                    }

                    // The list was filled directly above; the notify is posted to the main looper
                    // through handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                daily_book_adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                Log.i(TAG, "run: " + e.getMessage());
                                ErrorCode = "CE09";
                                DbManager.getInstance(getBaseContext()).getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                AppConst.getInstance(DailyBook
                                        .this).ShowWaringDailog(ErrorCode);
                            }
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // Cleared again in case the list was filled between the earlier
                                // clear and this runnable.
                                DailyBookList.clear();
                                loadingFram.setVisibility(View.GONE);
                                MainContent.setVisibility(View.GONE);
                                no_tables.setVisibility(View.VISIBLE);
                                daily_book_adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                ErrorCode = "CE010";
                                Log.i(TAG, "run: " + e.getMessage());
                                DbManager.getInstance(getBaseContext()).getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                AppConst.getInstance(DailyBook
                                        .this).ShowWaringDailog(ErrorCode);
                            }

                        }
                    });
                }
                // Closed right after the rows are copied into DailyBookList, which the posted
                // runnables use, so they do not need the cursor.
                mCursor.close();
            } else {
                //show suspended message
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MainContent.setVisibility(View.GONE);
                            no_tables.setVisibility(View.GONE);
                            loadingFram.setVisibility(View.GONE);
                            Suspended.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Log.i(TAG, "run: " + e.getMessage());
                            ErrorCode = "CE07";
                            DbManager.getInstance(getBaseContext()).getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                            AppConst.getInstance(DailyBook
                                    .this).ShowWaringDailog(ErrorCode);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(TAG, "DisplayDaily: " + e.getMessage());
            ErrorCode = "CE011";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(DailyBook
                    .this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Sends one POST for every student in AllStds on the date in DateSelection. On success it
     * replaces that date's stored rows with the server's rows, and both the response and error
     * paths finish by calling DisplayDaily on the local data.
     */
    private void UpdateDailyFromServer() {
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10:2979/myschool_connect/guardians/app-getDailyTemp.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i("DailyTrack", "response: " + response);
                    try {
                        // Any JSON or decoding failure below jumps to the catch, which shows a
                        // warning dialog and a toast and dismisses the progress dialog.
                        JSONObject jsonObject = new JSONObject(response);
                        String ErrCode = jsonObject.getString("ErrorCode");

                        // "0000" means the answer carries entries; "9999" and any other code only
                        // log and dismiss.
                        if (ErrCode.equals("0000")) {
                            JSONArray DailyJArray = jsonObject.getJSONArray("DailyBook");
                            // An empty or missing array leaves the stored rows of that date
                            // untouched, so previously synced entries still show.
                            if (DailyJArray != null && DailyJArray.length() > 0) {
                                // Deletes every stored row of the chosen date before inserting, so
                                // the server's list replaces the old one instead of adding to it.
                                Log.i("DailyTrack", "DeletedRows: " + DbManager.getInstance(getBaseContext()).DeleteDailyBook(DateSelection.getText().toString()));
                                for (int i = 0; i < DailyJArray.length(); i++) {
                                    JSONObject jo0 = (JSONObject) DailyJArray.get(i);
                                    String DailyBookID = jo0.getString("DailyBookID");
                                    String org_id = jo0.getString("OrgID");
                                    String stdID = jo0.getString("StdID");
                                    String UnicodeString = jo0.getString("DailyBookDetails");
                                    // Details, subject name and staff name arrive Base64-encoded;
                                    // flag 0 is Base64.DEFAULT, and the decoded bytes are read as
                                    // UTF-8.
                                    byte[] d_book_details_bytes = Base64.decode(UnicodeString, 0);
                                    String d_book_details = new String(d_book_details_bytes, "UTF-8");
                                    Log.i("DailyTrack", "d_book_details: " + d_book_details);
                                    String d_book_date = jo0.getString("DailyBookDate");
                                    String SubjectNameString = jo0.getString("SubjectName");
                                    byte[] SubjectNameBytes = Base64.decode(SubjectNameString, 0);
                                    String SubjectName = new String(SubjectNameBytes, "UTF-8");

                                    String StaffNameString = jo0.getString("StaffName");
                                    byte[] StaffNameBytes = Base64.decode(StaffNameString, 0);
                                    String StaffName = new String(StaffNameBytes, "UTF-8");

                                    // A non-numeric StdID or DailyBookID throws here; the catch
                                    // then skips the remaining rows, while the date's old rows are
                                    // already deleted.
                                    String Inserted = DbManager.getInstance(getBaseContext()).insertDailyBook(d_book_details, d_book_date, Integer.parseInt(stdID), org_id, Integer.valueOf(DailyBookID), SubjectName, StaffName) + "";
                                    Log.i("DailyTrack", "InsertDailyResult: ID=" + Inserted + ", StdID=" + stdID + ", ServerDailyBookID=" + DailyBookID);

                                }
                            }

                            progressDialog.dismiss();

                        } else if (ErrCode.equals("9999")) {
                            // getString throws when the key is absent, which sends this answer to
                            // the catch as well.
                            String ResponseStatusAndroid = jsonObject.getString("ResponseStatusAndroid");
                            Log.i("DailyTrack", "ResponseStatusAndroid: " + ResponseStatusAndroid);
                            progressDialog.dismiss();
                        } else {
                            Log.i("DailyTrack", "ErrorCode: " + ErrCode);
                            progressDialog.dismiss();
                        }

                    } catch (Exception e) {
                        Log.i(TAG, "onResponse: " + e.getMessage());
                        ErrorCode = "CE012";
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(DailyBook
                                .this).ShowWaringDailog(ErrorCode);
                        Toast.makeText(DailyBook
                                .this, "خطأ في استجابة المخدم", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }

                    // Runs after every answer, successful or not; it is skipped when no students
                    // were loaded, since STUDENT_POSITION would then index an empty list.
                    if (!students.isEmpty()) {
                        DisplayDaily(students.get(STUDENT_POSITION).getStudent_id(), DateSelection.getText().toString(), String.valueOf(students.get(STUDENT_POSITION).getOrg_ID()));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On timeout or any network error, the rows already stored for that date are
                    // shown.
                    try {
                        Toast.makeText(DailyBook
                                .this, "خطأ في الاتصال بالإنترنت", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                        // the stored book of the chosen date, as after an answer
                        DisplayDaily(students.get(STUDENT_POSITION).getStudent_id(), DateSelection.getText().toString(), String.valueOf(students.get(STUDENT_POSITION).getOrg_ID()));
                    } catch (Exception e) {
                        Log.i(TAG, "onErrorResponse: " + e.getMessage());
                        ErrorCode = "CE013";
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(DailyBook
                                .this).ShowWaringDailog(ErrorCode);
                    }

                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("MainJsonChoice", "getDailyBookByDateFromGate");
                    params.put("DbName", DbName);
                    params.put("GardID", "0");
                    params.put("StdID", "0");
                    params.put("DailyBookDate", DateSelection.getText().toString());
                    params.put("AllStds", AllStds);
                    params.put("AppType", "1");
                    Log.i(TAG, "getParams: " + params);
                    return params;
                }
            };
            // Volley's DefaultRetryPolicy waits 1000 ms, retries once, and with multiplier 1
            // doubles the timeout, so the retry waits 2000 ms.
            int socketTimeOut = 1000;// timeout in milliseconds

            RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut, 1, 1f);

            stringRequest.setRetryPolicy(retryPolicy);
            // MySingleton holds the Volley request queue; the callbacks above run on the main
            // thread once the request finishes.
            MySingleton.getmInstance(DailyBook
                    .this).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            Log.i(TAG, "UpdateDailyFromServer: " + e.getMessage());
            ErrorCode = "CE014";
            DbManager.getInstance(getBaseContext()).getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(DailyBook
                    .this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * True only when an active network exists and reports itself connected; false when there is
     * none or when the lookup throws.
     */
    public boolean checkNetworkConnection() {

        boolean isConnected = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnected())

                isConnected = true;
        } catch (Exception e) {
            Log.i(TAG, "checkNetworkConnection: " + e.getMessage());
            ErrorCode = "CE015";
            DbManager.getInstance(getBaseContext()).getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(DailyBook
                    .this).ShowWaringDailog(ErrorCode);
        }
        return isConnected;
    }

    /**
     * Stored under KEY_POS in the myschool preferences; apply writes in the background, so the
     * call returns at once.
     */
    private void SaveStudentPosition(int position) {
        try {
            pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
            editor.putInt(KEY_POS, position); // Storing position
            editor.apply(); // commit changes
        } catch (Exception e) {
            Log.i(TAG, "SaveStudentPosition: " + e.getMessage());
            ErrorCode = "CE016";
            DbManager.getInstance(getBaseContext()).getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(DailyBook
                    .this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Returns 0 when no position was saved or the read fails; onCreate passes it straight to the
     * spinner.
     */
    private int getLastSelectedPos() {
        int savedposition = 0;
        try {
            pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
            savedposition = pref.getInt(KEY_POS, 0);
        } catch (Exception e) {
            Log.i(TAG, "getLastSelectedPos: " + e.getMessage());
            ErrorCode = "CE017";
            DbManager.getInstance(getBaseContext()).getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(DailyBook
                    .this).ShowWaringDailog(ErrorCode);
        }
        return savedposition;
    }

    /**
     * Clears the saved picker date as the screen ends, matching the reset in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            pUtil.ResetDate();
        } catch (Exception e) {
            Log.i(TAG, "onDestroy: " + e.getMessage());
            ErrorCode = "CE018";
            DbManager.getInstance(getBaseContext()).getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(DailyBook
                    .this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Wall-clock milliseconds since the epoch; onPause stores them as text.
     */
    private long getCurrentTimeStamp() {
        return System.currentTimeMillis();
    }


    /**
     * If CheckLastLogin reports the login as expired, is_login is set to false and Login is
     * started with a cleared task, which removes this screen from the back stack.
     */
    @Override
    protected void onRestart() {
        try {
            LastLogin lastLogin = new LastLogin(DailyBook
                    .this);
            Boolean isExpire = lastLogin.CheckLastLogin();

            if (isExpire) {
                pref_App = getSharedPreferences(PREF_NAME_App, PRIVATE_MODE);
                editor_App = pref_App.edit();
                editor_App.putBoolean("is_login", false);
                editor_App.apply(); // commit changes

                Intent intent = new Intent(DailyBook
                        .this, Login.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } catch (Exception ex) {
            Log.i(TAG, "onRestart: " + ex.getMessage());
            ErrorCode = "CE019";
            DbManager.getInstance(getBaseContext()).getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(DailyBook
                    .this).ShowWaringDailog(ErrorCode);
        }

        // super.onRestart runs after the check, including when the check failed and was logged.
        super.onRestart();
    }

    /**
     * Each time the screen is paused, the current millisecond timestamp is written through
     * updateAccountLoginDate for account 1.
     */
    @Override
    protected void onPause() {
        try {
            DbManager.getInstance(getBaseContext()).updateAccountLoginDate(1, String.valueOf(getCurrentTimeStamp()));
        } catch (Exception e) {
            Log.i(TAG, "onPause: " + e.getMessage());
            ErrorCode = "CE020";
            DbManager.getInstance(getBaseContext()).getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(DailyBook
                    .this).ShowWaringDailog(ErrorCode);
        }
        super.onPause();
    }
}
