/*
 * Uncaught-exception handler that records a pending crash entry with the exception's class name
 * and the current time, then hands the exception to the handler it wraps.
 */
package com.zalrozo.client;

import android.content.Context;

public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReportHandler(Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.context = context;
        this.defaultHandler = uncaughtExceptionHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable exception) {
        Context context = this.context;
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultHandler;
        // Catching Throwable means a failure while recording still reaches the wrapped handler.
        // When there is no wrapped handler, the method just returns after recording.
        try {
            NativeCrashCapture.recordPendingCrash(context, "crash", "android_uncaught_exception", System.currentTimeMillis(), "exception=" + exception.getClass().getName());
        } catch (Throwable th) {
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(thread, exception);
                return;
            }
            return;
        }
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, exception);
        }
    }
}
