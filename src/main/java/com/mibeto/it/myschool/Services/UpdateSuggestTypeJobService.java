/*
 * Runs the suggestion-type update as a scheduled job. It reads the message type, org, student and
 * message IDs from the job extras and starts an UpdateSuggestTypeJobServiceExecuter task with
 * them. Returning true from onStartJob keeps the job alive until the task's onPostExecute calls
 * jobFinished. If the system stops the job first, onStopJob cancels the task.
 */
package com.mibeto.it.myschool.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.UpdateSuggestTypeJobServiceExecuter;

public class UpdateSuggestTypeJobService extends JobService {

    static final String TAG = "UpdateSuggestTypeJobService";
    static String ErrorCode = "CE00";

    /**
     * The task is held in a field so that onStopJob can cancel the same task that onStartJob
     * started.
     */
    private UpdateSuggestTypeJobServiceExecuter updateSuggestTypeJobServiceExecuter;
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        try {
            String MessageType = jobParameters.getExtras().getString("MessageType");
            String org_ID = jobParameters.getExtras().getString("org_ID");
            String StudentID = jobParameters.getExtras().getString("StudentID");
            String MessageID = jobParameters.getExtras().getString("MessageID");
            updateSuggestTypeJobServiceExecuter = new UpdateSuggestTypeJobServiceExecuter(this, MessageType, org_ID, StudentID, MessageID) {
                @Override
                protected void onPostExecute(String s) {
                    // Passing false tells the scheduler the work is done and should not be
                    // rescheduled.
                    jobFinished(jobParameters, false);
                }
            };
            updateSuggestTypeJobServiceExecuter.execute();
        }catch (Exception ex){
            Log.i(TAG, "onStartJob: "+ ex.getMessage());
            ErrorCode = "CE06";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            // Returning false reports that no work is running, so the system will not call
            // onStopJob for this start.
            return false;

        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        try {
            // Once cancelled, the AsyncTask runs onCancelled instead of onPostExecute, so
            // jobFinished is not called on this path.
            updateSuggestTypeJobServiceExecuter.cancel(true);
        }catch (Exception ex){
            Log.i(TAG, "onStopJob: "+ ex.getMessage());
            ErrorCode = "CE06";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());

        }
        // Returning false asks the scheduler not to reschedule the stopped job.
        return false;
    }
}
