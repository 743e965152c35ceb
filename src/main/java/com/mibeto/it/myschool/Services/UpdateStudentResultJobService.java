/*
 * Job entry point that reads message extras from the job's bundle and runs the student-results
 * update in an UpdateStudentResultJobServiceExecuter, reporting the job finished when that task
 * posts its result.
 */
package com.mibeto.it.myschool.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.UpdateStudentResultJobServiceExecuter;

public class UpdateStudentResultJobService extends JobService {
    static final String TAG = "UpdateStudentResultJobService";
    static String ErrorCode = "CE00";
    private UpdateStudentResultJobServiceExecuter updateStudentResultJobServiceExecuter;

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        try {
            final String MessageType = jobParameters.getExtras().getString("MessageType");
            final String org_ID =  jobParameters .getExtras().getString("org_ID") ;
            final String SubClassID =  jobParameters .getExtras().getString("SubClassID") ;
            final String StudentID =  jobParameters .getExtras().getString("StudentID") ;
            final String MessageID =  jobParameters .getExtras().getString("MessageID") ;

            Log.i("StdResults","UpdateStudentResultJobService onStartJob");


            updateStudentResultJobServiceExecuter =new UpdateStudentResultJobServiceExecuter(UpdateStudentResultJobService.this,MessageType,org_ID,SubClassID,StudentID,MessageID) {

                @Override
                protected void onPostExecute(String success) {

                    // With wantsReschedule false, the job ends and is not scheduled again once the
                    // executer's onPostExecute runs.
                    jobFinished(jobParameters, false);

                }
            };

            updateStudentResultJobServiceExecuter.execute();
         // Returning true tells the scheduler that work continues after this method returns, and
         // the job stays active until jobFinished is called.
         return true;
        } catch (Exception e) {
            Log.i(TAG, "onStartJob: " + e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());

        }

        // Reached only after an exception; false marks the job as finished with no pending work.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // False means a job stopped by the system before it finishes is not rescheduled.
        return false;
    }
}
