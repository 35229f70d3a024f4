/*
 * Reporting operations for user identity, shop and platform tags, page start and end, and named
 * events with attributes. flush is the call for sending anything an implementation holds.
 */
package unnamed;

import java.util.Map;

/**
 * What MobStat hands its calls to.
 */
public interface StatsReporter {
    void setUserTag(String userTag);

    void setUserId(String userId);

    void setPlatform(String platform);

    void setShopCode(String shopCode);

    void endPage(String pageID, int pageType);

    void startPage(String pageID, int pageType);

    void trackEvent(String eventID, Map<String, String> attributes);

    void flush();
}
