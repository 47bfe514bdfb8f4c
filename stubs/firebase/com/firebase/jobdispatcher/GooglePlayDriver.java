// Stand-in for Google's Firebase JobDispatcher library, which is not served here: instead of
// Google Play services it runs a job at once by starting its JobService with the job's tag.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver implements Driver {

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public int schedule(Job job) {
        Intent intent = new Intent(context, job.getService());
        intent.putExtra(JobService.EXTRA_TAG, job.getTag());
        context.startService(intent);
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }
}
