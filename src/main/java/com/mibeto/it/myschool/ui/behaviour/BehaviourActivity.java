/*
 * Screen that lets the user pick one locally stored student from a spinner and lists that
 * student's behaviour records. onCreate reads the students on a worker thread, then posts back to
 * the main thread to fill the spinner and restore the last saved position. Each spinner selection
 * saves the position and calls UpdateStudentBehaviour. That method either shows the suspended
 * panel or queries the rows and builds them off the main thread. It posts them back, dropping the
 * result if the selection changed meanwhile. Most methods catch their own exceptions, log an error
 * code through DbManager and show a warning.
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

import com.mibeto.it.myschool.Adapter.Behaviour_Adapter;
import com.mibeto.it.myschool.Adapter.Student_SpinnerAdapter;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.ui.auth.LastLogin;
import com.mibeto.it.myschool.ui.auth.Login;

import java.util.ArrayList;

public class BehaviourActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance; each catch block overwrites it with its own code
     * before logging, so it holds the code of the most recent failure.
     */
    static String ErrorCode="CE00";
    static final String TAG = "BehaviourActivity";
    /**
     * PREF_NAME stores the saved spinner position; PREF_NAME_App holds the is_login flag that
     * onRestart clears.
     */
    private static final String PREF_NAME = "myschool";
    private static final String PREF_NAME_App = "MySchoolapp";
    /**
     * 0 is the value of Context.MODE_PRIVATE, so both preference files are private to the app.
     */
    int PRIVATE_MODE = 0;
    //spinner
    Spinner student_spinnser;
    /**
     * Filled by the loading thread and read on the main thread only after the handler post, so a
     * spinner position is also an index into this list.
     */
    ArrayList<Student> students;
    //arraylist
    ArrayList<Behaviour> BehaviourList;
    Cursor cursor;
    /**
     * Created on the main thread in onCreate, so runnables posted to it from worker threads run
     * where views may be touched.
     */
    Handler handler;
    public static final String KEY_POS="StdPos";
    /**
     * Index of the current spinner selection; UpdateStudentBehaviour reads it for the suspended
     * flag and for the stale-result check.
     */
    int STUDENT_POSITION = 0;
    //SharedPreferences
    SharedPreferences pref_App;
    SharedPreferences pref;
    SharedPreferences.Editor editor_App;
    SharedPreferences.Editor editor;
    //time recyclerview
    RecyclerView recyclerView;
    Behaviour_Adapter behaviour_adapter;
    //toolbar
    Toolbar toolbar;
    ImageView LogoImage;

    //loading
    View loadingFram;
    //mainContent
    View MainContent,Suspended,no_tables;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_behaviour);
            toolbar = findViewById(R.id.anim_toolbar);
            Suspended = findViewById(R.id.Suspended);
            setSupportActionBar(toolbar);
            LogoImage = findViewById(R.id.my_logo);
            // getLocal returns "ar" when nothing was saved and "" on failure, so only an explicit
            // "en" gets the English logo.
            String mylang = getLocal();
            if (mylang.equals("en")) {
                LogoImage.setImageResource(R.drawable.myschool_logo_en);
            } else LogoImage.setImageResource(R.drawable.tool_log_bar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");

            student_spinnser = (Spinner) findViewById(R.id.student_spinnser);
            recyclerView = findViewById(R.id.time_recycler_view);
            loadingFram = findViewById(R.id.Loading_progress);

            MainContent = findViewById(R.id.container_layout);
            no_tables = findViewById(R.id.no_tables);

            // Starts in the loading state; the other panels stay hidden until a student is
            // selected and a query result arrives.
            MainContent.setVisibility(View.GONE);
            loadingFram.setVisibility(View.VISIBLE);
            no_tables.setVisibility(View.GONE);

            handler = new Handler();
            students = new ArrayList<>();
            BehaviourList = new ArrayList<>();

            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager LayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(LayoutManager);
            // The adapter keeps this list reference, so later clear/addAll calls show up after
            // notifyDataSetChanged.
            behaviour_adapter = new Behaviour_Adapter(BehaviourActivity.this, BehaviourList);
            recyclerView.setAdapter(behaviour_adapter);
            // The student query runs off the main thread; results reach the views only through
            // handler posts.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        DbManager.getInstance(getBaseContext());
                        cursor = DbManager.getInstance(getBaseContext()).getStudents();
                        // With no students the spinner never gets an adapter, so no selection
                        // event fires and the loading view stays on screen after the toast.
                        if (cursor == null || cursor.getCount() <= 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(BehaviourActivity.this, "NO STUDENTS", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            cursor.moveToFirst();
                            do {
                                // Column names must match those returned by getStudents; a missing
                                // column gives index -1 and the read fails into the catch below.
                                int std_id = cursor.getInt(cursor.getColumnIndex("std_id"));
                                String std_no = cursor.getString(cursor.getColumnIndex("std_no"));
                                int org_ID = cursor.getInt(cursor.getColumnIndex("org_ID"));
                                String std_name = cursor.getString(cursor.getColumnIndex("std_name"));
                                String std_class = cursor.getString(cursor.getColumnIndex("std_class"));
                                String std_sub_class = cursor.getString(cursor.getColumnIndex("std_sub_class"));
                                String DbName = cursor.getString(cursor.getColumnIndex("DbName"));
                                int GardID = cursor.getInt(cursor.getColumnIndex("GardID"));
                                int Std_Suspended = cursor.getInt(cursor.getColumnIndex("Suspended"));

                                Student student = new Student(std_id, org_ID, std_name, std_no, std_class, std_sub_class, DbName, GardID, Std_Suspended, Std_Suspended);
                                students.add(student);
                            } while (cursor.moveToNext());
                            // Posted because the spinner must be changed on the main thread. The
                            // listener is registered later in onCreate, but this runnable cannot
                            // run until onCreate returns on that thread, so the listener is in
                            // place for the first selection.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Student_SpinnerAdapter adapter = new Student_SpinnerAdapter(BehaviourActivity.this, students);
                                    student_spinnser.setAdapter(adapter);
                                    // Restores the saved index, e.g. a saved 2 with three students
                                    // selects the third one.
                                    student_spinnser.setSelection(getLastSelectedPos());
                                }
                            });
                        }
                    }catch (Exception e){
                        ErrorCode="CE01";
                        Log.i(TAG, "run: "+e.getMessage());
                        DbManager.getInstance(getBaseContext());
                        // The logged text is the exception message followed by the line number of
                        // the top stack frame.
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(BehaviourActivity.this).ShowWaringDailog(ErrorCode);
                    }finally {
                        // Runs whether the loop finished or threw; the spinner is built from the
                        // students list, so the cursor is no longer needed once rows are copied.
                        if (cursor != null) cursor.close();
                    }
                }
            });
            thread.start();
            student_spinnser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Clearing before the new query keeps the previous student's rows from
                        // showing while the next student's rows load.
                        BehaviourList.clear();
                        behaviour_adapter.notifyDataSetChanged();
                        // Set before UpdateStudentBehaviour, which reads this index for the
                        // suspended flag and to discard results for a student no longer selected.
                        STUDENT_POSITION=position;
                        SaveStudentPosition(position);
                        // Passes the selected student's id and org_ID, which the behaviour query
                        // and the stale check both use.
                        UpdateStudentBehaviour(students.get(STUDENT_POSITION).getStudent_id(),students.get(STUDENT_POSITION).getOrg_ID());
                    }catch (Exception e){
                        Log.i(TAG, "onItemSelected: "+e.getMessage());
                        ErrorCode="CE02";
                        DbManager.getInstance(getBaseContext());
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(BehaviourActivity.this).ShowWaringDailog(ErrorCode);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }catch (Exception e){
            Log.i(TAG, "onCreate: "+e.getMessage());
            ErrorCode="CE03";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(BehaviourActivity.this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Reads My_Lang from the "Language" preferences; the caller compares the result with "en".
     */
    private String getLocal() {
        try {
            SharedPreferences prefs = this.getSharedPreferences("Language", Context.MODE_PRIVATE);
            String mylang = prefs.getString("My_Lang", "ar");
            return mylang;
        }catch (Exception e){
            Log.i(TAG, "getLocal: "+e.getMessage());
            ErrorCode="CE04";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(BehaviourActivity.this).ShowWaringDailog(ErrorCode);
            return "";
        }
    }
    /**
     * Writes the position on a separate thread so the synchronous commit does not block the UI; it
     * reuses the pref and editor fields that getLastSelectedPos also assigns.
     */
    private void SaveStudentPosition(final int pos) {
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
        }catch (Exception e){
            Log.i(TAG, "SaveStudentPosition: "+e.getMessage());
            ErrorCode="CE05";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(BehaviourActivity.this).ShowWaringDailog(ErrorCode);
        }
    }
    /**
     * Milliseconds since the epoch, which onPause stores as a decimal string.
     */
    private long getCurrentTimeStamp() {
        return System.currentTimeMillis();
    }
    /**
     * Runs before super.onRestart: when CheckLastLogin returns true, is_login is set false and
     * Login starts in a new task that replaces this one.
     */
    @Override
    protected void onRestart() {
        try {
            if (new LastLogin(BehaviourActivity.this).CheckLastLogin()) {
                pref_App = getSharedPreferences(PREF_NAME_App, PRIVATE_MODE);
                editor_App = pref_App.edit();
                editor_App.putBoolean("is_login", false);
                editor_App.apply();
                Intent intent = new Intent(BehaviourActivity.this, Login.class);
                // NEW_TASK together with CLEAR_TASK removes the existing activities of the task,
                // so Back cannot return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }catch (Exception e){
            Log.i(TAG, "onRestart: "+e.getMessage());
            ErrorCode="CE06";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(BehaviourActivity.this).ShowWaringDailog(ErrorCode);
        }
        super.onRestart();
    }
    /**
     * Passes the constant 1 and the current time as a string, e.g. 1700000000000 becomes
     * "1700000000000", to updateAccountLoginDate each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        try {
            DbManager.getInstance(getBaseContext()).updateAccountLoginDate(1, String.valueOf(getCurrentTimeStamp()));
        }catch (Exception e){
            Log.i(TAG, "onPause: "+e.getMessage());
            ErrorCode="CE7";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(BehaviourActivity.this).ShowWaringDailog(ErrorCode);
        }
        super.onPause();
    }

    /**
     * Returns 0 when no position was saved yet or reading fails, so the first student is selected
     * by default.
     */
    private int getLastSelectedPos() {
        try {
            pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
            return pref.getInt(KEY_POS, 0);
        }catch (Exception e){
            Log.i(TAG, "getLastSelectedPos: "+e.getMessage());
            ErrorCode="CE08";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(BehaviourActivity.this).ShowWaringDailog(ErrorCode);
            return 0;
        }
    }
    /**
     * Inflates the custom toast layout, sets a fixed message and shows it for a long duration at
     * the bottom, 80 pixels up.
     */
    private void ShowWaringDailog() {
        try {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toast_layout_root));
            TextView textView = layout.findViewById(R.id.text);
            textView.setText("\u0639\u0641\u0648\u0627\u064b \u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u0645\u0648\u0642\u0648\u0641 \u0644\u0647\u0630\u0627 \u0627\u0644\u0637\u0627\u0644\u0628 \u0627\u0644\u0631\u062c\u0627\u0621 \u0645\u062a\u0627\u0628\u0639\u0629 \u0625\u062f\u0627\u0631\u0629 \u0627\u0644\u0645\u062f\u0631\u0633\u0629");
            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.BOTTOM, 0, 80);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }catch (Exception e){
            Log.i(TAG, "ShowWaringDailog: "+e.getMessage());
            ErrorCode="CE09";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(BehaviourActivity.this).ShowWaringDailog(ErrorCode);
        }
    }
    /**
     * The suspended check reads the student at STUDENT_POSITION rather than the std_id argument.
     * For a suspended student no query runs; only the loading view is hidden and the Suspended
     * panel shown.
     */
    public void UpdateStudentBehaviour(final int std_id,final int org_id) {
        try {
            if(students.get(STUDENT_POSITION).getSuspended()==1){
                loadingFram.setVisibility(View.GONE);
                Suspended.setVisibility(View.VISIBLE);
            }
            else {
                Suspended.setVisibility(View.GONE);
                // The query runs on the calling thread; the cursor is final so the worker thread
                // below can read it and close it.
                final Cursor cursor = DbManager.getInstance(getBaseContext()).getBehaviour(std_id, org_id);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Empty result: the list is cleared and only no_tables is shown.
                            if (cursor == null || cursor.getCount() <= 0) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            BehaviourList.clear();
                                            loadingFram.setVisibility(View.GONE);
                                            MainContent.setVisibility(View.GONE);
                                            no_tables.setVisibility(View.VISIBLE);
                                            behaviour_adapter.notifyDataSetChanged();
                                        }catch (Exception e){
                                            ErrorCode="CE012";
                                            Log.i(TAG, "run: "+e.getMessage());
                                            DbManager.getInstance(getBaseContext());
                                            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                                            AppConst.getInstance(BehaviourActivity.this).ShowWaringDailog(ErrorCode);
                                        }
                                    }
                                });
                            } else {
                                // The panels switch to MainContent before the rows are read, so
                                // the list appears empty until the next post fills it.
                                cursor.moveToFirst();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            MainContent.setVisibility(View.VISIBLE);
                                            no_tables.setVisibility(View.GONE);
                                            loadingFram.setVisibility(View.GONE);
                                        }catch (Exception e){
                                            ErrorCode="CE010";
                                            Log.i(TAG, "run: "+e.getMessage());
                                            DbManager.getInstance(getBaseContext());
                                            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                                            AppConst.getInstance(BehaviourActivity.this).ShowWaringDailog(ErrorCode);
                                        }
                                    }
                                });
                                // Rows are collected into a local list off the main thread, so
                                // BehaviourList is only touched inside the later post.
                                final ArrayList<Behaviour> loaded = new ArrayList<>();
                                do {
                                    int behaviourStdID = cursor.getInt(cursor.getColumnIndex("BehaviourStdID"));
                                    String behaviourName = cursor.getString(cursor.getColumnIndex("BehaviourName"));
                                    String behaviourType = cursor.getString(cursor.getColumnIndex("BehaviourType"));
                                    String behaviourDate = cursor.getString(cursor.getColumnIndex("BehaviourDate"));
                                    String behaviourDetail = cursor.getString(cursor.getColumnIndex("BehaviourDetail"));
                                    Behaviour behaviour = new Behaviour(behaviourStdID, behaviourName, behaviourType, behaviourDate, behaviourDetail);
                                    loaded.add(behaviour);
                                } while (cursor.moveToNext());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Drops stale results: if the user picked another
                                            // student while this thread ran, STUDENT_POSITION now
                                            // points elsewhere. E.g. selecting std_id 5 and then 7
                                            // before 5's rows arrive discards 5's rows.
                                            if (students.get(STUDENT_POSITION).getStudent_id() != std_id || students.get(STUDENT_POSITION).getOrg_ID() != org_id) return;
                                            BehaviourList.clear();
                                            BehaviourList.addAll(loaded);
                                            behaviour_adapter.notifyDataSetChanged();
                                        }catch (Exception e){
                                            ErrorCode="CE011";
                                            Log.i(TAG, "run: "+e.getMessage());
                                            DbManager.getInstance(getBaseContext());
                                            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                                            AppConst.getInstance(BehaviourActivity.this).ShowWaringDailog(ErrorCode);
                                        }
                                    }
                                });
                            }
                        }catch (Exception e){
                            ErrorCode="CE013";
                            Log.i(TAG, "run: "+e.getMessage());
                            DbManager.getInstance(getBaseContext());
                            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                            AppConst.getInstance(BehaviourActivity.this).ShowWaringDailog(ErrorCode);
                        }finally {
                            // Closing here is fine even though posts may still be pending, since
                            // they use only the loaded list and never the cursor.
                            if (cursor != null) cursor.close();
                        }
                    }
                });
                thread.start();
            }
        }catch (Exception e){
            Log.i(TAG, "UpdateStudentBehaviour: "+e.getMessage());
            ErrorCode="CE014";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(BehaviourActivity.this).ShowWaringDailog(ErrorCode);
        }
    }
    /**
     * True only when an active network exists and reports itself connected; a null NetworkInfo
     * gives false.
     */
    public boolean checkNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
