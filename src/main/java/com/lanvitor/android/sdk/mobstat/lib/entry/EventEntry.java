/*
 * Mutable bean for one tracked event. Every field is public and also has a plain getter and setter
 * pair. None of them validate or transform values, so nulls and any strings pass straight through.
 */
package com.lanvitor.android.sdk.mobstat.lib.entry;

/**
 * One tracked event, as stored and uploaded by the event plugin.
 */
public class EventEntry {
    /**
     * Id of the event before this one, as the caller sets it. This class never checks that the
     * referenced event exists.
     */
    public String preEventId;
    public String eventId;
    public String platform;
    /**
     * Kept as raw text. This class neither parses nor validates it, so malformed JSON is stored as
     * given.
     */
    public String attributes;
    /**
     * Primitive long, so it defaults to 0 when never set. Its unit is fixed by whoever fills it,
     * not by this class.
     */
    public long timestamp;
    /**
     * The shop and user fields default to null when unset, and the getters return them unchanged.
     */
    public String shopCode;
    public String userId;
    public String userTag;

    public String getPreEventId() {
        return preEventId;
    }

    public void setPreEventId(String preEventId) {
        this.preEventId = preEventId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * @return the attributes as JSON object text, or null when there are none
     */
    public String getAttributes() {
        return attributes;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getShopCode() {
        return shopCode;
    }

    public void setShopCode(String shopCode) {
        this.shopCode = shopCode;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserTag() {
        return userTag;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }
}
