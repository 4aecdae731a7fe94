package com.evrinex.homestyler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.evrinex.homestyler.controls.IconAndTextViewExtended;
import com.evrinex.homestyler.controls.ScribbleView;
import com.evrinex.homestyler.controls.colorPicker.TwoWayAdapterView;
import com.evrinex.homestyler.room3d.AnalyzeSceneRenderer;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.CachedBitmap;
import com.evrinex.homestyler.util.Scene;
import com.threed.jpct.SimpleVector;

import CyriLia.ConcealSession;
import CyriLia.PaintSession;
import kankan.wheel.widget.WheelView;

/** The photo jobs: camera capture to the tool, paint, clean room. */
@RunWith(AppTestRunner.class)
public class PhotoJobsTest {

    /**
     * This builds a gradient so every image is non-uniform; the red and green channels run 0..254.
     * It is compressed at JPEG quality 90.
     */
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
        // The app's callback is read into a local before the field is replaced. If the lambda read
        // the field itself, it would call itself without end instead of handing the shot on.
        Camera.PictureCallback app = activity.jpegCallback;
        activity.jpegCallback = (data, camera) -> app.onPictureTaken(shot, camera);
        SurfaceView preview = activity.findViewById(R.id.preview);
        SurfaceHolder holder = preview.getHolder();
        // Each callback gets surfaceCreated before surfaceChanged at 640x480, the order a real
        // surface follows.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, 0, 640, 480);
        }
    }

    static void touch(View view, int action, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        // The down time equals the event time. The event is recycled after dispatch, so a view
        // must not keep it.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger put on the view, moved by (dx, dy) in steps and lifted. */
    static void drag(View view, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // The finger moves in quarter steps from (10, 10). For dx = 40, x goes 20, 30, 40, 50 and
        // the finger lifts at 50.
        for (int i = 1; i <= 4; i++) touch(view, MotionEvent.ACTION_MOVE, 10 + dx * i / 4, 10 + dy * i / 4);
        touch(view, MotionEvent.ACTION_UP, 10 + dx, 10 + dy);
    }

    static float centreX(View view) {
        // The view must have FrameLayout layout params and an explicit width. A MATCH_PARENT width
        // (-1) would put the centre half a pixel left of the margin.
        return ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin + view.getLayoutParams().width / 2f;
    }

    @Test
    public void cameraShotIsAnalysedScaledAndOpensTheTool() throws Exception {
        // The angle is cleared here so that the last check can only pass through the analysis.
        AppCache.setCameraAngle(0); // a fresh process: no scene has set it
        Host host = Host.startApp();
        host.top().findViewById(R.id.btnHomeNewDesign).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.newDesignCameraBtn).performClick();
        CameraActivity camera = host.awaitScreen(CameraActivity.class, 5000);
        cameraDevice(camera, jpeg(800, 600));
        Host.screenshot(camera, new File("target/screens/camera.png"));
        camera.findViewById(R.id.btnCapture).performClick();

        // the photo is uploaded and analysed; the box stands on the floor the analysis found
        AnalyzeActivity analyze = host.awaitScreen(AnalyzeActivity.class, 5000);
        View done = analyze.findViewById(R.id.btnDone);
        assertTrue(Host.await(done::isEnabled, 20000));
        // No toast at all may appear while the analysis runs.
        assertNull(ShadowToast.getLatestToast());
        // the server holds the photo under the URL it answered
        try (InputStream in = new URL(AppCache.getSnapshot().getTagValue()).openStream()) {
            assertEquals(AppCache.getSnapshotBitmap().getWidth(), BitmapFactory.decodeStream(in).getWidth());
        }
        Host.screenshot(analyze, new File("target/screens/analyze.png"));
        done.performClick();
        RealScaleActivity scale = host.awaitScreen(RealScaleActivity.class, 5000);
        SimpleVector[] box = AppCache.getRoomBounds();
        float width = box[0].distance(box[1]), depth = box[0].distance(box[3]);
        // This is the heading of the back edge (corner 0 to corner 1) in the floor's x-z plane.
        // The later rotation is measured against it.
        double turn = Math.atan2(box[1].z - box[0].z, box[1].x - box[0].x);
        assertEquals(4 / 3f, width / depth, 0.01f); // the server's floor: 4 m wide, 3 m deep
        // Corners 0-1 and 0-3 must be at right angles. The tolerance scales with width * depth, so
        // it bounds the cosine at 0.01.
        assertEquals(0f, box[1].calcSub(box[0]).calcDot(box[3].calcSub(box[0])), 0.01f * width * depth);

        // back to the box: one arrow widens it to the right, a rotate button turns it
        scale.findViewById(R.id.btnCancel).performClick();
        // Cancel must return to the same analysis screen instance, not a new one.
        assertSame(analyze, host.awaitScreen(AnalyzeActivity.class, 5000));
        Host.drawFrames(analyze);
        float left = centreX(analyze.rotateButtons[0]), right = centreX(analyze.rotateButtons[1]);
        drag(analyze.arrowViews.get(2), 40, 0);
        assertTrue(Host.await(() -> centreX(analyze.rotateButtons[1]) > right + 10, 5000));
        assertEquals(left, centreX(analyze.rotateButtons[0]), 1f);
        drag(analyze.rotateButtons[0], -30, 0);
        done.performClick();
        scale = host.awaitScreen(RealScaleActivity.class, 5000);
        box = AppCache.getRoomBounds();
        assertTrue(box[0].distance(box[1]) > width * 1.05f);
        assertEquals(depth, box[0].distance(box[3]), 0.01f * depth);
        SimpleVector back = box[1].calcSub(box[0]);
        assertEquals(4 * 0.02, Math.abs(Math.atan2(back.z, back.x) - turn), 0.005); // 4 moves of 0.02
        Host.screenshot(scale, new File("target/screens/realscale.png"));

        // the wheel sets the ruler's real length (floor to ceiling) in metres
        scale.findViewById(R.id.btnCm).performClick();
        WheelView metres = scale.findViewById(R.id.m);
        int before = metres.getCurrentItem();
        // A negative dy moves the finger up. The test expects exactly three items forward for 3.5
        // fifths of the wheel's height.
        drag(metres, 0, -3.5f * metres.getHeight() / 5);
        assertEquals(before + 3, metres.getCurrentItem());
        WheelView centimetres = scale.findViewById(R.id.cm);
        // For example, 4 m and 5 cm show as "4.05 "; the trailing space stops "4.05" from matching
        // a longer number.
        String shown = metres.getCurrentItem() + "." + String.format("%02d", centimetres.getCurrentItem()) + " ";
        IconAndTextViewExtended ruler = scale.findViewById(R.id.real_scale_runner_btn);
        assertTrue(ruler.text2.getText().toString().startsWith(shown));
        double length = metres.getCurrentItem() + centimetres.getCurrentItem() / 100.0;
        AnalyzeSceneRenderer renderer = AppCache.sceneRenderer;
        // Scene units per metre follow from the ruler: with anchors 20 units apart, 20 * 0.15 = 3,
        // and a length of 4.05 m gives a zoom of 1.35.
        double zoom = length / (renderer.lowerAnchor.distance(renderer.upperAnchor) * 0.15);
        scale.findViewById(R.id.btnDone).performClick();
        ToolActivity tool = host.awaitScreen(ToolActivity.class, 10000);
        assertNotNull(tool);
        // The tool gets source "gallery" for a camera shot too; the test pins that value.
        assertEquals("gallery", tool.getIntent().getStringExtra("source"));
        assertEquals(zoom, AppCache.getZoomLevel(), 1e-4);
        assertTrue(analyze.isFinishing());
        // the clean room offers its floor (3D) mode: the analysis gave the scene's camera angle
        tool.findViewById(R.id.tool_clean_room).performClick();
        assertTrue(host.awaitScreen(ConcealActivity.class, 5000).findViewById(R.id.btn3D).isShown());
    }

    /** The first view of the class in the activity's window. */
    static <T extends View> T find(View root, Class<T> type) {
        // The search is depth first, checking the root before its children. It returns null when
        // no view matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first text view showing the text. */
    static TextView withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Object field(Object owner, String name) {
        try {
            // This only sees fields declared on the runtime class itself, not inherited ones. Any
            // failure becomes an IllegalStateException.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The room as the tool holds it when it opens the paint or clean-room screen: the photo of the
     * screen's size as snapshot, a level camera 1.5 m above the floor (10 units at zoom 1) with a
     * 50 degree vertical field of view (as a loaded scene sets it), and a floor 30 units wide from
     * 20 to 45 units ahead.
     */
    static Bitmap toolRoom() {
        int w = AppCache.getViewWidth(), h = AppCache.getViewHeight();
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 200, 200));
        AppCache.setSnapshot(new CachedBitmap(photo));
        AppCache.setStartVector(new SimpleVector(0, 0, 1));
        AppCache.setEndVector(new SimpleVector(0, -1, 0));
        AppCache.cameraFovY = (float) Math.toRadians(50);
        AppCache.setCameraAngle(50);
        // This must come after the start and end vectors are set, since it reads them back through
        // the getters.
        AppCache.setSceneMatrix(Scene.buildAlignMatrix(AppCache.getStartVector(), AppCache.getEndVector()));
        // The horizontal field of view follows from the vertical one and the aspect. For w/h =
        // 4/3: tan 25 degrees = 0.466, times 4/3 = 0.622, and 2 * atan of that is about 63.7
        // degrees.
        AppCache.cameraFovX = (float) (2 * Math.atan((double) w / h * Math.tan(AppCache.cameraFovY / 2)));
        AppCache.setZoomLevel(1f);
        // The last corner repeats the first, closing the floor outline: y = 0, x from -15 to 15, z
        // from 20 to 45.
        AppCache.setRoomCorners(new SimpleVector[] {new SimpleVector(-15, 0, 45), new SimpleVector(15, 0, 45),
                new SimpleVector(15, 0, 20), new SimpleVector(-15, 0, 20), new SimpleVector(-15, 0, 45)});
        return photo;
    }

    /** A finger on the seekbar's middle, slid to the fraction of its width, and lifted. */
    static void seek(SeekBar bar, float to) {
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y);
        // The finger jumps from the middle to the fraction. Padding means the progress is not
        // exactly that fraction, so the tests read the progress back.
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * to, y);
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    static void stroke(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 4; i++) touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    @Test
    public void paintFillsMaskRegionsStrokesUndoesAdjustsAndTakesAWallpaper() throws Exception {
        Host host = Host.startApp();
        Bitmap photo = toolRoom();
        int w = photo.getWidth(), h = photo.getHeight();
        int blue = Color.rgb(0x33, 0x66, 0xcc);
        Intent intent = new Intent(host.top(), ScribbleActivity.class).putExtra("color", blue).putExtra("position", 0)
                .putExtra("itemID", "d1").putExtra("maskUrl", "https://files.example/img/mask/d1.png")
                .putExtra("source", "tool").putExtra("vendor", 0).putExtra("name", "Blue");
        host.top().startActivityForResult(intent, 2);
        ScribbleActivity paint = host.awaitScreen(ScribbleActivity.class, 5000);
        paint.onWindowFocusChanged(true); // the window manager gives the shown window focus
        assertTrue(Host.await(() -> field(paint, "maskBitmap") != null, 20000));
        ScribbleView canvas = find(paint.getWindow().getDecorView(), ScribbleView.class);
        Bitmap shown = (Bitmap) field(paint, "workingBitmap");

        // fill: the touched region of the server's mask (the back wall) takes the colour
        tap(canvas, w / 2f, h / 2f);
        assertTrue(Host.await(() -> shown.getPixel(w / 2, h / 2) == blue, 10000));
        // The point 5 px above the bottom edge is outside the filled region and must keep the
        // photo's colour.
        assertEquals(photo.getPixel(w / 2, h - 5), shown.getPixel(w / 2, h - 5));

        // freestyle: a stroke along the floor; undo takes it away, redo brings it back
        paint.findViewById(R.id.btnScribbleOptions).performClick();
        paint.findViewById(R.id.scribble_freestyle_btn).performClick();
        int y = h - 60;
        stroke(canvas, 20, y, w - 20, y);
        assertTrue(Host.await(() -> shown.getPixel(w / 2, y) == blue, 10000));
        View undo = (View) field(paint, "undoButton"), redo = (View) field(paint, "redoButton");
        undo.performClick();
        assertTrue(Host.await(() -> shown.getPixel(w / 2, y) == photo.getPixel(w / 2, y) && redo.isShown(), 10000));
        // Undoing the stroke leaves the earlier fill in place.
        assertEquals(blue, shown.getPixel(w / 2, h / 2));
        redo.performClick();
        assertTrue(Host.await(() -> shown.getPixel(w / 2, y) == blue, 10000));

        // brightness and opacity panels change the painted areas only
        paint.findViewById(R.id.btnBrightness).performClick();
        SeekBar light = paint.findViewById(R.id.seekBartBrightness);
        seek(light, 0.75f);
        // Progress 100 is neutral. With b = 50, 0x33 (51) becomes 51 + 204 * 50 / 100 = 153, using
        // integer division as the app is expected to.
        int b = light.getProgress() - 100, lit = 0x33 + (255 - 0x33) * b / 100;
        assertTrue(b > 0);
        assertTrue(Host.await(() -> Color.red(shown.getPixel(w / 2, h / 2)) == lit, 10000));
        paint.findViewById(R.id.btnOpacity).performClick();
        SeekBar opacity = paint.findViewById(R.id.seekBartOpacity);
        seek(opacity, 0.4f);
        float a = opacity.getProgress() / 100f;
        // Opacity blends with the photo's grey 200. With a = 0.4 and lit = 153: 200 * 0.6 + 153 *
        // 0.4 = 181.2, which rounds to 181.
        assertTrue(Host.await(() -> Color.red(shown.getPixel(w / 2, h / 2)) == Math.round(200 * (1 - a) + lit * a), 10000));
        assertEquals(photo.getPixel(w / 2, h - 5), shown.getPixel(w / 2, h - 5));

        // a colour from the picker's vendor palette repaints the painted areas
        paint.findViewById(R.id.btnDisplay).performClick();
        Dialog palette = ShadowDialog.getLatestDialog();
        assertTrue(Host.await(() -> withText(palette.getWindow().getDecorView(), "Sky") != null, 10000));
        withText(palette.getWindow().getDecorView(), "Sky").performClick(); // #87ceeb
        // The same brightness and opacity apply to the new colour. 0x87 (135) with b = 50 gives
        // 195, then 120 + 78 = 198.
        int sky = Math.round(200 * (1 - a) + (0x87 + (255 - 0x87) * b / 100) * a);
        assertTrue(Host.await(() -> Color.red(shown.getPixel(w / 2, h / 2)) == sky, 10000));

        // a wallpaper from the picker's vendor list, rendered on the walls, fills the painted areas
        paint.findViewById(R.id.btnDisplay).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.btnTextures).performClick();
        TwoWayAdapterView<?> wallpapers = picker.findViewById(R.id.gridViewTextures);
        assertTrue(Host.await(() -> wallpapers.getChildCount() == 3, 10000));
        View damask = wallpapers.getChildAt(2); // Blue Damask, #6070a0
        tap(wallpapers, damask.getLeft() + 5, damask.getTop() + 5);
        // 0x60 (96) goes through the same formula. The check allows 2 levels because the texture
        // is rendered, not filled.
        int papered = Math.round(200 * (1 - a) + (0x60 + (255 - 0x60) * b / 100) * a);
        assertTrue(Host.await(() -> {
            // Frames are drawn inside the poll so that the wallpaper render can run between
            // checks.
            Host.drawFrames(paint);
            return Math.abs(Color.red(shown.getPixel(w / 2, h / 2)) - papered) <= 2;
        }, 20000));
        assertEquals(photo.getPixel(w / 2, h - 5), shown.getPixel(w / 2, h - 5));
        Host.screenshot(paint, new File("target/screens/paint.png"));

        // Done: the painted photo becomes the snapshot the tool reloads
        paint.findViewById(R.id.btnDone).performClick();
        assertTrue(paint.isFinishing());
        // Done still reports RESULT_CANCELED; the painted photo reaches the tool through the
        // snapshot.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(paint).getResultCode());
        assertEquals(shown.getPixel(w / 2, h / 2), AppCache.getSnapshotBitmap().getPixel(w / 2, h / 2));
        assertFalse(PaintSession.isReady());
    }

    /** One event of up to two fingers (pointer ids 0 and 1) at the given window points. */
    static void fingers(Activity activity, int action, float... xy) {
        // Values are read in x, y pairs; an odd trailing value is ignored. The event goes to the
        // activity, so the points are window coordinates.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = android.os.SystemClock.uptimeMillis();
        // The event uses meta state 0, button state 0, precision 1 by 1, device 0, edge flags 0,
        // source 0 and flags 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        activity.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The colour the user sees at a point of the view. */
    static int seen(View view, int x, int y) {
        // The view is drawn into an offscreen bitmap, so the result includes everything the view
        // draws.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    /**
     * Corners 0 and 1 span one edge and corners 3 and 2 the opposite one, as the size checks use
     * them.
     */
    static PointF targetCorner(int i) {
        return ConcealSession.GetPatchCorners(ConcealSession.WhichPatch.TARGET_PATCH).get(i);
    }

    @Test
    public void cleanRoomMovesResizesAndAppliesThePatch() throws Exception {
        Host host = Host.startApp();
        Bitmap photo = toolRoom();
        AppCache.setOnlineMode(true);
        int grey = photo.getPixel(0, 0), red = Color.RED, blue = Color.BLUE, green = Color.GREEN;
        // The stain covers 200..240 by 215..255. The green mark is centred at (60, 235), and the
        // blue square at 20..40 must stay untouched.
        new Canvas(photo).drawRect(200, 215, 240, 255, paint(red)); // a stain to clean away
        new Canvas(photo).drawRect(20, 20, 40, 40, paint(blue));
        new Canvas(photo).drawRect(55, 230, 65, 240, paint(green)); // a mark in the source patch
        host.top().startActivityForResult(new Intent(host.top(), ConcealActivity.class), 19);
        ConcealActivity conceal = host.awaitScreen(ConcealActivity.class, 5000);
        View image = conceal.findViewById(R.id.concealImgMain);
        Host.screenshot(conceal, new File("target/screens/conceal.png"));
        // the target patch starts in the middle, 120 px wide
        assertEquals(new PointF(100, 175), targetCorner(0));

        // size panel: the seekbar sets the side, 20 px and up; a pinch makes it larger again
        conceal.findViewById(R.id.btnSize).performClick();
        SeekBar size = conceal.findViewById(R.id.seekBarConcealSize);
        assertTrue(Host.await(() -> size.getWidth() > 0, 5000));
        seek(size, 0.25f);
        // The side is 20 px plus the progress, within 0.5 px.
        assertEquals(20 + size.getProgress(), targetCorner(1).x - targetCorner(0).x, 0.5f);
        float side = targetCorner(1).x - targetCorner(0).x;
        fingers(conceal, MotionEvent.ACTION_DOWN, 150, 235);
        // Pointer index 1 goes into the action bits. The fingers start 20 px apart and each of the
        // 6 moves spreads them 16 px more, to 102 and 218 (116 px apart).
        fingers(conceal, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 235, 170, 235);
        for (int i = 1; i <= 6; i++) fingers(conceal, MotionEvent.ACTION_MOVE, 150 - 8 * i, 235, 170 + 8 * i, 235);
        fingers(conceal, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 102, 235, 218, 235);
        fingers(conceal, MotionEvent.ACTION_UP, 102, 235);
        assertTrue(targetCorner(1).x - targetCorner(0).x > side * 1.5f);

        // 3D lays the patches on the floor in perspective, 2D makes them squares again
        View mode2D = conceal.findViewById(R.id.btn2D), mode3D = conceal.findViewById(R.id.btn3D);
        assertTrue(mode3D.isShown());
        mode3D.performClick();
        assertFalse(mode3D.isEnabled());
        // In 3D the edge of corners 0-1 is narrower than the edge of corners 3-2.
        assertTrue(targetCorner(1).x - targetCorner(0).x < targetCorner(2).x - targetCorner(3).x);
        mode2D.performClick();
        assertEquals(targetCorner(1).x - targetCorner(0).x, targetCorner(2).x - targetCorner(3).x, 0.01f);

        // help plays the configured video
        conceal.findViewById(R.id.btnHelp).performClick();
        Intent video = shadowOf(conceal).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(AppState.configJson.getAsJsonObject("general").get("concealHelpVideo").getAsString(),
                video.getStringExtra("path"));

        // reset: the patches as at the start
        conceal.findViewById(R.id.btnReset).performClick();
        assertEquals(new PointF(100, 175), targetCorner(0));

        // the finger drags the target onto the stain; in copy mode, nudged 5 px right by the
        // advanced panel's stepper, apply fills it with the source patch
        fingers(conceal, MotionEvent.ACTION_DOWN, 160, 235);
        for (int i = 1; i <= 4; i++) fingers(conceal, MotionEvent.ACTION_MOVE, 160 + 15 * i, 235);
        fingers(conceal, MotionEvent.ACTION_UP, 220, 235);
        // The y coordinate stays 175 because the drag is purely horizontal.
        assertEquals(new PointF(160, 175), targetCorner(0));
        conceal.findViewById(R.id.btnAdvanced).performClick();
        View copy = conceal.findViewById(R.id.concealModeCopy);
        assertTrue(Host.await(() -> copy.getWidth() > 0, 5000));
        copy.performClick();
        assertFalse(copy.isEnabled());
        conceal.findViewById(R.id.concealStepperRight).performClick();
        assertEquals(new PointF(165, 175), targetCorner(0));
        Host.screenshot(conceal, new File("target/screens/conceal-advanced.png"));
        View undo = conceal.findViewById(R.id.btnUndo), redo = conceal.findViewById(R.id.btnRedo);
        conceal.findViewById(R.id.btnApply).performClick();
        assertTrue(Host.await(undo::isEnabled, 10000));
        // the source patch (centre 60,235) lands on the target (centre 225,235)
        assertEquals(green, seen(image, 225, 235));
        assertEquals(grey, seen(image, 205, 220));
        assertEquals(blue, seen(image, 30, 30));
        undo.performClick();
        assertTrue(redo.isEnabled() && !undo.isEnabled());
        redo.performClick();
        assertTrue(undo.isEnabled() && !redo.isEnabled());
        Host.screenshot(conceal, new File("target/screens/conceal.png"));

        // Done: the cleaned photo becomes the snapshot, result 262 for the tool
        conceal.findViewById(R.id.btnDone).performClick();
        assertTrue(conceal.isFinishing());
        assertEquals(262, shadowOf(conceal).getResultCode());
        Bitmap result = AppCache.getSnapshotBitmap();
        assertEquals(green, result.getPixel(225, 235));
        assertEquals(grey, result.getPixel(205, 220));
        assertEquals(blue, result.getPixel(30, 30));
    }

    /**
     * A new Paint fills by default, so drawRect paints a solid block.
     */
    static Paint paint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        return p;
    }
}
