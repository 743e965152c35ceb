/*
 * Supplies a Spinner with day names from a list of strings, drawing both the closed selection and
 * each drop-down row with the days_row layout. getView and getDropDownView follow the same steps:
 * reuse convertView when one is offered, otherwise inflate a new row, then put the string at that
 * position into its day_name TextView. getCount reports the list size, so the spinner requests
 * exactly that many rows. Each caught failure is logged and written to the catch log with a code
 * kept in the static ErrorCode, then shown as a warning dialog.
 */
package com.mibeto.it.myschool.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;

import java.util.ArrayList;

public class Days_SpinnerAdapter extends ArrayAdapter {

    Context context;
    ArrayList<String> days;
    TextView day_name;
    static final String TAG = "DaysSpinnerAdapter";
    static String ErrorCode = "EC00";

    public Days_SpinnerAdapter(Context context, ArrayList<String> days) {
        // The base constructor receives only a layout id and no items, so the row count and
        // contents come from the days field through the overridden methods.
        super(context, R.layout.spinner_list_item);

        try {
            this.context = context;
            this.days = days;

        } catch (Exception e) {
            Log.i(TAG, "Days_SpinnerAdapter: " + e.getMessage());
            ErrorCode="CE01";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);

        }


    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {


        try {

            // A recycled row already has the days_row structure, so inflation happens only when no
            // row is offered.
            if (convertView == null) {
                LayoutInflater inflater = ((LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE));

                // Inflate days_row.xml for each row
                convertView = inflater.inflate(R.layout.days_row, null);

            }
            // The day_name field is overwritten on each call and refers only to the most recently
            // bound row.
            day_name = convertView.findViewById(R.id.day_name);

            // Position indexes the list directly; e.g. with [Sunday, Monday], position 1 shows
            // Monday.
            day_name.setText(days.get(position));
        } catch (Exception e) {
            Log.i(TAG, "getDropDownView: " + e.getMessage());
            ErrorCode="CE02";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            return null;
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {


            if (convertView == null) {
                LayoutInflater inflater = ((LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE));

                // Inflate days_row.xml for each row
                convertView = inflater.inflate(R.layout.days_row, null);

            }
            day_name = convertView.findViewById(R.id.day_name);

            day_name.setText(days.get(position));
        } catch (Exception e) {
            Log.i(TAG, "getView: " + e.getMessage());
            ErrorCode="CE03";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            return null;
        }

        return convertView;
    }

    @Override
    public int getCount() {

        try {
            // Counts the caller's own list, so items added to it later are counted too.
            return days.size();
        } catch (Exception e) {
            Log.i(TAG, "getCount:  " + e.getMessage());
            ErrorCode="CE04";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
        }
        return 0;
    }


}
