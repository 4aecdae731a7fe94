package com.evrinex.homestyler.room3d;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrinex.homestyler.AnalyzeActivity;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.Scene;
import com.evrinex.homestyler.util.ServerApiManager;
import com.evrinex.homestyler.util.gesture.GestureDetector2;
import com.threed.jpct.Camera;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Interact2D;
import com.threed.jpct.Matrix;
import com.threed.jpct.Object3D;
import com.threed.jpct.RGBColor;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the room box that AnalyzeActivity fits over the photo and RealScaleActivity measures.
 * World units follow the tool's scene: the camera stands 10 units above the floor (1.5 m at zoom
 * 1) at (0,-10,0), looking along AppCache's start vector with its end vector as up and the
 * cached fields of view (cameraFovX horizontal, cameraFovY vertical, radians). boxCorners holds
 * the floor corners back-left, back-right, front-right, front-left and, in slot 4, corner 0 again
 * (as the saved scene does); the walls rise roomHeight above the floor.
 */
public class AnalyzeSceneRenderer implements GLSurfaceView.Renderer {
    /**
     * One unit is 0.15 m, since 10 units are 1.5 m. The default height of 17 units is 2.55 m, and
     * MIN_SIZE of 2 units is 0.3 m. jPCT's y points down, so the camera at y -10 stands above the
     * floor at y 0.
     */
    private static final float CAMERA_HEIGHT = 10f;
    private static final float DEFAULT_HEIGHT = 17f;
    private static final float MIN_SIZE = 2f;

    public SimpleVector[] boxCorners;
    public SimpleVector lowerAnchor, upperAnchor;
    public TextView measureTextView;
    public ImageButton topLabelView, middleLabelView, bottomLabelView;

    private final AnalyzeActivity activity;
    private final World world;
    private final GestureDetector2 touchController;
    private FrameBuffer frameBuffer;
    private float roomHeight = DEFAULT_HEIGHT;
    private Object3D frontWall, ceilingWall, rightWall, floorWall, leftWall, arrowObject;
    /**
     * This flag is set by the gesture and UI paths and cleared by onDrawFrame on the GL thread.
     */
    private volatile boolean dirty = true;

    public AnalyzeSceneRenderer(AnalyzeActivity activity, World world, GestureDetector2 touchController) {
        this.activity = activity;
        this.world = world;
        this.touchController = touchController;
        setupCamera();
    }

    /** Camera pose and fields of view from AppCache: the saved vectors, else the device's tilt. */
    private void setupCamera() {
        Camera cam = world.getCamera();
        // With these limits, setFOV keeps any field of view between 10 and 170 degrees.
        cam.setFOVLimits(cam.convertDEGAngleIntoFOV(10), cam.convertDEGAngleIntoFOV(170));
        cam.setPosition(0, -CAMERA_HEIGHT, 0);
        // The rotation is reset first, so orientations and tilts from earlier calls do not add up.
        cam.setBack(new Matrix());
        if (AppCache.getStartVector() != null && AppCache.getEndVector() != null) {
            cam.setOrientation(AppCache.getStartVector(), AppCache.getEndVector());
        } else if (AppCache.getAnchorPoint() != null) {
            tiltCamera(AppCache.getAnchorPoint()[1], AppCache.getAnchorPoint()[2]);
        }
        cam.setFOV(cam.convertRADAngleIntoFOV(AppCache.cameraFovX));
        cam.setYFOV(cam.convertRADAngleIntoFOV(AppCache.cameraFovY));
    }

    /** Turns the level camera up by heightAngle and rolls it by widthAngle, as the tool does. */
    private void tiltCamera(float heightAngle, float widthAngle) {
        Camera cam = world.getCamera();
        cam.setBack(new Matrix());
        cam.rotateAxis(new SimpleVector(1, 0, 0), heightAngle);
        cam.rotateAxis(new SimpleVector(0, 0, 1), -widthAngle);
    }

