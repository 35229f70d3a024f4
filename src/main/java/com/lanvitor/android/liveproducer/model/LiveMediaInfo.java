/*
 * MediaInfo with an integer status; STATUS_0 names the zero value.
 */
package com.lanvitor.android.liveproducer.model;

public class LiveMediaInfo extends MediaInfo {
    public static final int STATUS_0 = 0;
    public int status;
}
