/*
 * Drives LiveSettingActivity end to end under Robolectric against the relay server that AppTest
 * supplies. Each test logs into the app through Flows, opens settings and picks a platform. It
 * then plays the part of the platform login screens, building them from the intents the settings
 * screen started. Data placed on relay beforehand (prevues, live statuses, accounts, SMS codes) is
 * what the screens are expected to show. StorageHelper is re-initialised to show that a choice was
 * saved, and Waits.until covers the asynchronous network answers. Started activities are only
 * inspected, unless a test builds them itself with Robolectric.buildActivity.
 */
package com.lanvitor.android.liveproducer.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lanvitor.android.liveproducer.Flows.call;
import static com.lanvitor.android.liveproducer.Flows.lastToast;
import static com.lanvitor.android.liveproducer.Flows.latestDialog;
import static com.lanvitor.android.liveproducer.Flows.loginApp;
import static com.lanvitor.android.liveproducer.Flows.openSettings;
import static com.lanvitor.android.liveproducer.Flows.select;
import static com.lanvitor.android.liveproducer.Flows.taobaoCookies;
import static com.lanvitor.android.liveproducer.Flows.toastSays;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvitor.android.Waits;
import com.lanvitor.android.liveproducer.AppTest;
import com.lanvitor.android.liveproducer.Flows;
import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.live.CountDownActivity;
import com.lanvitor.android.liveproducer.login.kuaishou.KSAccountChooseActivity;
import com.lanvitor.android.liveproducer.login.kuaishou.KuaiShouLoginActivity;
import com.lanvitor.android.liveproducer.login.taobao.TaoBaoLoginActivity;
import com.lanvitor.android.liveproducer.model.KsCaptchaInfo;
import com.lanvitor.android.liveproducer.model.KsCheckInfo;
import com.lanvitor.android.liveproducer.model.KsLoginInfo;
import com.lanvitor.android.liveproducer.model.LiveSetting;
import com.lanvitor.android.liveproducer.model.MediaInfo;
import com.lanvitor.android.liveproducer.model.Platform;
import com.lanvitor.android.liveproducer.net.service.LiveService;
import com.lanvitor.android.liveproducer.preview.PreviewActivity;
import com.lanvitor.android.liveproducer.setting.adapter.PlatformAdapter;
import com.lanvitor.android.liveproducer.utils.StorageHelper;
import com.lanvitor.android.liveproducer.view.MediaChoose;
import com.lanvitor.android.sdk.fcprompt.dialog.widget.picker.FCOptionPicker;
import com.lanvitor.android.sdk.widget.dialog.widget.SCDialog;

import androidx.recyclerview.widget.GridLayoutManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.RelayServer;

/**
 * app, relay, standIns and nextStarted come from AppTest. nextStarted returns the intent the code
 * under test started for the given activity class, and the helpers below build that screen from it
 * so it sees the same extras.
 */
