package com.zalrozo.client;

import androidx.lifecycle.u_2;

/** Forwards lifecycle callbacks to Rust. */
public final class WryLifecycleObserver implements androidx.lifecycle.f_2 {
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    /**
     * Rust.create must run before Rust.wryCreate; every other callback forwards to exactly one
     * Rust call.
     */
    @Override public final void b(u_2 owner) { Rust.create();    Rust.wryCreate(); }
    @Override public final void e(u_2 owner) { Rust.start(); }
    @Override public final void a(u_2 owner) { Rust.resume(); }
    @Override public final void d(u_2 owner) { Rust.pause(); }
    @Override public final void f(u_2 owner) { Rust.stop(); }
}
