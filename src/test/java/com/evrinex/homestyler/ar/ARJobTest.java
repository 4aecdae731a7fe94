/*
 * Drives the AR screen end to end under Robolectric through the shared Host helper: each test
 * starts the app or launches ARActivity, feeds it clicks, touches and activity results, then
 * checks views, shadows, files and private fields read by reflection. The first test goes from the
 * new-design dialog through the catalog to a placed model, reads its pose after each gesture, and
 * follows a photo to a shared link. The second records a video, logs in when asked, and follows
 * the upload to the share intent. The third denies the camera. The static helpers at the end build
 * the share targets, touch events, projection binder and field reads the tests use.
 */
package com.evrinex.homestyler.ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.compat.Compatibility;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrinex.homestyler.AppTestRunner;
import com.evrinex.homestyler.Host;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.database.obj.Product;
import com.evrinex.homestyler.prods.ProductsCatalogARActivity;
import com.evrinex.homestyler.sso.LoginActivity;
import com.evrinex.homestyler.sso.LoginWelcomeActivity;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.google.ar.core.Pose;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The AR screen from Home's new-design dialog to a placed and moved model, a photo shared as
 * an uploaded link, and a screen video shared to WeChat (after the login it asks for); a refused
 * camera closes the screen.
 */
@RunWith(AppTestRunner.class)
public class ARJobTest {

    /**
     * Screenshots taken along the way are written here, relative to the working directory the
     * tests run in.
     */
    private static final File SCREENS = new File("target/screens");

