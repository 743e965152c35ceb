/*
 * Drives the guardian's account screens end to end under Robolectric, against the base class's
 * server. It covers creating and activating an account, logging in, session expiry, the update
 * check, a new school year, password change and reset, adding a student and the language switch.
 * Each test types text and clicks views, then checks the next screen from app.next, DbManager
 * rows, shared preferences, scheduled jobs and the server's guardian records. guardian and account
 * read those records, createAccount and activate fill the two account forms, and pendingJobs lists
 * what the JobScheduler holds.
 */
package com.mibeto.it.myschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mibeto.it.myschool.ui.auth.ChangePassword;
import com.mibeto.it.myschool.ui.auth.CreateAcount;
import com.mibeto.it.myschool.ui.auth.ForgetPasswod;
import com.mibeto.it.myschool.ui.auth.Login;
import com.mibeto.it.myschool.ui.auth.ValidateAcount;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /**
     * Replaces the whole text of the field with this id on the given screen.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    JSONObject guardian(int i) throws Exception {
        // Reads the server's stored record, not the app's, so assertions on it check what actually
        // reached the server.
        return server.data.getJSONArray("guardians").getJSONObject(i);
    }

    Cursor account() {
        // Each call opens a new cursor on the first account row. The assertions below call it
        // twice per line, once for the column index and once for the value.
        Cursor account = DbManager.getInstance(ctx).getAccount();
        account.moveToFirst();
        return account;
    }

    Activity createAccount(String phone, String stdNo) {
        return AccountTestSteps.createAccount(app, phone, stdNo);
    }

    /**
     * Types the same password into both password fields and returns the same screen, so a caller
     * can read field errors after a refused click.
     */
    Activity activate(Activity validate, String code, String pass) {
        type(validate, R.id.edit_activtion_code, code);
        type(validate, R.id.edit_password, pass);
        type(validate, R.id.edit_password_again, pass);
        validate.findViewById(R.id.countinue_btn).performClick();
        return validate;
    }

    /** Create an account, activate it with the server's code, log in: the home screen opens. */
    @Test
    public void newGuardianCreatesActivatesAndLogsIn() throws Exception {
        createAccount("0912345678", "100201");
        Activity validate = app.next(10000);
        assertEquals(ValidateAcount.class, validate.getClass());
        // acount_id stays 0 until activation, and 1012 is the id of the first pending job; the id
        // is compared as text.
        assertEquals(0, account().getInt(account().getColumnIndex("acount_id")));
        assertEquals("1012", "" + pendingJobs().get(0).getId());

        activate(validate, guardian(0).getString("ActivationCode"), "4321");
        Activity login = app.next(10000);
        assertEquals(Login.class, login.getClass());
        // The server keeps AppDriver's hash, not the typed "4321".
        assertEquals(AppDriver.PASSWORD_MD5, guardian(0).getString("Password"));

        type(login, R.id.login_pass, "4321");
        login.findViewById(R.id.countinue_btn).performClick();
        assertEquals(MainActivity.class, app.next(10000).getClass());
    }

    List<JobInfo> pendingJobs() {
        return ((JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    }

    /** A newer major or minor version on the server blocks the start; a newer patch lets it go on. */
    @Test
    public void updateCheckShowsForcedAndOptionalDialogs() throws Exception {
        server.data.getJSONObject("app").put("VersionName", "16.5.0");
        app.launch();
        // The check runs in the background, so the test waits for the dialog instead of reading it
        // at once.
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000));
        Dialog forced = ShadowDialog.getLatestDialog();
        assertTrue(forced.isShowing());
        // The forced dialog has no no_btn, so it offers no way to go on, and the choice is stored
        // as UpdateType 2.
        assertNull(forced.findViewById(R.id.no_btn));
        assertEquals(2, ctx.getSharedPreferences("MySchoolVersion", 0).getInt("UpdateType", 0));

        // Cleared so the wait below sees only the second start's dialog.
        ShadowDialog.reset();
        server.data.getJSONObject("app").put("VersionName", "16.4.2");
        app.launch();
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.no_btn).performClick();
        // Declining the optional update carries on to the create-account screen.
        assertEquals(CreateAcount.class, app.next(5000).getClass());
    }

    /** A new school year on the server clears the year's data, downloads each student again and opens home once. */
    @Test
    public void newSchoolYearClearsAndDownloadsAgain() throws Exception {
        AppDriver.signedIn(server, "5001", "6001");
        // One attendance row for 5001 that the new year must remove.
        DbManager.getInstance(ctx).insertStudentAttendance("2", "2025-05-01", "", 5001, 1);
        app.launch();
        assertEquals(MainActivity.class, app.next(10000).getClass());
        // A condition that is never true waits out the full 500 limit, which gives late starts
        // time to happen before the check that none did.
        AppDriver.waitFor(() -> false, 500);
        // Null means home was the only screen started.
        assertNull(shadowOf(ctx).getNextStartedActivity());
        assertEquals(2026, account().getInt(account().getColumnIndex("ActiveYear")));
        assertEquals(0, DbManager.getInstance(ctx).getAttendance(5001, 1).getCount());
        List<JobInfo> downloads = pendingJobs();
        // Job 102 is set aside. The two jobs left match the two ids given to signedIn, and the
        // first carries nine "1" module flags.
        downloads.removeIf(job -> job.getId() == 102);
        assertEquals(2, downloads.size());
        assertEquals("1,1,1,1,1,1,1,1,1", downloads.get(0).getExtras().getString("GetModules"));
    }

    /** Six hours after the last pause the start asks for the password again. */
    @Test
    public void sessionExpiresAfterSixHours() throws Exception {
        AppDriver.signedIn(server, "5001");
        // Matching the 2026 that the new-year test ends with keeps this start off the new-year
        // path, so only the session age is tested.
        DbManager.getInstance(ctx).updateActiveYear(2026);
        // Seven hours back: 7 * 3600 * 1000 = 25,200,000 ms, which is past six hours (21,600,000
        // ms).
        DbManager.getInstance(ctx).updateAccountLoginDate(1, String.valueOf(System.currentTimeMillis() - 7 * 3600 * 1000L));
        app.launch();
        assertEquals(Login.class, app.next(10000).getClass());
        // The default true makes a missing key fail, so the expired session must have written
        // false.
        assertFalse(ctx.getSharedPreferences("MySchoolapp", 0).getBoolean("is_login", true));
    }

    /** The login is checked against the local hash; a suspended account is refused even with the right one. */
    @Test
    public void loginRefusesWrongPasswordAndSuspendedAccount() throws Exception {
        AppDriver.signedIn(server, "5001");
        DbManager.getInstance(ctx).updateActiveYear(2026);
        // With is_login false and the current year set, the start goes straight to Login.
        ctx.getSharedPreferences("MySchoolapp", 0).edit().putBoolean("is_login", false).commit();
        app.launch();
        Activity login = app.next(10000);
        assertEquals(Login.class, login.getClass());
        type(login, R.id.login_pass, "9999");
        login.findViewById(R.id.countinue_btn).performClick();
        // The toast appears after the check, so the test waits for it.
        AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 3000);
        assertEquals(ctx.getString(R.string.pass_wrong), ShadowToast.getTextOfLatestToast());

        // Suspension is set through the "Suspended" preference. Both the right password and the
        // forgotten-password link must then be refused.
        ctx.getSharedPreferences("MySchoolapp", 0).edit().putInt("Suspended", 1).commit();
        type(login, R.id.login_pass, "4321");
        login.findViewById(R.id.countinue_btn).performClick();
        login.findViewById(R.id.ForgetPass).performClick();
        AppDriver.waitFor(() -> false, 1000);
        // No screen may open after either click.
        assertNull(shadowOf(login).getNextStartedActivity());
        // The suspension message is a custom toast, so its text is read from the toast view's text
        // field.
        assertEquals("عفواً تم ايقاف هذا الحساب الرجاء متابعة إدارة المدرسة",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }

    /** A forgotten password goes back through activation with a new code. */
    @Test
    public void forgottenPasswordGoesBackThroughActivation() throws Exception {
        AppDriver.signedIn(server, "5001");
        DbManager.getInstance(ctx).updateActiveYear(2026);
        ctx.getSharedPreferences("MySchoolapp", 0).edit().putBoolean("is_login", false).commit();
        app.launch();
        app.next(10000).findViewById(R.id.ForgetPass).performClick();
        Activity forget = app.next(5000);
        assertEquals(ForgetPasswod.class, forget.getClass());
        type(forget, R.id.edit_gaurdian_phone, "0912345678");
        type(forget, R.id.edit_student_no, "100201");
        forget.findViewById(R.id.countinue_btn).performClick();
        Activity validate = app.next(10000);
        assertEquals(ValidateAcount.class, validate.getClass());
        // A reset puts the account back in the unactivated state, and "FPASS" marks this
        // activation as a reset.
        assertEquals(0, account().getInt(account().getColumnIndex("acount_id")));
        assertEquals("FPASS", ctx.getSharedPreferences("ACCTYPE", 0).getString("TYPE", ""));

        activate(validate, guardian(0).getString("ActivationCode"), "8765");
        assertEquals(Login.class, app.next(10000).getClass());
        // The local row and the server's record hold the same hash for "8765".
        assertEquals("f38d1efdcbec8938cf4e30fb9524b074", account().getString(account().getColumnIndex("password")));
        assertEquals("f38d1efdcbec8938cf4e30fb9524b074", guardian(0).getString("Password"));
    }

    /** The new password reaches every school of the guardian's students, and the local hash. */
    @Test
    public void changePasswordOnEverySchool() throws Exception {
        // With two ids, both server records, guardian(0) and guardian(1), must receive the new
        // password.
        MainActivity home = app.home(server, "5001", "6001");
        // Home item 5 opens ChangePassword.
        home.ItemClick(5);
        Activity change = app.next(5000);
        assertEquals(ChangePassword.class, change.getClass());
        type(change, R.id.old_pass, "4321");
        type(change, R.id.new_pass, "5678");
        type(change, R.id.new_pass_again, "5678");
        change.findViewById(R.id.update_btn).performClick();
        assertTrue(AppDriver.waitFor(() -> change.findViewById(R.id.option_success).getVisibility() == View.VISIBLE, 10000));
        // The server records hold the typed value, while the local row holds a hash of it.
        assertEquals("5678", guardian(0).getString("Password"));
        assertEquals("5678", guardian(1).getString("Password"));
        assertEquals("6704dad29265f39ed7b9eba44d83ca3e", account().getString(account().getColumnIndex("password")));
    }

    /** Adding a student of another school stores it, syncs the password there and schedules its download. */
    @Test
    public void addAnotherStudent() throws Exception {
        MainActivity home = app.home(server, "5001");
        home.ItemClick(1);
        Activity add = app.next(5000);
        assertEquals(AddStdudent.class, add.getClass());
        type(add, R.id.edit_add_student, "200301");
        add.findViewById(R.id.add_btn).performClick();
        assertTrue(AppDriver.waitFor(() -> add.findViewById(R.id.option_success).getVisibility() == View.VISIBLE, 10000));
        // One student is now stored under 6001, and job 111 + 6001 = 6112 is pending for its
        // download.
        assertEquals(1, DbManager.getInstance(ctx).getStudents(6001).getCount());
        assertTrue(pendingJobs().stream().anyMatch(job -> job.getId() == 111 + 6001));
        // The server password is read only after a pause, so work still running after the success
        // view has time to finish.
        AppDriver.waitFor(() -> false, 1000);
        assertEquals(AppDriver.PASSWORD_MD5, guardian(1).getString("Password"));

        // Adding the same number again must show a dialog and store nothing more, so the count
        // stays 1.
        type(add, R.id.edit_add_student, "200301");
        add.findViewById(R.id.add_btn).performClick();
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000));
        assertEquals(1, DbManager.getInstance(ctx).getStudents(6001).getCount());
    }

    /** An answer that the screen does not handle, or no answer at all, closes its progress dialog. */
    @Test
    public void progressDialogsCloseOnUnhandledAnswers() throws Exception {
        // With that school marked unsubscribed, the add screen gets an answer it does not handle.
        SchoolServer.find(server.data.getJSONArray("schools"), "DbName", "school_sunrise").put("Subscribed", false);
        MainActivity home = app.home(server, "5001");
        home.ItemClick(1);
        Activity add = app.next(5000);
        type(add, R.id.edit_add_student, "200301");
        add.findViewById(R.id.add_btn).performClick();
        // The test requires only that the dialog closes and that nothing is stored.
        assertTrue(AppDriver.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals(0, DbManager.getInstance(ctx).getStudents(6001).getCount());

        add.finish();
        // With the server stopped, the password change gets no answer at all, and its dialog must
        // still close.
        server.stop();
        home.ItemClick(5);
        Activity change = app.next(5000);
        type(change, R.id.old_pass, "4321");
        type(change, R.id.new_pass, "5678");
        type(change, R.id.new_pass_again, "5678");
        change.findViewById(R.id.update_btn).performClick();
        assertTrue(AppDriver.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
    }

    /** The language screen switches the app to English and back. */
    @Test
    public void switchLanguage() throws Exception {
        MainActivity home = app.home(server, "5001");
        home.ItemClick(6);
        Activity language = app.next(5000);
        assertEquals(LanguageActivity.class, language.getClass());
        language.findViewById(R.id.english_lang).performClick();
        assertEquals("en", ctx.getSharedPreferences("Language", 0).getString("My_Lang", ""));
        // Going back starts a new home screen. Its text, from app.screen and also used as the
        // failure message, must now contain English.
        language.onBackPressed();
        Activity english = app.next(5000);
        assertTrue(app.screen(), app.screen().contains("Fees"));
        ((MainActivity) english).ItemClick(6);
        // Switches back to Arabic through the same screen.
        app.next(5000).findViewById(R.id.arabic_lang).performClick();
        assertEquals("ar", ctx.getSharedPreferences("Language", 0).getString("My_Lang", ""));
    }

    /** The create-account screen's language dialog switches to English. */
    @Test
    public void createAccountLanguageDialog() {
        app.launch();
        Activity create = app.next(10000);
        create.findViewById(R.id.Lang).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.english_lang).performClick();
        assertEquals("en", ctx.getSharedPreferences("Language", 0).getString("My_Lang", ""));
        // The context's resources now resolve in English.
        assertEquals("Continue", ctx.getString(R.string.continue_label));
    }

    /** The create-account form's own checks, in their order, and the server's refusals. */
    @Test
    public void createAccountChecksItsInput() throws Exception {
        // The helper checks the agree box and clicks, so the empty phone is refused first. Each
        // later step fixes the last error and checks the next one: phone missing, phone refused,
        // student number too short, terms not agreed.
        Activity create = createAccount("", "100201");
        assertEquals(ctx.getString(R.string.E_Gad_Phone), ((EditText) create.findViewById(R.id.edit_gaurdian_phone)).getError().toString());
        type(create, R.id.edit_gaurdian_phone, "0712345678");
        create.findViewById(R.id.countinue_btn).performClick();
        // A filled-in phone of this form is still refused, with a different message.
        assertEquals(ctx.getString(R.string.Gard_Phone_No_Corr), ((EditText) create.findViewById(R.id.edit_gaurdian_phone)).getError().toString());
        type(create, R.id.edit_gaurdian_phone, "0912345678");
        type(create, R.id.edit_student_no, "1002");
        create.findViewById(R.id.countinue_btn).performClick();
        assertEquals(ctx.getString(R.string.std_no_not_corr), ((EditText) create.findViewById(R.id.edit_student_no)).getError().toString());
        type(create, R.id.edit_student_no, "100201");
        ((CheckBox) create.findViewById(R.id.agree_checkbox)).setChecked(false);
        create.findViewById(R.id.countinue_btn).performClick();
        assertEquals(ctx.getString(R.string.conf_term), ShadowToast.getTextOfLatestToast());

        // Two pairs the server turns down: an unknown student number, and another phone with
        // student 300401. Each must end in an AlertDialog, and neither may store an account.
        for (String[] refused : new String[][]{{"0912345678", "999999"}, {"0911111111", "300401"}}) {
            ShadowDialog.reset();
            type(create, R.id.edit_gaurdian_phone, refused[0]);
            type(create, R.id.edit_student_no, refused[1]);
            ((CheckBox) create.findViewById(R.id.agree_checkbox)).setChecked(true);
            create.findViewById(R.id.countinue_btn).performClick();
            assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog, 10000));
        }
        assertEquals(0, DbManager.getInstance(ctx).getAccount().getCount());
    }

    /** The activation form's checks: the code is compared with the one the server gave. */
    @Test
    public void activationChecksItsInput() throws Exception {
        createAccount("0912345678", "100201");
        Activity validate = app.next(10000);
        String code = guardian(0).getString("ActivationCode");
        // Picks a code that differs from the real one, whatever the server issued.
        String wrong = code.equals("11111") ? "22222" : "11111";
        // Columns: the code, the password, the repeated password, the id name of the field that
        // must show the error, and the string name of the expected message.
        String[][] cases = {{"", "4321", "4321", "edit_activtion_code", "validation_number"},
                {"123", "4321", "4321", "edit_activtion_code", "ver_code_not_correct"},
                {code, "12", "12", "edit_password", "cust_oldpass_short_mess"},
                {code, "4321", "4322", "edit_password_again", "pass_not_match"},
                {wrong, "4321", "4321", "edit_activtion_code", "ver_code_not_correct"}};
        for (String[] c : cases) {
            type(validate, R.id.edit_activtion_code, c[0]);
            type(validate, R.id.edit_password, c[1]);
            type(validate, R.id.edit_password_again, c[2]);
            validate.findViewById(R.id.countinue_btn).performClick();
            // The field id and the expected message are looked up by name at run time.
            EditText field = validate.findViewById(ctx.getResources().getIdentifier(c[3], "id", ctx.getPackageName()));
            assertNotNull(c[0], field.getError());
            assertEquals(ctx.getString(ctx.getResources().getIdentifier(c[4], "string", ctx.getPackageName())), field.getError().toString());
            // Cleared so the next case cannot pass on a leftover error.
            field.setError(null);
        }
        AppDriver.waitFor(() -> false, 500);
        // No case may get past the form.
        assertNull(shadowOf(validate).getNextStartedActivity());
    }
}
