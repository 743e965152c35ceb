/*
 * Lists Subject entries in a RecyclerView, one custom_subject_row per entry showing its name,
 * maximum degree and degree. onCreateViewHolder inflates the row into a MyviewHolder, which finds
 * the three TextViews once. onBindViewHolder then passes the Subject at the row's position to
 * setData. Unlike the constructor, onCreateViewHolder and getItemCount, the bind path and the
 * holder have no catch, so their exceptions reach RecyclerView instead of being logged.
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
import com.mibeto.it.myschool.ui.behaviour.Subject;

import java.util.ArrayList;

public class Subject_List_Adapter extends RecyclerView.Adapter<Subject_List_Adapter.MyviewHolder> {
    View view;
    LayoutInflater mlayoutInflater; //inflating the layout from custom_subject_row
    private ArrayList<Subject> subjectList;
    Context context;
    final static String TAG = "SubjectListAdapter";
    /**
     * Static, so one value is shared by all instances; the constructor, onCreateViewHolder and
     * getItemCount set CE01 to CE03 before logging.
     */
    static String ErrorCode = "CE00";

    public Subject_List_Adapter(Context context, ArrayList<Subject> subjectList)
    {
        try {
            this.mlayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Keeps the caller's list reference, so the rows shown follow that list's current
            // contents.
            this.subjectList = subjectList;
            this.context = context;
        }catch (Exception e)
        {
            Log.i(TAG, "Subject_List_Adapter: "+e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(this.context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this.context).ShowWaringDailog(ErrorCode);
        }
    }

    @NonNull
    @Override
    public MyviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        try {
            // attachToRoot is false, so the parent supplies layout params while RecyclerView
            // attaches the row itself.
            view = mlayoutInflater.inflate(R.layout.custom_subject_row, parent, false);  //instantiating the layout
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
        // No try/catch here, so an exception from the list lookup or from setData propagates to
        // RecyclerView.
        holder.setData(subjectList.get(position));
    }

    @Override
    public int getItemCount() {
        try {
            // A null list is caught here, recorded as CE03 and reported as zero rows.
            return subjectList.size();
        }catch (Exception e)
        {
            Log.i(TAG, "getItemCount: "+e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            return 0;
        }
    }

    /**
     * setData replaces all three texts on every bind, so a recycled holder shows nothing left over
     * from its previous subject.
     */
    public class MyviewHolder extends RecyclerView.ViewHolder {

        private TextView subject_name;
        private TextView subject_max_degree;
        private TextView subject_degree;
        private View ll;

        public MyviewHolder(@NonNull View itemView) {
            super(itemView);
            subject_name = itemView.findViewById(R.id.Std_subject_name);
            subject_max_degree = itemView.findViewById(R.id.Std_subject_max_degree);
            subject_degree = itemView.findViewById(R.id.Std_subject_degree);
        }

        private void setData(Subject subject) {
            subject_name.setText(subject.getSubjectName());
            subject_max_degree.setText(subject.getSubjectMaxDegree());
            subject_degree.setText(subject.getDegree());
        }
    }

}
