/*
 * Persists, per signed-in shop user, a ledger of sales recorded on the device and a cached
 * catalogue snapshot in private SharedPreferences, with every key prefixed by a hashed scope of
 * server, business and user. Each ledger operation reads the JSON ledger, changes it and commits
 * it back while holding one process-wide lock, so concurrent callers cannot lose each other's
 * changes. When a sale is confirmed, the ledger update and the matching stock deduction in the
 * cached catalogue are committed through a single editor. A cached catalogue is returned only
 * while a lease check on its save time and the token expiry passes, and its stock is reduced by
 * what the ledger reports as reserved.
 */
package com.midevex.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Atomic, user-scoped recovery ledger and offline catalogue cache. */
final class OfflineStore {
    /**
     * Static, so every instance in the process, whatever its scope, serialises its
     * read-modify-write cycles on the same monitor.
     */
    private static final Object LOCK = new Object();
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();
    /**
     * Hex key prefix for this server, business and user combination; the ledger, catalogue and
     * save-time keys all start with it.
     */
    private final String scope;

    OfflineStore(Context context, User user, String baseUrl) {
        // Both ids feed the scope hash, so a store cannot be built without them.
        if (user == null || user.getId() == null || user.getBusinessId() == null) {
            throw new IllegalStateException("Sign in to a shop account first");
        }
        preferences = context.getApplicationContext()
                .getSharedPreferences("greenz_pos_offline_v1", Context.MODE_PRIVATE);
        scope = scope(baseUrl, user.getBusinessId(), user.getId());
    }

