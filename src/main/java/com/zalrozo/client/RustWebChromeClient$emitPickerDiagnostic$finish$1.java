package com.zalrozo.client;

import kotlin.jvm.functions.Function0;

/**
 * Runs onDone once, whichever comes first: the script's result or the one-second fallback.
 */
final class RustWebChromeClient$emitPickerDiagnostic$finish$1 {
    public final Function0 onDone;
    public boolean done;

    RustWebChromeClient$emitPickerDiagnostic$finish$1(Function0 onDone) {
        this.onDone = onDone;
    }

    public final void a() {
        if (this.done) {
            return;
        }
        this.done = true;
        this.onDone.invoke();
    }
}
