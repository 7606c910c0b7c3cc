/*
 * One callback object serves three MainActivity hooks: an update-flow failure listener, a
 * window-insets listener and an activity-result callback for the update prompt. Both update paths
 * report through MainActivity.setPlayCoreStatus with zero byte counts. The insets path stores the
 * safe-area insets on the activity and pushes the safe area and the keyboard height into it.
 */
package com.zalrozo.client;

import kotlin.jvm.internal.Intrinsics;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnFailureListener;

import android.view.View;

/**
 * mode selects which failure code onFailure reports; the insets and update-result callbacks
 * ignore it.
 */
public final class AppUpdateCallback implements OnFailureListener, ActivityResultCallback<ActivityResult>, OnApplyWindowInsetsListener {
    public final int mode;
    public final MainActivity activity;
    public AppUpdateCallback(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override // J1.e_2
    public void onFailure(Exception it) {
        // Mode 0 reports code -1002 and every other mode reports -1003, so the two failure sources
        // stay distinguishable in the reported status.
        switch (this.mode) {
            case 0:
                this.activity.setPlayCoreStatus("failed", 0L, 0L, -1002, 0, 0, -1);
                break;
            default:
                this.activity.setPlayCoreStatus("failed", 0L, 0L, -1003, 0, 0, -1);
                break;
        }
    }

    @Override // N.n_2
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        int i = MainActivity.DEFAULT_FLAGS;
        Insets safeInsets = windowInsets.getInsets(647);
        // The value is stored before it is applied, so later code that reapplies insets from the
        // activity sees the latest safe area.
        this.activity.safeAreaInsets = safeInsets;
        MainActivity mainActivity = this.activity;
        mainActivity.applySafeAreaInsets(safeInsets);
        Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
        // Keyboard height beyond the safe area, clamped at zero: IME bottom 900 and safe bottom 120 give
        // 780, and a hidden keyboard gives 0.
        this.activity.applyBottomInset(Math.max(imeInsets.bottom - safeInsets.bottom, 0));
        // The insets are returned unchanged, so they keep propagating to child views.
        return windowInsets;
    }

    @Override // e.b_2
    public void onActivityResult(ActivityResult result) {
        int i = MainActivity.DEFAULT_FLAGS;
        Intrinsics.checkNotNullParameter(result, "result");
        int i2 = result.getResultCode();
        MainActivity mainActivity = this.activity;
        // -1 and 0 are the platform's OK and canceled result codes. Any other code is reported as
        // the failure code; for example, result code 1 gives status failed with code 1.
        if (i2 == -1) {
            mainActivity.setPlayCoreStatus("accepted", 0L, 0L, 0, 0, 0, -1);
        } else if (i2 == 0) {
            mainActivity.setPlayCoreStatus("canceled", 0L, 0L, 0, 0, 0, -1);
        } else {
            mainActivity.setPlayCoreStatus("failed", 0L, 0L, i2, 0, 0, -1);
        }
    }
}
