/*
 * Reloads the browser or brings it back from its error panel, run as a no-argument Kotlin function
 * from the refresh button.
 */
package app.browser;

import android.webkit.WebView;
import android.widget.LinearLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RefreshAction extends Lambda implements Function0 {
    public final LinearLayout errorLayout;
    public final WebView webView;
    public final String url;
    public RefreshAction(LinearLayout linearLayout, WebView webView, String str) {
        super(0);
        this.errorLayout = linearLayout;
        this.webView = webView;
        this.url = str;
    }

    @Override
    public final Object invoke() {
        this.errorLayout.setVisibility(8);
        WebView webView2 = this.webView;
        webView2.setVisibility(0);
        // With no current URL there is nothing to reload, so the original URL is loaded afresh;
        // otherwise the current page is reloaded.
        if (webView2.getUrl() == null) {
            webView2.loadUrl(this.url);
        } else {
            webView2.reload();
        }
        return Unit.INSTANCE;
    }
}
