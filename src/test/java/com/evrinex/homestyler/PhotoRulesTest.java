/*
 * Robolectric tests that drive the photo screens (camera, box analysis, real scale, paint and
 * clean-room) through the error paths and rules the photo jobs rely on. Each test starts the app
 * with Host, seeds AppCache, starts a screen for a result from the top activity, waits for it with
 * awaitScreen, then clicks or touches and checks results, toasts, dialogs and AppCache. Helpers
 * are shared with PhotoJobsTest through static imports. Work that finishes later (uploads,
 * downloads, GL frames) is polled with Host.await.
 */
package com.evrinex.homestyler;

import static com.evrinex.homestyler.PhotoJobsTest.cameraDevice;
import static com.evrinex.homestyler.PhotoJobsTest.centreX;
import static com.evrinex.homestyler.PhotoJobsTest.field;
import static com.evrinex.homestyler.PhotoJobsTest.find;
import static com.evrinex.homestyler.PhotoJobsTest.fingers;
import static com.evrinex.homestyler.PhotoJobsTest.jpeg;
import static com.evrinex.homestyler.PhotoJobsTest.stroke;
import static com.evrinex.homestyler.PhotoJobsTest.tap;
import static com.evrinex.homestyler.PhotoJobsTest.toolRoom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import com.evrinex.homestyler.controls.ScribbleView;
import com.evrinex.homestyler.controls.colorPicker.TwoWayAdapterView;
import com.evrinex.homestyler.room3d.Room3DRenderer;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.CachedBitmap;
import com.threed.jpct.SimpleVector;

import stubserver.StubServer;

/** The rules and error paths the photo jobs rest on. */
@RunWith(AppTestRunner.class)
public class PhotoRulesTest {

    @Test
    public void cameraWithGyroscopeKeepsTheShotsOrientationAndFieldOfView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        // The gyroscope is added to the shadow sensor manager before the app or camera screen
        // starts, so it is already present when that screen first runs.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        Host host = Host.startApp();
        host.top().startActivityForResult(new Intent(host.top(), CameraActivity.class), 77);
        CameraActivity camera = host.awaitScreen(CameraActivity.class, 5000);
        cameraDevice(camera, jpeg(800, 600));
        // the device's camera: 45 degrees high, no zoom
        Camera device = (Camera) field(camera, "camera");
        Camera.Parameters parameters = device.getParameters();
        // The angle is set on the device's parameters before the capture click, so the shot taken
        // afterwards carries it.
        parameters.set("vertical-view-angle", "45");
        device.setParameters(parameters);
        camera.findViewById(R.id.btnCapture).performClick();

