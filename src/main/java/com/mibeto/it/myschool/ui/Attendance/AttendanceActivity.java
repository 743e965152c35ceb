/*
 * Shows the attendance history of one student picked from a spinner. onCreate builds the views and
 * reads the student rows from DbManager on a worker thread. It then posts back to the main thread
 * to fill the spinner and restore the last saved position. Each selection saves its position and
 * calls UpdateStudentAttendane, which either shows the suspended view or queries attendance rows
 * on another worker thread and posts them into the list the RecyclerView adapter holds. The
 * students list, AttendanceList and STUDENT_POSITION are shared between these threads, and handler
 * posts keep view and list changes on the main thread.
 */
package com.mibeto.it.myschool.ui.Attendance;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mibeto.it.myschool.Adapter.Attendance_Adapter;
import com.mibeto.it.myschool.Adapter.Student_SpinnerAdapter;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.ui.auth.LastLogin;
import com.mibeto.it.myschool.ui.auth.Login;
import com.mibeto.it.myschool.ui.behaviour.Student;

import java.util.ArrayList;

    public class AttendanceActivity extends  AppCompatActivity {
        /**
         * Static, so one value is shared by every instance; each catch overwrites it just before
         * logging, so it holds the code of the latest failure.
         */
        static String ErrorCode = "CE00";


        Spinner student_spinnser;
        /**
         * Preference key, inside the PREF_NAME file, under which the selected spinner index is
         * stored and read back on the next onCreate.
         */
        public static final String KEY_POS = "StdPos";
        SharedPreferences pref;
        SharedPreferences.Editor editor;

        RecyclerView recyclerView;
        Toolbar toolbar;
        ImageView LogoImage;
        View Suspended;
        ArrayList<Attendance> AttendanceList;
        ArrayList<Student> students;
        Attendance_Adapter attendance_adapter;
        Cursor cursor;
        View loadingFram, MainContent;
        View no_tables;
        /**
         * Zero is the value of Context.MODE_PRIVATE, so both preference files are opened private
         * to the app.
         */
        int PRIVATE_MODE = 0;
        /**
         * Index into students of the current spinner selection, written in onItemSelected and read
         * by UpdateStudentAttendane, including by its check for stale results.
         */
        int STUDENT_POSITION = 0;
        SharedPreferences  pref_App;
        private static final String PREF_NAME_App = "MySchoolapp";
        SharedPreferences.Editor editor_App;

        /**
         * Created in onCreate on the main thread with no looper argument, so it is bound to the
         * main looper and every posted Runnable runs on the UI thread.
         */
        Handler handler;

        static final String TAG = "AttendanceActivity";

        private static final String PREF_NAME = "myschool";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_attendance);

            try {

                toolbar = findViewById(R.id.anim_toolbar);
                Suspended = findViewById(R.id.Suspended);
                setSupportActionBar(toolbar);
                LogoImage = findViewById(R.id.my_logo);


                // getLocal falls back to "ar" when no language is stored, so only an explicit "en"
                // gets the English logo; every other value gets tool_log_bar.
                if (getLocal().equals("en")){
                    LogoImage.setImageResource(R.drawable.myschool_logo_en);
                }else {
                    LogoImage.setImageResource(R.drawable.tool_log_bar);
                }
                handler = new Handler();


                // setSupportActionBar must run first, or getSupportActionBar would have no toolbar
                // to return.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle("");


                student_spinnser = findViewById(R.id.student_spinnser);

                recyclerView = findViewById(R.id.time_recycler_view);


                loadingFram = findViewById(R.id.Loading_progress);
                MainContent = findViewById(R.id.container_layout);
                no_tables = findViewById(R.id.no_tables);

                // Start in the loading state; the attendance query later switches to the content
                // view, to no_tables, or to the Suspended view.
                MainContent.setVisibility(View.GONE);
                loadingFram.setVisibility(View.VISIBLE);
                no_tables.setVisibility(View.GONE);

                students = new ArrayList<>();
                AttendanceList = new ArrayList<>();
                // The adapter keeps a reference to AttendanceList, so later code clears and
                // refills that same list in place rather than assigning a new one, then notifies
                // the adapter.
                recyclerView.setHasFixedSize(true);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);
                attendance_adapter =new Attendance_Adapter(this,AttendanceList);
                recyclerView.setAdapter(attendance_adapter);


                // Student rows are read off the main thread; the spinner is filled only through
                // the handler post at the end, after every row has been added to students.
                new Thread(new Runnable() {
                    @SuppressLint("Range")
                    @Override
                    public void run() {
                        try {
                            cursor = DbManager.getInstance(getApplicationContext()).getStudents();
                            // A null or empty cursor skips the loop and only posts a toast, since
                            // a Toast must be shown from the main thread; the spinner is still
                            // given the empty list afterwards.
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                do {
                                    int student_id = cursor.getInt(cursor.getColumnIndex("std_id"));
                                    String std_no = cursor.getString(cursor.getColumnIndex("std_no"));
                                    int org_ID = cursor.getInt(cursor.getColumnIndex("org_ID"));
                                    String std_name = cursor.getString(cursor.getColumnIndex("std_name"));
                                    String std_class = cursor.getString(cursor.getColumnIndex("std_class"));
                                    String sub_class = cursor.getString(cursor.getColumnIndex("std_sub_class"));
                                    String DbName = cursor.getString(cursor.getColumnIndex("DbName"));
                                    int GardID = cursor.getInt(cursor.getColumnIndex("GardID"));
                                    int Suspended = cursor.getInt(cursor.getColumnIndex("Suspended"));
                                    Student student = new Student(student_id, org_ID, std_name,std_no,std_class,sub_class, DbName, GardID, Suspended, Suspended);
                                    students.add(student);

                                } while (cursor.moveToNext());
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(AttendanceActivity.this, "NO STUDENTS", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                            if (cursor != null) cursor.close();


                        }catch (Exception ex){
                            ErrorCode = "CE01";
                            Log.i(TAG, "run: " + ex.getMessage());
                            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
                            AppConst.getInstance(AttendanceActivity.this).ShowWaringDailog(ErrorCode);
                        }
                        // Posted after the try/catch, so it runs even when loading threw, using
                        // whatever students were added before the failure.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                Student_SpinnerAdapter adapter = new Student_SpinnerAdapter(AttendanceActivity.this, students);
                                student_spinnser.setAdapter(adapter);
                                // This restores the index stored by SaveStudentPosition, or 0 on a
                                // first visit. The spinner then reports the selection to the
                                // listener below, which starts the first attendance load.
                                student_spinnser.setSelection(getLastSelectedPos());
                                }catch (Exception ex){
                                    ErrorCode = "CE02";
                                    Log.i(TAG, "run: " + ex.getMessage());
                                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
                                    AppConst.getInstance(AttendanceActivity.this).ShowWaringDailog(ErrorCode);
                                }
                            }
                        });


                    } }).start();


                // Registered after the worker thread starts, but the posted adapter setup cannot
                // run until onCreate returns on the main thread, so the listener is in place
                // before the spinner gets its adapter.
                student_spinnser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // The list is emptied here on the main thread, and the adapter told
                            // at once. The worker thread collects the rows, and a post to the
                            // main thread refills it and tells the adapter again.
                            AttendanceList.clear();
                            attendance_adapter.notifyDataSetChanged();
                            // STUDENT_POSITION must be set before UpdateStudentAttendane runs,
                            // because that method reads the suspended flag from students at this
                            // index rather than from its arguments.
                            STUDENT_POSITION = position;
                            SaveStudentPosition(position);
                            UpdateStudentAttendane(students.get(STUDENT_POSITION).getStudent_id(),students.get(STUDENT_POSITION).getOrg_ID());

                        }catch (Exception ex){
                            ErrorCode = "CE03";
                            Log.i(TAG, "onItemSelected: " + ex.getMessage());
                            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
                            AppConst.getInstance(AttendanceActivity.this).ShowWaringDailog(ErrorCode);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });


            }catch (Exception ex){
                Log.i(TAG, "onCreate: " + ex.getMessage());
                ErrorCode= "CE04";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            }
        }

        /* SharedPreferences save (int) selected student position.
              *
             */
            private void SaveStudentPosition(int pos) {
            try {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                            editor = pref.edit();
                            editor.putInt(KEY_POS, pos);
                            editor.commit();
                        }
                    });
                    thread.start();
            }catch (Exception ex){
                Log.i(TAG, "SaveStudentPosition: " + ex.getMessage());
                ErrorCode= "CE05";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            }
        }


        /* SharedPreferences get (String) language .
              *
             */
        private String getLocal() {
            // Returns the stored My_Lang value, or "ar" when none was saved; null is returned only
            // when reading the preferences throws.
            try {
                SharedPreferences prefs = getSharedPreferences("Language", MODE_PRIVATE);
                return prefs.getString("My_Lang", "ar");
            }catch (Exception ex){
                Log.i(TAG, "getLocal:  " + ex.getMessage());
                ErrorCode= "CE06";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            }
            return null;

        }
        private int getLastSelectedPos(){
            try {
                pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                editor = pref.edit();
                // Defaults to 0 when nothing was saved, so a first visit selects the first
                // student.
                int pos = pref.getInt(KEY_POS, 0);
                return pos;
            }catch (Exception ex){
                Log.i(TAG, "getLastSelectedPos: " + ex.getMessage());
                ErrorCode= "CE07";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            }
            return 0;
        }

        /**
         * Builds a custom-view toast from the toast layout, sets a fixed message on its text view,
         * and shows it for LENGTH_LONG at the bottom, offset 80 pixels upward. This no-argument
         * method is separate from AppConst's ShowWaringDailog(String) that the catch blocks call.
         */
        private void ShowWaringDailog() {
            try {
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast,
                        (ViewGroup) findViewById(R.id.toast_layout_root));
                // set a message
                TextView text = (TextView) layout.findViewById(R.id.text);
                text.setText("عفواً التسجيل موقوف لهذا الطالب الرجاء متابعة إدارة المدرسة");
                // Toast...
                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.BOTTOM, 0, 80);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
            }catch (Exception ex){
                Log.i(TAG, "ShowWaringDailog: " + ex.getMessage());
                ErrorCode= "CE08";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            }
        }

        /**
         * Precondition: STUDENT_POSITION already points at the student whose st_ID and org_id are
         * passed, as onItemSelected arranges.
         */
        public void UpdateStudentAttendane(int st_ID, int org_id) {
            try {
                // A suspended student (value 1) gets the Suspended view and no attendance query;
                // MainContent and no_tables are hidden.
                if (students.get(STUDENT_POSITION).getSuspended() == 1) {
                    loadingFram.setVisibility(View.GONE);
                    MainContent.setVisibility(View.GONE);
                    no_tables.setVisibility(View.GONE);
                    Suspended.setVisibility(View.VISIBLE);

                } else {
                    // Hidden explicitly for an active student in case the previous selection was a
                    // suspended one that left this view showing.
                    Suspended.setVisibility(View.GONE);
                    new Thread(new Runnable() {
                        @SuppressLint("Range")
                        @Override
                        public void run() {
                            try {
                                // This local cursor shadows the field of the same name, so each
                                // query closes only its own cursor.
                                Cursor cursor = DbManager.getInstance(getBaseContext()).getAttendance(st_ID, org_id);
                                ArrayList<Attendance> rows = new ArrayList<>();
                                // moveToFirst returns false when there are no rows, which sends
                                // control to the branch that shows no_tables.
                                if (cursor.moveToFirst()) {
                                    // The content view is shown before the rows are read; the list
                                    // stays empty, as cleared in onItemSelected, until the post
                                    // after the loop fills it.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingFram.setVisibility(View.GONE);
                                            no_tables.setVisibility(View.GONE);
                                            MainContent.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    while (!cursor.isAfterLast()) {

                                        int StdID = cursor.getInt(cursor.getColumnIndex("StdID"));
                                        String Date = cursor.getString(cursor.getColumnIndex("AttendaceDate"));
                                        String Attend = cursor.getString(cursor.getColumnIndex("Attend"));
                                        String notes = cursor.getString(cursor.getColumnIndex("Notes"));
                                        Attendance attendance = new Attendance(StdID, Date, Attend, notes);
                                        // Rows are collected off the main thread and handed to
                                        // the adapter's list in one post after the loop ends.
                                        rows.add(attendance);
                                        cursor.moveToNext();

                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Drops results for a student no longer selected.
                                            // Example: the query for student 5 in org 2 finishes
                                            // after the user has switched to student 7, so the ids
                                            // differ and the list is left alone.
                                            if (students.get(STUDENT_POSITION).getStudent_id() != st_ID || students.get(STUDENT_POSITION).getOrg_ID() != org_id) return;
                                            AttendanceList.clear();
                                            AttendanceList.addAll(rows);
                                            attendance_adapter.notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    // No rows: the list was already cleared in onItemSelected, so
                                    // notifying shows an empty list behind the no_tables view.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingFram.setVisibility(View.GONE);
                                            MainContent.setVisibility(View.GONE);
                                            no_tables.setVisibility(View.VISIBLE);
                                            attendance_adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                                // Reached after both branches, so the cursor is closed whether or
                                // not rows were found.
                                cursor.close();
                            }catch (Exception ex){
                                Log.i(TAG, "run: " + ex.getMessage());
                                ErrorCode = "CE010";
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
                                AppConst.getInstance(AttendanceActivity.this).ShowWaringDailog(ErrorCode);

                            }


                        } }).start();
                }

            }catch (Exception ex){
                Log.i(TAG, "UpdateStudentAttendane: " + ex.getMessage());
                ErrorCode = "CE012";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            }
        }

        /*
     Method to check for active Internet connection
     */
        public boolean checkNetworkConnection() {
            // Returns true only when an active network exists and reports itself connected; any
            // exception yields false.
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return (networkInfo != null && networkInfo.isConnected());
            }catch (Exception ex){
                Log.i(TAG, "checkNetworkConnection: " + ex.getMessage());
                ErrorCode = "CE013";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            }
            return false;
        }
        /*
     * Get the current time stamp
     */
        private long getCurrentTimeStamp() {
            // Milliseconds since the epoch; onPause stores it as a string for the account login
            // date.
            return System.currentTimeMillis();
        }



        @Override
        protected void onRestart() {
            try {
                // When CheckLastLogin returns true, is_login is set to false in the MySchoolapp
                // preferences and Login is started with NEW_TASK and CLEAR_TASK, which removes
                // this activity and the rest of the back stack.
                LastLogin lastLogin = new LastLogin(this);
                if (lastLogin.CheckLastLogin()) {
                    pref_App = getSharedPreferences(PREF_NAME_App, PRIVATE_MODE);
                    editor_App = pref_App.edit();
                    editor_App.putBoolean("is_login", false);
                    editor_App.apply();
                    Intent intent = new Intent(this, Login.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }catch (Exception ex){
                Log.i(TAG, "onRestart: " + ex.getMessage());
                ErrorCode = "CE014";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            }
            // Called after the check, whether or not Login was started.
            super.onRestart();
        }

        @Override
        protected void onPause() {
            try {
                DbManager dbManager = DbManager.getInstance(getApplicationContext());
                // Runs on every pause and stores the current time as the login date of the account
                // with id 1.
                dbManager.updateAccountLoginDate(1, String.valueOf(getCurrentTimeStamp()));
            }catch (Exception ex){
                Log.i(TAG, "onPause: " + ex.getMessage());
                ErrorCode = "CE015";
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            }
            super.onPause();
        }


    }
