/*
 * Builds log tags: no scopes gives "Tauri", and scopes "a" and "b" give "Tauri/a/b".
 */
package com.zalrozo.client;

import android.text.TextUtils;

public final class Logger {

    public static final class Companion {

        public static String buildTag(String... scopes) {
            if (scopes.length == 0) {
                return "Tauri";
            }
            return "Tauri/" + TextUtils.join("/", scopes);
        }
    }
}
