/*
 * Pairs a WebView with the name of a page callback. onFinish serializes a result to JSON and
 * evaluates a javascript call to that function, with the JSON as its single string argument, then
 * logs the script and its return value.
 */
package com.lanvitor.android.liveproducer.login.event;

import android.util.Log;
import android.webkit.WebView;

import com.google.gson.Gson;

public class KwaiEvent {

    public String callbackName;

    public WebView webView;

    public KwaiEvent(WebView webView, String callbackName) {
        this.callbackName = callbackName;
        this.webView = webView;
    }

    public void onFinish(Object object) {
        Gson gson = new Gson();
        String json = gson.toJson(object);
        // The JSON goes in as a quoted script string, so its own quotes and backslashes stay.
        String script = "javascript:" + callbackName + "(" + gson.toJson(json) + ")";
        Log.d("KwaiBridge", script);
        webView.evaluateJavascript(script, (result)-> Log.d("KwaiBridge", "onCallback() | " + result));
    }

}
