/*
 * Drives the live manager built on the push client the way a live screen does: init on a texture
 * view, report the surface as available, then idle the main looper so queued start-up work runs.
 * The tests cover the push URL and quality profile, failure reporting, image and video sources
 * over the camera, mixing of microphone and video audio, the sticker, and pause, resume, camera
 * switching and destroy. The push client is held in a static field, so it is cleared before each
 * test, and every test ends by destroying its manager.
 */
package com.lanvitor.android.sdk.sclive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.lanvitor.android.sdk.sclive.listener.StreamingStateChangedListener;
import com.lanvitor.android.sdk.sclive.manager.WSLiveManager;
import com.lanvitor.android.sdk.sclive.stream.LiveProfile;

import com.lanvitor.android.Waits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.lanvitor.android.sdk.sclive.filter.player.MartletPlayerEngine;
import com.lanvitor.android.sdk.sclive.filter.ws.ImageSourceFilter;
import com.lanvitor.android.sdk.sclive.filter.ws.StickerFilter;
import com.lanvitor.android.sdk.sclive.filter.ws.VideoSourceFilter;

import com.pili.pldroid.player.PLMediaPlayer;

import me.lake.librestreaming.client.RESClient;
import me.lake.librestreaming.ws.AspectTextureView;

@RunWith(RobolectricTestRunner.class)
public class WSLiveManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Holds only the states the manager reports; a successful start adds none, so an empty list
     * means no failure was seen.
     */
    private final List<StreamingStateChangedListener.StreamingState> states = new ArrayList<>();

    @Before
    public void newProcess() {
        // the push client is process-wide; each test starts as a new process would, without one
        WSLiveManager.client = null;
    }

    /**
     * Builds and starts a manager the way the live screen does; the 2000 ms idle lets work posted
     * to the main looper during start-up finish before the caller asserts anything.
     */
    private WSLiveManager startAsLiveActivity(String url) {
        WSLiveManager manager = new WSLiveManager(activity, LiveProfile.QUALITY_MEDIUM);
        manager.setStreamingStateChangedListener(states::add);
        AspectTextureView view = new AspectTextureView(activity);
        manager.init(view, url);
        // Calling the view's own surface listener by hand, with a 720x1280 texture, is what lets
        // the manager open the camera and begin pushing.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return manager;
    }

    @Test
    public void streamsToTheUrlWithTheProfileAndReportsFailures() {
        WSLiveManager manager = startAsLiveActivity("rtmp://127.0.0.1/live/x");
        RESClient client = WSLiveManager.getClient();
        assertTrue(manager.isStreaming());
        assertEquals("rtmp://127.0.0.1/live/x", client.pushUrl);
        // QUALITY_MEDIUM yields a 1280x720 target, which is the 720x1280 surface with its sides
        // swapped, plus 1500 * 1024 = 1,536,000 bps and 30 fps.
        assertEquals(1280, client.config.targetVideoWidth);
        assertEquals(720, client.config.targetVideoHeight);
        assertEquals(1500 * 1024, client.videoBitrate);
        assertEquals(30, client.videoFps);
        assertTrue(states.isEmpty());

        // The write error reaches the listener through the main looper, so the looper is idled
        // before checking: exactly one SHUTDOWN, and streaming stops; startStreaming on the same
        // manager starts it again.
        client.writeError(-1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(StreamingStateChangedListener.StreamingState.SHUTDOWN), states);
        assertFalse(manager.isStreaming());
        manager.startStreaming();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isStreaming());
        manager.destroy();

        states.clear();
        // A non-RTMP URL fails during start-up itself, and is reported as a single IOERROR with
        // streaming never begun.
        WSLiveManager bad = startAsLiveActivity("http://127.0.0.1/live/x");
        assertEquals(List.of(StreamingStateChangedListener.StreamingState.IOERROR), states);
        assertFalse(bad.isStreaming());
        bad.destroy();
    }

    /**
     * Writes a blank PNG of the given size to a temp file and returns that file.
     */
    private File image(int width, int height) throws Exception {
        File file = File.createTempFile("source", ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void sourcesShowOverTheCameraAndClear() throws Exception {
        WSLiveManager manager = startAsLiveActivity("rtmp://127.0.0.1/live/x");
        ImageSourceFilter image = manager.sourceGroupFilter.mImageSource;
        VideoSourceFilter video = manager.sourceGroupFilter.mVideoSource;
        // The video source's player engine must have its surface texture before any source is set,
        // so it is awaited first.
        Waits.until(() -> video.playerEngine.surfaceTexture != null);

        // A 1440x2560 image ends up as a 720x1280 texture, half on each side, matching the stream
        // frame; the source switch completes asynchronously, hence the wait.
        manager.setImagePath(image(1440, 2560).getPath());
        Waits.until(() -> manager.sourceGroupFilter.mCurrentSource == image);
        assertEquals(720, image.getSourceTexture().width);
        assertEquals(1280, image.getSourceTexture().height);
        assertSame(image, manager.sourceGroupFilter.mCurrentSource);

        List<String> player = new ArrayList<>();
        manager.setOnPreparedListener(new MartletPlayerEngine.OnPreparedListener() {
            @Override
            public void onPrepareStart() {
                player.add("start");
            }

            @Override
            public void onPrepared() {
                player.add("prepared");
            }
        });
        // An empty temp .mp4 gives start then prepared, in that order, and starts playback; the
        // video then takes over from the image as the current source.
        File clip = File.createTempFile("clip", ".mp4");
        manager.setVideoPath(clip.getPath());
        Waits.until(() -> player.size() == 2);
        assertEquals(List.of("start", "prepared"), player);
        assertTrue(video.playerEngine.mediaPlayer.isPlaying());
        assertTrue(manager.sourceGroupFilter.isFilterEnable());
        assertSame(video, manager.sourceGroupFilter.mCurrentSource);

        // clearSource disables both source filters at once, with no waiting.
        manager.clearSource();
        assertFalse(video.isFilterEnable());
        assertFalse(image.isFilterEnable());
        manager.destroy();
    }

    /**
     * Fills one microphone frame of RESClient.MIC_FRAME_BYTES with a single repeated 16-bit sample
     * in native byte order, so the value read back from a mixed frame shows the mix directly.
     */
    private static byte[] pcm(int sample) {
        ByteBuffer buffer = ByteBuffer.allocate(RESClient.MIC_FRAME_BYTES).order(ByteOrder.nativeOrder());
        while (buffer.hasRemaining()) {
            buffer.putShort((short) sample);
        }
        return buffer.array();
    }

    /**
     * Reads the 16-bit sample at byte offset 100, which is the 51st sample, in native byte order.
     */
    private static short firstSample(byte[] frame) {
        return ByteBuffer.wrap(frame).order(ByteOrder.nativeOrder()).getShort(100);
    }

    /**
     * Starts a manager, waits for the video source's surface texture, sets an empty clip, and
     * returns only once the player reports playing.
     */
    private WSLiveManager playing() throws Exception {
        WSLiveManager manager = startAsLiveActivity("rtmp://127.0.0.1/live/x");
        VideoSourceFilter video = manager.sourceGroupFilter.mVideoSource;
        Waits.until(() -> video.playerEngine.surfaceTexture != null);
        manager.setVideoPath(File.createTempFile("clip", ".mp4").getPath());
        Waits.until(() -> video.playerEngine.mediaPlayer != null && video.playerEngine.mediaPlayer.isPlaying());
        return manager;
    }

    @Test
    public void microphoneMixesWithTheVideoAtTheSetVolumes() throws Exception {
        WSLiveManager manager = playing();
        manager.stopStreaming();
        PLMediaPlayer player = manager.sourceGroupFilter.mVideoSource.playerEngine.mediaPlayer;
        RESClient client = WSLiveManager.getClient();

        // Each step feeds one video frame through the player's audio callback and one mic frame
        // through processAudioFrame, then reads the mix from the output.
        manager.setVideoVolume(0.5f);
        manager.setMicVolume(0.5f);
        player.deliverAudioFrame(pcm(2000), 44100, 1, 0);
        // Traced: mic 1000 × 0.5 = 500 plus video 2000 × 0.5 = 1000 gives 1500, within 1.
        assertEquals(0.5f * 1000 + 1000, firstSample(client.processAudioFrame(pcm(1000))), 1);

        manager.setMicVolume(0f);
        player.deliverAudioFrame(pcm(2000), 44100, 1, 1);
        // Mic muted and video still at 0.5: 0 + 2000 × 0.5 = 1000.
        assertEquals(1000, firstSample(client.processAudioFrame(pcm(1000))), 1);

        manager.setMicVolume(1f);
        manager.setVideoVolume(0f);
        player.deliverAudioFrame(pcm(2000), 44100, 1, 2);
        // Mic at 1 and video muted: 1000 + 0 = 1000.
        assertEquals(1000, firstSample(client.processAudioFrame(pcm(1000))), 1);

        manager.setVideoVolume(1f);
        // Both at full volume: 1000 + 2000 = 3000.
        player.deliverAudioFrame(pcm(2000), 22050, 2, 3);
        assertEquals("22.05 kHz stereo is resampled before mixing", 3000,
                firstSample(client.processAudioFrame(pcm(1000))), 1);
        manager.destroy();
    }

    @Test
    public void stickerIsDrawnWhereAndWhenSet() {
        WSLiveManager manager = startAsLiveActivity("rtmp://127.0.0.1/live/x");
        StickerFilter sticker = manager.stickerFilter;
        // Setting the bitmap and the margin leaves the filter disabled; only showSticker(true)
        // enables it, and the texture id stays -1 until the bitmap has been uploaded, which
        // happens asynchronously.
        manager.setStickerBitmap(Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888));
        manager.setStickerMarginTop(40);
        assertFalse(sticker.isFilterEnable());
        manager.showSticker(true);
        Waits.until(() -> sticker.mTextureId != -1);
        assertEquals(300, sticker.mImageWidth);
        assertEquals(120, sticker.mImageHeight);
        // The filter keeps the bitmap's pixel size and the top margin exactly as given.
        assertEquals(40, sticker.mMarginTop);
        manager.showSticker(false);
        assertFalse(sticker.isFilterEnable());
        manager.destroy();
    }

    @Test
    public void pauseBeforeStreamingStopsTheCamera() {
        // There is no state listener and no looper idling here, yet the camera is open as soon as
        // the surface is reported, and pause and resume still close and reopen it.
        WSLiveManager manager = new WSLiveManager(activity, LiveProfile.QUALITY_MEDIUM);
        AspectTextureView view = new AspectTextureView(activity);
        manager.init(view, "rtmp://127.0.0.1/live/x");
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        RESClient client = WSLiveManager.getClient();
        assertTrue(client.cameraOpen);
        manager.pause();
        assertFalse(client.cameraOpen);
        manager.resume();
        assertTrue(client.cameraOpen);
        manager.destroy();
    }

    @Test
    public void cameraPauseResumeAndDestroy() throws Exception {
        WSLiveManager manager = playing();
        RESClient client = WSLiveManager.getClient();
        // Toggling flips whichever camera is in use, so the current side is read first.
        boolean front = client.frontCamera;
        manager.toggleCamera();
        assertEquals(!front, client.frontCamera);

        // pause stops streaming, closes the camera and pauses the video at once; after resume the
        // main looper must idle before all three are back.
        manager.pause();
        assertFalse(client.isStreaming);
        assertFalse(client.cameraOpen);
        PLMediaPlayer player = manager.sourceGroupFilter.mVideoSource.playerEngine.mediaPlayer;
        assertFalse(player.isPlaying());
        manager.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isStreaming);
        assertTrue(client.cameraOpen);
        assertTrue(player.isPlaying());

        // destroy marks the client destroyed at once, but the player is released later, so the
        // engine's mediaPlayer is polled until null and the captured player must then be in the
        // released state.
        manager.destroy();
        assertTrue(client.destroyed);
        Waits.until(() -> manager.sourceGroupFilter.mVideoSource.playerEngine.mediaPlayer == null);
        assertEquals(PLMediaPlayer.STATE_RELEASED, player.state);
    }
}
