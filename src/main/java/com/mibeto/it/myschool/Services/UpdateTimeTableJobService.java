/*
 * Runs the timetable update as a scheduled job. It copies the message type, org, sub-class,
 * student and message IDs from the job extras into an UpdateTimeTableJobServiceExecuter task and
 * starts it. onStartJob returns true so the job stays active while the task runs, and the task's
 * onPostExecute ends the job with jobFinished. If the system stops the job early, onStopJob
 * cancels that task.
 */
package com.mibeto.it.myschool.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.UpdateTimeTableJobServiceExecuter;

public class UpdateTimeTableJobService extends JobService {

    static final String TAG = "UpdateTimeTableJobService";
    static String ErrorCode = "CE00";

    /**
     * The field lets onStopJob reach the task created in onStartJob. It stays null if onStartJob
     * threw before the assignment.
     */
    private UpdateTimeTableJobServiceExecuter updateTimeTableJobServiceExecuter;
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        try {
            String MessageType = jobParameters.getExtras().getString("MessageType");
            String org_ID = jobParameters.getExtras().getString("org_ID");
            // SubClassID is the extra this job reads beyond those the suggestion-type job uses; it
            // is passed to the task as the fourth argument.
            String SubClassID = jobParameters.getExtras().getString("SubClassID");
            String StudentID = jobParameters.getExtras().getString("StudentID");
            String MessageID = jobParameters.getExtras().getString("MessageID");
            updateTimeTableJobServiceExecuter = new UpdateTimeTableJobServiceExecuter(this,MessageType,org_ID,SubClassID,StudentID,MessageID) {
                @Override
                protected void onPostExecute(String s) {
                    // The job finishes only when the task completes, and false means it is not
                    // scheduled again.
                    jobFinished(jobParameters, false);
                }
            };
            updateTimeTableJobServiceExecuter.execute();
        }catch (Exception ex){
            Log.i(TAG, "onStartJob: "+ ex.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            // A start failure reports the job as not running, so onStopJob will not follow.
            return false;

        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        try {
            // cancel(true) may interrupt the running task, and onPostExecute will then not run.
            updateTimeTableJobServiceExecuter.cancel(true);
        }catch (Exception ex){
            Log.i(TAG, "onStopJob: "+ ex.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());

        }
        // The scheduler is asked not to retry the stopped job.
        return false;
    }
}
