package com.lanvitor.android.router.core;

import android.content.Context;

/**
 * A call of a route's action that answers through a Callback.
 */
public final class IntellijCall {
    private final String route;
    private final String action;

    private IntellijCall(String route, String action) {
        this.route = route;
        this.action = action;
    }

    public static IntellijCall create(String route, String action) {
        return new IntellijCall(route, action);
    }

    /**
     * Opens the route; an unknown route answers the callback with no result.
     */
    public void call(Context context, Callback callback) {
        if (!Router.open(context, route, action, null, callback)) {
            callback.onResult(null);
        }
    }
}
