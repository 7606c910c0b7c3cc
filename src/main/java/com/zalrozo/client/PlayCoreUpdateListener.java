/*
 * Success listener that passes the task result to one of two update callbacks chosen by mode. The
 * stored callback must be a StartPlayCoreUpdate for mode 0 and a ResumePendingPlayCoreUpdate
 * otherwise, or the cast fails.
 */
package com.zalrozo.client;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;

public final class PlayCoreUpdateListener implements OnSuccessListener {
    public final int mode;
    public final Function1 callback;

    public PlayCoreUpdateListener(Function1 callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override // J1.f_2
    public final void onSuccess(Object obj) {
        switch (this.mode) {
            case 0:
                int i = MainActivity.DEFAULT_FLAGS;
                ((StartPlayCoreUpdate) this.callback).invoke(obj);
                break;
            default:
                int i2 = MainActivity.DEFAULT_FLAGS;
                ((ResumePendingPlayCoreUpdate) this.callback).invoke(obj);
                break;
        }
    }
}
