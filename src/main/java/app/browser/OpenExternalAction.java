/*
 * When invoked as a no-argument Kotlin function, passes the page the browser currently shows to
 * NativeBrowserPlugin.openInExternalBrowser.
 */
package app.browser;

import android.content.Context;
import android.webkit.WebView;

import com.zalleria.browser.NativeBrowserPlugin;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class OpenExternalAction extends Lambda implements Function0 {
    public final WebView webView;
    public final String url;
    public final NativeBrowserPlugin plugin;
    public final Context context;
    public final JSONObject options;

    public OpenExternalAction(WebView webView, String str, NativeBrowserPlugin nativeBrowserPlugin, Context context, JSONObject jSONObject) {
        super(0);
        this.webView = webView;
        this.url = str;
        this.plugin = nativeBrowserPlugin;
        this.context = context;
        this.options = jSONObject;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        String str;
        // If the WebView reports no current URL, the URL the browser was opened with is used
        // instead.
        String url = this.webView.getUrl();
        if (url != null) {
            str = url;
        } else {
            str = this.url;
        }
        // The returned success flag is ignored, so the browser stays open either way, unlike the
        // download path.
        NativeBrowserPlugin.openInExternalBrowser(this.plugin, this.context, this.options, str);
        return Unit.INSTANCE;
    }
}
