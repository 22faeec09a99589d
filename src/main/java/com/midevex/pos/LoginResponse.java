package com.midevex.pos;

import com.google.gson.annotations.SerializedName;

/**
 * Filled by Gson from the sign-in and registration responses. A missing token reads as "";
 * getUser() is null when no user was sent.
 */
public final class LoginResponse {
    @SerializedName("access_token")
    private String accessToken;

    private User user;

    public String getAccessToken() {
        return accessToken == null ? "" : accessToken;
    }

    public User getUser() {
        return user;
    }
}
