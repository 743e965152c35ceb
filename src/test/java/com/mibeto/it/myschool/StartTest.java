package com.mibeto.it.myschool;

import static org.junit.Assert.assertEquals;

import com.mibeto.it.myschool.ui.auth.CreateAcount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
    }

    /** An empty database and no server: the splash routes a new guardian to create an account. */
    @Test
    public void launcherWithoutServerOpensCreateAccount() {
        System.setProperty("myschool.server", "http://127.0.0.1:9");
        AppDriver app = new AppDriver();
        app.launch();
        assertEquals(CreateAcount.class, app.next(10000).getClass());
    }
}
