/*
 * Serves as the app's home screen, which the user leaves only through the exit dialog. onCreate
 * restores the saved language before inflating the layout, wires the feature cards and the
 * navigation drawer, and registers two connectivity receivers. It then either schedules a
 * persisted network job or starts the background services directly. Every card click and drawer
 * row runs UpdateStudentList first, which sets the shared showGardDialog flag that decides between
 * opening a screen and showing a warning toast. onResume refreshes services, banners and guardian
 * details, onPause stores a timestamp, and onRestart may send the user back to Login. Each method
 * catches its own exceptions, stores an error code in the catch log through DbManager, and usually
 * shows it through AppConst.
 */
package com.mibeto.it.myschool;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mibeto.it.myschool.Adapter.Navigation_ViewAdapter;
import com.mibeto.it.myschool.BroadcastReciver.ConnectivityChangeBroadcastReciver;
import com.mibeto.it.myschool.BroadcastReciver.ConnectivityReciver;
import com.mibeto.it.myschool.Services.CatchLog;
import com.mibeto.it.myschool.Services.MyJobScheduler;
import com.mibeto.it.myschool.Services.RecallingMessages;
import com.mibeto.it.myschool.Services.UpdateSuggest;
import com.mibeto.it.myschool.Services.UpdateToken;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.Util.AutoStartHelper;
import com.mibeto.it.myschool.custom_font.MyTextView;
import com.mibeto.it.myschool.ui.Attendance.AttendanceActivity;
import com.mibeto.it.myschool.ui.about.AboutActivity;
import com.mibeto.it.myschool.ui.academic_performance.AcademicPerformance;
import com.mibeto.it.myschool.ui.auth.ChangePassword;
import com.mibeto.it.myschool.ui.auth.LastLogin;
import com.mibeto.it.myschool.ui.auth.Login;
import com.mibeto.it.myschool.ui.auth.RegisterationActivity;
import com.mibeto.it.myschool.ui.behaviour.BehaviourActivity;
import com.mibeto.it.myschool.ui.behaviour.StudentResult;
import com.mibeto.it.myschool.ui.behaviour.TableActivity;
import com.mibeto.it.myschool.ui.complaint_suggestions.ComplaintSuggestions;
import com.mibeto.it.myschool.ui.daily_book.DailyBook;
import com.mibeto.it.myschool.ui.fees.Fess;
import com.mibeto.it.myschool.ui.fees.TotalFees;
import com.mibeto.it.myschool.ui.relay.HomeLocation;
import com.mibeto.it.myschool.ui.relay.Trhil_Activity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the click listener for every dashboard card through onClick, and as the NavComInterface
 * whose ItemClick handles rows tapped in the navigation drawer.
 */
public class MainActivity extends AppCompatActivity  implements View.OnClickListener,NavComInterface {

     public static final String KEY_PASS = "pass";
      public static final String KEY_PHONE = "phone";
      /**
       * Name of the preferences file holding the IS_LOGIN flag; logoutUser and onRestart both
       * write false to that flag here.
       */
      private static final String PREF_NAME = "MySchoolapp";
      SharedPreferences pref;
      private static final String GUARDIAN_DATA = "GuardianData";
      SharedPreferences.Editor editor;
      /**
       * Zero is the value of Context.MODE_PRIVATE, so files opened with it can be read only by
       * this app.
       */
      int PRIVATE_MODE = 0;
      private static final String IS_LOGIN = "is_login";
      private static final String KEY_NAME ="fname";
      private static final String REG_TOKEN = "REG_TOKEN";
      /**
       * True when no student rows are stored; UpdateStudentList sets it, and onClick and the fees
       * drawer row read it right after calling that method.
       */
      boolean showGardDialog = false;
      /**
       * Identifies the job given to JobScheduler; scheduling again under the same id replaces the
       * pending job instead of adding a second one.
       */
      private static final int JOB_ID = 102;

      CardView FeesCard, AttendaneCard , DailyBook ,
             befaviourCard , StudentResult ;

    private CardView  RegCard  , PerformanceCard;
    private CardView SuggestionCard;
    DrawerLayout drawerLayout;
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    /**
     * Static, so these hold the views of the most recently created MainActivity; onCreate
     * reassigns them every time a new instance is built.
     */
    public static MyTextView notConnected, connect, recallingError;
    private TextView profilePhone , txtName;
    AlertDialog alertDialog ;
    private ImageView imgProfile;
    /**
     * Static and overwritten by each catch block before it is logged, so it holds the code of the
     * latest caught failure across all instances.
     */
    static String ErrorCode = "CE00";
    private CardView  Trhil_Card;
    private CardView  Table_card;
    private Toolbar toolbar;
    /**
     * Created on the main thread, so runnables posted from worker threads in onClick, ItemClick
     * and getDegreeAvg run on the UI thread, where startActivity and view updates belong.
     */
    private Handler handler;
    Cursor cursor;
    /**
     * Handle on the GuardianData preferences file, where getData copies the DbName, OrgID and
     * GardID of the stored students.
     */
    SharedPreferences guardian_App;
    SharedPreferences.Editor guardian_Editor_App;
    static final String TAG = "MainActivity";
    ConnectivityChangeBroadcastReciver connectivityChangeBroadcastReciver;
    ConnectivityReciver connectivityReciver;
    IntentFilter filter, connectivityFilter;
    private TextView student_avreage;
    /**
     * Language code from getLocal; "en" selects the English logo everywhere a logo is drawn, and
     * any other value, including an empty string, selects the other logo.
     */
    String language;
    ImageView LogoImage;
    private JobInfo jobInfo;
    private JobScheduler jobScheduler;
    private MyJobServiceExecuter myJobServiceExecuter;
    /**
     * Filled from the first account row in onResume and shown in the drawer header; if no row
     * exists they keep their earlier values.
     */
    String GaurdianPhone;
    String GaurdianName;



