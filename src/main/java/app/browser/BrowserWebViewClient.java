/*
 * Drives the browser's page chrome from WebView load events. It restricts which links load in
 * place and swaps between the page and an error panel. It shows and hides the progress bar and
 * asks NativeBrowserPlugin.updateNavigationState to refresh the back, forward and title views at
 * each load start and finish. Only errors on the main frame replace the page with the error panel.
 */
package app.browser;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalleria.browser.NativeBrowserPlugin;

import kotlin.collections.CollectionsKt;

public final class BrowserWebViewClient extends WebViewClient {
    public final LinearLayout errorLayout;
    public final WebView webView;
    public final ProgressBar progressBar;
    public final ImageButton backButton;
    public final ImageButton forwardButton;
    public final TextView titleView;
    /**
     * Passed unchanged to updateNavigationState; it is the URL the browser was opened with, not
     * the page currently shown.
     */
    public final String url;

    public BrowserWebViewClient(LinearLayout linearLayout, WebView webView, ProgressBar progressBar, ImageButton backButton, ImageButton forwardButton, TextView textView, String str) {
        this.errorLayout = linearLayout;
        this.webView = webView;
        this.progressBar = progressBar;
        this.backButton = backButton;
        this.forwardButton = forwardButton;
        this.titleView = textView;
        this.url = str;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Only web and about: pages load inside the browser; other schemes are blocked
        return !CollectionsKt.listOf(new String[]{"http", "https", "about"}).contains(request.getUrl().getScheme());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A new load clears any earlier error panel and brings the page back into view.
        this.errorLayout.setVisibility(8);
        WebView webView2 = this.webView;
        webView2.setVisibility(0);
        this.progressBar.setVisibility(0);
        NativeBrowserPlugin.updateNavigationState(this.backButton, webView2, this.forwardButton, this.titleView, this.url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // A finished load hides the progress bar, even where progress never reported 100 after the start.
        this.progressBar.setVisibility(4);
        NativeBrowserPlugin.updateNavigationState(this.backButton, this.webView, this.forwardButton, this.titleView, this.url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError failure) {
        // Failures of subresources such as images leave the page visible.
        if (request.isForMainFrame()) {
            this.webView.setVisibility(8);
            this.errorLayout.setVisibility(0);
            this.progressBar.setVisibility(4);
        }
    }

}
