/*
 * Tests FileOptionUtils under Robolectric with real local servers. A MockWebServer serves a
 * download that can be resumed, and a StorageServer receives the copy, move, zip and upload calls.
 * Each operation answers a RecordingCallback, and the test blocks in await() until that answer
 * arrives. It then checks the files on disk, the requests that were recorded and the objects that
 * were stored. setUp gives BaseCapabilityKit the test application, grants external-storage write
 * permission and puts the StorageServer URL in the "storage.host" system property. tearDown clears
 * that property again.
 */
package com.lanvitor.android.sdk.lib_device_control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.lanvitor.android.sdk.lib_device_control.bean.DownloadInfo;
import com.lanvitor.android.sdk.lib_device_control.bean.FileDownloadTask;
import com.lanvitor.android.sdk.lib_device_control.bean.FileInfo;
import com.lanvitor.android.sdk.lib_device_control.bean.FileOptionInfo;
import com.lanvitor.android.sdk.libbase.RecordingCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import standin.StorageServer;

@RunWith(RobolectricTestRunner.class)
public class FileOptionsTest {
    private Application app;
    private StorageServer storage;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Assigned before any FileOptionUtils call, so the kit's static context is this test's
        // application and not one left from an earlier test.
        BaseCapabilityKit.context = app;
        // Robolectric reports permissions as denied until they are granted, so any check on
        // external-storage writes sees this one as granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storage = new StorageServer(0);
        System.setProperty("storage.host", storage.url());
    }

    @After
    public void tearDown() {
        storage.stop();
        // Removing the property means the next test's setUp starts with no host from this run.
        System.clearProperty("storage.host");
    }

    @Test
    public void downloadResumesAfterAStop() throws Exception {
        // Each byte holds the low eight bits of its index, so the pattern 0..255 repeats. For
        // example content[300] is 44. A chunk appended at the wrong offset would then fail the
        // final array comparison.
        byte[] content = new byte[64 * 1024];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        // Keeps each request's Range header in the order it arrived. String.valueOf turns a
        // missing header into "null", so index 1 holds the resumed request.
        List<String> ranges = new ArrayList<>();
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    String range = request.getHeader("Range");
                    ranges.add(String.valueOf(range));
                    // Removes every non-digit, so "bytes=12345-" gives a start offset of 12345. A
                    // request with no header starts at 0.
                    int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                    // A resumed request gets 206 and the rest of the content from its offset. The
                    // first request gets 200 and the whole body.
                    MockResponse response = new MockResponse().setResponseCode(range == null ? 200 : 206)
                            .setBody(new Buffer().write(content, from, content.length - from));
                    // The first answer trickles, so the download can be stopped halfway.
                    return range == null ? response.throttleBody(8 * 1024, 100, java.util.concurrent.TimeUnit.MILLISECONDS) : response;
                }
            });
            server.start();
            // The same FileInfo is passed to both starts, so the resumed download points at the
            // same remote path.
            FileInfo info = new FileInfo();
            info.remotePath = server.url("/media/clip.bin").toString();
            info.isSilent = true;

            RecordingCallback<DownloadInfo> first = new RecordingCallback<>();
            FileOptionUtils.startSingleDownload(app, info, first);
            // The task shows up in BaseCapabilityKit's list only after the start has gone through.
            // Each round idles the main looper so posted work can run, and a 10 s deadline limits
            // the wait. If the task never appears it stays null and getTaskId() below throws.
            long end = System.currentTimeMillis() + 10000;
            FileDownloadTask task = null;
            while (task == null && System.currentTimeMillis() < end) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                task = BaseCapabilityKit.getDownloadTaskList().size() > 0 ? BaseCapabilityKit.getDownloadTaskList().valueAt(0) : null;
                Thread.sleep(5);
            }
            // The first reply sends 8 KiB every 100 ms, so the 64 KiB body takes about 800 ms. The
            // stop therefore lands midway, and the first callback must end with error -10021, not
            // success.
            FileOptionUtils.stopSingleDownload(task.getTaskId());
            assertEquals(-10021, first.await().code);
            File file = new File(task.downloadInfo.localPath);
            // The partial file's length is the offset the second request has to ask for. It must
            // be more than 0 and less than 65536.
            long saved = file.length();
            assertTrue(saved > 0 && saved < content.length);

            RecordingCallback<DownloadInfo> second = new RecordingCallback<>();
            // Starting again with the same info is expected to continue the saved file rather than
            // start over.
            FileOptionUtils.startSingleDownload(app, info, second);
            DownloadInfo done = second.await().data;
            assertEquals(content.length, done.totalLength);
            // ranges.get(0) is "null" from the first request. The second must ask exactly for the
            // saved length onward.
            assertEquals("bytes=" + saved + "-", ranges.get(1));
            // A byte-for-byte match shows the resumed part was appended at the right place.
            assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void copyMoveZipAndUploadsReachTheStorage() throws Exception {
        File source = new File(app.getExternalCacheDir(), "note.txt");
        Files.write(source.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        File copy = new File(app.getExternalCacheDir(), "copy.txt");
        File moved = new File(app.getExternalCacheDir(), "moved.txt");

        FileOptionInfo copyInfo = new FileOptionInfo();
        copyInfo.sourceFilePath = source.getPath();
        copyInfo.destFilePath = copy.getPath();
        RecordingCallback<String> copied = new RecordingCallback<>();
        // Copying must leave the source in place, so both files exist afterwards.
        FileOptionUtils.copyFile(app, copyInfo, copied);
        assertEquals("Copy File Success", copied.await().data);
        assertTrue(source.exists() && copy.exists());

        FileOptionInfo moveInfo = new FileOptionInfo();
        moveInfo.sourceFilePath = copy.getPath();
        moveInfo.destFilePath = moved.getPath();
        RecordingCallback<String> movedResult = new RecordingCallback<>();
        // Moving must remove the source copy and carry its content over to the new name.
        FileOptionUtils.moveFile(app, moveInfo, movedResult);
        assertEquals("Move File Success", movedResult.await().data);
        assertFalse(copy.exists());
        assertEquals("hello", new String(Files.readAllBytes(moved.toPath()), StandardCharsets.UTF_8));

        RecordingCallback<String> image = new RecordingCallback<>();
        // The callback's data is the object key, which is a fixed img prefix plus the given name.
        // The StorageServer must hold the source bytes under that key.
        FileOptionUtils.uploadImg(source.getPath(), "shot.txt", image);
        assertEquals("lanvitor/scos/img/shot.txt", image.await().data);
        assertEquals("hello", new String(storage.objects.get("lanvitor/scos/img/shot.txt"), StandardCharsets.UTF_8));

        RecordingCallback<String> zipped = new RecordingCallback<>();
        // The uploaded object must start with 'P','K', the signature at the start of a ZIP file,
        // and its key must end in .zip under the file prefix.
        FileOptionUtils.uploadDeviceFile(true, moved, zipped);
        String key = zipped.await().data;
        assertTrue(key, key.startsWith("lanvitor/scos/file/") && key.endsWith(".zip"));
        byte[] zip = storage.objects.get(key);
        assertEquals('P', zip[0]);
        assertEquals('K', zip[1]);

        RecordingCallback<String> missing = new RecordingCallback<>();
        // A source path that does not exist must fail with -10020 rather than upload anything.
        FileOptionUtils.uploadFile("/no/such/file", "lanvitor/x", missing);
        assertEquals(-10020, missing.await().code);
    }
}
