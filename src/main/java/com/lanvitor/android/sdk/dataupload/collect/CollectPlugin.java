package com.lanvitor.android.sdk.dataupload.collect;

import android.app.Application;

import com.lanvitor.android.sdk.dataupload.upload.CollectBehavior;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A kind of collected data, known by its code. The entry class comes from the type argument of the
 * (anonymous) subclass, so that a submitted entry finds its plugin.
 */
public abstract class CollectPlugin<T> {
    private final Class<?> entryType;

    protected CollectPlugin() {
        Type superclass = getClass().getGenericSuperclass();
        Type argument = ((ParameterizedType) superclass).getActualTypeArguments()[0];
        entryType = (Class<?>) (argument instanceof ParameterizedType ? ((ParameterizedType) argument).getRawType() : argument);
    }

    public Class<?> entryType() {
        return entryType;
    }

    public abstract String pluginCode();

    /**
     * Called once per collect interval of the plugin's strategy; collected entries go to behavior.
     */
    public abstract void onTriggered(Application application, CollectBehavior<T> behavior);
}
