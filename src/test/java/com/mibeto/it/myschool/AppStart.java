package com.mibeto.it.myschool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;

/**
 * The app's start (README): the school server's stand-in, then the launcher; it follows each screen
 * the app opens by itself and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppDriver.reset();
        SchoolServer server = AppDriver.startServer();
        System.out.println("app> school server stand-in at " + server.url());
        AppDriver app = new AppDriver();
        app.launch();
        System.out.println("app> " + app.screen());
        try {
            while (true) {
                app.next(8000);
                System.out.println("app> " + app.screen());
            }
        } catch (AssertionError noMoreScreens) {
            System.out.println("app> stays on " + app.current.getClass().getSimpleName());
        } finally {
            server.stop();
        }
    }
}
