/*
 * Static entry point for statistics that hands every event, page and user-setting call to the
 * shared tracker, a StatsReporter that starts as a MobStatReporter and can be replaced through its
 * public field. The init overloads register the event and page collection plugins with
 * UploadManager and then set the device ID as the user tag. hasInit reports true once that
 * registration has happened. The interceptor is held in a public static field that setInterceptor
 * swaps.
 */
package com.lanvitor.android.sdk.mobstat.lib;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvitor.android.sdk.dataupload.collect.InformationCollector;
import com.lanvitor.android.sdk.dataupload.upload.UploadManager;
import com.lanvitor.android.sdk.mobstat.lib.entry.EventEntry;
import com.lanvitor.android.sdk.mobstat.lib.entry.PageEntry;
import com.lanvitor.android.sdk.mobstat.lib.plugin.EventPlugin;
import com.lanvitor.android.sdk.mobstat.lib.plugin.PagePlugin;

import java.util.Map;

import unnamed.MobStatReporter;
import unnamed.StatsReporter;

/**
 * 统计事件的入口。
 */
public class MobStat {
    /**
     * 安卓页面
     */
    public static final int PAGE_TYPE_ANDROID = 1;
    /**
     * iOS页面
     */
    public static final int PAGE_TYPE_IOS = 2;
    /**
     * React Native页面
     */
    public static final int PAGE_TYPE_RN = 3;
    /**
     * HTML 5页面
     */
    public static final int PAGE_TYPE_H5 = 4;

    /**
     * Public and mutable, so any caller can swap the reporter; each static method below reads this
     * field when it is called.
     */
    public static StatsReporter tracker = new MobStatReporter();

    /**
     * 获取当前是否已经初始化。<p/>
     * 
     * @return <ul>
     *         <li>true 代表已初始化;</li>
     *         <li>false 代表未初始化;</li>
     *         </ul>
     * 
     */
    public static boolean hasInit() {
        // Initialization is judged only by whether UploadManager returns a non-null plugin for the
        // event plugin's code, so registering the page plugin alone would not count.
        return UploadManager.getCollectPluginByCode(EventPlugin.get().pluginCode()) != null;
    }

    /**
     * 注册事件与页面采集插件，并以设备ID作为userTag。
     * 
     * @param context
     */
    @Deprecated
    public static void init(Context context) {

        // Both plugins are registered before the user tag is set, so the device ID tag is applied
        // only after collection is set up.
        UploadManager.register(EventPlugin.get());
        UploadManager.register(PagePlugin.get());

        setUserTag(InformationCollector.getInstance().getDeviceId(context));

    }

    /**
     * 初始化SDK。
     * 
     * @param context
     * @param platform 设备类型
     */
    public static void init(Context context, String platform) {
        init(context);
        // The platform is set after init(context), so it is applied after the device ID user tag.
        setPlatform(platform);
    }

    /**
     * 手动埋点统计事件（无参数）。
     * 
     * @param eventID
     */
    public static void onEvent(String eventID) {
        // A null tag map marks an event with no parameters.
        tracker.trackEvent(eventID, null);
    }

    /**
     * 手动埋点统计事件（含参数）。
     * 
     * @param eventID
     * @param tagMap 参数
     */
    public static void onEvent(String eventID, Map<String, String> tagMap) {
        tracker.trackEvent(eventID, tagMap);
    }

    /**
     * 手动埋点统计事件（含参数）。
     * 
     * @param eventID
     * @param jsonString Json串参数
     */
    public static void onEvent(String eventID, String jsonString) {
        // Gson returns null for a null or empty string, so such input reaches the tracker as a
        // null map, the same as onEvent(eventID); malformed JSON throws a JsonSyntaxException to
        // the caller.
        Gson gson = new Gson();
        Map<String, String> tagMap = gson.fromJson(jsonString, new TypeToken<Map<String, String>>() {
        }.getType());
        tracker.trackEvent(eventID, tagMap);
    }

