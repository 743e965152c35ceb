/*
 * Shows a guide screen with a toolbar, a logo chosen by language and three tappable items. Two
 * items open fixed web pages when an app can view them; the third opens the system share chooser
 * with a store link to this app. The logo follows "My_Lang" in the "Language" preferences, which
 * defaults to "ar". onPause stores the current time as account 1's login date. onRestart clears
 * is_login and sends the user to Login when LastLogin.CheckLastLogin returns true. Each handler
 * logs its failures through DbManager's catch log under its own code.
 */
package com.mibeto.it.myschool;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mibeto.it.myschool.ui.auth.LastLogin;
import com.mibeto.it.myschool.ui.auth.Login;

public class User_Guide extends AppCompatActivity implements View.OnClickListener {
    ImageView FaceBook,LogoImage;
    TextView Website, Share;
    Toolbar toolbar;
    /**
     * Static and shared across instances; each catch block overwrites it with its own code (CE01
     * to CE06) just before logging.
     */
    static String ErrorCode="CE00";
    final static String TAG="UserGuide";
    //Shared Preference
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    int PRIVATE_MODE =0;

    // Sharedpref file name
    private static final String PREF_NAME = "MySchoolapp";


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        try{
        setContentView(R.layout.activity_user__guide);

        toolbar = findViewById(R.id.anim_toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here because the toolbar was just installed as the
        // action bar. The title is blanked and the up arrow is shown.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        FaceBook = (ImageView) findViewById(R.id.face_book);
        Website = (TextView) findViewById(R.id.website_robo);
        Share = (TextView) findViewById(R.id.share_app);
        LogoImage=(ImageView) findViewById(R.id.my_logo);
        // Any language other than "en" gets the non-English logo, including the "ar" default and
        // the empty code returned after a read failure.
        if (getLocal().equals("en")) {
            LogoImage.setImageResource(R.drawable.myschool_logo_en);
        } else {
            LogoImage.setImageResource(R.drawable.tool_log_bar);
        }
        FaceBook.setOnClickListener(this);
        Website.setOnClickListener(this);
        Share.setOnClickListener(this);
        } catch (Exception ex) {

            Log.i(TAG, "onCreate: "+ex.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }
    }

    private String getLocal() {
        String code = "";
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("Language", MODE_PRIVATE);
            // Falls back to "ar" when no language has been saved.
            String language = sharedPreferences.getString("My_Lang", "ar");

            code = language;
        } catch (Exception ce) {
            Log.i(TAG, "getLocal: " + ce.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ce.getMessage() + " Line : " + ce.getStackTrace()[0].getLineNumber());
        }
        return code;
    }

    @Override
    public void onClick(View view) {

        try {
            // Views are matched by identity against the fields assigned in onCreate.
            if (view == FaceBook) {

                Intent intentFacebook = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.facebook.com/exampleschoolvendor"));
                // resolveActivity guards startActivity: when no app can view the page, the tap
                // does nothing instead of throwing ActivityNotFoundException.
                if (intentFacebook.resolveActivity(getPackageManager()) != null)
                    startActivity(intentFacebook);

            } else if (view == Website) {

                Intent intentWebsite = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://vendor-site.example"));
                if (intentWebsite.resolveActivity(getPackageManager()) != null)
                    startActivity(intentWebsite);

            } else if (view == Share) {

                ShareContent();
            }
        } catch (Exception ex) {
            Log.i(TAG, "onClick: "+ex.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }

    }




    private void ShareContent() {
        try {
            // Builds and starts the share intent on a new thread. The link is the store details
            // page for this app's own package name.
            new Thread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    final String appPackageName = getApplication().getPackageName();// getPackageName() من اجل الحصول على رابط التطبيق الخاص بك
                    String strAppLink = "";
                    try {
                        // strAppLink رابط متجر بلاي لتطبيقك
                        strAppLink = "https://play.google.com/store/apps/details?id=" + appPackageName;
                    } catch (ActivityNotFoundException anfe) {
                        strAppLink = "https://play.google.com/store/apps/details?id=" + appPackageName;
                    }

                    // The plain-text type lets any text-sharing app appear in the chooser, which
                    // has a fixed Arabic title.
                    intent.setType("text/plain");
                    String shareSub = "تطبيق مدرستي";
                    intent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                    intent.putExtra(Intent.EXTRA_TEXT, "قم بتحميل تطبيق مدرستي من الرابط التالي \n" + strAppLink);
                    startActivity(Intent.createChooser(intent, "مشاركة من خلال "));
                }
            }).start();
        } catch (Exception ex) {

            Log.i(TAG, "ShareContent: "+ex.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());

        }
    }

    private long getCurrentTimeStamp() {
        return System.currentTimeMillis();

    }

    @Override
    protected void onRestart() {

        try{
            LastLogin login = new LastLogin(User_Guide.this);
        // When this returns true, is_login is cleared and Login starts in a fresh task. The flags
        // remove this and every other activity from the back stack, so Back cannot return here.
        if (login.CheckLastLogin()) {
            pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
            editor.putBoolean("is_login", false);
            editor.apply();
            Intent intent = new Intent(this, Login.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        }
        }catch (Exception ex){

            Log.i(TAG, "onRestart: "+ex.getMessage());
            ErrorCode = "CE05";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }
        super.onRestart();
    }

    @Override
    protected void onPause() {
        try {
            // Records the current time in epoch milliseconds as a decimal string for account 1,
            // refreshed on every pause.
            DbManager.getInstance(getBaseContext()).updateAccountLoginDate(1, String.valueOf(getCurrentTimeStamp()));
        } catch (Exception ex) {
                Log.i(TAG, "onPause: "+ex.getMessage());
            ErrorCode = "CE06";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
        }
        super.onPause();
    }


}
