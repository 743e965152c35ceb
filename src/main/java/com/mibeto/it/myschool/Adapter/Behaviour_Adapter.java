/*
 * Shows each Behaviour record in a behaviour_row with its detail on one line, its type and name,
 * and its date. Tapping a row opens a dialog with the full detail text. onBindViewHolder fills the
 * holder and sets a click listener that calls ShowDailog. ShowDailog picks a logo from the
 * language that getLocal reads and keeps the built dialog in alertDialog so that its close button
 * can dismiss it. Failures are logged, stored in the static ErrorCode, recorded through
 * DbManager.insertCatchLog and shown with AppConst.ShowWaringDailog.
 */
package com.mibeto.it.myschool.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;
import com.mibeto.it.myschool.ui.behaviour.Behaviour;

import java.util.ArrayList;

public class Behaviour_Adapter extends RecyclerView.Adapter<Behaviour_Adapter.MyviewHolder> {
    LayoutInflater mlayoutInflater;
    View view;
    private ArrayList<Behaviour> BehaviourList;
    static final String TAG = "BehaviourAdapter";
    Context context;
    /**
     * Static and shared across instances; holds the code of the latest caught failure, starting at
     * "CE00".
     */
    static String ErrorCode = "CE00";
    /**
     * Set by ShowDailog each time a dialog is built; the close button reads this field when
     * clicked, so it dismisses the most recently created dialog.
     */
    AlertDialog alertDialog;
    public Behaviour_Adapter(Context context, ArrayList<Behaviour> BehaviourList) {
        try {
            mlayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.BehaviourList = BehaviourList;
            this.context = context;
        }catch (Exception e){
            Log.i(TAG, "Behaviour_Adapter: "+e.getMessage());
            ErrorCode="CE01";
            DbManager.getInstance(this.context).insertCatchLog(TAG,ErrorCode,
                    e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this.context).ShowWaringDailog(ErrorCode);
        }
    }

    @Override
    public MyviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            // attachToRoot false lets RecyclerView attach the row itself, while parent supplies
            // its layout params.
            view = mlayoutInflater.inflate(R.layout.behaviour_row,parent,false);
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
            holder.setData(BehaviourList.get(position));
            // Each bind replaces the row's previous listener, so a recycled row never keeps the
            // listener of its old item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Reads the holder's adapter position at click time instead of the bound
                    // position, so the dialog matches the row's current item even after items
                    // above it move without a rebind.
                    ShowDailog(BehaviourList.get(holder.getAdapterPosition()).getBehaviourDetail());
                }
            });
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
            // A null list throws NullPointerException here, which is caught and turned into 0
            // rows.
            return BehaviourList.size();
        }catch (Exception e){
            Log.i(TAG, "getItemCount: "+e.getMessage());
            ErrorCode="CE04";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,
                    e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            return 0;
        }
    }
    public class MyviewHolder extends RecyclerView.ViewHolder{
        private TextView BehaviourDetail,Behaviour_Type_Name,BehaviourDate;
        private View ll;
        public MyviewHolder(View itemView) {
            super(itemView);
            try
            {
                BehaviourDetail = itemView.findViewById(R.id.std_b_detail);
                Behaviour_Type_Name = itemView.findViewById(R.id.std_b_type_name);
                BehaviourDate = itemView.findViewById(R.id.std_b_date);


            }catch (Exception e){
                Log.i(TAG, "MyviewHolder: "+e.getMessage());
                ErrorCode="CE05";
                DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,
                        e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(context).ShowWaringDailog(ErrorCode);}
        }
        private void setData(Behaviour behaviour){
            try {
                // Each run of carriage returns and line feeds collapses to one space, so a detail
                // of "a\r\n\r\nb" shows as "a b" in the row. The dialog still receives the
                // original text with its line breaks.
                String message = behaviour.getBehaviourDetail().replaceAll("[\r\n]+", " ");
                BehaviourDetail.setText(message);
                // Joined as "type : name"; string concatenation prints "null" for a missing part
                // instead of failing.
                Behaviour_Type_Name.setText(behaviour.getBehaviourType()+" : "+behaviour.getBehaviourName());
                BehaviourDate.setText(behaviour.getBehaviourDate());
            }catch (Exception e){
                Log.i(TAG, "setData:  "+e.getMessage());
                ErrorCode="CE06";
                DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,
                        e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(context).ShowWaringDailog(ErrorCode);}
        }
    }




    /**
     * Inflates expand_dailog, sets its message, chooses the logo, wires the close button, then
     * builds and shows the dialog at full width.
     */
    private void ShowDailog(String mess){
        try {
            String local = getLocal();
            View v = LayoutInflater.from(context).inflate(R.layout.expand_dailog,null);
            TextView message = v.findViewById(R.id.mess);
            message.setText(mess);
            ImageView logo = v.findViewById(R.id.Logo);
            // Only the exact value "en" selects the English logo; "ar", which is getLocal's
            // default, and any other value use tool_log_bar.
            if(local.equals("en"))

                logo.setImageResource(R.drawable.myschool_logo_en);
            else
                logo.setImageResource(R.drawable.tool_log_bar);
            TextView btnclose = v.findViewById(R.id.yes_btn);
            btnclose.setText(R.string.close);


            btnclose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(v);
            // Assigned before show, so the close listener finds this dialog in the field by the
            // time any click can happen.
            alertDialog = builder.create();

            alertDialog.show();

            // Applied after show(), once the dialog's window exists, so the dialog spans the
            // screen width and wraps its content height instead of keeping the default dialog
            // width.
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }catch (Exception e){
            Log.i(TAG, "ShowDailog:  "+e.getMessage());
            ErrorCode="CE07";
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,
                    e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
        }


    }
    /**
     * Reads the "My_Lang" key from the private "Language" preferences; if it was never stored,
     * "ar" is returned.
     */
    private String getLocal(){
        SharedPreferences preferences = context.getSharedPreferences("Language",Context.MODE_PRIVATE);
        String lang= preferences.getString("My_Lang","ar");
        return lang;
    }
}
