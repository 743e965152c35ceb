/*
 * Shows the lesson timetable of one of the account's students for one school day, chosen from two
 * spinners. onCreate reads the week's first and last day from the account row to build the day
 * list. A background thread then loads the students and posts both spinner adapters to the UI
 * thread through handler. A student pick saves its position, and a day pick (after the first)
 * updates DAY_POSITION; each starts a thread that calls setData, which queries the lessons and
 * posts the list and visibility changes back. STUDENT_POSITION, DAY_POSITION and Count are shared
 * between the listeners and these threads, while onPause stores the current time on the account
 * and onRestart may send the user back to Login.
 */
package com.mibeto.it.myschool.ui.behaviour;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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

import com.mibeto.it.myschool.Adapter.Days_SpinnerAdapter;
import com.mibeto.it.myschool.Adapter.Student_SpinnerAdapter;
import com.mibeto.it.myschool.Adapter.Time_Table_Adapter;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.ui.auth.LastLogin;
import com.mibeto.it.myschool.ui.auth.Login;

import java.util.ArrayList;
import java.util.Calendar;

public class TableActivity extends AppCompatActivity {

    Toolbar toolbar;
    Spinner student_spinnser;
    Spinner days_spinnser;
    RecyclerView recyclerView;
    /**
     * Preference key under which the selected student's spinner position is kept in the PREF_NAME
     * file; getLastSelectedPos reads it back.
     */
    public static final String KEY_POS = "StdPos";
    /**
     * Only the loading view is visible at first. MainContent is shown only when setData finds
     * rows, and no_tables when the query returns none.
     */
    View loadingFram;
    View MainContent;
    View no_tables;
    /**
     * Created in onCreate on the main thread, so every Runnable posted to it runs on the UI
     * thread; worker threads make all view and adapter changes through it.
     */
    Handler handler;
    /**
     * Bound to TimeTablelist itself, so setData refreshes it by clearing and refilling that same
     * list and then calling notifyDataSetChanged.
     */
    Time_Table_Adapter table_adapter;
    private ArrayList<TimeTable> TimeTablelist;
    private int STUDENT_SUBCLASS_ID;
    /**
     * Filled once by the loader thread in onCreate; positions in the student spinner index into
     * it.
     */
    ArrayList<Student> students;
    /**
     * Day labels from WeekStartDay to WeekEndDay, so spinner position 0 is the first school day
     * and not necessarily the first label in days_temp.
     */
    ArrayList<String> days;
    /**
     * Index into the full seven-label week, equal to the spinner position plus WeekStartDay - 1;
     * setData sends it plus one to the query.
     */
    private int DAY_POSITION = 0;
    /**
     * Position in students of the selected student, set by the student listener.
     */
    private int STUDENT_POSITION = 0;
    /**
     * Shown in place of the timetable when the selected student's suspended flag is 1.
     */
    View Suspended;
    /**
     * Lets the day spinner's first callback pass without calling setData.
     */
    int Count = 0;
    /**
     * Preferences file that holds KEY_POS.
     */
    private static final String PREF_NAME = "myschool";
    /**
     * Preferences file that holds the "is_login" flag cleared in onRestart.
     */
    private static final String PREF_NAME_App = "MySchoolapp";
    SharedPreferences.Editor editor;
    SharedPreferences.Editor editor_App;
    SharedPreferences pref;
    SharedPreferences pref_App;
    /**
     * Passed as the mode to getSharedPreferences; 0 is the value of Context.MODE_PRIVATE.
     */
    int PRIVATE_MODE = 0;
    /**
     * 1-based week bounds read from the account row and clamped to 1..7 in onCreate; both stay 0
     * if no account row is found.
     */
    int WeekEndDay;
    int WeekStartDay;
    ImageView LogoImage;
    static final String TAG = "TableActivity";
    /**
     * Code of the last caught exception, written with its message to the catch log; it is static,
     * so all instances share it.
     */
    static String ErrorCode = "CE00";


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_table);
            toolbar = findViewById(R.id.anim_toolbar);
            Suspended = findViewById(R.id.Suspended);
            // The logo depends on the stored language: "en" gets the English logo, and any other
            // value gets the other one, including the "" that getLocal returns on failure.
            String lang = getLocal();
            LogoImage = findViewById(R.id.my_logo);
            if (lang.equals("en")) {
                LogoImage.setImageResource(R.drawable.myschool_logo_en);
            } else {
                LogoImage.setImageResource(R.drawable.tool_log_bar);
            }

            student_spinnser = findViewById(R.id.student_spinnser);
            days_spinnser = findViewById(R.id.days_spinnser);
            recyclerView = findViewById(R.id.time_recycler_view);
            loadingFram = findViewById(R.id.Loading_progress);
            MainContent = findViewById(R.id.container_layout);
            no_tables = findViewById(R.id.no_tables);
            MainContent.setVisibility(View.GONE);
            loadingFram.setVisibility(View.VISIBLE);
            no_tables.setVisibility(View.GONE);
            setSupportActionBar(toolbar);
            // setSupportActionBar just above makes getSupportActionBar non-null here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");

            handler = new Handler();
            TimeTablelist = new ArrayList<>();
            students = new ArrayList<>();
            days = new ArrayList<>();

            // Seven labels in the order of getWeekDay's indices 0 through 6; days takes a slice of
            // them.
            ArrayList<String> days_temp
                    = new ArrayList<String>();
            days_temp.add(getBaseContext().getResources().getString(R.string.st_day));
            days_temp.add(getBaseContext().getResources().getString(R.string.sun_day));
            days_temp.add(getBaseContext().getResources().getString(R.string.mon_day));
            days_temp.add(getBaseContext().getResources().getString(R.string.tu_day));
            days_temp.add(getBaseContext().getResources().getString(R.string.wend_day));
            days_temp.add(getBaseContext().getResources().getString(R.string.th_day));
            days_temp.add(getBaseContext().getResources().getString(R.string.fr_day));

            // If the account cursor is null or empty, both bounds stay 0. The clamp then raises
            // WeekStartDay to 1 but leaves WeekEndDay at 0, so the loop adds no days.
            Cursor cur = DbManager.getInstance(getBaseContext()).getAccount();
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                WeekStartDay = cur.getInt(cur.getColumnIndex("WeekStartDay"));
                WeekEndDay = cur.getInt(cur.getColumnIndex("WeekEndDay"));
                Log.i("WeekEndDay", WeekEndDay + "");
            }
            if (cur != null)
                cur.close();
            Count = 0;
            // Only the low end of the start and the high end of the end are clamped; a start after
            // the end leaves days empty.
            if (WeekStartDay < 1)
                WeekStartDay = 1;
            if (WeekEndDay > 7)
                WeekEndDay = 7;
            // The bounds are 1-based and inclusive. Example: WeekStartDay 1 and WeekEndDay 5 add
            // days_temp[0] through days_temp[4], five labels.
            for (int i = WeekStartDay - 1; i <= WeekEndDay - 1; i++) {
                days.add(days_temp.get(i));
            }

            recyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);
            // The adapter is attached while the list is still empty; rows arrive later from
            // setData.
            table_adapter = new Time_Table_Adapter(this, TimeTablelist);
            recyclerView.setAdapter(table_adapter);

            // The students query runs off the UI thread. students is filled here and is handed to
            // a spinner only afterwards, in a posted Runnable that runs once the loop has ended.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Cursor cursor = DbManager.getInstance(getBaseContext()).getStudents();

                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            do {
                                int std_id = cursor.getInt(cursor.getColumnIndex("std_id"));
                                String std_no = cursor.getString(cursor.getColumnIndex("std_no"));
                                int orgID = cursor.getInt(cursor.getColumnIndex("org_ID"));
                                String std_name = cursor.getString(cursor.getColumnIndex("std_name"));
                                String std_class = cursor.getString(cursor.getColumnIndex("std_class"));
                                String std_sub_class = cursor.getString(cursor.getColumnIndex("std_sub_class"));
                                int SubClassID = cursor.getInt(cursor.getColumnIndex("SubClassID"));
                                // This local int Suspended hides the Suspended view field inside
                                // the loop.
                                int Suspended = cursor.getInt(cursor.getColumnIndex("Suspended"));

                                Student student = new Student(std_id, orgID, std_name, std_no, std_class, std_sub_class, SubClassID, Suspended, Suspended);
                                students.add(student);
                            } while (cursor.moveToNext());
                            // Posting after the loop means both spinner adapters are built from
                            // the complete student and day lists.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Student_SpinnerAdapter student_spinnerAdapter = new Student_SpinnerAdapter(TableActivity.this, students);
                                    student_spinnser.setAdapter(student_spinnerAdapter);
                                    // Restores the position saved by SaveStudentPosition, or 0 if
                                    // none is saved; the student listener then runs setData for
                                    // it.
                                    student_spinnser.setSelection(getLastSelectedPos());
                                    Days_SpinnerAdapter days_spinnerAdapter = new Days_SpinnerAdapter(TableActivity.this, days);
                                    days_spinnser.setAdapter(days_spinnerAdapter);
                                    // Today is preselected only if it falls inside the school
                                    // week. With WeekStartDay 2, Monday (index 2) becomes spinner
                                    // position 1. Outside the week the spinner stays at position
                                    // 0. DAY_POSITION is set to the shown day here, as the student
                                    // listener loads the first table for it.
                                    int wWeekDay =getWeekDay();
                                    if(wWeekDay >= WeekStartDay - 1 && wWeekDay <= WeekEndDay - 1)
                                            days_spinnser.setSelection(getWeekDay() - (WeekStartDay - 1));
                                    DAY_POSITION = days_spinnser.getSelectedItemPosition() + (WeekStartDay - 1);
                                }
                            });

                        } else {
                            // With no students, the loading view is hidden while MainContent and
                            // no_tables stay gone, so only the toast appears.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TableActivity.this, "NO STUDENTS", Toast.LENGTH_SHORT).show();
                                    loadingFram.setVisibility(View.GONE);
                                }
                            });
                        }
                        if (cursor != null)
                            cursor.close();
                    } catch (Exception e) {
                        Log.i(TAG, "run: " + e.getMessage());
                        ErrorCode = "CE01";
                        DbManager.getInstance(getBaseContext());
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);
                        AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);
                    }
                }
            }).start();

            student_spinnser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    try {
                        // Saving here means the next onCreate restores this student through
                        // getLastSelectedPos.
                        STUDENT_POSITION = position;
                        SaveStudentPosition(position);
                        // setData reads the database, so it runs on a new thread. It receives the
                        // field values as they are when that thread runs, so a later pick may
                        // already have changed DAY_POSITION.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("Callllll", "1");
                                setData(STUDENT_POSITION, DAY_POSITION);
                            }
                        }).start();

                    } catch (Exception e) {
                        Log.i(TAG, "onItemSelected: " + e.getMessage());
                        ErrorCode = "CE02";
                        DbManager.getInstance(getBaseContext());
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);
                        AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            days_spinnser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    try {
                        // Converts the spinner position back to a week index. Example:
                        // WeekStartDay 3 and spinner position 0 give DAY_POSITION 2.
                        DAY_POSITION = position + (WeekStartDay - 1);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The first selection only counts; the student selection loads the data
                                    if (Count != 0) {
                                        setData(STUDENT_POSITION, DAY_POSITION);
                                        Log.i("Callllll", "2");
                                    } else {
                                        Count++;
                                    }
                                } catch (Exception e) {
                                    Log.i(TAG, "run: " + e.getMessage());
                                    ErrorCode = "CE03";
                                    DbManager.getInstance(getBaseContext());
                                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                    AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);
                                }
                            }
                        }).start();

                    } catch (Exception e) {
                        Log.i(TAG, "onItemSelected: " + " " + e.getMessage());
                        ErrorCode = "CE04";
                        DbManager.getInstance(getBaseContext());
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } catch (Exception e) {
            Log.i(TAG, "onCreate: " + e.getMessage());
            ErrorCode = "CE05";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);

        }
    }

    /**
     * Reads "My_Lang" from the "Language" preferences, giving "ar" when it is unset and "" if
     * reading throws.
     */
    private String getLocal() {
        try {
            SharedPreferences prefs = getSharedPreferences("Language", Context.MODE_PRIVATE);
            return prefs.getString("My_Lang", "ar");
        } catch (Exception e) {
            Log.i(TAG, "getLocal: " + e.getMessage());
            ErrorCode = "CE06";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);
        }
        return "";
    }

    /**
     * Inflates the custom toast layout with the reg_suspend text and shows it for a long duration
     * at the bottom, offset 80 pixels up.
     */
    private void ShowWaringDailog() {
        try {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast,
                    (ViewGroup) findViewById(R.id.toast_layout_root));
            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(getString(R.string.reg_suspend));
            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.BOTTOM, 0, 80);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
            Log.i(TAG, "ShowWaringDailog: " + e.getMessage());
            ErrorCode = "CE07";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);
        }
    }

    // Index of today in a week that starts on Saturday
    private int getWeekDay() {
        try {
            Calendar c = Calendar.getInstance();
            int day = c.get(Calendar.DAY_OF_WEEK);
            if (Calendar.SATURDAY == day) {
                return 0;
            } else if (Calendar.SUNDAY == day) {
                return 1;
            } else if (Calendar.MONDAY == day) {
                return 2;

            } else if (Calendar.TUESDAY == day) {
                return 3;
            } else if (Calendar.WEDNESDAY == day) {
                return 4;
            } else if (Calendar.THURSDAY == day) {
                return 5;
            } else if (Calendar.FRIDAY == day) {
                return 6;
            } else {
                // Calendar.DAY_OF_WEEK is always one of the seven constants above, so this branch
                // is only a fallback to Saturday's index.
                return 0;
            }
        } catch (Exception e) {
            Log.i(TAG, "getWeekDay: " + e.getMessage());
            ErrorCode = "CE09";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);
            // A failure also falls back to index 0.
            return 0;
        }


    }

    /**
     * Stores the position under KEY_POS in the PREF_NAME file. apply writes to disk in the
     * background, but later reads in this process see the new value at once.
     */
    private void SaveStudentPosition(int position) {
        try {
            pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
            editor.putInt(KEY_POS, position);
            editor.apply();
        } catch (Exception e) {
            Log.i(TAG, "SaveStudentPosition: " + e.getMessage());
            ErrorCode = "CE010";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Returns the saved student position, or 0 when none is saved or reading fails; the editor
     * opened here writes nothing.
     */
    private int getLastSelectedPos() {
        try {
            pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
            return pref.getInt(KEY_POS, 0);
        } catch (Exception e) {
            Log.i(TAG, "getLastSelectedPos: " + e.getMessage());
            ErrorCode = "CE011";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);
        }
        return 0;

    }

    /**
     * Runs on a worker thread with the positions passed in, which shadow the fields of the same
     * names, and touches views only through handler. If students has no entry at STUDENT_POSITION,
     * get throws and the outer catch logs the error.
     */
    private void setData(int STUDENT_POSITION, final int DAY_POSITION) {
        try {
            Log.i("Callllll", "uuuu");
            // For a suspended student the loading view and main content are hidden and the suspended view
            // shown. No query runs, and TimeTablelist keeps whatever the listener left in it.
            if (students.get(STUDENT_POSITION).getSuspended() == 1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadingFram.setVisibility(View.GONE);
                            MainContent.setVisibility(View.GONE);
                            Suspended.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Log.i(TAG, "run: " + e.getMessage());
                            ErrorCode = "CE012";
                            DbManager.getInstance(getBaseContext());
                            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                            AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);
                        }
                    }
                });
            } else {
                // For a student who is not suspended, the suspended view is hidden first, in case
                // an earlier pick showed it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Suspended.setVisibility(View.GONE);
                        } catch (Exception e) {
                            Log.i(TAG, "run: " + e.getMessage());
                            ErrorCode = "CE013";
                            DbManager.getInstance(getBaseContext());
                            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                            AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);

                        }
                    }
                });

                // The query gets the student's subclass ID, the day as DAY_POSITION + 1, and the
                // student's org ID. Example: Monday is week index 2, so 3 is sent.
                Cursor cursor = DbManager.getInstance(getBaseContext()).getStdy_Tables(students.get(STUDENT_POSITION).getSubClassID(), DAY_POSITION + 1, students.get(STUDENT_POSITION).getOrg_ID());
                // The rows are read here and put in the adapter's list on the UI thread, which
                // lays the list out, so it then holds only the rows from this query.
                final ArrayList<TimeTable> rows = new ArrayList<>();
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        int WeekDay = cursor.getInt(cursor.getColumnIndex("weekday"));
                        int Lesson_No = cursor.getInt(cursor.getColumnIndex("lesson_no"));
                        String SubjectName = cursor.getString(cursor.getColumnIndex("subject_name"));
                        String StaffName = cursor.getString(cursor.getColumnIndex("staff_name"));
                        int studentID = cursor.getInt(cursor.getColumnIndex("student_id"));
                        Log.i("Lesson_No", Lesson_No + "");
                        TimeTable timeTable = new TimeTable(WeekDay, Lesson_No, SubjectName, StaffName, studentID);
                        rows.add(timeTable);
                    } while (cursor.moveToNext());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Clearing, refilling and notifying all happen on the UI thread,
                                // so the adapter never draws a half-filled list.
                                TimeTablelist.clear();
                                TimeTablelist.addAll(rows);
                                table_adapter.notifyDataSetChanged();
                                MainContent.setVisibility(View.VISIBLE);
                                no_tables.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.i(TAG, "run: " + e.getMessage());
                                ErrorCode = "CE014";
                                DbManager.getInstance(getBaseContext());
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);
                            }
                        }
                    });

                } else {
                    // With no rows, the adapter is emptied and redrawn, and no_tables replaces
                    // MainContent.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                TimeTablelist.clear();
                                TimeTablelist.addAll(rows);
                                table_adapter.notifyDataSetChanged();
                                MainContent.setVisibility(View.GONE);
                                no_tables.setVisibility(View.VISIBLE);
                                TimeTablelist.clear();
                            } catch (Exception e) {
                                Log.i(TAG, "run: " + e.getMessage());
                                ErrorCode = "CE015";
                                DbManager.getInstance(getBaseContext());
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);
                            }
                        }
                    });
                }
                // The cursor can be closed before the posts run, because rows already holds the
                // values read from it.
                if (cursor != null)
                    cursor.close();
                // Posted last, so it runs after the list update above; a Handler runs posts in the
                // order they were made.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingFram.setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception e) {
            Log.i(TAG, "setData: " + e.getMessage());
            ErrorCode = "CE016";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Current wall-clock time in milliseconds since the epoch; onPause stores it as a string.
     */
    private long getCurrentTimeStamp() {
        return System.currentTimeMillis();
    }

    @Override
    protected void onRestart() {
        // If LastLogin.CheckLastLogin returns true, "is_login" is set to false and Login starts in
        // a new task that clears this one, so Back does not return here. super.onRestart still
        // runs afterwards, on error too.
        try {
            LastLogin lastLogin = new LastLogin(this);
            boolean result_ = lastLogin.CheckLastLogin();
            if (result_) {
                pref_App = getSharedPreferences(PREF_NAME_App, PRIVATE_MODE);
                editor_App = pref_App.edit();
                editor_App.putBoolean("is_login", false);
                editor_App.apply();
                Intent intent = new Intent(this, Login.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.i(TAG, "onRestart: " + e.getMessage());
            ErrorCode = "CE017";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);
        }
        super.onRestart();
    }

    @Override
    protected void onPause() {
        try {
            // Every pause writes the current time in milliseconds, as a string, through
            // updateAccountLoginDate, with 1 as its first argument.
            DbManager.getInstance(getBaseContext()).updateAccountLoginDate(1, String.valueOf(getCurrentTimeStamp()));
        } catch (Exception e) {
            Log.i(TAG, "onPause: " + e.getMessage());
            ErrorCode = "CE018";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(TableActivity.this).ShowWaringDailog(ErrorCode);
        }
        super.onPause();
    }
}
