package com.midevex.pos;

/** Owns connectivity-edge state so the first snapshot never masquerades as reconnecting. */
final class ConnectionTransition {
    private boolean initialized;
    private boolean online;
    /**
     * Returns true only on an offline-to-online edge after the first snapshot.
     */
    boolean update(boolean nextOnline) {
        boolean reconnected = initialized && !online && nextOnline;
        initialized = true;
        online = nextOnline;
        return reconnected;
    }
}
