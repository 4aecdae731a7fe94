package com.evrinex.homestyler.room3d;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.opengl.GLSurfaceView;

import com.evrinex.homestyler.ScribbleActivity;
import com.evrinex.homestyler.callbacks.BitmapListener;
import com.evrinex.homestyler.util.AppCache;
import com.threed.jpct.Camera;
import com.threed.jpct.Matrix;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the wallpaper (mode 1: the back, left and right walls) or the floor covering (mode 2:
 * the floor) of the room box in the photo's perspective, for ScribbleActivity's paint session.
 * The camera is the tool's: 10 units above the floor, along AppCache's start vector with its end
 * vector as up, with the fields of view given to configureCamera. A requested screenshot is drawn
 * on the next frame: each surface is filled with the repeated tile through the plane's
 * perspective mapping, transparent elsewhere, and handed to the listener.
 */
public class Room3DRenderer implements GLSurfaceView.Renderer {
    /**
     * y grows downwards in jPCT, hence the negative camera height and wall up vector.
     */
    private static final float CAMERA_HEIGHT = 10f;
    /** The walls rise as far as the tool's wall planes reach. */
    private static final float WALL_HEIGHT = 200f;
    /**
     * Points nearer than this are clipped so x/z and y/z never divide by zero or flip behind the
     * camera.
     */
    private static final float NEAR = 0.1f;

    public boolean screenshotMode = false;

    private final World world;
    private final SimpleVector[] roomCorners;
    private int mode;
    private int tileSize;
    private Bitmap wallpaper;
    private int width, height;
    private BitmapListener screenshotListener;

    public Room3DRenderer(ScribbleActivity activity, World world, SimpleVector[] roomCorners, int mode, int tileSize) {
        this.world = world;
        this.roomCorners = roomCorners;
        this.mode = mode;
        this.tileSize = tileSize;
    }

    /** Mode 1 takes the wallpaper's tile size in cm; for the floor (mode 2) the value is its index. */
    public void setMaterial(int mode, int tileSizeOrIndex) {
        this.mode = mode;
        if (mode == 1) {
            tileSize = tileSizeOrIndex;
        }
    }

    /** Vertical and horizontal field of view (radians) of a render of width x height pixels. */
    public void configureCamera(float yFov, float xFov, int width, int height) {
        this.width = width;
        this.height = height;
        Camera cam = world.getCamera();
        // Wide limits keep setFOV from clamping the tool's fields of view.
        cam.setFOVLimits(cam.convertDEGAngleIntoFOV(10), cam.convertDEGAngleIntoFOV(170));
        cam.setPosition(0, -CAMERA_HEIGHT, 0);
        // Without both vectors the camera keeps its previous orientation.
        if (AppCache.getStartVector() != null && AppCache.getEndVector() != null) {
            cam.setOrientation(AppCache.getStartVector(), AppCache.getEndVector());
        }
        cam.setFOV(cam.convertRADAngleIntoFOV(xFov));
        cam.setYFOV(cam.convertRADAngleIntoFOV(yFov));
    }

    /** The tile, repeated over the surfaces. */
    public void setWallpaper(Bitmap tile) {
        wallpaper = tile;
    }

    public void requestScreenshot(BitmapListener listener) {
        screenshotListener = listener;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (gl != null) {
            // Transparent black, so the translucent view shows the photo wherever nothing is
            // drawn.
            gl.glClearColor(0, 0, 0, 0);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        }
        BitmapListener listener = screenshotListener;
        if (screenshotMode && listener != null && wallpaper != null && width > 0 && height > 0) {
            // Cleared before the callback, so one request yields one bitmap; while screenshotMode
            // is off the request stays pending.
            screenshotListener = null;
            listener.onBitmapLoaded(renderSurfaces(), 0);
        }
    }

    private Bitmap renderSurfaces() {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        SimpleVector[] c = roomCorners;
        if (mode == 2) {
            // The fourth floor corner is derived as c1 + c3 - c0; c[2] is not used.
            drawSurface(canvas, c[0], c[1], c[3]);
        } else {
            SimpleVector up = new SimpleVector(0, -WALL_HEIGHT, 0);
            // Each wall's origin is on its top edge: s runs along the top, t runs down to the
            // floor corner.
            drawSurface(canvas, c[0].calcAdd(up), c[1].calcAdd(up), c[0]);
            drawSurface(canvas, c[3].calcAdd(up), c[0].calcAdd(up), c[3]);
            drawSurface(canvas, c[1].calcAdd(up), c[2].calcAdd(up), c[1]);
        }
        return result;
    }

