/*
 * Robolectric tests at xhdpi (density 2) for crash capture, exit-reason markers, the delivery of
 * safe-area and keyboard insets to the page, finding a late web view, and vibration. start builds
 * the activity and then runs two seconds of main-looper time, so that delayed startup work has
 * run. insets dispatches synthetic window insets with a 48 px top bar and runs due tasks. The
 * page's replies to evaluated scripts are simulated by calling the last evaluate callback with
 * "true" or "false", and the tests then read activity fields such as webView, bottomInset and the
 * inset retry state.
 */
package com.zalrozo.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.SharedPreferences;
import android.os.*;
import android.view.*;
import android.webkit.*;

import androidx.core.graphics.Insets;
import androidx.core.view.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.*;
import java.util.concurrent.TimeUnit;

/** Crash diagnostics, safe-area / keyboard insets and vibration (density 2: xhdpi). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class DiagnosticsInsetsVibrationTest {
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);
        return activity;
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static void insets(MainActivity activity, int safeBottom, int imeBottom) {
        // Dispatched to the decor view in pixels; at density 2, the 48 px top becomes 24 dp in the
        // page.
        ViewCompat.dispatchApplyWindowInsets(activity.getWindow().getDecorView(), new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, safeBottom))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, imeBottom)).build());
        idle(0);
    }

    @Test
    public void crashHandlerOnceChainedMarkerConsumedOnce() throws Exception {
        UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passed = new ArrayList<>();
        UncaughtExceptionHandler previous = (thread, error) -> passed.add(error);
        // Clearing the static flag makes this test's start install the handler even if an earlier
        // test already did.
        NativeCrashCapture.javaHandlerInstalled = false;
        // Set before start, so the installed CrashReportHandler keeps this handler as the one it
        // passes errors on to.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        try {
            MainActivity activity = start();
            UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            assertSame(previous, ((CrashReportHandler) installed).defaultHandler);
            // A second start leaves the same handler in place, so the handler is installed only
            // once.
            start();
            assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());

            IllegalStateException crash = new IllegalStateException("secret");
            installed.uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), passed);
            JSONObject m = new JSONObject(activity.consumeNativeDiagnosticMarker());
            assertTrue(m.getLong("occurredAtMs") > 1);
            // The message "secret" is absent from the detail; only the exception class is
            // recorded.
            assertEquals("crash android_uncaught_exception android exception=java.lang.IllegalStateException",
                    m.get("kind") + " " + m.get("source") + " " + m.get("platform") + " " + m.get("detail"));
            // The marker is handed out once; the next read gives an empty string.
            assertEquals("", activity.consumeNativeDiagnosticMarker());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    private static void exit(int reason, long timestamp) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(timestamp).build());
    }

    @Test
    public void startRecordsNewestExitNewerThanLastSeen() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("zalleria_native_diagnostics", 0);
        // With 2000 as the last seen exit, the crash at 1000 is older and skipped. The ANR at 3000
        // becomes a "hang" marker, while the user-requested exit at 4000 is neither reported nor
        // stored as last seen.
        prefs.edit().putLong("last_exit_timestamp", 2000).commit();
        exit(ApplicationExitInfo.REASON_CRASH, 1000);
        exit(ApplicationExitInfo.REASON_ANR, 3000);
        exit(ApplicationExitInfo.REASON_USER_REQUESTED, 4000);
        JSONObject m = new JSONObject(start().consumeNativeDiagnosticMarker());
        assertEquals("hang android_application_exit_info 3000 reason=ANR; status=0; importance=0",
                m.get("kind") + " " + m.get("source") + " " + m.get("occurredAtMs") + " " + m.get("detail"));
        assertEquals(3000, prefs.getLong("last_exit_timestamp", 0));

        start();
        // The exits are unchanged since the last start, so no new marker is written.
        assertFalse(prefs.contains("pending_marker"));

        // A marker that is already pending is not replaced by the newer native crash, but the last
        // seen timestamp still advances to 5000.
        prefs.edit().putString("pending_marker", "kept").commit();
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 5000);
        start();
        assertEquals("kept", prefs.getString("pending_marker", ""));
        assertEquals(5000, prefs.getLong("last_exit_timestamp", 0));
    }

    @Test
    public void insetsReachPageInDpKeyboardBecomesMargin() {
        MainActivity activity = start();
        ShadowWebView web = shadowOf(activity.webView);
        // The keyboard height beyond the safe bottom is 600 - 96 = 504 px, which becomes the web
        // view's bottom margin and 252 dp in the script.
        insets(activity, 96, 600);
        assertEquals(504, ((ViewGroup.MarginLayoutParams) activity.webView.getLayoutParams()).bottomMargin);
        assertTrue(web.getLastEvaluatedJavascript().contains("var ime=252.0;"));
        assertTrue(web.getLastEvaluatedJavascript().contains("KEYBOARD_HEIGHT_CHANGED"));

        // Page not ready: retried 50 ms later, safe area included, in dp.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        idle(50);
        String script = web.getLastEvaluatedJavascript();
        // The 96 px safe bottom reaches the page as 48 dp, and the 48 px top as 24 dp.
        assertTrue(script.contains("'--safe-area-inset-bottom','48.0px'"));
        assertTrue(script.contains("payload:{top:24.0,right:0.0,bottom:48.0,left:0.0}"));

        insets(activity, 96, 0);
        assertEquals(0, activity.bottomInset);
        assertTrue(web.getLastEvaluatedJavascript().contains("var ime=0.0;"));
    }

    @Test
    public void pageNotReadyRetried40TimesReadyResets() {
        MainActivity activity = start();
        ShadowWebView web = shadowOf(activity.webView);
        insets(activity, 0, 0);
        // Each "false" raises insetRetryCount by one, up to 40 retries.
        for (int i = 1; i <= 40; i++) {
            web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
            assertEquals(i, activity.insetRetryCount);
            idle(50);
        }
        ValueCallback<String> last = web.getLastEvaluatedJavascriptCallback();
        // The 41st "false" schedules nothing, so no new script is evaluated in the next 500 ms.
        last.onReceiveValue("false");
        assertFalse(activity.insetRetryPending);
        idle(500);
        assertSame(last, web.getLastEvaluatedJavascriptCallback());
        last.onReceiveValue("true");
        assertEquals(0, activity.insetRetryCount);

        // A replaced view is left alone.
        activity.webView = new WebView(activity);
        last.onReceiveValue("false");
        assertFalse(activity.insetRetryPending);
    }

    @Test
    public void lateWebViewLookedFor40TimesGetsInsets() {
        MainActivity activity = start();
        View decor = activity.getWindow().getDecorView();
        RustWebView view = activity.rustWebView;
        ViewGroup content = (ViewGroup) view.getParent();
        content.removeView(view);
        activity.webView = null;
        // Insets arrive while no web view is attached, so they are held until one is found.
        insets(activity, 0, 0);
        // The search from the decor view keeps going. The view, added back after 1990 ms, is found
        // by 2300 ms and receives the held insets.
        activity.attachWebView(decor);
        idle(1990);
        assertNull(activity.webView);
        content.addView(view);
        idle(310);
        assertSame(view, activity.webView);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("'--safe-area-inset-top','24.0px'"));

        // A second search, with the view added straight after it starts, still leaves webView null
        // after a further second.
        content.removeView(view);
        activity.webView = null;
        activity.attachWebView(decor);
        content.addView(view);
        idle(1000);
        assertNull(activity.webView);
    }

    @Test
    public void vibratePlays20StepsOf10sOnce() {
        MainActivity activity = start();
        Vibrator vibrator = activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        // There are 25 steps with entry 1 at 20000 ms. Only the first 20 are played, each capped
        // at 10000, so entry 1 plays for 10000 and entry 0 for 100.
        long[] pattern = new long[25];
        long[] expected = new long[20];
        for (int i = 0; i < 25; i++) {
            pattern[i] = i == 1 ? 20000 : 100 + i;
            if (i < 20) expected[i] = Math.min(pattern[i], 10000);
        }
        activity.vibrateDevice(pattern);
        ShadowVibrator shadow = shadowOf(vibrator);
        assertArrayEquals(expected, shadow.getPattern());
        // A repeat of -1 plays the pattern once.
        assertEquals(-1, shadow.getRepeat());

        // After the reset, neither an empty pattern nor a device without a vibrator starts any
        // pattern.
        ShadowVibrator.reset();
        activity.vibrateDevice(new long[0]);
        shadow.setHasVibrator(false);
        activity.vibrateDevice(pattern);
        assertNull(shadow.getPattern());
    }
}
