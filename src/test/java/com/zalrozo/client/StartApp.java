/*
 * Starts MainActivity under Robolectric and prints, rather than asserts, the attached web view's
 * class and id, every notification channel with whether it has a sound and vibrates, and the calls
 * recorded in Rust.calls.
 */
package com.zalrozo.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: launches MainActivity under Robolectric and prints what it did. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Draining the main looper first lets posted start-up work finish, so the output shows the
        // fully started activity.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("attached web view: " + activity.webView.getClass().getName()
                + " id=" + ((RustWebView) activity.webView).getWebViewId());
        for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("notification channel: " + channel.getId() + " sound=" + (channel.getSound() != null)
                    + " vibration=" + channel.shouldVibrate());
        }
        // Rust.calls is static and is not cleared here, so it also holds calls from earlier tests
        // run in the same JVM.
        System.out.println("native core calls: " + Rust.calls);
    }
}
