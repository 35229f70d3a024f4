/*
 * A parameter holder for the player engine, carrying a video path.
 */
package com.lanvitor.android.sdk.sclive.filter.player;

import com.lanvitor.android.sdk.sclive.filter.base.IMartletInputParam;

public class MartletPlayerParam implements IMartletInputParam {

    public String videoPath;
}
