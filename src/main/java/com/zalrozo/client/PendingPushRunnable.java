/*
 * Injects pending push data into the WebView, with the mode set by whichever constructor is used.
 * The first form runs the script and then drops the stored token. The second form runs its script
 * only while an open request is stored, and lets ScriptResultCallback clear that request once the
 * page reports success.
 */
package com.zalrozo.client;

import kotlin.text.StringsKt;

import android.content.SharedPreferences;
import android.webkit.WebView;

public final class PendingPushRunnable implements Runnable {
    public final int mode;
    public final String script;
    public final SharedPreferences prefs;
    public final WebView webView;
    public PendingPushRunnable(WebView webView, String str, SharedPreferences sharedPreferences) {
        this.mode = 0;
        this.webView = webView;
        this.script = str;
        this.prefs = sharedPreferences;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                int i = MainActivity.DEFAULT_FLAGS;
                this.webView.evaluateJavascript(this.script, null);
                // The token key is removed right after the script is issued, without waiting for
                // its result.
                this.prefs.edit().remove("pending_fcm_token").apply();
                break;
            default:
                int i2 = MainActivity.DEFAULT_FLAGS;
                String string = this.prefs.getString("pending_push_open", "");
                // A missing key reads as empty and, like a whitespace-only value, skips the
                // script.
                if (!StringsKt.isBlank(string != null ? string : "")) {
                    this.webView.evaluateJavascript(this.script, new ScriptResultCallback(1, this.prefs));
                }
                break;
        }
    }

    public PendingPushRunnable(SharedPreferences sharedPreferences, WebView webView, String str) {
        this.mode = 1;
        this.prefs = sharedPreferences;
        this.webView = webView;
        this.script = str;
    }
}
