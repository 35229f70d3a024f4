/*
 * Tracks pages that have started but not yet ended, keyed by page ID in a map that every access
 * locks. pageStart stores the entry, and pageEnd removes it and returns a new entry carrying the
 * elapsed time. getRemainedPages drains whatever is still open.
 */
package com.lanvitor.android.sdk.mobstat.lib.entry;

import android.text.TextUtils;

import com.lanvitor.android.sdk.clocksync.SyncedClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用来跟踪在入口处启动的Page，调用pageEnd时对应跟踪即时间。<br/>
 * 确保按pageID跟踪。
 */
public class PageTrack {
    public final Map<String, PageEntry> pages = new HashMap<>();

    /**
     * Returns null rather than an empty list when nothing is open; otherwise it returns all open
     * entries and empties the map.
     */
    public List<PageEntry> getRemainedPages() {
        if (pages.size() <= 0) {
            return null;
        }
        synchronized (pages) {
            List<PageEntry> result = new ArrayList<>(pages.values());
            pages.clear();
            return result;
        }
    }

    /**
     * 遇到pageEnd的时候，调用并得到带有duration值的PageEntry实例用来完成上报。
     *
     * @param pageId
     * @return PageEntry 结束后的PageEntry实例。
     */
    public PageEntry pageEnd(String pageId) {
        if (TextUtils.isEmpty(pageId)) {
            return null;
        }
        PageEntry pageEntry;
        synchronized (pages) {
            // Removing the entry means a second pageEnd for the same ID, or one with no matching
            // pageStart, returns null.
            pageEntry = pages.remove(pageId);
            if (pageEntry == null) {
                return null;
            }
        }
        // Only the ID, duration and time are set; other fields of the start entry are not carried
        // over. For example, entering at 10,000 ms and ending at 12,500 ms gives a duration of
        // 2,500 and an enter time of 12,500, the end time.
        PageEntry pageEntry1 = new PageEntry();
        long currentTime = SyncedClock.getDefault().currentTimeMillis();
        pageEntry1.setDuration(currentTime - pageEntry.getEnterTime());
        pageEntry1.setEnterTime(currentTime);
        pageEntry1.setPageID(pageId);
        return pageEntry1;
    }

    /**
     * 遇到pageStart的时候，将pageEntry存起来。
     *
     * @param pageEntry
     */
    public void pageStart(PageEntry pageEntry) {
        // pageEntry must be non-null. An entry with an empty ID is dropped, and a repeated ID
        // overwrites the earlier entry, so the later enter time wins.
        if (TextUtils.isEmpty(pageEntry.getPageID())) {
            return;
        }
        synchronized (pages) {
            pages.put(pageEntry.getPageID(), pageEntry);
        }
    }
}
