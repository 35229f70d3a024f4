package com.lanvitor.android.sai2.utils;

import okhttp3.Request;

/**
 * Debug hook: the request as it came and as signed (null when it was not signed).
 */
public interface DebugSignRequestListener {
    void onSignedCallBack(Request origin, Request signed);
}
