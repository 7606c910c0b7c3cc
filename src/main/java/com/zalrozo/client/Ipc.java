/*
 * Forwards messages from page JavaScript to native Rust code, tagged with the web view's id and
 * the client's id.
 */
package com.zalrozo.client;

import android.webkit.JavascriptInterface;

import kotlin.jvm.internal.Intrinsics;

public final class Ipc {
    public final RustWebView webView;
    public final RustWebViewClient webViewClient;

    public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(webViewClient, "webViewClient");
        this.webView = webView;
        this.webViewClient = webViewClient;
    }

    /**
     * Called from page script on a WebView background thread, not the UI thread. A null message is
     * dropped without error.
     */
    @JavascriptInterface
    public final void postMessage(String message) {
        if (message != null) {
            Rust.ipc(this.webView.getWebViewId(), this.webViewClient.id, message);
        }
    }
}
