/*
 * Delivers a file chooser result once. It turns the picked URIs and any recorded error into a
 * status, then emits a picker diagnostic carrying a completion object that wraps the WebView's
 * file path callback and the URIs. The handled flag and the error holder are shared Ref objects,
 * so any other code holding the same refs changes what this callback sees.
 */
package com.zalrozo.client;

import kotlin.jvm.internal.Ref;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class FileChooserCallback implements ValueCallback {
    public final Ref.BooleanRef state;
    public final Ref.ObjectRef params;
    public final WebView webView;
    public final String name;
    public final long requestId;
    public final ValueCallback filePathCallback;
    public FileChooserCallback(Ref.BooleanRef state, Ref.ObjectRef params, RustWebChromeClient rustWebChromeClient, WebView webView, String str, long requestId, ValueCallback valueCallback) {
        this.state = state;
        this.params = params;
        this.webView = webView;
        this.name = str;
        this.requestId = requestId;
        this.filePathCallback = valueCallback;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        Uri[] uriArr = (Uri[]) obj;
        int i = RustWebChromeClient.DEFAULT_FLAGS;
        Ref.BooleanRef handled = this.state;
        // Report only the first result
        if (handled.element) {
            return;
        }
        handled.element = true;
        Object error = this.params.element;
        // A recorded error wins over any URIs. Otherwise a null or empty array gives cancelled;
        // for example, no error and two URIs gives selected with an empty message.
        String str2 = error != null ? "failed" : (uriArr == null || uriArr.length == 0) ? "cancelled" : "selected";
        String str = (String) error;
        if (str == null) {
            str = "";
        }
        // The URIs are not handed to the file path callback here; they are packed with it into the
        // completion object given to emitPickerDiagnostic.
        RustWebChromeClient$onShowFileChooser$filePathCallback$1$1 onDone = new RustWebChromeClient$onShowFileChooser$filePathCallback$1$1(this.filePathCallback, uriArr);
        RustWebChromeClient.emitPickerDiagnostic(this.webView, this.name, this.requestId, str2, str, onDone);
    }
}
