/*
 * Shows the transport details of one chosen student and can open a live location screen for
 * today's trip. onCreateView binds the views and starts a worker thread that copies every student
 * row from DbManager into a list, then posts back to the UI thread to fill the spinner and restore
 * the saved selection. Each selection saves its index and calls UpdateStudentTransport, which
 * either shows a suspension notice or runs an AsyncTask that queries the transport row and writes
 * its values into the form as hints. The map button opens UserLocation only with a network and a
 * trip of type "2" stored for today's date. Every catch block sets the static ErrorCode, records
 * the message with the top stack-frame line through DbManager and shows a warning dialog.
 */
package com.mibeto.it.myschool.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mibeto.it.myschool.Adapter.Student_SpinnerAdapter;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.ui.behaviour.Student;
import com.mibeto.it.myschool.ui.relay.UserLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TowWays extends Fragment implements View.OnClickListener {

    TextView text,ShowMap_btn;
    Handler handler;
    Cursor cursor;
    /**
     * Trip preferences file; onClick reads the TripType and TripeDate entries from it to decide
     * whether a map can be shown.
     */
    SharedPreferences Tripe_Perf;
    SharedPreferences.Editor tripe_editor;
    SharedPreferences pref_tripe;

    /**
     * Filled by the loader thread in onCreateView and indexed by spinner position, so spinner
     * index i always refers to students.get(i).
     */
    ArrayList<Student> students;
    Spinner student_spinnser;

    ArrayList<String> Transport_List;

    EditText TransportNameText,RegionNameText,LineNameText,TeacherNameText,TeacherTeleText,DriverNameText,DriverTeleText,CarTypeText,StdsCountText,StdOrderText;

    View loadingFram,no_tables,MainContent,Suspended;

    SharedPreferences pref;
    SharedPreferences.Editor editor;

    // Shared pref mode
    int PRIVATE_MODE = 0;

    // Shared pref file name
    private static final String PREF_NAME = "myschool";


    // Shared pref file name
    private static final String PREF_TRIPE = "PREF_TRIPE";


    /**
     * Index of the current spinner selection; onItemSelected sets it before UpdateStudentTransport
     * reads the suspension flags at this index.
     */
    int STUDENT_POSITION = 0;
    /**
     * Key under which the last selected index is kept in the "myschool" preferences, so the
     * spinner reopens on the same student.
     */
    public static final String KEY_POS = "StdPos";

    static final String TAG = "TowWays";
    /**
     * Static, so one value is shared by all instances; each catch overwrites it with its own code
     * just before logging and showing the dialog.
     */
    static String ErrorCode = "CE00";
    public static TowWays newInstance(int text) {
        return new TowWays();
    }


    public TowWays() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the language code saved under My_Lang in the Language preferences, falling back to
     * "ar" when none is stored.
     */
    private String getLocal() {
        SharedPreferences prefs
                = getContext().getSharedPreferences("Language",
                                              Context.MODE_PRIVATE);
        String language
                = prefs.getString("My_Lang", "ar");
        return language;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // Inflate the layout for this fragment
            View v = inflater.inflate(R.layout.fragment_tow_ways, container, false);

            loadingFram = v.findViewById(R.id.Loading_progress);
            MainContent = v.findViewById(R.id.maincontent);
            no_tables = v.findViewById(R.id.no_tables);

            // The details stay hidden behind the loading frame until UpdateStudentTransport
            // reports either transport data, no data or a suspension.
            MainContent.setVisibility(View.GONE);
            loadingFram.setVisibility(View.VISIBLE);

            ShowMap_btn = (TextView) v.findViewById(R.id.ShowMap_btn);

            TransportNameText = (EditText) v.findViewById(R.id.trans_Type);
            RegionNameText = (EditText) v.findViewById(R.id.region_Name);
            LineNameText = (EditText) v.findViewById(R.id.line_Name);
            TeacherNameText = (EditText) v.findViewById(R.id.tech_Name);
            TeacherTeleText = (EditText) v.findViewById(R.id.tech_Phone);
            DriverNameText = (EditText) v.findViewById(R.id.driver_Name);
            DriverTeleText = (EditText) v.findViewById(R.id.driver_phone);
            CarTypeText = (EditText) v.findViewById(R.id.trans_Car);
            StdsCountText = (EditText) v.findViewById(R.id.stds_Count);
            StdOrderText = (EditText) v.findViewById(R.id.std_Order_Trans);
            Suspended = v.findViewById(R.id.Suspended);

            no_tables.setVisibility(View.GONE);
            handler = new Handler();

            text = (TextView) v.findViewById(R.id.text);
            student_spinnser = (Spinner) v.findViewById(R.id.student_spinnser);
            students = new ArrayList<>();

            // The fragment is its own click listener; onClick tells the map button apart by
            // comparing view identity.
            ShowMap_btn.setOnClickListener(this);


            // Order matters: the label at index i is used for TransportID i + 1 in onPostExecute,
            // so inserting or reordering entries shifts every label.
            Transport_List = new ArrayList<>();
            Transport_List.add(getContext().getResources().getString(R.string.no_transport));
            Transport_List.add(getContext().getResources().getString(R.string.private_transport));
            Transport_List.add(getContext().getResources().getString(R.string.two_way_transport));
            Transport_List.add(getContext().getResources().getString(R.string.com_transport));
            Transport_List.add(getContext().getResources().getString(R.string.back_transport));
            Transport_List.add(getContext().getResources().getString(R.string.without_transport));


            // Opened once here so onClick can read the trip entries without another lookup.
            Tripe_Perf = getContext().getSharedPreferences(PREF_TRIPE, PRIVATE_MODE);
            tripe_editor = Tripe_Perf.edit();


            // Load the students in the background, then fill the spinner on the UI thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The query runs off the main thread; the result goes into the shared
                        // cursor field, which the transport task also writes.
                        cursor = DbManager.getInstance(getContext()).getStudents();

                        // A null or empty result only posts a toast; the adapter below is still
                        // built, from an empty list.
                        if (cursor != null && cursor.getCount() > 0) {

                            cursor.moveToFirst();

                            do {
                                int std_id = cursor.getInt(cursor.getColumnIndex("std_id"));
                                String std_no = cursor.getString(cursor.getColumnIndex("std_no"));
                                int org_ID = cursor.getInt(cursor.getColumnIndex("org_ID"));
                                String std_name = cursor.getString(cursor.getColumnIndex("std_name"));
                                String std_class = cursor.getString(cursor.getColumnIndex("std_class"));
                                String std_sub_class = cursor.getString(cursor.getColumnIndex("std_sub_class"));
                                String DbName = cursor.getString(cursor.getColumnIndex("DbName"));
                                int GardID = cursor.getInt(cursor.getColumnIndex("GardID"));
                                int Suspended = cursor.getInt(cursor.getColumnIndex("Suspended"));
                                int TravelSuspended = cursor.getInt(cursor.getColumnIndex("TravelSuspended"));

                                Student student = new Student(std_id, org_ID, std_name, std_no, std_class, std_sub_class, DbName, GardID, Suspended, Suspended, 0,TravelSuspended);
                                students.add(student);
                            } while (cursor.moveToNext());
                        } else {
                            // The handler was created on the UI thread in onCreateView, so posted
                            // runnables run there, which the toast and the spinner need.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), "NO STUDENTS", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "run: " + e.getMessage());
                        ErrorCode = "CE08";
                        // The message gets the line number of the top stack frame appended, to
                        // locate where the exception began.
                        DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
                    } finally {
                        // All rows have been copied into Student objects by now, so closing here
                        // leaves nothing that still reads the cursor.
                        if (cursor != null) cursor.close();
                    }
                    // Posted whether loading succeeded, failed or found nothing, so the spinner
                    // always gets an adapter over whatever was collected.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Student_SpinnerAdapter student_spinnser_adapter = new Student_SpinnerAdapter(getContext(), students);
                                student_spinnser.setAdapter(student_spinnser_adapter);
                                // The restored index makes the spinner report a selection through
                                // onItemSelected, which starts the first transport lookup; with
                                // nothing saved this is index 0.
                                student_spinnser.setSelection(getLastSelectedPos());
                            }catch (Exception e){
                                Log.i(TAG, "run: "+e.getMessage());
                                ErrorCode="CE09";
                                DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                                AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
                            }
                        }
                    });
                }
            }).start();

            // Registered right away, while the student list may still be loading on the worker
            // thread.
            student_spinnser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The position is stored before SaveStudentPosition and
                        // UpdateStudentTransport run, because UpdateStudentTransport reads the
                        // flags from the student at STUDENT_POSITION.
                        STUDENT_POSITION = position;
                        SaveStudentPosition(position);
                        UpdateStudentTransport(students.get(STUDENT_POSITION).getStudent_id(), students.get(STUDENT_POSITION).getOrg_ID());
                    }catch (Exception e){
                        Log.i(TAG, "onItemSelected: "+e.getMessage());
                        ErrorCode="CE010";
                        DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                        AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            return v;
        }catch (Exception e){
            Log.i(TAG, "onCreateView: "+e.getMessage());
            ErrorCode="CE011";
            DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
        }
        // Reached only when inflating or binding threw, after the error has been logged and shown.
        return null;
    }

    /**
     * Returns true only when an active network exists and reports itself connected; with no
     * network or on any exception it returns false.
     */
    public boolean checkNetworkConnection() {
        boolean isConnected = false; // Initial Value
        try {
            ConnectivityManager connectivity = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected())
                isConnected = true;
        }catch (Exception e){
            ErrorCode = "CE01";
            Log.i(TAG, "checkNetworkConnection: "+e.getMessage());
            DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
        }
        return isConnected;
    }

    /**
     * Writes on a separate thread so the synchronous commit does not block the UI thread; pos is
     * captured by the runnable.
     */
    private void SaveStudentPosition(int pos) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Shared Prefrences
                    pref = getContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                    editor = pref.edit();
                    editor.putInt(KEY_POS, pos);
                    editor.commit();
                }
            }).start();
        }catch (Exception e){
            Log.i(TAG, "SaveStudentPosition: "+e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Returns the saved index, or 0 when nothing has been stored yet or reading fails.
     */
    private int getLastSelectedPos(){
        try {
            // Shared Prefrences
            pref = getContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
            return pref.getInt(KEY_POS, 0);
        }catch (Exception e){
            Log.i(TAG, "getLastSelectedPos: "+e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
        }
        return 0;
    }

    /**
     * StudentID and OrgId only feed the database query; the suspension checks read the flags of
     * the student at STUDENT_POSITION rather than these ids.
     */
    public void UpdateStudentTransport(final int StudentID , final int OrgId ){
        try {

            // Suspended takes precedence over TravelSuspended. Each case sets its own text; only the
            // travel case goes through the handler. Both cases stop the loading frame, hide the
            // details, the no-data label and the map button, and show the Suspended view instead
            // of querying transport.
            if (students.get(STUDENT_POSITION).getSuspended() == 1) {
                text.setText(getResources().getString(R.string.reg_suspend));
                loadingFram.setVisibility(View.GONE);
                MainContent.setVisibility(View.GONE);
                no_tables.setVisibility(View.GONE);
                ShowMap_btn.setVisibility(View.GONE);
                Suspended.setVisibility(View.VISIBLE);
            } else if (students.get(STUDENT_POSITION).getTravelSuspended() == 1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        text.setText(getResources().getString(R.string.TravelSuspended));
                        loadingFram.setVisibility(View.GONE);
                        MainContent.setVisibility(View.GONE);
                        no_tables.setVisibility(View.GONE);
                        ShowMap_btn.setVisibility(View.GONE);
                        Suspended.setVisibility(View.VISIBLE);
                    }
                });
            } else {

                // Clears a suspension notice left by a previously selected student before new
                // details are loaded.
                Suspended.setVisibility(View.GONE);
                //================================FetchTransport Details==============================================
                AsyncTask<Integer,Void,Cursor> asyncTask = new AsyncTask<Integer, Void, Cursor>() {

                    @Override
                    protected Cursor doInBackground(Integer... integers) {
                        try {
                            // The ids arrive as integers[0] and integers[1] in the order given to
                            // execute; the third argument is a fixed 2.
                            cursor = DbManager.getInstance(getContext()).getStudentTransport(integers[0],integers[1],2);
                            return cursor;
                        }catch (Exception e){
                            ErrorCode = "CE04";
                            Log.i(TAG, "doInBackground: "+e.getMessage());
                            DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                            AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
                        }
                        // On failure the task hands null to onPostExecute, where moveToFirst
                        // throws and the CE05 handler runs instead of filling the form.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Cursor cursor) {
                        super.onPostExecute(cursor);
                        try {
                            // onPostExecute runs on the UI thread, so views are changed directly
                            // here; a cursor with no rows goes to the no-data branch.
                            if (cursor.moveToFirst()) {
                                MainContent.setVisibility(View.VISIBLE);
                                no_tables.setVisibility(View.GONE);
                                // Every row overwrites the same hints, so with several rows only
                                // the last row's values stay visible; for example, with two rows
                                // the second one is shown.
                                while (!cursor.isAfterLast()) {
                                    int TransportID = cursor.getInt(cursor.getColumnIndex("TransportID"));
                                    String TransportName = cursor.getString(cursor.getColumnIndex("TransportName"));
                                    String RegionName = cursor.getString(cursor.getColumnIndex("RegionName"));
                                    String LineName = cursor.getString(cursor.getColumnIndex("LineName"));
                                    String TeacherName = cursor.getString(cursor.getColumnIndex("TeacherName"));
                                    String TeacherTele = cursor.getString(cursor.getColumnIndex("TeacherTele"));
                                    String DriverName = cursor.getString(cursor.getColumnIndex("DriverName"));
                                    String DriverTele = cursor.getString(cursor.getColumnIndex("DriverTele"));
                                    String CarType = cursor.getString(cursor.getColumnIndex("CarType"));
                                    String StdsCount = cursor.getString(cursor.getColumnIndex("StdsCount"));
                                    String StdOrder = cursor.getString(cursor.getColumnIndex("StdOrder"));
                                    int StdID = cursor.getInt(cursor.getColumnIndex("StdID"));

                                    // TransportID is one-based: 3 selects index 2, the
                                    // two_way_transport label, while an ID outside 1 to 6 throws
                                    // and the CE05 handler runs.
                                    TransportNameText.setHint("" + Transport_List.get(TransportID - 1));
                                    RegionNameText.setHint(RegionName);
                                    LineNameText.setHint(LineName);
                                    TeacherNameText.setHint(TeacherName);
                                    TeacherTeleText.setHint(TeacherTele);
                                    DriverNameText.setHint(DriverName);
                                    DriverTeleText.setHint(DriverTele);
                                    CarTypeText.setHint(CarType);
                                    StdsCountText.setHint(StdsCount);
                                    StdOrderText.setHint(StdOrder);

                                    Log.e("TransportNTransportID", "" + TransportID);

                                    cursor.moveToNext();
                                }

                                // The map button appears only after at least one transport row was
                                // shown.
                                ShowMap_btn.setVisibility(View.VISIBLE);
                            } else {
                                MainContent.setVisibility(View.GONE);
                                no_tables.setVisibility(View.VISIBLE);
                                ShowMap_btn.setVisibility(View.GONE);
                            }

                            // Hides the loading frame in both branches; if a row fails to read,
                            // the exception skips this line.
                            loadingFram.setVisibility(View.GONE);
                        }catch (Exception e){
                            Log.i(TAG, "onPostExecute: "+e.getMessage());
                            ErrorCode = "CE05";
                            DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                            AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
                        } finally {
                            // Closes the cursor passed in as the parameter, which hides the field
                            // of the same name.
                            if (cursor != null) cursor.close();
                        }
                    }
                };

                // The two ids are passed in the order doInBackground reads them back.
                asyncTask.execute(StudentID,OrgId);
            }

        }catch (Exception e){
            Log.i(TAG, "UpdateStudentTransport: "+e.getMessage());
            ErrorCode = "CE06";
            DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Without a connection no view is handled at all and only the no-internet toast
            // appears.
            if (checkNetworkConnection()) {
                if (v == ShowMap_btn) {
                    // Missing entries default to empty strings, which never equal a formatted
                    // date, so no map opens before a trip has been stored.
                    String tripType = Tripe_Perf.getString("TripType", "");
                    String tripeDate = Tripe_Perf.getString("TripeDate", "");

                    Date calendar = Calendar.getInstance().getTime();
                    // Locale.ENGLISH keeps the formatted digits ASCII, so the comparison with the
                    // stored date does not depend on the device locale, for example one that
                    // formats with Arabic-Indic digits.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    String currentDate = simpleDateFormat.format(calendar);

                    // Both conditions must hold: a stored date from an earlier day, or a trip type
                    // other than "2", gives the no_tripe toast instead.
                    if (tripeDate.equals(currentDate) && tripType.equals("2")) {
                        startActivity(new Intent(getContext(), UserLocation.class));
                    } else {
                        Toast.makeText(getContext(), R.string.no_tripe, Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                Toast.makeText(getContext(), R.string.no_internet_error, Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            Log.i(TAG, "onClick: "+e.getMessage());
            ErrorCode="CE07";
            DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
