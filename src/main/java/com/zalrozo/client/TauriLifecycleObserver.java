/*
 * Lifecycle observer whose onResume, onPause and onStop each walk the handles in the shared
 * PluginManager.c without calling any plugin method. It holds no state, so registering it has no
 * effect beyond those iterations.
 */
package com.zalrozo.client;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Collection;

public final class TauriLifecycleObserver implements DefaultLifecycleObserver {
    @Override // androidx.lifecycle.f_2
    public final void onResume(LifecycleOwner lifecycleOwner) {
        // Visits each registered plugin; no plugin callback is invoked here.
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            Plugin plugin = handle.a;
        }
    }

    @Override // androidx.lifecycle.f_2
    public final void onPause(LifecycleOwner lifecycleOwner) {
        // Same visit-only loop as in onResume.
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            Plugin plugin = handle.a;
        }
    }

    @Override // androidx.lifecycle.f_2
    public final void onStop(LifecycleOwner lifecycleOwner) {
        // Same visit-only loop as in onResume and onPause.
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            Plugin plugin = handle.a;
        }
    }
}
