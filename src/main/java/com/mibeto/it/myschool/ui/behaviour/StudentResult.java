/*
 * Shows a chosen student's exam results. A worker thread loads the students from DbManager, and
 * then two spinners drive the next loads: the student spinner picks which exams to list, and the
 * exam spinner picks which subject degrees, percentage and evaluation to show. Every database read
 * runs on a new thread, and every screen change is posted through a Handler on the main thread.
 * EXAMS is shared between these threads and guarded by synchronizing on it, while STUDENT_POSITION
 * and EXAM_POSITION index into students and EXAMS. A student who is suspended, whose part date is
 * more than seven days old, or whose result is hidden gets a message panel instead of results.
 */
package com.mibeto.it.myschool.ui.behaviour;

import android.content.Context;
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

import com.mibeto.it.myschool.Adapter.Exam_SpinnerAdapter;
import com.mibeto.it.myschool.Adapter.Student_SpinnerAdapter;
import com.mibeto.it.myschool.Adapter.Subject_List_Adapter;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.ui.auth.LastLogin;
import com.mibeto.it.myschool.ui.auth.Login;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Extends AppCompatActivity so the toolbar can be set as the support action bar, with an up arrow
 * and an empty title.
 */
public class StudentResult extends AppCompatActivity {
    Exam_SpinnerAdapter examSpinnerAdapter;
    /**
     * Exams of the selected student, read by the exam spinner's adapter. Worker threads hold this
     * list's monitor while they refill it, so two loads never interleave their clear-and-add
     * steps.
     */
    ArrayList<Exam> EXAMS;
    /**
     * Percentage text from the result summary row. It stays "init" until a row has been read, and
     * it keeps the previous exam's value when a later query returns no row.
     */
    String StrStdPercentage = "init";
    /**
     * Evaluation name from the same summary row, with the same "init" and carry-over behaviour as
     * StrStdPercentage.
     */
    String StrStdEvaluation = "init";
    /**
     * Created in onCreate on the main thread, so each runnable posted to it from a worker thread
     * runs on the UI thread.
     */
    Handler handler;
    View loadingFram;
    View MainContent,Suspended;
    View no_tables;
    Spinner EXAMS_spinnser, student_spinnser;
    RecyclerView recyclerView;
    TextView StdPercent, StdEvaluation;
    /**
     * Running totals of Degree and MaxDegree. The worker thread in UpdateExamSubjects writes them,
     * and the posted UI runnable reads them for display.
     */
    float Subject_Degree_Sum, Subject_Max_Degree_Sum;
    TextView Degree_Sum, Max_Degree_Sum;
    ArrayList<Student> students;
    Toolbar toolbar;
    private static final String PREF_NAME = "myschool";
    /**
     * Key under which the last selected student spinner index is stored in the "myschool"
     * preferences.
     */
    public static final String KEY_POS = "StdPos";
    SharedPreferences pref, pref_App;
    SharedPreferences.Editor editor, editor_App;
    private static final String PREF_NAME_App = "MySchoolapp";
    /**
     * Used as the log tag and as the source name passed to insertCatchLog.
     */
    static final String TAG = "StudentResult";
    /**
     * Static and shared by every instance. Each catch block overwrites it with its own code just
     * before logging, so it holds the most recent failure code.
     */
    static String ErrorCode = "CE00";

    // Shared Preferences
    int PRIVATE_MODE = 0;

