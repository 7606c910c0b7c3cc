/*
 * Answers the page's JavaScript alerts, confirms and prompts with native dialogs. It serves file
 * inputs through a system picker and maps camera and microphone requests onto runtime permissions.
 * Picker and permission results come back through two launchers registered in the constructor. The
 * activityResultListener and permissionListener fields are set just before each launch, and each
 * field holds one pending request, so a newer request replaces an older one. emitPickerDiagnostic
 * sends a picker status to the page's bridge and then runs a completion action exactly once.
 */
package com.zalrozo.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

public class RustWebChromeClient extends WebChromeClient {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * This is a plain static counter with no locking, so ids rise across every instance in the
     * process, and pre-incrementing makes the first picker's id 1.
     */
    private static long lastRequestId;

    public interface ActivityResultListener {
        void onActivityResult(ActivityResult result);
    }

    public interface PermissionListener {
        void onPermissionResult(boolean granted);
    }

    public final ComponentActivity activity;
    public final ActivityResultLauncher<Intent> activityLauncher;
    public final ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * onShowFileChooser overwrites this on every call, so a second picker opened before the first
     * returns takes its place.
     */
    public ActivityResultListener activityResultListener;
    /**
     * onPermissionRequest overwrites this each time it has to prompt, so only the latest pending
     * request is answered.
     */
    public PermissionListener permissionListener;

