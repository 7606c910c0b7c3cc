/*
 * Runnable around a WebView whose payload depends on the mode. The string constructor always uses
 * mode 2 and loads that URL. The activity constructor takes mode 0 to apply the keyboard inset, or
 * mode 1 for the page-ready retry step.
 */
package com.zalrozo.client;

import androidx.core.graphics.Insets;

import android.webkit.WebView;

public final class WebViewRunnable implements Runnable {
    public final int mode;
    public final Object payload;
    public final WebView view;
    public WebViewRunnable(WebView webView, String str) {
        this.mode = 2;
        this.view = webView;
        this.payload = str;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.payload;
                int i = MainActivity.DEFAULT_FLAGS;
                mainActivity.applyKeyboardInset(this.view, mainActivity.bottomInset);
                break;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.payload;
                int i2 = MainActivity.DEFAULT_FLAGS;
                // The flag is cleared before the checks, so the next false readiness result can
                // queue another retry even if this run does nothing.
                mainActivity2.insetRetryPending = false;
                // Same guard as PageReadyCallback: only the current WebView of a live activity is
                // touched.
                if (mainActivity2.webView == this.view && !mainActivity2.isFinishing() && !mainActivity2.isDestroyed()) {
                    Insets insets = mainActivity2.safeAreaInsets;
                    if (insets != null) {
                        mainActivity2.applySafeAreaInsets(insets);
                    }
                    mainActivity2.applyKeyboardInset(this.view, mainActivity2.bottomInset);
                }
                break;
            default:
                String url = (String) this.payload;
                int i3 = RustWebViewClient.DEFAULT_FLAGS;
                this.view.loadUrl(url);
                break;
        }
    }

    public WebViewRunnable(MainActivity activity, WebView view, int mode) {
        this.mode = mode;
        this.payload = activity;
        this.view = view;
    }
}
