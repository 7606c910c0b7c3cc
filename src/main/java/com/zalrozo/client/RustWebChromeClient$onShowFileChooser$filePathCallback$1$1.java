/*
 * Defers one delivery of a picker result. It keeps the page's ValueCallback and the URI array
 * fixed at construction, and invoke passes that same array, null included, to the callback
 * unchanged before returning Unit.
 */
package com.zalrozo.client;

import android.net.Uri;
import android.webkit.ValueCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Hands the picked URIs (or null) to the page's file input. */
public final class RustWebChromeClient$onShowFileChooser$filePathCallback$1$1 extends Lambda implements Function0 {
    public final ValueCallback callback;
    public final Uri[] uris;

    public RustWebChromeClient$onShowFileChooser$filePathCallback$1$1(ValueCallback valueCallback, Uri[] uriArr) {
        super(0);
        this.callback = valueCallback;
        this.uris = uriArr;
    }

    @Override
    public final Object invoke() {
        this.callback.onReceiveValue(this.uris);
        return Unit.INSTANCE;
    }
}
