/*
 * Loads content into a RustWebView: mode 0 treats the content as a URL, and any other mode loads
 * it as HTML markup through loadData.
 */
package com.zalrozo.client;

public final class WebViewLoadRunnable implements Runnable {
    public final int mode;
    public final String content;
    public final RustWebView webView;
    public WebViewLoadRunnable(RustWebView rustWebView, String str, int mode) {
        this.mode = mode;
        this.webView = rustWebView;
        this.content = str;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                int i = RustWebView.DEFAULT_FLAGS;
                this.webView.loadUrl(this.content);
                break;
            default:
                int i2 = RustWebView.DEFAULT_FLAGS;
                this.webView.loadData(this.content, "text/html", null);
                break;
        }
    }
}