    public RustWebChromeClient(ComponentActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        // Must run before the activity is started, so this is built in onCreate.
        this.activityLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ChromeActivityCallback(this, 0));
        // Both launchers use one callback class, told apart by its second argument: 0 for activity
        // results and 1 for permissions.
        this.permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), new ChromeActivityCallback(this, 1));
    }

    @Override // android.webkit.WebChromeClient
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The same JsResult goes to the OK listener and the cancel listener, so pressing OK or
        // backing out both settle it. The page's script waits until one of them does.
        new AlertDialog.Builder(this.activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 0))
                .setOnCancelListener(new JsDialogCancelListener(result, 0))
                .show();
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Both buttons and the cancel path are wired, so the result is settled however the dialog
        // closes. OK and Cancel get different kinds, 2 and 1.
        new AlertDialog.Builder(this.activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 2))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 1))
                .setOnCancelListener(new JsDialogCancelListener(result, 1))
                .show();
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // PromptConfirmListener receives the EditText itself rather than its text, so on OK it can
        // read whatever the user typed up to that moment.
        EditText input = new EditText(this.activity);
        input.setText(defaultValue);
        new AlertDialog.Builder(this.activity)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new PromptConfirmListener(input, result))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 3))
                .setOnCancelListener(new JsDialogCancelListener(result, 2))
                .show();
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(filePathCallback, "filePathCallback");
        Intrinsics.checkNotNullParameter(params, "params");
        // handled and error are Ref cells shared with FileChooserCallback, so an error set in the
        // catch below is visible to the callback through the same cell.
        Ref.BooleanRef handled = new Ref.BooleanRef();
        Ref.ObjectRef<String> error = new Ref.ObjectRef<>();
        // The id is taken before anything can fail, so even a picker whose launch throws uses up
        // an id.
        long requestId = ++lastRequestId;
        // Blank accept types are skipped, so a picker with none is named "".
        StringBuilder name = new StringBuilder();
        String[] acceptTypes = params.getAcceptTypes();
        if (acceptTypes != null) {
            for (String type : acceptTypes) {
                if (type == null || type.isEmpty()) {
                    continue;
                }
                if (name.length() > 0) {
                    name.append(',');
                }
                name.append(type);
            }
        }
        // The page's filePathCallback is reached only through this wrapper, which also gets the
        // picker name and request id.
        FileChooserCallback callback = new FileChooserCallback(handled, error, this, webView, name.toString(), requestId, filePathCallback);
        // Read as FileChooserParams.parseResult does (the chosen URI on RESULT_OK, else none); that
        // call needs the WebView provider, which the Robolectric host does not have.
        this.activityResultListener = result -> {
            Intent data = result.getData();
            // A picked URI becomes a one-element array. RESULT_CANCELED, or RESULT_OK with no
            // Intent or no data URI, becomes null.
            Uri uri = result.getResultCode() == Activity.RESULT_OK && data != null ? data.getData() : null;
            callback.onReceiveValue(uri != null ? new Uri[] {uri} : null);
        };
        try {
            this.activityLauncher.launch(params.createIntent());
        } catch (Exception e) {
            // e.g. no app handles the intent: report "failed" and release the page's input.
            String message = e.getMessage();
            // Falls back to the exception's class name when there is no message, so error is set
            // on this path. The callback then gets null, which the page sees as no files chosen.
            error.element = message != null ? message : e.getClass().getName();
            callback.onReceiveValue(null);
        }
        // Returns true on both paths, because in each case the callback is answered here and not
        // by WebView's default handling.
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public void onPermissionRequest(PermissionRequest request) {
        Intrinsics.checkNotNullParameter(request, "request");
        List<String> permissions = new ArrayList<>();
        List<String> resources = new ArrayList<>();
        // Video maps to CAMERA and audio to RECORD_AUDIO, kept in parallel lists. A request for
        // video plus some other resource therefore asks only for CAMERA and grants only video.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.CAMERA);
                resources.add(resource);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
                resources.add(resource);
            }
        }
        // A request that names only unmapped resources is denied at once, without showing any
        // permission prompt.
        if (permissions.isEmpty()) {
            request.deny();
            return;
        }
        String[] perms = permissions.toArray(new String[0]);
        // Only the mapped resources are granted; any others in the request are left out.
        String[] granted = resources.toArray(new String[0]);
        // When hasAllPermissions answers true, the grant happens at once and neither the launcher
        // nor the listener is touched.
        if (PermissionHelper.hasAllPermissions(this.activity, perms)) {
            request.grant(granted);
            return;
        }
        // The listener sees a single boolean, so it grants all of the mapped resources or denies
        // the whole request.
        this.permissionListener = isGranted -> {
            if (isGranted) {
                request.grant(granted);
            } else {
                request.deny();
            }
        };
        this.permissionLauncher.launch(perms);
    }

    /**
     * Tells the page how a file picker ended, then runs onDone once: when the script answers, or
     * after one second if it never does.
     */
    public static void emitPickerDiagnostic(WebView webView, String name, long requestId, String status, String error, Function0 onDone) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(onDone, "onDone");
        // finish guards onDone with its done flag. The script callback, the delayed post and the
        // catch path may all call a(), but onDone runs only on the first call.
        RustWebChromeClient$emitPickerDiagnostic$finish$1 finish = new RustWebChromeClient$emitPickerDiagnostic$finish$1(onDone);
        try {
            // The shape is {type, payload: {picker, requestId, status, error}}. A null status or
            // error makes JSONObject.put drop that key rather than store null.
            String envelope = new JSONObject()
                    .put("type", "FILE_PICKER_DIAGNOSTIC")
                    .put("payload", new JSONObject()
                            .put("picker", name)
                            .put("requestId", requestId)
                            .put("status", status)
                            .put("error", error))
                    .toString();
            // The envelope goes in as a quoted JS string literal, so the receiver gets text to
            // parse, not an object. Without a receiver the script does nothing, but it still
            // completes and triggers finish.
            String script = "(function(){\n"
                    + "  if (window.__NATIVE_BRIDGE_RECEIVE__) {\n"
                    + "    window.__NATIVE_BRIDGE_RECEIVE__(" + JSONObject.quote(envelope) + ");\n"
                    + "  }\n"
                    + "})();";
            webView.evaluateJavascript(script, new ScriptResultCallback(0, finish));
            // The delayed post is not cancelled if the script answers first; by then the done flag
            // turns it into a no-op.
            webView.postDelayed(finish::a, 1000L);
        } catch (Exception e) {
            // A JSON or script error still runs onDone, so the caller's follow-up is not held
            // back.
            finish.a();
        }
    }
}
