/*
 * Checks the home screen of a signed-in guardian: the cards, the notice shown when no student is
 * linked, the drawer items by position, registration per chosen student, and the connection
 * banner. Each test starts from AppDriver.home, or from signedIn and launch when the data must
 * change first. Each test follows started screens with AppDriver.next and inspects toasts, dialogs
 * or started Intents.
 */
package com.mibeto.it.myschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.mibeto.it.myschool.ui.Attendance.AttendanceActivity;
import com.mibeto.it.myschool.ui.about.AboutActivity;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {

    /**
     * Clicks the card and opens the next started screen. Fails with an AssertionError if no screen
     * is started within 5 s.
     */
    Activity open(MainActivity home, int card) {
        home.findViewById(card).performClick();
        return app.next(5000);
    }

    /** Each card of the home screen opens its screen. */
    @Test
    public void cardsOpenTheirScreens() throws Exception {
        MainActivity home = app.home(server, "5001", "6001");
        // Pairs each card id with the screen it must open. Every click is followed by next, which
        // consumes that click's started Intent.
        Object[][] cards = {{R.id.fees, Fess.class}, {R.id.card_table, TableActivity.class}, {R.id.DailyBook, DailyBook.class},
                {R.id.attendCard, AttendanceActivity.class}, {R.id.befaviourCard, BehaviourActivity.class},
                {R.id.student_result, StudentResult.class}, {R.id.trhil, Trhil_Activity.class},
                {R.id.RegCard, RegisterationActivity.class}, {R.id.SuggestionCard, ComplaintSuggestions.class}};
        for (Object[] card : cards) {
            assertEquals(card[1], open(home, (Integer) card[0]).getClass());
        }
        assertEquals(View.GONE, home.findViewById(R.id.PerformanceCard).getVisibility());
    }

    /** With no student linked, a card shows the notice and opens nothing. */
    @Test
    public void noStudentShowsNotice() throws Exception {
        // Does home()'s steps by hand so the student can be deleted before launch. The home screen
        // then has no student linked.
        AppDriver.signedIn(server, "5001");
        DbManager.getInstance(ctx).DeleteStudents(5001, "1");
        DbManager.getInstance(ctx).updateActiveYear(2026);
        app.launch();
        MainActivity home = (MainActivity) app.next(10000);
        home.findViewById(R.id.fees).performClick();
        AppDriver.waitFor(() -> false, 500);
        // No activity is started. The notice is a toast with a custom view whose text is in
        // R.id.text.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(ctx.getString(R.string.no_student_linked),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }

    /** The drawer's items, by position. */
    @Test
    public void drawerItems() throws Exception {
        MainActivity home = app.home(server, "5001");
        // ItemClick takes the drawer position. Each position that opens a screen is followed by
        // next.
        home.ItemClick(0);
        Activity data = app.next(5000);
        assertEquals(Customer_Data.class, data.getClass());
        String shown = app.screen();
        // The guardian's name, phone, job and address from the server's data must appear on the
        // profile screen.
        for (String s : new String[]{"سعاد عثمان علي", "0912345678", "مهندسة", "حي الزهور، شارع 12"}) assertTrue(shown, shown.contains(s));
        home.ItemClick(2);
        assertEquals(HomeLocation.class, app.next(5000).getClass());
        home.ItemClick(3);
        assertEquals(TotalFees.class, app.next(5000).getClass());
        home.ItemClick(4);
        assertEquals(User_Guide.class, app.next(5000).getClass());
        home.ItemClick(8);
        assertEquals(AboutActivity.class, app.next(5000).getClass());

        // Position 7 shows the terms dialog. It is closed before the next item is clicked.
        home.ItemClick(7);
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null, 3000);
        assertTrue(AppDriver.describe(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(ctx.getString(R.string.terms_text)));
        ShadowDialog.getLatestDialog().findViewById(R.id.colose_dilog).performClick();

        home.ItemClick(9);
        final Intent[] chooser = new Intent[1];
        // The chooser may be started from the application or from the activity, so both queues are
        // polled. Its EXTRA_INTENT holds the share Intent.
        assertTrue(AppDriver.waitFor(() -> (chooser[0] = shadowOf(ctx).getNextStartedActivity()) != null
                || (chooser[0] = shadowOf(home).getNextStartedActivity()) != null, 3000));
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ctx.getString(R.string.email_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.mibeto.it.myschool"));

        // Clears the recorded dialogs so getLatestDialog returns the exit dialog and not the terms
        // one.
        ShadowDialog.reset();
        home.ItemClick(10);
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null, 3000);
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.yes_btn).performClick();
        // The default is true, so this passes only if is_login was actually written as false.
        assertFalse(ctx.getSharedPreferences("MySchoolapp", 0).getBoolean("is_login", true));
        assertTrue(home.isFinishing());
    }

    /** The registration screen shows the chosen student's row, downloaded from the server. */
    @Test
    public void registrationOfTheChosenStudent() throws Exception {
        MainActivity home = app.home(server, "5001", "6001");
        for (String id : new String[]{"5001", "6001"}) {
            // Each student is given its own database name, organisation and guardian. Only the
            // fifth flag is set, and the wait below checks that it fills the registration rows.
            new DownloadStudentDataJobServiceExecuter(ctx, id.equals("5001") ? "school_nile" : "school_sunrise", id.equals("5001") ? "1" : "2",
                    "0", id.equals("5001") ? "101" : "201", id, "0", "0,0,0,0,1,0,0,0,0").execute();
        }
        AppDriver.waitFor(() -> DbManager.getInstance(ctx).getStudentRegisteration(6001, 2).getCount() > 0, 10000);
        Activity reg = open(home, R.id.RegCard);
        ((Spinner) reg.findViewById(R.id.student_spinnser)).setSelection(0);
        AppDriver.idle();
        assertTrue(app.screen(), AppDriver.waitFor(() -> app.screen().contains("مدرسة النيل النموذجية"), 5000));
        ((Spinner) reg.findViewById(R.id.student_spinnser)).setSelection(1);
        AppDriver.idle();
        assertTrue(app.screen(), AppDriver.waitFor(() -> app.screen().contains("مدرسة الشروق الخاصة"), 5000));
    }

    /** The banner follows the connection. */
    @Test
    public void connectionBanner() throws Exception {
        MainActivity home = app.home(server, "5001");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(ctx.CONNECTIVITY_SERVICE);
        // Kept so the original network can be restored after going offline.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the broadcast must show the offline banner.
        shadowOf(cm).setActiveNetworkInfo(null);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.notConnected).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.idle();
        assertEquals(View.GONE, home.findViewById(R.id.notConnected).getVisibility());
        // Back online, the offline banner hides and the connect banner shows. The connect banner
        // then hides by itself within 5 s.
        assertEquals(View.VISIBLE, home.findViewById(R.id.connect).getVisibility());
        AppDriver.waitFor(() -> home.findViewById(R.id.connect).getVisibility() == View.GONE, 5000);
        assertEquals(View.GONE, home.findViewById(R.id.connect).getVisibility());
    }
}
