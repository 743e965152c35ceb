package com.mibeto.it.myschool;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import schoolserver.SchoolServer;

/** Each test starts from a fresh app pointed at a fresh school server stand-in. */
public abstract class AppTestBase {
    SchoolServer server;
    AppDriver app = new AppDriver();
    Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        AppDriver.reset();
        server = AppDriver.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
