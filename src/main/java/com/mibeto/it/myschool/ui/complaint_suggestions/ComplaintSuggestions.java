/*
 * Lists the signed-in family's complaints and suggestions and lets the user pick a student and
 * open a screen to add a new one for that student. onCreate calls initUi, which builds the toolbar
 * and logo, then starts two worker threads: one reads students into the spinner, the other reads
 * suggestions into the RecyclerView. Both workers hand their results to the main thread through
 * the shared handler, so views are only touched there. The spinner's chosen position is stored in
 * preferences, and the add button reads it back to pick the student whose RegID is sent on. Every
 * caught exception is logged to the database's catch log under a short error code.
 */
package com.mibeto.it.myschool.ui.complaint_suggestions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mibeto.it.myschool.Adapter.Student_SpinnerAdapter;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.MainActivity;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.ui.auth.LastLogin;
import com.mibeto.it.myschool.ui.auth.Login;
import com.mibeto.it.myschool.ui.behaviour.Student;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ComplaintSuggestions extends AppCompatActivity{

    /**
     * Editor for the "MySchoolapp" preferences; onRestart uses it to clear the is_login flag.
     */
    SharedPreferences.Editor  editor_App;
    SharedPreferences pref_App;
    private static final String PREF_NAME_App = "MySchoolapp";
    private ImageView LogoImage;
    int PRIVATE_MODE = 0;
    Student student;
    ArrayList<Student>students;
    static final String TAG = "ComplaintSuggestions";
    private static final String STUDENT_DATA = "StudentData";
    SharedPreferences student_App;
    SharedPreferences.Editor student_Editor_App;
    /**
     * Static, so it outlives this activity and is shared with any other code reading it; after
     * getStudents finishes it holds the std_id of the last row read.
     */
    public static int std_id;
    private static final String PREF_NAME ="myschool" ;
     DbManager dbManager;
    SharedPreferences pref ;
    SharedPreferences.Editor  editor;
    /**
     * Static and shared by all instances; each catch block sets its own code just before writing
     * the catch log, so the logged code matches the failing method.
     */
    static String ErrorCode = "CE00";
    /**
     * Set per student row like std_id, so it ends up holding the last row's org_ID.
     */
    public static int org_ID;
    /**
     * Cursor used by the getStudents worker; getSuggest uses its own local cursor instead.
     */
    Cursor cursor ;
    /**
     * Created on the main thread in getStudents and again in getSuggest, so every runnable posted
     * to it runs on the UI thread, where views may be changed.
     */
    Handler handler;
    Spinner student_spinnser;
    View Suspended;
    ComplaintAdapter complaintAdapter;
    List<ComplaintModel> complaintModels;
    RecyclerView recyclerView;
    Toolbar toolbar;
    int STUDENT_POSITION = 0;
    /**
     * Preference key in the "myschool" file holding the spinner position last chosen by the user.
     */
    public static final String KEY_POS = "StdPos";
    boolean Acivity_Runinn;
    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            initUi();
            // Found only after initUi has called setContentView; before that the lookup would find
            // nothing.
            FloatingActionButton floatingActionButton = findViewById(R.id.add_complaint_suggestions);
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFlatActionButtonClicked();
                }
            });

        } catch (Exception  e) {
            Log.i(TAG, "onCreate: "+e.getMessage());
            ErrorCode = "CE01";
            // The message gets the top stack frame's source position appended so the stored entry
            // points at where it failed.
            dbManager.getInstance(getBaseContext()).insertCatchLog(TAG , ErrorCode , e.getMessage() + " Line : "+e.getStackTrace()[0].getLineNumber());

        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Back from the toolbar up arrow goes through the same path as the hardware back key.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            // Back does not just return to the previous screen: it explicitly starts MainActivity
            // and finishes this one.
            startActivity(new Intent(ComplaintSuggestions.this, MainActivity.class));
            finish();
        } catch (Exception e) {
            Log.i(TAG, "onBackPressed: "+e.getMessage());
            ErrorCode = "CE02";
            dbManager.getInstance(getBaseContext()).insertCatchLog(TAG , ErrorCode , e.getMessage() + " Line : "+e.getStackTrace()[0].getLineNumber());

        }
    }
    public boolean checkNetworkConnection() {
        boolean isConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // A null active network means no connection; on any exception the result stays false.
            isConnected = (activeNetwork != null) && (activeNetwork.isConnected());
        } catch (Exception e) {
            Log.i(TAG, "checkNetworkConnection: "+e.getMessage());
            ErrorCode = "CE03";
            dbManager.getInstance(getBaseContext()).insertCatchLog(TAG , ErrorCode , e.getMessage() + " Line : "+e.getStackTrace()[0].getLineNumber());

        }
        return (isConnected);
    }
    @SuppressLint("ResourceType")
    private void initUi() {
        try {
            // Must run first: every findViewById in this class depends on this layout being set.
            setContentView(R.layout.complaint_suggestions);
            toolbar = findViewById(R.id.anim_toolbar);
            Suspended = findViewById(R.id.Suspended);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            String local = getLocal();
            LogoImage = findViewById(R.id.my_logo);
            // getLocal returns "ar" by default and "" on failure, so any value but "en" shows the
            // second logo.
            if (local.equals("en")) {
                LogoImage.setImageResource(R.drawable.myschool_logo_en);
            }else   LogoImage.setImageResource(R.drawable.tool_log_bar);
            // Order matters: the recycler view must be set up before getSuggest's posted runnables
            // call setAdapter on it, and the student spinner gets its listener before its worker
            // starts.
            getStudents();
            initRecyclerView();
            getComplaintSuggestions();
            getSuggest();

        } catch (Exception e) {
            Log.i(TAG, "initUi: "+e.getMessage());
            ErrorCode = "CE04";
            dbManager.getInstance(getBaseContext()).insertCatchLog(TAG , ErrorCode , e.getMessage() + " Line : "+e.getStackTrace()[0].getLineNumber());

        }
    }


    private void getComplaintSuggestions() {

    }

    private void getSuggest() {
        try {
            handler = new Handler();
            // A fresh list for each load, filled only by the worker thread; the UI thread sees
            // copies of it.
            complaintModels = new ArrayList<>();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Cursor cursor = null;
                    try {
                        // Runs off the main thread so the database read does not block the UI.
                        cursor = dbManager.getInstance(getBaseContext()).getAllSuggests();
                        // An empty or null result just logs a line; the list keeps whatever
                        // adapter it already had.
                        if (cursor != null && cursor.getCount() > 0){
                            cursor.moveToFirst();
                            do {
                                Log.i(TAG, "run: " + cursor.getCount());
                                int local_ID = cursor.getInt(cursor.getColumnIndex("LOCAL_SUGGEST_ID"));
                                int suggest_id = cursor.getInt(cursor.getColumnIndex("Suggest_Id"));
                                int year_id = cursor.getInt(cursor.getColumnIndex("Year_Id"));
                                int suggest_cat = cursor.getInt(cursor.getColumnIndex("Suggest_Cat"));
                                int suggest_type = cursor.getInt(cursor.getColumnIndex("Suggest_Type_Id"));
                                String suggest_text = cursor.getString(cursor.getColumnIndex("Suggest_Text"));
                                String suggest_date = cursor.getString(cursor.getColumnIndex("Suggest_Date"));
                                int subject_id = cursor.getInt(cursor.getColumnIndex("Subject_Id"));
                                String replyed = cursor.getString(cursor.getColumnIndex("Replyed"));
                                String reply_text = cursor.getString(cursor.getColumnIndex("Reply_Text"));
                                String reply_view = cursor.getString(cursor.getColumnIndex("Reply_View"));
                                String deleted = cursor.getString(cursor.getColumnIndex("Deleted"));
                                String sync = cursor.getString(cursor.getColumnIndex("Sync"));
                                String reg_id = cursor.getString(cursor.getColumnIndex("Reg_ID"));
                                // Replyed, Reply_View, Deleted and Sync are stored as text and
                                // parsed to long; a null or non-numeric value throws, ends the
                                // loop in the catch below, and leaves the rows already posted on
                                // screen.
                                ComplaintModel complaintModel = new ComplaintModel( local_ID,  suggest_id,  year_id,
                                        suggest_cat,  suggest_type,  suggest_date ,  String.valueOf(reg_id),  subject_id,  suggest_text,
                                        Long.parseLong(replyed),  reply_text, Long.parseLong(reply_view), Long.parseLong(deleted), Long.parseLong(sync));


                                complaintModels.add(complaintModel);
                                // A snapshot is posted rather than the live list, because the
                                // worker keeps adding to complaintModels while the UI thread reads
                                // it. With three rows the UI gets lists of size 1, 2 and 3 in
                                // turn, and the last adapter set shows all three.
                                final List<ComplaintModel> rowsSoFar = new ArrayList<>(complaintModels);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        complaintAdapter = new ComplaintAdapter(ComplaintSuggestions.this , rowsSoFar);
                                        recyclerView.setAdapter(complaintAdapter);
                                        complaintAdapter.notifyDataSetChanged();
                                    }
                                });

                            }while (cursor.moveToNext());
                        }else
                            Log.i(TAG, "run: "+"No Suggest Data...");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, "getSuggest: "+e.getMessage());
                        ErrorCode = "CE05";
                        dbManager.getInstance(getBaseContext()).insertCatchLog(TAG , ErrorCode , e.getMessage() + " Line : "+e.getStackTrace()[0].getLineNumber());

                    } finally {
                        // Closed in finally so the cursor is released even when parsing a row
                        // fails.
                        if (cursor != null) cursor.close();
                    }

                }

            }).start();
        } catch (Exception e) {
            // Only covers creating the handler and starting the thread; errors inside the worker
            // are caught by its own try.
            Log.i(TAG, "getSuggest: "+e.getMessage());
            ErrorCode = "CE05";
            dbManager.getInstance(getBaseContext()).insertCatchLog(TAG , ErrorCode , e.getMessage() + " Line : "+e.getStackTrace()[0].getLineNumber());

        }
    }

    private void getStudents() {
        try {
            student_spinnser = (Spinner) findViewById(R.id.student_spinnser);
            handler = new Handler();
            final Date today = Calendar.getInstance().getTime();
            students  = new ArrayList<Student>();
            // The chosen student is the one a new complaint is written and sent for.
            student_spinnser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position indexes the same students list the spinner adapter was built from.
                    Student chosen = students.get(position);
                    // Saving the position lets the add button and later visits reselect the same
                    // student.
                    getSharedPreferences(PREF_NAME, PRIVATE_MODE).edit().putInt(KEY_POS, position).apply();
                    // Overwrites the per-row values the loader wrote, so StudentData always ends
                    // up describing the chosen student.
                    getSharedPreferences(STUDENT_DATA, PRIVATE_MODE).edit().putInt("std_id", chosen.getStudent_id())
                            .putString("DbName", chosen.getDbName()).putInt("GardID", chosen.getGardID())
                            .putInt("SubClassID", chosen.getSubClassID()).apply();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Stored in the cursor field and read on the worker thread; the spinner itself
                    // is only filled later, through the handler.
                    cursor = dbManager.getInstance(getBaseContext()).getStudents();
                    if (cursor != null && cursor.getCount() > 0){
                        cursor.moveToFirst();
                        do {
                            std_id= cursor.getInt(cursor.getColumnIndex("std_id"));
                            String std_no= cursor.getString(cursor.getColumnIndex("std_no"));
                            org_ID = cursor.getInt(cursor.getColumnIndex("org_ID"));
                            String std_name= cursor.getString(cursor.getColumnIndex("std_name"));
                            String std_class= cursor.getString(cursor.getColumnIndex("std_class"));
                            String std_sub_class= cursor.getString(cursor.getColumnIndex("std_sub_class"));
                            String db_name= cursor.getString(cursor.getColumnIndex("DbName"));
                            int Garide= cursor.getInt(cursor.getColumnIndex("GardID"));
                            int Suspended= cursor.getInt(cursor.getColumnIndex("Suspended"));
                            int SubClassID = cursor.getInt(cursor.getColumnIndex("SubClassID"));
                            int HideResult = cursor.getInt(cursor.getColumnIndex("HideResult"));
                            //save std_id , DbName , GardID , SubClassID
                            student_App= getSharedPreferences(STUDENT_DATA, PRIVATE_MODE);
                            student_Editor_App = student_App.edit();
                            student_Editor_App.putInt("std_id" , std_id);
                            student_Editor_App.putString("DbName", db_name);
                            student_Editor_App.putInt("GardID" , Garide);
                            student_Editor_App.putInt("SubClassID",SubClassID );
                            student_Editor_App.apply();

                            String RegID = cursor.getString(cursor.getColumnIndex("RegID"));
                            int evaluate_Visable = 0;

                            // Without a part_date the student keeps evaluate_Visable 0.
                            if (cursor.getString(cursor.getColumnIndex("part_date")) != null){
                                String part_date = cursor.getString(cursor.getColumnIndex("part_date"));
                                SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
                                try {
                                    Date d1 = myFormat.parse(part_date);
                                    long diff = today.getTime() - d1.getTime();
                                    // toDays truncates, so a part_date 8 days back gives 8 and
                                    // sets 1, while 7 days and some hours gives 7 and keeps 0. A
                                    // date that fails to parse also keeps 0.
                                    if (TimeUnit.MILLISECONDS.toDays(diff) > 7)
                                        evaluate_Visable = 1;
                                    else
                                        evaluate_Visable = 0;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            student = new Student( std_id ,  org_ID ,  std_name , std_no,
                                    std_class ,  std_sub_class ,  db_name ,  Garide,  Suspended,
                                    SubClassID,  HideResult,  evaluate_Visable,  RegID);
                            students.add(student);

                        }while (cursor.moveToNext());
                        // The spinner is filled on the UI thread once all students are read.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                student_spinnser.setAdapter(new Student_SpinnerAdapter(ComplaintSuggestions.this, students));
                                // Restores the saved position; setting the selection also fires
                                // the listener, which rewrites the preferences for that student.
                                student_spinnser.setSelection(getLastSelectedPos());
                            }
                        });

                    }else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Shown on the UI thread, since a Toast cannot be made from the
                                // worker thread.
                                Toast.makeText(ComplaintSuggestions.this, "NO STUDENTS", Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                    // Closed after both branches, once every row has been copied into Student
                    // objects.
                    if (cursor != null) cursor.close();
                }
            }).start();
        } catch (Exception e) {
            Log.i(TAG, "getStudents: "+e.getMessage());
            ErrorCode = "CE06";
            dbManager.getInstance(getBaseContext()).insertCatchLog(TAG , ErrorCode , e.getMessage() + " Line : "+e.getStackTrace()[0].getLineNumber());

        }

    }

    // saved app language, "ar" by default
    private String getLocal() {
        String local ;
        try {
            SharedPreferences prefs = getSharedPreferences("Language", MODE_PRIVATE);
            // Reads the "My_Lang" key from the "Language" file, falling back to "ar".
            local = prefs.getString("My_Lang", "ar");
            return local;
        } catch (Exception e) {
            Log.i(TAG, "getLocal: "+e.getMessage());
            ErrorCode = "CE07";
            dbManager.getInstance(getBaseContext()).insertCatchLog(TAG , ErrorCode , e.getMessage() + " Line : "+e.getStackTrace()[0].getLineNumber());

        }
        // Reached only after an exception; callers then treat the language as not "en".
        return "";
    }
    @Override
    protected void onRestart() {
        try {
            LastLogin lastLogin = new LastLogin(ComplaintSuggestions.this);
            // When the last-login check fails the stored login flag is cleared and Login is
            // started with NEW_TASK and CLEAR_TASK, so the back stack is dropped and the user
            // cannot return here.
            if (lastLogin.CheckLastLogin()) {
                pref_App = getSharedPreferences(PREF_NAME_App, PRIVATE_MODE);
                editor_App = pref_App.edit();
                editor_App.putBoolean("is_login", false);
                editor_App.apply();
                Intent intent = new Intent(this, Login.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.i(TAG, "onRestart: "+e.getMessage());
            ErrorCode = "CE08";
            dbManager.getInstance(getBaseContext()).insertCatchLog(TAG , ErrorCode , e.getMessage() + " Line : "+e.getStackTrace()[0].getLineNumber());

        }
        // Called after the check in every case, including when an exception was logged.
        super.onRestart();
    }

    private void initRecyclerView() {
        try {
            recyclerView = (RecyclerView) findViewById(R.id.time_recycler_view);
            LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(ComplaintSuggestions.this);
            LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(this);
            // A default LinearLayoutManager gives a single vertical list.
            recyclerView.setLayoutManager(linearLayoutManager1);
        } catch (Exception e) {
            Log.i(TAG, "initRecyclerView: "+e.getMessage());
            ErrorCode = "CE09";
            dbManager.getInstance(getBaseContext()).insertCatchLog(TAG , ErrorCode , e.getMessage() + " Line : "+e.getStackTrace()[0].getLineNumber());

        }

    }
    /**
     * Opens ComplaintOperations with the RegID of the student at the saved position. The work is
     * posted to the handler, so the activity starts on the main thread. This try only covers
     * starting the thread. An exception inside the posted runnable is not caught here.
     */
    private void onFlatActionButtonClicked() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int pos = getLastSelectedPos();
                            // Returns quietly if students are not loaded yet or the saved position
                            // is beyond the list, for example a saved position 3 when only 2
                            // students exist.
                            if (student_spinnser.getAdapter() == null || pos >= students.size()) return;
                            // RegID is passed as the "MyRegID" extra so ComplaintOperations knows
                            // which student the new complaint is for.
                            String myReg_ID = students.get(pos).getRegID();
                            Intent intent = new Intent(ComplaintSuggestions.this, ComplaintOperations.class);
                            intent.putExtra("MyRegID", myReg_ID);
                            startActivity(intent);
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            Log.i(TAG, "onFlatActionButtonClicked: "+e.getMessage());
            ErrorCode = "CE08";
            dbManager.getInstance(getBaseContext()).insertCatchLog(TAG , ErrorCode , e.getMessage() + " Line : "+e.getStackTrace()[0].getLineNumber());

        }
    }

    private int getLastSelectedPos() {
        try {
            pref = this.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
           // Returns 0, the first student, when nothing has been saved yet.
           return pref.getInt(KEY_POS, 0);
      } catch (Exception e) {
            Log.i(TAG, "getLastSelectedPos: "+e.getMessage());
            ErrorCode = "CE09";
             dbManager.getInstance(getBaseContext());
             dbManager.getInstance(getBaseContext()).insertCatchLog(TAG , ErrorCode , e.getMessage() + " Line : "+e.getStackTrace()[0].getLineNumber());
             // Besides logging, shows a warning dialog with the error code, then falls through to
             // return 0.
             AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
     return 0;
    }

}
