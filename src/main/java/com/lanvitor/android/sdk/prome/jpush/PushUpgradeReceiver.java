/*
 * Detects upgrade pushes among JPush custom-message broadcasts and passes their message body to
 * Prome.pushUpgrade. onReceive drops intents without extras, handleJPushReceiver accepts only the
 * message-received action, and handlePushUpgrade parses the extra JSON and checks its msgType
 * field. Both static methods are public, so another JPush receiver can call them with its own
 * bundle.
 */
package com.lanvitor.android.sdk.prome.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.jpush.android.api.JPushInterface;

import com.lanvitor.android.sdk.prome.Prome;
import com.lanvitor.android.sdk.prome.utils.PromeLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PushUpgradeReceiver extends BroadcastReceiver {
    /**
     * 消息的类型，type放在JSONObject的extra对象内
     */
    public static final String JSON_OBJ_TYPE_MSG_KEY = "msgType"; // 消息类型

    /**
     * 处理升级消息, adapt to jpush
     */
    public static boolean handlePushUpgrade(@NonNull Bundle bundle) {
        // A missing key defaults to "{}", so parsing sees an empty object with no msgType and the
        // method returns false rather than failing on null.
        String extJson = bundle.getString(JPushInterface.EXTRA_EXTRA, "{}");
        String msg = bundle.getString(JPushInterface.EXTRA_MESSAGE, "{}");
        PromeLog.i("Get Push extra->" + extJson);
        PromeLog.i("Get Push message->" + msg);

        // Only an explicitly empty extra string reaches this branch, because a missing key already
        // becomes "{}".
        if (TextUtils.isEmpty(extJson)) {
            return false;
        }

        String type = null;
        try {
            JSONObject extObj = new JSONObject(extJson);
            // isNull is true both for an absent key and for a JSON null, so type stays null in
            // either case.
            if (!extObj.isNull(JSON_OBJ_TYPE_MSG_KEY)) {
                type = extObj.optString(JSON_OBJ_TYPE_MSG_KEY);
            }
        } catch (JSONException e) {
            // Malformed JSON also leaves type null, which falls through to false.
            e.printStackTrace();
        }

        // optString turns a numeric value into text, so both {"msgType":"99"} and {"msgType":99}
        // match. TextUtils.equals also accepts a null type.
        if (TextUtils.equals(type, "99")) {
            Prome.pushUpgrade(msg);
            return true;
        }
        return false;
    }

    /**
     * 处理Jpush通知事件
     */
    public static boolean handleJPushReceiver(Context context, String action, @NonNull Bundle bundle) {
        // Any other action, including null, returns false without reading the bundle.
        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
            return handlePushUpgrade(bundle);
        }

        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        handleJPushReceiver(context, action, bundle);
    }
}
