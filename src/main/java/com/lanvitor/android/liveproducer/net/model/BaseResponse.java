/*
 * Generic envelope that every endpoint declared here returns: success flag, code, msg, traceId,
 * typed data.
 */
package com.lanvitor.android.liveproducer.net.model;

public class BaseResponse<T> {
    public boolean success;
    public String code;
    public String msg;
    public String traceId;
    public T data;

    public boolean isSuccess() {
        return success;
    }
}
