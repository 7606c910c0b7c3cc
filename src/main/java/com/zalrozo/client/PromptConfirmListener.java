/*
 * OK-button handler for a JavaScript prompt: it dismisses the dialog and confirms the prompt with
 * the typed text, stripped of leading and trailing characters at or below space.
 */
package com.zalrozo.client;

import kotlin.jvm.internal.Intrinsics;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class PromptConfirmListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final JsPromptResult result;

    public PromptConfirmListener(EditText editText, JsPromptResult jsPromptResult) {
        this.input = editText;
        this.result = jsPromptResult;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int i) {
        int i2 = RustWebChromeClient.DEFAULT_FLAGS;
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        dialog.dismiss();
        String strObj = this.input.getText().toString();
        // Trim characters <= ' ' from both ends
        int length = strObj.length() - 1;
        boolean startFound = false;
        int start = 0;
        // The loop moves start forward past spaces, then moves length back. For two spaces, ab, a
        // space and a newline, start stops at 2 and length at 3, giving ab. All-space input drives
        // start past length and gives an empty string, as empty input does.
        while (start <= length) {
            char charAt = strObj.charAt(!startFound ? start : length);
            boolean isSpace = charAt < ' ' || charAt == ' ';
            if (!startFound) {
                if (!isSpace) {
                    startFound = true;
                } else {
                    start++;
                }
            } else {
                if (!isSpace) {
                    break;
                }
                length--;
            }
        }
        this.result.confirm(strObj.subSequence(start, length + 1).toString());
    }
}
