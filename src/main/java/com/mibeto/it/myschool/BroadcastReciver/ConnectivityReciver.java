/*
 * Checks Google Play for a newer release of the app whenever the broadcast arrives with a network
 * up, and prompts the user according to how far that release differs. onReceive stores the
 * context, opens the MySchoolVersion preferences, reads the UI language and sets the current
 * version string, all before calling CheckApp_Update, which needs them. CheckApp_Update runs
 * AppUpdaterUtils from an AsyncTask and compares dotted version segments. A major difference
 * records UpdateType 1 and shows the forced dialog, a minor difference records 2 and shows the
 * optional dialog, and a patch difference records 3 with no dialog. Both dialogs open the Play
 * Store listing, falling back to the web page.
 */
package com.mibeto.it.myschool.BroadcastReciver;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;

public class ConnectivityReciver extends BroadcastReceiver
{

    /**
     * This is the current version, written as dotted segments; onReceive sets it before the check
     * starts, and the update listener compares it segment by segment with the Play release.
     */
    String versionName = "";

    /**
     * The context is stored on each onReceive because the update listener and the dialogs use it
     * after onReceive has returned.
     */
    Context context;

    String ln;
    /**
     * Both dialogs share this one dialog, which is created at most once per receiver instance; the
     * button handlers dismiss it through this field.
     */
    AlertDialog alertDialog;
    SharedPreferences v_pref;
    /**
     * The editor is reassigned from v_pref.edit() before each write.
     */
    SharedPreferences.Editor editor;

    /**
     * 0 is the value of Context.MODE_PRIVATE, so the preferences file is private to the app.
     */
    int PRIVATE_MODE = 0;
    /**
     * This preferences file receives UpdateType (1, 2 or 3) and NewVersion when the Play release
     * differs.
     */
    private static final String PREF_VERSION = "MySchoolVersion";

    static final String TAG = "ConnectivityReceiver";
    static String ErrorCode = "CE00";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;
        // The preferences are opened before CheckApp_Update because the update listener writes
        // UpdateType and NewVersion to them.
        v_pref = context.getSharedPreferences(PREF_VERSION,PRIVATE_MODE);
        // The language is read now, so the dialogs can pick their logo later without reading
        // preferences again.
        ln = getLocal();

        try
        {
            // Getting the CURRENT APP Version to compare to future versions.
            versionName = "16.4.1";
            Log.i("versionName",versionName);

        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "onReceive: "+e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : " +e.getStackTrace()[0].getLineNumber());
        }

