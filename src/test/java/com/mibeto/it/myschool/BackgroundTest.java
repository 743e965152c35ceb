package com.mibeto.it.myschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.PersistableBundle;

import com.mibeto.it.myschool.Services.CatchLog;
import com.mibeto.it.myschool.Services.CatchLogJobService;
import com.mibeto.it.myschool.Services.RecallingMessages;
import com.mibeto.it.myschool.Util.MyFirebaseMassagingService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends AppTestBase {
    DbManager db;

    @Before
    public void openDb() throws Exception {
        db = DbManager.getInstance(ctx);
    }

    /**
     * Reads the server's live guardian record, so it shows whatever the app's upload requests have
     * written into it.
     */
    JSONObject guardian(int i) throws Exception {
        return server.data.getJSONArray("guardians").getJSONObject(i);
    }

    /** The job that creating an account schedules fills every table of the student. */
    @Test
    public void downloadFillsEveryTable() throws Exception {
        // Creates the account through the UI, follows the screen opened after it, then runs the
        // download job that account creation scheduled.
        AccountTestSteps.createAccount(app, "0912345678", "100201");
        app.next(10000);
        AppDriver.runJobs(10000);
        assertEquals(2, db.getStudentFees(5001, 1).getCount());
        assertEquals(2, db.getStudentParts(5001, 1).getCount());
        assertEquals(2, db.getStdy_Tables(31, 1, 1).getCount());
        assertEquals(1, db.getStudentExams(31, 1).getCount());
        assertEquals(3, db.getStudentExamSubject(11, 5001, 1).getCount());
        assertEquals(1, db.getStudentTransport(5001, 1, 1).getCount());
        assertEquals(1, db.getStudentRegisteration(5001, 1).getCount());
        assertEquals(2, db.getAttendance(5001, 1).getCount());
        assertEquals(1, db.getBehaviour(5001, 1).getCount());
        assertEquals(1, db.getDaily_Book(5001, "2026-12-14", "1").getCount());
        assertEquals(1, db.getAllSuggests().getCount());
    }

    /** Only the asked modules change; a student the server no longer has is removed with its data. */
    @Test
    public void downloadAnswersThatChangeWhatIsStored() throws Exception {
        // Both students are stored but only 5001 is downloaded, so 6001 has a student row and no
        // data. This lets the last checks show that a removal leaves other students alone.
        AppDriver.signedIn(server, "5001", "6001");
        AppDriver.download(server, "5001");
        JSONObject ahmed = SchoolServer.find(server.data.getJSONArray("students"), "StdID", "5001");
        // The server now has no attendance and a single fee row for 5001.
        ahmed.put("attendance", new org.json.JSONArray());
        ahmed.put("fees", new org.json.JSONArray().put(new JSONObject().put("FeesTypeID", "1").put("FeesTypeName", "رسوم دراسية").put("StdFeesValue", "3500")));
        // Only the first flag is set. Fees are replaced by the one new row, while attendance keeps
        // its two stored rows even though the server now has none.
        new DownloadStudentDataJobServiceExecuter(ctx, "school_nile", "1", "7001", "101", "5001", "31", "1,0,0,0,0,0,0,0,0").execute();
        // waitFor returns false on timeout instead of failing, so the assertion below is what
        // fails the test.
        AppDriver.waitFor(() -> db.getStudentFees(5001, 1).getCount() == 1, 8000);
        assertEquals(1, db.getStudentFees(5001, 1).getCount());
        assertEquals(2, db.getAttendance(5001, 1).getCount());

        // Drops the first student from the server's data, which this test expects to be 5001.
        server.data.getJSONArray("students").remove(0);
        new DownloadStudentDataJobServiceExecuter(ctx, "school_nile", "1", "7001", "101", "5001", "31", "1,1,1,1,1,1,1,1,1").execute();
        // A full download for a student the server no longer has deletes the student row and its
        // attendance.
        AppDriver.waitFor(() -> db.getStudents(5001).getCount() == 0, 8000);
        assertEquals(0, db.getStudents(5001).getCount());
        assertEquals(0, db.getAttendance(5001, 1).getCount());
        assertEquals(1, db.getStudents(6001).getCount());
    }

    /** The home screen's job sends the push token and the last-login date once; a new token is sent again. */
    @Test
    public void tokenAndLastLoginUpload() throws Exception {
        // Opening the home screen stores the push token under REG_TOKEN and schedules the upload
        // job.
        app.home(server, "5001");
        String token = ctx.getSharedPreferences("MySchoolapp", 0).getString("REG_TOKEN", "");
        assertFalse(token.isEmpty());
        AppDriver.runJobs(10000);
        // Gives the server's handling of the requests an extra 1.5 s of looper time before its
        // data is read.
        AppDriver.waitFor(() -> false, 1500);
        assertEquals(token, guardian(0).getString("Token"));
        assertFalse(guardian(0).getString("LastLogin").isEmpty());
        Cursor account = db.getAccount();
        account.moveToFirst();
        // After the upload, the account row's Sync column is expected to be 0.
        assertEquals(0, account.getInt(account.getColumnIndex("Sync")));

        // A new token schedules another upload, and that upload must overwrite the guardian's
        // Token on the server.
        Robolectric.setupService(MyFirebaseMassagingService.class).onNewToken("push-token-2");
        AppDriver.runJobs(10000);
        AppDriver.waitFor(() -> false, 1500);
        assertEquals("push-token-2", guardian(0).getString("Token"));
    }

    /** Logged errors reach the server; the rows it confirms are deleted (the service and the job alike). */
    @Test
    public void errorLogUpload() throws Exception {
        db.insertCatchLog("Fess", "CE19", "test failure Line : 1");
        db.insertCatchLog("DailyBook", "CE12", "test failure Line : 2");
        // Starts the CatchLog service directly. The rows disappear only once the server has
        // confirmed them.
        Robolectric.buildService(CatchLog.class).create().startCommand(0, 1);
        AppDriver.waitFor(() -> db.getCatchLog().getCount() == 0, 8000);
        assertEquals(0, db.getCatchLog().getCount());
        assertEquals(2, server.data.getJSONArray("catchLogs").length());

        db.insertCatchLog("Login", "CE03", "test failure Line : 3");
        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Schedules the job by hand with id 77. runJobs then cancels every pending job and runs
        // each one itself.
        scheduler.schedule(new JobInfo.Builder(77, new ComponentName(ctx, CatchLogJobService.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        AppDriver.runJobs(10000);
        AppDriver.waitFor(() -> db.getCatchLog().getCount() == 0, 8000);
        assertEquals(0, db.getCatchLog().getCount());
        // Index 2 is the third log the server received, after the two sent by the service.
        assertEquals("Login", server.data.getJSONArray("catchLogs").getJSONObject(2).getString("ErrorClass"));
    }

    /** A complaint type that could not be fetched waits; the home screen's next online resume recalls it, once. */
    @Test
    public void recallingMessages() throws Exception {
        MainActivity home = app.home(server, "5001");
        // With the server stopped, the push for message 9015 cannot be fetched. The type keeps its
        // old name and the message is queued as waiting.
        server.stop();
        AppDriver.push("15,1,31,5001,9015");
        assertEquals("المعلمون", typeName(2));
        assertEquals(2, db.getAllSuggestTypes().getCount());
        assertEquals(1, db.getWaitingFirebaseMessages().getCount());

        server = AppDriver.startServer();
        SchoolServer.find(server.data.getJSONArray("messages"), "MessageID", "9015").getJSONObject("Details")
                .put("SuggestTypeID", "2").put("SuggestTypeName", "المعلمون والإدارة");
        NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        resume(home);
        assertEquals("المعلمون والإدارة", typeName(2));
        assertTrue(shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE).startsWith("تحديث انواع المقترحات والشكاوى"));
        assertEquals(0, db.getWaitingFirebaseMessages().getCount());
        // RecallingMessages stops itself once it has emptied the waiting queue.
        assertEquals(RecallingMessages.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());

        // The server changes again, but no message is waiting now. A second resume must stop the
        // service without fetching, so the name stays and no notification is posted.
        SchoolServer.find(server.data.getJSONArray("messages"), "MessageID", "9015").getJSONObject("Details").put("SuggestTypeName", "الإدارة");
        notifications.cancelAll();
        assertTrue(shadowOf(resume(home)).isStoppedBySelf());
        assertEquals("المعلمون والإدارة", typeName(2));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    /**
     * Scans every suggestion type. Returns null when the id is absent.
     */
    String typeName(int id) {
        Cursor types = db.getAllSuggestTypes();
        while (types.moveToNext()) if (types.getInt(types.getColumnIndex("SuggestTypeID")) == id) return types.getString(types.getColumnIndex("SuggestTypeName"));
        return null;
    }

    /** Resumes the home screen and runs the RecallingMessages that it starts, as the system would. */
    RecallingMessages resume(MainActivity home) throws Exception {
        // Each getNext call removes one entry, so this empty loop drains both queues and later
        // reads see only what this resume starts.
        while (shadowOf(ctx).getNextStartedService() != null || shadowOf(ctx).getNextStoppedService() != null) { }
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        Intent started;
        // Skips the other services onResume starts. If no RecallingMessages is started, started
        // becomes null and the test fails with a NullPointerException.
        do started = shadowOf(ctx).getNextStartedService(); while (!started.getComponent().getClassName().equals(RecallingMessages.class.getName()));
        // Built with the started Intent so the service receives its extras. settle then waits for
        // Volley to go quiet.
        RecallingMessages service = Robolectric.buildService(RecallingMessages.class, started).create().startCommand(0, 1).get();
        AppDriver.settle(8000);
        return service;
    }

    /** Back online, the home screen starts the sync services. */
    @Test
    public void reconnectStartsTheSyncServices() throws Exception {
        app.home(server, "5001");
        while (shadowOf(ctx).getNextStartedService() != null) { }
        // The broadcast is delivered by idling the looper. containsAll allows other services to be
        // started as well.
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.idle();
        Set<String> started = new HashSet<>();
        for (Intent i; (i = shadowOf(ctx).getNextStartedService()) != null; ) started.add(i.getComponent().getShortClassName());
        assertTrue(started.toString(), started.containsAll(java.util.Arrays.asList(".Services.UpdateToken", ".Services.UpdateSuggest",
                ".Services.RecallingMessages", ".Services.CatchLog")));
    }
}
