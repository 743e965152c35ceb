/*
 * Shows a list of complaint or suggestion records as rows, one per ComplaintModel. For each row it
 * builds a title from a category string resource and a type label, sets tick and reply icons from
 * the record's ids and reply flags, and sets its click handler. Tapping a row opens
 * ComplaintOperations with the record passed as a Parcelable extra. Any failure in a callback is
 * logged, and also stored through DbManager.insertCatchLog under a code first written into the
 * shared static ErrorCode.
 */
package com.mibeto.it.myschool.ui.complaint_suggestions;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;

import java.util.List;

public class ComplaintAdapter extends RecyclerView.Adapter<ComplaintAdapter.ComplaintHolder> {

    public static final int REQUEST_CODE_ADD_SUGGEST = 1;
    public static final int REQUEST_CODE_UPDATE_SUGGEST = 2;
    public static final int REQUEST_CODE_SHOW_SUGGEST = 3;

    static final String TAG = "ComplaintAdapter";
    /**
     * This field is static, so it is shared by every adapter instance and by ComplaintHolder. Each
     * catch block overwrites it just before logging, so it only reflects the most recent failure
     * anywhere in this class.
     */
    static String ErrorCode = "CE00";

    private Context context;
    /**
     * The list is kept by reference. If the caller changes it later, the caller must also call a
     * notify method before the rows will match.
     */
    private List<ComplaintModel> complaintModels;
    Handler handler;


    public ComplaintAdapter(Context context, List<ComplaintModel> complaintModels) {
        this.context = context;
        this.complaintModels = complaintModels;
        notifyDataSetChanged();
    }


