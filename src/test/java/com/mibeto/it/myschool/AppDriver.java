package com.mibeto.it.myschool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.PersistableBundle;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.firebase.messaging.RemoteMessage;
import com.mibeto.it.myschool.Util.MyFirebaseMassagingService;
import com.mibeto.it.myschool.data.network.MySingleton;
import com.mibeto.it.myschool.ui.auth.Splash_Screen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import schoolserver.SchoolServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the phone's part for the tests and the start: opens the launcher, follows each screen that
 * the app starts, waits for the app's threads and Volley, and reads what a screen shows.
 */
public class AppDriver {
    public Activity current;

    /** Forgets the app's singletons, which would keep the previous test's context. */
    public static void reset() throws Exception {
        for (Object[] f : new Object[][]{{DbManager.class, "instance"}, {MySingleton.class, "mInstance"},
                {com.mibeto.it.myschool.Util.AppConst.class, "instance"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // a phone has an ANDROID_ID; Robolectric's starts empty
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e21d84b77");
    }

    /** Starts the school server's stand-in on a free port and points the app at it. */
    public static SchoolServer startServer() throws Exception {
        SchoolServer server = new SchoolServer(0, SchoolServer.DATA);
        System.setProperty(MySingleton.SERVER_SETTING, server.url());
        return server;
    }

    /**
     * A guardian who has activated the account (password "4321") and logged in, with these students of
     * the server's data, as create account and add student leave them; their data not yet downloaded.
     */
    public static void signedIn(SchoolServer server, String... stdIds) throws Exception {
        DbManager db = DbManager.getInstance(RuntimeEnvironment.getApplication());
        JSONObject guardian = null;
        for (String stdId : stdIds) {
            JSONObject s = SchoolServer.find(server.data.getJSONArray("students"), "StdID", stdId);
            guardian = SchoolServer.find(server.data.getJSONArray("guardians"), "DbName", s.getString("DbName"), "GaurdianID", s.getString("GaurdianID"));
            guardian.put("Password", PASSWORD_MD5);
            String org = SchoolServer.find(server.data.getJSONArray("schools"), "DbName", s.getString("DbName")).getString("OrgID");
            db.insertStudent(s.getInt("StdID"), Integer.parseInt(org), s.getString("Name"), s.getString("StdNo"), s.getString("ClassName"),
                    s.getString("SubClassName"), s.getString("RegID"), s.getString("DbName"), s.getInt("GaurdianID"), s.getInt("SubClassID"),
                    s.getInt("Suspended"), s.getString("ClassID"));
        }
        JSONArray types = server.data.getJSONArray("suggestTypes");
        for (int i = 0; i < types.length(); i++) {
            db.insertSuggestType(types.getJSONObject(i).getString("SuggestTypeName"), types.getJSONObject(i).getInt("SuggestTypeID"), 0);
        }
        db.CraeteAccount(1, guardian.getString("Phone"), guardian.getString("Name"), 0, PASSWORD_MD5, "12345", guardian.getString("Job"), guardian.getString("Address"));
        db.updateAccountLoginDate(1, String.valueOf(System.currentTimeMillis()), 1);
        RuntimeEnvironment.getApplication().getSharedPreferences("MySchoolapp", 0).edit().putBoolean("is_login", true).commit();
    }

    /** The home screen of a signed-in guardian of these students whose school year is current. */
    public MainActivity home(SchoolServer server, String... stdIds) throws Exception {
        signedIn(server, stdIds);
        DbManager.getInstance(RuntimeEnvironment.getApplication()).updateActiveYear(2026);
        launch();
        return (MainActivity) next(10000);
    }

    /** Downloads all data of these students, as the job that create account and add student schedule does. */
    public static void download(SchoolServer server, String... stdIds) throws Exception {
        for (String stdId : stdIds) {
            JSONObject s = SchoolServer.find(server.data.getJSONArray("students"), "StdID", stdId);
            String org = SchoolServer.find(server.data.getJSONArray("schools"), "DbName", s.getString("DbName")).getString("OrgID");
            new DownloadStudentDataJobServiceExecuter(RuntimeEnvironment.getApplication(), s.getString("DbName"), org, s.getString("RegID"),
                    s.getString("GaurdianID"), stdId, s.getString("SubClassID"), "1,1,1,1,1,1,1,1,1").execute();
            waitFor(() -> DbManager.getInstance(RuntimeEnvironment.getApplication()).getStudentRegisteration(Integer.parseInt(stdId), Integer.parseInt(org)).getCount() > 0, 10000);
        }
        waitFor(() -> false, 1000);
    }

    /** Delivers a push as the push service would, and runs the jobs it schedules. */
    public static void push(String message) throws Exception {
        deliver(message);
        waitFor(() -> false, 300);
        runJobs(10000);
    }

    /** Delivers a push as the push service would, leaving its jobs pending. */
    public static void deliver(String message) {
        Robolectric.setupService(MyFirebaseMassagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("school").addData("message", message).build());
    }

    public static final String PASSWORD_MD5 = "d93591bdf7860e1e4ee2fca799911215";

    /** Runs the jobs the app scheduled, as the system would once a network is there, and waits for them. */
    public static void runJobs(long millis) throws Exception {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = new ArrayList<>(scheduler.getAllPendingJobs());
        scheduler.cancelAll();
        List<JobService> running = new ArrayList<>();
        for (JobInfo job : jobs) {
            @SuppressWarnings("unchecked")
            Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
            JobService service = Robolectric.setupService(type);
            service.onStartJob(parameters(job));
            running.add(service);
        }
        waitFor(() -> running.stream().allMatch(j -> shadowOf(j).getIsJobFinished()), millis);
        settle(millis);
    }

    /** Waits until the app's requests are answered, then a moment for what it stores on its own threads. */
    public static void settle(long millis) throws Exception {
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Field queue = MySingleton.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        Field instance = MySingleton.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        waitFor(() -> {
            try {
                Object singleton = instance.get(null);
                return singleton == null || ((java.util.Set<?>) current.get(queue.get(singleton))).isEmpty();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, millis);
        waitFor(() -> false, 1000);
    }

    static JobParameters parameters(JobInfo job) throws Exception {
        Constructor<?> longest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (longest == null || c.getParameterCount() > longest.getParameterCount()) longest = c;
        }
        Object[] args = new Object[longest.getParameterCount()];
        Class<?>[] types = longest.getParameterTypes();
        boolean idSet = false;
        for (int i = 0; i < args.length; i++) {
            if (types[i] == int.class) { args[i] = idSet ? 0 : job.getId(); idSet = true; }
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == PersistableBundle.class) args[i] = job.getExtras();
        }
        longest.setAccessible(true);
        return (JobParameters) longest.newInstance(args);
    }

    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).isEmpty()
                ? new Intent(RuntimeEnvironment.getApplication(), Splash_Screen.class) : main;
        String name = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        launcher.setClassName(RuntimeEnvironment.getApplication(), name);
        return open(launcher);
    }

    /** Starts the activity that an Intent names, as the system would. */
    public Activity open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            current = controller.get();
            idle();
            return current;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the app's clock goes with the real one
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next screen that the app starts and opens it. */
    public Activity next(long millis) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                || (current != null && (started[0] = shadowOf(current).getNextStartedActivity()) != null), millis);
        if (started[0] == null) throw new AssertionError("no screen was opened after " + current);
        return open(started[0]);
    }

    /** The texts and hints of the visible views, in order. */
    public static String describe(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText) text = ((EditText) view).getHint();
            if (text != null && text.length() > 0) out.append(text).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(describe(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    public String screen() {
        return current.getClass().getSimpleName() + ": " + describe(current.getWindow().getDecorView());
    }
}
