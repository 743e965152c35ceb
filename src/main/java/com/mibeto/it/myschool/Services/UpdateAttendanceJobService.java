/*
 * Runs one attendance-update job on a background UpdateAttendanceJobServiceExecuter built from
 * five string extras. Returning true keeps the job open until the task's onPostExecute calls
 * jobFinished without rescheduling. A setup failure is logged as CE01 and returns false.
 */
package com.mibeto.it.myschool.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.UpdateAttendanceJobServiceExecuter;

public class UpdateAttendanceJobService extends JobService {
    static final String TAG = "UpdateAttendanceJobService";

    static String ErrorCode = "CE00";
    private UpdateAttendanceJobServiceExecuter updateAttendanceJobServiceExecuter;
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        try {
            String messageType = jobParameters.getExtras().getString("MessageType");
            String org_id = jobParameters.getExtras().getString("org_ID");
            String subClass_ID = jobParameters.getExtras().getString("SubClassID");
            String student_ID = jobParameters.getExtras().getString("StudentID");
            String messageID = jobParameters.getExtras().getString("MessageID");

            updateAttendanceJobServiceExecuter= new UpdateAttendanceJobServiceExecuter(this,messageType,org_id,subClass_ID,student_ID,messageID) {
                @Override
                protected void onPostExecute(String s) {
                    // False means a finished job is never rescheduled.
                    jobFinished(jobParameters, false);
                }
            };


            // The task starts before onStartJob returns true; if setup throws first, the catch
            // returns false instead.
            updateAttendanceJobServiceExecuter.execute();
        }catch (Exception e){
            Log.i(TAG, "onStartJob: "+e.getMessage());
            ErrorCode="CE01";
            DbManager mDatabase = DbManager.getInstance(getBaseContext());
            mDatabase.insertCatchLog(TAG,ErrorCode,e.getMessage()+" Line : "+e.getStackTrace()[0].getLineNumber());
            return false;
        }

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // The task is not cancelled here, so it keeps running. False asks the system not to
        // reschedule the stopped job.
        return false;
    }
}
