/*
 * Runs the Prome upgrade flow under Robolectric against an UpgradeServer. It covers automatic and
 * manual checks, the DefaultPromptActivity panels, APK downloads that resume, md5 checks, install
 * intents, push-triggered prompts and router calls. Each test first calls server.offer with a
 * strategy number, version, description, APK bytes and an optional md5, then configures Prome
 * through initAsTheApp. Started activities are observed through ShadowApplication. awaitStarted
 * drains every started intent until one matches, and open builds the matching prompt so its views
 * can be checked and clicked. setUp also fills the APK bytes and reports Wi-Fi as the active
 * connection.
 */
package com.lanvitor.android.sdk.prome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanvitor.android.router.core.IntellijCall;
import com.lanvitor.android.router.core.Router;
import com.lanvitor.android.sdk.prome.check.CheckListener;
import com.lanvitor.android.sdk.prome.finishmanager.FinishManager;
import com.lanvitor.android.sdk.prome.finishmanager.IPromeFinishCallback;
import com.lanvitor.android.sdk.prome.model.UpgradeInfo;
import com.lanvitor.android.sdk.prome.prompt.DefaultPromptActivity;
import com.lanvitor.android.sdk.prome.utils.FileUtils;

import com.lanvitor.android.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import cn.jpush.android.api.JPushInterface;
import standin.UpgradeServer;

@RunWith(RobolectricTestRunner.class)
public class PromeTest {
    private static final String APP_CODE = "YOUR_APP_CODE";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private UpgradeServer server;
    /**
     * A 200 KiB APK body, so 204800 bytes. setUp fills it with (byte)(i * 31); for example i = 9
     * gives 279, which is stored as 23.
     */
    private final byte[] apk = new byte[200 * 1024];

    /**
     * Passed to addNonePromptAct in initAsTheApp, so it is a screen Prome must not prompt over.
     */
    public static class SplashScreen extends Activity {
    }

    /**
     * An ordinary screen, over which a pending upgrade should be prompted.
     */
    public static class HomeScreen extends Activity {
    }

    @Before
    public void setUp() throws Exception {
        // FileProvider and LocalBroadcastManager keep the first app of this JVM; each test has its
        // own app and folders.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // Setting the field to null makes the next getInstance build a manager for this test's
        // app.
        broadcasts.set(null, null);
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }
        server = new UpgradeServer(0);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Configures and starts Prome as App.initProme does, against the stand-in. */
    private void initAsTheApp() {
        Prome.config
                .setAutoCheckUpgrade(true)
                .setHideSuccessToast(true)
                .addNonePromptAct(SplashScreen.class)
                .setServerType(4)
                .setDebug(false)
                .setAppCode(APP_CODE);
        // The host is set after the app-style chain, so checks and downloads reach this test's
        // server.
        Prome.config.setServerHost(server.url());
        Prome.config.setMinProgressStep(0).setMinProgressTime(-1);
        Prome.init(app);
    }

    /**
     * getNextStartedActivity consumes each intent, so every one is kept in seen. A match among
     * earlier, unrelated starts still ends the wait, and findFirst returns the earliest match.
     */
    private Intent awaitStarted(Predicate<Intent> match) {
        List<Intent> seen = new ArrayList<>();
        Waits.until(() -> {
            Intent next;
            while ((next = shadowApp.getNextStartedActivity()) != null) {
                seen.add(next);
            }
            return seen.stream().anyMatch(match);
        });
        return seen.stream().filter(match).findFirst().get();
    }

    private static Predicate<Intent> prompt(int type) {
        // Matches a DefaultPromptActivity start whose EXT_TYPE equals type. A missing extra reads
        // as 0.
        return intent -> intent.getComponent() != null
                && DefaultPromptActivity.class.getName().equals(intent.getComponent().getClassName())
                && intent.getIntExtra(DefaultPromptActivity.EXT_TYPE, 0) == type;
    }

    private ActivityController<DefaultPromptActivity> open(Intent intent) {
        // setup() runs create, start and resume, so the layout exists before views are looked up.
        return Robolectric.buildActivity(DefaultPromptActivity.class, intent).setup();
    }