    /**
     * 以安卓页面类型结束该Context对应页面的统计。
     * 
     * @param context
     */
    public static void onPause(Context context) {
        // The page name is the Context's fully qualified class name, such as
        // com.example.MainActivity, so every instance of one class reports under the same name.
        MobStat.onPageEnd(context.getClass().getName(), PAGE_TYPE_ANDROID);
    }

    /**
     * 以安卓页面类型开始该Context对应页面的统计。
     * 
     * @param context
     */
    public static void onResume(Context context) {
        MobStat.onPageStart(context.getClass().getName(), PAGE_TYPE_ANDROID);
    }

    /**
     * 进入页面，记录页面访问
     * 
     * @param pageName 页面名称
     */
    public static void onPageStart(String pageName, int type) {
        tracker.startPage(pageName, type);
    }

    /**
     * 离开页面，记录页面访问
     * 
     * @param pageName 页面名称
     */
    public static void onPageEnd(String pageName, int type) {
        tracker.endPage(pageName, type);
    }

    /**
     * 页面统计，"begin"开始，"end"结束
     * 
     * @param pageName 页面标识
     * @param eventParams 事件参数
     */
    public static void onTrackPage(String pageName, int type, String eventParams) {
        // Matching is exact and case-sensitive: "Begin", null or any other value falls through
        // both branches and nothing is recorded.
        if ("begin".equals(eventParams)) {
            MobStat.onPageStart(pageName, type);
        } else if ("end".equals(eventParams)) {
            MobStat.onPageEnd(pageName, type);
        }
    }

    /**
     * 触发统计数据上传。
     */
    public static void uploadData() {
        tracker.flush();
    }

    /**
     * 等同于init(context)，channel不再使用。
     * 
     * @param channel
     */
    @Deprecated
    public static void init(Context context, int channel) {
        init(context);
    }

    /**
     * 等同于init(context)，needCache不再使用。
     * 
     * @param context
     * @param needCache
     */
    @Deprecated
    public static void init(Context context, boolean needCache) {
        init(context);
    }

    /**
     * 设置店铺编码。
     * 
     * @param channel
     */
    public static void setShopCode(String channel) {
        // The parameter is named channel, but it is passed on as the shop code.
        tracker.setShopCode(channel);
    }

    /**
     * 设置用户ID，各服务器的用户ID。
     * 
     * @param userId
     */
    public static void setUserId(String userId) {
        tracker.setUserId(userId);
    }

    /**
     * 设置要上传的自定义userTag。
     * 
     * @param tag
     */
    public static void setUserTag(String tag) {
        tracker.setUserTag(tag);
    }

    /**
     * 设置要上传的设备类型。
     * 
     * @param platform String
     */
    public static void setPlatform(String platform) {
        tracker.setPlatform(platform);
    }

    /**
     * 事件或页面统计拦截器接口。
     */
    public interface Interceptor {
        /**
         * 页面事件拦截器
         * 
         * @param pageEntry 原页面统计数据。
         * @return 处理后的页面统计数据。
         */
        PageEntry onPageEvent(PageEntry pageEntry);

        /**
         * 事件拦截器
         * 
         * @param eventEntry 原始事件统计数据
         * @return 处理后的事件统计数据。
         */
        EventEntry onEvent(EventEntry eventEntry);
    }

    /**
     * Stays null until setInterceptor is called; this class only stores it and does not call it.
     */
    public static Interceptor interceptor = null;

    /**
     * 增加一个拦截器。
     * 
     * @param interceptor 拦截器实例。
     * @return 上一个拦截器（最初为null）。
     */
    public static Interceptor setInterceptor(Interceptor interceptor) {
        // Only one interceptor is held; a new one replaces the old instead of chaining. Returning
        // the previous one lets a caller restore it later.
        Interceptor previousInterceptor = MobStat.interceptor;
        MobStat.interceptor = interceptor;
        return previousInterceptor;
    }
}