    /** The camera the box is fitted with becomes the scene's camera. */
    private void storeCameraPose() {
        AppCache.setStartVector(world.getCamera().getDirection());
        AppCache.setEndVector(world.getCamera().getUpVector());
        AppCache.setSceneMatrix(Scene.buildAlignMatrix(AppCache.getStartVector(), AppCache.getEndVector()));
        // degrees of the vertical field of view, as Scene caches it when a saved scene loads
        AppCache.setCameraAngle((float) Math.toDegrees(AppCache.cameraFovY));
    }

    private float floorY() {
        return boxCorners != null ? boxCorners[3].y : 0f;
    }

    /** The default box: 4.5 m wide, its back wall 6 m ahead of the camera, 2.5 m high. */
    public synchronized void initBoxCorners() {
        setupCamera();
        storeCameraPose();
        SimpleVector dir = world.getCamera().getDirection();
        // The view direction is flattened onto the floor. A camera looking straight down has no
        // horizontal heading and falls back to +z.
        SimpleVector ahead = new SimpleVector(dir.x, 0, dir.z).normalize();
        if (ahead.length() == 0) {
            ahead = new SimpleVector(0, 0, 1);
        }
        // This vector is perpendicular to ahead within the floor plane. For example, ahead (0,0,1)
        // gives right (1,0,0).
        SimpleVector right = new SimpleVector(ahead.z, 0, -ahead.x);
        SimpleVector ground = new SimpleVector(0, 0, 0);
        // The back corners are 40 units ahead (6 m) and the front ones 5 units (0.75 m). The sides
        // are 15 units either way, 4.5 m in all. All corners lie on the floor at y 0.
        boxCorners = new SimpleVector[] { offset(ground, ahead, 40, right, -15), offset(ground, ahead, 40, right, 15),
                offset(ground, ahead, 5, right, 15), offset(ground, ahead, 5, right, -15), null };
        // Slot 4 is a separate copy of corner 0, so it must be copied again after every change to
        // corner 0.
        boxCorners[4] = new SimpleVector(boxCorners[0]);
        roomHeight = DEFAULT_HEIGHT;
        AppCache.sceneReady = true;
        rebuildWalls();
        dirty = true;
    }

    private static SimpleVector offset(SimpleVector base, SimpleVector a, float fa, SimpleVector b, float fb) {
        SimpleVector v = new SimpleVector(base);
        v.add(new SimpleVector(a.x * fa + b.x * fb, a.y * fa + b.y * fb, a.z * fa + b.z * fb));
        return v;
    }

    /**
     * Fits the box to the analysis: "imageSize" {Width, Height}, the fields of view "cameraXFOV"
     * and "cameraYFOV" (degrees, as the saved scene keeps them), the camera's direction
     * "startVector" and up vector "endVector" {x, y, z}, and "floor", the four floor corners {x, y}
     * in image pixels (back-left, back-right, front-right, front-left): each box corner is where
     * the ray through its pixel meets the floor. The walls get the default height.
     */
    public synchronized void applyAnalysisJson(JSONObject json) throws JSONException {
        JSONObject size = json.getJSONObject("imageSize");
        float width = (float) size.getDouble("Width"), height = (float) size.getDouble("Height");
        JSONArray floor = json.getJSONArray("floor");
        // The reply gives degrees, and AppCache keeps radians.
        AppCache.cameraFovX = (float) Math.toRadians(json.getDouble("cameraXFOV"));
        AppCache.cameraFovY = (float) Math.toRadians(json.getDouble("cameraYFOV"));
        AppCache.setStartVector(vector(json.getJSONObject("startVector")));
        AppCache.setEndVector(vector(json.getJSONObject("endVector")));
        // The camera must take the new vectors before floorPoint casts rays from it.
        setupCamera();
        storeCameraPose();

        SimpleVector[] corners = new SimpleVector[5];
        for (int i = 0; i < 4; i++) {
            JSONObject p = floor.getJSONObject(i);
            // Pixels become offsets from the centre. For example, x 960 of width 1920 gives 0, and
            // y 0 gives -0.5.
            corners[i] = floorPoint((float) p.getDouble("x") / width - 0.5f, (float) p.getDouble("y") / height - 0.5f, 0);
            // A null means the corner's ray runs level, upward or backward and never meets the
            // floor.
            if (corners[i] == null) {
                throw new JSONException("floor corner " + i + " is not on the floor in view");
            }
        }
        // The width (corner 0 to 1) and the depth (corner 0 to 3) must each be at least MIN_SIZE.
        if (corners[0].distance(corners[1]) < MIN_SIZE || corners[0].distance(corners[3]) < MIN_SIZE) {
            throw new JSONException("the floor is too small");
        }
        corners[4] = new SimpleVector(corners[0]);
        boxCorners = corners;
        roomHeight = DEFAULT_HEIGHT;
        AppCache.sceneReady = true;
        requestRedraw();
    }

