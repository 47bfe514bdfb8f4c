// Stand-in for Google's Firebase JobDispatcher library, which is not served here: a Service
// that runs onStartJob when its driver starts it and stops once the job reports it is done.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String tag = intent == null ? null : intent.getStringExtra(EXTRA_TAG);
        boolean moreWork = onStartJob(new JobParameters() {
            @Override
            public String getTag() {
                return tag;
            }
        });
        if (!moreWork) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
