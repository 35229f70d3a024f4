package com.lanvitor.android.sdk.lib_device_control.bean;

import java.io.Serializable;

public final class CommonResult<T> implements Serializable {
    public int code = -1;
    public T data;
    public String errMsg;

    /**
     * Code 0 alone is not success; data must also be non-null. The default code -1 counts as
     * failure.
     */
    public boolean isSuccess() {
        return this.code == 0 && this.data != null;
    }
}
