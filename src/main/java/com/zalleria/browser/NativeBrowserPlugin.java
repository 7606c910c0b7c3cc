/*
 * A Tauri plugin whose open command accepts only http or https URLs with a non-empty host, then
 * hands the invoke, the raw and parsed URL and an optional labels object to an OpenBrowserTask run
 * on the UI thread. The static helpers build round 48dp toolbar icon buttons, convert dp to
 * pixels, send a URL to an outside browser through a VIEW intent, and sync back and forward
 * buttons and a host label with a WebView's history. The labels JSON supplies user-visible text by
 * key, such as the button descriptions and the "failed" toast.
 */
package com.zalleria.browser;

import app.browser.ActionClickListener;
import app.browser.NavIconDrawable;
import app.browser.OpenBrowserTask;

import kotlin.collections.CollectionsKt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

@TauriPlugin
public final class NativeBrowserPlugin extends Plugin {
    /**
     * Kept so the static helpers can launch intents through it and open can post work to its UI
     * thread.
     */
    public final Activity activity;
    public Dialog dialog;

    public NativeBrowserPlugin(Activity activity) {
        super(activity);
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
    }

    /**
     * Adds the button to container and also returns it so the caller can keep it. If labels is
     * null the description is empty; optString gives "" for a missing key.
     */
    public static final ImageButton createToolbarButton(Context context, int icon, JSONObject labels, boolean darkTheme,
            LinearLayout container, String iconName, String labelKey, Function0 onClick) {
        ImageButton button = new ImageButton(context);
        button.setImageDrawable(new NavIconDrawable(icon, iconName));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String description;
        if (labels != null) {
            description = labels.optString(labelKey);
        } else {
            description = null;
        }
        button.setContentDescription(description == null ? "" : description);
        // Translucent white ripple on the dark theme, translucent black otherwise
        ColorStateList rippleColor = ColorStateList.valueOf(darkTheme ? 0x24FFFFFF : 0x14000000);
        // -1 is opaque white; a mask only lends its shape and opacity, so the ripple is clipped to
        // a circle.
        GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.OVAL);
        mask.setColor(-1);
        button.setBackground(new RippleDrawable(rippleColor, null, mask));
        // 13dp on each side of a 48dp square leaves a 22dp area for the icon.
        button.setPadding(dpToPx(context, 13), dpToPx(context, 13), dpToPx(context, 13), dpToPx(context, 13));
        container.addView(button, new LinearLayout.LayoutParams(dpToPx(context, 48), dpToPx(context, 48)));
        button.setOnClickListener(new ActionClickListener(onClick));
        return button;
    }

    public static final int dpToPx(Context context, int value) {
        // The cast truncates, so 13dp at density 2.75 gives 35.75 and then 35 pixels.
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns true only when startActivity succeeds. Non-web schemes and hostless URLs return
     * false with no toast, while a failed launch shows the "failed" label.
     */
    public static final boolean openInExternalBrowser(NativeBrowserPlugin plugin, Context context, JSONObject labels,
            String url) {
        Uri uri = Uri.parse(url);
        // The match is exact, so the parsed scheme must be lower-case "http" or "https".
        if (CollectionsKt.listOf(new String[]{"http", "https"}).contains(uri.getScheme())) {
            String host = uri.getHost();
            if (host != null && host.length() != 0) {
                try {
                    // BROWSABLE limits matches to activities that declare they can be opened from
                    // a link.
                    plugin.activity.startActivity(new Intent("android.intent.action.VIEW", uri)
                            .addCategory("android.intent.category.BROWSABLE"));
                    return true;
                } catch (Exception e) {
                    Toast.makeText(context, labels != null ? labels.optString("failed") : null, Toast.LENGTH_SHORT)
                            .show();
                    return false;
                }
            }
        }
        return false;
    }

    public static final void updateNavigationState(ImageButton backButton, WebView webView, ImageButton forwardButton,
            TextView hostView, String fallbackUrl) {
        backButton.setEnabled(webView.canGoBack());
        forwardButton.setEnabled(webView.canGoForward());
        // Disabled buttons are dimmed to 30% opacity so their state shows at a glance.
        backButton.setAlpha(backButton.isEnabled() ? 1.0F : 0.3F);
        forwardButton.setAlpha(forwardButton.isEnabled() ? 1.0F : 0.3F);
        String url = webView.getUrl();
        // Shows fallbackUrl's host until the WebView reports a URL. The host can be null for a URL
        // with no authority.
        hostView.setText(Uri.parse(url != null ? url : fallbackUrl).getHost());
    }

    @Command
    public final void open(Invoke invoke) {
        try {
            Intrinsics.checkNotNullParameter(invoke, "invoke");
            JSObject data = new JSObject(invoke.c);
            String url = data.optString("url");
            JSONObject labels = data.optJSONObject("labels");
            Uri parsedUri = Uri.parse(url);
            if (!CollectionsKt.listOf(new String[]{"http", "https"}).contains(parsedUri.getScheme())) {
                invoke.b("Invalid browser URL");
                return;
            }
            String host = parsedUri.getHost();
            if (host == null || host.length() == 0) {
                invoke.b("Invalid browser URL");
                return;
            }
            // runOnUiThread runs the task at once when already on the UI thread, and queues it
            // otherwise.
            this.activity.runOnUiThread(new OpenBrowserTask(this, invoke, url, parsedUri, labels));
        } catch (Throwable th) {
            // Checked exceptions escape unchanged even though the method declares none.
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