        // This call runs after all the fields above are set; the check itself starts only if
        // checkNetworkConnection reports a network.
        CheckApp_Update();
    }

    /**
     * Returns false when there is no active network. This method has no try of its own, so an
     * exception here is caught by CheckApp_Update and stored as CE03.
     */
    public boolean checkNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }


    private void CheckApp_Update() {

        try {
            if(checkNetworkConnection()) {
                // The Play check is started from doInBackground, which returns right after
                // start(), so results arrive only through the listener.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        new AppUpdaterUtils(context)
                                .setUpdateFrom(UpdateFrom.GOOGLE_PLAY)
                                .withListener(new AppUpdaterUtils.UpdateListener() {
                                    @Override
                                    public void onSuccess(Update update, Boolean isUpdateAvailable) {

                                        try {
                                            // Nothing is written or shown when the Play release is
                                            // not newer.
                                            if (isUpdateAvailable) {

                                                String Lastversion = update.getLatestVersion();
                                                // split takes a regular expression, so the dot is
                                                // escaped; an unescaped dot matches every character,
                                                // and the split would give an empty array.
                                                String[] LastVer_arr = Lastversion.split("\\.");
                                                String CurrentVersion = versionName;
                                                String[] Current_arr = CurrentVersion.split("\\.");

                                                Log.i("LastVersion_array", LastVer_arr[0]);

                                                // Segments are compared as strings from the left,
                                                // and the first difference decides the case. With
                                                // current 16.4.1, a release of 17.0.0 gives
                                                // UpdateType 1 and the forced dialog, 16.5.0 gives 2
                                                // and the optional dialog, and 16.4.2 gives 3. If
                                                // the leading segments match but either version has
                                                // fewer than three segments, the index throws and
                                                // the catch stores CE02.
                                                if (!Current_arr[0].equals(LastVer_arr[0])) {
                                                    editor = v_pref.edit();
                                                    editor.putInt("UpdateType",1);
                                                    editor.putString("NewVersion",update.getLatestVersion());
                                                    // apply() writes to disk in the background, so the
                                                    // dialog may open before the values are saved.
                                                    editor.apply();
                                                    Show_Update_DialogForce();
                                                } else if (!Current_arr[1].equals(LastVer_arr[1])) {
                                                    editor = v_pref.edit();
                                                    editor.putInt("UpdateType",2);
                                                    editor.putString("NewVersion",update.getLatestVersion());
                                                    editor.apply();
                                                    Show_Update_Dialog();
                                                } else if (!Current_arr[2].equals(LastVer_arr[2])) {
                                                    editor = v_pref.edit();
                                                    editor.putInt("UpdateType",3);
                                                    editor.putString("NewVersion",update.getLatestVersion());
                                                    editor.apply();
                                                }
                                            }
                                        }catch (Exception  e){
                                            ErrorCode = "CE02";
                                            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : " +e.getStackTrace()[0].getLineNumber());
                                        }

                                    }

                                    // A failed check is ignored: nothing is logged and no
                                    // preference changes.
                                    @Override
                                    public void onFailed(AppUpdaterError error) {

                                    }
                                }).start();

                        return null;
                    }
                }.execute();
            }
        }catch (Exception e){
            Log.i(TAG, "CheckApp_Update: "+e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : " +e.getStackTrace()[0].getLineNumber());
        }


    }

    private String getLocal()
    {
        SharedPreferences local = context.getSharedPreferences("Language", Context.MODE_PRIVATE);
        // The language defaults to "ar" when none is saved, so only an explicit "en" selects the
        // English logo in the dialogs.
        return local.getString("My_Lang", "ar");
    }

    private void Show_Update_Dialog()
    {
        try {
            final TextView yes_btn,no_btn,mess;
            final ImageView Logo;

            LayoutInflater inflater = LayoutInflater.from(context);
            // The view is inflated with a null parent because the AlertDialog provides the window;
            // the builder below receives the view.
            View v = inflater.inflate(R.layout.exit_app, null);

            Logo = (ImageView)v.findViewById(R.id.Logo);
            mess = (TextView)v.findViewById(R.id.mess);

            if (ln.equals("en")) {
                Logo.setImageResource(R.drawable.myschool_logo_en);
            }
            else {
                Logo.setImageResource(R.drawable.tool_log_bar);
            }

            mess.setText(R.string.app_update_mess);

            yes_btn = (TextView) v.findViewById(R.id.yes_btn);
            yes_btn.setText(R.string.update_btn);
            no_btn = (TextView) v.findViewById(R.id.no_btn);
            no_btn.setText(R.string.update_no_btn);

            yes_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    // The dialog is dismissed first, so it closes whether the Play Store or the
                    // browser opens.
                    alertDialog.dismiss();

                    try
                    {
                        final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + context.getPackageName()));
                        intent.setPackage("com.android.vending");
                        context.startActivity(intent);

                    } catch (ActivityNotFoundException e)
                    {
                        ErrorCode = "CE04";
                        DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : " +e.getStackTrace()[0].getLineNumber());
                        // This fallback opens the listing as a web page in whatever app handles
                        // https links.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                }
            });

            no_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {
                        alertDialog.dismiss();
                    }catch (Exception e) {
                        ErrorCode = "CE05";
                        DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : " +e.getStackTrace()[0].getLineNumber());
                    }
                }
            });

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            alertDialogBuilder.setView(v);
            // Because the dialog is not cancelable, back presses and taps outside do not close it;
            // only the two buttons do.
            alertDialogBuilder.setCancelable(false);
            // The dialog is created only on the first call on this instance. Later calls keep that
            // dialog and its first view, and the isShowing check keeps it from being shown twice.
            if (alertDialog == null) {

                alertDialog = alertDialogBuilder.create();
            }
            if (!alertDialog.isShowing()) {
                alertDialog.show();
                // The window is sized after show() so the displayed dialog fills the screen width
                // and wraps its content height.
                alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

        }catch (Exception e){
            Log.i(TAG, "Show_Update_Dialog: "+e.getMessage());
            ErrorCode = "CE06";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : " +e.getStackTrace()[0].getLineNumber());
        }

    }

    /**
     * Follows the same steps as Show_Update_Dialog, but with the app_apdate layout and only an
     * update button. Since the dialog is not cancelable, that button is the one way to close it.
     */
    private void Show_Update_DialogForce()
    {

        try {

            final TextView Update,mess;
            final ImageView Logo;

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.app_apdate, null);

            Logo = (ImageView)v.findViewById(R.id.Logo);
            mess = (TextView)v.findViewById(R.id.mess);

            if (ln.equals("en")) {
                Logo.setImageResource(R.drawable.myschool_logo_en);
            }
            else {
                Logo.setImageResource(R.drawable.tool_log_bar);
            }

            mess.setText(R.string.app_update_mess);

            // In this layout, the update button uses the yes_btn id.
            Update = (TextView) v.findViewById(R.id.yes_btn);
            Update.setText(R.string.update_btn);


            Update.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    alertDialog.dismiss();

                    try
                    {
                        final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + context.getPackageName()));
                        intent.setPackage("com.android.vending");
                        context.startActivity(intent);

                    } catch (ActivityNotFoundException e)
                    {
                        ErrorCode = "CE07";
                        DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : " +e.getStackTrace()[0].getLineNumber());
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                }
            });

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            alertDialogBuilder.setView(v);
            alertDialogBuilder.setCancelable(false);
            // If Show_Update_Dialog already created alertDialog on this instance, that existing
            // dialog is shown instead of this layout.
            if (alertDialog == null) {

                alertDialog = alertDialogBuilder.create();
            }
            if (!alertDialog.isShowing()) {
                alertDialog.show();
                alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

        }catch (Exception e){
            Log.i(TAG, "Show_Update_DialogForce: "+e.getMessage());
            ErrorCode = "CE08";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : " +e.getStackTrace()[0].getLineNumber());
        }

    }


}
