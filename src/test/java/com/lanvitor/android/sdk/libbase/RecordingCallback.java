/*
 * Captures the single success or error of an AsyncCallback in volatile fields, so the test thread
 * can read them safely after await().
 */
package com.lanvitor.android.sdk.libbase;

import android.os.Looper;

import com.lanvitor.android.Waits;
import com.lanvitor.android.sdk.libbase.callback.AsyncCallback;

/**
 * Records the one answer of an AsyncCallback; await() runs the main looper until it comes.
 */
public class RecordingCallback<T> implements AsyncCallback<T> {
    public volatile boolean done;
    public volatile T data;
    public volatile int code;
    public volatile String msg;
    public volatile boolean onMainThread;

    @Override
    public void onSuccess(T data) {
        this.data = data;
        finish();
    }

    @Override
    public void onError(int code, String msg) {
        this.code = code;
        this.msg = msg;
        finish();
    }

    private void finish() {
        // Records whether the answer ran on the main looper's thread. done is written last, so a
        // reader that sees done also sees data, code and msg.
        onMainThread = Looper.myLooper() == Looper.getMainLooper();
        done = true;
    }

    @Override
    public boolean isCallOnMainThread() {
        // Asks for main-thread delivery, which ShellAndAsyncTest checks through onMainThread.
        return true;
    }

    public RecordingCallback<T> await() {
        Waits.until(() -> done);
        return this;
    }
}
