/*
 * Generic response wrapper that pairs a payload with a result code, which starts at 1.
 */
package com.lanvitor.android.liveproducer.login.model;

/**
 * Description: Response
 */
public class BridgeResponse<T> {
    public int result = 1;
    public T data;

    public BridgeResponse(T data) {
        this.data = data;
    }
}
