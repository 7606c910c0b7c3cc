/*
 * Runs the browser plugin's open command for three URLs on one activity and prints, for each,
 * whether it resolved or the rejection message. It asserts nothing, so it fails only if a call
 * throws.
 */
package com.zalleria.browser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.PluginManager;

import com.zalrozo.client.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's browser command: the plugin runtime loads NativeBrowserPlugin and runs open. */
@RunWith(RobolectricTestRunner.class)
public class StartBrowser {
    @Test
    public void open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PluginManager.a.load("browser", new NativeBrowserPlugin(activity));
        // The ftp URL fails the scheme check. The last URL arrives while the first browser is
        // still open, so the one-browser rule applies to it.
        for (String url : new String[]{"https://example.com", "ftp://example.com", "https://example.org"}) {
            Invoke invoke = new Invoke("{\"url\":\"" + url + "\",\"labels\":{\"failed\":\"Could not load\",\"retry\":\"Retry\"}}");
            PluginManager.a.runCommand("browser", "open", invoke);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("open " + url + ": " + (invoke.resolved ? "resolved" : "rejected: " + invoke.rejected));
        }
    }
}
