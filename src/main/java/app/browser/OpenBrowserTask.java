/*
 * Builds and shows the in-app browser for one request, answering the Tauri Invoke with resolve on
 * success or reject on failure. It refuses when the plugin already holds a dialog. Otherwise it
 * assembles a full-screen dialog themed from the system night mode: a top toolbar with close, host
 * title and external buttons, a progress bar, a frame holding the WebView under a hidden error
 * panel, a divider, and a bottom bar with back, forward and refresh. The clients and listeners
 * built here all share these views, and the plugin's dialog field is set before show.
 */
package app.browser;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import app.tauri.plugin.Invoke;

import com.zalleria.browser.NativeBrowserPlugin;

import org.json.JSONObject;

public final class OpenBrowserTask implements Runnable {
    public final NativeBrowserPlugin plugin;
    public final Invoke invoke;
    public final String url;
    /**
     * Only its host is used here, as the initial toolbar title.
     */
    public final Uri uri;
    public final JSONObject options;

    public OpenBrowserTask(NativeBrowserPlugin plugin, Invoke invoke, String url, Uri uri, JSONObject options) {
        this.plugin = plugin;
        this.invoke = invoke;
        this.url = url;
        this.uri = uri;
        this.options = options;
    }

    @Override
    public void run() {
        NativeBrowserPlugin nativeBrowserPlugin = this.plugin;
        // Serves as the theme source and as the Context for the WebView and error panel, while the
        // bars and buttons use the dialog's themed context.
        Context activity = nativeBrowserPlugin.activity;
        Dialog dialog = nativeBrowserPlugin.dialog;
        Invoke invoke = this.invoke;
        String url = this.url;
        // One browser at a time: a second request is rejected while the plugin still holds a
        // dialog, which DismissCleanupListener clears on dismissal.
        if (dialog != null) {
            invoke.reject("A browser is already open");
            return;
        }
        try {
            boolean isDark;
            Dialog dialog2;
            FrameLayout webContainer;
            Context ctx;
            WebView webView;
            int inset;
            // For example, a uiMode of 0x21 masks to 0x20 and selects the dark palette.
            isDark = (activity.getResources().getConfiguration().uiMode & 48 /* UI_MODE_NIGHT_MASK */) == 32 /* UI_MODE_NIGHT_YES */;
            dialog2 = new Dialog(activity, isDark ? android.R.style.Theme_DeviceDefault_NoActionBar : android.R.style.Theme_DeviceDefault_Light_NoActionBar);
            ctx = dialog2.getContext();
            int bgColor = Color.parseColor(isDark ? "#1C1C1E" : "#FFFFFF");
            int fgColor = Color.parseColor(isDark ? "#FFFFFF" : "#000000");
            int borderColor = Color.parseColor(isDark ? "#38383A" : "#E5E5EA");
            LinearLayout ctr = new LinearLayout(ctx);
            ctr.setOrientation(LinearLayout.VERTICAL);
            ctr.setBackgroundColor(bgColor);
            LinearLayout toolbar = new LinearLayout(ctx);
            toolbar.setGravity(Gravity.CENTER_VERTICAL);
            toolbar.setPadding(NativeBrowserPlugin.dpToPx(ctx, 8), 0, NativeBrowserPlugin.dpToPx(ctx, 8), 0);
            LinearLayout bottomBar = new LinearLayout(ctx);
            bottomBar.setGravity(Gravity.CENTER);
            inset = NativeBrowserPlugin.dpToPx(ctx, 24);
            bottomBar.setPadding(inset, 0, NativeBrowserPlugin.dpToPx(ctx, 24), 0);
            TextView urlView = new TextView(ctx);
            urlView.setText(this.uri.getHost());
            urlView.setTextSize(15.0f);
            urlView.setTextColor(fgColor);
            urlView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            urlView.setGravity(Gravity.CENTER);
            urlView.setMaxLines(1);
            urlView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            urlView.setPadding(NativeBrowserPlugin.dpToPx(ctx, 8), 0, NativeBrowserPlugin.dpToPx(ctx, 8), 0);
            // Starts invisible; onPageStarted in the web client shows it and onPageFinished hides
            // it.
            ProgressBar loadBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
            loadBar.setProgressTintList(ColorStateList.valueOf(Color.rgb(0, 122, 255)));
            loadBar.setProgressBackgroundTintList(ColorStateList.valueOf(bgColor));
            loadBar.setVisibility(View.INVISIBLE);
            webContainer = new FrameLayout(activity);
            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // File and content URIs are refused, and mixed content is never allowed, so an https
            // page cannot load http subresources.
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setAllowContentAccess(false);
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // With multiple windows enabled, requests to open a new window go to the chrome client
            // instead of loading in this view.
            webView.getSettings().setSupportMultipleWindows(true);
            LinearLayout errState = new LinearLayout(activity);
            errState.setOrientation(LinearLayout.VERTICAL);
            errState.setGravity(Gravity.CENTER);
            errState.setVisibility(View.GONE);
            TextView msg = new TextView(activity);
            // optString yields empty text for a missing key, so the null fallback matters only
            // when options itself is null.
            String failedText = this.options != null ? this.options.optString("failed") : null;
            msg.setText(failedText != null ? failedText : "");
            errState.addView(msg);
            Button retry = new Button(activity);
            String retryText = this.options != null ? this.options.optString("retry") : null;
            retry.setText(retryText != null ? retryText : "");
            // Retry and refresh share one recovery: hide the error panel, show the page, then
            // reload it or load the original URL.
            retry.setOnClickListener(new RetryClickListener(errState, webView, url));
            errState.addView(retry);
            int dpToPx = NativeBrowserPlugin.dpToPx(ctx, 56);
            // Views are appended in call order, so the toolbar reads close, title, external from
            // start to end.
            NativeBrowserPlugin.createToolbarButton(ctx, fgColor, this.options, isDark, toolbar, "close", "close", new IndexedAction(0, dialog2));
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, dpToPx, 1.0f);
            toolbar.addView(urlView, titleParams);
            NativeBrowserPlugin.createToolbarButton(ctx, fgColor, this.options, isDark, toolbar, "external", "openExternal", new OpenExternalAction(webView, url, this.plugin, ctx, this.options));
            // Back and forward are kept so the web client and the call before loading can pass
            // them to updateNavigationState.
            ImageButton backBtn = NativeBrowserPlugin.createToolbarButton(ctx, fgColor, this.options, isDark, bottomBar, "back", "back", new NavigationClickListener(webView, 0));
            LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, 1, 1.0f);
            // Two weighted empty spaces split the free width, keeping forward centred between back
            // and refresh.
            bottomBar.addView(new Space(ctx), spaceParams);
            ImageButton fwdBtn = NativeBrowserPlugin.createToolbarButton(ctx, fgColor, this.options, isDark, bottomBar, "forward", "forward", new NavigationClickListener(webView, 1));
            LinearLayout.LayoutParams spaceParams2 = new LinearLayout.LayoutParams(0, 1, 1.0f);
            bottomBar.addView(new Space(ctx), spaceParams2);
            NativeBrowserPlugin.createToolbarButton(ctx, fgColor, this.options, isDark, bottomBar, "refresh", "refresh", new RefreshAction(errState, webView, url));
            webView.setWebViewClient(new BrowserWebViewClient(errState, webView, loadBar, backBtn, fwdBtn, urlView, url));
            webView.setWebChromeClient(new ProgressChromeClient(loadBar, this.plugin, webView));
            webView.setDownloadListener(new DownloadStartListener(loadBar, dialog2, webView, errState, this.plugin, ctx, this.options));
            LinearLayout.LayoutParams toolParams = new LinearLayout.LayoutParams(-1, dpToPx);
            ctr.addView(toolbar, toolParams);
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, NativeBrowserPlugin.dpToPx(ctx, 2));
            ctr.addView(loadBar, barParams);
            webContainer.addView(webView, new FrameLayout.LayoutParams(-1, -1));
            // Added second, the error panel sits above the WebView in the frame; the clients keep
            // only one of them visible.
            webContainer.addView(errState, new FrameLayout.LayoutParams(-1, -1));
            // Zero height with weight 1 gives the web area all height left over by the toolbar,
            // progress bar, divider and bottom bar.
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
            ctr.addView(webContainer, containerParams);
            View divider = new View(ctx);
            divider.setBackgroundColor(borderColor);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, 1);
            ctr.addView(divider, dividerParams);
            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(-1, NativeBrowserPlugin.dpToPx(ctx, 56));
            ctr.addView(bottomBar, bottomParams);
            dialog2.setContentView(ctr);
            dialog2.setOnKeyListener(new BackKeyListener(webView));
            dialog2.setOnDismissListener(new DismissCleanupListener(webView, webContainer, this.plugin));
            // Stored before show so the catch block can dismiss the dialog if a later step throws.
            this.plugin.dialog = dialog2;
            dialog2.show();
            Window window = dialog2.getWindow();
            if (window != null) {
                // -1 is MATCH_PARENT, so the dialog fills the screen.
                window.setLayout(-1, -1);
                window.setStatusBarColor(bgColor);
                window.setNavigationBarColor(bgColor);
                // API 30 and up uses WindowInsetsController; 24 sets both the light status bar and
                // light navigation bar appearance, darkening bar icons on the light theme, and 0
                // clears them.
                if (Build.VERSION.SDK_INT >= 30) {
                    WindowHelper.enableDecorFit(window);
                    WindowInsetsController controller = window.getInsetsController();
                    if (controller != null) {
                        WindowHelper.setLightSystemBars(controller, isDark ? 0 : 24);
                    }
                } else {
                    // Older APIs use visibility flags: 8192 is the light status bar flag and -8193
                    // its complement, which clears it; 16, the light navigation bar flag, exists
                    // from API 26.
                    int vis = window.getDecorView().getSystemUiVisibility();
                    if (isDark) {
                        vis &= -8193;
                    } else {
                        vis |= 8192;
                    }
                    if (Build.VERSION.SDK_INT >= 26) {
                        vis = isDark ? (vis & -17) : (vis | 16);
                    }
                    window.getDecorView().setSystemUiVisibility(vis);
                }
            }
            // Called once before loading so the controls reflect the initial state before the
            // first page event arrives.
            NativeBrowserPlugin.updateNavigationState(backBtn, webView, fwdBtn, urlView, url);
            webView.loadUrl(url);
            // Resolves as soon as loading starts; a later load error appears in the error panel
            // and does not fail the call.
            invoke.resolve();
            return;
        }
        catch (Exception ex) {
            // Any exception, even one after show, dismisses a dialog already stored, whose dismiss
            // listener destroys the WebView, then rejects with the exception's message.
            Dialog dialog3 = this.plugin.dialog;
            if (dialog3 != null) {
                dialog3.dismiss();
            }
            this.plugin.dialog = null;
            invoke.reject("Could not open browser: " + ex.getMessage());
        }
    }
}
