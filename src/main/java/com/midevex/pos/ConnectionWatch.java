/*
 * Tracks whether the device's active network has internet access the system has validated, and
 * runs the supplied callback on the main thread whenever ConnectionTransition reports that a new
 * online reading should trigger it. start takes an immediate reading, then registers for
 * default-network changes; each change re-queries the active network instead of using the
 * callback's arguments. Every reading is posted to the main looper, where the started flag and the
 * transition state are read, and stop unregisters the callback.
 */
package com.midevex.pos;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

final class ConnectionWatch {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ConnectivityManager manager;
    /**
     * Only touched inside runnables posted to the main handler, so readings are applied one at a
     * time in the order they were posted.
     */
    private final ConnectionTransition state = new ConnectionTransition();
    private final Runnable restored;
    /**
     * Makes start and stop idempotent; posted readings that run after stop see false and are
     * dropped without running the callback.
     */
    private boolean started;
    private final ConnectivityManager.NetworkCallback callback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    refresh();
                }
                @Override
                public void onLost(Network network) {
                    refresh();
                }
            };

    ConnectionWatch(Context context, Runnable restored) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.restored = restored;
    }

    /**
     * Network callbacks arrive off the main thread, so the reading is handed to the main looper
     * before the state is checked.
     */
    private void update(boolean online) {
        main.post(() -> {
            if (started && state.update(online)) restored.run();
        });
    }

    /**
     * Re-reads the current active network; after onLost of the default network this is usually
     * null, giving an offline reading.
     */
    private void refresh() {
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null
                ? null : manager.getNetworkCapabilities(network);
        boolean usableNow = capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        update(usableNow);
    }

    void start() {
        // A null manager means the service was unavailable; watching then silently does nothing.
        if (started || manager == null) return;
        started = true;
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null
                ? null : manager.getNetworkCapabilities(network);
        update(capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        // The initial reading is queued first, so it is applied before any reading from this
        // registration.
        manager.registerDefaultNetworkCallback(callback);
    }

    void stop() {
        if (!started || manager == null) return;
        started = false;
        try {
            // Unregistering a callback that is not registered throws IllegalArgumentException.
            manager.unregisterNetworkCallback(callback);
        } catch (IllegalArgumentException alreadyGone) {
            // The callback was not registered.
        }
    }
}
