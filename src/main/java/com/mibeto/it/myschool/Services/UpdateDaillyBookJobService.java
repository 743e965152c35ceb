/*
 * Runs a daily-book update job that the system job scheduler hands in. onStartJob reads seven
 * extras, including the operation and the class, sub class and student IDs. It passes them to an
 * UpdateDaillyBookJobServiceExecuter task and reports the job finished from that task's
 * onPostExecute. The executer field is shared with onStopJob, which cancels the task. Caught
 * failures are logged to the DbManager catch log with the static ErrorCode.
 */
package com.mibeto.it.myschool.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.UpdateDaillyBookJobServiceExecuter;

public class UpdateDaillyBookJobService extends JobService {




    static final String TAG =  "UpdateDailyBookJobService";
    /**
     * Static and shared by all instances; each catch block sets its own code before logging.
     */
    static String ErrorCode = "CE00";

    private UpdateDaillyBookJobServiceExecuter updateDaillyBookJobServiceExecuter;

    @Override
    public boolean onStartJob(final JobParameters jobParameters)
    {

        try
        {
            String OrgID = jobParameters.getExtras().getString("org_ID");
            String ClassID = jobParameters.getExtras().getString("ClassID");
            String SubClassID = jobParameters.getExtras().getString("SubClassID");
            String StdID = jobParameters.getExtras().getString("StudentID");
            String MessageType = jobParameters.getExtras().getString("MessageType");
            String MessageID = jobParameters.getExtras().getString("MessageID");
            String operation = jobParameters.getExtras().getString("operation");

            // The constructor takes its arguments in a different order from the extras above, so
            // ClassID goes last.
            updateDaillyBookJobServiceExecuter = new UpdateDaillyBookJobServiceExecuter(this,MessageType,OrgID,SubClassID,StdID,MessageID,operation,ClassID) {
                @Override
                protected void onPostExecute(String s) {

                    // Reports completion without a reschedule once the task has finished its
                    // background work.
                    jobFinished(jobParameters,false);
                }
            };

            updateDaillyBookJobServiceExecuter.execute();
        }catch (Exception ex)
        {
            Log.i(TAG, "onStartJob: "+ex.getMessage());
            ErrorCode = "CE01";

            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());
            // False means no work is pending; the job ends here without a later onStopJob.
            return false;
        }
        // True keeps the job running until jobFinished is called from the task callback.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {

        try
        {
            updateDaillyBookJobServiceExecuter.cancel(true);
        }catch (Exception ex)
        {
            Log.i(TAG, "onStopJob: "+ex.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,ex.getMessage()+" Line : "+ex.getStackTrace()[0].getLineNumber());
        }
        // False asks the scheduler not to reschedule the stopped job.
        return false;
    }

}
