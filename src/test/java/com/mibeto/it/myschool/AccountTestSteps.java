/*
 * Runs a new guardian's first steps: launch, check that CreateAcount opens, enter the phone and
 * student number, accept the terms and press continue. The screen is returned without waiting for
 * any answer, so callers either read its field errors or wait for the next screen.
 */
package com.mibeto.it.myschool;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mibeto.it.myschool.ui.auth.CreateAcount;

/** The guardian's steps on the create-account screen, from the launcher. */
public class AccountTestSteps {
    static Activity createAccount(AppDriver app, String phone, String stdNo) {
        app.launch();
        Activity create = app.next(10000);
        // Fails at once if the launch did not land on the create-account screen.
        assertEquals(CreateAcount.class, create.getClass());
        ((EditText) create.findViewById(R.id.edit_gaurdian_phone)).setText(phone);
        ((EditText) create.findViewById(R.id.edit_student_no)).setText(stdNo);
        ((CheckBox) create.findViewById(R.id.agree_checkbox)).setChecked(true);
        create.findViewById(R.id.countinue_btn).performClick();
        return create;
    }
}
