/*
 * Drives MobStat end to end into an UploadServer. Events and page views go through UploadManager
 * and are checked as rows the server received under the EVENT and PAGE codes. setUp points uploads
 * at the server with the "upload.host" property, initializes Sdk and clears any interceptor. Each
 * test then starts MobStat and UploadManager the way the app does. idle() waits on
 * UploadManager.worker, and await() polls the server for up to 10 s and then idles once more.
 * Server strategies control batching, timeouts and holding rows off Wi-Fi. tearDown resets the
 * interceptor and the SyncedClock offset because both are static.
 */
package com.lanvitor.android.sdk.mobstat.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvitor.android.sdk.base.deviceId.DeviceIDGenerator;
import com.lanvitor.android.sdk.clocksync.SyncedClock;
import com.lanvitor.android.sdk.dataupload.collect.entity.ExtraMetaInfo;
import com.lanvitor.android.sdk.dataupload.upload.UploadManager;
import com.lanvitor.android.sdk.lib_device_control.BaseCapabilityKit;
import com.lanvitor.android.sdk.mobstat.lib.entry.EventEntry;
import com.lanvitor.android.sdk.mobstat.lib.entry.PageEntry;
import com.lanvitor.android.sdk.sdkbase.AccountInfo;
import com.lanvitor.android.sdk.sdkbase.BuildType;
import com.lanvitor.android.sdk.sdkbase.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Map;

