/*
 * WebViewClient that carries a string id, plus a helper that loads a URL into a given view. The
 * helper posts a WebViewRunnable to the view's UI thread, so it can be called from any thread.
 */
package com.zalrozo.client;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.internal.Intrinsics;

public class RustWebViewClient extends WebViewClient {
    public static final int DEFAULT_FLAGS = 0;
    public final String id;

    public RustWebViewClient(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
    }

    public final void loadUrlMainThread(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        view.post(new WebViewRunnable(view, url));
    }
}
