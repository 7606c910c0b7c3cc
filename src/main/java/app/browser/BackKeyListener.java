/*
 * Makes the dialog's back key step back through page history, consuming the key only when a
 * previous page exists.
 */
package app.browser;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final WebView webView;

    public BackKeyListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keycode, KeyEvent event) {
        WebView web = this.webView;
        // Keycode 4 is KEYCODE_BACK and action 1 is ACTION_UP, so only the key release navigates;
        // returning false leaves the dialog's normal back handling.
        if (keycode != 4 || event.getAction() != 1 || !web.canGoBack()) {
            return false;
        }
        web.goBack();
        return true;
    }
}