    @Test
    public void newDesignArPlacesAModelAndSharesAPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Mounted external storage is needed for the photo check further down, which counts the
        // files in a Homestyler folder under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers one app that answers a plain-text send, so the photo's share popup later shows
        // exactly one target.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"),
                target("org.example.messages", "Messages"));
        Host host = Host.startApp();
        assertNotNull(host);

        // Home -> new design -> AR
        host.top().findViewById(R.id.btnHomeNewDesign).performClick();
        // The new-design choice opens a dialog rather than a screen; the latest dialog is the one
        // just shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ar).performClick();
        ARActivity ar = host.awaitScreen(ARActivity.class, 10000);
        assertNotNull(ar);

        // the AR catalog: a leaf category, then the first product
        ar.findViewById(R.id.ar_catalog).performClick();
        ProductsCatalogARActivity catalog = host.awaitScreen(ProductsCatalogARActivity.class, 10000);
        assertNotNull(catalog);
        ListView categories = (ListView) catalog.findViewById(R.id.lv_category);
        // The same position is clicked twice: the first click opens the category, the second picks
        // from what the list shows after it.
        clickItem(categories, 0); // Living Room
        clickItem(categories, 0); // Sofas & Chairs
        GridView grid = (GridView) catalog.findViewById(R.id.grid_list);
        // The grid is polled until it has items, so the screenshot and the click below find a
        // product to show and pick.
        assertTrue(Host.await(() -> grid.getAdapter().getCount() > 0, 15000));
        Host.screenshot(catalog, new File(SCREENS, "ar-catalog.png"));
        clickItem(grid, 0);
        // The picked product is read back from AppCache; its internal id names the model files
        // checked below.
        Product product = AppCache.getHoveredProduct();
        assertTrue(catalog.isFinishing());

        // back on the AR screen the model's files come from the server (message 256)
        assertTrue(Host.await(() -> { host.step(); return host.top() == ar; }, 10000));
        TextView hint = (TextView) ar.findViewById(R.id.ar_hint);
        // The placing hint is the signal that the model is ready; only then are its files checked.
        assertTrue(Host.await(() -> hint.getText().toString().equals(ar.getString(R.string.ar_hint_place)), 15000));
        File obj = new File(app.getFilesDir(), product.getInternalId() + ".obj");
        // The .obj file must be text with at least one vertex line, one starting "v "; the .png
        // beside it must be non-empty.
        assertTrue(new String(Files.readAllBytes(obj.toPath()), StandardCharsets.UTF_8).contains("v "));
        assertTrue(new File(app.getFilesDir(), product.getInternalId() + ".png").length() > 0);

        // a tap on the floor places the model; a drag moves it, a pinch scales, a twist turns and a
        // two-finger upward move lifts it
        View surface = ar.findViewById(R.id.ar_surface);
        // Touches are in view pixels; the floor tap lands at the horizontal middle, three quarters
        // down, e.g. (540, 1440) on a 1080 by 1920 surface.
        int w = surface.getWidth(), h = surface.getHeight();
        // A down and an up at the same point with no delay between them make a tap.
        touch(surface, MotionEvent.ACTION_DOWN, w / 2f, h * 0.75f);
        touch(surface, MotionEvent.ACTION_UP, w / 2f, h * 0.75f);
        // Frames are drawn so the tap is applied before the pose is read.
        Host.drawFrames(ar);
        Pose placed = pose(ar);
        // On the floor means a height of 0, and in front of the camera means a negative z.
        assertEquals(0f, placed.ty(), 1e-4f);
        assertTrue(placed.tz() < 0);
        touch(surface, MotionEvent.ACTION_DOWN, w / 2f, h * 0.75f);
        // Dragging left by a quarter of the width must move the model more than 0.1 towards -x
        // while its depth stays within 1e-3.
        touch(surface, MotionEvent.ACTION_MOVE, w / 4f, h * 0.75f);
        Host.drawFrames(ar);
        assertTrue(pose(ar).tx() < placed.tx() - 0.1f);
        assertEquals(placed.tz(), pose(ar).tz(), 1e-3f);
        touch(surface, MotionEvent.ACTION_UP, w / 4f, h * 0.75f);

        // scale is a private float on the activity, read before and after the pinch.
        float scale = (Float) field(ar, "scale");
        // Pinch: the fingers start 100 px apart and end 180 px apart, a ratio of 1.8, and the
        // scale must grow by more than 1.4 times.
        twoFingers(surface, new float[] {100, 300, 200, 300}, new float[] {80, 300, 220, 300}, new float[] {60, 300, 240, 300});
        assertTrue((Float) field(ar, "scale") > scale * 1.4f);
        // the second finger circles the first clockwise on the screen, 6 degrees a step: the model
        // turns clockwise seen from above (its x axis towards +z, the viewer's side)
        twoFingers(surface, new float[] {100, 300, 200, 300}, new float[] {100, 300, 199.45f, 310.45f},
                new float[] {100, 300, 197.81f, 320.79f}, new float[] {100, 300, 195.11f, 330.90f});
        // The twist keeps the first finger at (100, 300) and puts the second 100 px away at 0, 6,
        // 12 and 18 degrees, e.g. 100 + 100·cos 6° = 199.45 and 300 + 100·sin 6° = 310.45; y grows
        // downward, so on screen this is clockwise. Rotating the model's local x axis then shows
        // the turn, a positive z part meaning it swung towards the viewer.
        float[] xAxis = pose(ar).rotateVector(new float[] {1, 0, 0});
        assertTrue(xAxis[2] > 0.01f);
        assertEquals(0f, pose(ar).ty(), 1e-4f);
        // neither the pinch nor the twist moved it; a drag keeps its turn
        Pose turned = pose(ar);
        // One more frame with no touch in between must leave the position where it was after the
        // twist.
        Host.drawFrames(ar);
        assertEquals(turned.tx(), pose(ar).tx(), 1e-4f);
        assertEquals(turned.tz(), pose(ar).tz(), 1e-4f);
        touch(surface, MotionEvent.ACTION_DOWN, w / 4f, h * 0.75f);
        // Dragging back to the middle must move it towards +x, while its rotated x axis matches
        // the one before to within 1e-4, so a move keeps the turn.
        touch(surface, MotionEvent.ACTION_MOVE, w / 2f, h * 0.75f);
        Host.drawFrames(ar);
        assertTrue(pose(ar).tx() > turned.tx() + 0.1f);
        assertArrayEquals(xAxis, pose(ar).rotateVector(new float[] {1, 0, 0}), 1e-4f);
        touch(surface, MotionEvent.ACTION_UP, w / 2f, h * 0.75f);
        // Both fingers rise together but unevenly, the left one 40 px and the right one 36 px over
        // four steps, so the gesture is mainly an upward shift with a slight tilt; it must lift
        // the model above the floor.
        twoFingers(surface, new float[] {100, 300, 200, 300}, new float[] {100, 300, 200, 300}, new float[] {100, 290, 200, 291},
                new float[] {100, 280, 200, 282}, new float[] {100, 270, 200, 273}, new float[] {100, 260, 200, 264});
        assertTrue(pose(ar).ty() > 0);
        // fingers moved straight up side by side lift it too
        float lifted = pose(ar).ty();
        // This time both fingers rise by exactly the same 40 px a step over two steps, and the
        // height must grow beyond the earlier lift.
        twoFingers(surface, new float[] {100, 300, 200, 300}, new float[] {100, 300, 200, 300}, new float[] {100, 260, 200, 260},
                new float[] {100, 220, 200, 220});
        assertTrue(pose(ar).ty() > lifted);
        Host.screenshot(ar, new File(SCREENS, "ar-placed.png"));

        // photo -> saved (message 512) -> share popup -> upload -> the link goes to the chosen app
        ar.findViewById(R.id.ar_photo).performClick();
        // Frames are drawn after the click so the capture can be taken from the rendered surface.
        Host.drawFrames(ar);
        assertTrue(Host.await(() -> shadowOf(app).getLatestPopupWindow() != null, 10000));
        // Exactly one file is expected in the Homestyler folder, the photo just taken.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "Homestyler").list().length);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        GridView targets = (GridView) popup.getContentView().findViewById(R.id.gridview);
        // One target, the plain-text app registered at the start.
        assertEquals(1, targets.getAdapter().getCount());
        clickItem(targets, 0);
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // take the same one.
        assertTrue(Host.await(() -> shadowOf(ar).peekNextStartedActivity() != null
                && shadowOf(ar).peekNextStartedActivity().hasExtra(Intent.EXTRA_TEXT), 15000));
        Intent shared = shadowOf(ar).getNextStartedActivity();
        assertEquals("org.example.messages", shared.getComponent().getPackageName());
        // The shared link is fetched and decoded; its size must equal the surface's, so the photo
        // covers the whole view.
        try (InputStream in = new URL(shared.getStringExtra(Intent.EXTRA_TEXT)).openStream()) {
            Bitmap photo = BitmapFactory.decodeStream(in);
            assertEquals(w, photo.getWidth());
            assertEquals(h, photo.getHeight());
        }
    }

    @Test
    public void screenVideoGoesToWeChatAfterLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers a video share target; the popup later lists two items, and position 0 is
        // tapped.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("video/*"),
                target("com.tencent.mm", "WeChat"));
        Host host = Host.startApp();
        // The AR screen is launched directly here instead of through the home dialog.
        ARActivity ar = host.launch(ARActivity.class, new Intent(host.top(), ARActivity.class));
        Button record = (Button) ar.findViewById(R.id.ar_record);

        // the system's screen-capture consent answers yes with a projection token
        record.performClick();
        // Recording first asks for capture consent with a request for a result; that request is
        // taken here and answered below.
        ShadowActivity.IntentForResult consent = shadowOf(ar).getNextStartedActivityForResult();
        Bundle token = new Bundle();
        // This key is the extra under which the platform passes the projection binder back in the
        // consent result.
        token.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection());
        // a device holds an app of target SDK 30 to the projection rules of its day (no callback needed)
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
        // The overrides hold only while the result is delivered; the finally clears them even if
        // delivery throws, so they cannot carry into later tests.
        try {
            shadowOf(ar).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtras(token));
        } finally {
            Compatibility.clearOverrides();
        }
        // The button showing the stop label means recording started.
        assertEquals(ar.getString(R.string.ar_stop), record.getText().toString());
        // recordService is a private field; its output path is the file the recording writes.
        RecordService service = (RecordService) field(ar, "recordService");
        // the device's encoder writes the video while it records
        byte[] video = "video frames".getBytes(StandardCharsets.UTF_8);
        // Known bytes go to the output path so the upload can be compared byte for byte later.
        Files.write(new File(service.getOutputPath()).toPath(), video);
        // A second click stops recording; the record label returns and the share popup is shown.
        record.performClick();
        assertEquals(ar.getString(R.string.ar_record), record.getText().toString());

        // the popup offers WeChat; not logged in, a tap opens the login (type 5)
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        GridView targets = (GridView) popup.getContentView().findViewById(R.id.gridview);
        assertEquals(2, targets.getAdapter().getCount());
        clickItem(targets, 0);
        assertEquals(5, AppState.pendingLoginAction);
        LoginWelcomeActivity welcome = host.awaitScreen(LoginWelcomeActivity.class, 10000);
        assertNotNull(welcome);
        welcome.findViewById(R.id.sso_wel_login).performClick();
        LoginActivity login = host.awaitScreen(LoginActivity.class, 10000);
        ((EditText) login.findViewById(R.id.sso_edt_username)).setText("anna@example.com");
        ((EditText) login.findViewById(R.id.sso_edt_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        // After login the app must come back to the AR screen; host.step() lets pending work run
        // between checks.
        assertTrue(Host.await(() -> { host.step(); return host.top() == ar; }, 15000));

        // logged in: the video goes to its presigned URL, then WeChat gets the share page
        clickItem(targets, 0);
        // The expected upload URL is the fixed upload path with the video's file name appended,
        // e.g. a file named rec.mp4 gives .../u1001/rec.mp4.
        String uploaded = "https://files.example/uploads/ar/u1001/" + new File(service.getOutputPath()).getName();
        // Any failure to fetch counts as not yet, so the wait keeps trying until the content
        // matches or 15 seconds pass.
        assertTrue(Host.await(() -> {
            try (InputStream in = new URL(uploaded).openStream()) {
                return Arrays.equals(video, in.readAllBytes());
            } catch (Exception e) {
                return false;
            }
        }, 15000));
        // The chat share is looked for on the application's shadow rather than the activity's.
        assertTrue(Host.await(() -> shadowOf(app).peekNextStartedActivity() != null
                && "com.tencent.mm".equals(shadowOf(app).peekNextStartedActivity().getComponent().getPackageName()), 10000));
        Intent wechat = shadowOf(app).getNextStartedActivity();
        // The share page's URL comes from the web-page extra of the intent; the page must contain
        // the uploaded link.
        String page = wechat.getStringExtra("_wxwebpageobject_webpageUrl");
        try (InputStream in = new URL(page).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(uploaded));
        }
    }

    @Test
    public void cameraRefusedClosesTheArScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // A bare Host is used instead of starting the app.
        Host host = new Host();
        // The camera is denied before launch, so the activity must request it when it starts.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ARActivity ar = host.launch(ARActivity.class, new Intent(app, ARActivity.class));
        ShadowActivity.PermissionsRequest request = shadowOf(ar).getLastRequestedPermission();
        // Request code 1 is the one passed back with the refusal below.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Drawing frames while the answer is pending must not close the screen; only the refusal
        // does.
        Host.drawFrames(ar);
        assertFalse(ar.isFinishing());
        // The callback is called directly with a denial, the way the system would answer.
        ar.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ar.isFinishing());
    }

    /** The system's media projection service, as the consent result hands it to the app. */
    static IBinder projection() {
        // A dynamic proxy implements the interface: asBinder returns this binder,
        // applyVirtualDisplayFlags returns its first argument, isValid and canProjectVideo answer
        // true, and other calls return false for boolean, 0 for int and null otherwise.
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "isValid": case "canProjectVideo": return true;
                        default: return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
                    }
                });
        // attachInterface makes queryLocalInterface on this binder return the proxy, so in-process
        // callers get it without a transaction.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        return binder;
    }


    /**
     * Builds a share target the package manager can resolve: the activity name is the package plus
     * ".ShareActivity", e.g. x.y gives x.y.ShareActivity, and the label is a non-localized string.
     */
    static ResolveInfo target(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ShareActivity";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        return info;
    }

    static void clickItem(AbsListView list, int position) {
        // performItemClick needs an item view; a fresh one is made from the adapter for that
        // position, so the list need not be laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the last argument is the meta state, 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Where the placed model stands. */
    static Pose pose(ARActivity ar) throws ReflectiveOperationException {
        // anchor is a private field holding a RotatableAnchor; its pose gives both position and
        // rotation.
        return ((RotatableAnchor) field(ar, "anchor")).getPose();
    }

    /** Two fingers go down at the first positions (x0, y0, x1, y1), move through the others and lift. */
    static void twoFingers(View view, float[]... steps) throws InterruptedException {
        touch(view, MotionEvent.ACTION_DOWN, steps[0][0], steps[0][1]);
        // The pointer-down action carries index 1 shifted into its action bits, marking the second
        // finger as the one that joined.
        fingers(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), steps[0]);
        for (int i = 1; i < steps.length; i++) {
            fingers(view, MotionEvent.ACTION_MOVE, steps[i]);
        }
        float[] last = steps[steps.length - 1];
        Thread.sleep(250); // a gesture, not a tap: the fingers lift after the tap time (200 ms)
        // The second finger lifts first, again with index 1 in the action; then the first lifts
        // with a plain ACTION_UP at its own last point.
        fingers(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), last);
        touch(view, MotionEvent.ACTION_UP, last[0], last[1]);
    }

    static void fingers(View view, int action, float[] xy) {
        // Two pointers with ids 0 and 1; xy holds x0, y0, x1, y1, e.g. {100, 300, 200, 300} puts
        // them 100 px apart on one row.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // After the coordinates come meta state, button state, x and y precision of 1, then device
        // id, edge flags, source and flags, all zero.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones; setAccessible lets private ones be read.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
