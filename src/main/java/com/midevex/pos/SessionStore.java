/*
 * Keeps the login token, user JSON, selected branch, a cart draft, a pending sale and a bill
 * reference in one private SharedPreferences file. When a different user id logs in, saveSession
 * wipes the file so the next account does not inherit these values. saleReference creates a random
 * UUID on first use and keeps returning it until finishCheckout or resetSaleReference removes it,
 * so retries of one bill share a reference. Readers return an empty string, a new Cart or null
 * when a value is missing or cannot be parsed.
 */
package com.midevex.pos;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Objects;
import java.util.UUID;

/**
 * Stores the authentication token and the last authenticated user using the
 * app-private SharedPreferences file.
 */
public final class SessionStore {

    private static final String PREFS = "greenz_pos_native_session";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_USER = "user_json";
    private static final String KEY_BRANCH_ID = "selected_branch_id";
    private static final String KEY_BRANCH_NAME = "selected_branch_name";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public SessionStore(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * saveSession and clear share this object's lock, so a wipe and a save cannot interleave with
     * each other.
     */
    public synchronized void saveSession(LoginResponse session) {
        // The null check runs first so getAccessToken is never called on a null session, and an
        // empty token is rejected as well.
        if (session == null || session.getAccessToken().isEmpty()) {
            throw new IllegalArgumentException("A valid login response is required");
        }

        User previous = getUser();
        User current = session.getUser();
        // There is no wipe on a first login (no previous user) or when the response carries no
        // user. apply updates the in-memory map at once, so the writes below land after the clear.
        if (previous != null && current != null && !Objects.equals(previous.getId(), current.getId())) {
            preferences.edit().clear().apply();
        }

        preferences.edit()
                .putString(KEY_TOKEN, session.getAccessToken())
                .putString(KEY_USER, gson.toJson(current))
                .apply();
    }

    public String getAccessToken() {
        return preferences.getString(KEY_TOKEN, "");
    }

    public Cart readDraft() {
        try {
            // A missing draft is read as an empty string, which Gson parses to null, so the code
            // falls back to a new Cart.
            Cart value = gson.fromJson(preferences.getString("cart_draft", ""), Cart.class);
            return value == null ? new Cart() : value;
        } catch (RuntimeException invalid) {
            return new Cart();
        }
    }

    public void saveDraft(Cart value) {
        preferences.edit().putString("cart_draft", gson.toJson(value)).apply();
    }

    public String saleReference() {
        String value = preferences.getString("sale_reference", "");
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString();
            // commit writes synchronously, so the reference is on disk before it is returned. If
            // the write fails, the method throws rather than hand out a reference that might not
            // survive a restart.
            if (!preferences.edit().putString("sale_reference", value).commit()) {
                throw new IllegalStateException("Cannot reserve a bill reference on this device");
            }
        }
        return value;
    }

    public void resetSaleReference() {
        preferences.edit().remove("sale_reference").apply();
    }

    public void finishCheckout() {
        // The draft, pending sale and reference are removed together in one commit.
        if (!preferences.edit().remove("cart_draft").remove("pending_sale").remove("sale_reference").commit()) {
            throw new IllegalStateException("Bill is saved, but checkout could not finish. Reopen the app before billing again.");
        }
    }

    /**
     * Returns the stored pending sale, or null when there is none or it cannot be read.
     */
    public SaleRequest pendingSale() {
        try {
            // With no pending sale stored, the empty string parses to null.
            return gson.fromJson(preferences.getString("pending_sale", ""), SaleRequest.class);
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    public void setPendingSale(SaleRequest value) {
        if (value == null) preferences.edit().remove("pending_sale").apply();
        else preferences.edit().putString("pending_sale", gson.toJson(value)).apply();
    }

    public boolean isLoggedIn() {
        // A token made only of whitespace counts as logged out.
        return !getAccessToken().trim().isEmpty();
    }

    public User getUser() {
        String value = preferences.getString(KEY_USER, "");
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(value, User.class);
        } catch (JsonSyntaxException invalid) {
            return null;
        }
    }

    /** Stores the selected branch id and name; null clears them. */
    public void setSelectedBranch(Branch branch) {
        if (branch == null) {
            preferences.edit().remove(KEY_BRANCH_ID).remove(KEY_BRANCH_NAME).apply();
            return;
        }
        preferences.edit()
                .putString(KEY_BRANCH_ID, branch.getId())
                .putString(KEY_BRANCH_NAME, branch.getName())
                .apply();
    }

    public String getSelectedBranchId() {
        return preferences.getString(KEY_BRANCH_ID, "");
    }

    public String getSelectedBranchName() {
        return preferences.getString(KEY_BRANCH_NAME, "");
    }

    /** Clears all locally stored session data. */
    public synchronized void clear() {
        // Wipes every key in the file: token, user, branch, draft, pending sale and bill
        // reference.
        preferences.edit().clear().apply();
    }
}
