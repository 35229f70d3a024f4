/*
 * Plain public fields with no logic; strings, the categories array and the extras map start null
 * and isForeground starts false.
 */
package com.lanvitor.android.sdk.lib_device_control.bean;

import java.util.Map;

/**
 * What to open, start or broadcast: a component (package and class), or an action with its uri,
 * categories and extras.
 */
public class AppOptionConfig {
    public String pkgName;
    public String classPath;
    public String action;
    public String uri;
    public String[] categories;
    public Map<String, Object> extras;
    public boolean isForeground;
}
