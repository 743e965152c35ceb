/*
 * Runs a student registration update as a JobScheduler job in the same way as the fee job.
 * onStartJob copies the MessageType, org_ID, SubClassID, StudentID and MessageID extras into an
 * UpdateStudentRegisterationJobServiceExecuter subclass and executes it, and completion is
 * reported from its onPostExecute. onStopJob cancels that same executer through the field.
 * Exceptions are logged under TAG and recorded via DbManager.insertCatchLog with a code and a line
 * number.
 */
package com.mibeto.it.myschool.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.UpdateStudentRegisterationJobServiceExecuter;

public class UpdateRegisterationJobService extends JobService {


    static final String TAG = "UpdateRegistrationJobService";
    private UpdateStudentRegisterationJobServiceExecuter updateStudentRegisterationJobServiceExecuter;
    /**
     * Static, so every instance overwrites the same value; CE01 marks an onStartJob failure and
     * CE02 an onStopJob failure.
     */
    static String ErrorCode = "CE00";

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        try {
            String MessageType = jobParameters.getExtras().getString("MessageType");
            String org_ID = jobParameters.getExtras().getString("org_ID");
            String SubClassID = jobParameters.getExtras().getString("SubClassID");
            String StudentID = jobParameters.getExtras().getString("StudentID");
            String messageID = jobParameters.getExtras().getString("MessageID");

            updateStudentRegisterationJobServiceExecuter = new UpdateStudentRegisterationJobServiceExecuter(this, MessageType, org_ID, SubClassID, StudentID, messageID) {
                @Override
                protected void onPostExecute(String s) {
                    jobFinished(jobParameters, false);
                }
            };
            updateStudentRegisterationJobServiceExecuter.execute();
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
            // Stops the running executer, then returns false so the stopped job is not
            // rescheduled; if onStartJob threw before assigning the field, this call throws and is
            // logged as CE02.
            updateStudentRegisterationJobServiceExecuter.cancel(true);
            return false;
        } catch (Exception ex) {
            Log.i(TAG, "onStopJob: " + ex.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            return false;
        }
    }
}
