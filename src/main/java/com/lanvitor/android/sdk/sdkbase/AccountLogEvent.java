/*
 * Keeps one global list of login/logout listeners and lets a separate Notifier singleton broadcast
 * events to them. Listeners register through AccountLogEvent.instance. Notifier reads that same
 * list, snapshots it, and calls each listener in registration order, passing the account info and
 * the externalRequired flag through unchanged. No locking is done around the list.
 */
package com.lanvitor.android.sdk.sdkbase;

import java.util.ArrayList;
import java.util.List;

/**
 * 帐号登录相关事件
 */
@SuppressWarnings("WeakerAccess")
public final class AccountLogEvent {
    ///////////////////////////////////////////////////////////////////////////
    // Listener
    ///////////////////////////////////////////////////////////////////////////
    /**
     * 用户登录/登出监听器
     */
    public interface OnAccountChangedListener {
        /**
         * 用户登录事件
         *
         * @param info 用户信息
         */
        void onAccountLoggedIn(AccountInfo info, boolean externalRequired);

        /**
         * 用户登出事件
         *
         * @param info 用户信息
         */
        void onAccountLoggedOut(AccountInfo info, boolean externalRequired);
    }

    /**
     * Single shared registry; Sdk.accountObservable() returns this object.
     */
    public static final AccountLogEvent instance = new AccountLogEvent();
    /**
     * Plain ArrayList, so duplicates are kept: a listener registered twice is notified twice, and
     * one unregister removes only one occurrence.
     */
    public final List<OnAccountChangedListener> listeners = new ArrayList<>();

    /**
     * 添加用户登录/登出监听器
     *
     * @param l 将要被添加的监听器
     */
    public void registerListener(OnAccountChangedListener l) {
        // Null is ignored so the notify loops never call a method on a null entry.
        if (l == null) return;
        listeners.add(l);
    }

    /**
     * 移除用户登录/登出监听器
     *
     * @param l 将要被移除的监听器
     */
    public void unregisterListener(OnAccountChangedListener l) {
        if (l == null) return;
        listeners.remove(l);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Notifier
    ///////////////////////////////////////////////////////////////////////////


    public static final class Notifier {
        public static final Notifier instance = new Notifier();

        /**
         * 通知所有的登录监听器
         *
         * @param info 新登录账户的信息
         */
        public void notifyAccountLoggedIn(AccountInfo info, boolean externalRequired) {
            // Iterating a copy lets a listener register or unregister, even itself, during the
            // callback without a ConcurrentModificationException; such changes apply from the next
            // notification.
            ArrayList<OnAccountChangedListener> copy = new ArrayList<>(AccountLogEvent.instance.listeners);
            for (OnAccountChangedListener l : copy) {
                l.onAccountLoggedIn(info, externalRequired);
            }
        }

        /**
         * 通知所有的登出监听器
         *
         * @param info 注销账户的信息
         */
        public void notifyAccountLoggedOut(AccountInfo info, boolean externalRequired) {
            // The same snapshot is taken for logout, so listener changes made inside
            // onAccountLoggedOut apply only to the next notification.
            ArrayList<OnAccountChangedListener> copy = new ArrayList<>(AccountLogEvent.instance.listeners);
            for (OnAccountChangedListener l : copy) {
                l.onAccountLoggedOut(info, externalRequired);
            }
        }

    }
}
