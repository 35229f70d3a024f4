package com.lanvitor.android.router.core;

import java.util.Map;

/**
 * The result a routed page sends back to its caller.
 */
public interface Callback {
    void onResult(Map<String, Object> result);
}
