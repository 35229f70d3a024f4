/*
 * Tests the kit's startup and what it installs. init adds one interceptor and a custom SSL socket
 * factory to OkHttp clients through GlobalExtPool, and shows a signature warning on the next
 * activity. It also signs project requests with headers, checks server certificates against a
 * bundled CA rule, and reports the environment through MobStat's tracker. The data sandbox
 * redirects a third-party SDK's storage, and the codec encodes and decodes data. initAsTheApp
 * repeats the app's own startup. tearDown removes the proxy system properties that the environment
 * test sets.
 */
package com.lanvitor.scs.kit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.lanvitor.android.scs.sdk.libscscodec.SCSCodecKit;
import com.lanvitor.android.sai2.sai.Sai;
import com.lanvitor.android.sdk.base.deviceId.DeviceIDGenerator;
import com.lanvitor.android.sdk.mobstat.lib.MobStat;
import com.lanvitor.android.sdk.network.NetworkSdk;
import com.lanvitor.android.sdk.sdkbase.AccountInfo;
import com.lanvitor.android.sdk.sdkbase.BaseUrlSelector;
import com.lanvitor.android.sdk.sdkbase.BuildType;
import com.lanvitor.android.sdk.sdkbase.Sdk;
import com.lanvitor.scs.data.sandbox.Application2;
import com.lanvitor.scs.data.sandbox.DataSandBox;
import com.lanvitor.scs.env.check.R;
import com.lanvitor.scs.env.check.SCSBreakJailCheck;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Call;
import retrofit2.GlobalExtPool;
import retrofit2.http.GET;
import retrofit2.http.Query;
import unnamed.StatsReporter;

@RunWith(RobolectricTestRunner.class)
public class SCSKitTest {
    /**
     * Robolectric's application; every test starts the kit with it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Query parameters are declared b before a. The call in the signing test passes "2" and "1".
     */
    public interface Api {
        @GET("live/status")
        Call<String> status(@Query("b") String b, @Query("a") String a);
    }

    /** Starts the kit as App.onCreate does. */
    private Application initAsTheApp() {
        // Root devices are allowed here, so the rooted-device test expects no warning dialog.
        InitConfig initConfig = new InitConfig();
        initConfig.setUseSPConfig(false);
        initConfig.setAllowRootDevice(true);
        return SCSKit.getInstance().init(app, initConfig);
    }

