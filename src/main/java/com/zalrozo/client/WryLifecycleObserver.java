/*
 * Singleton lifecycle observer that calls the matching Rust entry point for each lifecycle event
 * it overrides.
 */
package com.zalrozo.client;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/** Forwards lifecycle callbacks to Rust. */
public final class WryLifecycleObserver implements DefaultLifecycleObserver {
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    /**
     * Creation calls Rust.create before Rust.wryCreate. Destroy is not overridden, so it gets the
     * interface's empty default.
     */
    @Override public final void onCreate(LifecycleOwner owner) { Rust.create(); Rust.wryCreate(); }
    @Override public final void onStart(LifecycleOwner owner) { Rust.start(); }
    @Override public final void onResume(LifecycleOwner owner) { Rust.resume(); }
    @Override public final void onPause(LifecycleOwner owner) { Rust.pause(); }
    @Override public final void onStop(LifecycleOwner owner) { Rust.stop(); }
}
