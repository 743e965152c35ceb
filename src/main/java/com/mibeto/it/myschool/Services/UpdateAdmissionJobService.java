/*
 * Runs one scheduled admission-update job on a background task rather than on the main thread.
 * onStartJob copies six string extras from the job bundle into an
 * UpdateStudentAdmissionJobServiceExecuter and starts it. It returns true, so the job stays open
 * until the task's onPostExecute calls jobFinished. If setup throws, the error is logged as CE01
 * and false is returned, so the job ends at once. onStopJob cancels the task held in the shared
 * field.
 */
package com.mibeto.it.myschool.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.UpdateStudentAdmissionJobServiceExecuter;

public class UpdateAdmissionJobService extends JobService {
    static final String TAG = "UpdateAdmissionJobService";

    /**
     * Static, so it is shared by every instance; each catch overwrites it with its own code just
     * before writing the log row.
     */
    static String ErrorCode = "CE00";
    private UpdateStudentAdmissionJobServiceExecuter updateStudentAdmissionJobServiceExecuter;
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        try {
            String messageType = jobParameters.getExtras().getString("MessageType");
            String org_id = jobParameters.getExtras().getString("org_ID");
            String subClass_ID = jobParameters.getExtras().getString("SubClassID");
            String student_ID = jobParameters.getExtras().getString("StudentID");
            String messageID = jobParameters.getExtras().getString("MessageID");
            String ended = jobParameters.getExtras().getString("Ended");

            // The anonymous subclass only overrides onPostExecute, and it ignores the task's
            // result string.
            updateStudentAdmissionJobServiceExecuter = new UpdateStudentAdmissionJobServiceExecuter(this, messageType, org_id, subClass_ID, student_ID, messageID,ended) {
                @Override
                protected void onPostExecute(String s) {
                    // Passing false means the finished job is never rescheduled, whatever the
                    // task's outcome.
                    jobFinished(jobParameters, false);
                }
            };
            updateStudentAdmissionJobServiceExecuter.execute();


            // True tells the system that the work goes on in another thread and the job is not
            // done yet.
            return true;


        }catch (Exception e){
            Log.i(TAG, "onStartJob: "+e.getMessage());
            ErrorCode="CE01";
            DbManager mDatabase = DbManager.getInstance(getBaseContext());
            // The logged text ends with the line number of the top stack frame, so each row points
            // at where the exception was thrown.
            mDatabase.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask skips
            // onPostExecute, so jobFinished is not called afterward.
            updateStudentAdmissionJobServiceExecuter.cancel(true);

        }catch (Exception e){
            Log.i(TAG, "onStopJob: "+e.getMessage());
            ErrorCode="CE02";
            DbManager mDatabase = DbManager.getInstance(getBaseContext());
            mDatabase.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
        }
        // False asks the system not to retry the stopped job.
        return false;
    }
}
