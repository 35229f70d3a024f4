/*
 * Base class for the app tests. It runs each test under Robolectric with App as the Application,
 * and keeps one StandIns instance and its relay for the whole test class.
 */
package com.lanvitor.android.liveproducer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lanvitor.android.Waits;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.RelayServer;
import standin.StandIns;

/**
 * The app under Robolectric with every stand-in server running for the test class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public abstract class AppTest {
    protected static StandIns standIns;
    protected static RelayServer relay;
    /**
     * Read per test instance, because Robolectric sets up a new Application for each test.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = new StandIns();
        relay = standIns.relay;
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        standIns.stop();
    }

    /**
     * Shortcut so tests need not pass app. Like Waits.nextStarted, it drops intents for other
     * activities on the way.
     */
    protected Intent nextStarted(Class<? extends Activity> type) {
        return Waits.nextStarted(app, type);
    }
}
