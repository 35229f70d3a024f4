/*
 * Builds page and event records for the statistics library and passes them to UploadManager. The
 * setters store user, tag, shop and platform values, and trackEvent copies them into every event.
 * startPage records an entry with a synced enter time in PageTrack, endPage closes it and uploads
 * it, and flush uploads whatever pages PageTrack still holds. When MobStat's interceptor is set,
 * each record first passes through it, and the interceptor may replace the record or drop it by
 * returning null.
 */
package unnamed;

import com.lanvitor.android.sdk.clocksync.SyncedClock;
import com.lanvitor.android.sdk.dataupload.upload.UploadManager;
import com.lanvitor.android.sdk.mobstat.lib.MobStat;
import com.lanvitor.android.sdk.mobstat.lib.entry.EventEntry;
import com.lanvitor.android.sdk.mobstat.lib.entry.PageEntry;
import com.lanvitor.android.sdk.mobstat.lib.entry.PageTrack;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MobStatReporter implements StatsReporter {

    public String userId;
    public String userTag;
    public String shopCode;
    public String platform;

    public PageTrack pageTrack = new PageTrack();
    /**
     * Static, so event chaining spans all instances. After tracking A then B, B's previous ID is
     * A, and the very first event gets null.
     */
    public static String previousEventId;


    @Override
    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    @Override
    public void setShopCode(String shopCode) {
        this.shopCode = shopCode;
    }

    @Override
    public void endPage(String pageID, int pageType) {
        PageEntry pageEntry = pageTrack.pageEnd(pageID);
        if (pageEntry != null) {
            pageEntry.setPageType(pageType);
            MobStat.Interceptor interceptor = MobStat.interceptor;
            if (interceptor != null) {
                try {
                    // If the interceptor throws, the assignment never happens and the unmodified
                    // entry is still uploaded.
                    pageEntry = interceptor.onPageEvent(pageEntry);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (pageEntry != null) {
                UploadManager.submit(pageEntry);
            }
        }

    }

    @Override
    public void startPage(String pageID, int pageType) {
        PageEntry pageEntry = new PageEntry();
        pageEntry.setEnterTime(SyncedClock.getDefault().currentTimeMillis());
        pageEntry.setDuration(-1);
        pageEntry.setPageID(pageID);
        pageEntry.setPageType(pageType);
        pageTrack.pageStart(pageEntry);

    }

    @Override
    public void trackEvent(String eventID, Map<String, String> attributes) {
        EventEntry eventEntry = new EventEntry();

        eventEntry.setPreEventId(previousEventId);
        previousEventId = eventID;
        eventEntry.setEventId(eventID);

        eventEntry.setPlatform(platform);

        // Null or empty attributes leave the attributes field unset rather than storing an empty
        // JSON object.
        if (attributes != null && attributes.size() > 0) {
            eventEntry.setAttributes(new JSONObject(attributes).toString());
        }
        eventEntry.setTimestamp(SyncedClock.getDefault().currentTimeMillis());
        eventEntry.setShopCode(shopCode);
        eventEntry.setUserId(userId);
        eventEntry.setUserTag(userTag);
        //事件埋点处理
        MobStat.Interceptor interceptor = MobStat.interceptor;
        if (interceptor != null) {
            try {
                eventEntry = interceptor.onEvent(eventEntry);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (eventEntry != null) {
            UploadManager.submit(eventEntry);
        }
    }


    @Override
    public void flush() {
        List<PageEntry> remainedPages = pageTrack.getRemainedPages();
        if (remainedPages != null && remainedPages.size() > 0) {
            MobStat.Interceptor interceptor = MobStat.interceptor;
            // Without an interceptor the pages go up in one batch. With one, each page is filtered
            // and submitted on its own.
            if (interceptor == null) {
                UploadManager.submitList(remainedPages, PageEntry.class);
            } else {
                for (PageEntry entry : remainedPages) {
                    try {
                        entry = interceptor.onPageEvent(entry);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (entry != null) {
                        UploadManager.submit(entry);
                    }
                }
            }
        }
    }
}
