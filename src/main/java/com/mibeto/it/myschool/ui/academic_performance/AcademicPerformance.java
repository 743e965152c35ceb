/*
 * Shows a student's subject degrees and their total. onCreate calls initUi, which picks the logo
 * by language and then starts three background threads: getStudents fills the spinner and the
 * StudentData preferences, getStudentAcademicPerformance fills the RecyclerView with subject and
 * degree rows, and getDegreeAvg shows the summed degree. Each thread reads a DbManager cursor off
 * the main thread and posts its view changes through the shared handler field, which each loader
 * replaces with a new Handler made on the main thread. The threads run side by side, so they can
 * finish in any order.
 */
package com.mibeto.it.myschool.ui.academic_performance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mibeto.it.myschool.Adapter.Student_SpinnerAdapter;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.MainActivity;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.ui.behaviour.Student;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AcademicPerformance extends AppCompatActivity {

    //SharedPref For Login and Logout
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    int PRIVATE_MODE = 0;
    /**
     * This differs from PREF_NAME_App; the spinner position is saved under KEY_POS in this
     * "myschool" file.
     */
    private static final String PREF_NAME = "myschool";

    //SharedPref For App
    SharedPreferences pref_App;
    SharedPreferences.Editor editor_App;
    private static final String PREF_NAME_App = "MySchoolapp";
    static String ERROR_CODE = "EC00";
    private AcademicPerformanceAdapter performanceAdapter;
    private RecyclerView recyclerView;
    /**
     * Public and static, and rewritten for every cursor row, so after loading they hold the last
     * student's ids and are visible to other classes.
     */
    public static int std_id;
    public static int org_ID;
    Cursor cursor;
    /**
     * Shared by all three loaders; the posted runnables read the field when they run, and every
     * value it takes is a main-thread handler.
     */
    Handler handler;
    boolean Acivity_Runinn;
    Spinner student_spinnser;
    Toolbar toolbar;
    private List<AcademicPerformanceModel> performanceModelLis;
    ArrayList<Student> students;
    SharedPreferences student_App;
    SharedPreferences.Editor student_Editor_App;
    /**
     * Name of the preferences file that holds the current student's std_id, DbName, GardID, OrgId
     * and SubClassID.
     */
    private static final String STUDENT_DATA = "StudentData";
    public static final String KEY_POS = "StdPos";
    int STUDENT_POSITION = 0;
    private TextView std_degree_sum;
    static final String TAG = "AcademicPerformance";
    View Suspended;
    private ImageView LogoImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();
    }

    @Override
    public void onBackPressed() {
        // The superclass finishes the activity first; then MainActivity is started, so going back
        // from here always lands on MainActivity.
        super.onBackPressed();
        startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }

    private void initUi() {
        setContentView(R.layout.academic_performance);
        toolbar = findViewById(R.id.anim_toolbar);
        Suspended = findViewById(R.id.Suspended);

        setSupportActionBar(toolbar);
        String Lang = getLocal();
        LogoImage = findViewById(R.id.my_logo);
        if (Lang.equals("en")) {
            LogoImage.setImageResource(R.drawable.myschool_logo_en);
        } else {
            LogoImage.setImageResource(R.drawable.tool_log_bar);
        }
        std_degree_sum = findViewById(R.id.std_degree_sum);

        getStudents();
        // recyclerView is assigned here, on the main thread, before the performance loader's
        // posted runnable sets an adapter on it.
        initRecyclerView();
        getStudentAcademicPerformance();
        getDegreeAvg();
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void getStudents() {
        student_spinnser = findViewById(R.id.student_spinnser);
        handler = new Handler();

        // Taken once, so every student's part date is measured against the same moment, including
        // the current time of day.
        Date datePartChecked = Calendar.getInstance().getTime();

        students = new ArrayList<>();
        // The chosen student is kept as the other screens keep it.
        student_spinnser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner adapter is built over this same list, so the selected position is
                // also the list index.
                Student chosen = students.get(position);
                getSharedPreferences(PREF_NAME, PRIVATE_MODE).edit().putInt(KEY_POS, position).apply();
                // A user's pick overwrites the student data that the loader wrote, so later
                // screens read the chosen student.
                getSharedPreferences(STUDENT_DATA, PRIVATE_MODE).edit().putInt("std_id", chosen.getStudent_id())
                        .putString("DbName", chosen.getDbName()).putInt("GardID", chosen.getGardID())
                        .putInt("OrgId", chosen.getOrg_ID()).putInt("SubClassID", chosen.getSubClassID()).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                cursor = DbManager.getInstance(getBaseContext()).getStudents();
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        std_id = cursor.getInt(cursor.getColumnIndex("std_id"));
                        String std_No = cursor.getString(cursor.getColumnIndex("std_no"));
                        org_ID = cursor.getInt(cursor.getColumnIndex("org_ID"));
                        String std_Name = cursor.getString(cursor.getColumnIndex("std_name"));
                        String GradeName = cursor.getString(cursor.getColumnIndex("std_class"));
                        String ClassName = cursor.getString(cursor.getColumnIndex("std_sub_class"));
                        String DBName = cursor.getString(cursor.getColumnIndex("DbName"));
                        int GradeID = cursor.getInt(cursor.getColumnIndex("GardID"));
                        int isSuspended = cursor.getInt(cursor.getColumnIndex("Suspended"));
                        int subClassID = cursor.getInt(cursor.getColumnIndex("SubClassID"));
                        int hideResult   = cursor.getInt(cursor.getColumnIndex("HideResult"));
                        student_App = getSharedPreferences(STUDENT_DATA, PRIVATE_MODE);
                        student_Editor_App = student_App.edit();
                        // Each row overwrites the same keys, so until the user picks a student the
                        // file holds the last row's student.
                        student_Editor_App.putInt("std_id", std_id);
                        student_Editor_App.putString("DbName", DBName);
                        student_Editor_App.putInt("GardID", GradeID);
                        student_Editor_App.putInt("OrgId", org_ID);
                        student_Editor_App.putInt("SubClassID", subClassID);
                        student_Editor_App.apply();

                        // 1 when the part date is more than seven days old
                        int temp=0;

                        // A null part_date or a failed parse leaves temp at 0.
                        if(cursor.getString(cursor.getColumnIndex("part_date")) != null){
                            String part_dateString = cursor.getString(cursor.getColumnIndex("part_date"));
                            SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd");

                            try {
                                Date part_dateDate = sdformat.parse(part_dateString);

                                long diff = datePartChecked.getTime() - part_dateDate.getTime();

                                // toDays truncates, and the parsed date is midnight while the
                                // check time is not: a part date eight days ago checked at 10:00
                                // gives 8 days 10 hours, so 8 and temp 1; seven days ago gives 7,
                                // so temp 0.
                                long date = TimeUnit.MILLISECONDS.toDays(diff);

                                if(date > 7){
                                    temp=1;
                                }else{
                                    temp=0;
                                }

                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }


                        Student student = new Student(std_id, org_ID, std_Name, std_No, GradeName, ClassName, DBName, GradeID, isSuspended, subClassID, hideResult, temp, "");
                        students.add(student);
                    } while (cursor.moveToNext());
                    // The adapter is set once, after the whole list is built, on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Student_SpinnerAdapter spinnerAdapter = new Student_SpinnerAdapter(AcademicPerformance.this, students);
                            student_spinnser.setAdapter(spinnerAdapter);
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With no rows or a null cursor, the spinner gets no adapter and only
                            // this toast appears.
                            Toast.makeText(AcademicPerformance.this, "NO STUDENTS", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // Closed in both branches once all rows have been copied into Student objects.
                if (cursor != null) {
                    cursor.close();
                }
            }
        };
        new Thread(runnable).start();



    }

    //Get Local
    private String getLocal() {
        SharedPreferences pref = this.getSharedPreferences("Language", MODE_PRIVATE);
        String Local = pref.getString("My_Lang", "ar");
        return Local;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean checkNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        return isConnected;
    }

    private void getStudentAcademicPerformance() {

        handler = new Handler();
        // A fresh list on each call; the background thread fills it before the adapter is posted.
        performanceModelLis = new ArrayList<>();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                Cursor academicPerformanceCursor = DbManager.getInstance(getBaseContext()).getStudentDegree();
                if (academicPerformanceCursor != null && academicPerformanceCursor.getCount() > 0) {
                    academicPerformanceCursor.moveToFirst();
                    do {
                        String subjectName = academicPerformanceCursor.getString(academicPerformanceCursor.getColumnIndex("SubjectName"));
                        // Degree is read as text, so it is shown exactly as stored, with no number
                        // formatting.
                        String Degree = academicPerformanceCursor.getString(academicPerformanceCursor.getColumnIndex("Degree"));
                        AcademicPerformanceModel performanceModel = new AcademicPerformanceModel(subjectName, Degree);
                        performanceModelLis.add(performanceModel);
                    } while (academicPerformanceCursor.moveToNext());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            performanceAdapter = new AcademicPerformanceAdapter(AcademicPerformance.this, performanceModelLis);
                            // When the cursor is empty or null, no adapter is set and the list
                            // stays blank.
                            recyclerView.setAdapter(performanceAdapter);
                            performanceAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
                if (academicPerformanceCursor != null) {
                    academicPerformanceCursor.close();
                }
            }
        };
        new Thread(runnable).start();
    }

    private void getDegreeAvg() {
        handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Cursor degreeCursor = DbManager.getInstance(getBaseContext()).getSumDegree();
                if (degreeCursor != null && degreeCursor.getCount() > 0) {
                    degreeCursor.moveToFirst();
                    do {
                        // The column name must match the aggregate expression in the query text
                        // exactly; if several rows come back, each posts a setText and the last
                        // one stays.
                        String Degree = degreeCursor.getString(degreeCursor.getColumnIndex("sum(Degree)"));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                std_degree_sum.setText(Degree);
                            }
                        });
                    } while (degreeCursor.moveToNext());
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
                if (degreeCursor != null) {
                    degreeCursor.close();
                }
            }
        };
        new Thread(runnable).start();
    }
}
