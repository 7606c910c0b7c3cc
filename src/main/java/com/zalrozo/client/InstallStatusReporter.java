package com.zalrozo.client;

import com.google.android.play.core.install.zza;

public final class InstallStatusReporter {
    public final MainActivity activity;

    public InstallStatusReporter(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Maps state.a to a status name; unlisted codes such as 7 to 10 become "unknown", while b, c
     * and d pass through unchanged.
     */
    public final void reportInstallState(zza state) {
        String str;
        int i = MainActivity.DEFAULT_FLAGS;
        switch (state.a) {
            case 1:
                str = "pending";
                break;
            case 2:
                str = "downloading";
                break;
            case 3:
                str = "installing";
                break;
            case 4:
                str = "installed";
                break;
            case 5:
                str = "failed";
                break;
            case 6:
                str = "canceled";
                break;
            case 11:
                str = "downloaded";
                break;
            default:
                str = "unknown";
                break;
        }
        MainActivity.setPlayCoreStatus$default(this.activity, str, state.b, state.c, state.d, 0, 0, 0, 112);
    }
}
