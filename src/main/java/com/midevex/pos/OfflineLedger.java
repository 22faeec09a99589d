/*
 * Keeps the bills saved on this device in the order they were added, each keyed by its client
 * reference and marked "pending", "review" or "synced". add is idempotent per reference and
 * refuses new bills once 500 are unsynced. reserved totals the product quantities still held by
 * unsynced bills. review, retry and synced move a bill between states, and synced also trims the
 * oldest synced bills so that at most 200 remain.
 */
package com.midevex.pos;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Bills saved on this device together with their sync state. */
final class OfflineLedger {
    /**
     * The status field only ever holds "pending", "review" or "synced"; error holds the last
     * review message and is cleared when a bill is retried or synced.
     */
    static final class Entry {
        String reference;
        String status = "pending";
        String error = "";
        String receipt;
        String createdAt;
        SaleRequest request;
        SaleResponse sale;
        /** Token of the server's digital receipt, cached once it has been created. */
        String receiptToken = "";
    }

    /**
     * Insertion order matters: the trimming in synced removes from the front, so the front must
     * hold the oldest bills.
     */
    List<Entry> entries = new ArrayList<>();

    /**
     * Linear scan that returns the first entry with an equal reference, or null when none matches.
     */
    Entry find(String reference) {
        for (Entry entry : entries) if (entry.reference.equals(reference)) return entry;
        return null;
    }
    /**
     * Saving the same reference twice with identical request JSON returns the stored entry without
     * adding a row, so repeated saves are harmless; the same reference with different JSON throws.
     */
    Entry add(SaleRequest request, String receipt) {
        Entry existing = find(request.getClientReference());
        if (existing != null) {
            if (!new Gson().toJson(existing.request).equals(new Gson().toJson(request)))
                throw new IllegalStateException("Sale reference already contains a different bill");
            return existing;
        }
        // The cap counts both pending and review bills, and it only applies to new references.
        if (outstanding() >= 500)
            throw new IllegalStateException("Sync pending sales before saving more bills");
        Entry entry = new Entry();
        entry.reference = request.getClientReference();
        entry.request = request;
        entry.receipt = receipt;
        // Creation time is kept as epoch milliseconds in string form.
        entry.createdAt = Long.toString(System.currentTimeMillis());
        entries.add(entry);
        return entry;
    }
    /**
     * Counts every bill not yet synced, so pending plus review.
     */
    int outstanding() {
        int count = 0;
        for (Entry entry : entries) if (!"synced".equals(entry.status)) count++;
        return count;
    }
    int pending() {
        int count = 0;
        for (Entry entry : entries) if ("pending".equals(entry.status)) count++;
        return count;
    }
    /**
     * Sums the quantity of one product across unsynced bills; two unsynced bills selling 2 and 3
     * of a product give 5, while synced bills add nothing.
     */
    BigDecimal reserved(String productId) {
        BigDecimal quantity = BigDecimal.ZERO;
        for (Entry entry : entries) {
            if ("synced".equals(entry.status)) continue;
            for (SaleItemRequest item : entry.request.getItems()) {
                if (productId.equals(item.getProductId())) quantity = quantity.add(new BigDecimal(item.getQuantity()));
            }
        }
        return quantity;
    }
    /**
     * An unknown reference is ignored.
     */
    void review(String reference, String error) {
        Entry entry = find(reference);
        if (entry != null) {
            entry.status = "review";
            entry.error = error;
        }
    }
    void synced(String reference, SaleResponse sale) {
        Entry entry = find(reference);
        if (entry != null) {
            entry.status = "synced";
            entry.error = "";
            entry.sale = sale;
        }
        // Trimming runs even when the reference was not found; with 201 synced bills, the first
        // synced one in the list is removed, leaving 200.
        int synced = 0;
        for (Entry row : entries) if ("synced".equals(row.status)) synced++;
        // Keep at most 200 synced bills, dropping the oldest ones first.
        Iterator<Entry> iterator = entries.iterator();
        while (synced > 200 && iterator.hasNext()) {
            if ("synced".equals(iterator.next().status)) {
                iterator.remove();
                synced--;
            }
        }
    }
    /**
     * Synced bills never go back to pending; pending and review bills are reset with their error
     * cleared.
     */
    void retry(String reference) {
        Entry entry = find(reference);
        if (entry != null && !"synced".equals(entry.status)) {
            entry.status = "pending";
            entry.error = "";
        }
    }
}
