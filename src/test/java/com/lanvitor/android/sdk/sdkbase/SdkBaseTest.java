/*
 * Covers SDK start-up and the app-wide event plumbing under Robolectric. The tests check that
 * Sdk.init reads host details from the manifest and keeps the account provider, that account login
 * and logout reach listeners, that activity lifecycle and key events pass through a static
 * callback list, and that a base URL is chosen per build type. Tests call Sdk.init again whenever
 * they need a different build type or account provider. The callback list is static, so it is
 * emptied after every test.
 */
package com.lanvitor.android.sdk.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkBaseTest {
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        // Without this, callbacks registered in one test would still receive events from
        // activities built in later tests.
        ActivityEventDelegate.getCallbacks().clear();
    }

    @Test
    public void initReadsHostInfoFromManifestAndKeepsAccountProvider() {
        final AccountInfo account = new AccountInfo("42", "token", "", "13800000000");
        // The expected name, scheme and version values are the ones the application manifest
        // supplies; the provider's account is kept as given, so the same object comes back.
        Sdk.init(RuntimeEnvironment.getApplication(), BuildType.PRE, () -> account);

        HostInfo host = Sdk.getHostInfo();
        assertEquals("liveproducer", host.getAppName());
        assertEquals("liveproducer", host.getScheme());
        assertEquals(176, host.getVersionCode());
        assertEquals("1.2.0", host.getVersionName());
        assertSame(BuildType.PRE, host.getBuildType());
        assertSame(account, Sdk.getLazyPattern().getAccountInfo());
        assertTrue(Sdk.getLazyPattern().getAccountInfo().isLoggedIn());
    }

    @Test
    public void accountListenersHearLoginAndLogout() {
        AccountLogEvent.OnAccountChangedListener listener = new AccountLogEvent.OnAccountChangedListener() {
            @Override
            public void onAccountLoggedIn(AccountInfo info, boolean externalRequired) {
                events.add("in " + info.getUserId() + " " + externalRequired);
            }

            @Override
            public void onAccountLoggedOut(AccountInfo info, boolean externalRequired) {
                events.add("out " + info.getUserId() + " " + externalRequired);
            }
        };
        Sdk.accountObservable().registerListener(listener);
        AccountInfo info = new AccountInfo("7", "t", "", "");
        // externalRequired is passed through unchanged; after the listener is unregistered, the
        // third notification reaches no one, so only two entries are expected.
        Sdk.accountNotifier().notifyAccountLoggedIn(info, true);
        Sdk.accountNotifier().notifyAccountLoggedOut(info, false);
        Sdk.accountObservable().unregisterListener(listener);
        Sdk.accountNotifier().notifyAccountLoggedIn(info, false);
        assertEquals(List.of("in 7 true", "out 7 false"), events);
    }

    @Test
    public void activityEventsReachCallbacksAndNullConsumes() {
        // first is inserted ahead of second even though it is added later; the adapter goes last
        // and overrides only destroy.
        ActivityEventDelegate.appendActivityEventCallbacks(new Recorder("second", false));
        ActivityEventDelegate.addAsFirstActivityEventCallbacks(new Recorder("first", true));
        ActivityEventDelegate.appendActivityEventCallbacks(new ActivityEventDelegate.ActivityEventCallbacksAdapter() {
            @Override
            public void onActivityDestroying(Activity activity) {
                events.add("adapter destroy");
            }
        });

        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        TestActivity activity = controller.get();
        // first consumes the key by returning null, so second never sees it and dispatch reports
        // the key as handled; intents and destroy still reach every callback, in list order.
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        controller.newIntent(new Intent("again"));
        controller.pause().stop().destroy();

        assertTrue(handled);
        assertEquals(List.of("first create", "second create", "first key",
                "first intent again", "second intent again", "first destroy", "second destroy", "adapter destroy"), events);
    }

    @Test
    public void urlSelectedPerBuildTypeUnlessCustom() {
        // One builder is reused for every case and keeps what was set on it, so forceUseHttp and
        // the custom URL set below stay on it.
        BaseUrlSelector.Builder builder = new BaseUrlSelector.Builder()
                .setProdUrl(" https://prod.example/ ").setPreUrl("pre.example/")
                .setTestUrl("https://test.example/").setDevUrl("http://dev.example/");
        String[] expected = {"https://prod.example/", "http://pre.example/", "https://test.example/", "http://dev.example/"};
        BuildType[] types = {BuildType.PROD, BuildType.PRE, BuildType.TEST, BuildType.DEV};
        for (int i = 0; i < types.length; i++) {
            Sdk.init(RuntimeEnvironment.getApplication(), types[i], () -> AccountInfo.NOT_LOGIN);
            assertEquals(expected[i], builder.build().select());
        }
        Sdk.init(RuntimeEnvironment.getApplication(), BuildType.TEST, () -> AccountInfo.NOT_LOGIN);
        // forceUseHttp turns https into http; the custom URL then overrides the build type, and it
        // is still turned into http because the flag stays on the builder.
        assertEquals("http://test.example/", builder.forceUseHttp(true).build().select());
        assertEquals("http://custom.example/", builder.setCustomUrl("https://custom.example/").build().select());
        assertFalse(Sdk.getLazyPattern().getAccountInfo().isLoggedIn());
    }

    /**
     * A bare SdkSupportActivity subclass, so Robolectric can build an instance whose lifecycle and
     * key dispatch go through the delegate.
     */
    public static class TestActivity extends SdkSupportActivity {
    }

    /**
     * Logs each callback as its name followed by the event; consumeKeys decides whether a key is
     * swallowed by returning null or passed on.
     */
    private class Recorder implements ActivityEventDelegate.ActivityEventCallbacks {
        private final String name;
        private final boolean consumeKeys;

        Recorder(String name, boolean consumeKeys) {
            this.name = name;
            this.consumeKeys = consumeKeys;
        }

        @Override
        public void onActivityCreating(Activity activity, Bundle savedInstanceState) {
            assertNotNull(activity);
            events.add(name + " create");
        }

        @Override
        public void onActivityDestroying(Activity activity) {
            events.add(name + " destroy");
        }

        @Override
        public void onActivityNewIntent(Activity activity, Intent newIntent) {
            events.add(name + " intent " + newIntent.getAction());
        }

        @Override
        public KeyEvent onDispatchingKeyEvent(Activity activity, KeyEvent event) {
            events.add(name + " key");
            return consumeKeys ? null : event;
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            events.add(name + " result");
        }

        @Override
        public MotionEvent onDispatchingTouchEvent(Activity activity, MotionEvent ev) {
            // Touch events always pass through unchanged and are not logged.
            return ev;
        }
    }
}