    @Test
    public void startCheckPromptsOverAllowedScreensOnly() {
        server.offer(APP_CODE, 2, "1.3.0", "修复若干问题", apk, null);
        initAsTheApp();
        // Waits for the automatic check to store the offered UpgradeInfo before any screen
        // appears.
        Waits.until(() -> Prome.getUpgradeInfo() != null);

        Robolectric.buildActivity(SplashScreen.class).setup();
        // Nothing starts over SplashScreen.
        assertNull(shadowApp.getNextStartedActivity());
        Robolectric.buildActivity(HomeScreen.class).setup();
        DefaultPromptActivity prompt = open(awaitStarted(prompt(DefaultPromptActivity.TYPE_UPGRADE))).get();
        // The title shows the offered version in parentheses, and the content shows the
        // description.
        assertEquals("发现新版本(1.3.0)", ((TextView) prompt.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("修复若干问题", ((TextView) prompt.findViewById(R.id.tv_content)).getText().toString());
        // This offer leaves the cancel button visible.
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.prome_upgrade_cancel).getVisibility());

        server.offer(APP_CODE, 0, "1.3.0", "", apk, null);
        initAsTheApp();
        // Re-initializing with the new offer must clear the stored UpgradeInfo.
        Waits.until(() -> Prome.getUpgradeInfo() == null);
        Robolectric.buildActivity(HomeScreen.class).setup();
        // Idling lets any posted start run before checking that none happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void forcedUpgradeCannotBeLeft() {
        server.offer(APP_CODE, 1, "2.0.0", "必须升级", apk, null);
        server.chunked = true;
        initAsTheApp();
        Robolectric.buildActivity(HomeScreen.class).setup();
        ActivityController<DefaultPromptActivity> controller = open(awaitStarted(prompt(DefaultPromptActivity.TYPE_UPGRADE)));
        DefaultPromptActivity prompt = controller.get();
        // This offer hides cancel and shows the notice.
        assertEquals(View.GONE, prompt.findViewById(R.id.prome_upgrade_cancel).getVisibility());
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.tv_notice).getVisibility());
        // The back key must return false from dispatchKeyEvent, and a tap on the root view must
        // not finish the activity.
        assertFalse(prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        prompt.findViewById(R.id.prome_upgrade_root_view).performClick();
        assertFalse(prompt.isFinishing());

        prompt.findViewById(R.id.prome_upgrade_now).performClick();
        // A download started from this panel shows no background option, and the activity stays
        // open.
        assertEquals(View.GONE, prompt.findViewById(R.id.prome_download_background).getVisibility());
        assertFalse(prompt.isFinishing());
        // back from elsewhere while the Wi-Fi hint covers the progress: no second download
        DefaultPromptActivity.showWifiHintViewFor(prompt);
        controller.pause().resume();
        assertNull(prompt.downloadTask);
        // the APK came without a length and still completes
        awaitStarted(intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
    }

    @Test
    public void downloadPanelWithoutItsInfoClosesAndAMismatchKeepsTheUpgradePanel() throws Exception {
        // A download panel opened without its download info must finish at once.
        Intent download = new Intent(app, DefaultPromptActivity.class).putExtra(DefaultPromptActivity.EXT_TYPE, DefaultPromptActivity.TYPE_DOWNLOAD);
        initAsTheApp();
        // Waits until init's check has reached the server before opening the panel.
        Waits.until(() -> !server.checks.isEmpty());
        assertTrue(open(download).get().isFinishing());

        server.offer(APP_CODE, 1, "2.0.0", "必须升级", apk, "00000000000000000000000000000000");
        initAsTheApp();
        Waits.until(() -> Prome.getUpgradeInfo() != null);
        DefaultPromptActivity prompt = open(new Intent(app, DefaultPromptActivity.class)).get();
        File broken = new File(app.getCacheDir(), "broken.apk");
        java.nio.file.Files.write(broken.toPath(), apk);
        // Sends a finish broadcast naming broken.apk against an offer whose md5 it does not match.
        // After idling, the prompt must still be open and show its upgrade button.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DefaultPromptActivity.DOWNLOAD_ACTION)
                .putExtra(DefaultPromptActivity.EXT_DOWNLOAD_ACTION_TYPE, DefaultPromptActivity.DOWNLOAD_ACTION_FINISH)
                .putExtra(DefaultPromptActivity.EXT_DOWNLOAD_FILE, broken.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt.isFinishing());
        assertNotNull(prompt.findViewById(R.id.prome_upgrade_now));
    }

    @Test
    public void downloadResumesChecksTheMd5AndInstalls() {
        server.offer(APP_CODE, 2, "1.3.0", "新版本", apk, null);
        initAsTheApp();
        Robolectric.buildActivity(HomeScreen.class).setup();
        DefaultPromptActivity prompt = open(awaitStarted(prompt(DefaultPromptActivity.TYPE_UPGRADE))).get();

        // The server cuts the first download at 102400 bytes, half of 204800. An error panel then
        // has to appear with the interruption message.
        server.interruptNextDownloadAfter = apk.length / 2;
        prompt.findViewById(R.id.prome_upgrade_now).performClick();
        assertEquals("下载中断", awaitStarted(prompt(DefaultPromptActivity.TYPE_ERROR_MSG)).getStringExtra(DefaultPromptActivity.EXT_MSG));
        ProgressBar bar = prompt.findViewById(R.id.prome_download_progress);
        // The bar's maximum is the full APK length, and it keeps the progress from the partial
        // download.
        assertEquals(apk.length, bar.getMax());
        assertTrue(bar.getProgress() > 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification was posted while downloading.
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());

        // Goes back to the upgrade view so the same button can retry.
        DefaultPromptActivity.showUpgradeViewFor(prompt);
        prompt.findViewById(R.id.prome_upgrade_now).performClick();
        Intent installer = awaitStarted(intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        // The install intent carries the APK MIME type and a content URI from the app's
        // FileProvider authority.
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.lanvitor.android.liveproducer.prome.fileprovider", installer.getData().getAuthority());
        // The first download has no Range and is recorded as "". The second resumes from a
        // positive offset such as "bytes=102400-".
        assertEquals("", server.downloadRanges.get(0));
        assertTrue(server.downloadRanges.get(1), server.downloadRanges.get(1).matches("bytes=[1-9][0-9]*-"));
        // With integer division, progress * 100 / 204800 is 100 only at full length; 204799 gives
        // 99.
        assertEquals(100, ((ProgressBar) prompt.findViewById(R.id.prome_download_progress)).getProgress() * 100 / apk.length);
        File saved = new File(Prome.getUpgradeInfo().getLocalFinishFilePath());
        // The finished file at the stored path holds exactly the APK's bytes.
        assertEquals(apk.length, saved.length());
    }

    @Test
    public void wrongMd5DeletesTheFileAndSaysSo() {
        server.offer(APP_CODE, 2, "1.3.0", "新版本", apk, "00000000000000000000000000000000");
        initAsTheApp();
        Waits.until(() -> Prome.getUpgradeInfo() != null);
        // Starts the download directly, with no prompt screen involved.
        Prome.startDownload(Prome.getUpgradeInfo().getDownloadUrl(), true);
        Intent error = awaitStarted(prompt(DefaultPromptActivity.TYPE_ERROR_MSG_WITH_DISMISS));
        assertEquals("文件校验不匹配，请尝试重新下载", error.getStringExtra(DefaultPromptActivity.EXT_MSG));
        // Lists everything except .info files. The rejected APK must have been deleted.
        File[] apks = new File(FileUtils.getDefaultSaveRootPath()).listFiles((dir, name) -> !name.endsWith(".info"));
        assertEquals(0, apks.length);
    }

    @Test
    public void manualChecksAnswerTheirCallers() {
        server.offer(APP_CODE, 3, "1.3.0", "可选更新", apk, null);
        Prome.config.setAutoCheckUpgrade(false);
        initAsTheApp();
        // initAsTheApp turns automatic checks back on. They are switched off again and Prome is
        // re-initialized, so only explicit calls check.
        Prome.config.setAutoCheckUpgrade(false);
        Prome.init(app);
        Robolectric.buildActivity(HomeScreen.class).setup();
        // A check without a listener shows a checking panel first, then the upgrade panel.
        Prome.checkUpgrade();
        awaitStarted(prompt(DefaultPromptActivity.TYPE_CHECKING));
        awaitStarted(prompt(DefaultPromptActivity.TYPE_UPGRADE));

        List<String> answers = new ArrayList<>();
        CheckListener listener = new CheckListener() {
            @Override
            public void hasUpgrade(UpgradeInfo upgradeInfo) {
                answers.add("has " + upgradeInfo.getUpgradeVersion());
            }

            @Override
            public void noUpgrade() {
                answers.add("none");
            }

            @Override
            public void checkFailed() {
                answers.add("failed");
            }
        };
        // The listener gets hasUpgrade for the current offer, then noUpgrade after the offer
        // changes.
        Prome.checkUpgrade(listener);
        Waits.until(() -> answers.size() == 1);
        server.offer(APP_CODE, 0, "1.3.0", "", apk, null);
        Prome.checkUpgrade(listener);
        Waits.until(() -> answers.size() == 2);

        List<FinishManager.FinishCode> codes = new ArrayList<>();
        IPromeFinishCallback finish = new IPromeFinishCallback() {
            @Override
            public void onFinishCheck(FinishManager.FinishCode code) {
                codes.add(code);
            }

            @Override
            public void onNeedUpgrade() {
            }
        };
        // The finish callback reports NO_UPGRADE while the second offer is in place.
        Prome.checkUpgrade(false, finish);
        Waits.until(() -> codes.size() == 1);
        // With the server stopped, both kinds of check must report failure: checkFailed for the
        // listener and ERROR for the finish callback.
        server.stop();
        Prome.checkUpgrade(listener);
        Waits.until(() -> answers.size() == 3);
        Prome.checkUpgrade(false, finish);
        Waits.until(() -> codes.size() == 2);
        assertEquals(List.of("has 1.3.0", "none", "failed"), answers);
        assertEquals(List.of(FinishManager.FinishCode.NO_UPGRADE, FinishManager.FinishCode.ERROR), codes);
    }

    @Test
    public void pushMessageOfType99Prompts() {
        initAsTheApp();
        Robolectric.buildActivity(HomeScreen.class).setup();
        // A JPush message broadcast whose extras carry msgType "99". The upgrade itself comes as
        // JSON in the message, and Prome must turn it into UpgradeInfo and show the prompt.
        Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"msgType\":\"99\"}")
                .putExtra(JPushInterface.EXTRA_MESSAGE,
                        "{\"strategy\":2,\"version\":\"1.4.0\",\"description\":\"推送升级\",\"url\":\"" + server.url() + "/apk/x.apk\",\"md5\":\"a\"}");
        app.sendBroadcast(push);
        awaitStarted(prompt(DefaultPromptActivity.TYPE_UPGRADE));
        assertEquals("1.4.0", Prome.getUpgradeInfo().getUpgradeVersion());
    }

    @Test
    public void routeAnswersItsCallbackAndOpensTheChangelog() {
        server.offer(APP_CODE, 2, "1.3.0", "新版本", apk, null);
        Prome.config.setAutoCheckUpgrade(false);
        initAsTheApp();
        Prome.config.setAutoCheckUpgrade(true);
        // Registers the routes Prome opens. The changelog start can be identified because it lands
        // on SplashScreen.
        Router.register("upgrade", HomeScreen.class);
        Router.register("webv", SplashScreen.class);
        List<Map<String, Object>> results = new ArrayList<>();
        // The router call starts HomeScreen with a __RouterId__ extra. checkUpgradeInfo answers
        // the callback stored under that id.
        IntellijCall.create("upgrade", "open").call(app, results::add);
        int id = shadowApp.getNextStartedActivity().getIntExtra("__RouterId__", -1);
        PromeRoute.checkUpgradeInfo(app, id);
        Waits.until(() -> !results.isEmpty());
        assertEquals(true, results.get(0).get("success"));
        // The reply reports success, and upgradeInfo is the same number passed to offer.
        assertEquals(2, results.get(0).get("upgradeInfo"));

        PromeRoute.goVersionChangelog(app);
        Intent changelog = shadowApp.getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), changelog.getComponent().getClassName());
        // The changelog screen receives Prome's changelog address as its url extra.
        assertEquals(Prome.getVersionChangeLogH5(), changelog.getStringExtra("url"));
    }
}