    private static SimpleVector vector(JSONObject v) throws JSONException {
        return new SimpleVector(v.getDouble("x"), v.getDouble("y"), v.getDouble("z"));
    }

    /** World direction through a photo point given in [-0.5, 0.5] from the centre. */
    private SimpleVector worldRay(float u, float v) {
        Camera cam = world.getCamera();
        // A negative vertical field of view means none was set, and the horizontal one is used for
        // both.
        float yFov = cam.getYFOV() < 0 ? cam.getFOV() : cam.getYFOV();
        SimpleVector d = new SimpleVector(u * cam.getFOV(), v * yFov, 1);
        // The inverse of the camera's back matrix turns the camera-space ray into world space.
        d.rotate(cam.getBack().invert3x3());
        return d;
    }

    /** Where the ray through a photo point meets the horizontal plane at height y; null above it. */
    private SimpleVector floorPoint(float u, float v, float y) {
        SimpleVector d = worldRay(u, v);
        SimpleVector p = world.getCamera().getPosition();
        // t is how far along the ray the plane lies. For example, camera y -10, plane y 0 and d.y
        // 0.5 give t 20.
        float t = (y - p.y) / d.y;
        if (d.y <= 0 || t <= 0) {
            return null;
        }
        d.scalarMul(t);
        p.add(d);
        return p;
    }

    /** The box changed: the walls are rebuilt, the controls refreshed and moved on the next frame. */
    public void requestRedraw() {
        rebuildWalls();
        dirty = true;
        refreshOverlay();
    }