    /**
     * Fills the parallelogram origin + s*(sEnd - origin) + t*(tEnd - origin), s and t in 0..1,
     * with the tile: the plane maps onto the screen by the homography K * [U V O] in camera
     * space, and the tile's pixels onto the plane at the tile size.
     */
    private void drawSurface(Canvas canvas, SimpleVector origin, SimpleVector sEnd, SimpleVector tEnd) {
        Camera cam = world.getCamera();
        Matrix back = cam.getBack();
        SimpleVector u = sEnd.calcSub(origin), v = tEnd.calcSub(origin);
        float su = u.length(), sv = v.length();
        // A zero-length edge has no area and could not be normalised.
        if (su == 0 || sv == 0) {
            return;
        }
        SimpleVector o = origin.calcSub(cam.getPosition());
        SimpleVector uc = u.normalize(), vc = v.normalize();
        // The back matrix turns world directions into camera space; o is the origin relative to
        // the camera.
        o.rotate(back);
        uc.rotate(back);
        vc.rotate(back);

        // the surface clipped to the space in front of the camera, in camera coordinates
        List<SimpleVector> poly = new ArrayList<SimpleVector>();
        // The corners in order around the edge, the fourth being sEnd + v.
        SimpleVector[] quad = { origin, sEnd, sEnd.calcAdd(v), tEnd };
        for (int i = 0; i < 4; i++) {
            SimpleVector a = toCamera(cam, quad[i]), b = toCamera(cam, quad[(i + 1) % 4]);
            if (a.z >= NEAR) {
                poly.add(a);
            }
            // The edge crosses z = NEAR: insert the crossing point. For a.z = -1 and b.z = 1.1, t
            // = 1.1 / 2.1, about 0.52.
            if ((a.z >= NEAR) != (b.z >= NEAR)) {
                float t = (NEAR - a.z) / (b.z - a.z);
                poly.add(new SimpleVector(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, NEAR));
            }
        }
        // Fewer than three points means the surface lies wholly behind the near plane.
        if (poly.size() < 3) {
            return;
        }
        // A negative YFOV means none was set, so the x scale is used for both axes.
        float sx = width / cam.getFOV(), sy = cam.getYFOV() < 0 ? sx : height / cam.getYFOV();
        float cx = width / 2f, cy = height / 2f;
        Path path = new Path();
        for (int i = 0; i < poly.size(); i++) {
            SimpleVector p = poly.get(i);
            float x = cx + p.x / p.z * sx, y = cy + p.y / p.z * sy;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();

        // world units per tile pixel: the tile is tileSize cm, a world unit 0.15 m at zoom 1
        float tileWorld = tileSize / 100f / (0.15f * AppCache.getZoomLevel());
        // Only the tile's width is used, so tile pixels are treated as square.
        float k = tileWorld / wallpaper.getWidth();
        SimpleVector[] cols = { uc, vc, o };
        float[] m = new float[9];
        // m = K * [k*U  k*V  O], with K = [[sx, 0, cx], [0, sy, cy], [0, 0, 1]]. It maps tile
        // pixel (i, j) to a homogeneous screen point, so the tile follows the plane's perspective.
        for (int col = 0; col < 3; col++) {
            SimpleVector q = cols[col];
            float scale = col < 2 ? k : 1;
            m[col] = (sx * q.x + cx * q.z) * scale;
            m[3 + col] = (sy * q.y + cy * q.z) * scale;
            m[6 + col] = q.z * scale;
        }
        android.graphics.Matrix local = new android.graphics.Matrix();
        local.setValues(m);
        // The tile repeats both ways to cover the plane; the path confines it to the clipped
        // surface.
        BitmapShader shader = new BitmapShader(wallpaper, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        shader.setLocalMatrix(local);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        canvas.drawPath(path, paint);
    }

    private static SimpleVector toCamera(Camera cam, SimpleVector world) {
        SimpleVector p = world.calcSub(cam.getPosition());
        p.rotate(cam.getBack());
        return p;
    }
}
