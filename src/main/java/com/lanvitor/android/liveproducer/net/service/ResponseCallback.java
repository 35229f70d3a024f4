/*
 * Receives the start, success or failure of one asynchronous request.
 */
package com.lanvitor.android.liveproducer.net.service;

public interface ResponseCallback<T> {
    void onSuccess(T result);

    void onError(int code, String message);

    void onBeforeRequest();
}
