package com.zalrozo.client;

import android.webkit.WebView;

/**
 * Evaluates the safe-area script on the view it was posted for; PageReadyCallback drives the
 * retry loop while the page is not ready.
 */
public final class SafeAreaScriptTask implements Runnable {
    public final MainActivity activity;
    public final WebView view;
    public final String script;

    public SafeAreaScriptTask(MainActivity activity, WebView view, String script) {
        this.activity = activity;
        this.view = view;
        this.script = script;
    }

    @Override
    public final void run() {
        // Skipped if the WebView was replaced or the activity is going away.
        if (this.activity.webView != this.view || this.activity.isFinishing() || this.activity.isDestroyed()) {
            return;
        }
        this.view.evaluateJavascript(this.script, new PageReadyCallback(this.activity, this.view));
    }
}
