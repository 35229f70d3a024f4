/*
 * A check strategy reports its outcome through the given listener.
 */
package com.lanvitor.android.sdk.prome.check;

/**
 * 检查升级的方式（服务器、推送…）
 */
public interface CheckPolicy {
    void checkUpgrade(CheckListener listener);
}
