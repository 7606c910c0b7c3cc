/*
 * Handles the error panel's retry button: it hides the panel, shows the page again, then loads or
 * reloads it, matching the refresh action.
 */
package app.browser;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

public final class RetryClickListener implements View.OnClickListener {
    public final LinearLayout errorLayout;
    public final WebView webView;
    public final String url;

    public RetryClickListener(LinearLayout errorLayout, WebView webView, String url) {
        this.errorLayout = errorLayout;
        this.webView = webView;
        this.url = url;
    }

    @Override
    public void onClick(View it) {
        this.errorLayout.setVisibility(8);
        WebView webView2 = this.webView;
        webView2.setVisibility(0);
        // Falls back to the opening URL when the WebView has no current one.
        if (webView2.getUrl() == null) {
            webView2.loadUrl(this.url);
        } else {
            webView2.reload();
        }
    }
}
