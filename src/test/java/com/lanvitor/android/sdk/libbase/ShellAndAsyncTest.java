/*
 * Runs real shell commands through ShellUtils and background work through AsyncExecuteUtils, and
 * each one reports to a RecordingCallback. The first test covers a single command, a batch whose
 * results are keyed by Command, output written to stderr and a Command built with true. The second
 * test checks how async work reports success and failure. It also checks the crash handler that
 * IOTBase.init installs: it must log an exception together with its cause and pass it on once to
 * the default handler that was in place before. The earlier default handler is put back in
 * finally, so other tests keep theirs.
 */
package com.lanvitor.android.sdk.libbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvitor.android.sdk.libbase.bean.Command;
import com.lanvitor.android.sdk.libbase.crash.CustomCrashHandler;
import com.lanvitor.android.sdk.libbase.utils.AsyncExecuteUtils;
import com.lanvitor.android.sdk.libbase.utils.ShellUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShellAndAsyncTest {

    @Test
    public void shellCommandsEachKeepTheirOwnOutputAndSuAnswersNoRoot() {
        RecordingCallback<List<String>> single = new RecordingCallback<>();
        ShellUtils.executeSingleCommand(new Command(false, "echo hello"), single);
        // echo prints a single line, so the list holds only "hello".
        assertEquals(List.of("hello"), single.await().data);

        Command one = new Command(false, "echo one");
        Command two = new Command(false, "echo two; echo three");
        // Has the same text as one but is a separate Command. The map size of 3 shows it is kept
        // as its own key instead of merging with one.
        Command same = new Command(false, "echo one");
        RecordingCallback<HashMap<Command, List<String>>> several = new RecordingCallback<>();
        ShellUtils.executeCommands(List.of(one, two, same), several);
        HashMap<Command, List<String>> outputs = several.await().data;
        assertEquals(List.of("one"), outputs.get(one));
        // Two echoes in one command give both lines, in order.
        assertEquals(List.of("two", "three"), outputs.get(two));
        assertEquals(3, outputs.size());

        RecordingCallback<List<String>> failing = new RecordingCallback<>();
        // Output on stderr is expected to fail the command with -3.
        ShellUtils.executeSingleCommand(new Command(false, "echo oops >&2"), failing);
        assertEquals(-3, failing.await().code);

        RecordingCallback<List<String>> su = new RecordingCallback<>();
        // The Command built with true is expected to fail here with -2.
        ShellUtils.executeSingleCommand(new Command(true, "id"), su);
        assertEquals(-2, su.await().code);
    }

    @Test
    public void asyncWorkReportsOnMainThreadAndCrashHandlerLogs() {
        RecordingCallback<String> ok = new RecordingCallback<>();
        AsyncExecuteUtils.asyncExecute(() -> { }, ok);
        // Work that completes reports the string "success".
        assertEquals("success", ok.await().data);
        assertTrue(ok.onMainThread);

        RecordingCallback<String> failed = new RecordingCallback<>();
        AsyncExecuteUtils.asyncExecute(() -> {
            throw new IllegalStateException("broken");
        }, failed);
        // A thrown exception becomes error -1, and the exception's message becomes msg.
        assertEquals(-1, failed.await().code);
        assertEquals("broken", failed.msg);

        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new java.util.ArrayList<>();
        try {
            // The recorder is installed before init, so it is the handler CustomCrashHandler
            // should pass exceptions on to.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
            IOTBase.init(RuntimeEnvironment.getApplication());
            // init is called a second time, yet the default handler must still be the one
            // singleton.
            IOTBase.init(RuntimeEnvironment.getApplication());
            assertSame(CustomCrashHandler.instance(), Thread.getDefaultUncaughtExceptionHandler());
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new RuntimeException("boom", new IllegalArgumentException("root cause")));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        String logged = ShadowLog.getLogsForTag("CustomCrashHandler").get(0).msg;
        assertTrue(logged, logged.contains("boom") && logged.contains("root cause"));
        assertEquals("boom", passedOn.get(0).getMessage());
        // There is exactly one forward, so the second init must not make the exception reach the
        // recorder twice.
        assertEquals(1, passedOn.size());
    }
}
