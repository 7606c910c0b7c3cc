/*
 * Handles the result of a readiness script and, together with WebViewRunnable mode 1, drives a
 * bounded retry loop that uses the retry count and pending flag stored on MainActivity.
 */
package com.zalrozo.client;

import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class PageReadyCallback implements ValueCallback {
    public final MainActivity activity;
    public final WebView view;

    public PageReadyCallback(MainActivity mainActivity, WebView webView) {
        this.activity = mainActivity;
        this.view = webView;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        int i = MainActivity.DEFAULT_FLAGS;
        MainActivity mainActivity = this.activity;
        // Results for a replaced WebView, or for a finishing or destroyed activity, are ignored.
        if (mainActivity.webView == this.view && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
            if ("true".equals(str)) {
                // A ready page resets the counter so that a later page gets its full set of
                // retries.
                mainActivity.insetRetryCount = 0;
                return;
            }
            // Page not ready yet: retry shortly, at most 40 times
            if ("false".equals(str) && !mainActivity.insetRetryPending) {
                int i2 = mainActivity.insetRetryCount;
                // The pending flag keeps only one retry queued at a time. Forty retries of 50 ms
                // allow about two seconds before giving up, and any result other than true or
                // false does nothing.
                if (i2 < 40) {
                    mainActivity.insetRetryPending = true;
                    mainActivity.insetRetryCount = i2 + 1;
                    WebView webView = this.view;
                    webView.postDelayed(new WebViewRunnable(mainActivity, webView, 1), 50L);
                }
            }
        }
    }
}
