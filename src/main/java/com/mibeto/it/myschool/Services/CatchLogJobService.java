/*
 * Runs the catch-log work as a scheduled job. It starts a CatchLogJobServiceExecuter and reports
 * the job finished, without rescheduling, when the executer's onPostExecute runs. Returning true
 * from onStartJob keeps the job active until jobFinished is called. onStopJob cancels the executer
 * and returns false, so the stopped job is not retried.
 */
package com.mibeto.it.myschool.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.mibeto.it.myschool.CatchLogJobServiceExecuter;
import com.mibeto.it.myschool.DbManager;

public class CatchLogJobService extends JobService {
    private CatchLogJobServiceExecuter catchLogJobServiceExecuter;
    static String ErrorCode="CE00";
    static final String TAG="CatchLogJobService";
    DbManager dbManager;

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        try {
            // The anonymous subclass keeps jobParameters so that its completion callback can
            // release the job.
            catchLogJobServiceExecuter = new CatchLogJobServiceExecuter(this) {
                @Override
                protected void onPostExecute(String s) {
                    jobFinished(jobParameters, false);
                }
            };
            catchLogJobServiceExecuter.execute();
            return true;
        }catch (Exception e){
            Log.i(TAG, "onStartJob: "+e.getMessage());
            ErrorCode="CE01";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            // Returning false reports that no work is pending, so the job ends at once.
            return false;
        }

    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            catchLogJobServiceExecuter.cancel(true);
            return false;
        }catch (Exception e){
            Log.i(TAG, "onStopJob: "+e.getMessage());
            ErrorCode="CE02";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            return false;
        }
    }
}
