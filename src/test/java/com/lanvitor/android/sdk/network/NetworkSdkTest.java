/*
 * Tests NetworkSdk's shared OkHttp client and Retrofit services against a MockWebServer. A builder
 * configuration and a global interceptor are registered before the first getOkHttpClient call. The
 * test then expects one cached client and one cached Api, with the base URL taken from the DEV
 * entry of a BaseUrlSelector. Three queued responses are read as a raw String, an org.json
 * JSONObject and a Bean. Finally the OkHttp log is checked for the headers it keeps and the ones
 * it leaves out.
 */
package com.lanvitor.android.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvitor.android.sdk.sdkbase.AccountInfo;
import com.lanvitor.android.sdk.sdkbase.BaseUrlSelector;
import com.lanvitor.android.sdk.sdkbase.BuildType;
import com.lanvitor.android.sdk.sdkbase.Sdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Call;
import retrofit2.GlobalExtPool;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

@RunWith(RobolectricTestRunner.class)
public class NetworkSdkTest {

    /**
     * Each endpoint needs a different converter: String, JSONObject and a plain bean.
     */
    public interface Api {
        @GET("text")
        Call<String> text();

        @GET("json")
        Call<JSONObject> json();

        @POST("bean")
        Call<Bean> bean(@Body Integer count);
    }

    /**
     * The fields are package-private and have no setters, so the converter fills them from the
     * JSON by name.
     */
    public static class Bean {
        String name;
        int count;
    }

    @Test
    public void sharedClientAndServicesConvertInCodedOrderAndLogWithoutSkippedHeaders() throws Exception {
        Sdk.init(RuntimeEnvironment.getApplication(), BuildType.DEV, () -> AccountInfo.NOT_LOGIN);
        List<String> applied = new ArrayList<>();
        // Registered before the client is first built. The list shows it ran exactly once while
        // building.
        NetworkSdk.addConfiguration(builder -> applied.add("config"));
        GlobalExtPool.addGlobalHttpInterceptor(chain -> chain.proceed(
                chain.request().newBuilder().header("X-Global", "yes").build()));
        // Clears logs from earlier setup, so only this test's OkHttp lines are checked.
        ShadowLog.clear();

        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"name\":\"raw\"}").setHeader("Server", "stand-in")
                    .setHeader("X-Trace", "t1").setHeader("Content-Type", "application/json"));
            server.enqueue(new MockResponse().setBody("{\"name\":\"org\"}"));
            server.enqueue(new MockResponse().setBody("{\"name\":\"gson\",\"count\":3}"));
            server.start();

            OkHttpClient client = NetworkSdk.getOkHttpClient();
            // The same instance comes back on every call, so the client is built once and reused.
            assertSame(client, NetworkSdk.getOkHttpClient());
            assertEquals(List.of("config"), applied);
            assertEquals(15000, client.readTimeoutMillis());

            // The DEV URL is the one used because Sdk.init above was given BuildType.DEV.
            NetworkSdk.putServiceFactory(Api.class, new BaseUrlSelector.Builder()
                    .setDevUrl(server.url("/").toString()).build());
            Api api = NetworkSdk.getService(Api.class);
            // Service instances are cached by interface, just like the client.
            assertSame(api, NetworkSdk.getService(Api.class));

            // String is taken before Gson: the JSON text comes back as it was sent.
            assertEquals("{\"name\":\"raw\"}", api.text().execute().body());
            assertEquals("org", api.json().execute().body().getString("name"));
            // The Integer body is sent as the JSON text "5", which the third recorded request
            // shows.
            Bean bean = api.bean(5).execute().body();
            assertEquals("gson", bean.name);
            assertEquals(3, bean.count);

            // Requests are taken in the order they arrived. The global interceptor's header must
            // be on the first one.
            RecordedRequest first = server.takeRequest();
            assertEquals("yes", first.getHeader("X-Global"));
            server.takeRequest();
            assertEquals("5", server.takeRequest().getBody().readUtf8());
        }

        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OkHttp")) {
            log.append(item.msg).append('\n');
        }
        // The log must keep the custom X-Trace header and the body, but have no Server or Host
        // header lines.
        assertTrue(log.toString(), log.toString().contains("X-Trace: t1\n"));
        assertTrue(log.toString().contains("{\"name\":\"raw\"}\n"));
        assertFalse(log.toString(), log.toString().contains("Server:"));
        assertFalse(log.toString().contains("Host:"));
    }
}
