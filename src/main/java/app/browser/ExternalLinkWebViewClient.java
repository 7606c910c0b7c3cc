/*
 * Catches the first navigation of a secondary WebView and sends it to the main browser WebView
 * held in the field.
 */
package app.browser;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.collections.CollectionsKt;

public final class ExternalLinkWebViewClient extends WebViewClient {
    public final WebView webView;
    public ExternalLinkWebViewClient(WebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Web links are loaded in the main browser view; this view is then discarded
        if (CollectionsKt.listOf(new String[]{"http", "https"}).contains(request.getUrl().getScheme())) {
            String finalUrl = request.getUrl().toString();
            this.webView.loadUrl(finalUrl);
        }
        // The secondary view is destroyed on any navigation, even one with a non-web scheme that
        // loads nowhere, and returning true stops it loading the URL itself.
        view.destroy();
        return true;
    }
}
