/*
 * Picks the base URL for requests. A custom URL wins when one is set; otherwise the URL for the
 * host's current BuildType is used. The Builder collects up to five raw URLs and a forceUseHttp
 * flag, and the constructor normalizes each of them once. select() reads Sdk.getHostInfo() at call
 * time, so Sdk.init must have run before select() unless a custom URL was given.
 */
package com.lanvitor.android.sdk.sdkbase;

import android.text.TextUtils;

/**
 * 01 根据BuildType字段按需返回不同的Url值
 * 02 外部可以直接指定Url值
 */
public final class BaseUrlSelector {
    public final String url;
    public final BuildType.Selector<String> selector;

    /**
     * build() passes the builder's own forceUseHttp flag here, so the same rule applies to all
     * five URLs.
     */
    public BaseUrlSelector(Builder builder, boolean forceUseHttp) {
        final String prodUrl = normalizeUrl(builder.prodUrl, forceUseHttp);
        final String preUrl = normalizeUrl(builder.preUrl, forceUseHttp);
        final String testUrl = normalizeUrl(builder.testUrl, forceUseHttp);
        final String devUrl = normalizeUrl(builder.devUrl, forceUseHttp);
        // Each build type maps to its pre-normalized URL; a type whose URL was never set yields
        // "".
        selector = new BuildType.Selector<String>() {
            @Override
            public String onBuildTypeDev() {
                return devUrl;
            }

            @Override
            public String onBuildTypeTest() {
                return testUrl;
            }

            @Override
            public String onBuildTypePre() {
                return preUrl;
            }

            @Override
            public String onBuildTypeProd() {
                return prodUrl;
            }
        };

        // An unset custom URL normalizes to "", which select() reads as "none given".
        this.url = normalizeUrl(builder.customUrl, forceUseHttp);

    }

    /**
     * 根据指定的变体选择基准url
     */
    public String select() {
        // normalizeUrl turns a null custom URL into "", so this emptiness test covers both the
        // null and the unset case.
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        // BuildType decides which selector branch runs; the result is "" if that type's URL was
        // never set.
        return Sdk.getHostInfo().getBuildType().select(selector);
    }

    public static String normalizeUrl(String originUrl, boolean forceUseHttp) {
        if (originUrl == null || originUrl.length() == 0) {
            return "";
        } else {
            final String directUrl = originUrl.trim();
            final int protocolSeparatorIndex = directUrl.indexOf("://");
            if (protocolSeparatorIndex < 0) {
                // Without any "://", http is assumed, whatever forceUseHttp says.
                return "http://" + directUrl;
            }
            final String leftPart = directUrl.substring(0, protocolSeparatorIndex);
            // The scheme is compared case-insensitively, so "HTTPS" and "https" both downgrade;
            // only the part before "://" is replaced.
            if (forceUseHttp && leftPart.equalsIgnoreCase("https")) {
                return "http" + directUrl.substring(protocolSeparatorIndex);
            }
            return directUrl;
        }
    }

    public static final class Builder {
        public String prodUrl;
        public String preUrl;
        public String testUrl;
        public String devUrl;
        public String customUrl;
        public boolean forceUseHttp;

        public Builder() {
        }

        public Builder setProdUrl(String url) {
            this.prodUrl = url;
            return this;
        }

        public Builder setPreUrl(String url) {
            this.preUrl = url;
            return this;
        }

        public Builder setTestUrl(String url) {
            this.testUrl = url;
            return this;
        }

        public Builder setDevUrl(String url) {
            this.devUrl = url;
            return this;
        }

        public Builder setCustomUrl(String url) {
            this.customUrl = url;
            return this;
        }

        /**
         * 强制使用http://
         */
        public Builder forceUseHttp(boolean useHttp) {
            forceUseHttp = useHttp;
            return this;
        }

        public BaseUrlSelector build() {
            return new BaseUrlSelector(this, forceUseHttp);
        }
    }
}
