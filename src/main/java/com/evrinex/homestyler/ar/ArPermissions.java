/*
 * Checks and requests the two external-storage permissions for an activity, then reads a single
 * grant back out of the arrays the platform returns. requestStoragePermissions uses request code
 * 2, so the result callback must match that code before calling isPermissionGranted.
 */
package com.evrinex.homestyler.ar;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class ArPermissions {

  public static boolean hasStoragePermissions(Activity activity) {
      return (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
  }

  public static void requestStoragePermissions(Activity activity) {
     ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
  }

    /**
     * Only the first matching entry is read, and a permission absent from the array counts as not
     * granted.
     */
    public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        for (int i = 0; i < permissions.length; i++) {
            if (permission.equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }
}
