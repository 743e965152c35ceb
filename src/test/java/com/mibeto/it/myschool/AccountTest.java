package com.mibeto.it.myschool;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mibeto.it.myschool.ui.auth.CreateAcount;
import com.mibeto.it.myschool.ui.auth.Login;
import com.mibeto.it.myschool.ui.auth.ValidateAcount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    SchoolServer server;
    AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Create an account, activate it with the server's code, log in: the home screen opens. */
    @Test
    public void newGuardianCreatesActivatesAndLogsIn() throws Exception {
        app.launch();
        Activity create = app.next(10000);
        assertEquals(CreateAcount.class, create.getClass());
        type(create, R.id.edit_gaurdian_phone, "0912345678");
        type(create, R.id.edit_student_no, "100201");
        ((CheckBox) create.findViewById(R.id.agree_checkbox)).setChecked(true);
        create.findViewById(R.id.countinue_btn).performClick();
        Activity validate = app.next(10000);
        assertEquals(ValidateAcount.class, validate.getClass());
        Cursor account = DbManager.getInstance(RuntimeEnvironment.getApplication()).getAccount();
        account.moveToFirst();
        assertEquals(0, account.getInt(account.getColumnIndex("acount_id")));

        String code = server.data.getJSONArray("guardians").getJSONObject(0).getString("ActivationCode");
        type(validate, R.id.edit_activtion_code, code);
        type(validate, R.id.edit_password, "4321");
        type(validate, R.id.edit_password_again, "4321");
        validate.findViewById(R.id.countinue_btn).performClick();
        Activity login = app.next(10000);
        assertEquals(Login.class, login.getClass());
        assertEquals("d93591bdf7860e1e4ee2fca799911215", server.data.getJSONArray("guardians").getJSONObject(0).getString("Password"));

        type(login, R.id.login_pass, "4321");
        login.findViewById(R.id.countinue_btn).performClick();
        assertEquals(MainActivity.class, app.next(10000).getClass());
    }
}
