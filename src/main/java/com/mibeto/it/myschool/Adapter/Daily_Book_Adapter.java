/*
 * Feeds a RecyclerView with daily book entries, one behaviour_row per entry, each showing the
 * teacher name, the subject name and a single-line, plain-text copy of the details. The
 * constructor stores the caller's list and context and fetches the inflater that
 * onCreateViewHolder reuses for every row. onBindViewHolder hands each entry to
 * MyviewHolder.setData and attaches a click listener that opens ShowDailog with that entry's full
 * details. Every method except getLocal catches its own exceptions. Each failure is logged and
 * written to the DbManager catch log with a code in the shared static ErrorCode, then shown
 * through AppConst's warning dialog.
 */
package com.mibeto.it.myschool.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.ui.daily_book.Model_DailyBook;

import java.util.ArrayList;

public class Daily_Book_Adapter extends RecyclerView.Adapter<Daily_Book_Adapter.MyviewHolder> {

    View view;
    /**
     * Holds the dialog most recently built by ShowDailog so the Close button's listener can
     * dismiss it; each ShowDailog call replaces it.
     */
    AlertDialog alertDialog;
    private ArrayList<Model_DailyBook> DailyBookList;
    LayoutInflater mlayoutInflater;
    Context context;
    static final String TAG = "DailyBookAdapter";
    /**
     * Static, so one value is shared by every instance; it holds the code of the last caught
     * failure and stays CE00 until one happens.
     */
    static String ErrorCode = "CE00";

    public Daily_Book_Adapter(Context context, ArrayList<Model_DailyBook> DailyBookList) {

        try {
            // Fetched once here and reused for every row that onCreateViewHolder inflates.
            mlayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.DailyBookList = DailyBookList;
            this.context = context;

        } catch (Exception e) {
            Log.i(TAG, "Daily_Book_Adapter:  " + e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(this.context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this.context).ShowWaringDailog(ErrorCode);

        }
    }

    @NonNull
    @Override
    public MyviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {


        try {
            // attachToRoot is false so RecyclerView attaches the row itself, while passing parent
            // still lets the row's layout params resolve against it.
            view = mlayoutInflater.inflate(R.layout.behaviour_row, parent, false);
            Daily_Book_Adapter.MyviewHolder myviewHolder = new Daily_Book_Adapter.MyviewHolder(view);

            return myviewHolder;
        } catch (Exception e) {
            Log.i(TAG, "onCreateViewHolder: " + e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
        }
        // Reached only after inflation or holder creation threw and the error has been logged and
        // shown.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull MyviewHolder holder, int position) {
        try {
            holder.setData(DailyBookList.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read with getAdapterPosition() at click time rather than
                    // captured at bind time, so the dialog shows the entry currently at that row
                    // even after items move.
                    ShowDailog(DailyBookList.get(holder.getAdapterPosition()).getDailyBookDetails());

                }
            });
        } catch (Exception e) {
            Log.i(TAG, "onBindViewHolder: " + e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
        }

    }

    @Override
    public int getItemCount() {
        try {
            // The field refers to the caller's own list, so this count reflects any later changes
            // the caller makes to it.
            return DailyBookList.size();
        } catch (Exception e) {
            Log.i(TAG, "getItemCount: " + e.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
        }
        return 0;
    }

    /**
     * Looks up the three TextViews once per row view so binding does not search the layout again;
     * the subject name goes into the view with id std_b_date.
     */
    public class MyviewHolder extends RecyclerView.ViewHolder {
        private TextView Daily_Book_TeacherName, Daily_Book_Subj, Daily_Book_Details;
        private View ll;

        public MyviewHolder(@NonNull View itemView) {
            super(itemView);

            try {
                Daily_Book_TeacherName = itemView.findViewById(R.id.std_b_type_name);
                Daily_Book_Subj = itemView.findViewById(R.id.std_b_date);
                Daily_Book_Details = itemView.findViewById(R.id.std_b_detail);

            } catch (Exception e) {
                Log.i(TAG, "MyviewHolder: " + e.getMessage());
                ErrorCode = "CE04";
                DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            }
        }


        private void setData(Model_DailyBook behaviour) {


            try {
                // Each run of carriage returns and newlines becomes one space, e.g. "Page
                // 4\r\n\r\nRead" becomes "Page 4 Read", so the row reads as one line;
                // Html.fromHtml then strips tags and toString drops the styling.
                String CorrectSentence = behaviour.getDailyBookDetails().replaceAll("[\r\n]+", " ");
                // The teacher label comes from string resources, followed by a space and the name.
                Daily_Book_TeacherName.setText(context.getString(R.string.teacher) + " " + behaviour.getTeacherName());
                Daily_Book_Subj.setText("   -  " + behaviour.getSubjectName());

                Daily_Book_Details.setText(Html.fromHtml(CorrectSentence).toString());
            } catch (Exception e) {
                Log.i(TAG, "setData: " + e.getMessage());
                ErrorCode = "CE05";
                DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            }

        }
    }

    /**
     * Builds a full-width dialog from expand_dailog showing the details as plain text, a logo
     * chosen by the saved language, and a Close button.
     */
    private void ShowDailog(String Mess) {
        try {
            String lang = getLocal();
            AlertDialog.Builder builder;

            View layout = LayoutInflater.from(context).inflate(R.layout.expand_dailog, null);
            TextView DailyBooType = layout.findViewById(R.id.mess);
            // Unlike setData, this passes the raw details to Html.fromHtml without first
            // collapsing newlines.
            DailyBooType.setText(Html.fromHtml(Mess).toString());
            ImageView right_logo = layout.findViewById(R.id.Logo);
            // Only "en" selects the English logo; any other value, including the "ar" default from
            // getLocal, selects tool_log_bar.
            if (lang.equals("en")) {
                right_logo.setImageResource(R.drawable.myschool_logo_en);
            } else {
                right_logo.setImageResource(R.drawable.tool_log_bar);
            }
            TextView Yes = layout.findViewById(R.id.yes_btn);
            Yes.setText(R.string.close);

            Yes.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // alertDialog is assigned below before show(), so by the time this
                            // button can be clicked the field refers to a created dialog.
                            alertDialog.dismiss();
                        }
                    }
            );

            builder = new AlertDialog.Builder(context);

            builder.setView(layout);
            alertDialog = builder.create();
            alertDialog.show();
            // The window is adjusted after show(), stretching the dialog to full width while its
            // height follows its content.
            Window window = alertDialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            Log.i(TAG, "ShowDailog: " + e.getMessage());
            ErrorCode = "CE06";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
        }
    }

    private String getLocal() {
        // Reads key My_Lang from the private "Language" preferences file, falling back to "ar"
        // when nothing was stored.
        SharedPreferences preferences = context.getSharedPreferences("Language", context.MODE_PRIVATE);
        String lang = preferences.getString("My_Lang", "ar");

        return lang;
    }
}
