/*
 * Binds AcademicPerformanceModel items to rows of custom_performance_row, one row per list entry,
 * each showing the subject name and the degree text. The adapter keeps the list reference it is
 * given, so item count and binding follow whatever that list holds whenever RecyclerView asks.
 */
package com.mibeto.it.myschool.ui.academic_performance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mibeto.it.myschool.R;

import java.util.List;

public class AcademicPerformanceAdapter extends RecyclerView.Adapter<AcademicPerformanceAdapter.PerformanceHolder> {

    private List<AcademicPerformanceModel> performanceModels;
    private Context context;
    static String ERROR_CODE = "EC00";
    static final String TAG = "AcademicPerformanceAdapter";

    public AcademicPerformanceAdapter(Context context, List<AcademicPerformanceModel> performanceModels) {
        this.context = context;
        this.performanceModels = performanceModels;
    }

    @NonNull
    @Override
    public PerformanceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
            // attachToRoot is false because RecyclerView attaches the row view itself.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_performance_row, parent, false);
        return new PerformanceHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PerformanceHolder holder, int position) {
        // position runs from 0 to getItemCount() minus 1, so it always indexes into the held list.
        AcademicPerformanceModel performanceModel = performanceModels.get(position);

        holder.SubjectName.setText(performanceModel.getSubjectName());
        holder.Degree.setText(performanceModel.getDegree());

    }

    @Override
    public int getItemCount() {
        return performanceModels.size();
    }

    /**
     * Looks up the two text views once per inflated row, so rebinding a recycled row needs no new
     * lookups.
     */
    public class PerformanceHolder extends RecyclerView.ViewHolder {
        private TextView SubjectName, Degree;

        public PerformanceHolder(@NonNull View itemView) {
            super(itemView);
            SubjectName = itemView.findViewById(R.id.subjectName);
            Degree = itemView.findViewById(R.id.degree);
        }
    }
}
