package com.zalrozo.client;

/**
 * Mode 0 forwards to the startPlayCoreUpdate callback; any other mode forwards to the resume
 * callback.
 */
public final class PlayCoreUpdateListener implements J1.f_2 {
    public final int mode;
    public final e3.l_2 callback;

    public PlayCoreUpdateListener(e3.l_2 callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override // J1.f_2
    public final void b(Object obj) {
        // The callback must match the mode, or the cast throws ClassCastException.
        switch (this.mode) {
            case 0:
                int i = MainActivity.DEFAULT_FLAGS;
                ((MainActivity$startPlayCoreUpdate$1) this.callback).k(obj);
                break;
            default:
                int i2 = MainActivity.DEFAULT_FLAGS;
                ((MainActivity$resumePendingPlayCoreUpdate$1) this.callback).k(obj);
                break;
        }
    }
}
