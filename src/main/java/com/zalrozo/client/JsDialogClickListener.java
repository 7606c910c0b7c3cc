/*
 * Button listener for JavaScript dialogs whose mode fixes the answer: modes 0 and 2 confirm the
 * result, mode 1 cancels it, and higher modes cancel it as a prompt result. Every path dismisses
 * the dialog before answering the result.
 */
package com.zalrozo.client;

import kotlin.jvm.internal.Intrinsics;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final JsResult result;

    public JsDialogClickListener(JsResult jsResult, int mode) {
        this.mode = mode;
        this.result = jsResult;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int i) {
        switch (this.mode) {
            case 0:
                int i2 = RustWebChromeClient.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                this.result.confirm();
                break;
            case 1:
                int i3 = RustWebChromeClient.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                this.result.cancel();
                break;
            case 2:
                int i4 = RustWebChromeClient.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                this.result.confirm();
                break;
            default:
                // This cast needs a JsPromptResult; any other JsResult fails here with
                // ClassCastException.
                JsPromptResult jsPromptResult = (JsPromptResult) this.result;
                int i5 = RustWebChromeClient.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                jsPromptResult.cancel();
                break;
        }
    }
}
