/*
 * Callback pair for an asynchronous call that reports either one result value or one ApiException.
 */
package com.midevex.pos;

public interface ApiCallback<T> {
    void onSuccess(T value);

    void onError(ApiException error);
}
