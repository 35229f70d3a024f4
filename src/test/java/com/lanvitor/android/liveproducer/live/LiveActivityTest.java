/*
 * Covers the live screens from a finished setup to the end. That includes the CountDownActivity
 * timer and its 5-to-1 count, LiveActivity streaming with its duration count, material and sticker
 * switching, volume and mute, retry after an interruption, and exit to LiveEndActivity. Each test
 * logs in through Flows, fills the relay with prevues or kwaiAccounts and finishes a platform in
 * LiveSettingActivity. It then follows the intents that get started and checks the relay and
 * kwaiSocket records against the screens' fields.
 */
package com.lanvitor.android.liveproducer.live;

import static com.lanvitor.android.liveproducer.Flows.latestDialog;
import static com.lanvitor.android.liveproducer.Flows.loginApp;
import static com.lanvitor.android.liveproducer.Flows.openSettings;
import static com.lanvitor.android.liveproducer.Flows.select;
import static com.lanvitor.android.liveproducer.Flows.taobaoCookies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvitor.android.Waits;
import com.lanvitor.android.liveproducer.AppTest;
import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.end.LiveEndActivity;
import com.lanvitor.android.liveproducer.live.adapter.ImageAdapter;
import com.lanvitor.android.liveproducer.main.MainActivity;
import com.lanvitor.android.liveproducer.model.LiveSetting;
import com.lanvitor.android.liveproducer.model.MediaInfo;
import com.lanvitor.android.liveproducer.model.Platform;
import com.lanvitor.android.liveproducer.setting.LiveSettingActivity;
import com.lanvitor.android.liveproducer.utils.StorageHelper;
import com.lanvitor.android.sdk.sclive.filter.ws.ImageSourceFilter;
import com.lanvitor.android.sdk.sclive.filter.ws.VideoSourceFilter;
import com.lanvitor.android.sdk.sclive.manager.WSLiveManager;
import com.lanvitor.android.sdk.widget.dialog.widget.SCDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import me.lake.librestreaming.ws.AspectTextureView;
import standin.RelayServer;

