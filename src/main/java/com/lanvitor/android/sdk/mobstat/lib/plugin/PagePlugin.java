/*
 * Holds the single shared page collection plugin, identified by code "10008", which MobStat.init
 * registers with UploadManager.
 */
package com.lanvitor.android.sdk.mobstat.lib.plugin;

import android.app.Application;

import com.lanvitor.android.sdk.dataupload.collect.CollectPlugin;
import com.lanvitor.android.sdk.dataupload.upload.CollectBehavior;
import com.lanvitor.android.sdk.mobstat.lib.entry.PageEntry;

public class PagePlugin {
    public static final CollectPlugin<PageEntry> instance = new CollectPlugin<PageEntry>() {

        @Override
        public String pluginCode() {
            return "10008";
        }

        // Empty, so a trigger from the upload framework collects nothing here.
        @Override
        public void onTriggered(Application application, CollectBehavior<PageEntry> behavior) {

        }
    };

    public static CollectPlugin<PageEntry> get() {
        return instance;
    }
}
