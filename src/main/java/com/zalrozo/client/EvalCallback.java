/*
 * Receives the string result of a JavaScript evaluation and passes it to Rust.onEval together with
 * the owning view's webViewId and the id given at construction.
 */
package com.zalrozo.client;

import kotlin.jvm.internal.Intrinsics;

import android.webkit.ValueCallback;

public final class EvalCallback implements ValueCallback {
    public final int id;
    public final RustWebView webView;
    public EvalCallback(RustWebView rustWebView, int id) {
        this.webView = rustWebView;
        this.id = id;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        int i = RustWebView.DEFAULT_FLAGS;
        RustWebView rustWebView = this.webView;
        String str2 = rustWebView.webViewId;
        // A null result fails here, before anything reaches Rust.onEval.
        Intrinsics.checkNotNull(str);
        Rust.onEval(str2, this.id, str);
    }
}
