package com.midevex.pos;

/** Allows five minutes of clock slack; an offline lease lasts at most eight hours and never past token expiry. */
final class OfflineLease {
    static final long MAX_AGE = 8L * 60L * 60L * 1000L;
    static boolean valid(long lastVerified, long tokenExpiresAt, long now) {
        // Zero means never verified. Verified at 10:00, the lease holds from 9:55 to 18:00, unless
        // the token expires sooner.
        return lastVerified > 0 && now >= lastVerified - 5L * 60L * 1000L
            && now - lastVerified <= MAX_AGE && tokenExpiresAt > now;
    }
}
