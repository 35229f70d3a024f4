/*
 * Drives the app from its start through its first screens and the SMS login. The tests check the
 * SDKs set up with the Application, the launcher path from splash to MainActivity, the login
 * form's checks and toasts, the direct route to LiveSettingActivity for a stored login, and the
 * agreement pages. Each test builds activities by hand and follows the intents they start through
 * nextStarted from AppTest. The relay in standIns supplies the SMS codes and accounts.
 */
package com.lanvitor.android.liveproducer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvitor.android.Waits;
import com.lanvitor.android.liveproducer.login.AppLoginActivity;
import com.lanvitor.android.liveproducer.main.MainActivity;
import com.lanvitor.android.liveproducer.net.model.AppLoginInfo;
import com.lanvitor.android.liveproducer.setting.LiveSettingActivity;
import com.lanvitor.android.liveproducer.splash.SplashActivity;
import com.lanvitor.android.liveproducer.ui.webview.WebActivity;
import com.lanvitor.android.liveproducer.utils.StorageHelper;
import com.lanvitor.android.sdk.dataupload.upload.UploadManager;
import com.lanvitor.android.sdk.mobstat.lib.MobStat;
import com.lanvitor.android.sdk.sdkbase.Sdk;
import com.lanvitor.scs.kit.SCSKit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import unnamed.MobStatReporter;

public class AppStartTest extends AppTest {
    /**
     * Builds MainActivity through create, start and resume with no intent. The login tests then
     * click on it.
     */
    private MainActivity openMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startRunsEverySdkThenSplashThenMainUnderTheWarning() {
        // These run before any activity is built. They pass only if building the Application from
        // @Config already set up each SDK and handed UploadManager this same Application.
        assertNotNull(SCSKit.getInstance().sai);
        assertEquals("liveproducer", Sdk.getHostInfo().getAppName());
        assertTrue(MobStat.hasInit());
        assertEquals(app, UploadManager.application);

        // standIns.upgrade records the upgrade check from a background call, so the test waits for
        // it instead of asserting at once.
        Waits.until(() -> standIns.upgrade.checks.contains("YOUR_APP_CODE 1.2.0"));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // Two seconds of looper time let the splash screen post its move to MainActivity, and
        // nextStarted then picks that intent out of the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
        // The warning must be showing as the latest AlertDialog, with that title, as soon as
        // MainActivity is set up.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("警告", shadowOf(warning).getTitle().toString());
    }

    @Test
    public void loginWithTheSmsCodeOpensTheSettings() {
        MainActivity main = openMain();
        main.findViewById(R.id.tv_login).performClick();
        Intent loginIntent = nextStarted(AppLoginActivity.class);
        AppLoginActivity login = Robolectric.buildActivity(AppLoginActivity.class, loginIntent).setup().get();
        EditText phone = login.findViewById(R.id.et_phone);
        EditText code = login.findViewById(R.id.et_captcha);
        TextView send = login.findViewById(R.id.tvSendCaptcha);
        CheckBox agree = login.findViewById(R.id.cb_private_protocol);

        // The three send taps walk through the phone checks: empty, then too short, then a valid
        // number that the relay accepts.
        send.performClick();
        assertEquals("请先输入手机号码", ShadowToast.getTextOfLatestToast());
        phone.setText("1380000");
        send.performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        phone.setText("13800000001");
        send.performClick();
        // The send button turns disabled once the code request is under way. The relay keeps the
        // code it sent, keyed by phone number.
        Waits.until(() -> !send.isEnabled());
        String sms = standIns.relay.smsCodes.get("13800000001");
        assertNotNull(sms);
        // One second later the button shows a countdown: digits followed by s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(send.getText().toString().matches("\\d+s"));

        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请先输入验证码", ShadowToast.getTextOfLatestToast());
        // Picks a code that cannot be the real one: if the relay sent 000000 the test types
        // 111111, otherwise it types 000000.
        code.setText(sms.equals("000000") ? "111111" : "000000");
        // With the terms box unchecked, login stops at a toast before any request is made.
        agree.setChecked(false);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请先阅读并同意用户条款", ShadowToast.getTextOfLatestToast());
        agree.setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        // String.valueOf turns a missing toast into "null", so startsWith never throws. The stored
        // login stays empty after a wrong code.
        Waits.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("验证码错误("));
        assertFalse(StorageHelper.getInstance().isAppLogin());

        code.setText(sms);
        login.findViewById(R.id.btn_login).performClick();
        // The right code finishes the login screen after the reply. The uid and token are stored
        // as the relay issued them, and the uid is passed to the MobStat tracker.
        Waits.until(login::isFinishing);
        String uid = StorageHelper.getInstance().getUid();
        assertEquals(standIns.relay.accounts.get("13800000001").uid, uid);
        assertEquals(standIns.relay.accounts.get("13800000001").token, StorageHelper.getInstance().getAppToken());
        assertEquals(uid, ((MobStatReporter) MobStat.tracker).userId);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Handing RESULT_OK back to MainActivity is what makes it open LiveSettingActivity.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
        nextStarted(LiveSettingActivity.class);
    }

    @Test
    public void loggedInUserGoesStraightToTheSettings() {
        // With a login already stored, the tap goes straight to LiveSettingActivity. That start is
        // synchronous, so the queue is read once without waiting.
        AppLoginInfo info = new AppLoginInfo();
        info.uid = "42";
        info.token = "t";
        StorageHelper.getInstance().setAppLogin(info);
        openMain().findViewById(R.id.tv_login).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LiveSettingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void agreementLinksOpenTheAssetPages() throws Exception {
        AppLoginActivity login = Robolectric.buildActivity(AppLoginActivity.class).setup().get();
        login.findViewById(R.id.tv_user_protocol).performClick();
        Intent agreement = nextStarted(WebActivity.class);
        login.findViewById(R.id.tv_private_protocol).performClick();
        Intent privacy = nextStarted(WebActivity.class);

        // Only the agreement page is built, and its WebView must load the asset URL; the privacy
        // intent is checked by its EXTRA_URL alone. The loop then checks that both HTML assets
        // exist and carry their own name as title.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, agreement).setup().get();
        assertEquals("file:///android_asset/用户协议.html", shadowOf(web.webView).getLastLoadedUrl());
        assertEquals("file:///android_asset/隐私政策.html", privacy.getStringExtra("EXTRA_URL"));
        for (String page : new String[]{"用户协议", "隐私政策"}) {
            try (java.io.InputStream in = app.getAssets().open(page + ".html")) {
                String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                assertTrue(page, text.contains("<title>" + page + "</title>"));
            }
        }
    }
}
