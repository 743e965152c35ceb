/*
 * Shows each Attendance record in an attendance_row with its date, its note and a label chosen
 * from its attend code. onCreateViewHolder inflates rows with the inflater obtained in the
 * constructor, and onBindViewHolder passes the record at each position to MyviewHolder.setData.
 * Each failure is logged, stored in the static ErrorCode with a code for that site, recorded
 * through DbManager.insertCatchLog and shown with AppConst.ShowWaringDailog. onBindViewHolder has
 * no catch of its own; exceptions thrown inside setData are handled there.
 */
package com.mibeto.it.myschool.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.ui.Attendance.Attendance;

import java.util.ArrayList;

public class Attendance_Adapter extends RecyclerView.Adapter<Attendance_Adapter.MyviewHolder> {
    LayoutInflater mlayoutInflater;
    View view;
    private ArrayList<Attendance> AttendanceList;
    static final String TAG = "AttendaceAdapter";
    Context context;
    /**
     * Static and shared by all instances; holds the code of the latest caught failure. Codes CE01
     * to CE05 are also used by the other adapters, so the TAG stored with each log entry tells
     * them apart.
     */
    static String ErrorCode = "CE00";
    /**
     * Keeps the caller's list by reference; changes to it appear only after the adapter is
     * notified.
     */
    public Attendance_Adapter(Context context, ArrayList<Attendance> Attendacelist) {
        try {
            mlayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.AttendanceList = Attendacelist;
            this.context = context;

        }catch (Exception e){
            Log.i(TAG, "Attendance_Adapter: "+e.getMessage());
            ErrorCode="CE01";
            DbManager.getInstance(this.context).insertCatchLog(TAG,ErrorCode,
                    e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this.context).ShowWaringDailog(ErrorCode);}
        }
    @Override
    public MyviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            // attachToRoot is false because RecyclerView adds the row itself; parent is passed so
            // that the row's layout params resolve.
            view = mlayoutInflater.inflate(R.layout.attendance_row,parent,false);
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
        holder.setData(AttendanceList.get(position));

        }
    @Override
    public int getItemCount() {
        try {
            // A null list throws NullPointerException here, which is caught and turned into 0
            // rows.
            return AttendanceList.size();
        }catch (Exception e){
            Log.i(TAG, "getItemCount: "+e.getMessage());
            ErrorCode="CE03";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,
                    e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            return 0;
        }
    }

    public class MyviewHolder extends RecyclerView.ViewHolder{
        private TextView Date, Attend,Note;
        private View ll;

        /**
         * Looks up the three TextViews once for each inflated row.
         */
        public MyviewHolder(View itemView) {
            super(itemView);
            try{
                 Date = itemView.findViewById(R.id.date);
                Attend = itemView.findViewById(R.id.attend);
                Note = itemView.findViewById(R.id.note);
            }catch (Exception e){
                Log.i(TAG, "MyviewHolder: "+e.getMessage());
                ErrorCode="CE04";
                DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,
                        e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
             }

        }
        private void setData(Attendance attendance){
            try {
                Date.setText(attendance.getDate());
                // An empty note shows a dashed placeholder instead of a blank cell. A null note
                // throws on equals and ends in the catch as CE05, with only Date already filled.
                if(attendance.getNotes().equals("")){
                    Note.setText("------------");
                }else{
                    Note.setText(attendance.getNotes());
                }
                // Cleared first because holders are recycled; otherwise a code outside 1 to 5
                // would keep the label of the row shown earlier.
                Attend.setText("");
                // A non-numeric attend string makes parseInt throw NumberFormatException, which is
                // caught below as CE05 and leaves Attend empty.
                if(Integer.parseInt(attendance.getAttend())>0){
                    // Only codes 1 to 5 map to a label. Zero, negatives and values above 5 leave
                    // the Attend text empty.
                    switch (Integer.parseInt(attendance.getAttend())){
                        case 1:
                            Attend.setText(context.getString(R.string.str1));
                            break;
                        case 2:
                            Attend.setText(context.getString(R.string.str2));
                            break;
                        case 3:
                            Attend.setText(context.getString(R.string.str3));
                            break;
                        case 4:
                            Attend.setText(context.getString(R.string.str4));
                            break;
                        case 5:
                            Attend.setText(context.getString(R.string.str5));
                            break;
                    }
                }
            }catch (Exception e){
                Log.i(TAG, "setData: "+e.getMessage());
                ErrorCode="CE05";
                DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,
                        e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            }
        }
    }


}
