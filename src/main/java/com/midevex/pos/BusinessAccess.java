/*
 * Holds the role, permissions and branch ids filled in by Gson from JSON, and its getters turn
 * missing values into empty ones.
 */
package com.midevex.pos;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public final class BusinessAccess {
    private String role;
    private List<String> permissions;

    @SerializedName("branch_ids")
    private List<String> branchIds;

    public String getRole() {
        return role == null ? "" : role;
    }

    public List<String> getPermissions() {
        return permissions == null ? Collections.emptyList() : Collections.unmodifiableList(permissions);
    }

    public List<String> getBranchIds() {
        return branchIds == null ? Collections.emptyList() : Collections.unmodifiableList(branchIds);
    }

    /**
     * Matches exactly and case-sensitively, and returns false for a null permission or when no
     * permission list was sent.
     */
    public boolean can(String permission) {
        return permission != null && permissions != null && permissions.contains(permission);
    }
}
