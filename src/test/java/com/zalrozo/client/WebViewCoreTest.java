/*
 * Checks how MainActivity wires its RustWebView to the web clients, the ipc JavaScript interface,
 * the Rust class and PluginManager. Before each test, the static records Rust.calls,
 * PluginManager.b, c and lastResults are emptied, because they outlive a single test. A fresh
 * activity is then set up with the main looper drained. Tests read what reached Rust as strings in
 * Rust.calls, and what reached the plugin runtime through PluginManager's static fields and
 * lastResults.
 */
package com.zalrozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The page, the native core (Rust stand-in) and the plugin runtime, joined from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class WebViewCoreTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Records the last intent handed to the new-intent hook c, so a test can see that each loaded
     * plugin received it.
     */
    static final class IntentPlugin extends Plugin {
        Intent got;

        IntentPlugin(Activity activity) {
            super(activity);
        }

        @Override
        public void c(Intent intent) {
            this.got = intent;
        }
    }

    @Before
    public void start() {
        // Cleared before setup so that the lifecycle test sees only this activity's calls,
        // beginning with create.
        Rust.calls.clear();
        PluginManager.b = null;
        PluginManager.c.clear();
        PluginManager.lastResults.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RustWebView view() {
        return (RustWebView) activity.webView;
    }

    @Test
    public void startShowsTheAppWebViewWithItsClientsAndIpc() {
        RustWebView view = view();
        assertSame(activity.rustWebView, view);
        ShadowWebView shadow = shadowOf(view);
        RustWebViewClient client = (RustWebViewClient) shadow.getWebViewClient();
        assertTrue(shadow.getWebChromeClient() instanceof RustWebChromeClient);
        // The interface is registered under the name ipc and holds the same view and client, which
        // lets postMessage pass both ids to Rust.ipc.
        Ipc ipc = (Ipc) shadow.getJavascriptInterface("ipc");
        assertSame(view, ipc.webView);
        assertSame(client, ipc.webViewClient);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // TauriActivity turns the default behaviour off: back walks the page's history first.
        assertFalse(activity.isDefaultBehaviorEnabled());
        // With history to go back to, the back key is consumed and goBack is called exactly once.
        shadow.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());
    }

    @Test
    public void pageMessageReachesTheCoreAndNullIsDropped() {
        Ipc ipc = (Ipc) shadowOf(view()).getJavascriptInterface("ipc");
        // Cleared again so that start-up calls don't mix with this test's messages.
        Rust.calls.clear();
        // A null message must not reach Rust at all.
        ipc.postMessage(null);
        assertEquals(Collections.emptyList(), Rust.calls);
        ipc.postMessage("{\"cmd\":1}");
        // Expected format: "ipc", the web view id, the client id, then the raw message, separated
        // by spaces.
        assertEquals(Collections.singletonList("ipc " + view().getWebViewId() + " " + ipc.webViewClient.id + " {\"cmd\":1}"),
                Rust.calls);
    }

    @Test
    public void coreLoadsAndEvaluatesOnThePage() {
        RustWebView view = view();
        ShadowWebView shadow = shadowOf(view);
        // The MainThread methods post their work, so the URL is not loaded right after the call
        // and appears only once the looper runs.
        view.loadUrlMainThread("https://core.example/a");
        assertNotEquals("https://core.example/a", shadow.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://core.example/a", shadow.getLastLoadedUrl());

        view.loadHTMLMainThread("<p>hi</p>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("<p>hi</p>", shadow.getLastLoadData().data);
        assertEquals("text/html", shadow.getLastLoadData().mimeType);

        ((RustWebViewClient) shadow.getWebViewClient()).loadUrlMainThread(view, "https://core.example/b");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://core.example/b", shadow.getLastLoadedUrl());

        Rust.calls.clear();
        // 7 is the evaluation id; the page's result "2" comes back tagged with it as onEval
        // <viewId> 7 2.
        view.evalScript(7, "1+1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1+1", shadow.getLastEvaluatedJavascript());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals(Collections.singletonList("onEval " + view.getWebViewId() + " 7 2"), Rust.calls);
    }

    @Test
    public void lifecycleReachesTheCoreInOrder() {
        controller.pause().stop();
        // create and wryCreate come during creation, then start and resume from setup, then the
        // two steps driven here.
        assertEquals(Arrays.asList("create", "wryCreate", "start", "resume", "pause", "stop"), Rust.calls);
    }

    @Test
    public void firstActivityRegistersLaunchersAndPluginsHearNewIntents() {
        assertSame(activity, PluginManager.b);
        // The kept permission launcher answers the runtime's callback (kind 2).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission already granted, launching the kept launcher delivers a grant to the
        // LauncherCallback of kind 2, which stores it in lastResults.
        PluginManager.d.launch(new String[] {Manifest.permission.CAMERA});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonMap(Manifest.permission.CAMERA, true), PluginManager.lastResults.get(2));
        // A second activity leaves the first one recorded.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(activity, PluginManager.b);

        IntentPlugin one = new IntentPlugin(activity);
        IntentPlugin two = new IntentPlugin(activity);
        // Plugins loaded by name into PluginManager.c; a new intent to the activity must reach
        // both of them.
        PluginManager.a.load("one", one);
        PluginManager.a.load("two", two);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        controller.newIntent(intent);
        assertSame(intent, one.got);
        assertSame(intent, two.got);
    }

    @Test
    public void logTags() {
        // buildTag with no parts gives Tauri; each part given is appended after a slash, e.g.
        // Tauri/a/b.
        assertEquals(Arrays.asList("Tauri", "Tauri/a/b"),
                Arrays.asList(Logger.Companion.buildTag(), Logger.Companion.buildTag("a", "b")));
    }
}
