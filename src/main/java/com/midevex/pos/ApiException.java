/*
 * Carries a failed call's HTTP status and response body, or status 0 for a connection failure, so
 * callers can branch on isUnauthorized or isNetworkError.
 */
package com.midevex.pos;

public final class ApiException extends Exception {
    private final int statusCode;
    private final String responseBody;

    public ApiException(int statusCode, String message, String responseBody) {
        // A null or blank message falls back to a generic text, and a null body becomes empty.
        super(message != null && !message.trim().isEmpty() ? message.trim() : "Something went wrong");
        this.statusCode = statusCode;
        this.responseBody = responseBody == null ? "" : responseBody;
    }

    public ApiException(String message, Throwable cause) {
        super(message != null && !message.trim().isEmpty() ? message.trim() : "Unable to connect to the server", cause);
        this.statusCode = 0;
        this.responseBody = "";
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    /**
     * Both 401 and 403 count as authorization failures.
     */
    public boolean isUnauthorized() {
        return statusCode == 401 || statusCode == 403;
    }

    public boolean isNetworkError() {
        return statusCode == 0;
    }
}
