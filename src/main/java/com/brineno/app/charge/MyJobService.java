/*
 * Job started by the push-message service. It only logs, and returning false from both callbacks
 * tells the dispatcher the work is finished and need not be retried.
 */
package com.brineno.app.charge;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters job) {
        Log.i("LOG","Performing long running task in scheduled job");
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        Log.i("LOG", "on stop job");
        return false;
    }

}
