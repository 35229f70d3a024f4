/*
 * Callback contract split into a success path that carries typed data and an error path that
 * carries a code and a message.
 */
package com.lanvitor.android.sdk.libbase.callback;

/**
 * Result of an asynchronous action: onSuccess with its data, or onError with a negative code.
 */
public interface AsyncCallback<T> {
    void onSuccess(T data);

    void onError(int code, String msg);

    /**
     * @return true to be called on the main thread
     */
    boolean isCallOnMainThread();
}
