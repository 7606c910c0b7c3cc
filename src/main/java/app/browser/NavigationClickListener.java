/*
 * Holds a WebView and a mode fixed at construction, and each invoke turns that mode into at most
 * one history step. Any mode other than 0 or 1 falls through and changes nothing. The result is
 * always Unit, so a caller cannot tell whether a step happened.
 */
package app.browser;

import android.webkit.WebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NavigationClickListener extends Lambda implements Function0 {
    public final WebView webView;
    public final int mode;

    public NavigationClickListener(WebView webView, int mode) {
        super(0);
        this.webView = webView;
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        WebView web = this.webView;
        // 0 goes back, 1 goes forward; either only when the history allows it.
        if (this.mode == 0) {
            if (web.canGoBack()) {
                web.goBack();
            }
        } else if (this.mode == 1) {
            if (web.canGoForward()) {
                web.goForward();
            }
        }
        return Unit.INSTANCE;
    }
}
