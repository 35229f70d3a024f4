/*
 * Selectable live platforms, each with a display name, an icon resource and a string code; NONE is
 * the placeholder, with icon 0.
 */
package com.lanvitor.android.liveproducer.model;

import com.lanvitor.android.liveproducer.R;

public enum Platform {

    NONE("请选择直播平台", 0, "none"),
    TAOBAO("淘宝", R.drawable.ic_taobao, "taobao"),
    KUAISHOU("快手", R.drawable.ic_kuaishou, "kwai");

    public String name;

    public int iconRes;

    public String code;

    Platform(String name, int iconRes, String code) {
        this.name = name;
        this.iconRes = iconRes;
        this.code = code;
    }

    /**
     * Maps a code back to its constant. Example: "kwai" gives KUAISHOU, while "none" or any
     * unknown code falls to default and gives NONE. platform must be non-null, since switching on
     * a null String throws NullPointerException.
     */
    public static final Platform getPlatform(String platform) {
        switch (platform) {
            case "taobao":
                return TAOBAO;
            case "kwai":
                return KUAISHOU;
            default:
                return NONE;
        }
    }
}
