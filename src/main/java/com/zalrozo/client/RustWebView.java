package com.zalrozo.client;

import android.content.Context;
import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

public class RustWebView extends WebView {
    public static final int DEFAULT_FLAGS = 0;
    public final String webViewId;

    public RustWebView(Context context, String webViewId) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(webViewId, "webViewId");
        this.webViewId = webViewId;
    }

    public final String getWebViewId() {
        return this.webViewId;
    }

    // The three calls below come from the native core, on any thread; each posts to the UI thread.

    public final void loadUrlMainThread(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        post(new WebViewLoadRunnable(this, url, 0));
    }

    public final void loadHTMLMainThread(String html) {
        Intrinsics.checkNotNullParameter(html, "html");
        post(new WebViewLoadRunnable(this, html, 1));
    }

    public final void evalScript(int id, String script) {
        Intrinsics.checkNotNullParameter(script, "script");
        // The result goes back to Rust.onEval tagged with this id.
        post(() -> evaluateJavascript(script, new EvalCallback(this, id)));
    }
}
