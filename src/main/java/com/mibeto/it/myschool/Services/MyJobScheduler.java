/*
 * Runs MyJobServiceExecuter as an AsyncTask and reports the job finished from that task's
 * onPostExecute. The job stays active in between because onStartJob returns true. onStopJob
 * cancels the task and returns false, so the job is not rescheduled.
 */
package com.mibeto.it.myschool.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.MyJobServiceExecuter;

/**
 * Job 102 (MainActivity) and 10200 (a new push token): sends the token and the last-login date.
 */
public class MyJobScheduler extends JobService {
    private MyJobServiceExecuter myJobServiceExecuter;
    static String ErrorCode = "CE00";
    static final String TAG = "MyJobScheduler";

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        try {
            myJobServiceExecuter = new MyJobServiceExecuter(this) {
                @Override
                protected void onPostExecute(String s) {
                    // false tells the scheduler not to reschedule the job.
                    jobFinished(jobParameters, false);
                }
            };
            myJobServiceExecuter.execute();
            // true keeps the job running until jobFinished is called from onPostExecute.
            return true;
        } catch (Exception e) {
            Log.i(TAG, "onStartJob: " + e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            // false ends the job at once, since no task was started.
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            // If onStartJob threw before the field was set, this call throws and the catch below
            // records it as CE02.
            myJobServiceExecuter.cancel(true);
            return false;
        } catch (Exception e) {
            Log.i(TAG, "onStopJob: " + e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            return false;
        }
    }
}
