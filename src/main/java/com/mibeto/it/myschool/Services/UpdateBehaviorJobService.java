/*
 * Runs a behaviour-update job that the system job scheduler hands in. onStartJob reads the message
 * identifiers from the job extras and passes them to an UpdateBehaviorJobServiceExecuter task.
 * That task's completion callback ends the job. The executer is kept in a field so that onStopJob
 * can cancel it. Failures are written to the DbManager catch log under the static ErrorCode.
 */
package com.mibeto.it.myschool.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.UpdateBehaviorJobServiceExecuter;

public class UpdateBehaviorJobService extends JobService
{
    static final String TAG =  "UpdateBehaviorJobService";
    /**
     * The field is static, so every instance shares it. Each catch block overwrites it with its
     * own code just before writing the catch-log entry.
     */
    static String ErrorCode = "CE00";

    private UpdateBehaviorJobServiceExecuter updateBehaviorJobServiceExecuter;

    @Override
    public boolean onStartJob(final JobParameters jobParameters)
    {

        try
        {
            String MessageType = jobParameters.getExtras().getString("MessageType");
            String OrgID = jobParameters.getExtras().getString("org_ID");
            String SubClassID = jobParameters.getExtras().getString("SubClassID");
            String StdID = jobParameters.getExtras().getString("StudentID");
            String MessageID = jobParameters.getExtras().getString("MessageID");

            // Overriding onPostExecute ties the end of the job to the end of the task. jobFinished
            // with false tells the scheduler not to reschedule.
            updateBehaviorJobServiceExecuter = new UpdateBehaviorJobServiceExecuter(this,MessageType,OrgID,SubClassID,StdID,MessageID) {
                @Override
                protected void onPostExecute(String s) {
                    jobFinished(jobParameters,false);
                }
            };

            updateBehaviorJobServiceExecuter.execute();
        }catch (Exception ex)
        {
            Log.i(TAG, "onStartJob: "+ex.getMessage());
            ErrorCode = "CE01";

            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());
            // Returning false reports that no work is pending, so the job ends at once.
            return false;

        }
        // Returning true keeps the job active until jobFinished is called from onPostExecute.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {

        try
        {
            updateBehaviorJobServiceExecuter.cancel(true);
        }catch (Exception ex)
        {
            Log.i(TAG, "onStopJob: "+ex.getMessage());
            ErrorCode = "CE02";

            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());
        }
        // Returning false asks the scheduler not to reschedule the stopped job.
        return false;
    }

}
