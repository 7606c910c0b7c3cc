/*
 * Handles a download request from the page by hiding the progress bar and passing the download URL
 * to NativeBrowserPlugin.openInExternalBrowser. When that call reports success, the whole browser
 * dialog is dismissed, and its dismiss listener then destroys the WebView. When it fails, the page
 * is hidden and the error panel is shown in its place.
 */
package app.browser;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zalleria.browser.NativeBrowserPlugin;

import org.json.JSONObject;

public final class DownloadStartListener implements DownloadListener {
    public final ProgressBar progress;
    public final Dialog dialog;
    public final WebView web;
    public final LinearLayout errorView;
    public final NativeBrowserPlugin plugin;
    public final Context context;
    public final JSONObject options;

    public DownloadStartListener(ProgressBar progress, Dialog dialog, WebView web, LinearLayout errorView,
            NativeBrowserPlugin plugin, Context context, JSONObject options) {
        this.progress = progress;
        this.dialog = dialog;
        this.web = web;
        this.errorView = errorView;
        this.plugin = plugin;
        this.context = context;
        this.options = options;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        View view = this.progress;
        Dialog dialog = this.dialog;
        View view2 = this.web;
        View view3 = this.errorView;
        NativeBrowserPlugin browserPlugin = this.plugin;
        Context context = this.context;
        // The user agent, content disposition, MIME type and length are not used; only the URL is
        // passed on.
        view.setVisibility(4);
        // Downloads are handed to the external browser; show the error state if that fails
        if (NativeBrowserPlugin.openInExternalBrowser(browserPlugin, context, this.options, url)) {
            dialog.dismiss();
        } else {
            view2.setVisibility(8);
            view3.setVisibility(0);
        }
    }
}
