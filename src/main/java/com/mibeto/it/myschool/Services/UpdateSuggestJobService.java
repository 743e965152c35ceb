/*
 * JobScheduler entry point that reads MessageType, org_ID, StudentID and MessageID from the job
 * extras and runs an UpdateSuggestJobServiceExecuter with them. When that task's onPostExecute
 * runs, the job is reported finished without a reschedule. The task field links onStartJob to
 * onStopJob, which cancels the same task.
 */
package com.mibeto.it.myschool.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.UpdateSuggestJobServiceExecuter;

public class UpdateSuggestJobService extends JobService {

    static String ErrorCode = "CE00";
    static final String TAG = "UpdateSuggestJobService";
    private UpdateSuggestJobServiceExecuter updateSuggestJobServiceExecuter;
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        try {

            // Missing extras come back as null and are passed to the task as they are.
            String messageType = jobParameters.getExtras().getString("MessageType");
            String orgId = jobParameters.getExtras().getString("org_ID");
            String studentId = jobParameters.getExtras().getString("StudentID");
            String messageId = jobParameters.getExtras().getString("MessageID");


            updateSuggestJobServiceExecuter = new UpdateSuggestJobServiceExecuter(UpdateSuggestJobService.this, messageType, orgId, studentId, messageId) {

                @Override
                protected void onPostExecute(String s) {
                    jobFinished(jobParameters, false);

                }
            };

            updateSuggestJobServiceExecuter.execute();

        }catch (Exception ex){
            Log.i(TAG, "onStartJob: " + ex.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                    ex.getStackTrace()[0].getLineNumber());
            // Returning false on a setup failure tells the system the job is already done.
            return false;
        }
        // Returning true tells the system the work continues asynchronously until jobFinished is
        // called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        try {

            // If onStartJob failed before the task was assigned, the field is null and the
            // exception lands in the catch below.
            updateSuggestJobServiceExecuter.cancel(true);

        }catch (Exception ex){
            Log.i(TAG, "onStopJob: " + ex.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " +
                    ex.getStackTrace()[0].getLineNumber());
        }
        // Returning false tells the system not to reschedule after a stop.
        return false;
    }

}