    @Override
    protected void onStart() {
        super.onStart();


    }

    /**
     * Builds the screen and starts background work in a fixed order. All steps share one try
     * block, so a failure at any step skips the rest, and the catch records CE01 and shows the
     * warning dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            // Starts a worker thread that copies student identifiers into GuardianData; it runs
            // alongside the rest of onCreate, so those values may not be written yet when onCreate
            // returns.
            getData();

            language = getLocal();

            // Must run before setContentView: setLocal changes the base context's resource
            // configuration, and strings inflated afterwards resolve in the chosen language.
            setLocal(language);

            setContentView(R.layout.activity_main);


            LogoImage = findViewById(R.id.my_logo);

            // An "en" code gets the English logo; "ar", the default from getLocal, and any other
            // code get the other logo.
            if (language.equals("en")) {

                LogoImage.setImageResource(R.drawable.myschool_logo_en);
            } else {

                LogoImage.setImageResource(R.drawable.tool_log_bar);

            }

            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            FeesCard = (CardView) findViewById(R.id.fees);
            Table_card = (CardView) findViewById(R.id.card_table);
            AttendaneCard = (CardView) findViewById(R.id.attendCard);
            DailyBook = (CardView) findViewById(R.id.DailyBook);
            befaviourCard = (CardView) findViewById(R.id.befaviourCard);
            Trhil_Card = (CardView) findViewById(R.id.trhil);
            StudentResult = (CardView) findViewById(R.id.student_result);
            RegCard = (CardView) findViewById(R.id.RegCard);
            profilePhone = (TextView) findViewById(R.id.profilePhone);
            txtName = (TextView) findViewById(R.id.profileName);
            SuggestionCard = (CardView) findViewById(R.id.SuggestionCard);
            PerformanceCard = (CardView) findViewById(R.id.PerformanceCard);


            // My connection

            notConnected = (MyTextView) findViewById(R.id.notConnected);
            connect = (MyTextView) findViewById(R.id.connect);
            recallingError = (MyTextView) findViewById(R.id.recallingError);

            // ----------------------------------------- //

            toolbar = (Toolbar) findViewById(R.id.anim_toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setTitle("");

            // Replaces the handler getData created a moment earlier; both are built on the main
            // thread, so either one posts to the UI thread.
            handler = new Handler();

            recyclerView = (RecyclerView) findViewById(R.id.Nav_RecyclerView);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            // The drawer list's size doesn't depend on its contents, so RecyclerView can skip
            // relayout of the whole list when items change.
            recyclerView.setHasFixedSize(true);

            ArrayList<String> Item_Name_List = new ArrayList<>();

            // The drawer rows come from this resource array. ItemClick branches on positions 0 to
            // 10, so reordering the array changes what each row opens if the adapter reports
            // positions in list order.
            String[] Item_Name = this.getResources().getStringArray(R.array.Item_Names);

            for (String s : Item_Name) {
                Item_Name_List.add(s);
            }

            // The adapter receives this activity along with the row names; MainActivity implements
            // NavComInterface, whose ItemClick handles the tapped row.
            adapter = new Navigation_ViewAdapter(this, Item_Name_List);
            recyclerView.setAdapter(adapter);

            // ---------------------- Register Event --------------------- //

            FeesCard.setOnClickListener(this);
            Table_card.setOnClickListener(this);
            DailyBook.setOnClickListener(this);
            AttendaneCard.setOnClickListener(this);
            befaviourCard.setOnClickListener(this);
            StudentResult.setOnClickListener(this);
            Trhil_Card.setOnClickListener(this);
            RegCard.setOnClickListener(this);
            SuggestionCard.setOnClickListener(this);
            PerformanceCard.setOnClickListener(this);
            // The performance card is hidden, so its branch in onClick can't be reached by tapping
            // while it stays GONE.
            PerformanceCard.setVisibility(View.GONE);

            // Two separate receivers listen for the same connectivity broadcast; both are
            // unregistered in onDestroy, which relies on these fields being non-null once
            // registered.
            connectivityReciver = new ConnectivityReciver();
            connectivityFilter = new IntentFilter();
            connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(connectivityReciver, connectivityFilter);

            connectivityChangeBroadcastReciver = new ConnectivityChangeBroadcastReciver();
            filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(connectivityChangeBroadcastReciver, filter);

                    // On Android 7.0 and later the work is handed to a job that runs once any
                    // network is available. Older versions fall to the else branch, which starts
                    // the services directly when online.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            ComponentName componentName = new ComponentName(this, MyJobScheduler.class);
                            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, componentName);
                            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                            // A persisted job survives a device reboot; JobScheduler requires the
                            // app to hold the boot-completed permission for this, and throws
                            // otherwise, which the outer catch would record as CE01.
                            builder.setPersisted(true);
                            jobInfo = builder.build();
                            jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                            jobScheduler.schedule(jobInfo);
                        }


            } else {
                // Below Android 7.0: when offline, only the banner is updated through isConnected.
                // When online, the four services are started without waiting for the job.
                if (!checkNetworkConnection()) {
                    isConnected();
                } else {
                    //invok all service
                    Intent intent = new Intent(this, UpdateToken.class);
                    Intent ressageIntent = new Intent(this, UpdateSuggest.class);
                    Intent recallingIntent = new Intent(this, RecallingMessages.class);
                    Intent catchLogintent = new Intent(this, CatchLog.class);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            startForegroundService(intent);
                            startForegroundService(ressageIntent);
                            startForegroundService(recallingIntent);
                            startForegroundService(catchLogintent);
                        } catch (Exception e) {
                            Log.i(TAG, "onReceive: " + e.getMessage());
                            ErrorCode = "CE02";
                            // Stores the tag, the code and the exception message followed by the
                            // line number of the top stack frame, e.g. "null Line : 257" for an
                            // exception with no message.
                            DbManager.getInstance(this).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+ e.getStackTrace()[0].getLineNumber());
                        }
                    } else {
                        try {
                            startService(intent);
                            startService(ressageIntent);
                            startService(recallingIntent);
                            startService(catchLogintent);
                        } catch (Exception e) {
                            Log.i(TAG, "onReceive: " + e.getMessage());
                            ErrorCode = "CE03";
                            DbManager.getInstance(this).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+ e.getStackTrace()[0].getLineNumber());
                        }
                    }


                }
            }

            // The toggle links the toolbar's hamburger icon to the drawer; syncState sets the icon
            // to match whether the drawer is currently open.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();

        } catch (Exception e) {
            // Reached when anything in onCreate throws, including view lookups, receiver
            // registration or job scheduling, so later steps such as the drawer toggle may not be
            // set up.
            Log.i(TAG, "onCreate: " + e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }


    }

    private void crashTesting() {
        try {
            Button button = new Button(this);
            button.setText("Test Crash");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try{

                        int d = 10/0;

                        Toast.makeText(MainActivity.this, ""+d, Toast.LENGTH_SHORT).show();

                    }catch (Exception e){
                        Log.i(TAG, "onClick: " + e.getMessage());
                        ErrorCode = "CE020";
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+ e.getStackTrace()[0].getLineNumber());
                    }




                }
            });

            addContentView(button,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        }catch (Exception e){
            Log.i(TAG, "crashTesting: " + e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }

    }

    /**
     * Sets the two connection banners from the current network state. Online: the "not connected"
     * banner hides at once and the "connected" banner hides three seconds later. Offline: only the
     * "not connected" banner shows.
     */
    public void isConnected() {
        try {
            if (checkNetworkConnection()) {
                notConnected.setVisibility(View.GONE);
                // The delay keeps the "connected" banner on screen for 3000 ms before it is
                // hidden; the runnable is queued on that view, so it runs on the UI thread.
                connect.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connect.setVisibility(View.GONE);
                    }
                }, 3000);
            } else {
                connect.setVisibility(View.GONE);
                notConnected.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.i(TAG, "isConnected:  " + e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }


    }

    /**
     * Asks for the auto-start permission once, while the "autoStart" entry in MyPREFERENCES is
     * empty, and then asks the system to exempt the app from battery optimizations.
     */
    private void checkBatteryOptimizations() {
        try {
            SharedPreferences prefs  = getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);

            String status = prefs.getString("autoStart", "");

            // This method only reads the "autoStart" entry and never writes it, so the helper is
            // called on every run until something else stores a non-empty value.
            if (status.equals("")) {

                AutoStartHelper.getInstance().getAutoStartPermission(this);

            }

            // Battery optimization exemptions exist from Android 6.0, so older versions skip this
            // request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent();
                String packageName = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

                // The system dialog opens only while the app is still optimized; once the user
                // exempts it, this check is false and nothing is shown.
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

                    intent.setData(Uri.parse("package:" + packageName));

                    startActivity(intent);
                }

            }

        } catch (Exception e) {
            Log.i(TAG, "checkBatteryOptimizations: " + e.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }

    }

    /**
     * Reads the average degree from DbManager on a worker thread and writes it as a percentage
     * into the student_avreage view; when there are no rows it shows a "NO DEGREE" toast instead.
     */
    private void getDegreeAvg() {
        try {

            // A fresh main-thread handler, used below to post the toast back to the UI thread.
            handler = new Handler();
            student_avreage = (TextView) findViewById(R.id.student_avreage);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    Cursor cur = null;

                    cur = DbManager.getInstance(getBaseContext()).getDegreeAvg();

                    if (cur != null && cur.getCount() > 0) {

                        cur.moveToFirst();

                        do {

                            // The column is read by its exact label "avg(Degree)*10", so the query
                            // in DbManager must return a column under that same label.
                            String aver = cur.getString(cur.getColumnIndex("avg(Degree)*10"));

                            // Each row overwrites the text, so the last row is what remains on
                            // screen. SQLite's avg returns a real number, so an average degree of
                            // 8.5 arrives as 85.0 and shows as "85.0%".
                            student_avreage.setText(aver + "" + "%");

                        } while (cur.moveToNext());

                    } else {
                        // Toasts must be created on a thread with a Looper, so the empty-result
                        // message is posted to the main-thread handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(MainActivity.this, "NO DEGREE", Toast.LENGTH_SHORT).show();

                            }
                        });
                    }

                }
            }).start();

        } catch (Exception e) {
            Log.i(TAG, "getDegreeAvg: " + e.getMessage());
            ErrorCode = "CE05";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }


    }

    /**
     * Runs each time the screen returns to the foreground: restarts services when online,
     * refreshes the banners and the student flag, and reloads the guardian name and phone into the
     * drawer header.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {

            // Only three services restart here; UpdateToken is started only from the pre-Android
            // 7.0 path in onCreate.
            if (checkNetworkConnection()) {

                startService(new Intent(this, UpdateSuggest.class));
                startService(new Intent(this, RecallingMessages.class));
                startService(new Intent(this, CatchLog.class));
                Log.i(TAG, "onCreate:  all service in main activity done ...");

            } else {
                isConnected();
            }
            isConnected();

            // Refreshes showGardDialog, so students added on another screen take effect as soon as
            // the user comes back.
            UpdateStudentList();

            Cursor cus = null;

            // Only the first account row is read. The cursor is closed right after, whether or not
            // it held data.
            cus = DbManager.getInstance(getBaseContext()).getAccount();

            if (cus != null && cus.getCount() > 0) {

                cus.moveToFirst();

                GaurdianName = cus.getString(cus.getColumnIndex("acount_name"));
                GaurdianPhone = cus.getString(cus.getColumnIndex("phone"));

            }
            if (cus != null) {
                cus.close();
            }

            txtName.setText(GaurdianName);
            // A leading zero is added before the stored number, e.g. a stored 912345678 shows as
            // 0912345678.
            profilePhone.setText("0" + GaurdianPhone);


        } catch (Exception e) {
            Log.i(TAG, "onResume: " + e.getMessage());
            ErrorCode = "CE06";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }

    }

    /**
     * Sets showGardDialog from the number of rows DbManager.getStudents returns: false for one or
     * more students, true for none or a null cursor. On an exception the flag keeps its previous
     * value.
     */
    private void UpdateStudentList() {
        try {

            // The cursor is kept in the cursor field and closed once its count has been read.
            cursor = DbManager.getInstance(getBaseContext()).getStudents();

            if (cursor != null && cursor.getCount() > 0) {

                showGardDialog = false;

            } else {
                showGardDialog = true;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Log.i(TAG, "UpdateStudentList: " + e.getMessage());
            ErrorCode = "CE07";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }

    }

    /**
     * No menu is inflated here, so the toolbar shows only what the superclass provides.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back never closes the activity directly. It closes an open drawer, or otherwise asks for
     * confirmation; only the confirm button leaves, through logoutUser.
     */
    @Override
    public void onBackPressed() {
        try {

            // An open drawer takes priority, so one back press closes the drawer and a second one
            // reaches the exit dialog.
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {

                // Inflated without a parent because the AlertDialog provides the container through
                // setView below.
                View view = LayoutInflater.from(this).inflate(R.layout.exit_app, null);

                ImageView LogoImage = (ImageView) view.findViewById(R.id.Logo);

                if (language.equals("en")) {
                    LogoImage.setImageResource(R.drawable.myschool_logo_en);
                } else {
                    LogoImage.setImageResource(R.drawable.tool_log_bar);
                }

                final TextView yesBtn = (TextView) view.findViewById(R.id.yes_btn);
                final TextView noBtn = (TextView) view.findViewById(R.id.no_btn);

                // Both buttons dismiss the dialog through the alertDialog field, which is assigned
                // below before show(), so the field already points at this dialog when a button is
                // tapped.
                yesBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        // Clear Data ...
                        logoutUser();
                    }
                });

                noBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setView(view);
                // Non-cancelable, so back presses and outside taps can't close it; only the two
                // buttons can.
                builder.setCancelable(false);

                alertDialog = builder.create();

                alertDialog.show();
                // The window is resized after show() to span the full screen width while keeping
                // the height of its content.
                alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


            }

        } catch (Exception e) {
            Log.i(TAG, "onBackPressed: " + e.getMessage());
            ErrorCode = "CE09";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }

    }

    /**
     * Opens a fixed web address in whatever app handles ACTION_VIEW for it; when no app can handle
     * the intent, nothing happens.
     */
    private void RoboWebSite() {
        try {
            String url = "http://school-app-vendor.example";
            Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
            // resolveActivity returns null when no installed app can open the intent, which avoids
            // the ActivityNotFoundException that startActivity would throw.
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
            }
        } catch (Exception e) {
            Log.i(TAG, "RoboWebSite: " + e.getMessage());
            ErrorCode = "CE010";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }

    }

    /**
     * Shows the about dialog with the language-dependent logo and the version text; tapping either
     * logo image dismisses it and opens the web page through RoboWebSite.
     */
    private void Show_Dialog() {
        try {
            View view = LayoutInflater.from(this).inflate(R.layout.abut_app_dialog, null);

            View Robo_logo = view.findViewById(R.id.roboweb);

            ImageView LogoImage = (ImageView) view.findViewById(R.id.Logo);
            TextView VersionName = (TextView) view.findViewById(R.id.VersionName);

            if (language.equals("en")) {
                LogoImage.setImageResource(R.drawable.myschool_logo_en);
            } else {
                LogoImage.setImageResource(R.drawable.tool_log_bar);
            }

            try {
                // The label comes from the v_no string resource with a fixed version text
                // appended; a failure here only prints a trace, and the dialog is still shown.
                VersionName.setText(getBaseContext().getResources().getString(R.string.v_no) + " 16.4.1");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The dialog is dismissed before the browser opens, so it isn't left showing when the
            // user returns.
            Robo_logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    RoboWebSite();
                }
            });

            final ImageView Robot_logo = view.findViewById(R.id.robo);

            Robot_logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    RoboWebSite();
                }
            });


            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            // The positive button closes the dialog through its own DialogInterface, not through
            // the alertDialog field.
            builder.setPositiveButton(getString(R.string.close_app), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.setView(view);
            builder.setCancelable(false);
            alertDialog = builder.create();
            alertDialog.show();
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            Log.i(TAG, "Show_Dialog:  " + e.getMessage());
            ErrorCode = "CE011";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }

    }

    // Marks the user as logged out and closes the activity.
    public void logoutUser() {
        try {

            pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();

            editor.putBoolean(IS_LOGIN, false);
            // apply writes to disk asynchronously, while the in-memory value changes at once, so
            // finish can follow without waiting.
            editor.apply();

            finish();

        } catch (Exception e) {
            Log.i(TAG, "logoutUser: " + e.getMessage());
            ErrorCode = "CE012";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }

    }

    /**
     * Milliseconds since the Unix epoch; onPause stores this count as a decimal string.
     */
    private long getCurrentTimeStamp() {

        return System.currentTimeMillis();
    }

    /**
     * Runs when the activity comes back after being stopped. If LastLogin.CheckLastLogin returns
     * true, the login flag is cleared and a new Login task replaces this one.
     */
    @Override
    protected void onRestart() {
        try {

            isConnected();

            LastLogin lastLogin = new LastLogin(this);

            if (lastLogin.CheckLastLogin()) {
                pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                editor = pref.edit();

                editor.putBoolean(IS_LOGIN, false);
                editor.apply();

                Intent intent = new Intent(this, Login.class);
                // CLEAR_TASK together with NEW_TASK removes every activity in the current task,
                // including this one, before Login starts, so back from Login can't return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }

        } catch (Exception e) {
            Log.i(TAG, "onRestart: " + e.getMessage());
            ErrorCode = "CE013";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }


        // super.onRestart runs last, after the login check; the framework only requires that it be
        // called.
        super.onRestart();

    }

    /**
     * Stores the current time through updateAccountLoginDate each time the activity pauses, with
     * the first argument fixed at 1. A failure is logged as CE014, and super.onPause still runs.
     */
    @Override
    protected void onPause() {

        try {

            // The timestamp is passed as a string of milliseconds from getCurrentTimeStamp.
            DbManager.getInstance(getBaseContext()).updateAccountLoginDate(1, String.valueOf(getCurrentTimeStamp()));

        } catch (Exception e) {
            Log.i(TAG, "onPause: " + e.getMessage());
            ErrorCode = "CE014";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
        }
        super.onPause();
    }

    /**
     * Handles taps on every dashboard card. The student check runs first; with no stored students
     * a toast is shown and no card opens anything.
     */
    @Override
    public void onClick(View view) {
        try {

            // The flag is refreshed on each tap, so the check reflects the database at the moment
            // of the click, not the state from onResume.
            UpdateStudentList();

            if (showGardDialog) {

                ShowGardDailog();

            } else {

                // Cards are matched by object identity against the fields assigned in onCreate.
                // Each branch starts a thread that only posts the launch to the main-thread
                // handler, so startActivity runs on the UI thread.
                if (view == FeesCard) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        Intent ac = new Intent(MainActivity.this, Fess.class);
                                        startActivity(ac);
                                    } catch (Exception e) {
                                        Log.i(TAG, "run: " + e.getMessage());
                                        ErrorCode = "CE015";
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
                                    }


                                }
                            });

                        }
                    }).start();

                }

                if (view == Table_card) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Intent table = new Intent(MainActivity.this, TableActivity.class);
                                        startActivity(table);
                                    } catch (Exception e) {
                                        Log.i(TAG, "run: " + e.getMessage());
                                        ErrorCode = "CE016";
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
                                    }


                                }
                            });

                        }
                    }).start();

                }

                if (view == DailyBook) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // In a class literal the name is read as a type, so
                                        // DailyBook.class here is the imported daily-book
                                        // activity, not the CardView field with the same name.
                                        Intent homework = new Intent(MainActivity.this, DailyBook.class);
                                        startActivity(homework);
                                    } catch (Exception e) {
                                        Log.i(TAG, "run: " + e.getMessage());
                                        ErrorCode = "CE017";
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
                                    }


                                }
                            });

                        }
                    }).start();
                }

                if (view == AttendaneCard) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Intent att = new Intent(MainActivity.this, AttendanceActivity.class);
                                        startActivity(att);
                                    } catch (Exception e) {
                                        Log.i(TAG, "run: " + e.getMessage());
                                        ErrorCode = "CE018";
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
                                    }


                                }
                            });

                        }
                    }).start();

                }

                if (view == befaviourCard) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Intent bef = new Intent(MainActivity.this, BehaviourActivity.class);
                                        startActivity(bef);
                                    } catch (Exception e) {
                                        Log.i(TAG, "run: " + e.getMessage());
                                        ErrorCode = "CE019";
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
                                    }

                                }
                            });

                        }
                    }).start();
                }
                if (view == StudentResult) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Same rule as above: StudentResult.class names the
                                        // imported activity class, even though a CardView field is
                                        // also called StudentResult.
                                        Intent std = new Intent(MainActivity.this, StudentResult.class);
                                        startActivity(std);
                                    } catch (Exception e) {
                                        Log.i(TAG, "run: " + e.getMessage());
                                        ErrorCode = "CE020";
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
                                    }

                                }
                            });

                        }
                    }).start();

                }
                if (view == Trhil_Card) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Intent Trhil = new Intent(MainActivity.this, Trhil_Activity.class);
                                        startActivity(Trhil);
                                    } catch (Exception e) {
                                        Log.i(TAG, "run: " + e.getMessage());
                                        ErrorCode = "CE021";
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
                                    }

                                }
                            });

                        }
                    }).start();
                }

                if (view == RegCard) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Intent intent = new Intent(MainActivity.this, RegisterationActivity.class);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Log.i(TAG, "run: " + e.getMessage());
                                        ErrorCode = "CE022";
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
                                    }


                                }
                            });

                        }
                    }).start();

                }

                if (view == SuggestionCard) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Intent su = new Intent(MainActivity.this, ComplaintSuggestions.class);
                                        startActivity(su);
                                    } catch (Exception e) {
                                        Log.i(TAG, "run: " + e.getMessage());
                                        ErrorCode = "CE023";
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
                                    }

                                }
                            });

                        }
                    }).start();

                }

                // Reachable only if the performance card is made visible again, since onCreate
                // sets it to GONE.
                if (view == PerformanceCard) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Intent per = new Intent(MainActivity.this, AcademicPerformance.class);
                                        startActivity(per);
                                    } catch (Exception e) {
                                        Log.i(TAG, "run: " + e.getMessage());
                                        ErrorCode = "CE024";
                                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
                                    }


                                }
                            });

                        }
                    }).start();

                }

            }

        } catch (Exception e) {
            // Covers failures outside the posted runnables; those runnables run later on the main
            // thread and have their own catch blocks, each with its own code.
            Log.i(TAG, "onClick: " + e.getMessage());
            ErrorCode = "CE015";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
        }

    }

    /**
     * Shows the warning used when no student is stored, as a custom long toast near the bottom of
     * the screen.
     */
    private void ShowGardDailog() {
        try {
            LayoutInflater inflater = getLayoutInflater();
            // The layout is inflated against the root view of the toast layout if this activity's
            // view tree contains one; findViewById returns null otherwise, and the view is then
            // inflated without a parent.
            View layout = inflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toast_layout_root));
            Toast toast = new Toast(getApplicationContext());
            // Pinned to the bottom edge and lifted 80 pixels so it sits above the bottom of the
            // screen.
            toast.setGravity(Gravity.BOTTOM, 0, 80);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
            Log.i(TAG, "ShowGardDailog: " + e.getMessage());
            ErrorCode = "CE016";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }


    }

    /**
     * Applies a language code to the base context's resources and saves it so getLocal returns it
     * on the next start.
     */
    private void setLocal(final String lang) {
        try {
            // The locale change and the save under "My_Lang" run on the calling thread, so they
            // finish before setContentView inflates the layout.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    Locale locale = new Locale(lang);
                    Locale.setDefault(locale);

                    Configuration configuration = new Configuration();
                    configuration.locale = locale;

                    // updateConfiguration changes the resources in place, so later resource
                    // lookups and inflation on this context use the new locale.
                    getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());

                    // Saved under "My_Lang" in the Language preferences file, the same key and
                    // file that getLocal reads.
                    SharedPreferences.Editor editor = getSharedPreferences("Language", MODE_PRIVATE).edit();
                    editor.putString("My_Lang", lang);
                    editor.apply();
                }
            }).run();

        } catch (Exception e) {
            Log.i(TAG, "setLocal: " + e.getMessage());
            ErrorCode = "CE017";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }

    }

    /**
     * Returns the saved language code, "ar" when none has been saved, and an empty string if
     * reading the preferences throws.
     */
    private String getLocal() {
        try {
            SharedPreferences prefs = getSharedPreferences("Language", MODE_PRIVATE);
            return prefs.getString("My_Lang", "ar");
        } catch (Exception e) {
            Log.i(TAG, "getLocal: " + e.getMessage());
            ErrorCode = "CE018";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
        // Reached only after an exception; with an empty code, onCreate's check for "en" fails and
        // setLocal applies a locale with an empty language.
        return "";
    }

    /**
     * Builds a plain-text share message holding the subject, the body text and a store listing
     * link made from the package name, then opens the system chooser so the user can pick an app.
     */
    private void ShareContent() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Intent share_intent = new Intent(Intent.ACTION_SEND);
                    String link = "";
                    final String appPackageName = getApplication().getPackageName();

                    try {
                        // The link is built only from the package name, e.g. a package
                        // com.example.app gives a link ending in "details?id=com.example.app".
                        link = "https://play.google.com/store/apps/details?id=" + appPackageName;
                    } catch (ActivityNotFoundException anfe) {
                        link = "https://play.google.com/store/apps/details?id=" + appPackageName;
                    }
                    share_intent.setType("text/plain");
                    share_intent.putExtra(Intent.EXTRA_SUBJECT, getBaseContext().getResources().getString(R.string.email_subject));
                    share_intent.putExtra(Intent.EXTRA_TEXT, getBaseContext().getResources().getString(R.string.email_text) + "\n" + link);
                    // createChooser always shows the app picker, even when the user has set a
                    // default app for text sharing.
                    startActivity(Intent.createChooser(share_intent, getBaseContext().getResources().getString(R.string.share_option)));
                }
            }).start();
        } catch (Exception e) {
            Log.i(TAG, "ShareContent: " + e.getMessage());
            ErrorCode = "CE019";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }


    }

    /**
     * Handles a tap on drawer row pos: the drawer closes at once, and the chosen action runs 250
     * ms later on the main thread. Positions with no branch, such as 11 or higher, do nothing.
     */
    @Override
    public void ItemClick(final int pos) {
        try {

            // Closing the drawer first means a screen or dialog opened by the delayed runnable
            // isn't shown behind an open drawer.
            drawerLayout.closeDrawers();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // postDelayed runs the runnable on the main-thread handler after 250 ms, the
                    // only thing the worker thread does, so the screen changes happen on the UI
                    // thread.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (pos == 0) {
                                Intent info = new Intent(MainActivity.this, Customer_Data.class);
                                startActivity(info);
                            } else if (pos == 1) {
                                Intent addstd = new Intent(MainActivity.this, AddStdudent.class);
                                startActivity(addstd);
                            } else if (pos == 2) {
                                Intent loction = new Intent(MainActivity.this, HomeLocation.class);
                                startActivity(loction);
                            } else if (pos == 3) {
                                // Row 3 is the only drawer entry gated by the student check; with
                                // no students it shows the warning toast instead of opening the
                                // fees total.
                                UpdateStudentList();

                                if (showGardDialog) {

                                    ShowGardDailog();

                                } else {

                                    Intent fees = new Intent(MainActivity.this, TotalFees.class);
                                    startActivity(fees);
                                }

                            } else if (pos == 4) {
                                Intent users = new Intent(MainActivity.this, User_Guide.class);
                                startActivity(users);
                            } else if (pos == 7) {
                                TERMS_Dialog();
                            } else if (pos == 8) {
                                Intent aboutActivity = new Intent(MainActivity.this, AboutActivity.class);
                                startActivity(aboutActivity);
                            } else if (pos == 5) {
                                Intent myint = new Intent(MainActivity.this, ChangePassword.class);
                                startActivity(myint);
                            } else if (pos == 10) {  // Exit App
                                // Same confirmation dialog as onBackPressed: the confirm button
                                // calls logoutUser and the cancel button only dismisses it.
                                View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.exit_app, null);

                                ImageView LogoImage = (ImageView) view.findViewById(R.id.Logo);

                                if (language.equals("en")) {
                                    LogoImage.setImageResource(R.drawable.myschool_logo_en);
                                } else {
                                    LogoImage.setImageResource(R.drawable.tool_log_bar);
                                }

                                final TextView yesBtn = (TextView) view.findViewById(R.id.yes_btn);
                                final TextView noBtn = (TextView) view.findViewById(R.id.no_btn);

                                yesBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                        // Clear Data ...
                                        logoutUser();

                                    }
                                });

                                noBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                    }
                                });

                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setView(view);
                                builder.setCancelable(false);

                                alertDialog = builder.create();

                                alertDialog.show();

                                alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            } else if (pos == 6) { // change Langauge

                                // finish removes this instance, so any MainActivity shown
                                // afterwards goes through onCreate again, where the saved language
                                // is applied before the layout is inflated.
                                Intent act = new Intent(MainActivity.this, LanguageActivity.class);
                                startActivity(act);
                                finish();

                            } else if (pos == 9) {  //  Share application

                                ShareContent();

                            }


                        }
                    }, 250);
                }
            }).start();

        } catch (Exception e) {
            Log.i(TAG, "ItemClick: " + e.getMessage());
            ErrorCode = "CE020";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }


    }

    /**
     * Returns true only when an active network exists and reports itself as connected; a null
     * network, a disconnected one or any exception returns false.
     */
    public boolean checkNetworkConnection() {
        /* Network Connection */
        try {

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();

            // getActiveNetworkInfo returns null when no network is active, such as in airplane
            // mode, which counts as offline.
            if (info != null) {
                if (info.isConnected()) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "checkNetworkConnection: " + e.getMessage());
            ErrorCode = "CE021";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            // A failure here is reported as offline, so callers then take their offline path.
            return false;
        }

        return false;
    }

    /**
     * Dismisses any open dialog and unregisters both connectivity receivers registered in
     * onCreate. A failure is logged as CE022.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {

            // A dialog still attached when the activity is destroyed makes the window manager
            // report a leaked window, so it is dismissed first.
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            // The null check skips receivers that were never created because onCreate failed
            // before reaching them.
            if (connectivityReciver != null) {
                unregisterReceiver(connectivityReciver);
            }
            if (connectivityChangeBroadcastReciver != null) {
                unregisterReceiver(connectivityChangeBroadcastReciver);
            }
        } catch (Exception e) {
            Log.i(TAG, "onDestroy: " + e.getMessage());
            ErrorCode = "CE022";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }


    }

    /**
     * Shows the terms dialog with the language-dependent logo; only the close text inside the
     * layout dismisses it, since the dialog is non-cancelable.
     */
    private void TERMS_Dialog() {
        try {
            View TermView = LayoutInflater.from(this).inflate(R.layout.term_condition_dialog, null);

            ImageView LogoImage = (ImageView) TermView.findViewById(R.id.Logo);

            if (language.equals("en")) {
                LogoImage.setImageResource(R.drawable.myschool_logo_en);
            } else {
                LogoImage.setImageResource(R.drawable.tool_log_bar);
            }

            // Dismisses through the alertDialog field, which is assigned before the dialog is
            // shown, so the click closes this dialog.
            TextView continue_btn = TermView.findViewById(R.id.colose_dilog);
            continue_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });

            final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setView(TermView);
            builder.setCancelable(false);
            alertDialog = builder.create();
            if (!alertDialog.isShowing()) {
                alertDialog.show();
                alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } catch (Exception e) {
            Log.i(TAG, "TERMS_Dialog: " + e.getMessage());
            ErrorCode = "CE023";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }


    }

    /**
     * Copies the identifiers of the stored students into GuardianData on a worker thread. Every
     * row writes to the same three keys, so the last row's values remain; e.g. two rows with
     * org_ID 3 and 5 leave OrgID set to 5.
     */
    private void getData() {
        try {
            handler = new Handler();

            // The database read runs off the main thread, so onCreate keeps building the screen
            // while the preferences are being written.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Cursor cursor = DbManager.getInstance(getBaseContext()).getStudents();
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            String DbName = cursor.getString(cursor.getColumnIndex("DbName"));
                            int OrgId = cursor.getInt(cursor.getColumnIndex("org_ID"));
                            int GardId = cursor.getInt(cursor.getColumnIndex("GardID"));
                            // Reopens the editor for every row and applies it, so each row's
                            // values briefly replace the previous row's values until the loop
                            // ends.
                            guardian_App = getSharedPreferences(GUARDIAN_DATA, PRIVATE_MODE);
                            guardian_Editor_App = guardian_App.edit();
                            guardian_Editor_App.putString("DbName", DbName);
                            guardian_Editor_App.putInt("OrgID", OrgId);
                            guardian_Editor_App.putInt("GardID", GardId);
                            guardian_Editor_App.apply();
                        } while (cursor.moveToNext());
                        cursor.close();
                    } else {
                        // With no students, an empty runnable is posted to the main thread and
                        // nothing is written to GuardianData.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {


                            }
                        });
                    }
                }
            }).start();

        } catch (Exception e) {
            Log.i(TAG, "getData: " + e.getMessage());
            ErrorCode = "CE024";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : "+ e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }

    }
}
