package com.evrinex.homestyler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.evrinex.homestyler.controls.IconAndTextViewExtended;
import com.evrinex.homestyler.room3d.AnalyzeSceneRenderer;
import com.threed.jpct.SimpleVector;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import com.evrinex.homestyler.util.AppCache;

/** The photo jobs: camera capture to the tool, paint, clean room. */
@RunWith(AppTestRunner.class)
public class PhotoJobsTest {

    static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.setPixel(x, y, Color.rgb(x * 255 / w, y * 255 / h, 120));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The device's camera: the surface appears, and a shot delivers a real JPEG to the app's callback. */
    static void cameraDevice(CameraActivity activity, byte[] shot) {
        Camera.PictureCallback app = activity.jpegCallback;
        activity.jpegCallback = (data, camera) -> app.onPictureTaken(shot, camera);
        SurfaceView preview = activity.findViewById(R.id.preview);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, 0, 640, 480);
        }
    }

    static void touch(View view, int action, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger put on the view, moved by (dx, dy) in steps and lifted. */
    static void drag(View view, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        for (int i = 1; i <= 4; i++) touch(view, MotionEvent.ACTION_MOVE, 10 + dx * i / 4, 10 + dy * i / 4);
        touch(view, MotionEvent.ACTION_UP, 10 + dx, 10 + dy);
    }

    static float centreX(View view) {
        return ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin + view.getLayoutParams().width / 2f;
    }

    @Test
    public void cameraShotIsAnalysedScaledAndOpensTheTool() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Host host = Host.startApp();
        host.top().findViewById(R.id.btnHomeNewDesign).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.newDesignCameraBtn).performClick();
        CameraActivity camera = host.awaitScreen(CameraActivity.class, 5000);
        cameraDevice(camera, jpeg(800, 600));
        camera.findViewById(R.id.btnCapture).performClick();

        // the photo is uploaded and analysed; the box stands on the floor the analysis found
        AnalyzeActivity analyze = host.awaitScreen(AnalyzeActivity.class, 5000);
        View done = analyze.findViewById(R.id.btnDone);
        assertTrue(Host.await(done::isEnabled, 20000));
        assertNull(ShadowToast.getLatestToast());
        // the server holds the photo under the URL it answered
        try (InputStream in = new URL(AppCache.getSnapshot().getTagValue()).openStream()) {
            assertEquals(AppCache.getSnapshotBitmap().getWidth(), BitmapFactory.decodeStream(in).getWidth());
        }
        Host.screenshot(analyze, new File("target/screens/t4-analyze.png"));
        done.performClick();
        RealScaleActivity scale = host.awaitScreen(RealScaleActivity.class, 5000);
        SimpleVector[] box = AppCache.getRoomBounds();
        float width = box[0].distance(box[1]), depth = box[0].distance(box[3]);
        double turn = Math.atan2(box[1].z - box[0].z, box[1].x - box[0].x);
        assertEquals(4 / 3f, width / depth, 0.01f); // the server's floor: 4 m wide, 3 m deep
        assertEquals(0f, box[1].calcSub(box[0]).calcDot(box[3].calcSub(box[0])), 0.01f * width * depth);

        // back to the box: one arrow widens it to the right, a rotate button turns it
        scale.findViewById(R.id.btnCancel).performClick();
        assertSame(analyze, host.awaitScreen(AnalyzeActivity.class, 5000));
        Host.drawFrames(analyze);
        float left = centreX(analyze.rotateButtons[0]), right = centreX(analyze.rotateButtons[1]);
        drag(analyze.arrowViews.get(2), 40, 0);
        Host.await(() -> false, 100);
        assertEquals(left, centreX(analyze.rotateButtons[0]), 1f);
        assertTrue(centreX(analyze.rotateButtons[1]) > right + 10);
        drag(analyze.rotateButtons[0], -30, 0);
        done.performClick();
        scale = host.awaitScreen(RealScaleActivity.class, 5000);
        box = AppCache.getRoomBounds();
        assertTrue(box[0].distance(box[1]) > width * 1.05f);
        assertEquals(depth, box[0].distance(box[3]), 0.01f * depth);
        SimpleVector back = box[1].calcSub(box[0]);
        assertEquals(4 * 0.02, Math.abs(Math.atan2(back.z, back.x) - turn), 0.005); // 4 moves of 0.02
        Host.screenshot(scale, new File("target/screens/t4-realscale.png"));

        // the wheel sets the room's height in metres
        scale.findViewById(R.id.btnCm).performClick();
        WheelView metres = scale.findViewById(R.id.m);
        int before = metres.getCurrentItem();
        drag(metres, 0, -3.5f * metres.getHeight() / 5);
        assertEquals(before + 3, metres.getCurrentItem());
        WheelView centimetres = scale.findViewById(R.id.cm);
        String shown = metres.getCurrentItem() + "." + String.format("%02d", centimetres.getCurrentItem()) + " ";
        IconAndTextViewExtended ruler = scale.findViewById(R.id.real_scale_runner_btn);
        assertTrue(ruler.text2.getText().toString().startsWith(shown));
        double length = metres.getCurrentItem() + centimetres.getCurrentItem() / 100.0;
        AnalyzeSceneRenderer renderer = AppCache.sceneRenderer;
        double zoom = length / (renderer.lowerAnchor.distance(renderer.upperAnchor) * 0.15);
        scale.findViewById(R.id.btnDone).performClick();
        ToolActivity tool = host.awaitScreen(ToolActivity.class, 10000);
        assertNotNull(tool);
        assertEquals("gallery", tool.getIntent().getStringExtra("source"));
        assertEquals(zoom, AppCache.getZoomLevel(), 1e-4);
        assertTrue(analyze.isFinishing());
    }
}
