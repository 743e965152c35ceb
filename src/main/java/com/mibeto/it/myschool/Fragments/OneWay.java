/*
 * Shows the one-way school transport details for one of the user's students, who is picked from a
 * spinner. onCreateView binds the views, builds the transport-type labels and loads every student
 * from DbManager on a worker thread. It then sets the spinner adapter on the main thread and
 * restores the last chosen index from SharedPreferences. Each selection saves its index and calls
 * UpdateStudentTransport, which shows a suspension panel or fills the field hints from an
 * AsyncTask query. The map button opens UserLocation only when online and when the trip
 * preferences hold today's date with trip type "1". Catch blocks store a site-specific error code
 * through DbManager.insertCatchLog and AppConst's warning dialog.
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

public class OneWay extends Fragment implements View.OnClickListener {
    /**
     * Used as the source tag for every catch log and Log call in this fragment.
     */
    static final String TAG = "OneWay";
    /**
     * Name of the preferences file that onClick reads TripType and TripeDate from.
     */
    private static final String PREF_TRIPE = "PREF_TRIPE";
    private static final String PREF_NAME = "myschool";
    /**
     * Preference key, in the PREF_NAME file, holding the spinner index of the last selected
     * student.
     */
    public static final String KEY_POS = "StdPos";
    /**
     * Static, so it is shared by all instances; each catch site overwrites it with its own code
     * just before logging.
     */
    static String ErrorCode = "CE00";
    /**
     * These three panels are mutually switched by UpdateStudentTransport: loading, transport
     * details, and the suspension message.
     */
    View loadingFram, MainContent, Suspended;
    /**
     * Created in onCreateView on the main thread, so runnables posted to it from worker threads
     * run on the UI thread.
     */
    Handler handler;
    /**
     * Shared field assigned both by the student-loading thread and by the transport query task.
     */
    Cursor cursor;
    EditText TransportNameText, RegionNameText, LineNameText, TeacherNameText, TeacherTeleText, DriverNameText, DriverTeleText, CarTypeText, StdsCountText, StdOrderText;
    TextView ShowMap_btn, text;
    View no_tables;
    Spinner student_spinnser;
    SharedPreferences Tripe_Perf;
    SharedPreferences.Editor tripe_editor;
    /**
     * Labels indexed by TransportID - 1, so their order must match the IDs stored in the database.
     */
    ArrayList<String> Transport_List;
    ArrayList<Student> students;
    /**
     * PRIVATE_MODE 0 has the same value as Context.MODE_PRIVATE; STUDENT_POSITION is the index
     * into students of the current spinner selection.
     */
    int PRIVATE_MODE = 0,STUDENT_POSITION = 0;
    SharedPreferences.Editor editor;
    SharedPreferences pref,pref_tripe;

    /**
     * The index argument is ignored; the fragment is returned with no arguments bundle.
     */
    public static OneWay newInstance(int index) {
        OneWay fragment = new OneWay();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the saved language code from the "Language" preferences, falling back to "ar" when
     * none is stored.
     */
    private String getLocal() {
        SharedPreferences AppPrefs = getContext().getSharedPreferences("Language", Context.MODE_PRIVATE);
        return AppPrefs.getString("My_Lang", "ar");
    }

    /**
     * Returns true only when an active network exists and reports itself connected; on any
     * exception it records CE01 and returns false.
     */
    public boolean checkNetworkConnection() {
        boolean isConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            isConnected = (networkInfo != null && networkInfo.isConnected());
            return isConnected;
        } catch (Exception e) {
            ErrorCode="CE01";
            DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
        }
        return isConnected;
    }

    /**
     * The write runs on a new thread so that the synchronous commit() disk write stays off the
     * main thread. The surrounding try only covers creating and starting that thread.
     */
    private void SaveStudentPosition(final int pos) {
      try {
          Runnable r = new Runnable() {
              @Override
              public void run() {
                  pref = getContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                  editor = pref.edit();
                  editor.putInt(KEY_POS, pos);
                  editor.commit();
              }
          };
          new Thread(r).start();
      }catch (Exception e){
          Log.i(TAG, "SaveStudentPosition: "+e.getMessage());
          ErrorCode="CE02";
          DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
          AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
      }
    }
    /**
     * Returns the stored index, or 0 when nothing was saved or reading fails (CE03).
     */
    private int getLastSelectedPos() {
        int pos =0;
        try {
            pref = getContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
           pos = pref.getInt(KEY_POS, 0);

        }catch (Exception e){
            Log.i(TAG, "getLastSelectedPos: "+e.getMessage());
            ErrorCode="CE03";
            DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
        }
        return pos;
    }
    /**
     * Reads the suspension flags of students[STUDENT_POSITION], not of std_id, so the caller must
     * update STUDENT_POSITION first. A Suspended value of 1 is checked before TravelSuspended, so
     * it wins when both are set.
     */
    public void UpdateStudentTransport(final int std_id, final int org_id) {
      try {
          if (students.get(STUDENT_POSITION).getSuspended() == 1) {
              text.setText(getResources().getString(R.string.reg_suspend));
              loadingFram.setVisibility(View.GONE);
              MainContent.setVisibility(View.GONE);
              no_tables.setVisibility(View.GONE);
              ShowMap_btn.setVisibility(View.GONE);
              Suspended.setVisibility(View.VISIBLE);
          } else if (students.get(STUDENT_POSITION).getTravelSuspended() == 1) {
              // Applies the same panel switch as the branch above, but through handler, so it runs
              // on the main thread's queue after the current callback returns.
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
              Suspended.setVisibility(View.GONE);
              // The query runs off the main thread with (std_id, org_id), and onPostExecute fills
              // the views. A failed query returns null instead of throwing.
              new AsyncTask<Integer, Void, Cursor>() {
                  @Override
                  protected Cursor doInBackground(Integer... integers) {
                      try {
                          // The result is also stored in the shared cursor field, as well as being
                          // handed to onPostExecute.
                          return cursor = DbManager.getInstance(getContext()).getStudentTransport(integers[0], integers[1], 1);
                      }catch (Exception e){
                          ErrorCode="CE04";
                          DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                          AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
                      }
                      return null;
                  }

                  @Override
                  protected void onPostExecute(Cursor cursor) {
                      super.onPostExecute(cursor);
                      try {
                          // A null cursor from a failed query throws here and lands in the CE05
                          // catch, skipping the line that hides the loading view.
                          if (cursor.moveToFirst()) {
                              MainContent.setVisibility(View.VISIBLE);
                              no_tables.setVisibility(View.GONE);
                              // Every row overwrites the same hints, so when several rows come
                              // back, the last one is what stays on screen.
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
                                  // Maps IDs 1..6 to list indexes 0..5; for example, TransportID 3
                                  // gives index 2, the two_way_transport label. An ID outside 1..6
                                  // throws and is caught as CE05.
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
                                  Log.e("TransportName", TransportName);

                                  cursor.moveToNext();
                              }
                              // The map button appears only when at least one transport row
                              // exists.
                              ShowMap_btn.setVisibility(View.VISIBLE);
                          } else {
                              MainContent.setVisibility(View.GONE);
                              no_tables.setVisibility(View.VISIBLE);
                              ShowMap_btn.setVisibility(View.GONE);
                          }
                          // Reached on both the found and the empty branch, so loading hides once
                          // the query has been handled.
                          loadingFram.setVisibility(View.GONE);
                      }catch (Exception e){
                          ErrorCode="CE05";
                          DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                          AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
                      } finally {
                          // Closes the cursor even when filling the views failed.
                          if (cursor != null) cursor.close();
                      }

                  }
              }.execute((std_id), (org_id));
          }
      }catch (Exception e){
          Log.i(TAG, "UpdateStudentTransport: "+e.getMessage());
          ErrorCode="CE06";
          DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
          AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
      }
    }

    @Override
    public void onClick(View v) {
        try {
            // The network check comes first, so offline taps only show the no-internet toast.
            if (checkNetworkConnection()) {
                if (v == ShowMap_btn) {
                    String TripType = Tripe_Perf.getString("TripType", "");
                    String TripeDate = Tripe_Perf.getString("TripeDate", "");
                    Date d = Calendar.getInstance().getTime();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    String formattedDate = df.format(d);
                    // Both stored values must match. For example, if today formats as
                    // "2000-01-31", TripeDate must equal exactly that string and TripType must be
                    // "1". Locale.ENGLISH keeps ASCII digits in the formatted date, and the ""
                    // defaults never match.
                    if (TripeDate.equals(formattedDate) && TripType.equals("1")) {
                        startActivity(new Intent(getContext(), UserLocation.class));
                    } else {

                        Toast.makeText(getContext(), R.string.no_tripe, Toast.LENGTH_SHORT).show();
                    }
                }
            }else {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       try {
           View view = inflater.inflate(R.layout.fragment_one_way, container, false);
             loadingFram = view.findViewById(R.id.Loading_progress);
           MainContent = view.findViewById(R.id.maincontent);
           no_tables =view.findViewById(R.id.no_tables);
           // Starting state: the loading view is visible and the content is hidden until a
           // selection triggers the transport query.
           MainContent.setVisibility(View.GONE);
           loadingFram.setVisibility(View.VISIBLE);
           ShowMap_btn = view.findViewById(R.id.ShowMap_btn);
           TransportNameText = view.findViewById(R.id.trans_Type);
           RegionNameText = view.findViewById(R.id.region_Name);
           LineNameText = view.findViewById(R.id.line_Name);
           TeacherNameText = view.findViewById(R.id.tech_Name);
           TeacherTeleText = view.findViewById(R.id.tech_Phone);
           DriverNameText = view.findViewById(R.id.driver_Name);
           DriverTeleText = view.findViewById(R.id.driver_phone);
           CarTypeText = view.findViewById(R.id.trans_Car);
           StdsCountText = view.findViewById(R.id.stds_Count);
           StdOrderText = view.findViewById(R.id.std_Order_Trans);
           text = view.findViewById(R.id.text);
           Suspended = view.findViewById(R.id.Suspended);
           no_tables.setVisibility(View.GONE);
           // The no-argument Handler binds to the looper of the current thread, which here is the
           // main thread.
           handler = new Handler();
           student_spinnser = view.findViewById(R.id.student_spinnser);
           students = new ArrayList<>();
           ShowMap_btn.setOnClickListener(this);

           // All six labels are added in the order that TransportID - 1 indexes them; reordering
           // them changes which label each ID shows.
           Transport_List = new ArrayList<>();
           Transport_List.add(getContext().getResources().getString(R.string.no_transport));
           Transport_List.add(getContext().getResources().getString(R.string.private_transport));
           Transport_List.add(getContext().getResources().getString(R.string.two_way_transport));
           Transport_List.add(getContext().getResources().getString(R.string.com_transport));
           Transport_List.add(getContext().getResources().getString(R.string.back_transport));
           Transport_List.add(getContext().getResources().getString(R.string.without_transport));

           Tripe_Perf = getContext().getSharedPreferences(PREF_TRIPE, PRIVATE_MODE);
           tripe_editor = Tripe_Perf.edit();
           // Loads the students on a worker thread; the spinner stays empty until the posted
           // runnable at the end sets the adapter.
           Runnable r = new Runnable() {
               @Override
               public void run() {
                   cursor = DbManager.getInstance(getContext()).getStudents();
                   // A null or empty cursor skips the do-while loop, which would otherwise read
                   // from a cursor with no rows.
                   if (cursor != null && cursor.getCount() > 0) {
                       cursor.moveToFirst();
                       do {
                           int std_id = cursor.getInt(cursor.getColumnIndex("std_id"));
                           String std_no = cursor.getString(cursor.getColumnIndex("std_no"));

                           int org_id = cursor.getInt(cursor.getColumnIndex("org_ID"));
                           String std_name = cursor.getString(cursor.getColumnIndex("std_name"));
                           String std_class = cursor.getString(cursor.getColumnIndex("std_class"));
                           String std_sub_class = cursor.getString(cursor.getColumnIndex("std_sub_class"));
                           String dbName = cursor.getString(cursor.getColumnIndex("DbName"));
                           int gardId = cursor.getInt(cursor.getColumnIndex("GardID"));
                           int Suspended = cursor.getInt(cursor.getColumnIndex("Suspended"));
                           int TravelSuspended = cursor.getInt(cursor.getColumnIndex("TravelSuspended"));
                           Student student = new Student(std_id ,org_id ,std_name,std_no ,std_class ,std_sub_class ,dbName ,gardId,Suspended, Suspended, 0 ,TravelSuspended);
                           students.add(student);
                       }while (cursor.moveToNext());
                   } else {
                       // Toasts must run on the main thread, so the message is posted through
                       // handler.
                       handler.post(new Runnable() {
                           @Override
                           public void run() {
                               Toast.makeText(getContext(), "NO STUDENTS", Toast.LENGTH_SHORT).show();
                           }
                       });
                   }
                   // Closed here after reading, on both the found and the empty path.
                   if (cursor != null) cursor.close();

                   // Posted after the loop, so the adapter receives the complete list. With no
                   // students, it is set with an empty list.
                   handler.post(new Runnable() {
                       @Override
                       public void run() {
                           Student_SpinnerAdapter student_spinnserAdapter = new Student_SpinnerAdapter(getContext(), students);
                           student_spinnser.setAdapter(student_spinnserAdapter);
                           // Restores the saved index; the spinner's selection callback then loads
                           // that student's transport.
                           student_spinnser.setSelection(getLastSelectedPos());
                       }
                   });
               }
           };
           new Thread(r).start();

           // The listener is attached right after the thread starts, but the adapter is only set
           // later through handler, so the first selection still reaches this listener.
           student_spinnser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   try {
                       // Must be assigned before UpdateStudentTransport, which reads the
                       // suspension flags by this index.
                       STUDENT_POSITION = position;
                       SaveStudentPosition(position);
                       UpdateStudentTransport(students.get(STUDENT_POSITION).getStudent_id(), students.get(STUDENT_POSITION).getOrg_ID());
                   }catch (Exception e){
                       ErrorCode="CE08";
                       DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                       AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
                   }
               }

               @Override
               public void onNothingSelected(AdapterView<?> parent) {

               }
           });

           return view;
       }catch (Exception e){
           Log.i(TAG, "onCreateView: "+e.getMessage());
           ErrorCode="CE09";
           DbManager.getInstance(getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
           AppConst.getInstance(getActivity()).ShowWaringDailog(ErrorCode);
       }
       // Reached only when building the view failed (CE09), leaving the fragment without a view.
       return null ;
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
