/*
 * A KwaiEvent subtype with no behaviour of its own beyond its constructor.
 */
package com.lanvitor.android.liveproducer.login.event;

import android.webkit.WebView;

public class Gete2Event extends KwaiEvent {

    public Gete2Event(WebView webView, String callbackName) {
        super(webView, callbackName);
    }

}