public class LiveSettingActivityTest extends AppTest {
    @Before
    public void grantStorage() {
        // Every test starts with both storage permissions granted, so nothing in this class covers
        // a refused permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A fixed request for the login web client. Only the URL varies; it always reports a
     * main-frame GET redirect with no headers and no gesture.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return true;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    /** the Taobao page's part: it sets the cookies and redirects to m.taobao.com */
    private void taobaoLogin(String unb) {
        // The settings screen started TaoBaoLoginActivity when TAOBAO was chosen. The activity is
        // built from that very intent and driven by calling its WebViewClient directly, since no
        // page really loads.
        TaoBaoLoginActivity login = Robolectric.buildActivity(TaoBaoLoginActivity.class, nextStarted(TaoBaoLoginActivity.class)).setup().get();
        WebView webView = login.webView;
        // Loading the login page on its own must not end the activity; the login completes only
        // after the cookies exist.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, "https://login.m.taobao.com/login.do?_input_charset=utf-8");
        assertFalse(login.isFinishing());
        // The cookies carry unb, which later keys the relay's prevue list and appears as the uid
        // in the push URL. They must be set before the intercepted requests below.
        taobaoCookies(unb);
        // With the cookies in place, these two intercepted requests, in this order, are what the
        // activity answers by finishing with RESULT_OK.
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request("https://m.taobao.com/"));
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request("https://login.m.taobao.com/login.do"));
        // Finishing may happen later than the intercept call returns, so it is polled rather than
        // asserted at once.
        Waits.until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Moving the main looper two seconds forward makes any hint delayed up to then appear. The
        // toast asking the user to tap login again must not be among them.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertFalse(ShadowToast.showedToast("如未跳转，请再点一次登录按钮"));
    }

    /**
     * Builds a relay account whose avatar points under relay.url(). With withCover, an audited
     * cover id and cover URL are also set. lastTitle is always the name plus the live-room suffix,
     * so a name N is expected to yield the settings title N的直播间.
     */
    private static RelayServer.KwaiUser kwaiUser(String userId, String name, boolean withCover) {
        RelayServer.KwaiUser user = new RelayServer.KwaiUser(userId, name, relay.url() + "avatar/" + userId + ".png");
        if (withCover) {
            user.auditedCoverId = "cover-" + userId;
            user.coverUrl = relay.url() + "cover/" + userId + ".jpg";
        }
        user.lastTitle = name + "的直播间";
        return user;
    }

    /** Kuaishou's SMS login page, up to the code check */
    private KuaiShouLoginActivity kwaiSmsLogin(String phone, String wrongCodeFirst) {
        // Built from the intent the settings screen started when KUAISHOU was chosen without a
        // Kuaishou login.
        KuaiShouLoginActivity login = Robolectric.buildActivity(KuaiShouLoginActivity.class, nextStarted(KuaiShouLoginActivity.class)).setup().get();
        login.phoneEdit.setText(phone);
        login.sendCaptchaView.performClick();
        // Waiting for the send button to disable keeps the code lookup below from running before
        // the send request has been handled.
        Waits.until(() -> !login.sendCaptchaView.isEnabled());
        // Entering a wrong code first exercises the error toast. The screen must then still accept
        // the right code.
        if (wrongCodeFirst != null) {
            login.captchaEdit.setText(wrongCodeFirst);
            login.findViewById(R.id.btnSubmit).performClick();
            toastSays("验证码错误(");
        }
        // The right code is whatever the relay generated for this phone. The method returns right
        // after submitting, so each caller checks its own outcome: finishing, an account chooser,
        // or a refusal.
        login.captchaEdit.setText(relay.kwaiSmsCodes.get(phone));
        login.findViewById(R.id.btnSubmit).performClick();
        return login;
    }

    @Test
    public void platformListShowsEachPlatformsSettings() {
        loginApp(relay, "13700000001", false);
        LiveSettingActivity activity = openSettings();
        // A plain account sees NONE, TAOBAO and KUAISHOU in exactly this order. The adapter's own
        // list is compared, not the spinner rows.
        assertEquals(List.of(Platform.NONE, Platform.TAOBAO, Platform.KUAISHOU),
                ((PlatformAdapter) activity.platformSpinner.getAdapter()).platforms);
        // Choosing a platform changes which settings block is visible and relabels the finish
        // button. TAOBAO gets the finish-setup label and KUAISHOU the go-live-now label.
        select(activity, Platform.TAOBAO);
        assertEquals(View.VISIBLE, activity.taobaoSettingLayout.getVisibility());
        assertEquals("完成设置", activity.finishButton.getText().toString());
        select(activity, Platform.KUAISHOU);
        assertEquals(View.GONE, activity.taobaoSettingLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.kuaishouSettingLayout.getVisibility());
        assertEquals("立即开播", activity.finishButton.getText().toString());

        // Logging out before the second loginApp keeps the second account from inheriting the
        // first one's session. With the last argument true, TAOBAO is left out of the list.
        StorageHelper.getInstance().logout();
        loginApp(relay, "13700000002", true);
        assertEquals(List.of(Platform.NONE, Platform.KUAISHOU),
                ((PlatformAdapter) openSettings().platformSpinner.getAdapter()).platforms);
    }

    @Test
    public void taobaoLoginLoadsThePrevuesAndTheChoiceGoesToTheCountdown() {
        loginApp(relay, "13700000003", false);
        // Both prevues start one and two hours from now and are marked not started, so either can
        // be chosen.
        long now = System.currentTimeMillis();
        List<RelayServer.Prevue> prevues = new ArrayList<>(List.of(
                new RelayServer.Prevue("801", "春季上新", now + 3600000),
                new RelayServer.Prevue("802", "清仓特卖", now + 7200000)));
        relay.taobaoPrevues.put("2200001", prevues);
        relay.liveStatuses.put("801", RelayServer.STATUS_NOT_START);
        relay.liveStatuses.put("802", RelayServer.STATUS_NOT_START);
        LiveSettingActivity activity = openSettings();

        select(activity, Platform.TAOBAO);
        // Choosing TAOBAO without a TAOBAO login shows only the login prompt and starts the login
        // screen; taobaoLogin takes over from that intent.
        assertEquals("为获取推流信息请先登录淘宝主播账号", ShadowToast.getTextOfLatestToast());
        taobaoLogin("2200001");
        TaobaoLive taobao = activity.taobaoLive;
        // The prevue list is fetched after the login result arrives, so it is awaited. The title
        // then shows the first prevue's title.
        Waits.until(() -> taobao.prevueList != null);
        assertTrue(StorageHelper.getInstance().isTaoBaoLogin());
        assertEquals("春季上新", taobao.titleView.getText().toString());

        // A third prevue is added on the relay so the refresh has something new to load. The list
        // growing from 2 to 3, plus the success toast, shows that the refresh replaced the list.
        relay.taobaoPrevues.put("2200001", List.of(prevues.get(0), prevues.get(1), new RelayServer.Prevue("803", "周年庆", now + 9000000)));
        activity.findViewById(R.id.tv_refresh_previews).performClick();
        Waits.until(() -> taobao.prevueList.size() == 3);
        assertEquals("刷新成功", lastToast());

        activity.findViewById(R.id.rl_live_previews).performClick();
        // Picker index 1 is the second prevue, 802. It must become both the shown title and the
        // stored live id.
        FCOptionPicker picker = latestDialog(FCOptionPicker.class);
        picker.wheelPicker.setSelectedItemPosition(1);
        picker.findViewById(R.id.fcprompt_picker_confirm).performClick();
        assertEquals("清仓特卖", taobao.titleView.getText().toString());
        // Re-initialising StorageHelper before loading shows that the choice was written out, not
        // merely held by the activity.
        StorageHelper.getInstance().init(app);
        assertEquals("802", StorageHelper.getInstance().loadLiveSetting().pushInfo.liveId);

        // Finishing hands the whole LiveSetting and the platform to CountDownActivity as
        // serializable extras. The push URL combines the chosen live id 802 with the unb 2200001
        // used at login.
        activity.finishButton.performClick();
        Intent countDown = nextStarted(CountDownActivity.class);
        LiveSetting sent = (LiveSetting) countDown.getSerializableExtra("EXTRA_LIVE_SETTINGS");
        assertEquals("802", sent.pushInfo.liveId);
        assertEquals("rtmp://127.0.0.1/live/802?uid=2200001", sent.pushInfo.livePushUrl);
        assertEquals(Platform.TAOBAO, countDown.getSerializableExtra("live_platform"));
    }

    @Test
    public void kuaishouSmsLoginWithOneAccountFillsTheLastTitleAndCover() {
        loginApp(relay, "13700000004", false);
        // kwaiAccounts is keyed by the Kuaishou phone, which here differs from the app login
        // phone. A single account means no chooser screen appears.
        relay.kwaiAccounts.put("13600000004", List.of(kwaiUser("k4", "小鱼", true)));
        LiveSettingActivity activity = openSettings();
        select(activity, Platform.KUAISHOU);
        // The wrong code is picked so it always differs from the real one: 000000, unless the
        // relay generated exactly that, in which case 111111.
        KuaiShouLoginActivity login = kwaiSmsLogin("13600000004", "000000".equals(relay.kwaiSmsCodes.get("13600000004")) ? "111111" : "000000");
        Waits.until(login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(StorageHelper.getInstance().isKuaiShouLogin());

        // Title and cover come from the account's last live, which is loaded after the login
        // result. roomInfo takes the audited cover id and its URL.
        Waits.until(() -> "小鱼的直播间".contentEquals(activity.kuaishouLive.titleEditText.getText()));
        assertEquals("cover-k4", activity.liveSetting.roomInfo.roomImageId);
        assertEquals(relay.url() + "cover/k4.jpg", activity.liveSetting.roomInfo.roomImageUrl);
    }

    @Test
    public void kuaishouTwoAccountsAreChosenBetweenAndAnUnavailableOneIsRefused() {
        loginApp(relay, "13700000005", false);
        // Only the second account lacks live access, and it is the one picked below, so the
        // refusal path is taken.
        RelayServer.KwaiUser second = kwaiUser("k5b", "二号", true);
        second.liveAvailable = false;
        relay.kwaiAccounts.put("13600000005", List.of(kwaiUser("k5a", "一号", true), second));
        LiveSettingActivity activity = openSettings();
        select(activity, Platform.KUAISHOU);
        KuaiShouLoginActivity login = kwaiSmsLogin("13600000005", null);

        // With two accounts, the login screen starts KSAccountChooseActivity instead of finishing.
        Intent choose = nextStarted(KSAccountChooseActivity.class);
        KSAccountChooseActivity chooser = Robolectric.buildActivity(KSAccountChooseActivity.class, choose).setup().get();
        assertEquals("二号", chooser.nameView2.getText().toString());
        chooser.nameView2.performClick();
        // Robolectric does not deliver the chooser's result by itself. Its result code and intent
        // are therefore handed back to the login activity here.
        shadowOf(login).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        SCDialog refused = latestDialog(SCDialog.class);
        assertEquals("抱歉您未开通快手直播，请至快手APP开通直播权限", refused.content);
        // After the refusal dialog, the login screen stays open and the app is not marked as
        // logged in. The relay has still recorded the chosen account against the app uid.
        assertFalse(login.isFinishing());
        assertFalse(StorageHelper.getInstance().isKuaiShouLogin());
        assertEquals(second, relay.kwaiLogins.get(StorageHelper.getInstance().getUid()));
    }

    @Test
    public void betaAccountLoadsItsAuthInfoInsteadOfTheSmsLogin() {
        loginApp(relay, "13700000006", true);
        // Here the Kuaishou account is registered under the app's own login phone rather than a
        // separate one.
        relay.kwaiAccounts.put("13700000006", List.of(kwaiUser("k6", "内测", true)));
        LiveSettingActivity activity = openSettings();
        select(activity, Platform.KUAISHOU);
        // Selecting KUAISHOU fills the title without any login screen. The null next activity
        // shows that the SMS login was never started.
        Waits.until(() -> "内测的直播间".contentEquals(activity.kuaishouLive.titleEditText.getText()));
        assertTrue(StorageHelper.getInstance().isKuaiShouLogin());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void materialsAreAddedRenamedRemovedAndKeptForTheNextVisit() throws Exception {
        loginApp(relay, "13700000007", false);
        File image = new File(app.getCacheDir(), "holiday_photo.jpg");
        File video = new File(app.getCacheDir(), "opening.mp4");
        // Three bytes are enough, since the test reads back titles and image/video kinds, never
        // contents.
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        Files.write(video.toPath(), new byte[]{4, 5, 6});
        LiveSettingActivity activity = openSettings();

        // The first pick opens the edit dialog prefilled with the first six characters of the file
        // name: holida from holiday_photo.jpg. That dialog is left unconfirmed.
        pick(activity, activity.imageChoose, image);
        EditText title = latestDialog(com.lanvitor.android.liveproducer.widget.EditMediaDialog.class).findViewById(R.id.et_media_title);
        assertEquals("holida", title.getText().toString());
        // The same image is picked again and this time confirmed with a new title. A video is then
        // added to the other list the same way.
        pick(activity, activity.imageChoose, image);
        Dialog edit = latestDialog(com.lanvitor.android.liveproducer.widget.EditMediaDialog.class);
        ((EditText) edit.findViewById(R.id.et_media_title)).setText("二图");
        edit.findViewById(R.id.tv_confirm).performClick();
        pick(activity, activity.videoChoose, video);
        edit = latestDialog(com.lanvitor.android.liveproducer.widget.EditMediaDialog.class);
        ((EditText) edit.findViewById(R.id.et_media_title)).setText("开场");
        edit.findViewById(R.id.tv_confirm).performClick();
        // Idling the looper lets pending adapter updates land. The fixed-size measure and layout
        // are needed because findViewHolderForAdapterPosition finds nothing in a RecyclerView that
        // was never laid out.
        shadowOf(Looper.getMainLooper()).idle();
        activity.imageChoose.measure(0, 0);
        activity.imageChoose.layout(0, 0, 2000, 400);
        // Position 0 holds the first, unconfirmed pick. Closing it leaves only the renamed image,
        // as the reopened screen shows.
        activity.imageChoose.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_close).performClick();

        // A fresh StorageHelper and a new settings screen show that both lists were saved, along
        // with their titles and image/video kinds.
        StorageHelper.getInstance().init(app);
        LiveSettingActivity reopened = openSettings();
        List<MediaInfo> images = reopened.imageChoose.getAdapter().mediaList;
        assertEquals(1, images.size());
        assertEquals("二图", images.get(0).title);
        assertTrue(images.get(0).isImage);
        assertEquals("开场", reopened.videoChoose.getAdapter().mediaList.get(0).title);
        assertFalse(reopened.videoChoose.getAdapter().mediaList.get(0).isImage);
    }

    /** taps the list's add button and answers the picker with the file */
    private void pick(LiveSettingActivity activity, MediaChoose choose, File file) {
        // The list must be laid out before its view holders exist. The add button is the last
        // adapter item, at getItemCount() - 1; with one item already present, that is position 1.
        choose.measure(0, 0);
        choose.layout(0, 0, 2000, 400);
        int add = choose.getAdapter().getItemCount() - 1;
        choose.findViewHolderForAdapterPosition(add).itemView.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals(choose == activity.imageChoose ? "image/*" : "video/*", picker.getType());
        // The picker's answer is faked as RESULT_OK with the file's URI as its data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void verticalModeGridGetsItsDivider() {
        MediaChoose choose = new MediaChoose(app);
        // A newly built MediaChoose already carries exactly one item decoration.
        assertEquals(1, choose.getItemDecorationCount());

        // one column, and the add button first in a list that shows none
        MediaInfo first = new MediaInfo();
        first.title = "片头";
        MediaInfo last = new MediaInfo();
        last.title = "片尾";
        // Both flags to initData are passed false as they stand. Two laid-out children, with the
        // second titled 片尾, show that the rows keep their order.
        choose.initData(List.of(first, last), false, false);
        choose.mediaAdapter.setAddButtonFirst();
        // A one-column grid laid out at 1000 by 2000 gives room to bind both rows.
        choose.setLayoutManager(new GridLayoutManager(app, 1));
        choose.measure(0, 0);
        choose.layout(0, 0, 1000, 2000);
        assertEquals(2, choose.getChildCount());
        assertEquals("片尾", ((TextView) choose.getChildAt(1).findViewById(R.id.tv_media_title)).getText().toString());

        // Switching mode leaves the decoration count at 1, so the divider is swapped rather than
        // stacked.
        choose.setMode(MediaChoose.MODE_HORIZONTAL);
        assertEquals(1, choose.getItemDecorationCount());
    }

    @Test
    public void stickerLinesAreFilledInOrderAndPreviewed() {
        loginApp(relay, "13700000008", false);
        LiveSettingActivity activity = openSettings();
        // Typing into the second content line while the title and first line are still empty is
        // undone at once, and a toast asks for the fields to be filled in order.
        activity.chartletContent2Input.setText("第二行");
        assertEquals("", activity.chartletContent2Input.getText().toString());
        assertEquals("请按顺序填写", ShadowToast.getTextOfLatestToast());

        // Focus moves from field to field as a user would. The first line is checked in storage
        // only once focus has left it.
        activity.chartletTitleInput.requestFocus();
        activity.chartletTitleInput.setText("年货节");
        activity.chartletContent1Input.requestFocus();
        activity.chartletContent1Input.setText("全场五折");
        activity.chartletContent2Input.requestFocus();
        assertEquals("全场五折", StorageHelper.getInstance().loadLiveSetting().chartlet.content1);

        // The preview shows the title and the first line and hides the empty second line.
        activity.findViewById(R.id.tv_preview_chartlet).performClick();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, nextStarted(PreviewActivity.class)).setup().get();
        assertEquals("年货节", ((TextView) preview.findViewById(R.id.tv_activity_title)).getText().toString());
        assertEquals("全场五折", ((TextView) preview.findViewById(R.id.tv_content1)).getText().toString());
        assertEquals(View.GONE, preview.findViewById(R.id.tv_content2).getVisibility());
    }

    @Test
    public void finishChecksThePlatformPullLinkPrevueCoverAndTitle() {
        loginApp(relay, "13700000009", false);
        relay.liveStatuses.put("901", RelayServer.STATUS_LIVING);
        LiveSettingActivity activity = openSettings();
        // With nothing set, finish asks for a platform first.
        activity.finishButton.performClick();
        assertEquals("请选择直播平台", ShadowToast.getTextOfLatestToast());

        // The live id is extracted from a URL embedded in surrounding text. The lookup is
        // asynchronous, and since no platform is chosen yet, finish still answers with the
        // platform prompt.
        activity.pullContentInput.setText("看直播 https://h5.live.example/live.html?id=901 快来");
        activity.finishButton.performClick();
        Waits.until(() -> "901".equals(activity.liveSetting.pullInfo.liveId));
        assertEquals("请选择直播平台", ShadowToast.getTextOfLatestToast());
        // The suited pull address is the relay's stream for that id, ending in _hd. A second, bare
        // URL then replaces the first, showing that a new link reloads the pull info.
        assertEquals("rtmp://127.0.0.1/live/901_hd", activity.liveSetting.pullInfo.getSuitedLiveInfo().rtmpUrl);
        relay.liveStatuses.put("902", RelayServer.STATUS_LIVING);
        activity.pullContentInput.setText("https://h5.live.example/live.html?id=902");
        activity.finishButton.performClick();
        Waits.until(() -> "902".equals(activity.liveSetting.pullInfo.liveId));
        assertEquals("rtmp://127.0.0.1/live/902_hd", activity.liveSetting.pullInfo.getSuitedLiveInfo().rtmpUrl);
        // Clearing the link keeps the pull check out of the remaining steps.
        activity.pullContentInput.setText("");

        // The TAOBAO login is faked with the stored flag and the cookies, skipping the login
        // screen. With an empty prevue list the refresh still succeeds, but finish asks for a
        // prevue.
        relay.taobaoPrevues.put("2200009", List.of());
        StorageHelper.getInstance().setTaoBaoLogin(true);
        taobaoCookies("2200009");
        select(activity, Platform.TAOBAO);
        toastSays("刷新成功");
        activity.finishButton.performClick();
        assertEquals("请选择直播预告", ShadowToast.getTextOfLatestToast());

        // A fresh account with no cover and no last title drives the KUAISHOU checks in their
        // order: cover first, then title.
        RelayServer.KwaiUser user = kwaiUser("k9", "新号", false);
        user.lastTitle = null;
        relay.kwaiAccounts.put("13700000009", List.of(user));
        select(activity, Platform.KUAISHOU);
        kwaiSmsLogin("13700000009", null);
        Waits.until(() -> activity.kuaishouLive.isLogin());
        // Idling after the login lets the last-live load settle before finish is tried.
        shadowOf(Looper.getMainLooper()).idle();
        activity.finishButton.performClick();
        assertEquals("请至快手APP设置封面图，新账号请使用快手APP进行首次开播", ShadowToast.getTextOfLatestToast());

        user.auditedCoverId = "cover-k9";
        user.coverUrl = relay.url() + "cover/k9.jpg";
        // Once a cover exists on the relay, loadLastLive is called again by hand, and the missing
        // title becomes the next complaint.
        activity.kuaishouLive.loadLastLive();
        Waits.until(() -> activity.liveSetting.roomInfo.roomImageUrl != null);
        activity.finishButton.performClick();
        assertEquals("请设置直播间标题", ShadowToast.getTextOfLatestToast());

        activity.kuaishouLive.titleEditText.setText("首播");
        activity.finishButton.performClick();
        Intent countDown = nextStarted(CountDownActivity.class);
        LiveSetting sent = (LiveSetting) countDown.getSerializableExtra("EXTRA_LIVE_SETTINGS");
        // With everything set, the push info carries kwaiSocket's host and port and a push URL
        // ending in the live id. The relay account's lastTitle now holds the title typed here.
        assertEquals(standIns.kwaiSocket.port(), sent.pushInfo.mKwaiPort);
        assertEquals("127.0.0.1", sent.pushInfo.mKwaiHost);
        assertEquals("rtmp://127.0.0.1/live/" + sent.pushInfo.liveId, sent.pushInfo.livePushUrl);
        assertEquals("首播", user.lastTitle);
    }

    @Test
    public void logoutAsksThenLogsOutOfTheServerAndHere() {
        loginApp(relay, "13700000010", false);
        RelayServer.Account account = relay.accounts.get("13700000010");
        LiveSettingActivity activity = openSettings();
        activity.findViewById(R.id.tv_logout).performClick();
        SCDialog dialog = latestDialog(SCDialog.class);
        // The left button dismisses without logging out: the activity stays open and the relay
        // account keeps its token.
        assertEquals("退出后不会删除素材信息，已登录第三方账号同步退出", dialog.content);
        dialog.leftButtonView.performClick();
        assertFalse(activity.isFinishing());
        assertNotNull(account.token);

        activity.findViewById(R.id.tv_logout).performClick();
        // The right button logs out both on the relay, which clears the token, and locally, then
        // closes the settings screen.
        latestDialog(SCDialog.class).rightButtonView.performClick();
        Waits.until(activity::isFinishing);
        assertNull(account.token);
        assertFalse(StorageHelper.getInstance().isAppLogin());
    }

    @Test
    public void serviceCallsWithoutAScreenAnswerFromTheStandIn() {
        loginApp(relay, "13700000011", false);
        RelayServer.KwaiUser user = kwaiUser("k11", "密码号", true);
        // The account's password is stored on the relay as the sha512Hex of secret. Listing the
        // phone in captchaPhones makes the first mobile check demand a captcha.
        user.passwordHash = LiveService.sha512Hex("secret");
        relay.kwaiAccounts.put("13600000011", List.of(user));
        relay.captchaPhones.add("13600000011");

        // Flows.call turns each callback-style service call into its answer, so the steps run
        // strictly in sequence.
        KsCheckInfo check = Flows.<KsCheckInfo>call(callback -> LiveService.mobileChecker("13600000011", callback)).result;
        assertTrue(check.isNeedCaptcha());
        KsCaptchaInfo captcha = Flows.<KsCaptchaInfo>call(LiveService::getCaptchaInfo).result;
        // The e2 from the captcha answer is sent back with the second check. That check then
        // reports a registered account that allows password login.
        check = Flows.<KsCheckInfo>call(callback -> LiveService.mobileChecker("13600000011", captcha.e2, callback)).result;
        assertTrue(check.isSuccess() && check.isCanPwLogin() && check.isRegister());
        // Even the right password needs verification when sent without e2. With e2, a wrong
        // password fails and the right one returns user k11 with a non-null api_st.
        KsLoginInfo login = Flows.<KsLoginInfo>call(callback -> LiveService.loginByPassword("13600000011", "secret", callback)).result;
        assertTrue(login.isNeedVerify());
        login = Flows.<KsLoginInfo>call(callback -> LiveService.loginByPassword("13600000011", "wrong", captcha.e2, callback)).result;
        assertFalse(login.isSuccess());
        login = Flows.<KsLoginInfo>call(callback -> LiveService.loginByPassword("13600000011", "secret", captcha.e2, callback)).result;
        assertTrue(login.isSuccess());
        assertEquals("k11", login.user.userId);
        assertNotNull(login.kuaishou_api_st);

        relay.taobaoPrevues.put("2200011", List.of(new RelayServer.Prevue("1101", "夜场", 0)));
        relay.liveStatuses.put("1101", RelayServer.STATUS_LIVING);
        // Without TAOBAO cookies, the end call fails with ERROR_CODE_TAOBAO_TOKEN. After
        // taobaoCookies it succeeds with code 0, and the reported status moves from 0 to 1.
        assertEquals(Integer.valueOf(0), Flows.<Integer>call(callback -> LiveService.taobaoGetLiveStatus("1101", callback)).result);
        assertEquals(LiveService.ERROR_CODE_TAOBAO_TOKEN, call(callback -> LiveService.taobaoEndLive("1101", callback)).code);
        taobaoCookies("2200011");
        assertEquals(0, call(callback -> LiveService.taobaoEndLive("1101", callback)).code);
        assertEquals(Integer.valueOf(1), Flows.<Integer>call(callback -> LiveService.taobaoGetLiveStatus("1101", callback)).result);
    }
}
