/*
 * Checks that every requested permission is granted.
 */
package com.zalrozo.client;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class PermissionHelper {

    public static boolean hasAllPermissions(Context activity, String[] permissions) {
        // An empty array grants nothing to check and returns true, and the loop stops at the first
        // permission not granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
