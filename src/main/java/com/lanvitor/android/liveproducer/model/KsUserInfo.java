/*
 * Serializable user record with an empty constructor and plain getters and setters, so it can be
 * built field by field and serialized.
 */
package com.lanvitor.android.liveproducer.model;

import java.io.Serializable;

public class KsUserInfo implements Serializable {
    public String userId;
    public String userName;
    public String headUrl;

    public KsUserInfo() {
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