    /** Shows the grips once a box exists, moves the rotate buttons and closes the loading dialog. */
    public void refreshOverlay() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int visibility = boxCorners != null ? View.VISIBLE : View.INVISIBLE;
                for (TextView arrow : activity.arrowViews) {
                    arrow.setVisibility(visibility);
                }
                // The scene counts as valid only when both back corners project onto the screen.
                activity.sceneValid = boxCorners != null && frameBuffer != null && getLabelPoints().size() == 2;
                activity.setArrowVisibility(0, activity.sceneValid ? View.VISIBLE : View.INVISIBLE);
                activity.setArrowVisibility(1, activity.sceneValid ? View.VISIBLE : View.INVISIBLE);
                ServerApiManager.getInstance().dismissLoadingDialog();
            }
        });
        activity.refreshRotateButtons();
    }

    /** How many world units a finger move of one pixel makes at the given point. */
    private float unitsPerPixel(SimpleVector at) {
        Camera cam = world.getCamera();
        // The depth is measured along the view direction and held at least 1, so points near or
        // behind the camera still move.
        float depth = Math.max(1f, at.calcSub(cam.getPosition()).calcDot(cam.getDirection()));
        // Before the surface exists, the cached view width is used, at least 1 px.
        float width = frameBuffer != null ? frameBuffer.getWidth() : Math.max(1, AppCache.getViewWidth());
        // For example, depth 30, FOV 1.2 and width 1200 give 0.03 units per pixel.
        return depth * cam.getFOV() / width;
    }

    private SimpleVector center() {
        SimpleVector c = new SimpleVector(0, 0, 0);
        for (int i = 0; i < 4; i++) {
            c.add(boxCorners[i]);
        }
        c.scalarMul(0.25f);
        return c;
    }

    /**
     * Drags one wall of the box: f1 the left wall and f2 the right one sideways, fb the back wall
     * away or nearer, c1 the ceiling and c4 the floor up or down.
     */
    public synchronized void onCubeDrag(float x, float y, float dx, float dy, String grip) {
        if (boxCorners == null || grip == null) {
            return;
        }
        SimpleVector across = boxCorners[1].calcSub(boxCorners[0]).normalize();
        SimpleVector along = boxCorners[3].calcSub(boxCorners[0]).normalize();
        if ("f1".equals(grip) || "f2".equals(grip)) {
            // Corners 0 and 3 form the left wall, and corners 1 and 2 the right.
            int a = "f1".equals(grip) ? 0 : 1, b = "f1".equals(grip) ? 3 : 2;
            float move = dx * unitsPerPixel(midpoint(boxCorners[a], boxCorners[b]));
            // Moving the left wall toward +across narrows the box; a drag that would leave it
            // narrower than MIN_SIZE is ignored.
            float width = boxCorners[1].distance(boxCorners[0]) + (a == 0 ? -move : move);
            if (width >= MIN_SIZE) {
                moveCorners(across, move, a, b);
            }
        } else if ("fb".equals(grip)) {
            // a floor line at depth z moves on screen by f*h/z^2 pixels per unit of depth
            SimpleVector mid = midpoint(boxCorners[0], boxCorners[1]);
            // across points back to front, so a positive move brings the back wall nearer.
            // floorY() + CAMERA_HEIGHT is the camera's height above the floor.
            float move = dy * unitsPerPixel(mid) * Math.max(1f, mid.calcSub(world.getCamera().getPosition()).length())
                    / (floorY() + CAMERA_HEIGHT);
            if (boxCorners[3].distance(boxCorners[0]) - move >= MIN_SIZE) {
                moveCorners(along, move, 0, 1);
            }
        } else if ("c1".equals(grip)) {
            // A finger moving up (negative dy) raises the ceiling; the height never drops below
            // MIN_SIZE.
            roomHeight = Math.max(MIN_SIZE, roomHeight - dy * unitsPerPixel(boxCorners[0]));
        } else if ("c4".equals(grip)) {
            // The floor is kept at least 1 unit (0.15 m) below the camera at y -10.
            float floor = Math.max(1f - CAMERA_HEIGHT, floorY() + dy * unitsPerPixel(center()));
            for (int i = 0; i < 4; i++) {
                boxCorners[i].y = floor;
            }
        }
        // Slot 4 has to follow corner 0 after every change.
        boxCorners[4] = new SimpleVector(boxCorners[0]);
        requestRedraw();
    }

    private static SimpleVector midpoint(SimpleVector a, SimpleVector b) {
        SimpleVector m = a.calcAdd(b);
        m.scalarMul(0.5f);
        return m;
    }

    private void moveCorners(SimpleVector direction, float amount, int a, int b) {
        SimpleVector step = new SimpleVector(direction);
        step.scalarMul(amount);
        boxCorners[a].add(step);
        boxCorners[b].add(step);
    }

    /** Turns the box about a vertical axis: through corner 1 for f1, corner 0 for f2, else its centre. */
    public synchronized void rotateCube(float angle, String grip) {
        if (boxCorners == null) {
            return;
        }
        // f1 turns about the opposite back corner, so that corner stays put. The pivot is copied
        // because the loop replaces the corner vectors.
        SimpleVector pivot = "f1".equals(grip) ? boxCorners[1] : "f2".equals(grip) ? boxCorners[0] : center();
        pivot = new SimpleVector(pivot);
        for (int i = 0; i < 4; i++) {
            SimpleVector v = boxCorners[i].calcSub(pivot);
            v.rotateY(angle);
            v.add(pivot);
            boxCorners[i] = v;
        }
        boxCorners[4] = new SimpleVector(boxCorners[0]);
        requestRedraw();
    }

    /** Screen positions of the back wall's bottom corners, "f1" left and "f2" right (x, y). */
    public HashMap<String, SimpleVector> getLabelPoints() {
        HashMap<String, SimpleVector> points = new HashMap<String, SimpleVector>();
        // The array is read once, so a box replaced during the call is never mixed with the old
        // one.
        SimpleVector[] corners = boxCorners;
        if (corners != null && frameBuffer != null) {
            putProjection(points, "f1", corners[0]);
            putProjection(points, "f2", corners[1]);
        }
        return points;
    }

    private void putProjection(HashMap<String, SimpleVector> points, String key, SimpleVector v) {
        SimpleVector p = Interact2D.project3D2D(world.getCamera(), frameBuffer, v);
        // A corner that cannot be projected is left out, so the map then holds fewer than two
        // keys.
        if (p != null) {
            points.put(key, p);
        }
    }

    public FrameBuffer getFrameBuffer() {
        return frameBuffer;
    }

    public Object3D getFrontWall() {
        return frontWall;
    }

    public Object3D getCeilingWall() {
        return ceilingWall;
    }

    public Object3D getRightWall() {
        return rightWall;
    }

    public Object3D getFloorWall() {
        return floorWall;
    }

    public Object3D getLeftWall() {
        return leftWall;
    }

    private SimpleVector raised(SimpleVector v, float h) {
        // y points down, so height is subtracted. For example, floor y 0 and height 17 give a top
        // at y -17.
        return new SimpleVector(v.x, v.y - h, v.z);
    }

    private Object3D quad(SimpleVector a, SimpleVector b, SimpleVector c, SimpleVector d, RGBColor color) {
        // There is room for exactly the two triangles of the quad.
        Object3D o = new Object3D(2);
        o.addTriangle(a, b, c);
        o.addTriangle(a, c, d);
        // With culling off, the faces show from inside the box; with collision on, picks can hit
        // the walls.
        o.setCulling(Object3D.CULLING_DISABLED);
        o.setCollisionMode(Object3D.COLLISION_CHECK_OTHERS);
        o.setTransparency(8);
        o.setAdditionalColor(color);
        o.build();
        world.addObject(o);
        return o;
    }

    /** The five walls as pickable objects, rebuilt from the corners. */
    private synchronized void rebuildWalls() {
        // The old walls leave the world first, so rebuilds do not pile up objects.
        for (Object3D o : new Object3D[] { frontWall, ceilingWall, rightWall, floorWall, leftWall }) {
            if (o != null) {
                world.removeObject(o);
            }
        }
        if (boxCorners == null) {
            frontWall = ceilingWall = rightWall = floorWall = leftWall = null;
            return;
        }
        SimpleVector[] c = boxCorners;
        SimpleVector[] t = { raised(c[0], roomHeight), raised(c[1], roomHeight), raised(c[2], roomHeight), raised(c[3], roomHeight) };
        RGBColor wallColor = new RGBColor(37, 151, 231);
        frontWall = quad(c[0], c[1], t[1], t[0], wallColor);
        leftWall = quad(c[3], c[0], t[0], t[3], wallColor);
        rightWall = quad(c[1], c[2], t[2], t[1], wallColor);
        floorWall = quad(c[0], c[1], c[2], c[3], new RGBColor(231, 160, 37));
        ceilingWall = quad(t[0], t[1], t[2], t[3], new RGBColor(200, 200, 200));
    }

    /**
     * The measuring span of the real-scale screen: from the floor to the ceiling in the middle of
     * the back wall, with its ruler object.
     */
    public synchronized void updateCubeGeometry() {
        if (boxCorners == null) {
            initBoxCorners();
        }
        rebuildWalls();
        lowerAnchor = midpoint(boxCorners[0], boxCorners[1]);
        upperAnchor = raised(lowerAnchor, roomHeight);
        updateArrowObject();
    }

    private void updateArrowObject() {
        removeArrowObject();
        SimpleVector across = boxCorners[1].calcSub(boxCorners[0]).normalize();
        // The ruler is 0.6 units (0.09 m) wide, centred on the span and parallel to the back wall.
        across.scalarMul(0.3f);
        arrowObject = quad(lowerAnchor.calcSub(across), lowerAnchor.calcAdd(across), upperAnchor.calcAdd(across),
                upperAnchor.calcSub(across), new RGBColor(255, 160, 0));
        // The ruler is not pickable, so picks pass through it to the walls.
        arrowObject.setCollisionMode(Object3D.COLLISION_CHECK_NONE);
    }

    public void removeArrowObject() {
        if (arrowObject != null) {
            world.removeObject(arrowObject);
            arrowObject = null;
        }
    }

    private SimpleVector anchorOf(ImageButton label) {
        if (lowerAnchor == null || upperAnchor == null) {
            return null;
        }
        // Labels are matched by identity; any other label, including the middle one, is anchored
        // at the span's midpoint.
        if (label == topLabelView) {
            return upperAnchor;
        }
        if (label == bottomLabelView) {
            return lowerAnchor;
        }
        return midpoint(lowerAnchor, upperAnchor);
    }

    /** Centres the label on its anchor's screen position; the middle one takes the length text beside it. */
    public void positionLabel(final ImageButton label) {
        SimpleVector anchor = anchorOf(label);
        if (label == null || anchor == null || frameBuffer == null) {
            return;
        }
        final SimpleVector p = Interact2D.project3D2D(world.getCamera(), frameBuffer, anchor);
        if (p == null) {
            return;
        }
        // The label is moved on its UI thread, since callers run on the GL or gesture thread.
        label.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) label.getLayoutParams();
                // Before the first layout, the view's size may still be 0; a fixed layout size is
                // preferred when one is set.
                int w = lp.width > 0 ? lp.width : label.getWidth(), h = lp.height > 0 ? lp.height : label.getHeight();
                lp.leftMargin = (int) p.x - w / 2;
                lp.topMargin = (int) p.y - h / 2;
                label.setLayoutParams(lp);
                if (label == middleLabelView && measureTextView != null) {
                    FrameLayout.LayoutParams tp = (FrameLayout.LayoutParams) measureTextView.getLayoutParams();
                    tp.leftMargin = (int) p.x + w / 2;
                    tp.topMargin = (int) p.y - measureTextView.getHeight() / 2;
                    measureTextView.setLayoutParams(tp);
                }
            }
        });
    }

    /**
     * Drags a label of the measuring span: the top and bottom ones move their end up or down, the
     * middle one moves the whole span along the back wall and up or down.
     */
    public synchronized void dragLabel(float x, float y, float dx, float dy, ImageButton label, double scale) {
        if (lowerAnchor == null || upperAnchor == null) {
            return;
        }
        float k = unitsPerPixel(anchorOf(label));
        if (label == topLabelView) {
            // The top end stays at least 0.1 unit above the bottom, which means a smaller y.
            upperAnchor.y = Math.min(upperAnchor.y + dy * k, lowerAnchor.y - 0.1f);
        } else if (label == bottomLabelView) {
            lowerAnchor.y = Math.max(lowerAnchor.y + dy * k, upperAnchor.y + 0.1f);
        } else {
            SimpleVector across = boxCorners[1].calcSub(boxCorners[0]).normalize();
            // The span moves along the back wall by dx and vertically by dy; the second direction
            // is given weight 0.
            SimpleVector step = offset(new SimpleVector(0, dy * k, 0), across, dx * k, across, 0);
            lowerAnchor.add(step);
            upperAnchor.add(step);
        }
        updateArrowObject();
        positionLabel(topLabelView);
        positionLabel(middleLabelView);
        positionLabel(bottomLabelView);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        dirty = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (frameBuffer != null) {
            // The old buffer is released before one is made for the new size.
            frameBuffer.dispose();
        }
        frameBuffer = new FrameBuffer(gl, width, height);
        requestRedraw();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // nothing else drives the gesture detector: its events are raised here, once per frame
        touchController.update();
        touchController.dispatchPendingEvents();
        // Labels and rotate buttons move here, after this frame's gesture events, so they follow
        // the latest box.
        if (dirty) {
            dirty = false;
            positionLabel(topLabelView);
            positionLabel(middleLabelView);
            positionLabel(bottomLabelView);
            activity.refreshRotateButtons();
        }
        if (frameBuffer != null) {
            // The buffer is cleared with alpha 0, so only the drawn box covers what lies behind.
            frameBuffer.clear(new RGBColor(0, 0, 0, 0));
            world.renderScene(frameBuffer);
            world.draw(frameBuffer);
            frameBuffer.display();
        }
    }
}
