/*
 * Robolectric tests for the chrome client that the activity installs on its web view, covering
 * page alert, confirm and prompt dialogs, the file chooser, and camera or microphone requests from
 * the page. Setup builds the activity, runs due main-looper work, and takes the client from the
 * view's shadow. The dialog helpers record every way the shared JsPromptResult is settled into the
 * settled list. The chooser helpers start a pick and read the FILE_PICKER_DIAGNOSTIC message that
 * the client sends into the page. The permission helpers feed the user's answers back through the
 * activity's onRequestPermissionsResult.
 */
package com.zalrozo.client;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import androidx.activity.result.ActivityResult;
import app.tauri.plugin.PluginManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChromeClientTest {
    MainActivity activity;
    RustWebView view;
    RustWebChromeClient client;
    /**
     * Each settlement in order: "ok:<text>" from confirm, "cancel", granted resources joined by
     * commas, or "deny". show clears it, but ask does not, so the permission test builds one list
     * across all its requests.
     */
    final List<String> settled = new ArrayList<>();
    /**
     * Each value handed to the file-chooser callback, in order; a null entry means the input was
     * released with no files.
     */
    final List<Uri[]> picked = new ArrayList<>();
    JsPromptResult result;

    @Before
    public void start() {
        // Static state from earlier tests in the same JVM is cleared before a new activity is
        // built.
        PluginManager.b = null;
        Rust.calls.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs main-looper tasks that are already due before the view and its client are read.
        idle(0);
        view = activity.rustWebView;
        client = (RustWebChromeClient) shadowOf(view).getWebChromeClient();
    }

    /**
     * Advances the main-looper clock by the given seconds and runs whatever falls due; 0 runs only
     * tasks that are already due.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Shows a dialog: 0 alert, 1 confirm, 2 prompt. */
    AlertDialog show(int kind) {
        settled.clear();
        // confirm() with no text reaches this listener with a null string, so alert and confirm
        // give "ok:null", while prompt gives the entered text.
        result = new JsPromptResult(r -> settled.add("ok:" + ((JsPromptResult) r).getStringResult()));
        if (kind == 0) client.onJsAlert(view, "u", "m", result);
        if (kind == 1) client.onJsConfirm(view, "u", "m", result);
        // The default value keeps its spaces; the prompt test checks that it is shown exactly as
        // passed.
        if (kind == 2) client.onJsPrompt(view, "u", "m", "  def ", result);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Presses a button (0 = back) and returns the one way the result was settled. */
    String answer(AlertDialog dialog, int button) {
        if (button == 0) dialog.onBackPressed();
        else dialog.getButton(button).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        // Robolectric's JsResult records cancel() instead of passing it on.
        if (shadowOf(result).wasCancelled()) settled.add("cancel");
        assertEquals(1, settled.size());
        return settled.get(0);
    }

    @Test
    public void jsDialogsAnswerThePage() {
        assertEquals("ok:null", answer(show(0), BUTTON_POSITIVE));
        assertEquals("ok:null", answer(show(1), BUTTON_POSITIVE));
        AlertDialog prompt = show(2);
        EditText input = (EditText) shadowOf(prompt).getView();
        assertEquals("  def ", input.getText().toString());
        input.setText(" typed\n");
        // " typed\n" arrives as "typed", so the entered text is trimmed before it is confirmed.
        assertEquals("ok:typed", answer(prompt, BUTTON_POSITIVE));
    }

    @Test
    public void everyCancelSettlesOnce() {
        assertEquals("cancel", answer(show(0), 0));
        assertEquals("cancel", answer(show(1), BUTTON_NEGATIVE));
        assertEquals("cancel", answer(show(1), 0));
        assertEquals("cancel", answer(show(2), BUTTON_NEGATIVE));
        assertEquals("cancel", answer(show(2), 0));
    }

    /** Opens the page's file input for a type; returns the intent the picker was started with. */
    Intent choose(String type) {
        // onShowFileChooser must return true to take ownership of the callback. The accept types
        // include an empty entry next to the real one.
        assertTrue(client.onShowFileChooser(view, picked::add, new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(type); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {type, ""}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        }));
        // Returns null when nothing was started, which is the case when no activity can handle the
        // intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The outcome sent to the page, "status/picker/error"; the script's answer (if given) ends the wait. */
    String diagnostic(boolean answer) throws Exception {
        String js = shadowOf(view).getLastEvaluatedJavascript();
        // The script passes a JSON string literal as its first argument. Starting at the opening
        // quote lets JSONTokener read that literal, whose text is the message JSON, and the result
        // is parsed a second time.
        JSONObject sent = new JSONObject((String) new JSONTokener(js.substring(js.indexOf("(\"") + 1)).nextValue());
        assertEquals("FILE_PICKER_DIAGNOSTIC", sent.getString("type"));
        JSONObject p = sent.getJSONObject("payload");
        // Replying "null" ends the client's wait for the page. Without a reply, the callback is
        // only released by the fallback timer.
        if (answer) shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        return p.getString("status") + "/" + p.getString("picker") + "/" + p.getString("error");
    }

    @Test
    public void filePickerHandsTheChosenFilesToThePage() throws Exception {
        Intent started = choose("image/*");
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        Intent chosen = new Intent().setData(Uri.parse("content://media/1"));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, chosen);
        // After RESULT_OK, the files are still held back until the page has answered the
        // diagnostic message.
        assertTrue(picked.isEmpty());
        // The error field is empty on success, so the value ends with a trailing slash.
        assertEquals("selected/image/*/", diagnostic(true));
        // A second answer from the picker, and the one-second fallback, change nothing.
        client.activityResultListener.onActivityResult(new ActivityResult(Activity.RESULT_OK, chosen));
        // Two seconds covers the one-second fallback, and the picked.size check below shows that
        // neither the repeat result nor the timer delivers again.
        idle(2);
        assertEquals(1, picked.size());
        assertArrayEquals(new Uri[] {chosen.getData()}, picked.get(0));
    }

    @Test
    public void pickerRoutingAndOutcomes() throws Exception {
        Intent started = choose("video/*");
        // A video type is routed to ACTION_OPEN_DOCUMENT, while the image type above keeps
        // ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.getAction());
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled/video/*/", diagnostic(true));
        // A cancelled pick passes null to the page's callback.
        assertNull(picked.get(0));
        // No app handles the intent: "failed", and the input is released by the fallback.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(choose("image/*"));
        assertTrue(diagnostic(false).startsWith("failed/image/*/"));
        // No reply is given to the diagnostic, so after one second the fallback releases the input
        // with null.
        idle(1);
        assertEquals(2, picked.size());
        assertNull(picked.get(1));
    }

    void ask(String... resources) {
        client.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://page"); }
            public String[] getResources() { return resources; }
            public void grant(String[] granted) { settled.add(String.join(",", granted)); }
            public void deny() { settled.add("deny"); }
        });
    }

    void userAnswers(int camera, int microphone) {
        // The client asks for CAMERA and RECORD_AUDIO in this order, and the test answers with the
        // request code it recorded.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {camera, microphone});
    }

    @Test
    public void pagePermissionRequests() {
        ask(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);
        // With the camera granted and the microphone denied, the whole request is denied rather
        // than partly granted, which gives the "deny" entry.
        userAnswers(PERMISSION_GRANTED, PERMISSION_DENIED);
        ask(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);
        userAnswers(PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertEquals(List.of("deny", RESOURCE_VIDEO_CAPTURE + "," + RESOURCE_AUDIO_CAPTURE), settled);
        // Already held: granted at once, nothing asked.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Only the camera is held, which is enough for a video-only request to be granted
        // synchronously.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ask(RESOURCE_VIDEO_CAPTURE);
        assertEquals(RESOURCE_VIDEO_CAPTURE, settled.get(2));
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }
}
