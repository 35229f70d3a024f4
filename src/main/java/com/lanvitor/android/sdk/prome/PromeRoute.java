/*
 * Route handlers that let router links open the version changelog page and trigger upgrade checks.
 * goVersionChangelog wraps the changelog URL from Prome in a webview route under the app code's
 * scheme; checkUpgradeInfo turns the three CheckListener outcomes into a map with success and
 * upgradeInfo keys and passes it to the script callback.
 */
package com.lanvitor.android.sdk.prome;

import android.content.Context;

import com.lanvitor.android.router.core.Router;
import com.lanvitor.android.sdk.prome.check.CheckListener;
import com.lanvitor.android.sdk.prome.model.UpgradeInfo;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 页面路由
 *
 */
public class PromeRoute {
    public static void goVersionChangelog(Context context){
        // A null app code becomes empty, giving a route that begins with ://open/webv.
        String appCode = Prome.config.getAppCode() == null ? "" : Prome.config.getAppCode();
        String url = appCode + "://open/webv?url=";

        url = url + URLEncoder.encode(Prome.getVersionChangeLogH5());
        Router.start(context,url);
    }

    public static void checkUpgrade(Context context){
        Prome.checkUpgrade();
    }

    /**
     * 检查更新，结果通过回调返回。
     * @param jsCallback 回调
     */
    public static void checkUpgradeInfo(final Context context, final int jsCallback) {
        Prome.checkUpgrade(new CheckListener() {
            @Override
            public void hasUpgrade(UpgradeInfo upgradeInfo) {
                Map<String, Object> map = new HashMap<>();
                map.put("success", true);
                // Only this case reports the upgrade strategy; the other two callbacks put 0.
                map.put("upgradeInfo", upgradeInfo.getUpgradeStrategy());
                Router.invokeCallback(jsCallback, map);
            }
            @Override
            public void checkFailed() {
                Map<String, Object> map = new HashMap<>();
                map.put("success", false);
                // success is false only when the check itself failed; noUpgrade below reports
                // success true with 0.
                map.put("upgradeInfo", 0);
                Router.invokeCallback(jsCallback, map);
            }
            @Override
            public void noUpgrade() {
                Map<String, Object> map = new HashMap<>();
                map.put("success", true);
                map.put("upgradeInfo", 0);
                Router.invokeCallback(jsCallback, map);
            }
        });
    }

}
