/*
 * Screen listing fee installments with their paid and unpaid amounts. onCreate binds the views,
 * picks the logo from the saved language, shows the loading view and calls setData. setData reads
 * every fee row, queries the student rows for each row's part_date, sums their amounts into
 * AllPart objects and hands the list to a RecyclerView. onRestart may redirect to Login, and
 * onPause stores the current time through DbManager.
 */
package com.mibeto.it.myschool.ui.fees;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mibeto.it.myschool.Adapter.AllPart_List_Adapter;
import com.mibeto.it.myschool.AllPart;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.ui.auth.LastLogin;
import com.mibeto.it.myschool.ui.auth.Login;

import java.util.ArrayList;

public class TotalFees extends AppCompatActivity {
    SharedPreferences.Editor editor;
    SharedPreferences pref;
    int PRIVATE_MODE = 0;
    private static final String PREF_NAME = "MySchoolapp";
    ArrayList<AllPart> allPartsList;
    View loadingFram, MainContent, no_tables;
    AllPart_List_Adapter part_list_adapter;
    RecyclerView part_recyclerView;
    Toolbar toolbar;
    ImageView LogoImage;
    /**
     * Static, so all instances share it; each catch block overwrites it with its own code, CE01 to
     * CE05, so it holds the code of the latest failure.
     */
    static String ErrorCode = "CE00";
    static final String TAG = "TotalFees";

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_total_fees);
            toolbar = findViewById(R.id.anim_toolbar);
            LogoImage = (ImageView) findViewById(R.id.my_logo);
            // Only the exact value "en" selects the English logo; the default "ar", any other
            // language and the value returned after a failed read all get tool_log_bar.
            if (getLocal().equals("en")) {
                LogoImage.setImageResource(R.drawable.myschool_logo_en);
            } else {
                LogoImage.setImageResource(R.drawable.tool_log_bar);
            }

            part_recyclerView = findViewById(R.id.part_recycler_view);
            loadingFram = findViewById(R.id.Loading_progress);
            MainContent = findViewById(R.id.maincontent);
            no_tables = findViewById(R.id.no_tables);
            // Starts in the loading state; setData then replaces it with either the list or the
            // no_tables view.
            MainContent.setVisibility(View.GONE);
            loadingFram.setVisibility(View.VISIBLE);
            no_tables.setVisibility(View.GONE);


            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Must exist before setData, which wraps this same list in the adapter and appends to
            // it.
            allPartsList = new ArrayList<>();
            setData();
        }
        catch (Exception e)
        {
            Log.i(TAG, "onCreate: "+e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext());
            // The logged text adds the line number of the top stack frame, pointing at where the
            // exception was thrown.
            DbManager.getInstance(this.getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(TotalFees.this).ShowWaringDailog(ErrorCode);
        }

    }

    /**
     * Reads My_Lang from the private Language preferences, falling back to "ar" when the key is
     * absent; on failure it logs CE02 and returns a value that never equals "en".
     */
    private String getLocal() {
        try {
            SharedPreferences preferences = this.getSharedPreferences("Language", Context.MODE_PRIVATE);
            String str = preferences.getString("My_Lang", "ar");
            return str;
        }
        catch (Exception e)
        {
            Log.i(TAG, "getLocal: "+e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(this.getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(TotalFees.this).ShowWaringDailog(ErrorCode);
            return "";
        }
    }


    /**
     * Runs on the calling thread and issues one getStudentParts query per fee row, so its cost
     * grows with fee rows times their student rows.
     */
    private void setData() {
        Cursor cursor = null;
        try {
            cursor = DbManager.getInstance(this.getBaseContext()).getAllFees();
            part_list_adapter = new AllPart_List_Adapter(TotalFees.this, allPartsList);

            if (!cursor.moveToFirst()) {
                allPartsList.clear();
                part_list_adapter.notifyDataSetChanged();
                MainContent.setVisibility(View.GONE);
                no_tables.setVisibility(View.VISIBLE);
                loadingFram.setVisibility(View.GONE);
            } else {


                // With at least one fee row the content view is shown, even if no student rows
                // turn up and the list stays empty.
                while (!cursor.isAfterLast()) {
                    MainContent.setVisibility(View.VISIBLE);
                    no_tables.setVisibility(View.GONE);
                    loadingFram.setVisibility(View.GONE);
                    String partDate = cursor.getString(cursor.getColumnIndex("part_date"));
                    String partvalue = cursor.getString(cursor.getColumnIndex("part_value"));
                    // Total is only logged; the figures shown are summed from the student rows
                    // below.
                    int sum = cursor.getInt(cursor.getColumnIndex("Total"));
                    Log.e("PartDate", partDate);
                    Log.e("Sum", "" + sum);
                    Cursor stdCursor = DbManager.getInstance(this.getBaseContext()).getStudentParts(partDate);
                    // A fee date with no student rows adds no AllPart, so the list can be shorter
                    // than the fee cursor.
                    if (stdCursor.moveToFirst()) {
                        double Paid = 0;
                        double NotPaid = 0;
                        double TotalNet = 0;
                        while (!stdCursor.isAfterLast()) {
                            String value = stdCursor.getString(stdCursor.getColumnIndex("part_value"));
                            int paid = stdCursor.getInt(stdCursor.getColumnIndex("paid"));
                            // Double.parseDouble throws on a null or non-numeric value, which
                            // sends the whole load to the CE03 handler.
                            TotalNet = TotalNet + Double.parseDouble(value);
                            // Example: rows ("100", paid 1), ("50", paid 0) and ("30", paid 2)
                            // give TotalNet 180, Paid 100 and NotPaid 50; a flag other than 0 or 1
                            // counts only toward TotalNet.
                            if (paid == 1) {
                                Paid += Double.parseDouble(value);
                            }
                            if (paid == 0) {
                                NotPaid += Double.parseDouble(value);
                            }
                            stdCursor.moveToNext();
                        }
                        AllPart part = new AllPart(partDate, partvalue, Paid, NotPaid, TotalNet);

                        allPartsList.add(part);
                    }
                    stdCursor.close();
                    cursor.moveToNext();
                }


                // The adapter is attached only after the loop, when allPartsList already holds
                // every part, so no further change notification is needed.
                part_recyclerView.setHasFixedSize(true);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(TotalFees.this);
                part_recyclerView.setLayoutManager(layoutManager);
                part_recyclerView.setAdapter(part_list_adapter);
            }
        }
        catch (Exception e)
        {
            Log.i(TAG, "setData: "+e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(this.getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(TotalFees.this).ShowWaringDailog(ErrorCode);
        }
        finally
        {
            // Releases the fee cursor on success and on failure; it stays null when getAllFees
            // itself threw.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    private long getCurrentTimeStamp() {
        return System.currentTimeMillis();
    }
    /**
     * When LastLogin's check returns true, is_login is cleared and Login starts with NEW_TASK and
     * CLEAR_TASK, removing this screen and the rest of the task's back stack; super.onRestart runs
     * afterwards even if the check failed.
     */
    @Override
    protected void onRestart() {
        try {
            LastLogin lastLogin = new LastLogin(this);
            if (lastLogin.CheckLastLogin()) {
                pref = getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                editor = pref.edit();
                editor.putBoolean("is_login", false);
                editor.apply();
                Intent intent = new Intent(this, Login.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
        catch (Exception e)
        {
            Log.i(TAG, "onRestart: "+e.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(this.getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(TotalFees.this).ShowWaringDailog(ErrorCode);
        }
        super.onRestart();
    }
    /**
     * Stores the pause time as a decimal string of epoch milliseconds on every pause; a failure is
     * logged as CE05 and does not stop super.onPause.
     */
    @Override
    protected void onPause() {
        try {
            long login_date = getCurrentTimeStamp();
            DbManager.getInstance(getBaseContext()).updateAccountLoginDate(1, String.valueOf(login_date));
        }
        catch (Exception e)
        {
            Log.i(TAG, "onPause: "+e.getMessage());
            ErrorCode = "CE05";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(this.getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(TotalFees.this).ShowWaringDailog(ErrorCode);
        }
        super.onPause();
    }
}
