/*
 * Shows a list of Part instalments in a RecyclerView, one custom_row_part row per entry with a
 * 1-based number, a date, a value and a paid or not-paid label. onCreateViewHolder inflates the
 * row into a MyviewHolder, which saves the row's original background. onBindViewHolder picks the
 * row colour from the paid flag and, for unpaid parts, from comparing the part date with today
 * through getDate and IsPartDatePass. It then calls setData to fill in the text. The inner holder
 * uses the adapter's context for strings and colours, and failures in each method are logged,
 * stored through DbManager under a code and shown in a warning dialog.
 */
package com.mibeto.it.myschool.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.Part;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Part_List_Adapter extends RecyclerView.Adapter<Part_List_Adapter.MyviewHolder> {
    View view;
    LayoutInflater mlayoutInflater; //inflating the layout from custom_row_part
    private ArrayList<Part> Partlist;
    Context context;
    final static String TAG = "PartListAdapter";
    /**
     * Static, so one value is shared by all instances; each catch block sets it to its own code,
     * CE01 to CE08, before logging.
     */
    static String ErrorCode = "CE00";

    public Part_List_Adapter(Context context,ArrayList<Part> partList)
    {
        try {
            this.mlayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Keeps the caller's list reference rather than a copy, so the rows follow that list's
            // current contents.
            this.Partlist = partList;
            this.context = context;
        }catch (Exception e)
        {
            Log.i(TAG, "Part_List_Adapter: " +" "+e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(this.context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this.context).ShowWaringDailog(ErrorCode);
        }
    }

    @NonNull
    @Override
    public MyviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        try {
            // Uses the inflater obtained in the constructor; attachToRoot false lets the parent
            // supply layout params while RecyclerView does the attaching.
            view = mlayoutInflater.inflate(R.layout.custom_row_part, parent, false);  //instantiating the layout
            MyviewHolder holder = new MyviewHolder(view); //rules the vars inside the layout and the view
            return holder;
        }catch (Exception e)
        {
            Log.i(TAG, "onCreateViewHolder: "+e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            return null;
        }

    }

    @Override
    public void onBindViewHolder(@NonNull MyviewHolder holder, int position) {
        try {

            // Paid rows (getPaid() == 1) get the dark colour. An unpaid row is tinted brown only
            // when getPaid() is exactly 0 and its date is before today. Otherwise the row's
            // original background is restored.
            if(Partlist.get(position).getPaid()==1)
                holder.itemView.setBackground(new ColorDrawable(context.getResources().getColor(R.color.colorBitterSweetDark)));
            else
            {
                // Today comes from getDate as a yyyy-MM-dd string, and both strings are parsed
                // with that same pattern, so the comparison is by calendar day.
                if (IsPartDatePass(Partlist.get(position).getPart_date(), getDate()) &&
                        Partlist.get(position).getPaid() == 0)
                    holder.itemView.setBackground(new ColorDrawable(context.getResources().getColor(R.color.brown)));
                else
                    holder.itemView.setBackground(holder.defaultBackground);

            }
            // setData gets the adapter position, so the number column follows list order rather
            // than any value stored in the Part.
            holder.setData(Partlist.get(position),position); //getting the current data object and setting them into the holder
        }catch (Exception e)
        {
            Log.i(TAG, "onBindViewHolder: "+e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
        }
    }

    @Override
    public int getItemCount() {
        try {
            return Partlist.size();
        }catch (Exception e)
        {
            Log.i(TAG, "getItemCount: "+e.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            return 0;
        }
    }

    /**
     * Inner, non-static class, so setData and the catch blocks can use the adapter's context.
     */
    public class MyviewHolder extends RecyclerView.ViewHolder {

        private TextView part_no;
        private TextView part_date;
        private TextView part_value;
        private TextView part_status;
        private View ll;
        private Drawable defaultBackground;

        public MyviewHolder(@NonNull View itemView) {
            super(itemView);
            // Read before any bind changes the background, so it holds the layout's own drawable
            // for onBindViewHolder to restore.
            defaultBackground = itemView.getBackground();
            try
            {
                part_no = itemView.findViewById(R.id.part_no);
                part_date = itemView.findViewById(R.id.part_date);
                part_value = itemView.findViewById(R.id.part_value);
                part_status = itemView.findViewById(R.id.part_status);
            }
            catch (Exception e)
            {
                Log.i(TAG, "MyviewHolder: "+e.getMessage());
                ErrorCode = "CE05";
                DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            }

        }

        private void setData(Part part, int position) {
            try {
                // Numbering starts at 1: the part at position 0 shows 1, and the part at position
                // 4 shows 5.
                part_no.setText(String.valueOf(position + 1));
                part_date.setText(part.getPart_date());
                part_value.setText(part.getPart_value());
                part_status.setText(String.valueOf(part.getPaid()));
                // Only a paid value of exactly 1 shows Fees_paid; 0 and any other value show
                // Fees_not_paid. This matches the bind rule, where only 1 gets the paid colour.
                if (part.getPaid() == 1) {
                    part_status.setText(context.getString(R.string.Fees_paid));
                } else {
                    part_status.setText(context.getString(R.string.Fees_not_paid));
                }
            }catch (Exception e)
            {
                Log.i(TAG, "setData: "+e.getMessage());
                ErrorCode = "CE06";
                DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            }
        }
    }

    /**
     * Formats the current moment with the same yyyy-MM-dd pattern that IsPartDatePass parses,
     * dropping the time of day. Locale.ENGLISH keeps the output independent of the device locale,
     * so it parses back with the same formatter.
     */
    private String getDate() {
        //current day
        Date currentDate = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String currentString = dateFormat.format(currentDate);

       return currentString;
    }

    /**
     * Returns true only when currentDate falls on a later day than partDate. A part dated today
     * returns false, a part dated the day before returns true, and a date that does not match
     * yyyy-MM-dd returns false through the ParseException branch.
     */
    private boolean IsPartDatePass(String partDate, String currentDate)
    {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date partDateFormat = null;
            Date currentDateFormat = null;

            try {
                partDateFormat = dateFormat.parse(partDate);
                currentDateFormat = dateFormat.parse(currentDate);

                // Both strings parse to midnight of their day, so after() works as a day
                // comparison, and equal days give false.
                if (currentDateFormat.after(partDateFormat))
                    return true;
                else
                    return false;

            } catch (ParseException e) {
                // A ParseException is only printed, not stored through DbManager or shown to the
                // user, and the row is treated as not past its date.
                e.printStackTrace();
                return false;
            }
        } catch(Exception e) {
            Log.i(TAG, "IsPartDatePass: "+e.getMessage());
            ErrorCode = "CE07";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            return false;
        }
    }

    /**
     * Inflates abut_app_dialog into an AlertDialog with setCancelable(false), so back presses and
     * outside touches do not close it and only the positive button dismisses it.
     */
    private void Show_Dialog() {
        try {
            View view = LayoutInflater.from(context).inflate(R.layout.abut_app_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setView(view);
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }catch (Exception e)
        {
            Log.i(TAG, "Show_Dialog: "+e.getMessage());
            ErrorCode = "CE08";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);

        }
    }
}
