/*
 * Deferred MainActivity tasks selected by mode. Mode 0 cleans stale journals from a folder under
 * public Downloads and from app storage. Mode 1 requests or resolves storage permission, modes 2
 * and 3 attach the WebView to the window's decor view, and any other mode reapplies stored
 * safe-area insets. Each path reads the activity's state when it runs, not when it was posted.
 */
package com.zalrozo.client;

import androidx.core.graphics.Insets;

import android.content.Context;
import android.os.Environment;
import android.view.View;

import java.io.File;

public final class MainActivityRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public MainActivityRunnable(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Context context = this.activity;
                int i = MainActivity.DEFAULT_FLAGS;
                // Any exception, such as missing storage access, is swallowed, so this cleanup
                // cannot crash the task that runs it.
                try {
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ZalleRia");
                    File file2 = new File(context.getFilesDir(), "legacy-asset-exports");
                    MainActivityKt.cleanupStaleJournals(file, file2);
                    return;
                } catch (Exception unused) {
                    return;
                }
            case 1:
                MainActivity activity = this.activity;
                int i2 = MainActivity.DEFAULT_FLAGS;
                // A destroying activity gets a false answer at once instead of opening a system
                // prompt.
                if (activity.destroying) {
                    activity.completeStoragePermissionRequest(false);
                    return;
                }
                // If permission is already granted, the request completes with true and no prompt
                // is shown.
                if (activity.hasStoragePermission()) {
                    activity.completeStoragePermissionRequest(true);
                    return;
                }
                try {
                    // 9103 is the request code the permission result will carry. If the request
                    // call itself throws, the pending request is completed with false so it does
                    // not stay open.
                    activity.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 9103);
                    return;
                } catch (Exception unused2) {
                    activity.completeStoragePermissionRequest(false);
                    return;
                }
            case 2:
                MainActivity activity2 = this.activity;
                int i3 = MainActivity.DEFAULT_FLAGS;
                View decorView = activity2.getWindow().getDecorView();
                activity2.attachWebView(decorView);
                return;
            case 3:
                MainActivity activity3 = this.activity;
                int i4 = MainActivity.DEFAULT_FLAGS;
                View decorView2 = activity3.getWindow().getDecorView();
                activity3.attachWebView(decorView2);
                return;
            default:
                MainActivity activity4 = this.activity;
                int i5 = MainActivity.DEFAULT_FLAGS;
                // Nothing happens until the insets listener has stored a value.
                Insets insets = activity4.safeAreaInsets;
                if (insets != null) {
                    activity4.applySafeAreaInsets(insets);
                    return;
                }
                return;
        }
    }
}
