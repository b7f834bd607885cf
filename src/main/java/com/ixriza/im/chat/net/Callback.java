package com.ixriza.im.chat.net;

/**
 * The outcome of an IM request: onSuccess with its data, onServerFailure with the server's error
 * code and message, or onFailure when no answer came.
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onServerFailure(String serverErrorCode, String message);

    void onFailure(String code, String message);
}
