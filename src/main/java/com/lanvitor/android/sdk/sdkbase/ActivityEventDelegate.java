/*
 * Runs a static, ordered chain of Activity event callbacks, which SdkSupportActivity feeds through
 * the single dispatcher object. Callbacks are added at the front or back of a LinkedList and
 * removed by equality. On each event the dispatcher walks a snapshot of the list, so changes made
 * during dispatch apply next time. Lifecycle events reach every callback; an exception is printed
 * and the loop moves on, so one failing callback doesn't stop the others. Key and touch events
 * pass through the chain like a filter: each callback gets the previous one's result, and null
 * ends the chain.
 */
package com.lanvitor.android.sdk.sdkbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 外部委托，用于接收拦截各种Activity事件
 */
@SuppressWarnings("WeakerAccess")
public final class ActivityEventDelegate {
    /**
     * List order is dispatch order, front first; the list is public and has no locking.
     */
    public static final LinkedList<ActivityEventCallbacks> callbacks = new LinkedList<>();
    /**
     * The one object every SdkSupportActivity calls; it implements the same interface as the
     * callbacks it fans out to.
     */
    public static final ActivityEventCallbacks dispatcher = new ActivityEventCallbacks() {
        @Override
        public void onActivityCreating(Activity activity, Bundle savedInstanceState) {
            // The snapshot copy lets a callback add or remove callbacks, itself included, while
            // the loop runs, without a ConcurrentModificationException.
            for (ActivityEventCallbacks cb : new ArrayList<>(ActivityEventDelegate.getCallbacks())) {
                try {
                    cb.onActivityCreating(activity, savedInstanceState);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onActivityDestroying(Activity activity) {
            for (ActivityEventCallbacks cb : new ArrayList<>(ActivityEventDelegate.getCallbacks())) {
                try {
                    cb.onActivityDestroying(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onActivityNewIntent(Activity activity, Intent intent) {
            for (ActivityEventCallbacks cb : new ArrayList<>(ActivityEventDelegate.getCallbacks())) {
                try {
                    cb.onActivityNewIntent(activity, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public KeyEvent onDispatchingKeyEvent(Activity activity, KeyEvent e) {
            for (ActivityEventCallbacks cb : new ArrayList<>(ActivityEventDelegate.getCallbacks())) {
                try {
                    // Each callback sees the event the previous one returned and may replace it.
                    // With callbacks A then B, B gets A's result; if A returns null, B is never
                    // called and null is returned.
                    e = cb.onDispatchingKeyEvent(activity, e);
                    if (e == null) {
                        break;
                    }
                } catch (Exception exp) {
                    // A callback that throws leaves e as it was before that call, so the next
                    // callback gets the earlier event.
                    exp.printStackTrace();
                }
            }
            // A null result tells SdkSupportActivity that the key event was consumed.
            return e;
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            for (ActivityEventCallbacks cb : new ArrayList<>(ActivityEventDelegate.getCallbacks())) {
                try {
                    cb.onActivityResult(activity, requestCode, resultCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public MotionEvent onDispatchingTouchEvent(Activity activity, MotionEvent ev) {

            for (ActivityEventCallbacks cb : new ArrayList<>(ActivityEventDelegate.getCallbacks())) {
                try {
                    // Chained like key events: a null result stops the loop and is returned, so
                    // the Activity skips its own touch handling.
                    ev = cb.onDispatchingTouchEvent(activity, ev);
                    if (ev == null) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return ev;
        }
    };

    /**
     * 外部需要监听该事件，请使用该监听器。
     *
     * @see #appendActivityEventCallbacks(ActivityEventCallbacks)
     * @see #addAsFirstActivityEventCallbacks(ActivityEventCallbacks)
     * @see #removeActivityEventCallbacks(ActivityEventCallbacks)
     */
    public interface ActivityEventCallbacks {
        /**
         * 当前Activity调用super.onCreate()之后回调。
         *
         * <p><b>上下文依赖：</b>
         * {@link android.app.Activity}</p>
         */
        void onActivityCreating(Activity activity, Bundle savedInstanceState);

        /**
         * 当前Activity调用super.onDestroy()之前回调，可以做一些清理操作。
         * <p><b>上下文依赖：</b>
         * {@link android.app.Activity}</p>
         */
        void onActivityDestroying(Activity activity);

        /**
         * 当前Activity调用super.onNewIntent()之前回调
         * <p><b>上下文依赖：</b>
         * {@link android.app.Activity}</p>
         */
        void onActivityNewIntent(Activity activity, Intent newIntent);

        /**
         * 分发键盘事件。
         * 这里返回一个KeyEvent对象，如果key抬起或者按下等动作要被忽略，直接返回null即可
         *
         * @return 返回的KeyEvent对象会调用super.dispatchKeyEvent()继续分发，返回null则不再分发
         */
        KeyEvent onDispatchingKeyEvent(Activity activity, KeyEvent event);

        /**
         * 调用super之后回调
         */
        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

        /**
         * 分发触摸事件，返回null则不再分发
         */
        MotionEvent onDispatchingTouchEvent(Activity activity, MotionEvent ev);
    }

    /**
     * No-op base whose two filter methods return the event unchanged. A subclass that overrides
     * only some methods therefore leaves key and touch events in the chain untouched.
     */
    public static abstract class ActivityEventCallbacksAdapter implements ActivityEventCallbacks {
        @Override
        public void onActivityCreating(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityDestroying(Activity activity) {

        }

        @Override
        public void onActivityNewIntent(Activity activity, Intent newIntent) {

        }

        @Override
        public KeyEvent onDispatchingKeyEvent(Activity activity, KeyEvent event) {
            return event;
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        }

        @Override
        public MotionEvent onDispatchingTouchEvent(Activity activity, MotionEvent ev) {
            return ev;
        }
    }

    /**
     * 将{@link com.lanvitor.android.sdk.sdkbase.ActivityEventDelegate.ActivityEventCallbacks}添加到分发链前面。
     *
     * @param callbackExpected 分发对象
     */
    public static void addAsFirstActivityEventCallbacks(@NonNull ActivityEventCallbacks callbackExpected) {
        // Callbacks at the front run first, so this one sees key and touch events before any
        // appended callback and can swallow them.
        callbacks.addFirst(callbackExpected);
    }

    /**
     * 将{@link com.lanvitor.android.sdk.sdkbase.ActivityEventDelegate.ActivityEventCallbacks}添加到分发链尾部。
     *
     * @param callbackExpected 分发对象
     */
    public static void appendActivityEventCallbacks(@NonNull ActivityEventCallbacks callbackExpected) {
        callbacks.addLast(callbackExpected);
    }

    /**
     * 从分发链中删除{@link com.lanvitor.android.sdk.sdkbase.ActivityEventDelegate.ActivityEventCallbacks}
     *
     * @param callbackExpected 分发对象
     */
    public static void removeActivityEventCallbacks(@NonNull ActivityEventCallbacks callbackExpected) {
        // Removes only the first entry equal to the argument; a callback added twice needs two
        // removals.
        callbacks.remove(callbackExpected);
    }

    /**
     * 获取内部事件分发器，外部无需使用
     */
    @NonNull
    public static ActivityEventCallbacks getDispatcher() {
        return dispatcher;
    }

    /**
     * Returns the live list, not a copy; the dispatcher makes its own copy before each loop.
     */
    public static LinkedList<ActivityEventCallbacks> getCallbacks() {
        return callbacks;
    }
}
