/*
 * Translates each Play Core install state update into a status label and forwards it, with
 * downloaded bytes, total bytes and the install error code, to MainActivity.setPlayCoreStatus.
 */
package com.zalrozo.client;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

public final class InstallStatusReporter implements InstallStateUpdatedListener {
    public final MainActivity activity;

    public InstallStatusReporter(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onStateUpdate(InstallState state) {
        String str;
        int i = MainActivity.DEFAULT_FLAGS;
        // Codes not listed, such as 0 or 7, fall through to unknown. Code 11 maps to downloaded
        // even though it sits outside the 1 to 6 run.
        switch (state.installStatus()) {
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
        // The last three arguments are fixed at 0, 0 and -1 for every update.
        this.activity.setPlayCoreStatus(str, state.bytesDownloaded(), state.totalBytesToDownload(), state.installErrorCode(), 0, 0, -1);
    }
}