public class LiveActivityTest extends AppTest {
    @Before
    public void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // the push client is process-wide, as in a new app process each test starts without one
        WSLiveManager.client = null;
    }

    /**
     * Advances the main looper clock by whole seconds, running every task that falls due in that
     * time.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** a Taobao prevue set up and finished in LiveSettingActivity: status 4 gives the countdown, 3 the live */
    private Intent taobaoSetUp(String phone, String unb, String liveId, long startTime, int status) {
        // The relay answers this unb with one prevue for liveId and reports the given status for
        // it. The cookies and the stored flag make the app treat the account as logged in.
        loginApp(relay, phone, false);
        relay.taobaoPrevues.put(unb, List.of(new RelayServer.Prevue(liveId, "直播" + liveId, startTime)));
        relay.liveStatuses.put(liveId, status);
        taobaoCookies(unb);
        StorageHelper.getInstance().setTaoBaoLogin(true);
        LiveSettingActivity settings = openSettings();
        select(settings, Platform.TAOBAO);
        // Waits until the settings screen has taken liveId from the prevue before finishing.
        Waits.until(() -> liveId.equals(settings.liveSetting.pushInfo.liveId));
        settings.finishButton.performClick();
        // STATUS_PAUSE skips the countdown and opens LiveActivity directly. Any other status goes
        // through CountDownActivity.
        return nextStarted(status == RelayServer.STATUS_PAUSE ? LiveActivity.class : CountDownActivity.class);
    }

    /** a beta account's Kuaishou live set up and started in LiveSettingActivity */
    private Intent kuaishouSetUp(String phone, String userId) {
        // Logs in a beta account. The relay lists one kwai user for the phone, with an audited
        // cover, a cover image and a last title.
        loginApp(relay, phone, true);
        RelayServer.KwaiUser user = new RelayServer.KwaiUser(userId, "主播" + userId, relay.url() + "avatar.png");
        user.auditedCoverId = "cover-" + userId;
        user.coverUrl = relay.url() + "cover.jpg";
        user.lastTitle = "晚间直播";
        relay.kwaiAccounts.put(phone, List.of(user));
        LiveSettingActivity settings = openSettings();
        select(settings, Platform.KUAISHOU);
        // Finish is clicked only once the room image URL has been filled in from the account.
        Waits.until(() -> settings.liveSetting.roomInfo.roomImageUrl != null);
        settings.finishButton.performClick();
        return nextStarted(CountDownActivity.class);
    }

    /** the countdown run to its end */
    private Intent liveFromCountDown(Intent countDown) {
        CountDownActivity activity = Robolectric.buildActivity(CountDownActivity.class, countDown).setup().get();
        // A TAOBAO countdown waits for the start tap, while a KUAISHOU one counts on its own. Five
        // seconds cover the 5-to-1 count.
        if (activity.platform == Platform.TAOBAO) {
            activity.findViewById(R.id.tv_start_live).performClick();
        }
        idle(5);
        return nextStarted(LiveActivity.class);
    }

    /** the live screen with its camera surface ready, streaming */
    private static ActivityController<LiveActivity> live(Intent intent) {
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class, intent).setup();
        AspectTextureView preview = (AspectTextureView) controller.get().rootView.getChildAt(0);
        // Calls the surface callback directly with a 720x1280 size. Two looper seconds later the
        // manager must report streaming.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        idle(2);
        assertTrue(controller.get().liveManager.isStreaming());
        return controller;
    }

    @Test
    public void taobaoCountdownTicksCountsFiveToOneThenStartsTheLive() throws Exception {
        // The start time is 90 s ahead. The formatted remainder must read from 00:01:20 to
        // 00:01:39, a range around 00:01:30.
        Intent intent = taobaoSetUp("13500000001", "3300001", "1001", System.currentTimeMillis() + 90000, RelayServer.STATUS_NOT_START);
        CountDownActivity countDown = Robolectric.buildActivity(CountDownActivity.class, intent).setup().get();
        String left = countDown.timeText.getText().toString();
        assertTrue(left, left.matches("00:01:[23]\\d"));
        // Also sleeps a real second, since startTime was taken from System.currentTimeMillis.
        Thread.sleep(1100);
        idle(1);
        assertNotEquals(left, countDown.timeText.getText().toString());

        // The start tap shows the overlay at 5, and one second later it shows 4. Cancel hides the
        // overlay and brings back the time layout.
        countDown.findViewById(R.id.tv_start_live).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, countDown.countDownLayout.getVisibility());
        assertEquals("5", countDown.countDownText.getText().toString());
        idle(1);
        assertEquals("4", countDown.countDownText.getText().toString());
        countDown.findViewById(R.id.tv_cancel_live).performClick();
        assertEquals(View.VISIBLE, countDown.timeLayout.getVisibility());
        assertEquals(View.GONE, countDown.countDownLayout.getVisibility());

        // A second start runs the full five seconds. The text stops at 1, LiveActivity starts with
        // liveId 1001 in its settings, the relay marks the live as living and the countdown screen
        // finishes.
        countDown.findViewById(R.id.tv_start_live).performClick();
        idle(5);
        assertEquals("1", countDown.countDownText.getText().toString());
        Intent live = nextStarted(LiveActivity.class);
        assertEquals(Integer.valueOf(RelayServer.STATUS_LIVING), relay.liveStatuses.get("1001"));
        assertEquals("1001", ((LiveSetting) live.getSerializableExtra("EXTRA_LIVE_SETTINGS")).pushInfo.liveId);
        assertTrue(countDown.isFinishing());
    }

    @Test
    public void countdownFollowsTheStatusAndTheButtons() {
        Intent intent = taobaoSetUp("13500000002", "3300002", "1002", System.currentTimeMillis() + 600000, RelayServer.STATUS_NOT_START);
        // Changed after setup, so the countdown leads to LiveActivity while the relay status stays
        // PAUSE.
        relay.liveStatuses.put("1002", RelayServer.STATUS_PAUSE);
        liveFromCountDown(intent);
        assertEquals(Integer.valueOf(RelayServer.STATUS_PAUSE), relay.liveStatuses.get("1002"));

        // Each pair holds a status the relay reports and the dialog title shown when start is
        // tapped. The dialog's center button leads back to MainActivity.
        String[][] endings = {{"1", "直播已结束"}, {"0", "直播已失效"}};
        for (String[] ending : endings) {
            relay.liveStatuses.put("1002", Integer.valueOf(ending[0]));
            CountDownActivity countDown = Robolectric.buildActivity(CountDownActivity.class, intent).setup().get();
            countDown.findViewById(R.id.tv_start_live).performClick();
            idle(5);
            SCDialog tip = latestDialog(SCDialog.class);
            assertEquals(ending[1], tip.title);
            tip.centerButtonView.performClick();
            nextStarted(MainActivity.class);
        }

        // Modify settings simply finishes the countdown screen.
        CountDownActivity modify = Robolectric.buildActivity(CountDownActivity.class, intent).setup().get();
        modify.findViewById(R.id.tv_modify_settings).performClick();
        assertTrue(modify.isFinishing());

        // A KUAISHOU countdown shows its overlay at once and starts LiveActivity after five
        // seconds, with no tap.
        Intent kuaishou = kuaishouSetUp("13500000003", "20003");
        CountDownActivity countDown = Robolectric.buildActivity(CountDownActivity.class, kuaishou).setup().get();
        assertEquals(View.VISIBLE, countDown.countDownLayout.getVisibility());
        idle(5);
        nextStarted(LiveActivity.class);
    }

    @Test
    public void liveStreamsCountsTheDurationAndKeepsTheKuaishouConnection() {
        Intent intent = liveFromCountDown(kuaishouSetUp("13500000004", "20004"));
        LiveSetting setting = (LiveSetting) intent.getSerializableExtra("EXTRA_LIVE_SETTINGS");
        String liveId = setting.pushInfo.liveId;
        ActivityController<LiveActivity> controller = live(intent);
        LiveActivity live = controller.get();
        // The push client is given the push URL from the settings. The sticker toggle stays hidden
        // in this setup.
        assertEquals(setting.pushInfo.livePushUrl, WSLiveManager.getClient().pushUrl);
        assertEquals(View.GONE, live.findViewById(R.id.tv_switch_sticker).getVisibility());

        // kwaiSocket must show the room for liveId as joined. The relay then logs liveId with 0,
        // and after five more seconds with 1.
        Waits.until(() -> !standIns.kwaiSocket.rooms.getOrDefault(liveId, java.util.Set.of()).isEmpty());
        Waits.until(() -> relay.liveChecks.contains(liveId + " 0"));
        idle(5);
        Waits.until(() -> relay.liveChecks.contains(liveId + " 1"));
        // At least 7 s: 2 s idled in live() plus idle(5), not counting the 40 ms slices of the
        // waits.
        assertTrue(live.liveDuration >= 7);
        assertEquals("已直播 " + com.lanvitor.android.liveproducer.utils.TimeFormatUtils.parseTime(live.liveDuration),
                live.liveDurationView.getText().toString());

        // Pausing saves the duration under liveId and leaves the socket room. The three looper
        // seconds that follow add nothing.
        controller.pause();
        int duration = live.liveDuration;
        assertEquals(duration, StorageHelper.getInstance().getLiveDuration(liveId));
        Waits.until(() -> standIns.kwaiSocket.rooms.get(liveId).isEmpty());
        idle(3);
        assertEquals(duration, live.liveDuration);
        // Resuming rejoins the room and the count goes on, so one second adds exactly one.
        controller.resume();
        Waits.until(() -> !standIns.kwaiSocket.rooms.get(liveId).isEmpty());
        idle(1);
        assertEquals(duration + 1, live.liveDuration);
        controller.pause();

        // A new LiveActivity, only created from the same intent, reads the duration stored by the
        // second pause.
        LiveActivity again = Robolectric.buildActivity(LiveActivity.class, intent).create().get();
        assertEquals(duration + 1, again.liveDuration);
    }

    /**
     * Creates a temp file from name. An image gets a 90x160 PNG written into it; a video comes
     * back as the path of an empty .mp4.
     */
    private static String file(String name, boolean image) throws Exception {
        File file = File.createTempFile(name, image ? ".png" : ".mp4");
        if (image) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return file.getPath();
    }

    private static void tap(RecyclerView list, int position) {
        // Measures and lays out the list to 1000x300 by hand so view holders exist for
        // findViewHolderForAdapterPosition. Without this the lookup finds no holder.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 300);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void materialsReplaceTheCameraAndTheStickerToggles() throws Exception {
        loginApp(relay, "13500000005", false);
        // The settings saved here carry one image, one video and a chartlet title into the live
        // that taobaoSetUp opens for the same phone.
        LiveSetting stored = StorageHelper.getInstance().loadLiveSetting();
        MediaInfo picture = new MediaInfo();
        picture.mediaPath = file("poster", true);
        picture.title = "海报";
        picture.isImage = true;
        MediaInfo clip = new MediaInfo();
        clip.mediaPath = file("clip", false);
        clip.title = "片头";
        stored.images.add(picture);
        stored.videos.add(clip);
        stored.chartlet.title = "年货节";
        StorageHelper.getInstance().saveLiveSetting();
        LiveActivity live = live(taobaoSetUp("13500000005", "3300005", "1005", 0, RelayServer.STATUS_PAUSE)).get();
        ImageSourceFilter image = live.liveManager.sourceGroupFilter.mImageSource;
        VideoSourceFilter video = live.liveManager.sourceGroupFilter.mVideoSource;
        // Waits for the video source's player to get its surface before any material is tapped.
        Waits.until(() -> video.playerEngine.surfaceTexture != null);

        live.findViewById(R.id.iv_show_material_dialog).performClick();
        assertTrue(live.materialDialog.isShowing());
        RecyclerView images = live.materialDialog.findViewById(R.id.rv_images);
        // A tap on the image row makes the image the current source with its filter on. A second
        // tap turns the filter off.
        tap(images, 0);
        assertEquals("海报", ((TextView) images.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        Waits.until(() -> live.liveManager.sourceGroupFilter.mCurrentSource == image);
        assertTrue(image.isFilterEnable());
        tap(images, 0);
        assertFalse(image.isFilterEnable());

        RecyclerView videos = live.materialDialog.findViewById(R.id.rv_videos);
        // The video row switches the current source to the video and starts its player.
        tap(videos, 0);
        Waits.until(() -> live.liveManager.sourceGroupFilter.mCurrentSource == video);
        assertTrue(video.playerEngine.mediaPlayer.isPlaying());
        // a cleared row shows unselected when it is bound again
        ImageAdapter clips = (ImageAdapter) videos.getAdapter();
        ImageAdapter.ImageViewHolder row = (ImageAdapter.ImageViewHolder) videos.findViewHolderForAdapterPosition(0);
        assertTrue(row.itemView.isSelected());
        clips.clearSelected();
        clips.onBindViewHolder(row, 0);
        assertFalse(row.itemView.isSelected());

        View sticker = live.findViewById(R.id.tv_switch_sticker);
        // The toggle is visible here, where a chartlet title was stored. Each tap flips the
        // sticker filter.
        assertEquals(View.VISIBLE, sticker.getVisibility());
        sticker.performClick();
        assertTrue(live.liveManager.stickerFilter.isFilterEnable());
        sticker.performClick();
        assertFalse(live.liveManager.stickerFilter.isFilterEnable());
    }

    @Test
    public void withoutItsSettingsTheLiveScreenCloses() {
        // Created without the settings extra, the activity finishes during create.
        assertTrue(Robolectric.buildActivity(LiveActivity.class).create().get().isFinishing());
    }

    @Test
    public void volumeSlidersSetTheVolumesAndMuteSwitchesTheIcon() {
        LiveActivity live = live(taobaoSetUp("13500000006", "3300006", "1006", 0, RelayServer.STATUS_PAUSE)).get();
        live.findViewById(R.id.iv_adjust_vol).performClick();
        SeekBar mic = live.volumeDialog.findViewById(R.id.sb_mic_volume);
        SeekBar video = live.volumeDialog.findViewById(R.id.sb_video_volume);
        // Progress maps to a fraction of 100: 40 sets the mic to 0.4, and 25 sets the video to
        // 0.25.
        mic.setProgress(40);
        video.setProgress(25);
        assertEquals(0.4f, live.liveManager.mixAudioFilter.micVolume, 0.001f);
        assertEquals(0.25f, live.liveManager.sourceGroupFilter.mVideoSource.playerEngine.volume, 0.001f);

        // Mute zeroes the mic and swaps the icon to ic_mute. The second tap restores
        // btn_adjust_vol.
        live.volumeDialog.findViewById(R.id.tv_mute).performClick();
        assertEquals(0f, live.liveManager.mixAudioFilter.micVolume, 0f);
        assertEquals(R.drawable.ic_mute, shadowOf(live.volumeIcon.getDrawable()).getCreatedFromResId());
        live.volumeDialog.findViewById(R.id.tv_mute).performClick();
        assertEquals(R.drawable.btn_adjust_vol, shadowOf(live.volumeIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aStreamErrorInFrontAsksToRetry() {
        ActivityController<LiveActivity> controller = live(taobaoSetUp("13500000007", "3300007", "1007", 0, RelayServer.STATUS_PAUSE));
        LiveActivity live = controller.get();
        // An error written to the push client while the screen is in front stops streaming and
        // shows the interruption dialog. Its center button restarts the stream.
        WSLiveManager.getClient().writeError(-1);
        Waits.until(live.interruptDialog::isShowing);
        assertEquals("直播中断", live.interruptDialog.title);
        assertFalse(live.liveManager.isStreaming());
        live.interruptDialog.centerButtonView.performClick();
        assertTrue(live.liveManager.isStreaming());
        assertFalse(live.interruptDialog.isShowing());

        // After pause, the same error shows no dialog.
        controller.pause();
        WSLiveManager.getClient().writeError(-1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(live.interruptDialog.isShowing());
    }

    @Test
    public void exitStopsTheLiveAndShowsItsDuration() {
        Intent intent = liveFromCountDown(kuaishouSetUp("13500000008", "20008"));
        String liveId = ((LiveSetting) intent.getSerializableExtra("EXTRA_LIVE_SETTINGS")).pushInfo.liveId;
        LiveActivity live = live(intent).get();
        // Confirming the exit sets the relay status to FINISH, records the stop on kwaiSocket and
        // passes liveDuration to LiveEndActivity.
        live.findViewById(R.id.iv_exit).performClick();
        SCDialog confirm = latestDialog(SCDialog.class);
        assertEquals("确定结束直播吗？", confirm.title);
        confirm.rightButtonView.performClick();
        Intent end = nextStarted(LiveEndActivity.class);
        assertFalse(confirm.isShowing());
        assertEquals(Integer.valueOf(RelayServer.STATUS_FINISH), relay.liveStatuses.get(liveId));
        assertTrue(standIns.kwaiSocket.stoppedLives.contains(liveId));
        assertEquals(live.liveDuration, end.getIntExtra("EXTRA_LIVE_DURATION", -1));

        // 3725 s is 1 h, 2 min and 5 s, shown as 01:02:05.
        LiveEndActivity ended = Robolectric.buildActivity(LiveEndActivity.class, new Intent(end).putExtra("EXTRA_LIVE_DURATION", 3725)).setup().get();
        assertEquals("直播时长 01:02:05", ((TextView) ended.findViewById(R.id.tv_duration)).getText().toString());
        ended.findViewById(R.id.tv_back_home).performClick();
        nextStarted(MainActivity.class);

        LiveActivity taobao = live(taobaoSetUp("13500000009", "3300009", "1009", 0, RelayServer.STATUS_PAUSE)).get();
        // With the cookies gone, closing this live ends in the failure dialog. Its button still
        // opens LiveEndActivity, and the relay status stays PAUSE.
        CookieManager.getInstance().removeAllCookies(null);
        taobao.onBackPressed();
        latestDialog(SCDialog.class).rightButtonView.performClick();
        Waits.until(() -> ShadowDialog.getLatestDialog() instanceof SCDialog
                && "关闭失败，请去淘宝主播关闭直播。".equals(((SCDialog) ShadowDialog.getLatestDialog()).content));
        ((SCDialog) ShadowDialog.getLatestDialog()).centerButtonView.performClick();
        nextStarted(LiveEndActivity.class);
        assertEquals(Integer.valueOf(RelayServer.STATUS_PAUSE), relay.liveStatuses.get("1009"));
        assertTrue(taobao.isFinishing());
    }
}
