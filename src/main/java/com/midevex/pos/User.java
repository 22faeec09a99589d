package com.midevex.pos;

import com.google.gson.annotations.SerializedName;

/**
 * Signed-in account, filled by Gson from the login response and stored as JSON in the session.
 * getBusinessId() keeps null, because a null business id marks a customer; the other getters
 * return "" for a missing field.
 */
public final class User {
    private String id;

    @SerializedName("business_id")
    private String businessId;

    private String role;

    @SerializedName("full_name")
    private String fullName;

    private String phone;
    // Not read by the app, but kept so the stored session holds the whole account.
    private String email;

    public String getId() {
        return id == null ? "" : id;
    }

    public String getBusinessId() {
        return businessId;
    }

    public String getRole() {
        return role == null ? "" : role;
    }

    public String getFullName() {
        return fullName == null ? "" : fullName;
    }

    public String getPhone() {
        return phone == null ? "" : phone;
    }
}
