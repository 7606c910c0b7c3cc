/*
 * Receives the result of an evaluated script. Mode 0 finishes a picker diagnostic whatever the
 * result is. Any other mode treats the target as SharedPreferences and clears the stored push-open
 * request.
 */
package com.zalrozo.client;

import android.content.SharedPreferences;
import android.webkit.ValueCallback;

public final class ScriptResultCallback implements ValueCallback {
    public final int mode;
    public final Object target;
    public ScriptResultCallback(int mode, Object obj) {
        this.mode = mode;
        this.target = obj;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        switch (this.mode) {
            case 0:
                String str = (String) obj;
                int i = RustWebChromeClient.DEFAULT_FLAGS;
                ((RustWebChromeClient$emitPickerDiagnostic$finish$1) this.target).a();
                break;
            default:
                String str2 = (String) obj;
                int i2 = MainActivity.DEFAULT_FLAGS;
                // evaluateJavascript returns JSON, so a boolean true arrives as true and a string
                // arrives quoted. Both count as success, and any other result leaves the key in
                // place.
                if ("true".equals(str2) || "\"true\"".equals(str2)) {
                    ((SharedPreferences) this.target).edit().remove("pending_push_open").apply();
                }
                break;
        }
    }
}
