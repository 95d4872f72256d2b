/*
 * Runs periodic report jobs off the main thread. onStartJob hands the work to an AsyncTask, which
 * maps the scheduler job id through JobIdManager.getObjectId to choose a report, reports
 * completion to the scheduler and then schedules the same kind of job again through reschedule.
 */
package com.velnenor.home.statistics;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.home.JobIdManager;

/**
 * JobService for ReportJobs. 
 */
public class ReportJobService extends JobService {

    @Override
    @SuppressLint("StaticFieldLeak")
    public boolean onStartJob(final JobParameters params) {
        // The report runs on AsyncTask's thread pool so that onStartJob, which the scheduler calls
        // on the main thread, can return at once.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params2) {
                // IDD report || GA report
                Context context = getApplicationContext();
                // Only object ids 1 and 3 send a report. Any other id sends nothing, but the job
                // is still finished and passed to reschedule.
                int jobId = JobIdManager.getObjectId(params.getJobId());
                switch (jobId) {
                    case 1:
                        IddPeriodicTracking.iddSettingsReport(context);
                        break;
                    case 3:
                        GaTracking.analyticsReportGA(context);
                        break;
                }
                // False asks the scheduler for no retry, because the next run is scheduled
                // explicitly just below.
                jobFinished(params, false);

                reschedule(params.getJobId());
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // True tells the scheduler that the job keeps running until jobFinished is called from the
        // background task.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // True asks the scheduler to run the job again if it is stopped early.
        return true;
    }

    /**
     * Uses the same object-id mapping as onStartJob. Id 1 is scheduled again with its original job
     * id, id 3 leaves the id to GaTracking, and any other id is not rescheduled.
     */
    private void reschedule(int originalJobId) {
        int originalJobType = JobIdManager.getObjectId(originalJobId);
        Context context = getApplicationContext();
        switch(originalJobType) {
            case 1:
                IddPeriodicTracking.scheduleJob(context, originalJobId);
                break;
            case 3:
                GaTracking.scheduleJob(context);
                break;
        }
    }
}