    /**
     * Hashes base, business and user joined by "|" with SHA-256 and writes each of the 32 bytes as
     * two lowercase hex digits (a byte of -1 becomes "ff"), giving a 64-character prefix;
     * Locale.ROOT keeps the digits ASCII in any device locale.
     */
    static String scope(String base, String business, String user) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest((base + "|" + business + "|" + user).getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder();
            for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item));
            return value.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private OfflineLedger read() {
        String raw = preferences.getString(scope + ".ledger", "");
        // No stored ledger yet means an empty one.
        if (raw.isEmpty()) return new OfflineLedger();
        try {
            OfflineLedger ledger = gson.fromJson(raw, OfflineLedger.class);
            // A ledger that parses to null or lacks its entry list is handled like malformed JSON:
            // both end in an error instead of an empty ledger, so saved sales are not replaced by
            // the next write.
            if (ledger == null || ledger.entries == null) {
                throw new IllegalStateException();
            }
            return ledger;
        } catch (RuntimeException error) {
            throw new IllegalStateException(
                    "Saved sales cannot be read. Do not clear app storage; contact support.", error);
        }
    }

    private void write(OfflineLedger ledger) {
        // commit() writes synchronously and reports failure, which becomes an exception so no
        // caller assumes a bill was stored when it was not.
        if (!preferences.edit().putString(scope + ".ledger", gson.toJson(ledger)).commit()) {
            throw new IllegalStateException("Cannot save bill on this device. Free storage and retry.");
        }
    }

    /**
     * Returns a fresh parse of the stored ledger; edits to the returned object are not saved.
     */
    OfflineLedger snapshot() {
        synchronized (LOCK) { return read(); }
    }

    /**
     * The entry is returned only after the ledger holding it has been committed; a failed write
     * propagates instead.
     */
    OfflineLedger.Entry add(SaleRequest request, String receipt) {
        synchronized (LOCK) {
            OfflineLedger ledger = read();
            OfflineLedger.Entry entry = ledger.add(request, receipt);
            write(ledger);
            return entry;
        }
    }

    /**
     * Same locked read, change and write cycle as add; the ledger decides what a review or retry
     * changes.
     */
    void review(String reference, String reason) {
        synchronized (LOCK) { OfflineLedger ledger = read(); ledger.review(reference, reason); write(ledger); }
    }

    void retry(String reference) {
        synchronized (LOCK) { OfflineLedger ledger = read(); ledger.retry(reference); write(ledger); }
    }

    void synced(String reference, SaleResponse response) {
        synchronized (LOCK) {
            OfflineLedger ledger = read();
            OfflineLedger.Entry old = ledger.find(reference);
            // Stock is deducted only on the first confirmation of an existing entry; confirming an
            // already synced or unknown reference leaves the catalogue alone, so a sale is never
            // subtracted twice.
            boolean committed = old != null && !"synced".equals(old.status);
            ledger.synced(reference, response);
            // Ledger and catalogue changes share one editor, so the single commit below saves both
            // or neither.
            SharedPreferences.Editor edit = preferences.edit()
                    .putString(scope + ".ledger", gson.toJson(ledger));
            if (committed) {
                String raw = preferences.getString(scope + ".catalogue", "");
                if (!raw.isEmpty()) {
                    BootstrapData cached = gson.fromJson(raw, BootstrapData.class);
                    List<Product> products = new ArrayList<>();
                    // For each tracked product the quantities of all sale lines with its id are
                    // summed and subtracted: stock 10 with lines of 2 and 1.5 becomes 6.5, and
                    // withStock turns a negative result into zero.
                    for (Product product : cached.getProducts()) {
                        BigDecimal sold = BigDecimal.ZERO;
                        for (SaleItemRequest item : old.request.getItems()) {
                            if (item.getProductId().equals(product.getId())) {
                                sold = sold.add(new BigDecimal(item.getQuantity()));
                            }
                        }
                        products.add(product.isTrackStock()
                                ? product.withStock(product.getStockQuantity().subtract(sold)) : product);
                    }
                    // Rebuilds the snapshot with the same access, profile, branches, categories
                    // and register ids, replacing only the product list.
                    edit.putString(scope + ".catalogue",
                            gson.toJson(new BootstrapData(cached.getAccess(), cached.getProfile(), cached.getBranches(),
                                    cached.getCategories(), products)
                                    .registerSnapshot(cached.getCashRegisterBranchId(), cached.getCashRegisterId())));
                }
            }
            if (!edit.commit()) {
                throw new IllegalStateException(
                        "Cannot record sale confirmation. Keep this app installed and retry sync.");
            }
        }
    }

    void receiptToken(String reference, String token) {
        synchronized (LOCK) {
            OfflineLedger ledger = read();
            OfflineLedger.Entry entry = ledger.find(reference);
            // An unknown reference changes nothing, but the ledger is still rewritten.
            if (entry != null) entry.receiptToken = token;
            write(ledger);
        }
    }

    void saveCatalogue(BootstrapData data) {
        synchronized (LOCK) {
            // Catalogue and save time are committed together; the save time later feeds the lease
            // check in cached.
            if (!preferences.edit().putString(scope + ".catalogue", gson.toJson(data))
                    .putLong(scope + ".saved", System.currentTimeMillis()).commit()) {
                throw new IllegalStateException("Cannot save offline catalogue on this device");
            }
        }
    }
    void invalidateCatalogue() {
        synchronized (LOCK) {
            preferences.edit().remove(scope + ".catalogue").remove(scope + ".saved").commit();
        }
    }

    /**
     * Returns null when the lease check fails, when nothing is stored (Gson parses an empty string
     * to null), when the JSON is malformed, or when access or profile is missing; otherwise it
     * returns the snapshot marked offline with its save time and adjusted for reservations. The
     * nested lock in adjust is reentrant.
     */
    BootstrapData cached(String token) {
        synchronized (LOCK) {
            long saved = preferences.getLong(scope + ".saved", 0L);
            long now = System.currentTimeMillis();
            if (!OfflineLease.valid(saved, tokenExpiry(token), now)) return null;
            try {
                BootstrapData cached = gson.fromJson(
                        preferences.getString(scope + ".catalogue", ""), BootstrapData.class);
                return cached == null || cached.getAccess() == null || cached.getProfile() == null
                        ? null : adjust(cached, true, saved);
            } catch (JsonParseException error) {
                return null;
            }
        }
    }

    /**
     * Reads the "exp" claim from the base64url-decoded second dot-separated segment of a JWT-style
     * token and converts its seconds to milliseconds; a null or malformed token or a missing claim
     * yields 0.
     */
    static long tokenExpiry(String token) {
        try {
            String payload = token.split("\\.")[1];
            byte[] decoded = Base64.decode(payload, Base64.URL_SAFE | Base64.NO_WRAP);
            return JsonParser.parseString(new String(decoded, StandardCharsets.UTF_8)).getAsJsonObject()
                    .get("exp").getAsLong() * 1000L;
        } catch (Exception error) { return 0L; }
    }

    /**
     * Subtracts the ledger's reserved quantity from each tracked product's stock and returns a new
     * snapshot with the register ids and the given offline flag and time; untracked products pass
     * through unchanged.
     */
    BootstrapData adjust(BootstrapData data, boolean offline, long snapshotAt) {
        synchronized (LOCK) {
            OfflineLedger ledger = read();
            List<Product> products = new ArrayList<>();
            for (Product product : data.getProducts()) {
                products.add(product.isTrackStock()
                        ? product.withStock(product.getStockQuantity().subtract(ledger.reserved(product.getId())))
                        : product);
            }
            return new BootstrapData(data.getAccess(), data.getProfile(), data.getBranches(),
                    data.getCategories(), products)
                    .registerSnapshot(data.getCashRegisterBranchId(), data.getCashRegisterId())
                    .state(offline, snapshotAt);
        }
    }
}
