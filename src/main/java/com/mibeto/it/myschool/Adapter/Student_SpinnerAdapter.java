/*
 * Supplies the rows of a Spinner that lists students, showing each Student's name, class,
 * sub-class and number. The constructor passes only the layout to ArrayAdapter and keeps the list
 * itself, so getCount and both view methods read that list instead of ArrayAdapter's own storage.
 * getView draws the item shown while the spinner is closed, and getDropDownView draws each row of
 * the open list, both filling spinner_list_item the same way. Failures are logged, stored through
 * DbManager with a code and shown as a warning dialog.
 */
package com.mibeto.it.myschool.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.ui.behaviour.Student;

import java.util.ArrayList;

// this class is responsible for enabling the select spinner list of the students;
public class Student_SpinnerAdapter extends ArrayAdapter {
    ArrayList<Student> Students;
    Context context;
    /**
     * These four fields are reassigned on every getView and getDropDownView call, so they hold
     * only the views of the row filled last; nothing reads them between calls.
     */
    TextView Std_No;
    TextView name;
    TextView class_name;
    TextView sub_class_name;
    final static String TAG = "StudentSpinnerAdapter";
    /**
     * Static, so one value is shared by all instances and is overwritten in each catch block
     * before logging.
     */
    static String ErrorCode = "CE00";

    public Student_SpinnerAdapter(Context context,ArrayList<Student> Students)
    {
        // Java requires super to come first, so this call sits outside the try. No list is handed
        // to ArrayAdapter, which is why getCount is overridden to count Students.
        super(context,R.layout.spinner_list_item);
        try {
            this.context = context;
            this.Students = Students;
        }
        catch (Exception e)
        {
            Log.i(TAG, "Student_SpinnerAdapter: "+e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
        }

    }
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        try {
            // Reuses the recycled row when the spinner supplies one and inflates spinner_list_item
            // only when it does not; inflating with a null parent means the row gets no layout
            // params from the spinner.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.spinner_list_item, null);
            }
            name = convertView.findViewById(R.id.std_name);
            class_name = convertView.findViewById(R.id.class_name);
            sub_class_name = convertView.findViewById(R.id.sub_class_name);
            Std_No = convertView.findViewById(R.id.std_number);
            name.setText(Students.get(position).getStudent_name());
            class_name.setText(Students.get(position).getClass_txt());
            sub_class_name.setText(Students.get(position).getSubClass());
            // Appending "" turns the number into a String, so the text overload of setText is the
            // one called.
            Std_No.setText(Students.get(position).getStudent_no() + "");

            return convertView;
        }catch (Exception e)
        {
            Log.i(TAG, "getDropDownView: "+e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            return null;
        }
    }

    /**
     * Runs the same steps as getDropDownView, but for the single item the spinner shows while it
     * is closed.
     */
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        try {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.spinner_list_item, null);
            }
            name = convertView.findViewById(R.id.std_name);
            class_name = convertView.findViewById(R.id.class_name);
            sub_class_name = convertView.findViewById(R.id.sub_class_name);
            Std_No = convertView.findViewById(R.id.std_number);
            name.setText(Students.get(position).getStudent_name());
            class_name.setText(Students.get(position).getClass_txt());
            sub_class_name.setText(Students.get(position).getSubClass());
            Std_No.setText(Students.get(position).getStudent_no() + "");
            return convertView;
        }catch (Exception e)
        {
            Log.i(TAG, "getView: "+e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            return null;
        }
    }

    @Override
    public int getCount() {
        try {
            // A null list raises an exception that is caught here, recorded as CE04 and reported
            // as zero items.
            return Students.size();
        }catch (Exception e)
        {
            Log.i(TAG, "getCount: "+e.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            return 0;
        }
    }
}