        AnalyzeActivity analyze = host.awaitScreen(AnalyzeActivity.class, 5000);
        assertEquals("camera", analyze.getIntent().getStringExtra("from"));
        assertNotNull(AppCache.getAnchorPoint());
        // The field of view is kept in radians: 45 degrees is π/4 ≈ 0.785398, checked to within
        // 1e-5.
        assertEquals(Math.toRadians(45), AppCache.cameraFovY, 1e-5);
    }

    @Test
    public void deniedCameraPermissionExplainsAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        Host host = Host.startApp();
        // The denial is set after startup but before the camera screen opens, so that screen's own
        // permission request is the one that is refused.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        host.top().startActivityForResult(new Intent(host.top(), CameraActivity.class), 77);
        CameraActivity camera = host.awaitScreen(CameraActivity.class, 5000);
        // The first permission the screen asked for must be the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
        // the user says no in the system's permission dialog
        camera.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.camera_permission_deny_reminder),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // the reminder stays up for its buttons; answering it closes the screen
        assertFalse(camera.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Finishing is polled rather than asserted at once, allowing it to happen after the click
        // returns.
        assertTrue(Host.await(camera::isFinishing, 5000));
    }

    @Test
    public void photoThatCannotReachTheServerShowsNoConnection() {
        Host host = Host.startApp();
        // State is reset before the 320×470 snapshot is stored, so no box left by an earlier test
        // can show up.
        AppCache.resetState();
        AppCache.setSnapshot(new CachedBitmap(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        // With the stub server down, the upload in the analysis screen cannot connect.
        StubServer.stop();
        // The finally block restarts the server even when an assertion fails, so later tests still
        // have it.
        try {
            host.top().startActivityForResult(new Intent(host.top(), AnalyzeActivity.class).putExtra("from", "gallery"), 0);
            AnalyzeActivity analyze = host.awaitScreen(AnalyzeActivity.class, 5000);
            String noConnection = analyze.getString(R.string.noconn);
            assertTrue(Host.await(() -> noConnection.equals(ShadowToast.getTextOfLatestToast()), 20000));
            // Done stays disabled because no box ever arrived.
            assertFalse(analyze.findViewById(R.id.btnDone).isEnabled());
            analyze.findViewById(R.id.btnCancel).performClick();
            assertTrue(analyze.isFinishing());
            // Cancelling after the failure leaves no room bounds in AppCache.
            assertEquals(null, AppCache.getRoomBounds());
        } finally {
            StubServer.start();
        }
    }

    /** One touch event to the activity, then a GL frame, which raises the gesture events. */
    static void frame(AnalyzeActivity analyze, int action, float... xy) {
        fingers(analyze, action, xy);
        // The touch goes in first and the frame second, because the gesture events are raised only
        // by the frame.
        Host.drawFrames(analyze);
    }

    @Test
    public void fingersOnThePhotoDragTheWallUnderThemAndTurnTheBox() {
        Host host = Host.startApp();
        Bitmap photo = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        AppCache.resetState();
        AppCache.setSnapshot(new CachedBitmap(photo));
        // a photo picked on the device, as the gallery result starts the box screen
        host.top().startActivityForResult(new Intent(host.top(), AnalyzeActivity.class).putExtra("from", "g")
                .putExtra("source", "gallery"), 0);
        AnalyzeActivity analyze = host.awaitScreen(AnalyzeActivity.class, 5000);
        View done = analyze.findViewById(R.id.btnDone);
        // Done becoming enabled, within 20 s, marks the end of the analysis.
        assertTrue(Host.await(done::isEnabled, 20000));
        // One frame is drawn before any touch, so the gestures begin on a drawn box.
        Host.drawFrames(analyze);
        // a finger on the back wall, just above the floor between the back corners, pulls it nearer
        float x = (centreX(analyze.rotateButtons[0]) + centreX(analyze.rotateButtons[1])) / 2;
        // 20 px above the top margin of the first rotate button, that is, just above the floor
        // line.
        float y = ((FrameLayout.LayoutParams) analyze.rotateButtons[0].getLayoutParams()).topMargin - 20;
        frame(analyze, MotionEvent.ACTION_DOWN, x, y);
        // Four moves of 10 px each pull the finger down to y + 40, where it is lifted.
        for (int i = 1; i <= 4; i++) frame(analyze, MotionEvent.ACTION_MOVE, x, y + 10 * i);
        frame(analyze, MotionEvent.ACTION_UP, x, y + 40);
        // two fingers turning a quarter circle turn the box with them
        int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The fingers start side by side at (x − 50, 300) and (x + 50, 300), then move to one
        // above the other at (x, 250) and (x, 350): a quarter turn.
        frame(analyze, MotionEvent.ACTION_DOWN, x - 50, 300);
        frame(analyze, MotionEvent.ACTION_POINTER_DOWN | (1 << second), x - 50, 300, x + 50, 300);
        frame(analyze, MotionEvent.ACTION_MOVE, x, 250, x, 350);
        frame(analyze, MotionEvent.ACTION_POINTER_UP | (1 << second), x, 250, x, 350);
        frame(analyze, MotionEvent.ACTION_UP, x, 250);
        done.performClick();
        host.awaitScreen(RealScaleActivity.class, 5000);
        SimpleVector[] box = AppCache.getRoomBounds();
        // Corners 0 and 1 span the back wall (width); corners 0 and 3 span the side (depth).
        float width = box[0].distance(box[1]), depth = box[0].distance(box[3]);
        // the analysis gave 4 m by 3 m, 10 units being the camera's 1.5 m: the back wall came nearer
        assertEquals(4 / 1.5f * 10, width, 0.2f);
        // The untouched depth would be 20 units, so it must now be under 19 (95%).
        assertTrue(depth < 3 / 1.5f * 10 * 0.95f);
        SimpleVector back = box[1].calcSub(box[0]);
        // After the quarter turn the back edge lies along z, giving an angle of ±π/2. The absolute
        // value accepts either sign.
        assertEquals(Math.PI / 2, Math.abs(Math.atan2(back.z, back.x)), 0.02);
    }

    @Test
    public void boxFromTheToolGoesBackWithTheNewScaleAsResult12() {
        Host host = Host.startApp();
        toolRoom();
        // The zoom level set here is the value expected later in renderScale.
        AppCache.setZoomLevel(2f);
        Activity tool = host.top(); // in the tool's place
        tool.startActivityForResult(new Intent(tool, AnalyzeActivity.class).putExtra("from", "tool"), 0);
        AnalyzeActivity analyze = host.awaitScreen(AnalyzeActivity.class, 5000);
        // the tool's box is shown at once, nothing is uploaded
        View done = analyze.findViewById(R.id.btnDone);
        // Checked without waiting, because the tool's box needs no upload.
        assertTrue(done.isEnabled());
        done.performClick();
        RealScaleActivity scale = host.awaitScreen(RealScaleActivity.class, 5000);
        assertEquals("tool", scale.getIntent().getStringExtra("from"));
        scale.findViewById(R.id.btnDone).performClick();
        // The same tool activity instance comes back to the top.
        assertSame(tool, host.awaitScreen(tool.getClass(), 5000));
        assertTrue(analyze.isFinishing());
        // The analysis screen returns result code 12 to the tool.
        assertEquals(12, shadowOf(analyze).getResultCode());
        // renderScale now equals the zoom level of 2, exactly.
        assertEquals(2f, AppCache.renderScale, 0f);
    }

    @Test
    public void paintRefusesErasingFirstAndCancelKeepsThePhoto() {
        Host host = Host.startApp();
        Bitmap photo = toolRoom();
        // The colour extra is opaque ARGB 0xff3366cc. The request code is 2.
        host.top().startActivityForResult(new Intent(host.top(), ScribbleActivity.class).putExtra("color", 0xff3366cc), 2);
        ScribbleActivity paint = host.awaitScreen(ScribbleActivity.class, 5000);
        // Erasing before anything has been painted is refused with a toast.
        paint.findViewById(R.id.btnRemove).performClick();
        assertEquals(paint.getString(R.string.error_when_erase_wall_before_paint), ShadowToast.getTextOfLatestToast());
        paint.findViewById(R.id.btnCancel).performClick();
        assertTrue(paint.isFinishing());
        // Cancel returns result code 222.
        assertEquals(222, shadowOf(paint).getResultCode());
        // The snapshot is the very same Bitmap instance, so cancelling did not replace it.
        assertSame(photo, AppCache.getSnapshotBitmap());
    }

    @Test
    public void floorCoveringIsRenderedOnTheFloorOnly() throws Exception {
        Host host = Host.startApp();
        Bitmap photo = toolRoom();
        int w = photo.getWidth(), h = photo.getHeight();
        // Floor texture URL, tile size, list position and name are passed as extras.
        Intent intent = new Intent(host.top(), ScribbleActivity.class)
                .putExtra("floor", "https://files.example/img/texture/flooring/floorcraft/walnut.jpg")
                .putExtra("tile_size", 40).putExtra("position", 1).putExtra("name", "Walnut");
        host.top().startActivityForResult(intent, 2);
        ScribbleActivity paint = host.awaitScreen(ScribbleActivity.class, 5000);
        Room3DRenderer renderer = (Room3DRenderer) field(paint, "renderer");
        // the GL frame after the texture's download renders the floor for the paint session
        assertTrue(Host.await(() -> {
            Host.drawFrames(paint);
            return field(renderer, "wallpaper") != null && !renderer.screenshotMode;
        }, 20000));
        // The focus callback is called directly before the working bitmap is read.
        paint.onWindowFocusChanged(true);
        Bitmap shown = (Bitmap) field(paint, "workingBitmap");
        // a stroke down the middle: the floor's back edge is 10/45 of the way to the bottom
        stroke(find(paint.getWindow().getDecorView(), ScribbleView.class), w / 2f, h / 2f + 10, w / 2f, h - 10);
        // tan 25° ≈ 0.4663 and 10/45 ≈ 0.2222, so the ratio ≈ 0.4766 and the edge lies near 1.4766
        // × h/2, about 74% of the height.
        int edge = Math.round(h / 2f * (1 + (10f / 45) / (float) Math.tan(Math.toRadians(25))));
        // The stroke is applied over time, so the change near the bottom is polled for up to 10 s.
        assertTrue(Host.await(() -> shown.getPixel(w / 2, h - 20) != photo.getPixel(w / 2, h - 20), 10000));
        // 10 px above the edge is wall, which must match the photo.
        assertEquals(photo.getPixel(w / 2, edge - 10), shown.getPixel(w / 2, edge - 10));
        // 10 px below the edge is floor, which must differ from the photo.
        assertTrue(shown.getPixel(w / 2, edge + 10) != photo.getPixel(w / 2, edge + 10));

        // another covering from the picker's flooring list takes its place
        paint.findViewById(R.id.btnDisplay).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        TwoWayAdapterView<?> floors = picker.findViewById(R.id.gridViewFloor);
        // The flooring list is filled later. Three entries are awaited.
        assertTrue(Host.await(() -> floors.getChildCount() == 3, 10000));
        View greyTile = floors.getChildAt(2); // Grey Tile, #a0a0a0
        while (picker.isShowing()) tap(floors, greyTile.getLeft() + 5, greyTile.getTop() + 5);
        assertTrue(Host.await(() -> {
            Host.drawFrames(paint);
            // The floor pixel must become exactly the grey tile's colour, #a0a0a0.
            return shown.getPixel(w / 2, h - 20) == Color.rgb(0xa0, 0xa0, 0xa0);
        }, 20000));
    }

    @Test
    public void cleanRoomOffersNo3DWithoutTheScenesCameraAndCancelKeepsThePhoto() {
        Host host = Host.startApp();
        Bitmap photo = toolRoom();
        AppCache.setOnlineMode(true);
        // A camera angle of 0 is the case with no 3D toggles on offer.
        AppCache.setCameraAngle(0); // a scene without a camera angle
        host.top().startActivityForResult(new Intent(host.top(), ConcealActivity.class), 19);
        ConcealActivity conceal = host.awaitScreen(ConcealActivity.class, 5000);
        // When online, the toggles are hidden but still take their space (INVISIBLE).
        assertEquals(View.INVISIBLE, conceal.findViewById(R.id.togglesLayout).getVisibility());
        conceal.findViewById(R.id.btnCancel).performClick();
        assertTrue(conceal.isFinishing());
        // Cancel returns RESULT_CANCELED and leaves the snapshot in place.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(conceal).getResultCode());
        assertSame(photo, AppCache.getSnapshotBitmap());

        // When offline, the same screen removes the toggles from the layout (GONE).
        AppCache.setOnlineMode(false);
        host.top().startActivityForResult(new Intent(host.top(), ConcealActivity.class), 19);
        conceal = host.awaitScreen(ConcealActivity.class, 5000);
        assertEquals(View.GONE, conceal.findViewById(R.id.togglesLayout).getVisibility());
    }
}
