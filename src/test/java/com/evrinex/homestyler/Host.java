package com.evrinex.homestyler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.opencv.engine.OpenCVEngineInterface;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import com.evrinex.homestyler.util.AppState;

import stubserver.StubServer;

/**
 * The device's part, for the run command and the tests: Android's activity manager (each activity
 * the app starts is built from its intent, results go back to the caller), the GL thread of every
 * GLSurfaceView renderer, and a main looper that runs while the app's background work finishes.
 * Robolectric itself only records started activities and runs no GL thread. The device has a
 * camera, grants the permissions the manifest asks for, has OpenCV Manager's engine service, and
 * binds the app's own services.
 */
public class Host {

    /**
     * Every GL call does nothing and returns null. The proxy throws NullPointerException for a
     * GL10 method with a primitive result, so renderers run here can only rely on calls without
     * one.
     */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> null);

    /** The activities shown, bottom first, with the request each was started for. */
    private final List<Activity> stack = new ArrayList<Activity>();
    /**
     * This list runs parallel to the stack: index i holds the request that started stack[i], or
     * null for a direct launch. Both lists must always change together.
     */
    private final List<ShadowActivity.IntentForResult> requests = new ArrayList<ShadowActivity.IntentForResult>();

    /** The device the app is installed on, as Robolectric's fresh application of each test finds it. */
    public Host() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        try {
            // Granting every permission the manifest asks for means no runtime permission prompt
            // ever blocks a screen.
            shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            // the OpenCV Manager that the OpenCV loader binds
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("org.opencv.engine.BIND").setPackage("org.opencv.engine"),
                    new ComponentName("org.opencv.engine", "org.opencv.engine.OpenCVEngineService"), new OpenCVEngine());
            // the app's own services, built as Android builds a bound service; one that binds nothing ends
            for (ServiceInfo info : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                Intent intent = new Intent().setClassName(app, info.name);
                ServiceController<? extends Service> service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create();
                // Each service is bound once, here. A null binder means nothing can bind it, so it
                // is destroyed.
                IBinder binder = service.get().onBind(intent);
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
                } else {
                    service.destroy();
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** OpenCV Manager's engine: the library folder the build makes (java.library.path) and its OpenCV library. */
    private static final class OpenCVEngine extends OpenCVEngineInterface.Stub {
        @Override
        public int getEngineVersion() {
            return 3;
        }

        @Override
        public String getLibPathByVersion(String version) {
            // The whole java.library.path value is taken as the one library folder.
            return new File(System.getProperty("java.library.path")).getAbsolutePath();
        }

        @Override
        public boolean installVersion(String version) {
            // Answering false means the engine never installs anything.
            return false;
        }

        @Override
        public String getLibraryList(String version) {
            return "libopencv_java.so";
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most the given milliseconds. The
     * looper's clock follows the real time that passes, as a device's does, so delayed posts
     * (the home slideshow's next image, for instance) run when they are due.
     */
    public static boolean await(BooleanSupplier condition, long millis) {
        // The condition is checked at least once, even with 0 ms. The first poll idles for 0 ms
        // and so runs only messages already due.
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // The looper advances by the real time since the last poll, so delayed posts run on a
            // device's schedule.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Thread.sleep clears the interrupt flag. An interrupt ends the wait as if it had
                // timed out.
                return false;
            }
        }
    }

    /**
     * Runs the main looper until the app is quiet, at two polls in a row: no other thread runs the
     * app's or the server stand-in's code, the app's executor holds no task, and no message is due.
     * Each test ends with this (AppTestRunner), so that no test's background work reaches the next.
     */
    public static void awaitQuiet() {
        int[] quietPolls = {0};
        // The counter sits in an array so the lambda can change it. Any busy poll resets it to 0.
        // Two quiet polls about 20 ms apart are required, so a thread caught between two tasks is
        // not taken as finished.
        if (!await(() -> (quietPolls[0] = busy().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle() ? quietPolls[0] + 1 : 0) >= 2, 60000)) {
            throw new AssertionError("the app's background work did not end: " + busy());
        }
    }

    /** What runs beside the main thread: each thread in the app's or the server's code, the executor's queue. */
    private static List<String> busy() {
        List<String> busy = new ArrayList<String>();
        // This requires AppState.executor to be a ThreadPoolExecutor. Only queued tasks are
        // counted here; a running task shows up below as a thread in the app's code.
        if (!((ThreadPoolExecutor) AppState.executor).getQueue().isEmpty()) busy.add("AppState.executor's queue");
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The test thread is skipped because its own stack is always in com.evrinex test code.
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                // A thread counts as busy while any frame of its stack is in the app's or the
                // server's packages. Pool threads waiting for work have no such frame.
                if (frame.getClassName().startsWith("com.evrinex.") || frame.getClassName().startsWith("stubserver.")) {
                    busy.add(thread.getKey().getName() + " at " + frame);
                    break;
                }
            }
        }
        return busy;
    }

    /**
     * Starts the server stand-in afresh from its seed, then the app from its launcher, and runs it
     * until Home is on top (null if it never gets there). The app that ran before ends its work first.
     */
    public static Host startApp() {
        // The order matters. The previous app must go quiet before the server restarts, or its
        // calls would reach the new server. The configuration is cleared so the new start loads it
        // again.
        awaitQuiet();
        StubServer.stop();
        StubServer.start();
        AppState.configJson = null;
        Host host = new Host();
        host.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return host.awaitScreen(HomeActivity.class, 60000) == null ? null : host;
    }

    /** Starts an activity as the launcher or a test would, and shows it. */
    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, as a launch does.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        stack.add(activity);
        // A direct launch has no request, so no result is delivered for it.
        requests.add(null);
        drawFrames(activity);
        return activity;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * One step of the activity manager: delivers the result of each finished activity to the one
     * below it, then builds the next activity the app started (if it is one of the app's own).
     * Returns the activity now on top when that changed, else null.
     */
    @SuppressWarnings("unchecked")
    public Activity step() {
        Activity before = top();
        // The next started intent is read from the old top before finished activities are removed.
        // Reading consumes it, so each step builds at most one new activity.
        ShadowActivity.IntentForResult next = before == null ? null : shadowOf(before).getNextStartedActivityForResult();
        // Walking from the top down keeps the indices still to visit valid after each removal.
        // After removing i, stack[i - 1] is the activity just below.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i);
            if (!a.isFinishing()) continue;
            ShadowActivity.IntentForResult request = requests.get(i);
            stack.remove(i);
            requests.remove(i);
            // A request code of 0 or more means the intent was started for a result. startActivity
            // without a result records a negative code.
            if (request != null && request.requestCode >= 0 && i > 0) {
                ShadowActivity shadow = shadowOf(a);
                shadowOf(stack.get(i - 1)).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
        }
        // An intent without a component, such as an implicit one, is consumed and nothing is
        // built.
        if (next != null && next.intent.getComponent() != null) {
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
                Activity started = Robolectric.buildActivity(cls, next.intent).setup().get();
                stack.add(started);
                requests.add(next);
                drawFrames(started);
            } catch (ClassNotFoundException e) {
                System.out.println("Host: no activity " + next.intent.getComponent());
            }
        }
        // null means the top did not change in this step.
        return top() != before ? top() : null;
    }

    /** Runs steps while the app works, until the top activity is of the given class. */
    public <T extends Activity> T awaitScreen(Class<T> activityClass, long millis) {
        await(() -> {
            step();
            return activityClass.isInstance(top());
        }, millis);
        // null when the time ran out before that screen was on top.
        return activityClass.isInstance(top()) ? activityClass.cast(top()) : null;
    }

    /** Acts as the GL thread of each GLSurfaceView of the activity: surface created, changed, frames. */
    public static void drawFrames(Activity activity) {
        List<GLSurfaceView> views = new ArrayList<GLSurfaceView>();
        collect(activity.getWindow().getDecorView(), views);
        for (GLSurfaceView view : views) {
            try {
                // GLSurfaceView has no getter for its renderer, so the private field is read
                // directly.
                Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
                field.setAccessible(true);
                GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(view);
                if (renderer == null) continue;
                // A view not yet laid out reports 0×0; the surface is then given 1×1.
                int w = Math.max(view.getWidth(), 1), h = Math.max(view.getHeight(), 1);
                renderer.onSurfaceCreated(GL, null);
                renderer.onSurfaceChanged(GL, w, h);
                // Three frames, so work that a renderer posts from one frame is picked up by a
                // later one.
                for (int i = 0; i < 3; i++) renderer.onDrawFrame(GL);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void collect(View view, List<GLSurfaceView> out) {
        if (view instanceof GLSurfaceView) out.add((GLSurfaceView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the activity's window into a PNG file (native graphics mode gives the real picture). */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, hence the minimum of 1. The file
        // must name a parent folder.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
