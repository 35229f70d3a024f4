/*
 * Exercises the streaming manager, the video player engine, bitmap loading and the sticker filter
 * under Robolectric, with each test building its own objects. The first test takes one manager
 * through init, resume, an image source, a video source, volume changes and destroy, and checks
 * the streaming states and player state along the way. The second drives the player engine
 * directly through open, pause and release. The last two check image loading behind a refused
 * publish URL, and the sticker transform matrix after a single draw.
 */
package com.lanvitor.android.sdk.sclive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.Surface;

import com.lanvitor.android.sdk.sclive.filter.player.MartletPlayerEngine;
import com.lanvitor.android.sdk.sclive.filter.player.WindowSurface;
import com.lanvitor.android.sdk.sclive.filter.sticker.LiveFilter;
import com.lanvitor.android.sdk.sclive.stream.LiveProfile;
import com.lanvitor.android.sdk.sclive.utils.ImageUtil;
import com.lanvitor.android.sdk.sclive.utils.OpenGLUtils;
import com.lanvitor.android.sdk.sclive.utils.TextureRotationUtils;
import com.pili.pldroid.player.PLMediaPlayer;
import com.qiniu.pili.droid.streaming.StreamingState;

import com.lanvitor.android.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SCLiveManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void qiniuManagerRunsAgainstTheStandIns() throws Exception {
        SCLiveManager manager = new SCLiveManager(activity, LiveProfile.QUALITY_MEDIUM);
        List<StreamingState> states = new ArrayList<>();
        manager.init(new GLSurfaceView(activity), "rtmp://127.0.0.1/live/y");
        // The recorder replaces the manager's own state listener, so each state is both recorded
        // and passed on to the manager's onStateChanged.
        manager.streamingManager.setStreamingStateListener((state, extra) -> {
            states.add(state);
            manager.onStateChanged(state, extra);
        });
        manager.resume();
        // Only STREAMING is awaited, but the whole list is then compared, so a missing, repeated
        // or reordered state still fails.
        Waits.until(() -> states.contains(StreamingState.STREAMING));
        assertEquals(List.of(StreamingState.PREPARING, StreamingState.READY, StreamingState.CONNECTING,
                StreamingState.STREAMING), states);
        assertNotNull(manager.liveFilter);

        File image = File.createTempFile("source", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        manager.setImagePath(image.getPath());
        assertTrue(manager.liveFilter.sourceSet);
        // An empty temp .mp4 is enough for the player to reach playing here; switching to video
        // clears the image path, so only one source is held at a time.
        manager.setVideoPath(File.createTempFile("clip", ".mp4").getPath());
        assertNull(manager.imagePath);
        Waits.until(() -> manager.playerEngine.mediaPlayer != null && manager.playerEngine.mediaPlayer.isPlaying());
        manager.setVideoVolume(0.3f);
        // Video volume is checked on the player's left channel, and mic volume in the audio mixer.
        assertEquals(0.3f, manager.playerEngine.mediaPlayer.leftVolume, 0.001f);
        manager.setMicVolume(0.6f);
        assertEquals(0.6f, manager.audioMixer.volume, 0.001f);

        // The player is captured before destroy because release sets the engine's mediaPlayer to
        // null; the streaming manager is destroyed at once, while the player's released state
        // arrives later and is awaited.
        PLMediaPlayer player = manager.playerEngine.mediaPlayer;
        manager.destroy();
        assertTrue(manager.streamingManager.destroyed);
        Waits.until(() -> player.state == PLMediaPlayer.STATE_RELEASED);
    }

    @Test
    public void playerEngineOpensPlaysAndReleases() throws Exception {
        MartletPlayerEngine engine = MartletPlayerEngine.create(activity, null);
        List<String> events = new ArrayList<>();
        engine.setOnPreparedListener(new MartletPlayerEngine.OnPreparedListener() {
            @Override
            public void onPrepareStart() {
                events.add("start");
            }

            @Override
            public void onPrepared() {
                events.add("prepared");
            }
        });
        // a video set before the engine has opened gets its surface when it does
        engine.setDataSource(File.createTempFile("clip", ".mp4").getPath());
        engine.open();
        // start and prepared both follow open on their own; the player's surface is attached
        // separately, so it is awaited separately.
        Waits.until(() -> events.size() == 2);
        PLMediaPlayer player = engine.mediaPlayer;
        Waits.until(() -> player.surface != null);
        assertTrue(player.isPlaying());
        engine.pause();
        assertEquals(PLMediaPlayer.STATE_PAUSED, player.state);
        // release clears mediaPlayer and marks the old player released at once, but the window
        // surface and surface texture are dropped later, so they are polled.
        engine.release();
        assertNull(engine.mediaPlayer);
        assertEquals(PLMediaPlayer.STATE_RELEASED, player.state);
        Waits.until(() -> engine.windowSurface == null && engine.surfaceTexture == null);

        WindowSurface recreated = new WindowSurface(new Surface(new SurfaceTexture(0)), true);
        recreated.recreate();
        recreated.release();
    }

    /**
     * NATIVE graphics mode makes Bitmap compress and decode work on real pixel data, which
     * loadBitmap needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRefusedPublishUrlStillGivesAPlayerAndImagesLoadOrNot() throws Exception {
        SCLiveManager manager = new SCLiveManager(activity, LiveProfile.QUALITY_MEDIUM);
        // The URL contains a space; init must still finish, and a null prepared listener must be
        // accepted.
        manager.init(new GLSurfaceView(activity), "rtmp://bad host/live");
        manager.setOnPreparedListener(null);

        File image = File.createTempFile("exact", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Loading at the bitmap's own 720x1280 size gives a live bitmap; a path with no file gives
        // null instead of throwing.
        Bitmap loaded = ImageUtil.loadBitmap(image.getPath(), 720, 1280);
        assertFalse(loaded.isRecycled());
        assertNull(ImageUtil.loadBitmap(image.getPath() + ".missing", 720, 1280));
    }

    @Test
    public void liveFilterPlacesTheStickerAsCoded() {
        LiveFilter filter = new LiveFilter(activity);
        filter.initFrameBuffer(720, 1280);
        filter.setStickerBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        filter.setStickerShow(true);
        filter.drawFrameBuffer(0, OpenGLUtils.createFloatBuffer(TextureRotationUtils.CubeVertices),
                OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices));
        // 320 px wide screen at density 1: margin 16 px; sticker height 200 / frame 1280 on x,
        // width 300 / frame 720 on y; front camera.
        assertEquals(320, filter.deviceWidth);
        assertEquals(16, filter.marginPx);
        float[] m = filter.mMatrix;
        // Scales traced: 200 / 1280 = 0.15625 on x and 300 / 720 ≈ 0.416667 on y; the translations
        // in m[12] and m[13] are those scales times fixed factors, so a different frame or sticker
        // size moves the sticker too.
        assertEquals(0.15625f, m[0], 1e-5f);
        assertEquals(0.416667f, m[5], 1e-5f);
        assertEquals(0.15625f * 5.4f, m[12], 1e-4f);
        assertEquals(0.416667f * -1.16f, m[13], 1e-4f);
    }
}
