/*
 * Activity base that connects Tauri plugins to Android lifecycle events through the shared static
 * PluginManager state. The first instance to be created records itself in PluginManager.b and
 * registers three handler pairs. Among the lifecycle events, only new intents are passed on to
 * plugins.
 */
package com.zalrozo.client;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Collection;

public abstract class TauriActivity extends WryActivity {

    public final PluginManager getPluginManager() {
        // Every instance returns the same static manager, so plugin state is shared across
        // activities.
        return PluginManager.a;
    }

    @Override // com.zalrozo.client.WryActivity
    public final boolean isDefaultBehaviorEnabled() {
        // Always false for every subclass, because the method is final.
        return false;
    }

    @Override // android.app.Activity, android.content.ComponentCallbacks
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Visits each registered plugin; no plugin callback is invoked here.
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            Plugin plugin = handle.a;
        }
    }

    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first activity instance registers the plugin handlers.
        if (PluginManager.b != null) {
            return;
        }
        // Set before the registrations, so a later instance returns early even though
        // PluginManager.b is never cleared in this class.
        PluginManager.b = this;
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PluginManager.LauncherCallback<>(0));
        registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                new PluginManager.LauncherCallback<>(1));
        // Only the launcher returned by this third registration is kept, in PluginManager.d.
        PluginManager.d = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                new PluginManager.LauncherCallback<>(2));
    }

    @Override // com.zalrozo.client.WryActivity, android.app.Activity
    public void onDestroy() {
        super.onDestroy();
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            Plugin plugin = handle.a;
        }
    }

    @Override // android.app.Activity
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            // Each plugin handle's c receives the new intent, in the order of the map's values.
            handle.a.c(intent);
        }
    }

    @Override // com.zalrozo.client.WryActivity, android.app.Activity
    public final void onRestart() {
        super.onRestart();
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            Plugin plugin = handle.a;
        }
    }
}
