package com.zalrozo.client;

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
        f3.h_2.e("this$0", rustWebView);
        String str2 = rustWebView.webViewId;
        f3.h_2.b(str);
        // Tagging the result with webViewId and id lets Rust match it to the script that produced
        // it.
        Rust.onEval(str2, this.id, str);
    }
}
