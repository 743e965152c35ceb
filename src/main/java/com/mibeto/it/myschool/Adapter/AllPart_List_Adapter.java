/*
 * Shows each AllPart from a caller-supplied list as one row of the all_part_row layout, with its
 * date, paid value, total and remainder. onBindViewHolder colours the row by comparing the paid
 * value with the total. For rows not fully paid, it also compares the part date with today, using
 * getDate and IsPartDatePass on yyyy-MM-dd strings. Every method catches its own exceptions, logs
 * them, stores a code in the shared static ErrorCode, records it through DbManager.insertCatchLog
 * and shows it with AppConst.ShowWaringDailog. The list is kept by reference, so the caller must
 * notify the adapter after changing it.
 */
package com.mibeto.it.myschool.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mibeto.it.myschool.AllPart;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AllPart_List_Adapter extends RecyclerView.Adapter<AllPart_List_Adapter.MyviewHolder> {
    LayoutInflater mlayoutInflater;
    View view;
    private ArrayList<AllPart> Partlist;
    static final String TAG = "AllPart_List_Adapter";
    Context context;
    /**
     * Static, so one value is shared by every instance of this adapter; it holds the code of the
     * most recent caught failure, starting at "CE00".
     */
    static String ErrorCode = "CE00";
    /**
     * Only stores the list and context and obtains the inflater that onCreateViewHolder uses
     * later; no rows are built here.
     */
    public AllPart_List_Adapter(Context context, ArrayList<AllPart> Partlist) {
        try {
            mlayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.Partlist = Partlist;
            this.context = context;
        }catch (Exception e){
            Log.i(TAG, "AllPart_List_Adapter: "+e.getMessage());
            ErrorCode="CE01";
            // The failure is recorded in the catch log with its message and the line number of the
            // first stack frame, then shown to the user by its code; every catch in this adapter
            // follows the same steps with its own code.
            DbManager.getInstance(this.context).insertCatchLog(TAG,ErrorCode,
                    e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this.context).ShowWaringDailog(ErrorCode);}

    }
    @Override
    public MyviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            // Passing parent gives the row the parent's layout params, while attachToRoot false
            // leaves attaching to RecyclerView; the view field keeps only the latest inflated row.
            view = mlayoutInflater.inflate(R.layout.all_part_row,parent,false);
            MyviewHolder viewHolder = new MyviewHolder(view);
            return viewHolder;
        }catch (Exception e){
            Log.i(TAG, "onCreateViewHolder: "+e.getMessage());
            ErrorCode="CE02";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,
                    e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            return null;
        }
    }

    @Override
    public void onBindViewHolder(MyviewHolder holder, int position) {
        try {

            // A fully paid row is marked BitterSweetDark. A row not fully paid whose date is
            // before today is marked brown. Any other row is reset to transparent.
            if (Partlist.get(position).getPart_sum()==Partlist.get(position).getPayed_value()){
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorBitterSweetDark));
            } else if (IsPartDatePass(Partlist.get(position).getPart_date(),getDate())&&Partlist.get(position).getPart_sum()!=Partlist.get(position).getPayed_value()){
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.brown));
            } else {
                // Holders are recycled, so without this reset a row reused from a paid or overdue
                // row would keep that row's colour.
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            holder.setData(Partlist.get(position),position);

        }catch (Exception e){
            Log.i(TAG, "onBindViewHolder: "+e.getMessage());
            ErrorCode="CE03";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,
                    e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);}
         }





    @Override
    public int getItemCount() {
        try {
            // A null list makes size() throw NullPointerException, which the catch turns into a
            // count of 0.
            return Partlist.size();
        }catch (Exception e){
            Log.i(TAG, "getItemCount: "+e.getMessage());
            ErrorCode="CE04";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,
                    e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            return 0;
        }
    }
    /**
     * Holds the four TextViews of one row, looked up once per inflated row so that each bind only
     * sets text.
     */
    public class MyviewHolder extends RecyclerView.ViewHolder{
        private TextView part_date,part_remain,part_payed,part_sum;
        private View ll;
        public MyviewHolder(View itemView) {
            super(itemView);
            try {
                 part_date = itemView.findViewById(R.id.Stdpart_date);
                part_payed = itemView.findViewById(R.id.Stdpart_payed);
                part_sum = itemView.findViewById(R.id.Stdpart_sum);
                part_remain = itemView.findViewById(R.id.Stdpart_remain);

            }catch (Exception e){
                ErrorCode="CE05";
                Log.i(TAG, "MyviewHolder: "+e.getMessage());
                DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,
                        e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(context).ShowWaringDailog(ErrorCode);}

        }
        private void setData(AllPart al, int index){
            try {
                part_date.setText(al.getPart_date());
                // Values are turned into Strings by concatenation, because setText with a bare int
                // would be read as a string resource id.
                part_payed.setText(""+al.getPayed_value());
                part_sum.setText(""+al.getPart_sum());
                part_remain.setText(""+al.getPart_remain());

             }catch (Exception e){
                Log.i(TAG, "setData: "+e.getMessage());
                ErrorCode="CE06";
                DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,
                        e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            }
        }
    }
    /**
     * Formats today in the device's default time zone with the same pattern IsPartDatePass parses,
     * so the time of day is dropped and comparisons are by calendar day.
     */
    private String getDate(){
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        SimpleDateFormat dateFormatger = new SimpleDateFormat("yyyy-MM-dd");
        String d = dateFormatger.format(date);
        return d;
    }
    /**
     * Parses both strings with the same pattern and returns true only when today is strictly after
     * the part date; equal days give false. A string that fails to parse also gives false, after
     * the error is logged as CE07, so that row is not marked as overdue.
     */
    private boolean IsPartDatePass(String partDate,String datenow){
        boolean isPass;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date Part_date = sdf.parse(partDate);
            Date dateNow = sdf.parse(datenow);
            isPass = dateNow.after(Part_date);
        } catch (ParseException e) {
            Log.i(TAG, "IsPartDatePass: "+e.getMessage());
            ErrorCode="CE07";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,
                    e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            return false;
        }
        if (isPass)
            return true;
        else return false;
    }
    /**
     * Builds a dialog from abut_app_dialog with one positive button that only dismisses it;
     * setCancelable(false) blocks back press and outside touches, so that button is the only way
     * to close it.
     */
    private void Show_Dialog(){
        try {
            View v = LayoutInflater.from(context).inflate(R.layout.abut_app_dialog,null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setView(v);
            builder.setCancelable(false);
            AlertDialog d = builder.create();
            d.show();
        }catch (Exception e){
            Log.i(TAG, "Show_Dialog:  "+e.getMessage());
            ErrorCode="CE08";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,
                    e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
        }


    }
}
