/*
 * Routes activity results back to a RustWebChromeClient. Mode 0 handles a launched activity's
 * result, and any other mode handles the result of a multiple-permission request. Each path reads
 * the listener set on the client at delivery time, not at launch time.
 */
package com.zalrozo.client;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;
import java.util.Set;

public final class ChromeActivityCallback implements ActivityResultCallback {
    public final int mode;
    public final RustWebChromeClient client;

    public ChromeActivityCallback(RustWebChromeClient rustWebChromeClient, int mode) {
        this.mode = mode;
        this.client = rustWebChromeClient;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (this.mode) {
            case 0:
                ActivityResult result = (ActivityResult) obj;
                int i = RustWebChromeClient.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(result, "result");
                RustWebChromeClient.ActivityResultListener activityResultListener = this.client.activityResultListener;
                // With no listener set, the result is dropped silently.
                if (activityResultListener != null) {
                    activityResultListener.onActivityResult(result);
                }
                break;
            default:
                Map isGranted = (Map) obj;
                int i2 = RustWebChromeClient.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(isGranted, "isGranted");
                if (this.client.permissionListener != null) {
                    // The flag starts true and flips to false on any denied entry, so a single
                    // denial fails the whole request, while an empty map reports true.
                    boolean z = true;
                    for (Map.Entry entry : (Set<Map.Entry>) isGranted.entrySet()) {
                        if (!((Boolean) entry.getValue()).booleanValue()) {
                            z = false;
                        }
                    }
                    RustWebChromeClient.PermissionListener permissionListener = this.client.permissionListener;
                    permissionListener.onPermissionResult(z);
                }
                break;
        }
    }
}
