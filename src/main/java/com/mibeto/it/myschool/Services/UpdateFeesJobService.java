/*
 * Runs a fee update as a JobScheduler job. onStartJob reads five string extras from the job
 * parameters, passes them to an UpdateFeesJobServiceExecuter subclass and starts it, and that
 * subclass's onPostExecute reports completion. The executer is kept in a field so onStopJob can
 * cancel it. Failures in either callback are logged and stored in the catch log with a code and
 * the first stack frame's line number.
 */
package com.mibeto.it.myschool.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.UpdateFeesJobServiceExecuter;

public class UpdateFeesJobService extends JobService {


    static final String TAG = "UpdateFeesJobService";
    private UpdateFeesJobServiceExecuter updateFeesJobServiceExecuter;
    static String ErrorCode = "CE00";


    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        try {
            String MessageType = jobParameters.getExtras().getString("MessageType");
            String org_ID = jobParameters.getExtras().getString("org_ID");
            String SubClassID = jobParameters.getExtras().getString("SubClassID");
            String StudentID = jobParameters.getExtras().getString("StudentID");
            String messageID = jobParameters.getExtras().getString("MessageID");

            updateFeesJobServiceExecuter = new UpdateFeesJobServiceExecuter(this, MessageType, org_ID, SubClassID, StudentID, messageID) {
                @Override
                protected void onPostExecute(String s) {

                    // Passing false asks the scheduler not to reschedule; the job ends here, only
                    // after the executer has posted its result.
                    jobFinished(jobParameters, false);
                }

            };
            updateFeesJobServiceExecuter.execute();
            // True tells the scheduler the work continues asynchronously and will end with
            // jobFinished.
            return true;
        } catch (Exception ex) {
            Log.i(TAG, "onStartJob: " + ex.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        try {
            updateFeesJobServiceExecuter.cancel(true);
            return false;
        } catch (Exception ex) {
            Log.i(TAG, "onStopJob: " + ex.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            return false;
        }
    }
}
