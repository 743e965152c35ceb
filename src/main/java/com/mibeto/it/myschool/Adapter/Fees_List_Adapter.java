/*
 * Lists fees in a RecyclerView using custom_row_fees rows that show a 1-based sequence number, the
 * fee type name and the fee value. The constructor keeps the caller's list and context and fetches
 * the inflater. onCreateViewHolder inflates each row into a MyviewHolder, and onBindViewHolder
 * passes each Fees entry with its adapter position to setData. Failures caught in the constructor,
 * row creation, the count, the holder constructor and setData are logged and stored in the catch
 * log with a code in the static ErrorCode, then shown as a warning dialog.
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
import com.mibeto.it.myschool.ui.fees.Fees;

import java.util.ArrayList;

public class Fees_List_Adapter extends RecyclerView.Adapter<Fees_List_Adapter.MyviewHolder> {

    View view;
    private ArrayList<Fees> feeslist;
    LayoutInflater mlayoutInflater;
    Context context;
    static final String TAG = "FessListAdapter";
    static String ErrorCode = "CE00";

    public Fees_List_Adapter(Context context, ArrayList<Fees> feeslist) {
        try {

            // Fetched once here and reused for every row that onCreateViewHolder inflates.
            mlayoutInflater = (LayoutInflater)context. getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.feeslist = feeslist;
            this.context = context;
        } catch (Exception e) {
            Log.i(TAG, "Fees_List_Adapter: " + e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(this.context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this.context).ShowWaringDailog(ErrorCode);
        }
    }

    @NonNull
    @Override
    public MyviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        try {
            // attachToRoot is false so RecyclerView attaches the row itself, while parent still
            // supplies the layout params.
            view = mlayoutInflater.inflate(R.layout.custom_row_fees, parent, false);
            MyviewHolder myviewHolder = new MyviewHolder(view);
            return myviewHolder;
        } catch (Exception e) {
            Log.i(TAG, "onCreateViewHolder: " + e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
        }
        // Reached only after inflation or holder creation threw and the failure has been reported.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull MyviewHolder holder, int position) {
        // There is no try block here, so an exception from feeslist.get reaches the caller, while
        // failures inside setData are caught there.
        holder.setData(feeslist.get(position), position);

    }

    @Override
    public int getItemCount() {

        try {
            // The field refers to the caller's list, so the count follows any changes the caller
            // makes to it.
            return feeslist.size();
        } catch (Exception e) {
            Log.i(TAG, "getItemCount: " + e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
        }


        return 0;
    }

    /**
     * Looks up the row's three TextViews once so each bind only sets their text.
     */
    public class MyviewHolder extends RecyclerView.ViewHolder {
        private TextView fees_no, fees_value, fees_type;
        private View ll;

        public MyviewHolder(@NonNull View itemView) {
            super(itemView);
            try {
                fees_no = itemView.findViewById(R.id.fees_no);
                fees_type = itemView.findViewById(R.id.fees_type);
                fees_value = itemView.findViewById(R.id.fees_value);

            } catch (Exception e) {
                Log.i(TAG, "MyviewHolder: " + e.getMessage());
                ErrorCode = "CE04";
                DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            }
        }


        private void setData(Fees fees, int position) {

        try {
            // The adapter position is 0-based, so one is added: position 0 shows "1" and position
            // 4 shows "5". The int is converted to a String because setText(int) would treat the
            // number as a resource id.
            fees_no.setText(String.valueOf(position + 1));
            fees_type.setText(fees.getFeesTypeName());
            fees_value.setText(fees.getFeesValue());

        } catch (Exception e) {
            Log.i(TAG, "setData: " + e.getMessage());
            ErrorCode = "CE05";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
        }

        }
    }
}
