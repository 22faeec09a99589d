/*
 * Schedules and runs a background job that pushes locally held sales to the server whenever any
 * network is available, including after a reboot. The job asks the API client to sync and, from
 * the result, either lets the system retry with backoff or queues a fresh job.
 */
package com.midevex.pos;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Flushes retained bills when the OS reports network even if the app UI is closed. */
public final class OfflineSyncJob extends JobService {
    private static final int JOB = 4301;

    /**
     * A fixed job id means scheduling again replaces a pending instance instead of adding one;
     * retries back off exponentially from 30 seconds.
     */
    static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        scheduler.schedule(new JobInfo.Builder(JOB,
                new ComponentName(context, OfflineSyncJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true).setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build());
    }

    @Override public boolean onStartJob(JobParameters params) {
        ApiClient api = ApiClient.getInstance(this);
        User user = api.getSessionStore().getUser();
        // Without a signed-in user with a business there is nothing to sync, so false ends the job
        // at once.
        if (user == null || user.getBusinessId() == null) return false;
        api.syncOfflineSales(new ApiCallback<ApiClient.SyncResult>() {
            @Override public void onSuccess(ApiClient.SyncResult result) {
                MerchantAlerts.synced(OfflineSyncJob.this, result.synced);
                // Backoff retry only while sales remain and the device is still offline; if sales
                // remain but the server was reached, a new job is scheduled instead, and a
                // required sign-in stops both.
                jobFinished(params, result.pending > 0 && result.offline && !result.authRequired);
                if (result.pending > 0 && !result.offline && !result.authRequired) schedule(OfflineSyncJob.this);
            }

            @Override public void onError(ApiException error) {
                // Network failures and 5xx responses are retried; other errors end the job.
                jobFinished(params, error.isNetworkError() || error.getStatusCode() >= 500);
            }
        });
        // True keeps the job alive until a callback calls jobFinished.
        return true;
    }

    /**
     * Asks the system to reschedule if it stops the job mid-sync.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
