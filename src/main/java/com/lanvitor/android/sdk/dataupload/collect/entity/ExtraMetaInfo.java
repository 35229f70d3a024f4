/*
 * Carries three optional app identifiers: channel, edition and a third-party device id. They are
 * built through a Builder whose setters return the builder so calls can be chained. build hands
 * the builder to the constructor, which trims each value and turns null into an empty string. The
 * getters therefore return non-null values unless a public field is reassigned directly.
 */
package com.lanvitor.android.sdk.dataupload.collect.entity;

public final class ExtraMetaInfo {
    /**
     * 差异化渠道标识字段
     */
    public String appChannel;

    /**
     * 差异化版本号字段
     */
    public String appEdition;

    /**
     * 第三方提供的设备Id
     */
    public String thirdPartyDeviceId;

    /**
     * For example, "  beta " becomes "beta" and null becomes "".
     */
    public static String trimOrEmpty(String v) {
        return v == null ? "" : v.trim();
    }

    public static final class Builder {

        public String appChannel;
        public String appEdition;
        public String thirdPartyDeviceId;

        public Builder setAppChannel(String appChannel) {
            this.appChannel = appChannel;
            return this;
        }

        public Builder setAppEdition(String appEdition) {
            this.appEdition = appEdition;
            return this;
        }

        public Builder setThirdPartyDeviceId(String thirdPartyDeviceId) {
            this.thirdPartyDeviceId = thirdPartyDeviceId;
            return this;
        }

        public ExtraMetaInfo build() {
            return new ExtraMetaInfo(this);
        }
    }

    public ExtraMetaInfo(Builder builder) {
        this.appChannel = trimOrEmpty(builder.appChannel);
        this.appEdition = trimOrEmpty(builder.appEdition);
        this.thirdPartyDeviceId = trimOrEmpty(builder.thirdPartyDeviceId);
    }

    public String getAppChannel() {
        return appChannel;
    }

    public String getAppEdition() {
        return appEdition;
    }

    public String getThirdPartyDeviceId() {
        return thirdPartyDeviceId;
    }
}
