/*
 * Base activity that forwards its lifecycle, result, key and touch events to
 * ActivityEventDelegate's dispatcher, so registered callbacks see the events of every subclass.
 * Creation and results are forwarded after super; destruction and new intents are forwarded before
 * it.
 */
package com.lanvitor.android.sdk.sdkbase;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public abstract class SdkSupportActivity extends AppCompatActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityEventDelegate.getDispatcher().onActivityCreating(this, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Forwarded before super.onDestroy so callbacks can clean up while the activity is still
        // intact.
        ActivityEventDelegate.getDispatcher().onActivityDestroying(this);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        ActivityEventDelegate.getDispatcher().onActivityNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        event = ActivityEventDelegate.getDispatcher().onDispatchingKeyEvent(this, event);
        // A null result means a callback consumed the key, so true reports it handled and super
        // never sees it; otherwise super gets the possibly replaced event.
        return null == event || super.dispatchKeyEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityEventDelegate.getDispatcher().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ev = ActivityEventDelegate.getDispatcher().onDispatchingTouchEvent(this, ev);
        // Same rule for touch: null returns true without reaching the view hierarchy, and a
        // replaced event goes to super.
        return null == ev || super.dispatchTouchEvent(ev);
    }

}
