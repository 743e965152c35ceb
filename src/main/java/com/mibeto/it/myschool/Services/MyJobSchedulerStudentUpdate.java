/*
 * Builds a DownloadStudentDataJobServiceExecuter from the job's extras, runs it, and marks the job
 * finished from its onPostExecute, so the job stays active until the task's background work
 * returns. onStopJob cancels the task without asking for a reschedule. The extras are written
 * under the same keys by UpdateStudentAdmissionJobServiceExecuter, including the spelling
 * "GaurdianID".
 */
package com.mibeto.it.myschool.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.DownloadStudentDataJobServiceExecuter;

/**
 * Downloads all data of the student that the job's extras name (the job form of DownloadStudentData).
 */
public class MyJobSchedulerStudentUpdate extends JobService {
    private DownloadStudentDataJobServiceExecuter downloadStudentDataJobServiceExecuter;
    static String ErrorCode = "CE00";
    static final String TAG = "MyJobSchedulerStudentUpdate";

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        try {
            // PersistableBundle.getString returns null for a missing key, and that null is passed
            // to the task as it is.
            PersistableBundle extras = jobParameters.getExtras();
            downloadStudentDataJobServiceExecuter = new DownloadStudentDataJobServiceExecuter(this,
                    extras.getString("db_name"), extras.getString("org_ID"), extras.getString("reg_id"),
                    extras.getString("GaurdianID"), extras.getString("std_id"), extras.getString("SubClassID"),
                    extras.getString("GetModules")) {
                @Override
                protected void onPostExecute(String s) {
                    // false tells the scheduler not to run the job again.
                    jobFinished(jobParameters, false);
                }
            };
            downloadStudentDataJobServiceExecuter.execute();
            // true keeps the job active until jobFinished runs.
            return true;
        } catch (Exception e) {
            Log.i(TAG, "onStartJob: " + e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            // If onStartJob failed before the field was set, this throws and the catch below
            // records CE02.
            downloadStudentDataJobServiceExecuter.cancel(true);
            return false;
        } catch (Exception e) {
            Log.i(TAG, "onStopJob: " + e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            return false;
        }
    }
}
