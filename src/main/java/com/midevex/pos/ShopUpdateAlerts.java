/*
 * Polls the customer shop-updates endpoint for unread items and posts one notification summarising
 * those newer than a stored watermark. Opt-in, watermark and seen ids are kept per user in their
 * own preferences file. setEnabled schedules or cancels the job. schedule, refresh and onStartJob
 * each recheck role and opt-in before acting, and refresh and onStartJob also check notification
 * permission. inspect compares each item's created_at with the watermark and with the ids already
 * seen at that timestamp, posts the notice, and only then advances the watermark. onStartJob and
 * onStopJob share a generation counter so a response from a stopped run is dropped.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Persisted periodic job that shows a system notification for newly delivered
 * unread shop updates of the signed-in customer.
 */
public final class ShopUpdateAlerts extends JobService {
    private static final String CHANNEL = "shop_arrivals";
    private static final int JOB = 4302;
    private static final int NOTICE = 4303;
    /**
     * Bumped by each start and stop. A callback acts only if its captured ticket still matches, so
     * only the latest run can inspect or finish.
     */
    private int generation;

    /**
     * Prefixing keys with the user id gives two customers on one device separate opt-in, watermark
     * and seen sets.
     */
    static String scope(User user) {
        return "https://pos.shop.example/api/:" + user.getId();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("greenz_shop_alerts", MODE_PRIVATE);
    }

    static boolean enabled(Context context, User user) {
        return prefs(context).getBoolean(scope(user) + ":enabled", false);
    }

    static boolean permitted(Context context) {
        // Below Android 13 there is no runtime notification permission, but notifications must
        // still be enabled for the app.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    static void setEnabled(Context context, User user, boolean on) {
        prefs(context).edit().putBoolean(scope(user) + ":enabled", on).apply();
        if (on) {
            schedule(context);
        } else {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            if (scheduler != null) scheduler.cancel(JOB);
            NotificationManagerCompat.from(context).cancel(NOTICE);
        }
    }

    /** Schedules the job for a customer who enabled alerts, unless it is already pending. */
    static void schedule(Context context) {
        User user = ApiClient.getInstance(context).getSessionStore().getUser();
        // Returns silently for a missing user, a non-customer or a user who has not opted in.
        if (user == null || !"customer".equals(user.getRole()) || !enabled(context, user)) return;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        // If the job is already pending it is left as is, keeping its existing schedule.
        if (scheduler == null || scheduler.getPendingJob(JOB) != null) return;
        // The period is 15 × 60,000 = 900,000 ms, the platform's minimum for periodic jobs, and
        // the job is persisted across reboots.
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, ShopUpdateAlerts.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60_000)
                .setPersisted(true)
                .build());
    }

    static void refresh(Context context) {
        ApiClient api = ApiClient.getInstance(context);
        User user = api.getSessionStore().getUser();
        // A one-off fetch outside the job. Its errors are ignored and nothing is retried.
        if (user == null || !"customer".equals(user.getRole()) || !enabled(context, user) || !permitted(context)) return;
        api.customerRequest("GET", "shop-updates?unread_only=true", null, new ApiCallback<JsonElement>() {
            @Override public void onSuccess(JsonElement data) {
                inspect(context, data.getAsJsonObject(), user);
            }

            @Override public void onError(ApiException ignored) { }
        });
    }

    static synchronized void inspect(Context context, JsonObject data, User expected) {
        User current = ApiClient.getInstance(context).getSessionStore().getUser();
        // The user is reread because the request was asynchronous. If the account switched or
        // alerts were turned off meanwhile, nothing is shown.
        if (current == null || !current.getId().equals(expected.getId()) || !enabled(context, current) || !permitted(context)) return;
        JsonArray items = data.getAsJsonArray("items");
        if (items == null || items.size() == 0) return;
        // On the first run the watermark is empty, so any non-empty created_at compares greater
        // and every unread item counts as fresh.
        String watermark = prefs(context).getString(scope(current) + ":watermark", "");
        Set<String> seen = new HashSet<>(prefs(context).getStringSet(scope(current) + ":seen", Collections.emptySet()));
        JsonObject newest = null; List<String> fresh = new ArrayList<>(); String latest = watermark;
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            String id = item.get("id").getAsString();
            String created = item.get("created_at").getAsString();
            // Timestamps are compared as text. With watermark T1 and seen {a}, items a@T1, b@T1
            // and c@T2 give: a skipped, b fresh (same timestamp, unseen), c fresh, latest T2.
            boolean unseenInTimestamp = created.equals(watermark) && !seen.contains(id);
            if (created.compareTo(watermark) > 0 || unseenInTimestamp) {
                // The notice is built from the first fresh item in response order.
                if (newest == null) newest = item;
                fresh.add(id);
                if (created.compareTo(latest) > 0) latest = created;
            }
        }
        if (newest == null) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Shop new arrivals", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, ShopUpdatesActivity.class)
                .putExtra("account_id", current.getId())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fixed request code plus FLAG_UPDATE_CURRENT reuses one pending intent and refreshes
        // its account_id extra.
        PendingIntent tap = PendingIntent.getActivity(context, NOTICE, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String store = newest.get("business_name").getAsString();
        String title = newest.get("title").getAsString();
        // Three fresh items show as "title (+2 updates)", and a single item shows its title alone.
        String text = fresh.size() > 1 ? title + " (+" + (fresh.size() - 1) + " updates)" : title;
        Notification notice = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_shop_front)
                .setContentTitle(store)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build();
        try {
            // Permission is rechecked just before posting. Returning here skips saving the
            // watermark, so the same items alert again on a later run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
            manager.notify(NOTICE, notice);
            // Once the watermark moves to a newer timestamp, ids from the old one are no longer
            // needed, so the set only tracks ids at latest.
            if (!latest.equals(watermark)) seen.clear();
            for (JsonElement element : items) {
                JsonObject item = element.getAsJsonObject();
                // Continuing the example, latest T2 clears the set and adds c. If only b had been
                // fresh, latest would stay T1 and seen would become {a, b}.
                if (item.get("created_at").getAsString().equals(latest)) seen.add(item.get("id").getAsString());
            }
            // Acknowledge only after a successful system-notification attempt.
            prefs(context).edit()
                    .putString(scope(current) + ":watermark", latest)
                    .putStringSet(scope(current) + ":seen", seen)
                    .commit();
        } catch (SecurityException ignored) { }
    }

    /**
     * Returning false means no work is running. Returning true keeps the job active until
     * jobFinished is called from a callback.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        ApiClient api = ApiClient.getInstance(this);
        User user = api.getSessionStore().getUser();
        if (user == null || !"customer".equals(user.getRole()) || !enabled(this, user) || !permitted(this)) return false;
        final int ticket = ++generation;
        api.customerRequest("GET", "shop-updates?unread_only=true", null, new ApiCallback<JsonElement>() {
            @Override public void onSuccess(JsonElement data) {
                if (ticket != generation) return;
                inspect(ShopUpdateAlerts.this, data.getAsJsonObject(), user);
                // false means no retry; the periodic schedule carries on.
                jobFinished(params, false);
            }

            @Override public void onError(ApiException error) {
                // Retries only on network errors or 5xx statuses. Other failures just end the run.
                if (ticket == generation) jobFinished(params, error.isNetworkError() || error.getStatusCode() >= 500);
            }
        });
        return true;
    }

    /**
     * Bumping generation makes any late callback ignore its result, and returning true asks the
     * scheduler to reschedule.
     */
    @Override public boolean onStopJob(JobParameters params) { generation++; return true; }
}
