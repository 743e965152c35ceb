/*
 * Shows a timetable as a RecyclerView list, one row per TimeTable entry, with the lesson label,
 * the subject name and the staff name. The constructor keeps the caller's list and a
 * LayoutInflater. onCreateViewHolder inflates a table_row view into a MyviewHolder, and
 * onBindViewHolder passes the entry and its lesson number to setData, which fills the row. Each
 * failure is caught where it happens, logged, stored through DbManager.insertCatchLog with a short
 * error code and the throwing line, and reported with AppConst's warning dialog.
 */
package com.mibeto.it.myschool.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.ui.behaviour.TimeTable;

import java.util.ArrayList;

public class Time_Table_Adapter extends RecyclerView.Adapter<Time_Table_Adapter.MyviewHolder>{

    /**
     * The list is held by reference, so later changes to the caller's list are what this adapter
     * reads.
     */
    private ArrayList<TimeTable> TimeTablelist;
    LayoutInflater mlayoutInflater;
    View view;
    Context context;
    
    static final String TAG = "TimeTableAdapter";
    /**
     * This field is static, so every adapter instance shares it; it holds the code of the latest
     * caught failure, which goes to the log and the dialog.
     */
    static String ErrorCode = "CE00";

    public Time_Table_Adapter(Context context , ArrayList<TimeTable> list) {

        try {

            // The inflater is looked up once here, so onCreateViewHolder can inflate rows without
            // asking the context again.
            this.mlayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TimeTablelist = list;
            this.context = context;

        }catch (Exception e){
            Log.i(TAG, "Time_Table_Adapter: "+e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(this.context).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : " +e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this.context).ShowWaringDailog(ErrorCode);
        }
    }

    @Override
    public MyviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        try {

            // attachToRoot is false because RecyclerView adds the row to the parent itself; the
            // parent is still passed so the row gets its layout params from it.
            view = mlayoutInflater.inflate(R.layout.table_row, parent, false);
            return new MyviewHolder(view);

        }catch (Exception e){
            Log.i(TAG, "onCreateViewHolder: "+e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : " +e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
        }

        // This line runs only when inflation or holder creation throws, and the method then
        // returns null.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull Time_Table_Adapter.MyviewHolder holder,final int position) {
        // The second argument is the entry's lesson number, not the adapter position. For example,
        // an entry at position 0 with lesson number 3 is shown with the lesson3 text.
        holder.setData(TimeTablelist.get(position) , TimeTablelist.get(position).getLesson_No());

    }

    @Override
    public int getItemCount() {
        int count = 0;
        try {
            // If the list is null, size() throws and the catch stores CE02. The count then stays
            // 0, so the list shows as empty.
            count = TimeTablelist.size();
        }catch (Exception e){
            Log.i(TAG, "getItemCount: "+e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : " +e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
        }

        return count;
    }

    public class MyviewHolder extends RecyclerView.ViewHolder {
        private TextView Lect_no;
        private TextView SubjectName;
        private TextView staff_name;
        private View ll;

        public MyviewHolder(View itemView) {
            super(itemView);
            try {

                // These views are looked up by id inside the inflated table_row.
                Lect_no = (TextView)itemView.findViewById(R.id.lect_no);
                SubjectName = (TextView)itemView.findViewById(R.id.subject_name);
                staff_name = (TextView) itemView.findViewById(R.id.staff_name);

            }catch (Exception e){
                Log.i(TAG, "MyviewHolder: "+e.getMessage());
                ErrorCode = "CE03";
                DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : " +e.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            }
        }

        private void setData(TimeTable newsInfo, int position) {
            try {

                // Lesson numbers 1 to 8 map to their string resources. Any other number matches no
                // case, so the label keeps whatever text the row view already had.
                switch (position){
                    case 1:
                        Lect_no.setText(context.getString(R.string.lesson1));
                        break;
                    case 2:
                        Lect_no.setText(context.getString(R.string.lesson2));
                        break;
                    case 3:
                        Lect_no.setText(context.getString(R.string.lesson3));
                        break;
                    case 4:
                        Lect_no.setText(context.getString(R.string.lesson4));
                        break;
                    case 5:
                        Lect_no.setText(context.getString(R.string.lesson5));
                        break;
                    case 6:
                        Lect_no.setText(context.getString(R.string.lesson6));
                        break;
                    case 7:
                        Lect_no.setText(context.getString(R.string.lesson7));
                        break;
                    case 8:
                        Lect_no.setText(context.getString(R.string.lesson8));
                        break;

                }

                // The subject and staff texts are set whatever the lesson number is.
                SubjectName.setText(newsInfo.getSubjectName());
                staff_name.setText(newsInfo.getStaffName());

            }catch (Exception e){
                Log.i(TAG, "setData: "+e.getMessage());
                ErrorCode = "CE04";
                DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage() +" Line : " +e.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(context).ShowWaringDailog(ErrorCode);            }
        }
    }



}
