/*
 * Exercises the transport screen and the two location screens, with children 5001 and 6001
 * downloaded from the fake server. The transport screen shows each tab's content as a fragment in
 * trhil_content, so the helpers reach the student spinner through that fragment's view. They pause
 * after opening a screen and after each selection so its loading has run, and tests then read
 * app.screen() text, notice views and toasts.
 */
package com.mibeto.it.myschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.mibeto.it.myschool.ui.relay.HomeLocation;
import com.mibeto.it.myschool.ui.relay.UserLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class TransportTest extends AppTestBase {
    MainActivity home;

    @Before
    public void signIn() throws Exception {
        home = app.home(server, "5001", "6001");
        AppDriver.download(server, "5001", "6001");
    }

    Activity transport() {
        home.findViewById(R.id.trhil).performClick();
        Activity screen = app.next(5000);
        AppDriver.waitFor(() -> false, 800);
        return screen;
    }

    View tab(Activity screen) {
        // Looked up anew on each call, so after a tab change it returns the fragment that
        // trhil_content now holds.
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.trhil_content).getView();
    }

    void choose(Activity screen, int position) {
        ((Spinner) tab(screen).findViewById(R.id.student_spinnser)).setSelection(position);
        AppDriver.waitFor(() -> false, 800);
    }

    /** Each tab shows its line for the student on it; a student without one sees the notice. */
    @Test
    public void oneWayAndTwoWaysTabs() {
        Activity screen = transport();
        choose(screen, 0);
        // Tab 0 with student 0 shows that student's line, its driver and the com_transport text;
        // student 1 has no line there, so no_tables shows.
        assertTrue(app.screen(), app.screen().contains("خط الزهور 1") && app.screen().contains("عمر صالح")
                && app.screen().contains(ctx.getString(R.string.com_transport)));
        choose(screen, 1);
        assertTrue(AppDriver.waitFor(() -> tab(screen).findViewById(R.id.no_tables).getVisibility() == View.VISIBLE, 5000));
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select();
        // The pause lets the second tab's fragment load; selecting student 1 there shows its line
        // and driver.
        AppDriver.waitFor(() -> false, 800);
        choose(screen, 1);
        assertTrue(app.screen(), AppDriver.waitFor(() -> app.screen().contains("خط الشروق 3") && app.screen().contains("بكري آدم"), 5000));
    }

    /** A travel-suspended student sees the notice instead of the line. */
    @Test
    public void travelSuspended() {
        // The fourth argument 1 makes 5001 show the TravelSuspended notice instead of its line.
        DbManager.getInstance(ctx).UpdateStudent("5001", "1", 0, "1", "0");
        Activity screen = transport();
        choose(screen, 0);
        assertTrue(app.screen(), AppDriver.waitFor(() -> app.screen().contains(ctx.getString(R.string.TravelSuspended)), 5000));
    }

    /** When today's trip has started the map shows the driver's positions; on another day there is no trip. */
    @Test
    public void driverPositionDuringTodaysTrip() throws Exception {
        Activity screen = transport();
        choose(screen, 0);
        tab(screen).findViewById(R.id.ShowMap_btn).performClick();
        // Before any trip message, the map button raises the no_tripe toast instead of opening the
        // map.
        assertEquals(ctx.getString(R.string.no_tripe), ShadowToast.getTextOfLatestToast());

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        // After the 011 push and a 010 position message dated today, the map button opens
        // UserLocation.
        AppDriver.push("011");
        AppDriver.push("010,15.5881,32.5342,2,1," + today);
        tab(screen).findViewById(R.id.ShowMap_btn).performClick();
        Activity map = app.next(5000);
        assertEquals(UserLocation.class, map.getClass());
        // A second position message updates the open map, whose text must then carry the new
        // coordinates.
        AppDriver.push("010,15.5902,32.5371,2,1," + today);
        assertTrue(app.screen(), AppDriver.waitFor(() -> app.screen().contains("15.5902") && app.screen().contains("32.5371"), 5000));
    }

    /** Without Google Play services the location client fails to connect, and the screen ends cleanly. */
    @Test
    public void homeLocationWithoutPlayServices() {
        // Item 2 of the home list opens HomeLocation. The pause lets its location client fail,
        // after which gps_off is shown.
        home.ItemClick(2);
        Activity location = app.next(5000);
        assertEquals(HomeLocation.class, location.getClass());
        AppDriver.waitFor(() -> false, 1000);
        assertTrue(app.screen(), AppDriver.waitFor(() -> app.screen().contains(ctx.getString(R.string.gps_off)), 5000));
        location.finish();
        AppDriver.idle();
        // Finishing and idling lets the activity's teardown run, and the test then checks that it
        // reports finishing.
        assertTrue(location.isFinishing());
    }
}
