/*
 * Checks under Robolectric that starting MainActivity attaches a RustWebView as its page view, and
 * that configuration changes leave the activity, its web view and PluginManager.b in place. Each
 * test builds the activity through setup, which runs create, start and resume.
 */
package com.zalrozo.client;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;

import app.tauri.plugin.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void startAttachesTheAppWebView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Draining the main looper lets any start-up work posted by the activity finish before the
        // web view fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.webView instanceof RustWebView);
        assertSame(activity.rustWebView, activity.webView);
    }

    @Test
    public void turningTheScreenOrSwitchingDarkModeKeepsTheActivity() {
        // PluginManager.b is static and outlives a test, so it is cleared first; otherwise the
        // last check could pass on an activity left behind by another test.
        PluginManager.b = null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        RustWebView webView = activity.rustWebView;
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity unless it handles the change itself, so
        // getting the same object back shows the change was handled in place.
        controller.configurationChange(config);
        // A fresh copy keeps landscape, so the second change differs from the first only in
        // uiMode.
        config = new Configuration(config);
        config.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        controller.configurationChange(config);
        assertSame(activity, controller.get());
        assertSame(webView, controller.get().rustWebView);
        assertSame(activity, PluginManager.b);
    }
}
