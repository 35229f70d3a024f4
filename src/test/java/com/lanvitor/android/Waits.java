/*
 * Test helpers that step Robolectric's main looper in small slices until a condition holds, and
 * fail after 10 s of wall-clock time. nextStarted builds on until: it drains the app's queue of
 * started activities until an intent for the requested class turns up.
 */
package com.lanvitor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper, and the shadowed clock that background loopers' delays follow, until a
 * condition holds (10 s at most).
 */
public final class Waits {

    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Each pass runs 40 ms of looper time, then sleeps 10 ms of real time so background
        // threads can progress. This final idle() runs whatever the last slice posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the next activity of that type the app starts, skipping others */
    public static Intent nextStarted(Application app, Class<? extends Activity> type) {
        // A one-element array lets the lambda store the match. Intents for other classes are taken
        // off the queue and lost.
        Intent[] found = new Intent[1];
        until(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
