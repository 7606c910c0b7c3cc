/*
 * Robolectric tests that drive the browser plugin through its open command and inspect the dialog
 * it shows. Each test starts from a fresh MainActivity and NativeBrowserPlugin, opens a URL and
 * idles the main looper so posted work runs. It then reaches views by child index through view()
 * and fires the WebView's client callbacks by hand. Together the tests cover URL validation, the
 * one-browser-at-a-time rule, toolbar and history buttons, progress and error display, download
 * hand-off and new-window links.
 */
package com.zalleria.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.PluginManager;

import com.zalrozo.client.MainActivity;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeBrowserPluginTest {
    private MainActivity activity;
    private NativeBrowserPlugin plugin;

    @Before
    public void setUp() {
        PluginManager.b = null;
        PluginManager.c.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = new NativeBrowserPlugin(activity);
        // Loaded under the name browser, which open() passes to runCommand.
        PluginManager.a.load("browser", plugin);
    }

    private Invoke open(String url) {
        // The JSON is built by concatenation, so a url must not contain quotes or backslashes. The
        // labels supply the failed and close texts that tests later read back.
        Invoke invoke = new Invoke("{\"url\":\"" + url + "\",\"labels\":{\"failed\":\"Failed\",\"close\":\"Close\"}}");
        PluginManager.a.runCommand("browser", "open", invoke);
        // Idling runs the UI work the command posted, so callers inspect a settled dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return invoke;
    }

    /** Toolbar 0 (close, title, external), bar 1, page 2 (web view, error view), bottom bar 4 (back, -, forward, -, refresh). */
    private static View view(int... path) {
        // Starts at the first child of the latest dialog's content frame, so it always reads the
        // most recently shown dialog. For example, view(4, 2) is the forward button.
        View v = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        for (int i : path) {
            v = ((ViewGroup) v).getChildAt(i);
        }
        return v;
    }

    private static WebView web() {
        return (WebView) view(2, 0);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers only getUrl and isForMainFrame and returns null for every other
        // method, so it suits only callbacks that read those two.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    @Test
    public void openShowsTheBrowserAndItsButtonsWork() {
        assertTrue(open("https://example.com/a").resolved);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(dialog, plugin.dialog);
        // The title shows only the host; the scheme and path are dropped.
        assertEquals("example.com", ((TextView) view(0, 1)).getText().toString());
        assertEquals("Close", view(0, 0).getContentDescription());
        WebView web = web();
        assertEquals("https://example.com/a", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, view(2, 1).getVisibility());
        // The test reads 0.3 alpha as a dimmed, unusable button and 1 as enabled. Back starts
        // dimmed because a fresh page has no history.
        assertEquals(0.3f, view(4, 0).getAlpha(), 0);
        // The page moved on to /b: back lights up; back, forward and the back key walk the history.
        shadowOf(web).pushEntryToHistory("https://example.com/a");
        shadowOf(web).pushEntryToHistory("https://example.com/b");
        // No page really loads under Robolectric, so history is pushed into the shadow and
        // onPageFinished is called by hand. The button states are expected to refresh on page
        // finish.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.com/b");
        assertEquals(1f, view(4, 0).getAlpha(), 0);
        assertEquals(0.3f, view(4, 2).getAlpha(), 0);
        // The external button opens the current URL, /b, with ACTION_VIEW in another app.
        view(0, 2).performClick();
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/b", external.getAction() + " " + external.getDataString());
        view(4, 0).performClick();
        assertEquals("https://example.com/a", web.getUrl());
        view(4, 2).performClick();
        assertEquals("https://example.com/b", web.getUrl());
        // The back key on the dialog walks the history and is consumed, so it returns true instead
        // of closing the dialog.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals("https://example.com/a", web.getUrl());
    }

    @Test
    public void invalidUrlIsRejectedWithoutUi() {
        // Both are rejected: the first has a scheme other than http or https, and the second is an
        // https URL with no host.
        assertEquals("Invalid browser URL", open("ftp://example.com/f").rejected);
        assertEquals("Invalid browser URL", open("https:///path").rejected);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void secondOpenIsRejectedAndCloseFreesTheSlot() {
        open("https://example.com");
        Dialog first = plugin.dialog;
        WebView web = web();
        // A second open while one browser is showing is rejected, and the first dialog stays up.
        assertEquals("A browser is already open", open("https://example.org").rejected);
        assertTrue(first.isShowing());
        view(0, 0).performClick();
        // Idle so the work posted when the dialog is dismissed has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(plugin.dialog);
        // With the slot free, the same URL that was just rejected now opens.
        assertTrue(open("https://example.org").resolved);
    }

    @Test
    public void pageEventsShowOnTheBrowserAndRetryReloads() {
        open("https://example.com");
        WebView web = web();
        View bar = view(1);
        View error = view(2, 1);
        // Progress 100 hides the bar first, so the VISIBLE check that follows proves that
        // onPageStarted shows it.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.com", null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.com");
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // Progress below 100 shows the bar again, even after the page has finished.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A failed subresource that is not the main frame leaves the error view hidden. Only a
        // main-frame error swaps the page for the error view and hides the bar.
        shadowOf(web).getWebViewClient().onReceivedError(web, request("https://example.com/i.png", false), null);
        assertEquals(View.GONE, error.getVisibility());
        shadowOf(web).getWebViewClient().onReceivedError(web, request("https://example.com", true), null);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.INVISIBLE, bar.getVisibility());
        ((ViewGroup) error).getChildAt(1).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        // Retry, child 1 of the error view, hides the error, shows the page and reloads exactly
        // once.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("intent://x", true)));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://example.org", true)));
    }

    @Test
    public void downloadIsHandedOutAndClosesTheBrowser() {
        open("https://example.com");
        WebView web = web();
        // No outside browser: the failed label shows and the error view takes the page's place.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, starting an activity that nothing resolves fails, so handing
        // out the download fails too.
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.com/f.zip", "", "", "", 1);
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(2, 1).getVisibility());
        assertTrue(plugin.dialog.isShowing());
        shadowOf(activity.getApplication()).checkActivities(false);
        // With the checks off the hand-off succeeds. The started intent carries the download URL,
        // and the browser closes and destroys its WebView.
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.com/f.zip", "", "", "", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("https://example.com/f.zip"), shadowOf(activity).getNextStartedActivity().getData());
        assertNull(plugin.dialog);
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void newWindowLinkLoadsInTheMainView() {
        open("https://example.com");
        WebView web = web();
        // The transport is bound to the main view and wrapped in a Message on a main-looper
        // handler, the form onCreateWindow receives.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 1, transport)));
        WebView popup = transport.getWebView();
        assertNotSame(web, popup);
        // The popup's client takes over the link (true) and loads it in the main view, and the
        // popup is destroyed.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://other.example/x", true)));
        assertEquals("https://other.example/x", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }
}
