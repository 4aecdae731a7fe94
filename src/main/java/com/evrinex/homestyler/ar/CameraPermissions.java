package com.evrinex.homestyler.ar;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Helper to ask camera permission.
 */
public final class CameraPermissions {
    /**
     * Request code returned with the permission result to the activity.
     */
    private static final int CAMERA_PERMISSION_CODE = 1;

    /**
     * Checks whether the camera permission has been granted.
     */
    public static boolean hasCameraPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the camera permission.
     */
    public static void requestCameraPermission(Activity activity) {
        // The answer arrives asynchronously in the activity's permission result callback.
        ActivityCompat.requestPermissions(
                activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
    }
}
