/*
 * Runs the device-control utilities against Robolectric's application and package manager. It
 * checks what they report about the device and which intents, broadcasts and services their
 * app-control calls start. setUp puts the application into BaseCapabilityKit.context before each
 * test. Callback-style calls answer into RecordingCallback, whose await() yields the recorded
 * result with its data and code. Started intents are read back from ShadowApplication one by one,
 * so each call is checked before the next one starts.
 */
package com.lanvitor.android.sdk.lib_device_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lanvitor.android.sdk.base.deviceId.DeviceIDGenerator;
import com.lanvitor.android.sdk.lib_device_control.bean.AppOptionConfig;
import com.lanvitor.android.sdk.lib_device_control.bean.FileInfo;
import com.lanvitor.android.sdk.lib_device_control.bean.FileOptionInfo;
import com.lanvitor.android.sdk.libbase.RecordingCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // BaseCapabilityKit.context is static, so it is reassigned to the current Robolectric
        // application before any utility in a test runs.
        BaseCapabilityKit.context = app;
        shadowApp = shadowOf(app);
    }

    @Test
    public void deviceFactsAnswerAndTheDeviceIdStays() {
        // The test's own package counts as installed; an unknown package does not.
        assertTrue(DeviceInfoUtils.checkAppInstalled(app.getPackageName()).data);
        assertFalse(DeviceInfoUtils.checkAppInstalled("com.example.missing").data);
        assertTrue(DeviceInfoUtils.getDeviceBrand().isSuccess());
        assertTrue(DeviceInfoUtils.getDeviceModel().isSuccess());
        assertTrue(DeviceInfoUtils.getDeviceBuildFingerPrint().isSuccess());
        assertTrue(DeviceInfoUtils.getDeviceOSVersion().isSuccess());
        assertEquals(Integer.valueOf(35), DeviceInfoUtils.getDeviceOSVersionCode().data);
        assertFalse("the host's su is not Android's", DeviceInfoUtils.isDeviceRooted().data);
        assertNotNull(DeviceInfoUtils.getDeviceIMEI());
        assertNotNull(DeviceInfoUtils.getDeviceMacAddress());
        assertNotNull(DeviceInfoUtils.getDeviceNetConnectInfo());

        // A sticky battery broadcast is what the battery query reads. Level 17 of scale 20 gives
        // 17 / 20 = 0.85, reported as the string 85%.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 17).putExtra("scale", 20);
        app.sendStickyBroadcast(battery);
        assertEquals("85%", DeviceInfoUtils.getDeviceBatteryInfo().data.batteryLevel);

        // createDeviceId must be non-empty and must return the same value on a second call for the
        // same app.
        String id = DeviceIDGenerator.INSTANCE.createDeviceId(app);
        assertFalse(id.isEmpty());
        assertEquals(id, DeviceIDGenerator.INSTANCE.createDeviceId(app));
    }

    @Test
    public void appControlStartsTheIntents() throws Exception {
        RecordingCallback<Boolean> self = new RecordingCallback<>();
        // AppOptionUtils answers through the callback rather than a return value, and await()
        // hands back the recorded answer.
        AppOptionUtils.checkAppInstalled(app, app.getPackageName(), self);
        assertTrue(self.await().data);
        RecordingCallback<Boolean> missing = new RecordingCallback<>();
        AppOptionUtils.checkAppInstalled(app, "com.example.missing", missing);
        assertFalse(missing.await().data);

        // A package whose MAIN/LAUNCHER intent resolves to an activity is opened by starting that
        // activity's class.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.other";
        launcher.activityInfo.name = "com.example.other.Main";
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, launcher);
        AppOptionUtils.openApp(app, "com.example.other", new RecordingCallback<>());
        assertEquals("com.example.other.Main", shadowApp.getNextStartedActivity().getComponent().getClassName());
        // A package installed without any launcher entry answers code -1 and starts no activity.
        PackageInfo plain = new PackageInfo();
        plain.packageName = "com.example.plain";
        shadowOf(app.getPackageManager()).installPackage(plain);
        RecordingCallback<String> noLauncher = new RecordingCallback<>();
        AppOptionUtils.openApp(app, "com.example.plain", noLauncher);
        assertEquals(-1, noLauncher.await().code);
        assertNull(shadowApp.getNextStartedActivity());

        // openActivity starts an explicit intent for pkgName and classPath and carries the extras
        // map, so tab arrives as a string extra.
        AppOptionConfig page = new AppOptionConfig();
        page.pkgName = "com.example.other";
        page.classPath = "com.example.other.Detail";
        page.extras = java.util.Map.of("tab", "live");
        AppOptionUtils.openActivity(app, page, new RecordingCallback<>());
        Intent detail = shadowApp.getNextStartedActivity();
        assertEquals("com.example.other.Detail", detail.getComponent().getClassName());
        assertEquals("live", detail.getStringExtra("tab"));

        // openWeb starts an intent whose data is the given URL.
        AppOptionUtils.openWeb(app, "https://www.example.com/", new RecordingCallback<>());
        assertEquals(Uri.parse("https://www.example.com/"), shadowApp.getNextStartedActivity().getData());

        // The broadcast keeps its action, and the integer extra keeps its type, so getIntExtra
        // reads back 3.
        AppOptionConfig broadcast = new AppOptionConfig();
        broadcast.action = "com.example.PING";
        broadcast.extras = java.util.Map.of("count", 3);
        AppOptionUtils.sendBoardcast(app, broadcast, new RecordingCallback<>());
        Intent sent = shadowApp.getBroadcastIntents().get(shadowApp.getBroadcastIntents().size() - 1);
        assertEquals("com.example.PING", sent.getAction());
        assertEquals(3, sent.getIntExtra("count", 0));

        // startService targets exactly the component named by pkgName and classPath.
        AppOptionConfig service = new AppOptionConfig();
        service.pkgName = "com.example.other";
        service.classPath = "com.example.other.Work";
        AppOptionUtils.startService(app, service, new RecordingCallback<>());
        assertEquals(new ComponentName("com.example.other", "com.example.other.Work"),
                shadowApp.getNextStartedService().getComponent());

        // backToHome is given a null context and still starts a HOME-category intent, answering
        // with its fixed message.
        RecordingCallback<String> home = new RecordingCallback<>();
        AppOptionUtils.backToHome(null, home);
        assertEquals("Back To Home Execute", home.await().data);
        assertTrue(shadowApp.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // The APK is written under the app's external files directory. installApp hands it to an
        // ACTION_VIEW intent as a content URI under the BaseCapabilityFileProvider authority, with
        // the package-archive MIME type, not as a file path.
        File apk = new File(app.getExternalFilesDir(null), "download/other.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        RecordingCallback<String> install = new RecordingCallback<>();
        AppOptionUtils.installApp(app, apk.getPath(), install);
        // Awaiting the callback first makes sure the install call has finished starting its
        // activity before the intent is read.
        install.await();
        Intent installer = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content", installer.getData().getScheme());
        assertEquals("BaseCapabilityFileProvider", installer.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void storageRefusalAnswersItsCode() {
        // With WRITE_EXTERNAL_STORAGE denied, both the download and the copy answer code -5, and
        // an empty FileOptionInfo is enough for the copy.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FileInfo info = new FileInfo();
        info.remotePath = "http://127.0.0.1:1/file";
        RecordingCallback<com.lanvitor.android.sdk.lib_device_control.bean.DownloadInfo> download = new RecordingCallback<>();
        FileOptionUtils.startSingleDownload(app, info, download);
        assertEquals(-5, download.await().code);
        RecordingCallback<String> copy = new RecordingCallback<>();
        FileOptionUtils.copyFile(app, new FileOptionInfo(), copy);
        assertEquals(-5, copy.await().code);
    }
}
