/*
 * Only three constants; the JPush SDK class also has static methods such as init.
 */
package cn.jpush.android.api;

/**
 * Stand-in for JPush's JPushInterface (the push SDK isn't served): the intent action and extras of
 * a custom message, as the upgrade receiver reads them.
 */
public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
}
