/*
 * Checks the guardian's per-student screens under Robolectric, with children 5001 and 6001
 * downloaded from the fake server before each test. Tests open a screen by clicking its card on
 * MainActivity and pick a child by position in the student spinner. They then poll the current
 * screen's text until the expected values appear or a notice view becomes visible. Several tests
 * first edit the stored students through DbManager or the server's JSON, so the screen reads the
 * changed state when it opens. The switching helpers check in both directions that choosing the
 * other child hides every value of the first, and that choosing back restores them.
 */
package com.mibeto.it.myschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.mibeto.it.myschool.ui.academic_performance.AcademicPerformance;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class StudentScreensTest extends AppTestBase {
    MainActivity home;

    @Before
    public void signIn() throws Exception {
        home = app.home(server, "5001", "6001");
        AppDriver.download(server, "5001", "6001");
    }

    Activity open(int card) {
        home.findViewById(card).performClick();
        Activity screen = app.next(5000);
        // The condition is never true, so waitFor lets its whole period pass, giving the new
        // screen's loading time to run before the caller uses it.
        AppDriver.waitFor(() -> false, 800);
        return screen;
    }

    void choose(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // Same fixed pause after the selection, so work triggered by it has run before the caller
        // checks the screen.
        AppDriver.waitFor(() -> false, 800);
    }

    boolean shows(String text) {
        return app.screen().contains(text);
    }

    int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void attendanceRowsWithTheirLabels() {
        Activity screen = open(R.id.attendCard);
        choose(screen, R.id.student_spinnser, 0);
        // Position 0 is 5001, whose attendance shows the three status labels and the 2026-12-08
        // date; position 1, 6001, has none, so no_tables becomes visible.
        assertTrue(app.screen(), AppDriver.waitFor(() -> shows("غائب") && shows("لم يحضر") && shows("متأخر") && shows("2026-12-08"), 5000));
        choose(screen, R.id.student_spinnser, 1);
        assertTrue(AppDriver.waitFor(() -> visibility(screen, R.id.no_tables) == View.VISIBLE, 5000));
    }

    @Test
    public void behaviourRowsAndOneInFull() {
        Activity screen = open(R.id.befaviourCard);
        choose(screen, R.id.student_spinnser, 0);
        assertTrue(app.screen(), AppDriver.waitFor(() -> shows("إيجابي : التعاون"), 5000));
        RecyclerView list = screen.findViewById(R.id.time_recycler_view);
        // Clicking the first row opens a dialog with that entry's full text, read from the latest
        // dialog's decor view.
        list.getChildAt(0).performClick();
        AppDriver.idle();
        assertTrue(AppDriver.describe(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("ساعد زملاءه في ترتيب الفصل"));
    }

    /** Results per exam; hidden by the school, or while an instalment is more than a week overdue. */
    @Test
    public void examResultsAndTheirGates() {
        Activity screen = open(R.id.student_result);
        choose(screen, R.id.student_spinnser, 0);
        // Student 0's first exam must show the mark 270 out of 300, the ratio 270 / 300 = 90%, and
        // its grade.
        assertTrue(app.screen(), AppDriver.waitFor(() -> shows("امتحان الشهر الأول") && shows("الرياضيات") && shows("270") && shows("300") && shows("90%") && shows("ممتاز"), 5000));
        choose(screen, R.id.student_spinnser, 1);
        assertTrue(AppDriver.waitFor(() -> visibility(screen, R.id.Suspended) == View.VISIBLE, 5000));
        assertTrue(app.screen(), AppDriver.waitFor(() -> shows(ctx.getString(R.string.reg_suspend)), 5000));

        // With the fifth argument set to 1, the result screen opened next shows HideResult for
        // 5001 instead of its exams.
        DbManager.getInstance(ctx).UpdateStudent("5001", "1", 0, "0", "1");
        Activity again = open(R.id.student_result);
        choose(again, R.id.student_spinnser, 0);
        assertTrue(app.screen(), AppDriver.waitFor(() -> shows(ctx.getString(R.string.HideResult)), 5000));
    }

    @Test
    public void timetableOfAChosenDay() {
        Activity screen = open(R.id.card_table);
        choose(screen, R.id.student_spinnser, 0);
        // Moving to day 1 and back selects day 0 anew, since setting a spinner to its current
        // position does not notify its listener.
        choose(screen, R.id.days_spinnser, 1);
        choose(screen, R.id.days_spinnser, 0);
        assertTrue(app.screen(), AppDriver.waitFor(() -> shows(ctx.getString(R.string.lesson1)) && shows("الرياضيات") && shows("خالد إبراهيم"), 5000));
        assertEquals(5, ((Spinner) screen.findViewById(R.id.days_spinnser)).getAdapter().getCount());
    }

    /** The daily book of today for the students of both schools, fetched from the server when the screen opens. */
    @Test
    public void dailyBookRefreshedFromTheServer() throws Exception {
        // The English locale keeps the digits ASCII, so the date matches the text the screen
        // shows.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        JSONObject sunrise = SchoolServer.find(server.data.getJSONArray("students"), "StdID", "6001");
        // The entry exists only on the server, so it can appear only if opening the screen fetches
        // from the server.
        sunrise.getJSONArray("dailybook").put(new JSONObject().put("DailyBookID", "75").put("DailyBookDetails", "حفظ سورة الفاتحة")
                .put("DailyBookDate", today).put("SubjectName", "التربية الإسلامية").put("StaffName", "أمين موسى"));
        DbManager.getInstance(ctx).DeleteStudentParts(6001, "2");
        SchoolServer.find(server.data.getJSONArray("students"), "StdID", "5001").getJSONArray("dailybook").put(new JSONObject()
                .put("DailyBookID", "76").put("DailyBookDetails", "واجب القراءة").put("DailyBookDate", today).put("SubjectName", "اللغة العربية").put("StaffName", "ليلى حسن"));
        Activity screen = open(R.id.DailyBook);
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 5000);
        choose(screen, R.id.student_spinnser, 1);
        assertTrue(app.screen(), AppDriver.waitFor(() -> shows(today) && shows("حفظ سورة الفاتحة") && shows("التربية الإسلامية"), 5000));
        choose(screen, R.id.student_spinnser, 0);
        assertTrue(app.screen(), AppDriver.waitFor(() -> shows("واجب القراءة"), 5000));
    }

    /** The refreshes' other answers: an unknown school (9999) and no server leave the stored data shown. */
    @Test
    public void refreshErrorAnswers() throws Exception {
        DbManager.getInstance(ctx).DeleteStudentParts(6001, "2");
        DbManager.getInstance(ctx).insertDailyBook("واجب الإملاء", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()), 5001, "1", 77, "اللغة العربية", "ليلى حسن");
        // Renaming the school's DbName leaves the server without that school, so the daily book
        // refresh gets the unknown-school answer.
        SchoolServer.find(server.data.getJSONArray("schools"), "DbName", "school_sunrise").put("DbName", "school_sunrise_old");
        Activity book = open(R.id.DailyBook);
        assertTrue(AppDriver.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
        // With the server stopped, the fees refresh fails, and the stored 3000 and 3600 must still
        // show after its dialog closes.
        server.stop();
        Activity fees = open(R.id.fees);
        choose(fees, R.id.student_spinnser, 0);
        fees.findViewById(R.id.Refresh).performClick();
        assertTrue(AppDriver.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 8000));
        assertTrue(app.screen(), AppDriver.waitFor(() -> shows("3000") && shows("3600"), 5000));
        // The entry inserted above for today is still shown, so no_tables stays GONE.
        assertEquals(View.GONE, visibility(book, R.id.no_tables));
        book.findViewById(R.id.date_spinnser).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January in DatePickerDialog, so this picks 2026-01-05. Confirming it with the
        // positive button makes a fetch that ends with the connection-error toast, and then
        // no_tables becomes visible.
        picker.updateDate(2026, 0, 5);
        picker.onClick(picker, android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.waitFor(() -> "خطأ في الاتصال بالإنترنت".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 8000));
        AppDriver.idle();
        assertTrue(AppDriver.waitFor(() -> visibility(book, R.id.no_tables) == View.VISIBLE, 5000));
    }

    /** Fees and instalments with their totals; the refresh brings the server's new values. */
    @Test
    public void feesAndRefresh() throws Exception {
        Activity screen = open(R.id.fees);
        choose(screen, R.id.student_spinnser, 0);
        assertTrue(app.screen(), AppDriver.waitFor(() -> shows("رسوم دراسية") && shows("3000") && shows("3600") && shows("1800"), 5000));
        JSONObject ahmed = SchoolServer.find(server.data.getJSONArray("students"), "StdID", "5001");
        // These new values exist only on the server, so they can appear only after the refresh.
        ahmed.getJSONArray("fees").getJSONObject(0).put("StdFeesValue", "3300");
        ahmed.getJSONArray("parts").getJSONObject(1).put("PartValue", "2100");
        screen.findViewById(R.id.Refresh).performClick();
        // This wait only gives the refresh time and its result is not asserted; the assertion
        // after it is.
        AppDriver.waitFor(() -> shows("3900"), 8000);
        assertTrue(app.screen(), AppDriver.waitFor(() -> shows("3300") && shows("3900") && shows("2100"), 5000));

        choose(screen, R.id.student_spinnser, 1);
        assertTrue(app.screen(), AppDriver.waitFor(() -> shows("4000") && shows(ctx.getString(R.string.Fees_not_paid)), 5000));
    }

    @Test
    public void totalFeesByDueDate() {
        // Both children get a 10.5 instalment due 2027-05-01. The totals row adds them across
        // children, 10.5 + 10.5 = 21.0, in its first two amounts, with 0.0 in the third.
        DbManager.getInstance(ctx).insertStudentPart(5001, "2027-05-01", "10.5", 1, 1);
        DbManager.getInstance(ctx).insertStudentPart(6001, "2027-05-01", "10.5", 1, 2);
        home.ItemClick(3);
        app.next(5000);
        AppDriver.waitFor(() -> false, 500);
        assertTrue(app.screen(), AppDriver.waitFor(() -> shows("2026-09-01") && shows("2026-10-01") && shows("2027-02-01") && shows("2027-03-01") && shows("2027-05-01 | 21.0 | 21.0 | 0.0"), 5000));
    }

    /** Switching to the other child, held back or without data, leaves none of the first child's data shown. */
    @Test
    public void switchingChildrenShowsNoneOfTheOthersData() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        SchoolServer.find(server.data.getJSONArray("students"), "StdID", "5001").getJSONArray("dailybook").put(new JSONObject()
                .put("DailyBookID", "76").put("DailyBookDetails", "واجب القراءة").put("DailyBookDate", today).put("SubjectName", "اللغة العربية").put("StaffName", "ليلى حسن"));
        // The fourth argument 1, which TransportTest uses for travel suspension, makes 6001 show a
        // notice on the transport screen instead of a line.
        DbManager.getInstance(ctx).UpdateStudent("6001", "2", 0, "1", "0");
        switchChildren(open(R.id.attendCard), 0, "غائب", "2026-12-08");
        switchChildren(open(R.id.student_result), 0, "امتحان الشهر الأول", "270");
        switchChildren(open(R.id.DailyBook), 0, "واجب القراءة");
        switchChildren(open(R.id.trhil), 0, "خط الزهور 1", ctx.getString(R.string.show_map));
        DbManager.getInstance(ctx).UpdateStudent("6001", "2", 0, "0", "0");
        // The flags are swapped so that 5001 is travel suspended and 6001, at position 1, is the
        // child with a line on the second tab.
        DbManager.getInstance(ctx).UpdateStudent("5001", "1", 0, "1", "0");
        Activity transport = open(R.id.trhil);
        ((TabLayout) transport.findViewById(R.id.tabs)).getTabAt(1).select();
        switchChildren(transport, 1, "خط الشروق 3", ctx.getString(R.string.show_map));

        // 6001 gets the third argument 1 and 5001 the fourth and fifth. This gives
        // reasonThenSuspension its states: a reason notice at position 0 and reg_suspend at
        // position 1.
        DbManager.getInstance(ctx).UpdateStudent("6001", "2", 1, "0", "0");
        DbManager.getInstance(ctx).UpdateStudent("5001", "1", 0, "1", "1");
        Activity suspended = open(R.id.trhil);
        reasonThenSuspension(suspended, R.string.TravelSuspended);
        ((TabLayout) suspended.findViewById(R.id.tabs)).getTabAt(1).select();
        AppDriver.waitFor(() -> false, 800);
        reasonThenSuspension(suspended, R.string.TravelSuspended);
        reasonThenSuspension(open(R.id.student_result), R.string.HideResult);
    }

    /** The first child's notice gives its reason; the second child, suspended outright, gets the suspension notice. */
    void reasonThenSuspension(Activity screen, int reason) {
        // Each pair is a spinner position and the string id that R.id.text must then hold.
        for (int[] step : new int[][]{{0, reason}, {1, R.string.reg_suspend}}) {
            choose(screen, R.id.student_spinnser, step[0]);
            assertTrue(app.screen(), AppDriver.waitFor(() -> ((TextView) screen.findViewById(R.id.text)).getText().toString().equals(ctx.getString(step[1])), 5000));
        }
    }

    void switchChildren(Activity screen, int first, String... firstChilds) {
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 5000);
        choose(screen, R.id.student_spinnser, first);
        assertTrue(app.screen(), AppDriver.waitFor(() -> Arrays.stream(firstChilds).allMatch(this::shows), 5000));
        // 1 - first picks the other child (0 becomes 1, 1 becomes 0). That child must show none of
        // the first child's values and one of the two notice views.
        choose(screen, R.id.student_spinnser, 1 - first);
        assertTrue(app.screen(), AppDriver.waitFor(() -> Arrays.stream(firstChilds).noneMatch(this::shows)
                && (visibility(screen, R.id.no_tables) == View.VISIBLE || visibility(screen, R.id.Suspended) == View.VISIBLE), 5000));
        choose(screen, R.id.student_spinnser, first);
        // Going back must restore every value and set no_tables to GONE again.
        assertTrue(app.screen(), AppDriver.waitFor(() -> Arrays.stream(firstChilds).allMatch(this::shows) && visibility(screen, R.id.no_tables) == View.GONE, 5000));
    }

    /** Its card is hidden; started directly the screen shows the students and the degrees' sum. */
    @Test
    public void academicPerformanceStartedDirectly() {
        // The activity is built directly and stored in app.current because its card is hidden;
        // choose is then given that same activity.
        app.current = Robolectric.buildActivity(AcademicPerformance.class).setup().get();
        AppDriver.waitFor(() -> false, 800);
        assertTrue(app.screen(), AppDriver.waitFor(() -> shows("أحمد محمد"), 5000));
        choose(app.current, R.id.student_spinnser, 1);
        choose(app.current, R.id.student_spinnser, 0);
        // Choosing 1 and then 0 ends on 5001, whose id the screen writes as std_id in StudentData
        // preferences.
        assertEquals(5001, ctx.getSharedPreferences("StudentData", 0).getInt("std_id", 0));
    }
}
