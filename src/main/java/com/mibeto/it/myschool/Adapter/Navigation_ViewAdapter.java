/*
 * Feeds a RecyclerView with navigation rows built from a list of label strings, each row pairing
 * its label with a fixed icon character chosen by position. The constructor keeps the list and
 * requires the context to implement NavComInterface. onCreateViewHolder inflates nav_row into a
 * RecyclerViewHolder, and onBindViewHolder fills it and wires a click that sends the row position
 * back through that interface. Every method catches its own exceptions, writes them to the Android
 * log and to DbManager with a code, and shows a warning dialog through AppConst.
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
import com.mibeto.it.myschool.NavComInterface;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;

import java.util.ArrayList;

public class Navigation_ViewAdapter extends RecyclerView.Adapter<Navigation_ViewAdapter.RecyclerViewHolder> {
    /**
     * The constructor replaces this empty list with the caller's list reference, not a copy, so
     * the row count and labels follow whatever that list holds when RecyclerView asks.
     */
    ArrayList<String> Items_List = new ArrayList<>();
    NavComInterface comInterface;
    Context context;
    View view;
    final static String TAG = "NavigationViewAdapter";
    /**
     * Static, so one value is shared by every adapter instance and by the holder class; each catch
     * block overwrites it before logging.
     */
    static String ErrorCode = "CE00";

    public Navigation_ViewAdapter(Context context, ArrayList<String> Items_List)
    {
        try {
            this.Items_List = Items_List;
            this.context = context;
            // The cast throws ClassCastException when the context does not implement
            // NavComInterface; the catch then records CE01 and comInterface stays null.
            comInterface = (NavComInterface) context;
        }catch (Exception e)
        {
            Log.i(TAG, "Navigation_ViewAdapter: "+e.getMessage());
            ErrorCode = "CE01";
            // The stored text is the exception message plus the line number of the top stack
            // frame, so the log points to where the exception was raised.
            DbManager.getInstance(context).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);

        }
    }
    @Override
    public Navigation_ViewAdapter.RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        try {
            // Inflating against parent with attachToRoot false gives the row its layout params
            // from the RecyclerView but leaves attaching it to the RecyclerView.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_row, parent, false);
            Navigation_ViewAdapter.RecyclerViewHolder holder = new Navigation_ViewAdapter.RecyclerViewHolder(view);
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
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        try {
            // The label and the icon are both taken by position, so the order of the list decides
            // which icon each label gets.
            holder.ItemName.setText(Items_List.get(position));
            // Positions 0 to 10 each set a fixed character, and 7 and 8 set the same one. A row at
            // position 11 or later sets no icon text, so a recycled holder keeps the character
            // from its previous bind.
            if(position==0)
            {
                holder.Item_Icon.setText("\uF2C1");
            }
            if(position==1)
            {
                holder.Item_Icon.setText("\uF007");
            }
            if(position==2)
            {
                holder.Item_Icon.setText("\uF3C5");
            }
            if(position==3)
            {
                holder.Item_Icon.setText("\uF4B9");
            }
            if(position==4)
            {
                holder.Item_Icon.setText("\uF5DA");
            }
            if(position==5)
            {
                holder.Item_Icon.setText("\uF023");
            }
            if(position==6)
            {
                holder.Item_Icon.setText("\uF362");
            }
            if(position==7)
            {
                holder.Item_Icon.setText("\uF05A");
            }
            if(position==8)
            {
                holder.Item_Icon.setText("\uF05A");
            }
            if(position==9)
            {
                holder.Item_Icon.setText("\uF1E0");
            }
            if(position==10)
            {
                holder.Item_Icon.setText("\uF2F5");
            }

            // The listener captures this bind's position, so a click reports the index the row had
            // when it was last bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    comInterface.ItemClick(position);
                }
            });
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
            // If the list is null, the NullPointerException is caught here, CE04 is logged and
            // RecyclerView sees zero rows.
            return Items_List.size();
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
     * Static nested class, so it can reach only the adapter's static TAG and ErrorCode, and it
     * takes the context for logging from the inflated view.
     */
    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {

        TextView ItemName;
        TextView Item_Icon;

        public RecyclerViewHolder(View view) {
            super(view);
            try
            {
                // Both TextViews are looked up once per inflated row, so binding only has to set
                // their text.
                ItemName = (TextView)view.findViewById(R.id.ItemName);
                Item_Icon = (TextView)view.findViewById(R.id.Item_Icon);

            }catch (Exception e)
            {
                Log.i(TAG, "RecyclerViewHolder: "+e.getMessage());
                ErrorCode = "CE03";
                DbManager.getInstance(view.getContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                AppConst.getInstance(view.getContext().getApplicationContext()).ShowWaringDailog(ErrorCode);
            }
        }
    }


}
