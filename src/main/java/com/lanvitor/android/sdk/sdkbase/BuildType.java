/*
 * Names the build variant and maps it to a value through a Selector that has one callback per
 * variant.
 */
package com.lanvitor.android.sdk.sdkbase;

/**
 * 构建变体：生产、预发、测试、开发
 */
public enum BuildType {
    PROD, PRE, TEST, DEV;

    /**
     * 按当前变体调用对应的回调
     */
    public <T> T select(Selector<T> selector) {
        // PROD, and any variant added later without its own case, falls to onBuildTypeProd.
        switch (this) {
            case DEV:
                return selector.onBuildTypeDev();
            case TEST:
                return selector.onBuildTypeTest();
            case PRE:
                return selector.onBuildTypePre();
            default:
                return selector.onBuildTypeProd();
        }
    }

    public interface Selector<T> {
        T onBuildTypeDev();

        T onBuildTypeTest();

        T onBuildTypePre();

        T onBuildTypeProd();
    }
}
