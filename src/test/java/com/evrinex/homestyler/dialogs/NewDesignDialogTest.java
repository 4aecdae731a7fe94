/*
 * Drives Home's new-design button and checks which dialog appears and which activity each choice
 * starts. open clicks the button and returns the dialog shown. started takes the next
 * start-for-result from the activity's shadow and checks its request code and, when a class is
 * given, its target. Each started call consumes one queued start, so every click must be followed
 * by its own check in the same order. The test clears the camera features, clears the static
 * arSupported flag for the plain dialog, and returns a written PNG as the picker's result.
 */
package com.evrinex.homestyler.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.evrinex.homestyler.AnalyzeActivity;
import com.evrinex.homestyler.AppTestRunner;
import com.evrinex.homestyler.CameraActivity;
import com.evrinex.homestyler.DesignsStreamActivity;
import com.evrinex.homestyler.HomeActivity;
import com.evrinex.homestyler.HomeStylerApplication;
import com.evrinex.homestyler.Host;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.ar.ARActivity;
import com.evrinex.homestyler.util.AppCache;

/** The new-design choices from Home (camera, device photo, empty rooms, AR). */
@RunWith(AppTestRunner.class)
public class NewDesignDialogTest {

    /**
     * Returns the most recently shown dialog as Robolectric records it, which is the one this
     * click opened if the click showed any.
     */
    static Dialog open(HomeActivity home) {
        home.findViewById(R.id.btnHomeNewDesign).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * getNextStartedActivityForResult removes the start from the shadow's queue, so successive
     * calls see successive starts; a null target skips the class check, as for the chooser below.
     */
    static ShadowActivity.IntentForResult started(Activity a, Class<?> target, int request) {
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(next);
        assertEquals(request, next.requestCode);
        if (target != null) assertEquals(target.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    @Test
    public void newDesignChoicesStartCameraArEmptyRoomsAndAnalyzeAPickedPhoto() throws Exception {
        Host host = Host.startApp();
        HomeActivity home = (HomeActivity) host.top();

        // without a camera the dialog stays and says so
        PackageManager pm = home.getPackageManager();
        // Both flags are cleared here, and re-enabling only FEATURE_CAMERA_ANY further down is
        // enough for the camera choice to start.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        Dialog dialog = open(home);
        // With arSupported left true, Home shows the AR variant of the dialog.
        assertTrue(dialog instanceof NewDesignArDialog);
        dialog.findViewById(R.id.newDesignCameraBtn).performClick();
        assertEquals(home.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
        // A missing camera only raises the toast and leaves the dialog open for another choice.
        assertTrue(dialog.isShowing());
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        dialog.findViewById(R.id.newDesignCameraBtn).performClick();
        started(home, CameraActivity.class, 77);
        // Once the camera starts with request code 77, the dialog is dismissed, so each later
        // choice opens the dialog again.
        assertFalse(dialog.isShowing());
        open(home).findViewById(R.id.ar).performClick();
        started(home, ARActivity.class, 77);
        open(home).findViewById(R.id.emptyRoomsBtn).performClick();
        // Empty rooms uses request code 0, and its intent carries the string "4" under
        // "itemsType".
        assertEquals("4", started(home, DesignsStreamActivity.class, 0).intent.getStringExtra("itemsType"));

        // a device without AR: the plain dialog; a photo picked from the device goes to Analyze
        HomeStylerApplication.arSupported = false;
        // The finally block restores the static flag even if an assertion fails, so later tests
        // still see AR supported.
        try {
            Dialog plain = open(home);
            assertTrue(plain instanceof NewDesignDialog);
            plain.findViewById(R.id.newDesignDeviceBtn).performClick();
        } finally {
            HomeStylerApplication.arSupported = true;
        }
        // The device-photo choice starts a chooser with request code 55, and the chooser's
        // EXTRA_INTENT holds an ACTION_OPEN_DOCUMENT intent.
        ShadowActivity.IntentForResult chooser = started(home, null, 55);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // A 400x300 PNG is written to the cache directory, so the returned file URI points at an
        // image that can really be decoded.
        File photo = new File(home.getCacheDir(), "room.png");
        Bitmap room = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        room.eraseColor(0xFFB0A090);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            room.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This delivers RESULT_OK with the file URI as data, the way a document picker answers the
        // chooser.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The Analyze start may come later, so this polls for up to 10000 ms; peek leaves the
        // start queued for started to take.
        Host.await(() -> shadowOf(home).peekNextStartedActivityForResult() != null, 10000);
        Intent analyze = started(home, AnalyzeActivity.class, 0).intent;
        assertEquals("gallery", analyze.getStringExtra("source"));
        // A width of 400 matches the written PNG, showing that the picked image was decoded into
        // AppCache at full width.
        assertEquals(400, AppCache.getSnapshotBitmap().getWidth());
    }
}