import standin.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class MobStatTest {
    /**
     * These are the codes the server files rows under: EVENT for event rows and PAGE for page
     * rows.
     */
    private static final String EVENT = "10010";
    private static final String PAGE = "10008";
    private Application app;
    private UploadServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BaseCapabilityKit.context = app;
        server = new UploadServer(0);
        System.setProperty("upload.host", server.url());
        Sdk.init(app, BuildType.PROD, () -> AccountInfo.NOT_LOGIN);
        // The interceptor is a static field shared by every test, so it is cleared before each one
        // starts.
        MobStat.interceptor = null;
    }

    @After
    public void tearDown() throws Exception {
        // Lets queued worker tasks finish before the server stops, so no upload runs against a
        // closed server.
        idle();
        server.stop();
        System.clearProperty("upload.host");
        MobStat.interceptor = null;
        // Undoes the 60 s offset that eventsReachTheServerWithTheirTags sets.
        SyncedClock.getDefault().setOffset(0);
    }

    /** Starts the statistics as App.initAnalytics does. */
    private void startAsTheApp() throws Exception {
        MobStat.init(app, "PLATFORM_ZBBL_ANDROID");
        UploadManager.init(app, new ExtraMetaInfo.Builder().build());
        idle();
    }

    private static void idle() throws Exception {
        // Submits an empty task to UploadManager.worker and blocks until it has run, as a barrier
        // behind the work already queued there.
        UploadManager.worker.submit(() -> { }).get();
    }

    private List<Map<String, String>> await(String code, int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms until count rows arrive or 10 s pass. It returns whatever arrived, so
        // a short list fails the caller's size check instead of hanging.
        while (server.rowsOf(code).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        idle();
        return server.rowsOf(code);
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Robolectric shadow reports a connected network of the given type as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void eventsReachTheServerWithTheirTags() throws Exception {
        // The offset is set before start. A row's timestamp must then be at least the wall time
        // plus 60 000 ms, which is the value before holds.
        SyncedClock.getDefault().setOffset(60_000);
        startAsTheApp();
        MobStat.setUserId("uid-1");
        long before = System.currentTimeMillis() + 60_000;
        MobStat.onEvent("ZBBL_LOGIN_KS_C");
        MobStat.onEvent("ZBBL_LIVE_START", Map.of("platform", "kwai"));

        List<Map<String, String>> rows = await(EVENT, 2);
        assertEquals(2, rows.size());
        Map<String, String> first = rows.get(0);
        Map<String, String> second = rows.get(1);
        assertEquals("ZBBL_LOGIN_KS_C", first.get("eventId"));
        assertEquals("PLATFORM_ZBBL_ANDROID", first.get("platform"));
        assertEquals("uid-1", first.get("userId"));
        // userTag and deviceId must both carry the id that DeviceIDGenerator produces for this
        // app.
        assertEquals(DeviceIDGenerator.INSTANCE.createDeviceId(app), first.get("userTag"));
        assertEquals(first.get("userTag"), first.get("deviceId"));
        assertTrue(Long.parseLong(first.get("timestamp")) >= before);
        // An event sent without an attribute map carries an empty string.
        assertEquals("", first.get("attributes"));
        // preEventId links each event to the one sent before it.
        assertEquals("ZBBL_LOGIN_KS_C", second.get("preEventId"));
        // The attribute map is sent as JSON text.
        assertEquals("{\"platform\":\"kwai\"}", second.get("attributes"));
    }

    @Test
    public void pagesGoWithTheirDurationAndOpenOnesOnUploadData() throws Exception {
        startAsTheApp();
        // The activity is only built. onResume is called directly below, so MobStat sees it as an
        // open page.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        MobStat.onPageStart("live", MobStat.PAGE_TYPE_ANDROID);
        Thread.sleep(30);
        MobStat.onPageEnd("live", MobStat.PAGE_TYPE_ANDROID);
        // This Activity page is opened and never ended. It goes out only through uploadData below.
        MobStat.onResume(activity);

        List<Map<String, String>> ended = await(PAGE, 1);
        assertEquals("live", ended.get(0).get("pageID"));
        // The duration must cover at least the 30 ms slept between start and end.
        assertTrue(Long.parseLong(ended.get(0).get("duration")) >= 30);

        MobStat.uploadData();
        List<Map<String, String>> all = await(PAGE, 2);
        // The page still open at uploadData is sent under its class name with duration "-1".
        assertEquals(Activity.class.getName(), all.get(1).get("pageID"));
        assertEquals("-1", all.get(1).get("duration"));
    }

    @Test
    public void strategyDecidesWhenRowsGo() throws Exception {
        // EVENT waits for 3 rows. PAGE waits for 5, but it also has a barrierTimeout that can send
        // fewer.
        server.strategies.put(EVENT, "{\"upload\":{\"barrier\":3,\"Qos\":100000}}");
        server.strategies.put(PAGE, "{\"upload\":{\"barrier\":5,\"barrierTimeout\":1,\"Qos\":100000}}");
        startAsTheApp();

        MobStat.onEvent("a");
        MobStat.onEvent("b");
        idle();
        // Two rows are fewer than the barrier of 3, so nothing is sent yet.
        assertEquals(0, server.rowsOf(EVENT).size());
        MobStat.onEvent("c");
        // The third event meets the barrier, and all three go out.
        assertEquals(3, await(EVENT, 3).size());

        MobStat.onPageStart("p", 1);
        MobStat.onPageEnd("p", 1);
        idle();
        // A single page row is below the barrier of 5, so it waits for the timeout.
        assertEquals(0, server.rowsOf(PAGE).size());
        assertEquals("the barrier timeout sends it", 1, await(PAGE, 1).size());

        // d, e and f meet the barrier while the server refuses them. They must stay queued, so the
        // upload that g triggers later sends 3 + 3 + 1 = 7 rows, with g last.
        server.refuseUploads = true;
        MobStat.onEvent("d");
        MobStat.onEvent("e");
        MobStat.onEvent("f");
        idle();
        server.refuseUploads = false;
        MobStat.onEvent("g");
        List<Map<String, String>> rows = await(EVENT, 7);
        assertEquals("the refused rows went with the next upload", 7, rows.size());
        assertEquals("g", rows.get(6).get("eventId"));
    }

    @Test
    public void wifiOnlyHoldsRowsOnMobile() throws Exception {
        // A barrier of 1 would send every event at once, but wifiOnly holds it while the network
        // is mobile.
        server.strategies.put(EVENT, "{\"upload\":{\"barrier\":1,\"wifiOnly\":true}}");
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        startAsTheApp();
        MobStat.onEvent("held");
        idle();
        assertEquals(0, server.rowsOf(EVENT).size());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        MobStat.onEvent("sent");
        // Once the network is Wi-Fi, the next event sends the held row as well, making two.
        assertEquals(2, await(EVENT, 2).size());
    }

    @Test
    public void interceptorChangesOrDropsEntries() throws Exception {
        startAsTheApp();
        // Returning null drops an entry. The page hook drops every page, and the event hook drops
        // "secret" and adds a shop code to the rest.
        MobStat.interceptor = new MobStat.Interceptor() {
            @Override
            public PageEntry onPageEvent(PageEntry pageEntry) {
                return null;
            }

            @Override
            public EventEntry onEvent(EventEntry eventEntry) {
                if ("secret".equals(eventEntry.getEventId())) {
                    return null;
                }
                eventEntry.setShopCode("shop-9");
                return eventEntry;
            }
        };
        MobStat.onEvent("secret");
        MobStat.onEvent("open");
        MobStat.onPageStart("p", 1);
        MobStat.onPageEnd("p", 1);
        List<Map<String, String>> rows = await(EVENT, 1);
        assertEquals(1, rows.size());
        assertEquals("open", rows.get(0).get("eventId"));
        assertEquals("shop-9", rows.get(0).get("shopCode"));
        // This check relies on await's last idle having let the page entry pass through the
        // interceptor.
        assertEquals(0, server.rowsOf(PAGE).size());
    }
}
