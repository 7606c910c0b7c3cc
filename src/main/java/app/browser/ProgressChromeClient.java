/*
 * Drives a progress bar from the page's load progress and sends a page's requests for new windows
 * back into one browser view. The plugin is used only for its activity, which is the context for
 * each popup.
 */
package app.browser;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.zalleria.browser.NativeBrowserPlugin;

public final class ProgressChromeClient extends WebChromeClient {
    public final ProgressBar progressBar;
    public final NativeBrowserPlugin plugin;
    public final WebView webView;

    public ProgressChromeClient(ProgressBar progressBar, NativeBrowserPlugin plugin, WebView webView) {
        this.progressBar = progressBar;
        this.plugin = plugin;
        this.webView = webView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ProgressBar bar = this.progressBar;
        bar.setProgress(newProgress);
        // Visible while loading, hidden once the page reaches 100.
        bar.setVisibility(newProgress < 100 ? 0 : 4);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // New windows get a throw-away view whose client loads the link in the browser's own view.
        WebView popup = new WebView(this.plugin.activity);
        // The popup never shows a page itself; its client gets the first link the popup would load
        // and sends it to the main view.
        popup.setWebViewClient(new ExternalLinkWebViewClient(this.webView));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        // sendToTarget returns the transport to WebView so it attaches the popup, and returning
        // true tells WebView that a window was made.
        resultMsg.sendToTarget();
        return true;
    }
}