    /**
     * Holds the student query cursor on the loader thread, which closes it once every row has been
     * turned into a Student.
     */
    Cursor cursor;
    private ArrayList<Subject> subjectList;
    /**
     * Index into EXAMS. The student listener resets it to 0, and the exam listener sets it to the
     * chosen item.
     */
    private int EXAM_POSITION = 0;
    /**
     * Index into students, set on the main thread before each worker thread that reads it is
     * started.
     */
    private int STUDENT_POSITION = 0;
    private int STUDENT_SUBCLASS_ID;
    Subject_List_Adapter list_adapter;
    ImageView LogoImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before any findViewById call below, or those lookups find
        // nothing.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_result);
        // All setup runs inside one try. If a step throws, the rest is skipped, including the
        // listener wiring, and code CE08 is logged.
        try {
            toolbar = findViewById(R.id.anim_toolbar);
            Suspended = findViewById(R.id.Suspended);

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
            LogoImage = findViewById(R.id.my_logo);

            // The language saved in preferences picks the logo: "en" gets the English logo, and
            // any other value, including the default "ar", gets tool_log_bar.
            String Local = getLocal();
            // Taken once here and read by the loader thread, so every part date is measured
            // against the moment the screen was created.
            Date CurrentDate = Calendar.getInstance().getTime();

            if (Local.equals("en")) {
                LogoImage.setImageResource(R.drawable.myschool_logo_en);
            } else {
                LogoImage.setImageResource(R.drawable.tool_log_bar);
            }

            student_spinnser = findViewById(R.id.student_spinnser);
            EXAMS_spinnser = findViewById(R.id.exams_spinnser);
            recyclerView = findViewById(R.id.recycler_view);
            loadingFram = findViewById(R.id.Loading_progress);
            MainContent = findViewById(R.id.container_layout);
            no_tables = findViewById(R.id.no_tables);
            // Starting state: only the loading frame is visible until a load posts its result.
            MainContent.setVisibility(View.GONE);
            loadingFram.setVisibility(View.VISIBLE);
            no_tables.setVisibility(View.GONE);

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");

            handler = new Handler();
            subjectList = new ArrayList<>();
            students = new ArrayList<>();
            EXAMS = new ArrayList<>();
            recyclerView.setHasFixedSize(true);
            //Creating a layout Manager
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            //CreatingAdapter
            list_adapter = new Subject_List_Adapter(this, subjectList);
            recyclerView.setAdapter(list_adapter);

            // Loads the students off the main thread. Once the list is built, it posts the adapter
            // setup to the UI thread.
            new Thread(new Runnable() {
                public void run() {
                    cursor = DbManager.getInstance(getBaseContext()).getStudents();

                    // A null or empty cursor skips the loop. students stays empty, a "NO STUDENTS"
                    // toast is posted, and the adapters are still set below.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        do {
                            int std_id = cursor.getInt(cursor.getColumnIndex("std_id"));
                            String std_no = cursor.getString(cursor.getColumnIndex("std_no"));
                            int org_id = cursor.getInt(cursor.getColumnIndex("org_ID"));
                            String std_name = cursor.getString(cursor.getColumnIndex("std_name"));
                            String std_class = cursor.getString(cursor.getColumnIndex("std_class"));
                            String std_sub_class = cursor.getString(cursor.getColumnIndex("std_sub_class"));
                            String db_name = cursor.getString(cursor.getColumnIndex("DbName"));
                            int GardID = cursor.getInt(cursor.getColumnIndex("GardID"));
                            int Suspended = cursor.getInt(cursor.getColumnIndex("Suspended"));
                            int SubClassID = cursor.getInt(cursor.getColumnIndex("SubClassID"));
                            int Hide_result = cursor.getInt(cursor.getColumnIndex("HideResult"));

                            // Defaults to 0 (false). It becomes 1 only when a part date parses and
                            // is more than seven whole days old.
                            int HasUnPaidFees = 0;

                            // A null part_date leaves HasUnPaidFees at 0, so no age check is made.
                            if (cursor.getString(cursor.getColumnIndex("part_date")) != null) {

                                String PartDate = cursor.getString(cursor.getColumnIndex("part_date"));

                                // Parsing to Date yyyy-MM-dd
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

                                try {
                                    Date ParsedDate = simpleDateFormat.parse(PartDate);
                                    long difference = CurrentDate.getTime() - ParsedDate.getTime();

                                    // toDays truncates. A part date ten days back gives 10 > 7 and
                                    // sets the flag, while seven days and 23 hours gives 7, which
                                    // is not greater than 7, so the flag stays 0.
                                    if (TimeUnit.MILLISECONDS.toDays(difference) > 7) {
                                        HasUnPaidFees = 1;   // true
                                    }

                                } catch (ParseException parseException) {
                                    // An unparsable part date leaves HasUnPaidFees at 0, logs
                                    // CE02, and the loop goes on with the next student.
                                    Log.i(TAG, "run: " + parseException.getMessage());
                                    ErrorCode = "CE02";
                                    DbManager.getInstance(getBaseContext());
                                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, parseException.getMessage() + " Line : " + parseException.getStackTrace()[0].getLineNumber());
                                    AppConst.getInstance(StudentResult.this).ShowWaringDailog(ErrorCode);
                                    parseException.printStackTrace();
                                }
                            }

                            // Suspended, HideResult and HasUnPaidFees are stored here as 0/1 ints,
                            // and UpdateExams and UpdateExamSubjects compare them to 1.
                            Student stud = new Student(std_id, org_id, std_name, std_no, std_class, std_sub_class, db_name, GardID, Suspended, SubClassID, Hide_result, HasUnPaidFees, "");
                            students.add(stud);
                        } while (cursor.moveToNext());
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(StudentResult.this, "NO STUDENTS", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // Closed on both branches once every row is read. The cursor is not used after
                    // this point.
                    if (cursor != null) cursor.close();

                    // Runs after the student list is filled. examSpinnerAdapter is created here
                    // around the still-empty EXAMS list, before any selection handler can post
                    // runnables that call notifyDataSetChanged on it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                examSpinnerAdapter = new Exam_SpinnerAdapter(StudentResult.this, EXAMS);
                                EXAMS_spinnser.setAdapter(examSpinnerAdapter);
                                Student_SpinnerAdapter adapter = new Student_SpinnerAdapter(StudentResult.this, students);
                                student_spinnser.setAdapter(adapter);

                                // Restores the index saved by SaveStudentPosition, which is 0 when
                                // nothing was saved. The spinner then reports a selection, and
                                // that starts the student listener below.
                                student_spinnser.setSelection((getLastSelectedPos()));
                                student_spinnser.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                Log.i(TAG, "run: " + e.getMessage());
                                ErrorCode = "CE04";
                                DbManager.getInstance(getBaseContext());
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                AppConst.getInstance(StudentResult.this).ShowWaringDailog(ErrorCode);
                            }
                        }
                    });
                }
            }).start();

            student_spinnser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Saves the index before anything else, so reopening the screen returns to
                        // this student.
                        SaveStudentPosition(position);
                        subjectList.clear();
                        // Takes the lock so a worker thread still filling EXAMS cannot interleave
                        // with this clear.
                        synchronized (EXAMS) {
                            EXAMS.clear();
                        }
                        list_adapter.notifyDataSetChanged();
                        STUDENT_POSITION = position;
                        // Each new student starts at their first exam. The worker thread below
                        // reads index 0.
                        EXAM_POSITION = 0;
                    } catch (Exception e) {
                        Log.i(TAG, "onItemSelected: " + e.getMessage());
                        ErrorCode = "CE05";
                        DbManager.getInstance(getBaseContext());
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(StudentResult.this).ShowWaringDailog(ErrorCode);
                    }

                    // UpdateExams and UpdateExamSubjects query the database and post their UI
                    // changes, so they run on a new thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Holding the lock across both calls keeps EXAMS unchanged between
                                // filling it and reading EXAMS.get(EXAM_POSITION).
                                synchronized (EXAMS) {
                                    UpdateExams(students.get(STUDENT_POSITION).getSubClassID(), students.get(STUDENT_POSITION).getOrg_ID());
                                    // A suspended, unpaid or hidden student leaves EXAMS empty,
                                    // because it was cleared above and UpdateExams skips the
                                    // query. The size check then skips the subject load.
                                    if (EXAMS.size() > 0)
                                        UpdateExamSubjects(EXAMS.get(EXAM_POSITION).getExamID(), students.get(STUDENT_POSITION).getStudent_id(), students.get(STUDENT_POSITION).getOrg_ID(), EXAMS.get(EXAM_POSITION).getResultID());
                                }

                            } catch (Exception e) {
                                Log.i(TAG, "run: " + e.getMessage());
                                ErrorCode = "CE06";
                                DbManager.getInstance(getBaseContext());
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                AppConst.getInstance(StudentResult.this).ShowWaringDailog(ErrorCode);
                            }
                        }
                    }).start();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            EXAMS_spinnser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Clears the shown subjects and records the chosen index on the main thread
                    // before the worker thread reads EXAM_POSITION.
                    subjectList.clear();
                    EXAM_POSITION = position;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Holds the lock so a student change cannot refill EXAMS while
                                // this exam's IDs are read from it.
                                synchronized (EXAMS) {
                                    UpdateExamSubjects(EXAMS.get(EXAM_POSITION).getExamID(), students.get(STUDENT_POSITION).getStudent_id(), students.get(STUDENT_POSITION).getOrg_ID(), EXAMS.get(EXAM_POSITION).getResultID());
                                }
                            } catch (Exception e) {
                                Log.i(TAG, "run: " + e.getMessage());
                                ErrorCode = "CE07";
                                DbManager.getInstance(getBaseContext());
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                AppConst.getInstance(StudentResult.this).ShowWaringDailog(ErrorCode);
                            }
                        }
                    }).start();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (Exception e) {
            Log.i(TAG, "onCreate: " + e.getMessage());
            ErrorCode = "CE08";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Reads "My_Lang" from the "Language" preferences and returns "ar" when no value is stored.
     */
    private String getLocal() {
        SharedPreferences pref = getSharedPreferences("Language", MODE_PRIVATE);
        return pref.getString("My_Lang", "ar");
    }

    /**
     * position is captured by the runnable. commit writes synchronously, but on the worker thread,
     * so the spinner callback is not held up by the disk write.
     */
    private void SaveStudentPosition(int position) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                    editor = pref.edit();
                    editor.putInt(KEY_POS, position);
                    editor.commit();
                }
            }).start();
        } catch (Exception e) {
            Log.i(TAG, "SaveStudentPosition: " + e.getMessage());
            ErrorCode = "CE09";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Returns the stored student index, or 0 when none is saved or reading fails. A failure also
     * logs CE010.
     */
    private int getLastSelectedPos() {
        try {
            pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
            return pref.getInt(KEY_POS, 0);

        } catch (Exception e) {
            Log.i(TAG, "getLastSelectedPos: " + e.getMessage());
            ErrorCode = "CE010";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
        return 0;
    }

    /**
     * Shows a long custom toast near the bottom, 80 pixels up, using the R.layout.toast layout
     * with a fixed Arabic message.
     */
    private void ShowWaringDailog() {
        try {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toast_layout_root));

            TextView text = layout.findViewById(R.id.text);
            text.setText("عفواً التسجيل موقوف لهذا الطالب الرجاء متابعة إدارة المدرسة");
            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.BOTTOM, 0, 80);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
            Log.i(TAG, "ShowWaringDailog: " + e.getMessage());
            ErrorCode = "CE011";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Runs on a worker thread while the caller holds the EXAMS lock. The suspension and hide flags
     * come from students.get(STUDENT_POSITION), and only the IDs come from the parameters. It
     * either shows the message panel or refills EXAMS and posts the matching spinner and panel
     * changes.
     */
    public void UpdateExams(int SubClassID, int org_ID) {
        try {
            // Get Exams
            Log.i("StdResults", "In UpdateExams Suspended: " + students.get(STUDENT_POSITION).getSuspended());
            Log.i("StdResults", "In UpdateExams HasUnPaidFees: " + students.get(STUDENT_POSITION).getHasUnPaidFees());

            // Suspension or unpaid status is checked before HideResult, so a suspended student
            // always sees the reg_suspend text, even when the result is also hidden.
            if (students.get(STUDENT_POSITION).getSuspended() == 1 || students.get(STUDENT_POSITION).getHasUnPaidFees() == 1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((TextView) findViewById(R.id.text)).setText(getResources().getString(R.string.reg_suspend));
                            loadingFram.setVisibility(View.GONE);
                            Suspended.setVisibility(View.VISIBLE);
                            MainContent.setVisibility(View.GONE);
                            EXAMS_spinnser.setVisibility(View.GONE);
                            no_tables.setVisibility(View.GONE);
                        } catch (Exception e) {
                            Log.i(TAG, "run: " + e.getMessage());
                            ErrorCode = "CE012";
                            DbManager.getInstance(getBaseContext());
                            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                            AppConst.getInstance(StudentResult.this).ShowWaringDailog(ErrorCode);
                        }
                    }
                });

            } else {
                // HideResult
                if (students.get(STUDENT_POSITION).getHideResult() == 1) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                TextView textView = findViewById(R.id.text);
                                textView.setText(getResources().getString(R.string.HideResult));
                                loadingFram.setVisibility(View.GONE);
                                Suspended.setVisibility(View.VISIBLE);
                                MainContent.setVisibility(View.GONE);
                                EXAMS_spinnser.setVisibility(View.GONE);
                                no_tables.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.i(TAG, "run: " + e.getMessage());
                                ErrorCode = "CE013";
                                DbManager.getInstance(getBaseContext());
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                AppConst.getInstance(StudentResult.this).ShowWaringDailog(ErrorCode);
                            }
                        }
                    });
                } else {
                    // Hides any message panel left from a previously selected student before the
                    // exams are loaded.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Suspended.setVisibility(View.GONE);
                        }
                    });

                    Cursor cursor = DbManager.getInstance(getBaseContext()).getStudentExams(SubClassID, org_ID);
                    // Cleared again right before refilling, so that loading the same student twice
                    // never duplicates entries.
                    EXAMS.clear();
                    // moveToFirst returns false for an empty result, which leads to the no_tables
                    // branch below.
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            int exam_id = cursor.getInt(cursor.getColumnIndex("ExamID"));
                            String exam_name = cursor.getString(cursor.getColumnIndex("ExamName"));
                            String exam_date = cursor.getString(cursor.getColumnIndex("ExamDate"));
                            int result_id = cursor.getInt(cursor.getColumnIndex("ResultID"));
                            int sub_class_id = cursor.getInt(cursor.getColumnIndex("SubClassID"));
                            int exam_org_id = cursor.getInt(cursor.getColumnIndex("org_ID"));
                            Exam exam = new Exam(exam_id, exam_name, exam_date, result_id, sub_class_id, exam_org_id);
                            EXAMS.add(exam);
                            cursor.moveToNext();
                            Log.i("ExamName", exam_name);
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    MainContent.setVisibility(View.VISIBLE);
                                    no_tables.setVisibility(View.GONE);
                                    examSpinnerAdapter.notifyDataSetChanged();
                                    // EXAM_POSITION is 0 after a student change, so the spinner
                                    // shows the first exam.
                                    EXAMS_spinnser.setSelection(EXAM_POSITION);
                                    EXAMS_spinnser.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    ErrorCode = "CE014";
                                    Log.i(TAG, "run: " + e.getMessage());
                                    DbManager.getInstance(getBaseContext());
                                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                    AppConst.getInstance(StudentResult.this).ShowWaringDailog(ErrorCode);
                                }
                            }
                        });
                    } else {
                        // No exams for this sub-class: the exam spinner and main content are
                        // hidden and only no_tables is shown.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    synchronized (EXAMS) {
                                        EXAMS.clear();
                                    }
                                    examSpinnerAdapter.notifyDataSetChanged();
                                    // hide MainContent and push no_tables
                                    MainContent.setVisibility(View.GONE);
                                    EXAMS_spinnser.setVisibility(View.GONE);
                                    no_tables.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    ErrorCode = "CE015";
                                    Log.i(TAG, "run: " + e.getMessage());
                                    DbManager.getInstance(getBaseContext());
                                    DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                    AppConst.getInstance(StudentResult.this).ShowWaringDailog(ErrorCode);
                                }
                            }
                        });
                    }
                    cursor.close();

                    // Posted after either branch, so the loading frame is hidden whether or not
                    // exams were found.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadingFram.setVisibility(View.GONE);
                                examSpinnerAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                Log.i(TAG, "run: " + e.getMessage());
                                ErrorCode = "CE016";
                                DbManager.getInstance(getBaseContext());
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                AppConst.getInstance(StudentResult.this).ShowWaringDailog(ErrorCode);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "UpdateExams: " + e.getMessage());
            ErrorCode = "CE017";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(StudentResult.this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Runs on a worker thread while the caller holds the EXAMS lock. It reads the result summary
     * and then the subject degrees, sums them off the UI thread, and posts one runnable that swaps
     * in the new subject list and fills the totals.
     */
    public void UpdateExamSubjects(int ExamID, int StudentID, int org_ID, int ResultID) {
        try {
            // Get Exam Subjects
            Log.i("StdResults", "In UpdateExamSubjects Suspended: " + students.get(STUDENT_POSITION).getSuspended());
            Log.i("StdResults", "In UpdateExamSubjects HasUnPaidFees: " + students.get(STUDENT_POSITION).getHasUnPaidFees());

            // Checks the suspension and fee flags again, so an exam change for a flagged student
            // also shows the Suspended panel.
            if (students.get(STUDENT_POSITION).getSuspended() == 1 || students.get(STUDENT_POSITION).getHasUnPaidFees() == 1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MainContent.setVisibility(View.VISIBLE);
                            no_tables.setVisibility(View.GONE);
                            loadingFram.setVisibility(View.GONE);
                            Suspended.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Log.i(TAG, "run: " + e.getMessage());
                            ErrorCode = "CE018";
                            DbManager.getInstance(getBaseContext());
                            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                            AppConst.getInstance(StudentResult.this).ShowWaringDailog(ErrorCode);
                        }
                    }
                });
            } else {
                // The summary row is looked up by ResultID, not ExamID. Only the first row is
                // used.
                Cursor StudentResultCursor = DbManager.getInstance(getBaseContext()).getStudentResult(StudentID, org_ID, ResultID);

                // With no summary row, StrStdPercentage and StrStdEvaluation keep their earlier
                // values.
                if (StudentResultCursor.moveToFirst()) {
                    StrStdPercentage = StudentResultCursor.getString(StudentResultCursor.getColumnIndex("StdPercent"));
                    StrStdEvaluation = StudentResultCursor.getString(StudentResultCursor.getColumnIndex("EvaluationName"));
                }
                StudentResultCursor.close();

                Cursor cursor = DbManager.getInstance(getBaseContext()).getStudentExamSubject(ExamID, StudentID, org_ID);

                if (cursor.moveToFirst()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                    // Reset before the loop, so totals never carry over from a previous exam.
                    Subject_Degree_Sum = 0;
                    Subject_Max_Degree_Sum = 0;
                    // Built off the UI thread and handed to the posted runnable. subjectList
                    // itself is changed only in UI-thread code.
                    final ArrayList<Subject> newSubjects = new ArrayList<>();

                    while (!cursor.isAfterLast()) {
                        // Insert into List
                        int StdDegreeID = cursor.getInt(cursor.getColumnIndex("StdDegreeID"));
                        int ExamID_Subject = cursor.getInt(cursor.getColumnIndex("ExamID"));
                        String SubjectName = cursor.getString(cursor.getColumnIndex("SubjectName"));
                        String MaxDegree = cursor.getString(cursor.getColumnIndex("MaxDegree"));
                        String Degree = cursor.getString(cursor.getColumnIndex("Degree"));
                        int Calculative = cursor.getInt(cursor.getColumnIndex("Calculative"));
                        int StdID = cursor.getInt(cursor.getColumnIndex("StdID"));
                        int SujectNo = cursor.getInt(cursor.getColumnIndex("SubjectNo"));
                        int Sub_org_ID = cursor.getInt(cursor.getColumnIndex("org_ID"));
                        // Degrees are stored as strings and parsed for the sum. For example, "45"
                        // and "38.5" give 83.5. A non-numeric value throws, ends the load, and
                        // logs CE021.
                        Subject_Degree_Sum = (float) (Subject_Degree_Sum + Double.parseDouble(Degree));
                        Subject_Max_Degree_Sum = (float) (Subject_Max_Degree_Sum + Double.parseDouble(MaxDegree));

                        // Create Subject
                        Subject subject = new Subject(StdDegreeID, ExamID_Subject, SubjectName, MaxDegree, Degree, Calculative, StdID, SujectNo, Sub_org_ID);

                        // add subject to list
                        newSubjects.add(subject);
                        cursor.moveToNext();
                    }

                    // show the totals and the subject list
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                subjectList.clear();
                                subjectList.addAll(newSubjects);
                                Degree_Sum = (TextView) MainContent.findViewById(R.id.std_degree_sum);
                                Degree_Sum.setText(Subject_Degree_Sum + "");
                                Max_Degree_Sum = (TextView) MainContent.findViewById(R.id.max_degree_sum);
                                Max_Degree_Sum.setText(Subject_Max_Degree_Sum + "");
                                StdPercent = (TextView) MainContent.findViewById(R.id.std_percent);
                                // Appends a percent sign to the stored text, so "87.5" is shown as
                                // "87.5%".
                                StdPercent.setText(StrStdPercentage + "%");
                                StdEvaluation = (TextView) MainContent.findViewById(R.id.std_evaluation);
                                StdEvaluation.setText(StrStdEvaluation);
                                list_adapter.notifyDataSetChanged();
                                MainContent.setVisibility(View.VISIBLE);
                                no_tables.setVisibility(View.GONE);
                            } catch (Exception e) {
                                ErrorCode = "CE018";
                                Log.i(TAG, "run: " + e.getMessage());
                                DbManager.getInstance(getBaseContext());
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                AppConst.getInstance(StudentResult.this).ShowWaringDailog(ErrorCode);
                            }
                        }
                    });

                } else {
                    // No subject rows for this exam and student: the list is emptied and no_tables
                    // replaces the main content.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                subjectList.clear();
                                list_adapter.notifyDataSetChanged();
                                // hide MainContent and push no_tables
                                MainContent.setVisibility(View.GONE);
                                no_tables.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                Log.i(TAG, "run: " + e.getMessage());
                                ErrorCode = "CE019";
                                DbManager.getInstance(getBaseContext());
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                                AppConst.getInstance(StudentResult.this).ShowWaringDailog(ErrorCode);
                            }
                        }
                    });
                }
                cursor.close();

                // Posted last in both branches, so the loading frame is hidden after any subject
                // load.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadingFram.setVisibility(View.GONE);
                            list_adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Log.i(TAG, "run: " + e.getMessage());
                            ErrorCode = "CE020";
                            DbManager.getInstance(getBaseContext());
                            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                            AppConst.getInstance(StudentResult.this).ShowWaringDailog(ErrorCode);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(TAG, "UpdateExamSubjects: " + e.getMessage());
            ErrorCode = "CE021";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(StudentResult.this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * True only when an active network exists and reports connected. A null active network gives
     * false.
     */
    public boolean checkNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    protected void onRestart() {
        try {
            LastLogin lastLogin = new LastLogin(this);
            // When LastLogin reports true, the login flag is cleared and Login is started, and
            // this activity stays open beneath it until the task is cleared.
            if (lastLogin.CheckLastLogin()) {
                //to change value of is_login to false
                pref_App = getSharedPreferences(PREF_NAME_App, PRIVATE_MODE);
                editor_App = pref_App.edit();
                // Sets "is_login" to false in the "MySchoolapp" preferences. apply writes in the
                // background, so the Login screen can start at once.
                editor_App.putBoolean("is_login", false);
                editor_App.apply();
                Intent i = new Intent(StudentResult.this, Login.class);
                // NEW_TASK with CLEAR_TASK removes this activity and the rest of the task, so Back
                // from Login cannot return to the results.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        } catch (Exception e) {
            Log.i(TAG, "onRestart: " + e.getMessage());
            ErrorCode = "CE022";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(StudentResult.this).ShowWaringDailog(ErrorCode);
        }
        // Called after the login check, so the redirect decision is made before the framework's
        // restart handling.
        super.onRestart();
    }

    @Override
    protected void onPause() {
        try {
            // Stores the current time in milliseconds, as a string, each time the screen is
            // paused. Account 1 is the one updated.
            DbManager.getInstance(getBaseContext()).updateAccountLoginDate(1, String.valueOf(System.currentTimeMillis()));
        } catch (Exception e) {
            Log.i(TAG, "onPause: " + e.getMessage());
            ErrorCode = "CE023";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(StudentResult.this).ShowWaringDailog(ErrorCode);
        }
        super.onPause();
    }
}
