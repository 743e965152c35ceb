/*
 * Applies one daily-book message to the local database when the service is started with its IDs.
 * onStartCommand reads the intent extras and calls BackgroundService.UpdateDailyBook. That method
 * queues a Volley POST for the message details and returns; the response callback parses the JSON.
 * For ADD it writes an entry for each targeted student and posts one notification. For DEL it
 * removes an entry, then the service stops itself. The target is chosen by which of StdID,
 * SubClassID and ClassID equal "0". The inner class shares the outer fields school and
 * ShowNotification and the static ErrorCode.
 */
package com.mibeto.it.myschool.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.Util.Notification;
import com.mibeto.it.myschool.Util.School;
import com.mibeto.it.myschool.data.network.MySingleton;
import com.mibeto.it.myschool.ui.behaviour.Student;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDailyBookService extends Service {

    static final String TAG =  "UpdateDailBookService";
    /**
     * Static and overwritten by every catch block with its own code just before the catch-log
     * write, so it holds the code of the latest failure.
     */
    static String ErrorCode = "CE00";

    /**
     * Initialised to the service itself; the inner class keeps its own context field, which hides
     * this one.
     */
    Context context = this;
    /**
     * Assigned by the BackgroundService constructor each time a start command builds a new
     * BackgroundService.
     */
    School school;
    /**
     * Shared by all ADD branches. Each branch sets it to true before writing and clears it after
     * the first notification, so a branch posts at most one notification per message.
     */
    boolean ShowNotification = false;
    String DbName;
    @Override
    public void onCreate() {
        super.onCreate();
        try
        {
            // onCreate runs once per service instance, before the first onStartCommand, and only
            // logs.
            Log.i("ABB","Started");
        }catch (Exception ex)
        {
            Log.i(TAG, "onCreate: "+ex.getMessage());
            ErrorCode = "CE01";

            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try
        {
            // Under START_REDELIVER_INTENT the system restarts the service with the original intent,
            // so these getStringExtra calls read the same extras again.
            String MessageType = intent.getStringExtra("MessageType");
            String OrgID = intent.getStringExtra("org_ID");
            String SubClassID = intent.getStringExtra("SubClassID");
            String StdID = intent.getStringExtra("StudentID");
            String MessageID = intent.getStringExtra("MessageID");
            String operation = intent.getStringExtra("operation");
            String ClassID = intent.getStringExtra("ClassID");



            Log.i("MessagID",MessageID);
            // A new BackgroundService is built for every start command. Being an inner class, it
            // can call stopService and write the outer fields.
            BackgroundService service = new BackgroundService(this);
            // MessageID is passed second to match the parameter order of UpdateDailyBook, not the
            // order in which the extras were read.
            service.UpdateDailyBook(OrgID,MessageID,StdID,SubClassID,operation,ClassID);

        }catch (Exception ex)
        {
            Log.i(TAG, "onStartCommand: "+ex.getMessage());
            ErrorCode = "CE02";

            // The catch-log entry appends the line number of the top stack frame to the exception
            // message.
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());
        }



        // If the process is killed before stopService runs, the system recreates the service and
        // calls onStartCommand again with the original intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }


    /**
     * Holds the fetch-and-apply logic. It runs on whatever thread calls it, and its Volley
     * callbacks reach back into the outer service to stop it.
     */
    public class BackgroundService
    {
        Context context;

        public BackgroundService(Context context)
        {
            try
            {
                this.context = context;
                // Replaces the outer school field on each construction.
                school = new School(context);
            }catch (Exception ex)
            {
                Log.i(TAG, "BackgroundService: "+ex.getMessage());
                ErrorCode = "CE04";

                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());

            }
        }

        /**
         * Only queues the request and returns; all database work happens later in onResponse. The
         * parameters are final because the anonymous listener and the getParams override capture
         * them.
         */
        public void UpdateDailyBook(final String OrgID, final String MessagID, final String StdID, final String SubClassID,final String operation,final String ClassID)
        {


            try{
                // Without an active connection no request is queued, the service stops and the
                // message is not retried here.
                if (checkNetworkConnection()) {
                    // Volley delivers both the response and the error callbacks on the main
                    // thread, so the database writes below also run there.
                    StringRequest request = new StringRequest(Request.Method.POST, "https://backend.example/getMessageDetails.php", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            Log.i("response",response.toString());
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // This local ErrorCode hides the static field and holds the server
                                // status. Only "0000" leads to any database change, but every
                                // parsed response still reaches stopService below.
                                String ErrorCode = jsonObject.getString("ErrorCode");

                                if (ErrorCode.equals("0000"))
                                {
                                    JSONObject object = jsonObject.getJSONObject("ServerResponse");
                                    String MessageDate = object.getString("MessageDate");

                                    // The regex "\\\\" matches one backslash, so every backslash
                                    // is removed. For example, {\"a\":\"b\"} becomes {"a":"b"},
                                    // which can then be parsed as the nested object below.
                                    // Backslashes inside values are removed too.
                                    String MessageDetails = object.getString("MessageDetails").replaceAll("\\\\","");

                                    // MessageDetails is JSON text nested inside the outer
                                    // response, so it is parsed a second time.
                                    JSONObject jsonObject1 = new JSONObject(MessageDetails);

                                    // Any operation other than ADD or DEL changes nothing, and the
                                    // service is still stopped.
                                    if (operation.equals("ADD")) {

                                        // The school name is Base64 decoded as UTF-8 and used only
                                        // in notification titles.
                                        byte[] data = Base64.decode(jsonObject1.getString("SchoolName"), Base64.DEFAULT);
                                        String SchoolName = new String(data, "UTF-8");


                                        // students and ClassIDs are filled in the same loop, so
                                        // index i of ClassIDs is the class of students.get(i). The
                                        // class-wide branch depends on this pairing.
                                        ArrayList<Student> students = new ArrayList<>();
                                        ArrayList<String> SubClasses = new ArrayList<>();
                                        // the class of each student of students, for a whole-class book
                                        ArrayList<String> ClassIDs = new ArrayList<>();

                                        // Loads every student of the organisation. Each ADD branch
                                        // filters this list rather than querying again.
                                        Cursor cursor = DbManager.getInstance(context).getStudents(OrgID);
                                        // The do-while runs only when there is at least one row.
                                        // With no rows both lists stay empty, and the loop-based
                                        // branches write nothing.
                                        if (cursor != null && cursor.getCount() > 0) {
                                            cursor.moveToFirst();
                                            do {
                                                students.add(new Student(cursor.getInt(cursor.getColumnIndex("std_id")), cursor.getInt(cursor.getColumnIndex("org_ID")), cursor.getString(cursor.getColumnIndex("std_name")), cursor.getString(cursor.getColumnIndex("std_no")), cursor.getString(cursor.getColumnIndex("std_class")), cursor.getString(cursor.getColumnIndex("std_sub_class")), cursor.getString(cursor.getColumnIndex("DbName")), cursor.getInt(cursor.getColumnIndex("GardID")), cursor.getInt(cursor.getColumnIndex("SubClassID"))));
                                                ClassIDs.add(cursor.getString(cursor.getColumnIndex("ClassID")));
                                            } while (cursor.moveToNext());

                                        }
                                        if (cursor != null) cursor.close();

                                        // All three IDs at "0" means the message targets the sub
                                        // classes listed in the payload. Combinations not covered
                                        // by the four branches, such as a student with sub class
                                        // "0", write nothing.
                                        if (SubClassID.equals("0") && StdID.equals("0") && ClassID.equals("0")) {

                                            // The SubClasses value is treated as array text.
                                            // Brackets and double quotes are stripped and the rest
                                            // is split on commas, so ["3","7"] yields "3" and "7".
                                            String[] arrayOfClasses = jsonObject1.getString("SubClasses").replace("[", "").replace("]", "").replaceAll("\"","").split(",");


                                            for (int i = 0; i < arrayOfClasses.length; i++) {
                                                SubClasses.add(arrayOfClasses[i]);
                                            }

                                            ShowNotification = true;
                                            for (int x = 0; x < students.size(); x++) {
                                                // The student's numeric sub class is compared as
                                                // text, so a student with sub class 7 matches the
                                                // entry "7".
                                                if (SubClasses.contains(String.valueOf(students.get(x).getSubClassID()))) {
                                                    // The payload fields are decoded again for each
                                                    // matching student; the values are the same each
                                                    // time.
                                                    String DailyBookID = jsonObject1.getString("DailyBookID");
                                                    byte[] data1 = Base64.decode(jsonObject1.getString("DailyBookDetails"), Base64.DEFAULT);
                                                    String DailyBookDetails = new String(data1, "UTF-8");
                                                    String Date = jsonObject1.getString("Date");
                                                    byte[] data2 = Base64.decode(jsonObject1.getString("SubjectName"), Base64.DEFAULT);
                                                    String SubjectName = new String(data2, "UTF-8");
                                                    // Data Decoded and now save on database
                                                    byte[] data3 = Base64.decode(jsonObject1.getString("TeacherName"), Base64.DEFAULT);
                                                    String TeacherName = new String(data3, "UTF-8");
                                                    // The flag is set once before the loop, so one
                                                    // notification is posted for the message.
                                                    DbManager.getInstance(context).DeleteDailyBook(Integer.parseInt(DailyBookID),students.get(x).getStudent_id(),OrgID);
                                                    DbManager.getInstance(context).insertDailyBook(DailyBookDetails, Date, students.get(x).getStudent_id(), OrgID, Integer.valueOf(DailyBookID), SubjectName, TeacherName);
                                                    if (ShowNotification) {
                                                        Notification notification = new Notification(context);
                                                        notification.DisplasyNotification("دفتر المتابعة - "+SchoolName, "تم أضافة متابعة بتاريخ " + Date + " علي دفتراليومية");
                                                        ShowNotification = false;
                                                    }
                                                }
                                            }

                                        } else if (!StdID.equals("0") && !SubClassID.equals("0") && !ClassID.equals("0")) {
                                            String DailyBookID = jsonObject1.getString("DailyBookID");
                                            byte[] data1 = Base64.decode(jsonObject1.getString("DailyBookDetails"), Base64.DEFAULT);
                                            String DailyBookDetails = new String(data1, "UTF-8");
                                            String Date = jsonObject1.getString("Date");
                                            byte[] data2 = Base64.decode(jsonObject1.getString("SubjectName"), Base64.DEFAULT);
                                            String SubjectName = new String(data2, "UTF-8");
                                            // Data Decoded and now save on database
                                            byte[] data3 = Base64.decode(jsonObject1.getString("TeacherName"), Base64.DEFAULT);
                                            String TeacherName = new String(data3, "UTF-8");
                                            ShowNotification = true;
                                            // The same delete-then-insert pair as above, keyed by
                                            // the student ID taken from the intent.
                                            DbManager.getInstance(context).DeleteDailyBook(Integer.parseInt(DailyBookID),Integer.parseInt(StdID),OrgID);
                                            DbManager.getInstance(context).insertDailyBook(DailyBookDetails, Date, Integer.valueOf(StdID), OrgID, Integer.valueOf(DailyBookID), SubjectName, TeacherName);

                                            // Looks up the student only to get the name for the
                                            // notification. If no row is found, the entry is still
                                            // written but no notification is posted.
                                            Cursor cursor1 = DbManager.getInstance(context).getStudents(Integer.parseInt(StdID), Integer.parseInt(OrgID));
                                            if (cursor1 != null && cursor1.getCount() > 0)
                                            {
                                                cursor1.moveToFirst();
                                                String StudentName = cursor1.getString(cursor1.getColumnIndex("std_name"));
                                                if (ShowNotification)
                                                {
                                                    Notification notification = new Notification(context);
                                                    notification.DisplasyNotification("دفتر المتابعة - "+SchoolName, "أضافة متابعة بتاريخ " + Date + "  للطالب " + StudentName);
                                                    ShowNotification = false;
                                                }
                                            }
                                            if (cursor1 != null) cursor1.close();

                                        } else if (StdID.equals("0") && !SubClassID.equals("0") && !ClassID.equals("0")) {

                                            String DailyBookID = jsonObject1.getString("DailyBookID");
                                            byte[] data1 = Base64.decode(jsonObject1.getString("DailyBookDetails"), Base64.DEFAULT);
                                            String DailyBookDetails = new String(data1, "UTF-8");
                                            String Date = jsonObject1.getString("Date");
                                            byte[] data2 = Base64.decode(jsonObject1.getString("SubjectName"), Base64.DEFAULT);
                                            String SubjectName = new String(data2, "UTF-8");
                                            // Data Decoded and now save on database
                                            byte[] data3 = Base64.decode(jsonObject1.getString("TeacherName"), Base64.DEFAULT);
                                            String TeacherName = new String(data3, "UTF-8");


                                            ShowNotification = true;
                                            for (int i = 0; i < students.size(); i++) {

                                                if (students.get(i).getSubClassID() == Integer.valueOf(SubClassID)) {

                                                    // The same delete-then-insert pair, applied to each
                                                    // student of the sub class.
                                                    DbManager.getInstance(context).DeleteDailyBook(Integer.valueOf(DailyBookID),students.get(i).getStudent_id(),OrgID);
                                                    DbManager.getInstance(context).insertDailyBook(DailyBookDetails, Date, students.get(i).getStudent_id(), OrgID, Integer.valueOf(DailyBookID), SubjectName, TeacherName);

                                                    // Runs once per matching student to get the class
                                                    // and sub class names for the text. The flag is set
                                                    // once before the loop, so only the first posts a
                                                    // notification.
                                                    cursor = DbManager.getInstance(context).getStudents(SubClassID, OrgID);
                                                    // Only the first row is read, and its class and sub
                                                    // class names label the notification.
                                                    if (cursor != null && cursor.getCount() > 0)
                                                    {
                                                        cursor.moveToFirst();
                                                        String StdClass = cursor.getString(cursor.getColumnIndex("std_class"));
                                                        String StdSubClass = cursor.getString(cursor.getColumnIndex("std_sub_class"));
                                                        if (ShowNotification)
                                                        {
                                                            Notification notification = new Notification(context);
                                                            notification.DisplasyNotification("دفتر المتابعة - "+SchoolName, "أضافة متابعة بتاريخ " + Date + "  لطلاب الصف "+StdClass+" "+StdSubClass);
                                                            ShowNotification = false;
                                                        }

                                                    }
                                                    if (cursor != null) cursor.close();

                                                }
                                            }

                                        } else if (StdID.equals("0") && SubClassID.equals("0") && !ClassID.equals("0")) {

                                            String DailyBookID = jsonObject1.getString("DailyBookID");
                                            byte[] data1 = Base64.decode(jsonObject1.getString("DailyBookDetails"), Base64.DEFAULT);
                                            String DailyBookDetails = new String(data1, "UTF-8");
                                            String Date = jsonObject1.getString("Date");
                                            byte[] data2 = Base64.decode(jsonObject1.getString("SubjectName"), Base64.DEFAULT);
                                            String SubjectName = new String(data2, "UTF-8");
                                            // Data Decoded and now save on database
                                            byte[] data3 = Base64.decode(jsonObject1.getString("TeacherName"), Base64.DEFAULT);
                                            String TeacherName = new String(data3, "UTF-8");


                                            ShowNotification = true;
                                            for (int i = 0; i < students.size(); i++) {

                                                // Matched by string equality against the class read
                                                // in the same position of the student cursor.
                                                if (ClassID.equals(ClassIDs.get(i))) {

                                                    DbManager.getInstance(context).DeleteDailyBook(Integer.valueOf(DailyBookID),students.get(i).getStudent_id(),OrgID);
                                                    DbManager.getInstance(context).insertDailyBook(DailyBookDetails, Date, students.get(i).getStudent_id(), OrgID, Integer.valueOf(DailyBookID), SubjectName, TeacherName);

                                                    // Looks up by the current student's own sub class to
                                                    // name the class in the text. Only the first
                                                    // matching student's names appear, because the flag
                                                    // clears after the first notification.
                                                    cursor = DbManager.getInstance(context).getStudents(String.valueOf(students.get(i).getSubClassID()), OrgID);
                                                    if (cursor != null && cursor.getCount() > 0)
                                                    {
                                                        cursor.moveToFirst();
                                                        String StdClass = cursor.getString(cursor.getColumnIndex("std_class"));
                                                        String StdSubClass = cursor.getString(cursor.getColumnIndex("std_sub_class"));
                                                        if (ShowNotification)
                                                        {
                                                            Notification notification = new Notification(context);
                                                            notification.DisplasyNotification("دفتر المتابعة - "+SchoolName, "أضافة متابعة بتاريخ " + Date + "  لطلاب الصف "+StdClass+" "+StdSubClass);
                                                            ShowNotification = false;
                                                        }

                                                    }
                                                    if (cursor != null) cursor.close();

                                                }
                                            }

                                        }


                                    } else if (operation.equals("DEL"))
                                    {
                                        // For DEL the payload carries only the ID of the entry to
                                        // remove.
                                        String DeletedDailyBookID = jsonObject1.getString("DeletedDailyBookID");
                                        // The stored row is read before the delete because its
                                        // date is needed for the notification text and is gone
                                        // afterwards.
                                        Cursor cursor = DbManager.getInstance(context).getDaily_Book(Integer.parseInt(DeletedDailyBookID));
                                        if (cursor != null && cursor.getCount() > 0)
                                        {
                                            cursor.moveToFirst();
                                            String date = cursor.getString(cursor.getColumnIndex("daily_book_Date"));
                                            // A notification is posted only when DeleteDailyBook
                                            // reports a removal, so an unknown ID removes nothing
                                            // and posts nothing.
                                            if (DbManager.getInstance(context).DeleteDailyBook(Integer.valueOf(DeletedDailyBookID)))
                                            {
                                                Notification notification = new Notification(context);
                                                notification.DisplasyNotification("دفتر المتابعة - ", "تم حذف متابعة بتاريخ " + date);

                                            }
                                        }
                                        if (cursor != null) cursor.close();
                                    }
                                }

                                Intent intent = new Intent(context, UpdateDailyBookService.class);
                                // stopService ends the service whichever start request is in
                                // progress, so a later start creates a fresh instance.
                                stopService(intent);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A malformed response or a missing field also ends the service,
                                // after whatever writes already happened.
                                Intent intent = new Intent(context, UpdateDailyBookService.class);
                                stopService(intent);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                Log.i(TAG, "onResponse: "+e.getMessage());
                                ErrorCode = "CE05";

                                // Failures to decode UTF-8 are recorded in the catch log under
                                // CE05.
                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                            }
                        }
                    }, new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            try
                            {
                                Intent intent = new Intent(context, UpdateDailyBookService.class);
                                // Timeouts and HTTP errors reach this callback after Volley's
                                // retries are used up. The service then stops without writing
                                // anything.
                                stopService(intent);
                            }catch (Exception ex)
                            {
                                Log.i(TAG, "onErrorResponse: "+ex.getMessage());
                                ErrorCode = "CE06";

                                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());
                            }
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<>();

                            headers.put("MessagID", MessagID.trim());
                            return headers;
                        }
                    };
                    // The first attempt times out after 5000 ms. With Volley's default of one
                    // retry and a backoff multiplier of 1, the retry timeout grows by 5000 × 1 to
                    // 10000 ms.
                    request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    // Queuing returns at once; the listener or the error listener runs later.
                    MySingleton.getmInstance(context).addToRequestQueue(request);
                } else {
                    // Without a network the service stops at once and nothing is queued or
                    // written.
                    stopService(new Intent(context, UpdateDailyBookService.class));
                }
            }catch (Exception ex)
            {
                Log.i(TAG, "UpdateDailyBook:  "+ex.getMessage());
                ErrorCode = "CE07";

                // Exceptions raised while building or queuing the request are logged under CE07;
                // the callbacks handle their own errors.
                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());

            }

        }

        /**
         * Returns true only when there is an active network that reports itself connected. A null
         * network info or any exception gives false.
         */
        public boolean checkNetworkConnection()
        {

            try{
                // CONNECTIVITY_SERVICE is the Context constant, reached through the outer Service
                // class.
                NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                boolean isConnected = (networkInfo != null && networkInfo.isConnected());

                return isConnected;
            }catch (Exception ex)
            {
                Log.i(TAG, "checkNetworkConnection: "+ex.getMessage());
                ErrorCode = "CE08";

                DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());

                return false;
            }

        }

    }


}
