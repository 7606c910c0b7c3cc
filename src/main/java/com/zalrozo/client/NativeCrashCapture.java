/*
 * Stores a single pending crash marker as JSON in app-private shared preferences so it can be read
 * later. recordPendingCrash builds the marker and writes it synchronously, and any failure while
 * building or saving it is rethrown to the caller unchanged.
 */
package com.zalrozo.client;

import kotlin.text.StringsKt;

import android.content.Context;

import org.json.JSONObject;

final class NativeCrashCapture {

    public static boolean javaHandlerInstalled;

    public static final NativeCrashCapture INSTANCE = new NativeCrashCapture();

    public NativeCrashCapture() {
    }

    public static void recordPendingCrash(
            Context context,
            String kind,
            String source,
            long occurredAtMs,
            String detail
    ) {
        try {
            JSONObject marker = new JSONObject()
                    .put("kind", kind)
                    .put("source", source)
                    .put("platform", "android")
                    .put("occurredAtMs", Math.max(occurredAtMs, 1L));
            // Detail is added only when it is non-null and not blank;
            // otherwise the key is left out of the marker.
            if (detail != null && !StringsKt.isBlank(detail)) {
                marker.put("detail", detail);
            }
            // commit writes synchronously and replaces any earlier marker under the same key, so
            // only the latest crash stays pending.
            context.getSharedPreferences(
                    "zalleria_native_diagnostics",
                    Context.MODE_PRIVATE
            ).edit().putString("pending_marker", marker.toString()).commit();
        } catch (Throwable error) {
            // Checked failures such as JSONException pass through unwrapped; the outer throw only
            // gives the method a terminating statement.
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
