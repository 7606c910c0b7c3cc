/*
 * Tears the browser down whenever its dialog is dismissed, by any path. It then clears the
 * plugin's dialog field, which lets a later open request pass its already-open check.
 */
package app.browser;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalleria.browser.NativeBrowserPlugin;

public final class DismissCleanupListener implements DialogInterface.OnDismissListener {
    public final WebView webView;
    public final FrameLayout content;
    public final NativeBrowserPlugin plugin;

    public DismissCleanupListener(WebView webView, FrameLayout content, NativeBrowserPlugin plugin) {
        this.webView = webView;
        this.content = content;
        this.plugin = plugin;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        WebView web = this.webView;
        FrameLayout frameLayout = this.content;
        NativeBrowserPlugin browserPlugin = this.plugin;
        web.stopLoading();
        // The page is stopped and detached from its container before destroy is called on it.
        frameLayout.removeAllViews();
        web.destroy();
        browserPlugin.dialog = null;
    }
}
