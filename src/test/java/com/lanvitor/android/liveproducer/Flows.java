/*
 * Helpers that repeat a user's steps through the app from inside a test. They cover calling
 * LiveService and waiting for its callback, logging in, opening LiveSettingActivity and choosing a
 * platform, planting login cookies, and reading the latest toast or dialog. Every waiting helper
 * relies on Waits.until, so a step that never completes fails after 10 s.
 */
package com.lanvitor.android.liveproducer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvitor.android.Waits;
import com.lanvitor.android.liveproducer.model.Platform;
import com.lanvitor.android.liveproducer.net.model.AppLoginInfo;
import com.lanvitor.android.liveproducer.net.service.LiveService;
import com.lanvitor.android.liveproducer.net.service.ResponseCallback;
import com.lanvitor.android.liveproducer.setting.LiveSettingActivity;
import com.lanvitor.android.liveproducer.setting.adapter.PlatformAdapter;
import com.lanvitor.android.liveproducer.utils.StorageHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import standin.RelayServer;

/**
 * The steps a user takes on the way to a screen, done as the app does them.
 */
public final class Flows {

    /** one LiveService call's answer */
    public static final class Answer<T> implements ResponseCallback<T> {
        /**
         * Filled in by whichever callback arrives. code keeps its default 0 on success, and result
         * stays null on error.
         */
        public T result;
        public int code;
        /**
         * Set on both paths, so call stops waiting after a success or an error alike.
         */
        public boolean done;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onError(int code, String message) {
            this.code = code;
            done = true;
        }

        @Override
        public void onBeforeRequest() {
        }
    }

    /**
     * The request must hand the Answer to a LiveService method as its callback. call then steps
     * the looper until a callback fires and returns the Answer to be read.
     */
    public static <T> Answer<T> call(Consumer<ResponseCallback<T>> request) {
        Answer<T> answer = new Answer<>();
        request.accept(answer);
        Waits.until(() -> answer.done);
        return answer;
    }

    /** logs the app in as AppLoginActivity does */
    public static void loginApp(RelayServer relay, String phone, boolean beta) {
        // The phone goes into betaPhones before any request is made for it.
        if (beta) {
            relay.betaPhones.add(phone);
        }
        call(callback -> LiveService.sendVerifyCode(phone, callback));
        // Uses the code the relay recorded for this phone during the send above. The returned
        // login info is then stored the way the app stores it after a successful login.
        AppLoginInfo info = Flows.<AppLoginInfo>call(callback -> LiveService.userLogin(phone, relay.smsCodes.get(phone), callback)).result;
        StorageHelper.getInstance().setAppLogin(info);
        StorageHelper.getInstance().setUserPhone(phone);
    }

    public static LiveSettingActivity openSettings() {
        LiveSettingActivity activity = Robolectric.buildActivity(LiveSettingActivity.class).setup().get();
        // Runs the tasks posted during setup, so the activity has settled before the test uses it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static void select(LiveSettingActivity activity, Platform platform) {
        // The spinner is set by the platform's index in the adapter's list. The activity's
        // platform field changes only once its selection listener runs, hence the wait.
        activity.platformSpinner.setSelection(((PlatformAdapter) activity.platformSpinner.getAdapter()).platforms.indexOf(platform));
        Waits.until(() -> activity.platform == platform);
    }

    /** what the Taobao login page leaves behind */
    public static void taobaoCookies(String unb) {
        // Sets two cookies under the URL StorageHelper names: cookie2, derived from unb, and unb
        // itself.
        CookieManager.getInstance().setCookie(StorageHelper.TAOBAO_COOKIE_URL, "cookie2=c2" + unb);
        CookieManager.getInstance().setCookie(StorageHelper.TAOBAO_COOKIE_URL, "unb=" + unb);
    }

    /** the text of the latest toast, SCToast's included */
    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // A toast with a custom view carries its text in widget_toast_message. Any other toast
        // falls through to the plain toast text.
        if (toast.getView() != null) {
            TextView message = toast.getView().findViewById(R.id.widget_toast_message);
            if (message != null) {
                return message.getText().toString();
            }
        }
        return ShadowToast.getTextOfLatestToast();
    }

    public static void toastSays(String text) {
        // String.valueOf lets a missing toast read as "null" instead of failing startsWith.
        Waits.until(() -> String.valueOf(lastToast()).startsWith(text));
    }

    public static <T extends Dialog> T latestDialog(Class<T> type) {
        // Waits until the newest dialog is of the requested type and showing, then returns it cast
        // to that type.
        Waits.until(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }
}
