/*
 * Drives the app's push handling end to end under Robolectric. Each test hands AppDriver a
 * comma-separated message, then checks the notification title it raised, the rows DbManager holds
 * afterwards and what the fake server recorded. The first field picks the kind of message, and in
 * most tests the last names a MessageID held in server.data's messages. The @Before method signs
 * in student 5001, sets the active year, downloads it and writes the guardian preferences, so
 * every test starts from that state. The push helper clears notifications and delivers one
 * message, while beforeTheJobsRun delivers two before running any scheduled job.
 */
package com.mibeto.it.myschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {
    DbManager db;

    @Before
    public void signIn() throws Exception {
        // Taken from DbManager.getInstance on the test context; every test queries it after its
        // pushes to see what the handlers stored.
        db = DbManager.getInstance(ctx);
        AppDriver.signedIn(server, "5001");
        db.updateActiveYear(2026);
        AppDriver.download(server, "5001");
        // commit writes OrgID 1 and GardID 101 synchronously, so they are in place before any test
        // delivers a push.
        ctx.getSharedPreferences("GuardianData", 0).edit().putInt("OrgID", 1).putInt("GardID", 101).commit();
    }

    /** Delivers the push and returns the titles of the notifications it showed. */
    List<String> push(String message) throws Exception {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means the shadow's list below holds only what this one push raised, not
        // notifications from earlier pushes in the same test.
        nm.cancelAll();
        AppDriver.push(message);
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    /** Delivers both pushes before either one's job runs, runs the jobs, and counts the notifications they showed. */
    int beforeTheJobsRun(String first, String second) throws Exception {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        AppDriver.deliver(first);
        AppDriver.deliver(second);
        AppDriver.runJobs(10000);
        // The manager was cleared before delivery, so this counts only the two jobs'
        // notifications; the tests expect 2, one per message.
        return shadowOf(nm).getAllNotifications().size();
    }

    boolean shown(List<String> titles, String start) {
        // Matches by prefix, so a title counts even when more text follows the expected start.
        return titles.stream().anyMatch(t -> t.startsWith(start));
    }

    Cursor student(int id) {
        Cursor c = db.getStudents(id);
        // A new cursor sits before its first row, so it is moved there before callers read
        // columns. Callers that call student twice get two cursors: one for the column index and
        // one for the value.
        c.moveToFirst();
        return c;
    }

    JSONArray acknowledged() throws Exception {
        // Reads the fake server's record of acknowledged messages. The registration test expects
        // index 0 to be 9001 because that is the first push it sends.
        return server.data.getJSONArray("acknowledged");
    }

    /** Registration: a suspension, a move to another sub-class, a new student of the guardian. */
    @Test
    public void registration() throws Exception {
        assertTrue(shown(push("1,1,31,5001,9001"), "التسجيل"));
        assertEquals("9001", acknowledged().getJSONObject(0).getString("MessageID"));
        assertEquals(1, student(5001).getInt(student(5001).getColumnIndex("Suspended")));

        assertTrue(shown(push("1,1,32,5001,9101"), "التسجيل"));
        assertEquals(32, student(5001).getInt(student(5001).getColumnIndex("SubClassID")));

        assertTrue(shown(push("1,2,52,6001,9102"), "التسجيل"));
        // Student 6001 is not downloaded in setup, so this message alone adds it. Neither the
        // local catch log nor the server's catchLogs gain an entry.
        assertEquals(1, db.getStudents(6001).getCount());
        assertEquals(0, db.getCatchLog().getCount());
        assertEquals(0, server.data.getJSONArray("catchLogs").length());

        // both students' messages arrive before their jobs run: each is applied and downloaded again
        AppDriver.runJobs(10000);
        // Leftover jobs are run first, then the two messages are delivered back to back; 2
        // notifications means each was applied.
        assertEquals(2, beforeTheJobsRun("1,1,32,5001,9101", "1,2,52,6001,9102"));
        AppDriver.runJobs(10000);
        // Each student still has exactly one registration row after the re-downloads, so handling
        // the messages again did not duplicate it.
        assertEquals(1, db.getStudentRegisteration(5001, 1).getCount());
        assertEquals(1, db.getStudentRegisteration(6001, 2).getCount());
    }

    /** Fees of one student from the message, and of all the school's students from the server. */
    @Test
    public void fees() throws Exception {
        assertTrue(shown(push("2,1,31,5001,9002"), "تعديل الرسوم"));
        Cursor fees = db.getStudentFees(5001, 1);
        fees.moveToFirst();
        assertEquals(1, fees.getCount());
        assertEquals("3200", fees.getString(fees.getColumnIndex("FeesValue")));

        // Raising the server's first fee of 5001 to 3400 tells the all-students message below
        // apart from the single-student one, which gave 3200.
        JSONObject ahmed = SchoolServer.find(server.data.getJSONArray("students"), "StdID", "5001");
        ahmed.getJSONArray("fees").getJSONObject(0).put("StdFeesValue", "3400");
        push("2,1,0,0,9002");
        // With student field 0 the fees come from the server asynchronously, so the test polls
        // until 5001 has 2 fee rows and then reads the first, which must carry 3400.
        AppDriver.waitFor(() -> db.getStudentFees(5001, 1).getCount() == 2, 5000);
        fees = db.getStudentFees(5001, 1);
        fees.moveToFirst();
        assertEquals("3400", fees.getString(fees.getColumnIndex("FeesValue")));
    }

    /** Transport of a student, and a change of a line. */
    @Test
    public void transport() throws Exception {
        assertTrue(shown(push("3,1,31,5001,9003"), "الترحيل"));
        Cursor t = db.getStudentTransport(5001, 1, 1);
        t.moveToFirst();
        assertEquals("خط الزهور 2", t.getString(t.getColumnIndex("LineName")));

        // The stored transport is removed and downloaded again before the line message, whose
        // student field is 0; the driver name checked afterwards comes from that message.
        db.DeleteStudentTransport(5001, 1);
        AppDriver.download(server, "5001");
        assertTrue(shown(push("3,1,31,0,9103"), "الترحيل"));
        t = db.getStudentTransport(5001, 1, 1);
        t.moveToFirst();
        assertEquals("حامد النور", t.getString(t.getColumnIndex("DriverName")));
    }

    @Test
    public void timetableAttendanceBehaviourResults() throws Exception {
        assertTrue(shown(push("4,1,31,5001,9004"), "الجداول الدراسية"));
        assertEquals(1, db.getStdy_Tables(31, 3, 1).getCount());

        assertTrue(shown(push("5,1,31,5001,9005"), "الحضور و الغياب"));
        assertEquals(1, db.getAttendance(5001, 1, 3, "2026-12-16", "مريض").getCount());

        assertTrue(shown(push("7,1,31,5001,9007"), "السلوك والأداء"));
        assertEquals(2, db.getBehaviour(5001, 1).getCount());
        assertTrue(shown(push("7,1,31,5001,9107"), "السلوك والأداء"));
        // 9007 leaves two behaviour rows and 9107 for the same student leaves one, so a later
        // behaviour message replaces the earlier rows rather than adding to them.
        assertEquals(1, db.getBehaviour(5001, 1).getCount());

        assertTrue(shown(push("8,1,31,5001,9008"), "النتائج"));
        assertEquals(2, db.getStudentExams(31, 1).getCount());
        assertEquals(2, db.getStudentExamSubject(12, 5001, 1).getCount());
        // the exam again, with a subject missing from the result: the stored results stay
        JSONObject repeated = new JSONObject(SchoolServer.find(server.data.getJSONArray("messages"), "MessageID", "9008").toString()).put("MessageID", "9108");
        repeated.getJSONObject("Details").getJSONArray("StudentsResults").getJSONObject(0).getJSONObject("SubjectsDegrees").remove("2");
        server.data.getJSONArray("messages").put(repeated);
        push("8,1,31,5001,9108");
        // Both subject rows remain, so a result that is missing a subject does not delete the
        // stored one.
        assertEquals(2, db.getStudentExamSubject(12, 5001, 1).getCount());
    }

    /** A daily book entry for one student, a sub-class, a class and a list of sub-classes; and its deletion. */
    @Test
    public void dailyBook() throws Exception {
        for (String audience : new String[]{"1,31,5001,3", "1,31,0,3", "1,0,0,3", "1,0,0,0"}) {
            // Entries of that date are deleted before each push, so a count of 1 proves this
            // audience's message reached student 5001.
            db.DeleteDailyBook("2026-12-16");
            assertTrue(audience, shown(push("6," + audience + ",9006"), "دفتر المتابعة"));
            assertEquals(audience, 1, db.getDaily_Book(5001, "2026-12-16", "1").getCount());
        }
        // The 2026-12-14 entry is already stored; the message with the extra trailing field
        // removes it, taking the count from 1 to 0.
        assertEquals(1, db.getDaily_Book(5001, "2026-12-14", "1").getCount());
        assertTrue(shown(push("6,1,31,5001,3,9016,1"), "دفتر المتابعة"));
        assertEquals(0, db.getDaily_Book(5001, "2026-12-14", "1").getCount());
    }

    /** Admission ended removes the student; a promotion clears the year's data and downloads it again. */
    @Test
    public void admissionEndedAndPromotion() throws Exception {
        // 6001 is first added by a registration message, so message 9 has a row to remove.
        push("1,2,52,6001,9102");
        assertTrue(shown(push("9,2,52,6001,9009"), "التسجيل"));
        assertEquals(0, db.getStudents(6001).getCount());

        assertTrue(shown(push("11,1,31,5001,9011"), "ترحيل الطلاب"));
        assertEquals("4", student(5001).getString(student(5001).getColumnIndex("ClassID")));
        // Promotion moves 5001 to ClassID 4 and clears its attendance to 0 rows; running the jobs
        // and polling brings back the two rows from the server.
        assertEquals(0, db.getAttendance(5001, 1).getCount());
        AppDriver.runJobs(10000);
        AppDriver.waitFor(() -> db.getAttendance(5001, 1).getCount() == 2, 8000);
        assertEquals(2, db.getAttendance(5001, 1).getCount());

        // promotions of two students arrive before their jobs run: both are applied and downloaded again
        push("1,2,52,6001,9102");
        // Jobs queued by re-registering 6001 run now, before the two promotions are delivered
        // together.
        AppDriver.runJobs(10000);
        // Adds promotion 9111 for 6001 to the server's messages with ClassID 6, which the second
        // delivery names and the ClassID check below expects.
        server.data.getJSONArray("messages").put(new JSONObject().put("MessageID", "9111").put("Type", "11").put("MessageDate", "2026-12-16")
                .put("Details", new JSONObject().put("StdID", "6001").put("ClassID", "6").put("Gender", "2")));
        assertEquals(2, beforeTheJobsRun("11,1,31,5001,9011", "11,2,52,6001,9111"));
        assertEquals("6", student(6001).getString(student(6001).getColumnIndex("ClassID")));
        AppDriver.runJobs(10000);
        assertEquals(2, db.getAttendance(5001, 1).getCount());
        assertEquals(1, db.getStudentFees(6001, 2).getCount());
    }

    /** Suspension logs out and blocks; a password change from the school replaces the local one. */
    @Test
    public void suspensionAndPasswordChange() throws Exception {
        // Message 10 has no other field. It sets Suspended to 1 in MySchoolapp preferences and
        // clears is_login; the check's default of true makes a missing key fail.
        push("10");
        assertEquals(1, ctx.getSharedPreferences("MySchoolapp", 0).getInt("Suspended", 0));
        assertFalse(ctx.getSharedPreferences("MySchoolapp", 0).getBoolean("is_login", true));

        // The last field of message 12 is the new password, and the account row must hold it
        // exactly as given.
        assertTrue(shown(push("12,1,31,0a46fc85654be9ab03e7805a8788162e"), "تعديل كلمة المرور"));
        Cursor account = db.getAccount();
        account.moveToFirst();
        assertEquals("0a46fc85654be9ab03e7805a8788162e", account.getString(account.getColumnIndex("password")));
    }
}
