/*
 * Runs a scheduled job that reads five string extras (message type, organisation, sub-class,
 * student and message ids) and passes them to an UpdateTransportJobServiceExecuter. Its completion
 * override reports the job finished without a reschedule. Returning true tells the scheduler the
 * work continues after onStartJob returns, and onStopJob cancels the executer without asking for a
 * retry. Any missing extra arrives as null.
 */
package com.mibeto.it.myschool.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.UpdateTransportJobServiceExecuter;

public class UpdateTransportJobService extends JobService {
     static final String TAG="UpdateTransportJobService";
     static String ErrorCode="CE00";
     /**
      * Set on each start so that onStopJob can cancel the work in progress.
      */
     private UpdateTransportJobServiceExecuter updateTransportJobServiceExecuter;
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        try {
            String MessageType = jobParameters.getExtras().getString("MessageType");
            String org_id = jobParameters.getExtras().getString("org_ID");
            String subClassId = jobParameters.getExtras().getString("SubClassID");
            String StudentID = jobParameters.getExtras().getString("StudentID");
            String MessageID = jobParameters.getExtras().getString("MessageID");
            updateTransportJobServiceExecuter = new UpdateTransportJobServiceExecuter(this, MessageType, org_id, subClassId, StudentID, MessageID) {
                // Reports completion with no reschedule once the executer delivers its result.
                @Override
                protected void onPostExecute(String s) {
                    jobFinished(jobParameters, false);
                }
            };

            updateTransportJobServiceExecuter.execute();
            return true;
        }catch (Exception e){
            Log.i(TAG, "onStartJob: "+e.getMessage());
             ErrorCode="CE01";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            // Returning false tells the scheduler the job is already over, so it needs no later
            // jobFinished call.
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            // The field is null when onStartJob failed before assigning it, and the resulting
            // exception is logged as CE02.
            updateTransportJobServiceExecuter.cancel(true);
            return false;
        }catch (Exception e){
            Log.i(TAG, "onStopJob: "+e.getMessage());
             ErrorCode="CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            return false;
        }
    }

}
