package com.zalrozo.client;

import android.webkit.JavascriptInterface;

import f3.h_2;

public final class Ipc {
    public final RustWebView webView;
    public final RustWebViewClient webViewClient;

    public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
        h_2.e("webView", webView);
        h_2.e("webViewClient", webViewClient);
        this.webView = webView;
        this.webViewClient = webViewClient;
    }

    /**
     * Called from page JavaScript. Null messages are dropped; others are forwarded with this
     * view's id and the client's id.
     */
    @JavascriptInterface
    public final void postMessage(String message) {
        if (message != null) {
            Rust.ipc(this.webView.getWebViewId(), this.webViewClient.id, message);
        }
    }
}
