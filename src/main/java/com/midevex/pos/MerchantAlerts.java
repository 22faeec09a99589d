/*
 * Checks a shop's online orders in the background and turns the results into local notifications.
 * schedule registers a persisted periodic job for a signed-in user who has a business. Each run of
 * onStartJob fetches the online orders and passes them to inspect. inspect compares order ids with
 * those already announced, stored in shared preferences per user, business and API address, and
 * posts a notice for fresh ones. reconnected and synced post connection notices on a second
 * channel. Every notice passes through post, which checks again that the signed-in account still
 * matches and that notifications are allowed.
 */
package com.midevex.pos;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/** Periodic job that checks a shop's online orders and posts local notices. */
public final class MerchantAlerts extends JobService {
    private static final String ORDERS = "greenz_online_orders", CONNECTION = "greenz_connection";
    /**
     * JOB names the single scheduled job, so a later schedule call replaces it. The two notice ids
     * let an order notice and a connection notice show side by side, while a repost with the same
     * id replaces the earlier one.
     */
    private static final int JOB = 4303, ORDER_NOTICE = 4304, NETWORK_NOTICE = 4305;

    private static boolean same(Context c, User actor) {
        User current = ApiClient.getInstance(c).getSessionStore().getUser();
        // Fails when either user is null; business ids are compared null-safely, so two users with
        // no business still match.
        return current != null && actor != null && current.getId().equals(actor.getId())
                && Objects.equals(current.getBusinessId(), actor.getBusinessId());
    }

    /**
     * Preferences key that keeps the announced-order sets apart per user, business and API base
     * address.
     */
    private static String scope(User user) { return user.getId() + ":" + user.getBusinessId() + ":https://shop-portal.example/api/"; }

    /** Android controls the real recurrence: a fifteen-minute period with a five-minute flex window. */
    static void schedule(Context c) {
        User user = ApiClient.getInstance(c).getSessionStore().getUser();
        // Only accounts with a business id get the job; customers leave nothing scheduled.
        if (user == null || user.getBusinessId() == null) return;
        JobScheduler jobs = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobs != null) jobs.schedule(new JobInfo.Builder(JOB, new ComponentName(c, MerchantAlerts.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                .setPeriodic(15 * 60_000L, 5 * 60_000L).build());
    }

    static boolean permitted(Context c) {
        // Below Android 13 posting needs no runtime permission, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    static void channels(Context c) {
        // Channels exist only from Android 8; creating an existing channel again keeps the user's
        // settings for it, so calling this before every post is harmless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager n = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (n != null) {
            n.createNotificationChannel(new NotificationChannel(ORDERS, "Online shop orders", NotificationManager.IMPORTANCE_HIGH));
            n.createNotificationChannel(new NotificationChannel(CONNECTION, "Connection and saved-bill sync", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** Remembers the order ids already announced so only fresh orders raise a notice. */
    static int inspect(Context c, JsonArray orders, User actor) {
        // Reports 0 pending when the session changed since the fetch began, so a late response
        // never writes into the new account's seen set.
        if (!same(c, actor)) return 0;
        // Copied into a new HashSet because the set returned by getStringSet must not be modified.
        Set<String> seen = new HashSet<>(c.getSharedPreferences("merchant_alerts", Context.MODE_PRIVATE)
                .getStringSet(scope(actor), new HashSet<>()));
        IncomingOrderState state = IncomingOrderState.read(orders, seen);
        // The new id set is saved when nothing is fresh or when the notice was posted. If posting
        // fails it stays unsaved, so the same orders count as fresh on the next run. For example,
        // 2 fresh orders while notifications are blocked are announced on a later run.
        if (state.fresh == 0 || post(c, actor, ORDERS, ORDER_NOTICE, "New online order",
                state.fresh + " order(s) waiting. Open Online Orders to verify payment and prepare pickup.", true))
            c.getSharedPreferences("merchant_alerts", Context.MODE_PRIVATE).edit().putStringSet(scope(actor), state.ids).apply();
        // Returns the pending count from IncomingOrderState, not the fresh count.
        return state.pending;
    }

    static void reconnected(Context c, User actor) {
        if (same(c, actor)) post(c, actor, CONNECTION, NETWORK_NOTICE, "Back online",
                "Checking live stock, online orders and saved bills…", false);
    }

    static void synced(Context c, int count) {
        User actor = ApiClient.getInstance(c).getSessionStore().getUser();
        // A count of zero or less posts nothing.
        if (actor != null && count > 0) post(c, actor, CONNECTION, NETWORK_NOTICE, "Saved bills synced",
                count + " saved bill(s) confirmed by the server.", false);
    }

    /** The account and permission are checked at delivery time. */
    private static boolean post(Context c, User actor, String channel, int id, String title,
                                String body, boolean orders) {
        if (!same(c, actor) || !permitted(c)) return false;
        channels(c);
        NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        // A tap opens PosActivity. The extras tell it whether to open online orders and which
        // account the notice was for; single-top plus clear-top reuses a running PosActivity
        // instead of stacking another.
        Intent intent = new Intent(c, PosActivity.class)
                .putExtra("open_online_orders", orders).putExtra("account_id", actor.getId())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code equals the notice id, so each notice type keeps its own PendingIntent,
        // and UPDATE_CURRENT refreshes its extras.
        PendingIntent tap = PendingIntent.getActivity(c, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(c, channel)
                .setSmallIcon(R.drawable.ic_shop_front).setContentTitle(title).setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body)).setContentIntent(tap)
                .setAutoCancel(true).setOnlyAlertOnce(!orders).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(orders ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT).build();
        // notify can still throw SecurityException if the permission is revoked after the check;
        // that counts as not posted.
        try { manager.notify(id, notification); return true; }
        catch (SecurityException denied) { return false; }
    }

    @Override public boolean onStartJob(JobParameters params) {
        ApiClient api = ApiClient.getInstance(this);
        User actor = api.getSessionStore().getUser();
        // Returning false tells the system that no work is running for this call.
        if (actor == null || actor.getBusinessId() == null) return false;
        api.businessRequest("GET", "online-orders", null, new ApiCallback<JsonElement>() {
            @Override public void onSuccess(JsonElement data) {
                inspect(MerchantAlerts.this, data.getAsJsonArray(), actor);
                jobFinished(params, false);
            }

            @Override public void onError(ApiException error) {
                // Asks for a retry with backoff only on network failures or status 500 and above;
                // other errors end this run, and the periodic schedule still continues.
                jobFinished(params, error.isNetworkError() || error.getStatusCode() >= 500);
            }
        });
        // Returning true keeps the job alive until one of the callbacks calls jobFinished.
        return true;
    }

    /**
     * Asks the system to reschedule when it stops the job early.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
