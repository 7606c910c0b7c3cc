package com.zalrozo.client;

import N.p0_2;
import N.t0_2;

import android.view.View;

/**
 * mode selects which failure code d reports; k and a ignore it.
 */
public final class AppUpdateCallback implements J1.e_2, e.b_2, N.n_2 {
    public final int mode;
    public final MainActivity activity;
    public AppUpdateCallback(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override // J1.e_2
    public void d(Exception it) {
        // The distinct codes -1002 and -1003 tell the two failing requests apart in the reported
        // status.
        switch (this.mode) {
            case 0:
                MainActivity.setPlayCoreStatus$default(this.activity, "failed", 0L, 0L, -1002, 0, 0, 0, 118);
                break;
            default:
                MainActivity.setPlayCoreStatus$default(this.activity, "failed", 0L, 0L, -1003, 0, 0, 0, 118);
                break;
        }
    }

    @Override // N.n_2
    public t0_2 k(View v, t0_2 windowInsets) {
        int i = MainActivity.DEFAULT_FLAGS;
        p0_2 insetsImpl = windowInsets.a;
        F.c_2 safeInsets = insetsImpl.f(647);
        // Stored first so that later posted tasks can reapply these insets.
        this.activity.safeAreaInsets = safeInsets;
        MainActivity mainActivity = this.activity;
        f3.h_2.b(safeInsets);
        mainActivity.applySafeAreaInsets(safeInsets);
        F.c_2 imeInsets = insetsImpl.f(8);
        // Keyboard height beyond the safe area, clamped at zero: IME d 900 and safe d 120 give
        // 780, and a hidden keyboard gives 0.
        this.activity.applyBottomInset(Math.max(imeInsets.d - safeInsets.d, 0));
        // Returned unchanged, so the insets are not consumed here.
        return windowInsets;
    }

    @Override // e.b_2
    public void a(Object obj) {
        e.a_2 result = (e.a_2) obj;
        int i = MainActivity.DEFAULT_FLAGS;
        f3.h_2.e("result", result);
        int i2 = result.i;
        MainActivity mainActivity = this.activity;
        // Result -1 maps to accepted and 0 to canceled; any other code is reported as a failure
        // carrying that code.
        if (i2 == -1) {
            MainActivity.setPlayCoreStatus$default(mainActivity, "accepted", 0L, 0L, 0, 0, 0, 0, 126);
        } else if (i2 == 0) {
            MainActivity.setPlayCoreStatus$default(mainActivity, "canceled", 0L, 0L, 0, 0, 0, 0, 126);
        } else {
            MainActivity.setPlayCoreStatus$default(mainActivity, "failed", 0L, 0L, i2, 0, 0, 0, 118);
        }
    }
}