    @NonNull
    @Override
    public ComplaintHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        try {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggest_item, parent, false);
            return new ComplaintHolder(view);
        } catch (Exception e) {
            Log.i(TAG, "onCreateViewHolder: " + e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            return null;
        }

    }

    @Override
    public void onBindViewHolder(@NonNull ComplaintHolder holder, int position) {
        try {
            // The position comes from RecyclerView. A list that has shrunk underneath the adapter
            // throws here, and that failure is logged with CE03 in the outer catch.
            ComplaintModel complaintModel = complaintModels.get(position);
            // For any type id outside 1 to 5 this stays empty, so the title ends in " : " with
            // nothing after it.
            String suggestType = "";
            if (complaintModel.getSuggestTypeId() == 1) {
                // academic
                suggestType = "(أكاديمي / مواد ومعلمين )";
            }
            if (complaintModel.getSuggestTypeId() == 2) {
                // educational / behavioural
                suggestType = "تربوي سلوكي";
            }
            if (complaintModel.getSuggestTypeId() == 3) {
                // environment
                suggestType = "البيئة المدرسية";
            }
            if (complaintModel.getSuggestTypeId() == 4) {
                // activities and events
                suggestType = "ألانشطة والفعاليات";
            }
            if (complaintModel.getSuggestTypeId() == 5) {
                // school transport
                suggestType = "الترحيل المدرسي ";
            }
            // Only categories 1 and 2 set the title. For any other category the title view is left
            // untouched, so it keeps whatever text it held before.
            if (complaintModel.getSuggestCat() == 1) {
                holder.suggestTitle.setText(context.getResources().getString(R.string.suggest_type1).toString() + " : "
                        + suggestType);
            }
            if (complaintModel.getSuggestCat() == 2) {
                holder.suggestTitle.setText(context.getResources().getString(R.string.suggest_type2).toString() + " : "
                        + suggestType);
            }

            // A suggestId above zero shows the double tick. A suggestId of zero or below shows the
            // single tick.
            if (complaintModel.getSuggestId() > 0) {
                holder.isReplyCheck.setImageResource(R.drawable.ic_baseline_done_all_24);
            } else {
                holder.isReplyCheck.setImageResource(R.drawable.ic_baseline_done_24);
            }
            // The date string and the server id are joined. For example, date D with suggestId 12
            // shows as "D (12)".
            holder.suggestDate.setText((complaintModel.getSuggestDate()) + " (" + complaintModel.getSuggestId() + ")");
            // The ellipsis is always appended, whatever the text length. A null text shows as
            // "null... ".
            holder.suggestText.setText(complaintModel.getSuggestText() + "... ");

            Log.i("Suggests", " ||     Suggests Text :  : " + complaintModel.getSuggestText());
            Log.i("Suggests", " ||    Reply View :  : " + complaintModel.getReplyView());
            // Replyed 1 with replyView 0 gets ic_baseline_comment. Every other case, including a
            // nonzero replyView, gets ic_baseline_comment_24.
            if (complaintModel.getReplyed() == 1) {
                if (complaintModel.getReplyView() == 0) {
                    holder.isReply.setImageResource(R.drawable.ic_baseline_comment);
                } else {
                    holder.isReply.setImageResource(R.drawable.ic_baseline_comment_24);
                }
            } else {
                holder.isReply.setImageResource(R.drawable.ic_baseline_comment_24);
            }
            // Visibility is decided separately from the icon choice above. Only replyed == 0 hides
            // the icon; any other value, such as 2, shows it.
            if (complaintModel.getReplyed() == 0) {
                holder.isReply.setVisibility(View.GONE);
            } else {
                // recycled holders may have been hidden by an earlier item
                holder.isReply.setVisibility(View.VISIBLE);
            }
            // A new listener is set on every bind. It captures this bind's complaintModel, so a
            // tap always opens the record most recently bound to this row.
            holder.layout_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(context, ComplaintOperations.class);
                        // The target screen receives four extras: true for the view-or-update
                        // flag, the whole model as a Parcelable, the local id under the key
                        // "suggestId" (not the server suggestId), and the subject id.
                        intent.putExtra("isViewOrUpdate", true);
                        intent.putExtra("suggest", complaintModel);
                        intent.putExtra("suggestId", complaintModel.getLocalSuggestId());
                        intent.putExtra("subjectId", complaintModel.getSubjectId());
                        // Android throws if a context that is not an Activity starts an activity
                        // without FLAG_ACTIVITY_NEW_TASK. That exception would be caught below and
                        // logged as CE02.
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Log.i(TAG, "onClick: " + e.getMessage());
                        ErrorCode = "CE02";
                        DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
                    }
                }
            });
        } catch (Exception e) {
            Log.i(TAG, "onBindViewHolder: " + e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
    }

    @Override
    public int getItemCount() {
        try {
            // A null list throws a NullPointerException here. It is caught, logged as CE04, and
            // the method then falls through to return 0.
            return complaintModels.size();
        } catch (Exception e) {
            Log.i(TAG, "getItemCount: " + e.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
        return 0;
    }

    /**
     * The holder is an inner, non-static class so that its catch block can reach the adapter's
     * context for DbManager logging.
     */
    public class ComplaintHolder extends RecyclerView.ViewHolder {

        private TextView suggestTitle;
        private TextView suggestDate;
        private TextView suggestText;
        private ImageView isReply;
        private ImageView isReplyCheck;
        private ConstraintLayout layout_root;

        public ComplaintHolder(@NonNull View itemView) {
            super(itemView);
            try {
                // findViewById returns null rather than throwing when an id is missing from
                // suggest_item. A missing view therefore fails later, inside onBindViewHolder's
                // catch, not here.
                suggestTitle = itemView.findViewById(R.id.suggestTitle);
                suggestDate = itemView.findViewById(R.id.suggestDate);
                suggestText = itemView.findViewById(R.id.suggestText);
                isReply = itemView.findViewById(R.id.isReply);
                isReplyCheck = itemView.findViewById(R.id.isReplyCheck);
                layout_root = itemView.findViewById(R.id.layout_root);
            } catch (Exception e) {
                Log.i(TAG, "ComplaintHolder: " + e.getMessage());
                ErrorCode = "CE04";
                DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            }

        }

    }

}
