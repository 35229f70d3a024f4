/*
 * Adds setDataSource to the input engine contract, choosing the media the player engine plays.
 */
package com.lanvitor.android.sdk.sclive.filter.player;

import com.lanvitor.android.sdk.sclive.filter.base.IMartletBaseInputEngine;

/**
 * Desc: MartletPlayer 业务接口
 */
public interface IMartletPlayerEngine extends IMartletBaseInputEngine {
    void setDataSource(String videoPath);
}
