/*
 * Holds the single shared event collection plugin, identified by code "10010". MobStat registers
 * it and uses its code in hasInit.
 */
package com.lanvitor.android.sdk.mobstat.lib.plugin;

import android.app.Application;

import com.lanvitor.android.sdk.dataupload.collect.CollectPlugin;
import com.lanvitor.android.sdk.dataupload.upload.CollectBehavior;
import com.lanvitor.android.sdk.mobstat.lib.entry.EventEntry;

final public class EventPlugin {
    public static final CollectPlugin<EventEntry> instance = new CollectPlugin<EventEntry>() {

        @Override
        public String pluginCode() {
            return "10010";
        }

        // Empty, so nothing is collected when the upload framework triggers this plugin.
        @Override
        public void onTriggered(Application application, CollectBehavior<EventEntry> behavior) {
        }
    };

    public static CollectPlugin<EventEntry> get() {
        return instance;
    }
}
