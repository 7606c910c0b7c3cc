/*
 * Cancel listener for JavaScript dialogs: whenever the dialog is cancelled, it is dismissed and
 * the pending result is cancelled, so the page's blocked dialog call completes.
 */
package com.zalrozo.client;

import kotlin.jvm.internal.Intrinsics;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final JsResult result;

    public JsDialogCancelListener(JsResult jsResult, int mode) {
        this.mode = mode;
        this.result = jsResult;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialog) {
        // Modes 0 and 1 behave the same. Mode 2 and above cast the result to JsPromptResult, so
        // those modes need a prompt result or they fail with ClassCastException.
        switch (this.mode) {
            case 0:
                int i = RustWebChromeClient.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                this.result.cancel();
                break;
            case 1:
                int i2 = RustWebChromeClient.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                this.result.cancel();
                break;
            default:
                JsPromptResult jsPromptResult = (JsPromptResult) this.result;
                int i3 = RustWebChromeClient.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                jsPromptResult.cancel();
                break;
        }
    }
}
