package com.midevex.pos;

/**
 * Maps a user role to the area a session opens: customers, shop staff, or the web.
 */
final class SessionDestination {
    /**
     * Null, unknown and every unlisted role fall back to web.
     */
    static String forRole(String role) {
        if ("customer".equals(role)) return "customer";
        if ("business_owner".equals(role) || "manager".equals(role) || "cashier".equals(role)) return "shop";
        return "web";
    }
}
