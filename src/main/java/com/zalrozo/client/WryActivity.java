package com.zalrozo.client;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.activity.ComponentActivity;

/**
 * Hosts one RustWebView as the content view and forwards lifecycle events to Rust and the plugins.
 */
public abstract class WryActivity extends ComponentActivity {
    private static int lastId;
    // Not named webView: MainActivity.kt declares a webView property of its own.
    public RustWebView rustWebView;

    public boolean isDefaultBehaviorEnabled() {
        return true;
    }

    @Override // androidx.activity.ComponentActivity, android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLifecycle().addObserver(WryLifecycleObserver.INSTANCE);
        getLifecycle().addObserver(new TauriLifecycleObserver());
        int id = ++lastId;
        RustWebView view = new RustWebView(this, "webview-" + id);
        RustWebViewClient client = new RustWebViewClient("client-" + id);
        view.setWebViewClient(client);
        view.setWebChromeClient(new RustWebChromeClient(this));
        view.getSettings().setJavaScriptEnabled(true);
        view.addJavascriptInterface(new Ipc(view, client), "ipc");
        this.rustWebView = view;
        setContentView(view);
    }

    @Override // android.app.Activity
    public void onDestroy() {
        super.onDestroy();
    }

    @Override // android.app.Activity
    public void onRestart() {
        super.onRestart();
    }

    @Override // android.app.Activity, android.view.KeyEvent.Callback
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        RustWebView view = this.rustWebView;
        // With the default behaviour off, back walks the page's history before leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isDefaultBehaviorEnabled() && view != null && view.canGoBack()) {
            view.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
