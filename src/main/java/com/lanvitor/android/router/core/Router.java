package com.lanvitor.android.router.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named routes to activities, and the callbacks routed pages answer. A page opened with a callback
 * gets its id in the "__RouterId__" int extra and answers through invokeCallback.
 */
public final class Router {
    public static final String EXTRA_ROUTER_ID = "__RouterId__";
    public static final String ACTION_OPEN = "open";
    private static final String TAG = "Router";

    private static final Map<String, Class<? extends Activity>> routes = new ConcurrentHashMap<>();
    private static final Map<Integer, Callback> callbacks = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static void register(String route, Class<? extends Activity> activity) {
        routes.put(route, activity);
    }

    /**
     * Opens "scheme://open/route?query", the query given to the page as string extras.
     */
    public static void start(Context context, String url) {
        Uri uri = Uri.parse(url);
        String route = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        Map<String, String> extras = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            extras.put(name, uri.getQueryParameter(name));
        }
        open(context, route, uri.getHost(), extras, null);
    }

    /**
     * @return false when the route or action is unknown
     */
    static boolean open(Context context, String route, String action, Map<String, String> extras, Callback callback) {
        Class<? extends Activity> activity = routes.get(route);
        if (activity == null || !ACTION_OPEN.equals(action)) {
            Log.w(TAG, "No route for " + action + "/" + route);
            return false;
        }
        Intent intent = new Intent(context, activity);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
        }
        if (callback != null) {
            int id = nextId.getAndIncrement();
            callbacks.put(id, callback);
            intent.putExtra(EXTRA_ROUTER_ID, id);
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Delivers the result once: the callback is dropped afterwards.
     */
    public static void invokeCallback(int id, Map<String, Object> result) {
        Callback callback = callbacks.remove(id);
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public static void removeCallback(int id) {
        callbacks.remove(id);
    }
}
