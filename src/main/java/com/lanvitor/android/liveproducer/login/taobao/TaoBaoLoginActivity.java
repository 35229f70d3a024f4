/*
 * Hosts a web login page in a WebView and reports the outcome to the caller registered under a
 * router id. initData calls the storage helper's cookie clear, initViews wires the WebView hooks,
 * and loadData opens the login URL. Two view-client hooks watch for requests to login.do or to the
 * checked https prefix and call checkCookie2. Once the helper reports the cookie, checkCookie2
 * marks the login, sets RESULT_OK, sends success true through the router callback and finishes.
 * Leaving with Back sends success false instead, and onDestroy drops the router callback and any
 * pending hint.
 */
package com.lanvitor.android.liveproducer.login.taobao;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.lanvitor.android.liveproducer.App;
import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.base.BaseActivity;
import com.lanvitor.android.liveproducer.common.Constants;
import com.lanvitor.android.liveproducer.utils.MobStatUtils;
import com.lanvitor.android.liveproducer.utils.StorageHelper;
import com.lanvitor.android.router.core.Router;

import java.util.Collections;

public class TaoBaoLoginActivity extends BaseActivity implements View.OnClickListener {
    public WebView webView;

    /**
     * Id of the router callback to answer; -1 when the intent carries no id.
     */
    public int routerId;

    @Override
    public void initData() {
        MobStatUtils.onEvent(Constants.EVENT_LOGIN_TB_V);

        routerId = getIntent().getIntExtra(Router.EXTRA_ROUTER_ID, -1);

        StorageHelper.getInstance().clearTaoBaoCookie();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_taobao_login;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void initViews() {
        webView = findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        // The SetJavaScriptEnabled lint warning for this call is suppressed by the annotation on
        // the method.
        webSettings.setJavaScriptEnabled(true);

        // Each chrome-client hook only logs and then returns the default behavior, so the page
        // sees no change from it.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                Log.d("Live.TaoBao", "onCloseWindow()");
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("Live.TaoBao", "onConsoleMessage()"
                        + " | " + consoleMessage.lineNumber()
                        + "," + consoleMessage.messageLevel()
                        + "," + consoleMessage.sourceId()
                        + " | " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                Log.d("Live.TaoBao", "onCreateWindow()");
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.d("Live.TaoBao", "onJsAlert()"
                        + " | " + message);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Log.d("Live.TaoBao", "onJsConfirm()"
                        + " | " + message);
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, JsPromptResult result) {
                Log.d("Live.TaoBao", "onJsPrompt()"
                        + " | " + message
                        + ", " + defaultValue);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Log.v("Live.TaoBao", "onProgressChanged()"
                        + " | " + newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.d("Live.TaoBao", "onReceivedTitle()"
                        + " | Title = " + title);
                super.onReceivedTitle(view, title);
            }
        });

        // The view client is where login is detected: both onLoadResource and
        // shouldInterceptRequest may call checkCookie2 for the same request.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.d("Live.TaoBao", "onLoadResource()"
                        + " | Url = " + url);
                super.onLoadResource(view, url);
                // onLoadResource runs on the UI thread, so checkCookie2 is called directly here.
                if (url.contains("login.do")) checkCookie2();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // WebResourceError's getters exist only from API 23, so older devices skip the log
                // but still reach super.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.d("Live.TaoBao", "onReceivedError()"
                            + " | Code = " + error.getErrorCode()
                            + ", Desc = " + error.getDescription()
                            + ", URL = " + request.getUrl());
                }
                super.onReceivedError(view, request, error);
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Log.d("Live.TaoBao", "shouldInterceptRequest()"
                        + " | Url = " + url
                        + ", Method = " + request.getMethod());
                // The default response is kept and returned unchanged; the URL check below only
                // observes the request and never replaces the load.
                WebResourceResponse response = super.shouldInterceptRequest(view, request);
                // Example: a URL containing login.do both schedules the hint and checks the
                // cookie, while a URL that only starts with the https prefix just checks the
                // cookie.
                if (url.contains("login.do")
                        || url.startsWith("https://m.taobao.com/")) {
                    if (url.contains("login.do")) {
                        // If no cookie turns up within 1000 ms, jumpFailTip asks the user to tap
                        // login again. Repeated posts of the same Runnable are all cancelled by
                        // one removeCallbacks in checkCookie2 or onDestroy.
                        App.getHandler().postDelayed(jumpFailTip, 1000);
                    }
                    // This hook runs on a WebView worker thread, while checkCookie2 calls
                    // setResult and finish, so it is moved to the UI thread.
                    runOnUiThread(() -> checkCookie2());
                }
                return response;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("Live.TaoBao", "shouldOverrideUrlLoading()"
                        + " | Url = " + url);
                return super.shouldOverrideUrlLoading(view, url);
            }

        });
    }

    @Override
    public void loadData() {
        webView.loadUrl(Constants.URL_TAOBAO_LOGIN);
    }

    /**
     * Delayed hint that asks the user to tap the login button again; it is cancelled once the
     * cookie is seen or the screen is destroyed.
     */
    public Runnable jumpFailTip = () -> showMessage("如未跳转，请再点一次登录按钮");

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A Back press answers the caller with success false after the base handling.
        Router.invokeCallback(routerId, Collections.singletonMap("success", false));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops this screen's router callback and cancels the delayed hint, so the hint does not
        // run after the activity is gone.
        Router.removeCallback(routerId);
        App.getHandler().removeCallbacks(jumpFailTip);
    }

    /**
     * Completes the login only when the storage helper reports the cookie and otherwise does
     * nothing, so it can be called on every matching request.
     */
    public final void checkCookie2() {
        Log.d("Live.TaoBao", "checkCookie()");
        if (StorageHelper.getInstance().isTaoBaoCookieExist()) {
            // The hint is cancelled before the finishing check, so a repeat call also clears a
            // hint posted after the first success.
            App.getHandler().removeCallbacks(jumpFailTip);
            // Both hooks see the login request; the result goes out once.
            if (isFinishing()) return;
            StorageHelper.getInstance().setTaoBaoLogin(true);

            // setResult must come before finish for the result to reach a caller waiting in
            // onActivityResult; the router callback answers a caller registered by id.
            setResult(RESULT_OK);
            Router.invokeCallback(routerId, Collections.singletonMap("success", true));
            finish();
        }
    }

    @Override
    public void onClick(View v) {

    }
}
