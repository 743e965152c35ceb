/*
 * Fetches one daily-book message from the server, mirrors it into the local database and raises a
 * notification. The task is built with the eight-argument constructor and run as an AsyncTask;
 * doInBackground calls UpdateDailyBook, which checks connectivity with checkNetworkConnection and,
 * if online, queues a Volley POST carrying the message id, and the task returns as soon as the
 * request is queued. The real work runs later in the response listener. An ADD response replaces
 * daily-book rows for the students picked by which of the student, sub-class and class ids are
 * "0", and a DEL response deletes a stored book. The ShowNotification field limits each ADD to one
 * notification, and the static ErrorCode tags every failure written through
 * DbManager.insertCatchLog.
 */
package com.mibeto.it.myschool;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mibeto.it.myschool.Util.Notification;
import com.mibeto.it.myschool.data.network.MySingleton;
import com.mibeto.it.myschool.ui.behaviour.Student;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDaillyBookJobServiceExecuter extends AsyncTask<Void,Void,String> {

    static final String TAG = "UpdateDailBookServiceExecuter";
    /**
     * One-shot gate shared by all ADD branches: each branch sets it to true before its loop and
     * flips it to false once a notification is shown.
     */
    boolean ShowNotification = false;

    // declare shared preferences
    // Shared Preferences
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    int PRIVATE_MODE = 0;// Shared pref mode

    /////////////////////////////////////////////////
    // All Shared Preferences Keys Declare as #define
    // Shared preferences file name
    private static final String PREF_NAME = "MySchoolapp";
    private static final String REG_TOKEN = "REG_TOKEN";
    private static final String REG_UPDATED = "UPDATED";
    /////////////////////////////////////////////////

    Context context;


    /**
     * Message fields set only by the eight-argument constructor and read by doInBackground. For
     * StdID, SubClassID and ClassID the value "0" means "not restricted to this level", and the
     * combination of zeros picks the target group.
     */
    String MessagID ,StudentID ,org_ID ,SubClassID ,MessageType ,operation  ,ClassID;

   /**
    * Static, so every instance shares the last code written. CE01 marks the constructor, CE02 both
    * doInBackground and response parsing, and CE03 request setup. The code is set just before each
    * insertCatchLog call so the log row carries the matching tag.
    */
   static String ErrorCode = "CE00";


    /**
     * Leaves every message field null, so only the eight-argument constructor prepares the task
     * for execute.
     */
    public UpdateDaillyBookJobServiceExecuter(Context context) {
        try {
            this.context = context;
        }catch(Exception e){
            Log.i(TAG, "UpdateDaillyBookJobServiceExecuter: "+e.getMessage() );
            ErrorCode = "CE01";
            DbManager.getInstance(context);
            // The logged text appends the line number of the top stack frame, which is the frame
            // that threw.
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }

    public UpdateDaillyBookJobServiceExecuter(
            Context context,
            String MessageType ,
            String org_ID ,
            String SubClassID ,
            String StudentID ,
            String MessagID  ,
            String operation  ,
            String ClassID ) {
        this.context = context;
        this.MessageType = MessageType;
        this.org_ID = org_ID;
        this.SubClassID = SubClassID;
        this.StudentID = StudentID;
        this.MessagID = MessagID ;
        this.operation = operation;
        this.ClassID = ClassID;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {

            // Passes the fields captured by the constructor. The call only queues a network
            // request, so it finishes before any database change happens.
            UpdateDailyBook(org_ID,MessagID,StudentID,SubClassID,operation,ClassID);

            // Returned once the request is queued, so this constant does not show whether the
            // update later succeeded. The empty string marks a failure raised while queuing.
            return "UpdateStudentFees";
        }catch(Exception e){
            Log.i(TAG, "doInBackground: "+e.getMessage() );
            ErrorCode = "CE02";
            DbManager.getInstance(context);
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            return "";
        }

    }


    /**
     * Parameters are final so the anonymous listener and getParams can capture them. Inside those
     * classes they shadow the fields of the same names, so MessagID and operation there are these
     * arguments.
     */
    public  void UpdateDailyBook(final String OrgID,final String MessagID, final String StdID,final String SubClassID,final String operation,final String ClassID ) {
        try {

            final String Url2 = "https://api.backend.example/getMessageDetails.php";
            // When offline, nothing is queued or logged and the message is skipped for this run.
            if (checkNetworkConnection()) {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, Url2, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("response", response.toString());
                        try {
                            // A body that is not JSON throws JSONException here, which is caught
                            // below and logged with CE02.
                            JSONObject jsonObject = new JSONObject(response);
                            // Only the "0000" code is processed. Any other code ends the callback
                            // without a change or a log entry.
                            if (jsonObject.getString("ErrorCode").equals("0000")) {
                                JSONObject json = jsonObject.getJSONObject("ServerResponse");
                                String MessageDate = json.getString("MessageDate");
                                // The regex "\\\\" matches a single backslash, so every backslash
                                // is stripped. This turns an escaped payload such as
                                // {\"Date\":\"x\"} into {"Date":"x"}, which the next line can
                                // parse as an object.
                                String MessageDetails = json.getString("MessageDetails").replaceAll("\\\\", "");

                                JSONObject JsonMessageDetails = new JSONObject(MessageDetails);

                                // Only ADD and DEL are handled. Any other operation value leaves
                                // the database unchanged.
                                if (operation.equals("ADD")) {

                                    // decoded school name
                                    byte[] data = Base64.decode(JsonMessageDetails.getString("SchoolName"), Base64.DEFAULT);
                                    // Decoded once for every ADD, whichever branch runs, because
                                    // each ADD notification title includes the school name. UTF-8
                                    // is always supported, so the checked encoding exception
                                    // cannot arise from this call.
                                    String SchoolName = new String(data, "UTF-8");


                                    ArrayList <Student> StudentList = new ArrayList<>();
                                    ArrayList <String > SubClassList = new ArrayList<>();
                                    // the class of each student of StudentList, for a whole-class book
                                    ArrayList <String > ClassIDList = new ArrayList<>();
                                    // get all students of this organization from database
                                    Cursor cu = DbManager.getInstance(context).getStudents(OrgID);
                                    // A null or empty cursor leaves both lists empty, so the three
                                    // group branches store nothing. The single-student branch does
                                    // not use these lists.
                                    if (cu != null && cu.getCount() > 0) {
                                        for (cu.moveToFirst(); !cu.isAfterLast(); cu.moveToNext()) {

                                            int STD_ID = cu.getInt(cu.getColumnIndex("std_id"));
                                            String STD_No = cu.getString(cu.getColumnIndex("std_no"));
                                            int std_org_ID = cu.getInt(cu.getColumnIndex("org_ID"));
                                            String std_name = cu.getString(cu.getColumnIndex("std_name"));
                                            String std_stdClass = cu.getString(cu.getColumnIndex("std_class"));
                                            String std_subClass = cu.getString(cu.getColumnIndex("std_sub_class"));
                                            int std_GardID = cu.getInt(cu.getColumnIndex("GardID"));
                                            String std_DbName = cu.getString(cu.getColumnIndex("DbName"));
                                            int std_SubClassID = cu.getInt(cu.getColumnIndex("SubClassID"));

                                            StudentList.add(new Student(STD_ID, std_org_ID, std_name, STD_No, std_stdClass, std_subClass, std_DbName, std_GardID, std_SubClassID));
                                            // Added in the same iteration as the Student so that
                                            // index i in ClassIDList always refers to
                                            // StudentList.get(i), which the class-wide branch
                                            // relies on.
                                            ClassIDList.add(cu.getString(cu.getColumnIndex("ClassID")));

                                        }
                                    }
                                    // Closed after the loop, since every branch below works only
                                    // on the copied lists.
                                    if (cu != null) cu.close();

                                    // check on SubClassID = 0 and  check if i store book book for this student then insert it
                                    if(SubClassID.equals("0") && StdID.equals("0") && ClassID.equals("0")){//SubClasses

                                        // Brackets and quotes are stripped and the text is split
                                        // on commas, so ["3","7"] becomes the tokens "3" and "7".
                                        // Tokens are not trimmed, so the list must have no spaces
                                        // after its commas to match.
                                        String subClassesText = JsonMessageDetails.getString("SubClasses");
                                        subClassesText = subClassesText.replace("[","").replace("]","").replaceAll("\"","");
                                        String[] tokens = subClassesText.split(",");
                                        for(int j = 0;j<tokens.length;j++){
                                            SubClassList.add(tokens[j]);
                                        }


                                        // ShowNotification is set once before each loop, so
                                        // only the first matching student raises a
                                        // notification.
                                        ShowNotification = true;
                                        for (int i = 0; i < StudentList.size(); i++) {
                                            // The int sub-class id is turned into text to compare
                                            // with the tokens: a student with SubClassID 7 gives
                                            // "7" and matches. The book fields are read inside
                                            // this loop, so a missing key throws only when at
                                            // least one student matches.
                                            if (SubClassList.contains(String.valueOf(StudentList.get(i).getSubClassID()))) {
                                                // get  DailyBookID
                                                String DailyBookID = JsonMessageDetails.getString("DailyBookID");
                                                // decode  DailyBookDetails
                                                byte[] data1 = Base64.decode(JsonMessageDetails.getString("DailyBookDetails"), Base64.DEFAULT);
                                                String DailyBookDetails = new String(data1, "UTF-8");

                                                // get  Date
                                                String Date = JsonMessageDetails.getString("Date");
                                                // decode  SubjectName
                                                byte[] data2 = Base64.decode(JsonMessageDetails.getString("SubjectName"), Base64.DEFAULT);
                                                String SubjectName = new String(data2, "UTF-8");

                                                // decode  TeacherName
                                                byte[] data3 = Base64.decode(JsonMessageDetails.getString("TeacherName"), Base64.DEFAULT);
                                                String TeacherName = new String(data3, "UTF-8");


                                                // delete and insert to update exist data and unique date of this daily book
                                                DbManager.getInstance(context).DeleteDailyBook(Integer.parseInt(DailyBookID),StudentList.get(i).getStudent_id(), OrgID);
                                                // The same DailyBookID is written for every matching
                                                // student, giving one row per student for one book.
                                                DbManager.getInstance(context).insertDailyBook(
                                                        DailyBookDetails, Date, StudentList.get(i).getStudent_id(), OrgID, Integer.valueOf(DailyBookID), SubjectName, TeacherName);

                                                // display notification
                                                if (ShowNotification) {
                                                    Notification n = new Notification(context);
                                                    // The date is shown exactly as received, without
                                                    // parsing.
                                                    n.DisplasyNotification("دفتر المتابعة - " + SchoolName, "تم أضافة متابعة بتاريخ " + Date + " علي دفتراليومية");
                                                    ShowNotification = false;
                                                }

                                            }
                                        }
                                    }
                                    // check if i store book book for this student then insert it
                                    else if (StdID.equals("0") && !SubClassID.equals("0") && !ClassID.equals("0")) {
                                        //   in case of add message for all student in this sub class

                                        // get  DailyBookID
                                        String DailyBookID = JsonMessageDetails.getString("DailyBookID");
                                        // decode  DailyBookDetails
                                        byte[] data1 = Base64.decode(JsonMessageDetails.getString("DailyBookDetails"), Base64.DEFAULT);
                                        String DailyBookDetails = new String(data1, "UTF-8");

                                        // get  Date
                                        String Date = JsonMessageDetails.getString("Date");
                                        // decode  SubjectName
                                        byte[] data2 = Base64.decode(JsonMessageDetails.getString("SubjectName"), Base64.DEFAULT);
                                        String SubjectName = new String(data2, "UTF-8");
                                        // decode  TeacherName
                                        byte[] data3 = Base64.decode(JsonMessageDetails.getString("TeacherName"), Base64.DEFAULT);
                                        String TeacherName = new String(data3, "UTF-8");

                                        // Unlike the sub-class-list branch, the book fields were
                                        // read before this loop, so a missing key throws
                                        // JSONException and is logged even when no student is in
                                        // the sub class.
                                        ShowNotification = true;
                                        for (int i = 0; i < StudentList.size(); i++) {
                                            // SubClassID must be a numeric string here, since it
                                            // is parsed with Integer.valueOf.
                                            if (StudentList.get(i).getSubClassID() == Integer.valueOf(SubClassID)) {
                                                // delete and insert to update exist data and unique date of this daily book
                                                DbManager.getInstance(context).DeleteDailyBook(Integer.valueOf(DailyBookID), StudentList.get(i).getStudent_id(), OrgID);
                                                DbManager.getInstance(context).insertDailyBook(
                                                        DailyBookDetails, Date, StudentList.get(i).getStudent_id(), OrgID, Integer.valueOf(DailyBookID), SubjectName, TeacherName);


                                                // display notification
                                                Cursor curssion = DbManager.getInstance(context).getStudents(SubClassID, OrgID);
                                                // Queried and closed on every matching iteration,
                                                // even after the notification has been shown. The
                                                // first row supplies the class and sub-class names
                                                // used in the text.
                                                if (curssion != null && curssion.getCount() > 0) {
                                                    curssion.moveToFirst();
                                                    String ClassName = curssion.getString(curssion.getColumnIndex("std_class"));
                                                    String SubClassName = curssion.getString(curssion.getColumnIndex("std_sub_class"));

                                                    // If the lookup returns no rows, no notification is
                                                    // shown and the flag stays true, so a later matching
                                                    // student can still raise one.
                                                    if (ShowNotification) {
                                                        Notification n = new Notification(context);
                                                        n.DisplasyNotification("دفتر المتابعة - " + SchoolName, "أضافة متابعة بتاريخ " + Date + "  لطلاب الصف " + ClassName + " " + SubClassName);
                                                        ShowNotification = false;
                                                    }
                                                }
                                                if (curssion != null) curssion.close();
                                            }
                                        }
                                    } else if (StdID.equals("0") && SubClassID.equals("0") && !ClassID.equals("0")) {
                                        // get  DailyBookID
                                        String DailyBookID = JsonMessageDetails.getString("DailyBookID");
                                        // decode  DailyBookDetails
                                        byte[] data1 = Base64.decode(JsonMessageDetails.getString("DailyBookDetails"), Base64.DEFAULT);
                                        String DailyBookDetails = new String(data1, "UTF-8");

                                        // get  Date
                                        String Date = JsonMessageDetails.getString("Date");
                                        // decode  SubjectName
                                        byte[] data2 = Base64.decode(JsonMessageDetails.getString("SubjectName"), Base64.DEFAULT);
                                        String SubjectName = new String(data2, "UTF-8");
                                        // decode  TeacherName
                                        byte[] data3 = Base64.decode(JsonMessageDetails.getString("TeacherName"), Base64.DEFAULT);
                                        String TeacherName = new String(data3, "UTF-8");

                                        ShowNotification = true;
                                        for (int i = 0; i < StudentList.size(); i++) {
                                            // Compared as text against the ClassID column, so "05"
                                            // does not match "5".
                                            if (ClassID.equals(ClassIDList.get(i))) {

                                                // delete and insert to update exist data and unique date of this daily book
                                                DbManager.getInstance(context).DeleteDailyBook(Integer.valueOf(DailyBookID), StudentList.get(i).getStudent_id(), OrgID);
                                                DbManager.getInstance(context).insertDailyBook(
                                                        DailyBookDetails, Date, StudentList.get(i).getStudent_id(), OrgID, Integer.valueOf(DailyBookID), SubjectName, TeacherName);

                                                // display notification
                                                Cursor curssion = DbManager.getInstance(context).getStudents(String.valueOf(StudentList.get(i).getSubClassID()), OrgID);
                                                // The lookup uses this student's own sub class, so
                                                // the notification names the sub class of the first
                                                // student that both matches and has rows.
                                                if (curssion != null && curssion.getCount() > 0) {
                                                    curssion.moveToFirst();
                                                    String ClassName = curssion.getString(curssion.getColumnIndex("std_class"));
                                                    String SubClassName = curssion.getString(curssion.getColumnIndex("std_sub_class"));

                                                    if (ShowNotification) {
                                                        Notification n = new Notification(context);
                                                        n.DisplasyNotification("دفتر المتابعة - " + SchoolName, "أضافة متابعة بتاريخ " + Date + "  لطلاب الصف " + ClassName + " " + SubClassName);
                                                        ShowNotification = false;
                                                    }
                                                }
                                                if (curssion != null) curssion.close();
                                            }
                                        }
                                    } else if (!StdID.equals("0") && !SubClassID.equals("0") && !ClassID.equals("0")) {
                                        // get  DailyBookID
                                        String DailyBookID = JsonMessageDetails.getString("DailyBookID");
                                        // decode  DailyBookDetails
                                        byte[] data1 = Base64.decode(JsonMessageDetails.getString("DailyBookDetails"), Base64.DEFAULT);
                                        String DailyBookDetails = new String(data1, "UTF-8");

                                        // get  Date
                                        String Date = JsonMessageDetails.getString("Date");
                                        // decode  SubjectName
                                        byte[] data2 = Base64.decode(JsonMessageDetails.getString("SubjectName"), Base64.DEFAULT);
                                        String SubjectName = new String(data2, "UTF-8");
                                        // decode  TeacherName
                                        byte[] data3 = Base64.decode(JsonMessageDetails.getString("TeacherName"), Base64.DEFAULT);
                                        String TeacherName = new String(data3, "UTF-8");


                                        // display notification
                                        ShowNotification = true;

                                        // delete and insert to update exist data and unique date of this daily book
                                        DbManager.getInstance(context).DeleteDailyBook(Integer.valueOf(DailyBookID), Integer.valueOf(StdID), OrgID);
                                        // Uses StdID directly rather than the loaded StudentList,
                                        // so the row is stored even for a student missing from the
                                        // local list.
                                        DbManager.getInstance(context).insertDailyBook(
                                                DailyBookDetails, Date, Integer.valueOf(StdID), OrgID, Integer.valueOf(DailyBookID), SubjectName, TeacherName);


                                        // diaslay notification
                                        Cursor cursor = DbManager.getInstance(context).getStudents(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                        // The name lookup only affects the notification: if the
                                        // student is not found, the book is still stored but
                                        // nothing is shown.
                                        if (cursor != null && cursor.getCount() > 0) {
                                            cursor.moveToFirst();
                                            String name = cursor.getString(cursor.getColumnIndex("std_name"));
                                            if (ShowNotification) {
                                                Notification n = new Notification(context);
                                                n.DisplasyNotification("دفتر المتابعة - " + SchoolName, "أضافة متابعة بتاريخ " + Date + "  للطالب " + name);
                                                ShowNotification = false;
                                            }
                                        }
                                        if (cursor != null) cursor.close();

                                        //end of notification
                                    }
                                } else if (operation.equals("DEL")) {
                                    // The book's date is read before deleting so the notification
                                    // can still show it. A book that is not stored locally leaves
                                    // the cursor empty, and nothing is deleted or shown.
                                    String DeletedDailyBookID = JsonMessageDetails.getString("DeletedDailyBookID");
                                    Cursor cu = DbManager.getInstance(context).getDaily_Book(Integer.parseInt(DeletedDailyBookID));
                                    if (cu != null && cu.getCount() > 0) {
                                        cu.moveToFirst();
                                        String date = cu.getString(cu.getColumnIndex("daily_book_Date"));
                                        // This single-argument overload is keyed only by the book
                                        // id, so the delete is not limited to one student.
                                        boolean deleted = DbManager.getInstance(context).DeleteDailyBook(Integer.valueOf(DeletedDailyBookID));
                                        // Notifies only when the delete reports success. The title
                                        // carries no school name, since SchoolName is decoded only
                                        // for ADD.
                                        if (deleted) {
                                            Notification n = new Notification(context);
                                            n.DisplasyNotification("دفتر المتابعة - ", "تم حذف متابعة بتاريخ " + date);
                                        }
                                    }
                                    if (cu != null) cu.close();

                                }
                            }

                        } catch (JSONException | UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                            Log.i(TAG, "onResponse: " + ex.getMessage());
                            ErrorCode = "CE02";
                            // Database rows written before the failure are not removed by this
                            // handler, so a response can be partly applied.
                            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();

                        // The trimmed message id is the only form field sent with the POST.
                        params.put("MessagID", MessagID.trim());

                        return params;
                    }
                };
                // Sets a 5000 ms first timeout and one retry. With Volley's backoff of the current
                // timeout times 1.0 added to itself, the retry waits up to 10000 ms.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f)   );
                // Volley processes the queued request asynchronously, so this method returns
                // before the listener runs.
                MySingleton.getmInstance(context).addToRequestQueue(stringRequest);
            }
        }catch(Exception e){
            Log.i(TAG, "UpdateDailyBook: "+e.getMessage() );
            // Only failures while building or queuing the request reach this catch, because the
            // listener runs later outside this try.
            ErrorCode = "CE03";
            DbManager.getInstance(context);
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }






    /**
     * Returns false when there is no active network or when any exception is thrown, so a failed
     * check counts as offline.
     */
    public boolean checkNetworkConnection(){
        boolean isConnected = false;
        try {
             /* check whether an active network is connected */

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            isConnected = (networkInfo != null && networkInfo.isConnected());

        }catch(Exception e){
            Log.i(TAG, "checkNetworkConnection: "+e.getMessage() );
        }
        return isConnected;
    }
}
