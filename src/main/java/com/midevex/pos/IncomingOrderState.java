/*
 * Counts the orders awaiting payment review in a JSON order list, and how many of those have not
 * been acknowledged yet. Rows without a usable id or status are skipped instead of throwing.
 */
package com.midevex.pos;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

final class IncomingOrderState {
    /**
     * ids holds every distinct non-empty id whatever its status, pending counts
     * "payment_submitted" orders, and fresh counts the pending ones not in the acknowledged set.
     */
    final Set<String> ids = new HashSet<>(); int fresh; int pending;
    static IncomingOrderState read(JsonArray orders, Set<String> acknowledged) {
        IncomingOrderState state = new IncomingOrderState();
        for (JsonElement element: orders) {
            if (!element.isJsonObject()) continue;
            JsonObject row = element.getAsJsonObject();
            if (!row.has("id") || row.get("id").isJsonNull() || !row.has("status") || row.get("status").isJsonNull()) continue;
            String id = row.get("id").getAsString();
            // Duplicate ids are counted once; only orders awaiting payment review count.
            if (id.isEmpty() || !state.ids.add(id) || !"payment_submitted".equals(row.get("status").getAsString())) continue;
            state.pending++;
            // For example, ids a and a both "payment_submitted" plus b "paid", with nothing
            // acknowledged, give pending 1 and fresh 1.
            if (!acknowledged.contains(id)) state.fresh++;
        }
        return state;
    }
}
