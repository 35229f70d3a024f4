/*
 * Mutable bean for one page visit, with public fields and plain getters and setters. No validation
 * happens here.
 */
package com.lanvitor.android.sdk.mobstat.lib.entry;

/**
 * One page visit, as stored and uploaded by the page plugin. A duration of -1 marks a page that
 * was still open.
 */
public class PageEntry {
    public String pageID;
    /**
     * Integer type code set by the caller; its values are not defined in this class.
     */
    public int pageType;
    public long enterTime;
    /**
     * Defaults to 0 when never set, so the -1 still-open marker only appears if a caller sets it
     * explicitly.
     */
    public long duration;

    public String getPageID() {
        return pageID;
    }

    public void setPageID(String pageID) {
        this.pageID = pageID;
    }

    public int getPageType() {
        return pageType;
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    public long getEnterTime() {
        return enterTime;
    }

    public void setEnterTime(long enterTime) {
        this.enterTime = enterTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
