package com.zalrozo.client;

import java.util.Map;
import java.util.Set;

/**
 * Mode 0 handles an activity result; any other mode handles a permission map.
 */
public final class ChromeActivityCallback implements e.b_2 {
    public final int mode;
    public final RustWebChromeClient client;

    public ChromeActivityCallback(RustWebChromeClient rustWebChromeClient, int mode) {
        this.mode = mode;
        this.client = rustWebChromeClient;
    }

    @Override
    public final void a(Object obj) {
        switch (this.mode) {
            case 0:
                e.a_2 result = (e.a_2) obj;
                int i = RustWebChromeClient.DEFAULT_FLAGS;
                f3.h_2.e("result", result);
                RustWebChromeClient.ActivityResultListener activityResultListener = this.client.activityResultListener;
                // Results that arrive while no listener is set are dropped.
                if (activityResultListener != null) {
                    activityResultListener.onActivityResult(result);
                }
                break;
            default:
                Map isGranted = (Map) obj;
                int i2 = RustWebChromeClient.DEFAULT_FLAGS;
                f3.h_2.e("isGranted", isGranted);
                if (this.client.permissionListener != null) {
                    // Granted only if every entry is true; an empty map counts as granted.
                    boolean z = true;
                    for (Map.Entry entry : (Set<Map.Entry>) isGranted.entrySet()) {
                        if (!((Boolean) entry.getValue()).booleanValue()) {
                            z = false;
                        }
                    }
                    RustWebChromeClient.PermissionListener permissionListener = this.client.permissionListener;
                    f3.h_2.b(permissionListener);
                    permissionListener.onPermissionResult(z);
                }
                break;
        }
    }
}
