/*
 * Wraps the AndroidX compat helpers for runtime permissions: the check works over a whole array,
 * the request hands it to an activity, and the rationale query covers one permission.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks and requests.
 */
class PermissionManager {

    /**
     * True only when every permission is granted.
     */
    boolean hasPermissions(Context context, String[] permissions) {
        // An empty array skips the loop and counts as all granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                // The first refused permission ends the check; later ones are not looked at.
                return false;
            }
        }
        return true;
    }

    /**
     * The answer reaches the activity's onRequestPermissionsResult with requestCode.
     */
    void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Mirrors shouldShowRequestPermissionRationale, which is true after the user has refused the
     * permission without asking not to be asked again.
     */
    boolean isExplanationNeeded(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
