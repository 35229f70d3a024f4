package com.lanvitor.android.sdk.libbase.crash;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CustomCrashHandler implements Thread.UncaughtExceptionHandler {

    public static CustomCrashHandler sInstance = null;
    public Thread.UncaughtExceptionHandler previousHandler;

    /**
     * Creates the shared handler on first use. The second null check inside the lock stops two
     * racing threads from each creating one.
     */
    public static CustomCrashHandler instance() {
        if (sInstance == null)
            synchronized (CustomCrashHandler.class) {
                if (sInstance == null) {
                    sInstance = new CustomCrashHandler();
                }
            }
        return sInstance;
    }

    /**
     * Writes the full trace and then each cause's trace, in chain order, into a single error log
     * entry.
     */
    public final void logException(Throwable ex) {

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        Log.e("CustomCrashHandler", "Got Exception:    " + result.toString());
    }

    /**
     * Replaces the process-wide default handler, so uncaught exceptions on threads without their
     * own handler are logged here and then passed on to the handler it replaced.
     */
    public void init() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) previousHandler = current;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        logException(e);
        // The replaced handler ends the process as it would have without this one.
        if (previousHandler != null) previousHandler.uncaughtException(t, e);
    }
}
