/*
 * Runs an InsertSuggestJobServiceExecuter as a scheduled job. onStartJob reads four string extras
 * from the job parameters, passes them to the executer, and calls jobFinished without rescheduling
 * once the executer's onPostExecute runs. Returning true keeps the job active until then.
 * onStopJob cancels the executer and returns false, so the job is not retried.
 */
package com.mibeto.it.myschool.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.InsertSuggestJobServiceExecuter;

public class InsertSuggestJobService extends JobService {
    private InsertSuggestJobServiceExecuter insertSuggestJobServiceExecuter;
    static final String TAG="InsertSuggestJobService";
    static String ErrorCode="CE00";
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        try {
            // These keys must match the ones the scheduler put in the extras, including the case
            // of "org_ID". A missing key yields null, which is passed on to the executer
            // unchecked.
            String MessageType = jobParameters.getExtras().getString("MessageType");
            String org_id = jobParameters.getExtras().getString("org_ID");
            String StudentID = jobParameters.getExtras().getString("StudentID");
            String MessageID = jobParameters.getExtras().getString("MessageID");
            // The anonymous subclass keeps jobParameters so that its completion callback can
            // release this exact job.
            insertSuggestJobServiceExecuter = new InsertSuggestJobServiceExecuter(this, MessageType, org_id, StudentID, MessageID) {
                @Override
                protected void onPostExecute(String s) {
                    jobFinished(jobParameters, false);
                }
            };
            insertSuggestJobServiceExecuter.execute();
            return true;
        }catch (Exception e){
            Log.i(TAG, "onStartJob: "+e.getMessage());
            ErrorCode="CE01";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            // Returning false reports that no work is pending, so the scheduler ends the job
            // immediately.
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            // Cancelling with true allows the running task to be interrupted. The return value
            // asks the scheduler not to reschedule the job.
            insertSuggestJobServiceExecuter.cancel(true);
            return false;
        }catch (Exception e){
            Log.i(TAG, "onStopJob: "+e.getMessage());
            ErrorCode="CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            return false;
        }
    }
}