    /**
     * Reads a PEM certificate from the /certs/ test resources. try-with-resources closes the
     * stream even when parsing fails.
     */
    private static X509Certificate cert(String name) throws Exception {
        try (InputStream in = SCSKitTest.class.getResourceAsStream("/certs/" + name)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @After
    public void tearDown() {
        // System properties are shared by the whole JVM, so the proxy settings from the
        // environment test would otherwise reach later tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void initInstallsTheCheckAndHandsSaiToTheClients() {
        // Counting before init lets the later check show that init adds exactly one interceptor.
        int before = GlobalExtPool.applyTo(new OkHttpClient.Builder()).interceptors().size();
        assertSame(app, initAsTheApp());
        assertNotNull(SCSKit.getInstance().sai);
        OkHttpClient.Builder builder = GlobalExtPool.applyTo(new OkHttpClient.Builder());
        assertEquals(before + 1, builder.interceptors().size());
        // A client built from the pool uses a different SSL socket factory than a plain default
        // client.
        assertNotSame(new OkHttpClient().sslSocketFactory(), builder.build().sslSocketFactory());

        // The warning only appears once an activity is set up after init; it is titled 警告 and
        // shows the signature message.
        Robolectric.buildActivity(Activity.class).setup();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("警告", org.robolectric.Shadows.shadowOf(warning).getTitle().toString());
        assertEquals(app.getString(R.string.scs_sign_illegal_message),
                org.robolectric.Shadows.shadowOf(warning).getMessage().toString());
    }

    @Test
    public void rootedDeviceWithRootAllowedShowsNoWarning() {
        // With the build tags set to test-keys and root allowed, no alert dialog is recorded.
        ShadowBuild.setTags("test-keys");
        initAsTheApp();
        Robolectric.buildActivity(Activity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void requestsThroughTheProjectClientsAreSigned() throws Exception {
        // Sdk is initialised with PROD and a logged-out account before the kit, so NetworkSdk can
        // create services.
        Sdk.init(app, BuildType.PROD, () -> AccountInfo.NOT_LOGIN);
        initAsTheApp();
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("ok"));
            server.start();
            // The service factory's base URL points at the mock server, so the request and its
            // headers can be recorded.
            NetworkSdk.putServiceFactory(Api.class, new BaseUrlSelector.Builder().setCustomUrl(server.url("/").toString()).build());
            assertEquals("ok", NetworkSdk.getService(Api.class).status("2", "1").execute().body());
            RecordedRequest request = server.takeRequest();
            assertNotNull(request.getHeader("X-SCS-Sign"));
            assertEquals(DeviceIDGenerator.INSTANCE.createDeviceId(app), request.getHeader("X-SCS-DeviceID"));
            assertEquals("1", request.getHeader("X-SCS-FpVersion"));
            // The fingerprint header is Base64 without line wraps, around SCSCodecKit-encoded
            // JSON. Decoding both layers gives keys such as A1 and A12.
            byte[] finger = SCSCodecKit.decode(Base64.decode(request.getHeader("X-SCS-FingerPrint"), Base64.NO_WRAP));
            Map<?, ?> json = new Gson().fromJson(new String(finger, StandardCharsets.UTF_8), Map.class);
            assertEquals("Android", json.get("A1"));
            assertEquals("1.2.0", json.get("A12"));
        }
        // getOptionParams orders query parameters by name and ends each with "&": "b=2&a=1" gives
        // "a=1&b=2&".
        assertEquals("a=1&b=2&", Sai.getOptionParams(okhttp3.HttpUrl.get("http://h/p?b=2&a=1")));
    }

    @Test
    public void trustFollowsSystemAndTheBundledCaRule() throws Exception {
        initAsTheApp();
        Sai sai = SCSKit.getInstance().sai;
        X509Certificate capture = cert("capture_leaf.pem");
        X509Certificate forged = cert("forged_leaf.pem");
        X509Certificate charles = cert("charles_leaf.pem");

        // The capture chain is accepted: no exception means it passed the check.
        sai.checkCertificates(new X509Certificate[]{capture});
        try {
            sai.checkCertificates(new X509Certificate[]{forged});
            fail("a capture chain not signed by the bundled CA is refused");
        } catch (CertificateException expected) {
        }
        try {
            sai.checkCertificates(new X509Certificate[]{charles});
            fail("a proxy tool's chain not signed by the bundled CA is refused");
        } catch (CertificateException expected) {
        }
        // The trust manager Sai generates refuses the same proxy-tool chain.
        X509TrustManager trustManager = sai.generateSaiTrustManager();
        try {
            trustManager.checkServerTrusted(new X509Certificate[]{charles}, "RSA");
            fail("a proxy tool's chain is refused");
        } catch (CertificateException expected) {
        }
        // Its first accepted issuer is taken as a system root; a chain holding only that root
        // passes.
        X509Certificate systemRoot = trustManager.getAcceptedIssuers()[0];
        trustManager.checkServerTrusted(new X509Certificate[]{systemRoot}, "RSA");
    }

    @Test
    public void envCheckReportsProxyAndInitRecordsPackageAndSign() {
        List<String> events = new ArrayList<>();
        // Swapping in the recording reporter captures every event as an "id {attributes}" string.
        MobStat.tracker = new RecordingReporter(events);
        initAsTheApp();
        // Under Robolectric, init reports the package as invalid and the signature as invalid with
        // sign=null.
        assertTrue(events.toString(), events.contains("SCS_APP_PACKAGE_INVALID {package=" + app.getPackageName() + "}"));
        assertTrue(events.toString(), events.contains("SCS_APP_SIGN_INVALID {sign=null}"));

        events.clear();
        // Without proxy properties the check reports nothing. After http.proxyHost and
        // http.proxyPort are set, it reports one warning carrying host:port.
        SCSBreakJailCheck.getInstance().checkEnv(app);
        assertTrue(events.isEmpty());
        System.setProperty("http.proxyHost", "10.0.0.8");
        System.setProperty("http.proxyPort", "8888");
        SCSBreakJailCheck.getInstance().checkEnv(app);
        assertEquals(List.of("SCS_DEVICE_ENV_WARNING {proxy=10.0.0.8:8888}"), events);
    }

    @Test
    public void sandboxRedirectsThirdPartySdksAndHooksPreferences() throws Exception {
        // The returned Application2 wraps the real app, which becomes its base context.
        Application sandbox = DataSandBox.getInstance().init(app, 1);
        assertTrue(sandbox instanceof Application2);
        assertSame(app, sandbox.getBaseContext());
        // The hook passes each SharedPreferences through MigrateHelper.migrate. Here the same
        // instance as the app's own comes back.
        SharedPreferences plain = app.getSharedPreferences("p", 0);
        ((Application2) sandbox).setHookGetSharedPreferences(sp ->
                com.lanvitor.scs.data.storage.MigrateHelper.migrate((Application2) sandbox, sp));
        assertSame(plain, sandbox.getSharedPreferences("p", 0));

        // Registering the activity class under "pay" makes its base context an Application2 named
        // "pay" when it is created.
        DataSandBox.getInstance().addThirdPartyActivity("pay", PayActivity.class.getName());
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        assertTrue(pay.getBaseContext() instanceof Application2);
        assertEquals("pay", ((Application2) pay.getBaseContext()).getSdkName());

        // Paths as on a device, where the data folder is named after the package.
        final File root = new File(java.nio.file.Files.createTempDirectory("device").toFile(),
                "data/user/0/" + app.getPackageName());
        // An Application whose data, files and database paths sit under a temp folder shaped like
        // a device's data path. attachBaseContext runs in the instance initializer.
        Application device = new Application() {
            {
                attachBaseContext(app);
            }

            @Override
            public File getDataDir() {
                return root;
            }

            @Override
            public File getFilesDir() {
                return new File(root, "files");
            }

            @Override
            public File getDatabasePath(String name) {
                return new File(root, "databases/" + name);
            }
        };
        // After a new init on this application, the "pay" SDK's files, databases and prefs all
        // resolve under root/SandBox/pay.
        DataSandBox.getInstance().init(device, 1);
        Application2 sdk = DataSandBox.getInstance().initThirdPartySdk("pay");
        File sandboxRoot = new File(root, "SandBox/pay");
        assertEquals(new File(sandboxRoot, "files"), sdk.getFilesDir());
        assertEquals(new File(sandboxRoot, "databases/x.db"), sdk.getDatabasePath("x.db"));
        sdk.getSharedPreferences("cfg", 0).edit().putString("k", "v").commit();
        assertTrue(new File(sandboxRoot, "shared_prefs/cfg.xml").exists());
        // A pref written through the sandbox is not visible in the app's own prefs of the same
        // name.
        assertFalse(app.getSharedPreferences("cfg", 0).contains("k"));

        // One redirect flag turns on that redirection alone.
        Application2 streams = new Application2(device, Application2.Type.APPLICATION, Application2.FLAG_STREAM_REDIRECT);
        // The stream-redirect flag alone leaves getFilesDir at the device's own files folder.
        assertEquals(new File(root, "files"), streams.getFilesDir());
        // With only the SP flag, the file, stream and database redirects all stay off.
        Application2 prefs = new Application2(device, Application2.Type.APPLICATION, Application2.FLAG_SP_REDIRECT);
        assertFalse(prefs.isFileRedirect() || prefs.isStreamRedirect() || prefs.isDbRedirect());
    }

    @Test
    public void codecRoundTrips() {
        byte[] data = "{\"A1\":\"Android\"}".getBytes(StandardCharsets.UTF_8);
        byte[] encoded = SCSTool.encodeData(data);
        // ISO-8859-1 maps each byte to one char, so the check finds any plain "Android" bytes left
        // in the encoded output.
        assertFalse(new String(encoded, StandardCharsets.ISO_8859_1).contains("Android"));
        assertArrayEquals(data, SCSTool.decodeData(encoded));
    }

    /**
     * Public and static so Robolectric can create it by class.
     */
    public static class PayActivity extends Activity {
    }

    /**
     * Only trackEvent records anything. A Map's toString gives the "{key=value}" form the
     * assertions expect.
     */
    private static class RecordingReporter implements StatsReporter {
        private final List<String> events;

        RecordingReporter(List<String> events) {
            this.events = events;
        }

        @Override
        public void trackEvent(String eventID, Map<String, String> attributes) {
            events.add(eventID + " " + attributes);
        }

        @Override public void setUserTag(String userTag) { }
        @Override public void setUserId(String userId) { }
        @Override public void setPlatform(String platform) { }
        @Override public void setShopCode(String shopCode) { }
        @Override public void endPage(String pageID, int pageType) { }
        @Override public void startPage(String pageID, int pageType) { }
        @Override public void flush() { }
    }
}
