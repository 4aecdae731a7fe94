/*
 * Lets the user fit a 3D room box over a captured photo: the photo sits under a jPCT scene view,
 * and touches on edge arrows, rotate buttons or the scene itself drag or rotate the box through
 * AnalyzeSceneRenderer. When no room bounds are cached, the photo is uploaded and a second request
 * follows, whose JSON reply places the box; if that reply fails to parse or apply, default camera
 * values and a reset box are used instead. The scene state kept in AppCache is snapshotted in
 * onCreate so Cancel or Back can write it back. Done copies the box corners into AppCache and
 * opens RealScaleActivity, and that screen's result code decides whether this one finishes.
 */
package com.evrinex.homestyler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.controls.IconAndTextViewExtended;
import com.evrinex.homestyler.controls.ImageOverlay;
import com.evrinex.homestyler.network.ImageOperationTask;
import com.evrinex.homestyler.network.ImageUploadTask;
import com.evrinex.homestyler.room3d.AnalyzeSceneRenderer;
import com.evrinex.homestyler.room3d.SceneView;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.Logger;
import com.evrinex.homestyler.util.ServerApiManager;
import com.evrinex.homestyler.util.TimeoutWatcher;
import com.evrinex.homestyler.util.gesture.GestureDetector2;
import com.evrinex.homestyler.util.gesture.GestureListener;
import com.evrinex.homestyler.util.gesture.PanGesture;
import com.evrinex.homestyler.util.gesture.RotateGesture;
import com.evrinex.homestyler.util.gesture.ScaleGesture;
import com.evrinex.homestyler.util.gesture.TapEvent;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;
import com.threed.jpct.Interact2D;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Acts as the touch listener for its own rotate buttons, as the ResultListener for the upload and
 * operation tasks, and as the object handed to GestureDetector2 in onCreate.
 */
public class AnalyzeActivity extends Activity implements OnTouchListener,
        ResultListener, GestureListener {

    private AnalyzeSceneRenderer sceneRenderer = null;

    /**
     * Snapshot photo read from AppCache once in onCreate; it is shown under the scene, uploaded
     * for analysis, and set on the overlay again on every resume.
     */
    private Bitmap photoBitmap;

    /**
     * The jPCT world is shared by the renderer and by onPan's ray pick, so picking tests the same
     * camera and walls that are drawn.
     */
    private final World world = new World();

    private SceneView sceneView;

    /**
     * Slot 0 holds the button for label point f1 and slot 1 the button for f2; each is created the
     * first time refreshRotateButtons sees its point.
     */
    public final ImageButton[] rotateButtons = new ImageButton[2];

    private View rotateOverlay;

    /**
     * Raw screen coordinates of the previous touch event, used to compute per-move deltas for
     * arrow drags and rotate-button drags.
     */
    private float lastTouchX, lastTouchY;

    /**
     * True when the intent's from extra is tool; the value is passed on to RealScaleActivity and
     * changes how Cancel exits.
     */
    private boolean fromTool = false;

    private IconAndTextViewExtended doneButton;

    /**
     * Grip name being dragged (f1, f2, c1, c4 or fb), or null. It is set by a press on an arrow or
     * rotate button or by onPan's pick, and cleared on pointer up.
     */
    private String pressedGrip = null;

    public ArrayList<TextView> arrowViews = new ArrayList<TextView>();

    public boolean sceneValid = true;

    private ImageOverlay sceneOverlay;

    private View defaultButton;

    private IconAndTextViewExtended cancelButton;

    private FrameLayout rootLayout;

    /**
     * The fields from here down to sceneAnalyzed hold the AppCache and renderer state captured in
     * onCreate, which the Cancel handler writes back.
     */
    private SimpleVector[] savedRoomCorners;

    private SimpleVector[] savedRoomBounds;

    private SimpleVector[] savedGripVectors;

    private float[] savedFloats;

    private SimpleVector initialPosition;

    private SimpleVector initialDirection;

    private float savedFovX, savedFovY, savedZoomLevel, savedScale;

    private boolean sceneAnalyzed;

    private GestureDetector2 touchController;

    private RelativeLayout helpOverlay;

    /**
     * Calls uploadImage when it receives a message; onCreate hands it to TimeoutWatcher only when
     * no room bounds are cached.
     */
    private final UploadHandler uploadHandler = new UploadHandler(this);

    /**
     * Static and holding the activity only through a weak reference, so a queued message cannot
     * keep a destroyed activity in memory.
     */
    static class UploadHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public UploadHandler(Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(final Message msg) {
            // A message arriving after the activity is collected or finishing is ignored.
            final Context context = this.contextRef.get();
            if (context == null) {
                return;
            }
            AnalyzeActivity act = (AnalyzeActivity) context;
            if (act.isFinishing()) {
                return;
            }
            act.uploadImage();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppState.currentActivity = this;
        photoBitmap = AppCache.getSnapshotBitmap();
        // The launching intent must carry a from extra; without it this line throws.
        fromTool = getIntent().getExtras().get("from").equals("tool");
        // Views stack in the order they are added: the photo at the bottom, the GL scene above it,
        // and the button bar on top along the bottom edge.
        rootLayout = new FrameLayout(getApplication());
        sceneOverlay = new ImageOverlay(this);
        sceneOverlay.setImageBitmap(photoBitmap);
        rootLayout.addView(sceneOverlay, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchController = new GestureDetector2(this);
        sceneRenderer = new AnalyzeSceneRenderer(this, world, touchController);
        sceneView = new SceneView(sceneRenderer, this, 16, 8, true);
        // Places the scene's surface above the photo so the box is drawn over the image.
        sceneView.setZOrderMediaOverlay(true);
        rootLayout.addView(sceneView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.analyze_buttons, null);
        LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        rootLayout.addView(v, lp);
        // Consuming the down event keeps touches on the button bar from reaching the activity's
        // onTouchEvent and so the gesture detector.
        v.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent me) {
                if (me.getAction() == MotionEvent.ACTION_DOWN
                        || me.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                    return true;
                } else if (me.getAction() == MotionEvent.ACTION_UP
                        || me.getAction() == MotionEvent.ACTION_POINTER_UP) {

                }
                return false;
            }
        });

        // Arrays.copyOf copies only the arrays, so these saved snapshots share their SimpleVector
        // objects with AppCache.
        if (AppCache.getRoomCorners() != null)
            savedRoomCorners = Arrays.copyOf(AppCache.getRoomCorners(),
                    AppCache.getRoomCorners().length);
        // Bounds are saved before they are rebuilt from the corners below, so Cancel restores the
        // bounds as they were on entry.
        if (AppCache.getRoomBounds() != null)
            savedRoomBounds = Arrays.copyOf(AppCache.getRoomBounds(),
                    AppCache.getRoomBounds().length);
        savedFovX = AppCache.cameraFovX;
        savedFovY = AppCache.cameraFovY;
        savedZoomLevel = AppCache.getZoomLevel();
        savedScale = AppCache.renderScale;

        if (AppCache.getAnchorPoint() != null)
            savedFloats = Arrays.copyOf(AppCache.getAnchorPoint(),
                    AppCache.getAnchorPoint().length);

        if (AppCache.getEndVector() != null)
            initialPosition = new SimpleVector(AppCache.getEndVector());
        if (AppCache.getStartVector() != null)
            initialDirection = new SimpleVector(AppCache.getStartVector());
        // Captures whatever box corners the newly built renderer holds, possibly null, so Cancel
        // can put them back.
        if (sceneRenderer.boxCorners != null)
            savedGripVectors = Arrays.copyOf(sceneRenderer.boxCorners,
                    sceneRenderer.boxCorners.length);
        // Remembered so Cancel can restore whether the scene counted as ready.
        sceneAnalyzed = AppCache.sceneReady;
        setContentView(rootLayout);
        defaultButton = v.findViewById(R.id.btnDefault);
        doneButton = (IconAndTextViewExtended) v.findViewById(R.id.btnDone);
        cancelButton = (IconAndTextViewExtended) v.findViewById(R.id.btnCancel);

        // Replaces the room bounds with fresh SimpleVector copies of the room corners, one per
        // corner.
        if (AppCache.getRoomCorners() != null) {
            AppCache.setRoomBounds(new SimpleVector[AppCache.getRoomCorners().length]);
            for (int i = 0; i < AppCache.getRoomCorners().length; i++) {
                AppCache.getRoomBounds()[i] = new SimpleVector(
                        AppCache.getRoomCorners()[i]);
            }
        }

        ServerApiManager.getInstance().showBlockingLoadingDialog(this);
        // The arrows are created while the loading dialog is up, and all of them start invisible.
        createArrows();

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside tool mode finish is called first, but the restore below still runs,
                // followed by a second finish.
                if (!fromTool) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                // Restore the cached scene state saved in onCreate
                if (savedRoomCorners != null) {
                    AppCache.setRoomCorners(Arrays.copyOf(savedRoomCorners,
                            savedRoomCorners.length));
                } else {
                    AppCache.setRoomCorners(null);
                }
                if (savedRoomBounds != null) {
                    AppCache.setRoomBounds(Arrays.copyOf(savedRoomBounds,
                            savedRoomBounds.length));
                } else {
                    AppCache.setRoomBounds(null);
                }
                AppCache.cameraFovX = savedFovX;
                AppCache.cameraFovY = savedFovY;
                AppCache.setZoomLevel(savedZoomLevel);
                AppCache.renderScale = savedScale;
                if (savedFloats != null) {
                    AppCache.setAnchorPoint(Arrays.copyOf(savedFloats,
                            savedFloats.length));
                } else {
                    AppCache.setAnchorPoint(null);
                }
                if (initialPosition != null) {
                    AppCache.setEndVector(new SimpleVector(initialPosition));
                } else {
                    AppCache.setEndVector(null);
                }
                if (initialDirection != null) {
                    AppCache.setStartVector(new SimpleVector(initialDirection));
                } else {
                    AppCache.setStartVector(null);
                }
                // The renderer's box corners are restored too, since Done and resetScene derive
                // the room bounds from them.
                if (savedGripVectors != null) {
                    sceneRenderer.boxCorners = Arrays.copyOf(savedGripVectors,
                            savedGripVectors.length);
                } else {
                    sceneRenderer.boxCorners = null;
                }
                AppCache.sceneReady = sceneAnalyzed;
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Done and Default stay disabled until analysis succeeds, a failed analysis falls back to
        // resetScene, or cached bounds are loaded below.
        doneButton.setEnabled(false);
        defaultButton.setEnabled(false);
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so it cannot launch twice; onActivityResult enables it again when this
                // screen stays open.
                doneButton.setEnabled(false);

                // Expects at least five box corners; the first five are copied into a new
                // five-element room bounds array.
                if (sceneRenderer.boxCorners != null) {
                    AppCache.setRoomBounds(new SimpleVector[5]);
                    for (int x = 0; x < 5; x++)
                        AppCache.getRoomBounds()[x] = new SimpleVector(
                                sceneRenderer.boxCorners[x]);
                }
                AppCache.sceneRenderer = sceneRenderer;
                Intent i = new Intent(AnalyzeActivity.this,
                        RealScaleActivity.class);
                // The next screen receives the same origin this screen received, as tool or
                // gallery.
                if (fromTool) {
                    i.putExtra("from", "tool");
                } else {
                    i.putExtra("from", "gallery");
                }
                // Request code 0; the returned result code is handled in onActivityResult.
                startActivityForResult(i, 0);
                overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_left);
            }
        });

        defaultButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetScene();
            }
        });

        // With no cached bounds the upload starts through the handler; otherwise the cached bounds
        // place the box at once and both buttons are enabled.
        if (AppCache.getRoomBounds() == null)
            TimeoutWatcher.runWithTimeout(uploadHandler, 5000);
        else {
            sceneRenderer.boxCorners = new SimpleVector[5];
            // Copies only the array, so the renderer's corners and AppCache's bounds share
            // SimpleVector objects.
            sceneRenderer.boxCorners = Arrays.copyOf(AppCache.getRoomBounds(),
                    AppCache.getRoomBounds().length);
            sceneRenderer.requestRedraw();
            doneButton.setEnabled(true);
            defaultButton.setEnabled(true);
        }
    }

    /**
     * Adds the help overlay once; while one is showing, further calls do nothing. Tapping the
     * overlay fades it out.
     */
    public void showHelpOverlay() {
        if (helpOverlay == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            helpOverlay = (RelativeLayout) inflater.inflate(
                    R.layout.help_screen_3d_analysis, null);
            Animation anim = AnimationUtils.loadAnimation(this,
                    R.anim.help_screen_fadein);
            helpOverlay.startAnimation(anim);
            LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT
                            | Gravity.TOP);
            rootLayout.addView(helpOverlay, lp);
            helpOverlay.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    hideHelpOverlay();
                }
            });
        }
    }

    private void hideHelpOverlay() {
        if (helpOverlay != null) {
            Animation anim = AnimationUtils.loadAnimation(this,
                    R.anim.help_screen_fadeout);
            anim.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The faded view stays in rootLayout, invisible; clearing the field lets the
                    // next showHelpOverlay inflate and add a new one.
                    helpOverlay.setVisibility(View.INVISIBLE);
                    helpOverlay = null;
                }
            });
            helpOverlay.startAnimation(anim);

        }
    }

    /**
     * Reads g_uploadURL from the urls object of the app's JSON config and uploads the photo on the
     * shared executor; results come back through setResult(Object, String), where image_uploaded
     * is handled.
     */
    private void uploadImage() {
        new ImageUploadTask(
                this,
                this,
                AppState.getInstance().getJsonConfig(this).get("urls")
                        .getAsJsonObject().get("g_uploadURL").getAsString())
                .executeOnExecutor(AppState.executor, photoBitmap);
    }

    /**
     * Sets result code 12 without finishing; onActivityResult calls finish right after it.
     */
    public void finishWithSuccess() {
        setResult(12);
    }

    // ============================================================================
    // Pause/Resume handlers
    // ============================================================================

    private void pauseRenderer() {
        sceneView.onPause();
    }

    private void resumeRenderer() {
        sceneView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        pauseRenderer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The renderer is paused in both onPause and onStop, and resumed only in onResume.
        pauseRenderer();
        DebugLog.logContextExit(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Registers this screen as the current activity again each time it comes to the front.
        AppState.currentActivity = this;
        sceneOverlay.setImageBitmap(photoBitmap);
        resumeRenderer();
    }

    /**
     * Drags the grip already chosen, or, when none is chosen, casts a ray from the camera through
     * the touch point to pick one; the event that does the picking moves nothing.
     */
    @Override
    public void onPan(PanGesture pan) {
        if (pressedGrip != null) {
            sceneRenderer.onCubeDrag(pan.getX(), pan.getY(), pan.getDeltaX(), pan.getDeltaY(),
                    pressedGrip);
        } else {
            // Pick the wall under the touch point to choose the grip to drag
            SimpleVector frontPlane = Interact2D.reproject2D3DWS(world.getCamera(),
                    sceneRenderer.getFrameBuffer(), (int) pan.getX(),
                    (int) pan.getY()).normalize();
            // jPCT returns the distance and the object hit; the object is null when nothing lies
            // within 10000 units along the ray.
            Object[] trace = world.calcMinDistanceAndObject3D(world.getCamera().getPosition(), frontPlane, 10000.0f);
            if (trace[1] != null) {
                // Ceiling, right, floor and left walls map to the same grips the arrows use (c1,
                // f2, c4, f1), and the front wall maps to fb. The grip then stays chosen until a
                // pointer-up clears it.
                if (trace[1] == sceneRenderer.getFrontWall()) {
                    pressedGrip = "fb";
                } else if (trace[1] == sceneRenderer.getCeilingWall()) {
                    pressedGrip = "c1";
                } else if (trace[1] == sceneRenderer.getRightWall()) {
                    pressedGrip = "f2";
                } else if (trace[1] == sceneRenderer.getFloorWall()) {
                    pressedGrip = "c4";
                } else if (trace[1] == sceneRenderer.getLeftWall()) {
                    pressedGrip = "f1";
                }

            }
        }
    }

    /**
     * Scale gestures are ignored.
     */
    @Override
    public void onScale(ScaleGesture scale) {
    }

    @Override
    public void onRotate(RotateGesture rotate) {
        rootLayout.postInvalidate();
        // Rotates the box by the gesture angle, with an empty grip name.
        sceneRenderer.rotateCube(rotate.getAngle(), "");

    }

    /**
     * Creates a button centred on the projected point, tags it with the grip name, and routes its
     * touches to this activity's onTouch.
     */
    private ImageButton createRotateButton(SimpleVector point, String name,
            int resId) {
        ImageButton button = new ImageButton(this);
        button.setBackgroundResource(resId);
        rootLayout.addView(button);
        button.requestLayout();
        LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        // Subtracts half the arrow size to centre the button. The dimension is cut to an int
        // before halving, so a 65 px width gives 32 and a point at x 300 gives a margin of 268.
        lp.leftMargin = (int) (point.x - (int) getResources().getDimension(
                R.dimen.rotate_arrow_width) / 2);
        lp.topMargin = (int) (point.y - (int) getResources().getDimension(
                R.dimen.rotate_arrow_height) / 2);
        button.setLayoutParams(lp);
        button.setTag(name);
        button.setOnTouchListener(this);
        return button;
    }

    /**
     * Runs on the UI thread because it changes views. Label points f1 and f2 position
     * rotateButtons[0] and [1], creating each button the first time its point appears and moving
     * it afterwards; a missing point leaves its button where it was.
     */
    public void refreshRotateButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    HashMap<String, SimpleVector> points = sceneRenderer
                            .getLabelPoints();
                    for (int x = 0; x < 2; x++) {
                        String key = "f" + (x + 1);
                        SimpleVector point = points.get(key);
                        if (point != null) {
                            if (rotateButtons[x] == null) {
                                rotateButtons[x] = createRotateButton(point,
                                        key, R.drawable.rotate_icon);
                            } else {
                                LayoutParams lp = (LayoutParams) rotateButtons[x]
                                        .getLayoutParams();
                                lp.leftMargin = (int) (point.x - (int) getResources()
                                        .getDimension(
                                                R.dimen.rotate_arrow_width) / 2);
                                lp.topMargin = (int) (point.y - (int) getResources()
                                        .getDimension(
                                                R.dimen.rotate_arrow_height) / 2);
                                rotateButtons[x].setLayoutParams(lp);
                            }

                        }
                    }
                    rootLayout.invalidate();
                } catch (Exception e) {
                    // Errors are only printed, and any buttons already moved keep their new place.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a single overlay beside the pressed rotate button. Below API level 11 it is inflated
     * but never added, because View.getX and getY do not exist there.
     */
    private void showRotateOverlay(View currBtn) {
        if (rotateOverlay == null) {
            rotateOverlay = LayoutInflater.from(this).inflate(
                    R.layout.analyze_rotate, null);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            if (Build.VERSION.SDK_INT >= 11) {
                lp.topMargin = (int) currBtn.getY();
                // The left edge sits half an arrow width plus the pressed padding to the left of
                // the button's x.
                lp.leftMargin = (int) currBtn.getX()
                        - (int) getResources().getDimension(
                                R.dimen.rotate_arrow_width)
                        / 2
                        - (int) getResources().getDimension(
                                R.dimen.rotate_arrow_pressed_padding);
                rootLayout.addView(rotateOverlay, lp);
            }
        }
    }

    private void hideRotateOverlay() {
        if (rotateOverlay != null) {
            rootLayout.removeView(rotateOverlay);
            rotateOverlay = null;
        }
    }

    /**
     * Creates the four edge arrows in the order left (f1), top (c1), right (f2), bottom (c4). When
     * called on the UI thread, as from onCreate, runOnUiThread runs each at once, so arrowViews
     * keeps that order.
     */
    public void createArrows() {
        for (int x = 1; x <= 4; x++) {
            createArrow(x);
        }
    }

    public void createArrow(final int x) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final TextView button = (TextView) inflater.inflate(
                        R.layout.analyze_arrow, null);
                rootLayout.addView(button);
                button.requestLayout();
                LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                // Arrows start invisible; the public arrowViews list keeps a handle to each one.
                button.setVisibility(View.INVISIBLE);
                arrowViews.add(button);
                switch (x) {
                    case 1:
                        button.setText(getResources().getString(
                                R.string.icon_real_scale_arrow_2));
                        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                        button.setLayoutParams(lp);
                        // The tag is the grip name that the arrow's touch handler passes to
                        // onCubeDrag.
                        button.setTag("f1");
                        bindArrowTouch(button, x);
                        break;
                    case 2:
                        button.setText(getResources().getString(
                                R.string.icon_real_scale_arrow_4));
                        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        button.setLayoutParams(lp);
                        button.setTag("c1");
                        bindArrowTouch(button, x);
                        break;
                    case 3:
                        button.setText(getResources().getString(
                                R.string.icon_real_scale_arrow_1));
                        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                        button.setLayoutParams(lp);
                        button.setTag("f2");
                        bindArrowTouch(button, x);
                        break;
                    case 4:
                        button.setText(getResources().getString(
                                R.string.icon_real_scale_arrow_3));
                        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        // Only the bottom arrow gets a margin, which lifts it above the bottom
                        // edge of the screen.
                        lp.bottomMargin = (int) getResources().getDimension(
                                R.dimen.arrow_dist_from_bottom_screen);
                        button.setLayoutParams(lp);
                        button.setTag("c4");
                        bindArrowTouch(button, x);
                        break;
                }
            }
        });
    }

    @Override
    public void onTap(TapEvent tap) {
        Logger.error("AUTODESK", "Controller - tap");
    }

    /**
     * A press records the tag as pressedGrip along with the raw start point, a move passes the raw
     * position and delta to onCubeDrag, and a release clears the grip.
     */
    private void bindArrowTouch(final TextView button, int index) {

        button.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent me) {

                try {

                    if (me.getAction() == MotionEvent.ACTION_DOWN
                            || me.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                        pressedGrip = v.getTag().toString();

                        lastTouchX = me.getRawX();
                        lastTouchY = me.getRawY();
                    } else if (me.getAction() == MotionEvent.ACTION_UP
                            || me.getAction() == MotionEvent.ACTION_POINTER_UP) {
                        pressedGrip = null;
                    }

                    if (me.getAction() == MotionEvent.ACTION_MOVE) {
                        final float currX = me.getRawX();
                        final float currY = me.getRawY();
                        float dX, dY;

                        dX = currX - lastTouchX;
                        dY = currY - lastTouchY;

                        rootLayout.postInvalidate();

                        // Moves with no horizontal change are skipped even when y changed: a 0 px
                        // by 12 px move sends nothing, though the last point still advances.
                        if (dX != 0) {
                            sceneRenderer.onCubeDrag(currX, currY, dX, dY,
                                    pressedGrip);
                        }
                        lastTouchX = currX;
                        lastTouchY = currY;

                    }

                    Logger.error("AUTODESK", "arrow");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false leaves the event to the view's own handling.
                return false;
            }
        });

    }

    /**
     * Feeds every pointer down, up and move to GestureDetector2, then still passes the event on to
     * the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {

        try {
            int maskedAction = me.getAction() & MotionEvent.ACTION_MASK;

            // Index of the pointer that changed. When a second finger goes down the action is
            // 0x0105, so the mask gives ACTION_POINTER_DOWN (5) and the shift by 8 gives index 1;
            // plain down and up give index 0.
            int pointerIndex = me.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

            float x = me.getX(pointerIndex);

            float y = me.getY(pointerIndex);

            int pointerId = me.getPointerId(pointerIndex);

            switch (maskedAction) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    touchController.onPointerDown(x, y, pointerId);
                    break;

                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    touchController.onPointerUp(me.getPointerId(pointerIndex));
                    // Clearing the grip on any pointer up makes the next pan pick a wall again.
                    pressedGrip = null;
                    break;
                }

                // A move event carries every active pointer, so each pointer's position is
                // reported, not only the one at pointerIndex.
                case MotionEvent.ACTION_MOVE: {
                    int size = me.getPointerCount();
                    for (int i = 0; i < size; i++) {
                        pointerId = me.getPointerId(i);
                        x = me.getX(i);
                        y = me.getY(i);
                        touchController.onPointerMove(x, y, pointerId);
                    }
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onTouchEvent(me);
    }

    /**
     * For rotate buttons, a press records the grip and shows the rotate overlay, and a release
     * hides it. A move rotates the box by a fixed step whose sign comes from the horizontal
     * direction.
     */
    @Override
    public boolean onTouch(View v, MotionEvent me) {

        if (me.getAction() == MotionEvent.ACTION_DOWN
                || me.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
            pressedGrip = v.getTag().toString();
            lastTouchX = me.getRawX();
            lastTouchY = me.getRawY();
            showRotateOverlay(v);
        } else if (me.getAction() == MotionEvent.ACTION_UP
                || me.getAction() == MotionEvent.ACTION_POINTER_UP) {
            pressedGrip = null;
            hideRotateOverlay();
        }

        if (me.getAction() == MotionEvent.ACTION_MOVE) {
            final float currX = me.getRawX();
            final float currY = me.getRawY();
            float dX, dY;

            dX = currX - lastTouchX;
            dY = currY - lastTouchY;

            rootLayout.postInvalidate();

            // Only the sign of dX counts: a 15 px move right rotates this button's grip by -0.02,
            // any move left rotates it by +0.02, and a purely vertical move does not rotate it.
            if (dX != 0) {
                if (dX > 0) {
                    sceneRenderer.rotateCube(-0.02f,
                            v.getTag().toString());
                } else {
                    sceneRenderer.rotateCube(0.02f, v.getTag()
                            .toString());
                }
            }
            lastTouchX = currX;
            lastTouchY = currY;

        }

        Logger.error("AUTODESK", "Grip moved");
        return false;

    }

    /**
     * Receives the background task results. On image_uploaded it starts the operation request, and
     * on analyze it applies the returned scene JSON; null data for any request code logs the code
     * and shows the no-connection message.
     */
    @Override
    public void setResult(Object data, String requestCode) {
        if (data == null) {
            DebugLog.logDebug(new String[]{"General Error",
                    "Error in Analyze (null)!",
                    requestCode == null ? "null" : requestCode});
            AppUtils.showNoConnection(this);
        } else {
            if ("image_uploaded".equals(requestCode)) {
                AppCache.setOnlineMode(true);
                try {
                    // The upload's result string becomes the snapshot's name before the operation
                    // request is sent with the same photo.
                    AppCache.getSnapshot().setName((String) data);
                    ImageOperationTask t = new ImageOperationTask(this, this);
                    t.bitmap = photoBitmap;
                    t.startOperation(
                            AppState.executor,
                            AppState.getInstance().getJsonConfig(this)
                                    .get("urls").getAsJsonObject()
                                    .get("g_operationURL").getAsString());
                } catch (Exception ex) {
                    AppUtils.showNoConnection(AnalyzeActivity.this);

                }
            } else if ("analyze".equals(requestCode)) {
                String string = (String) data;
                try {
                    JSONObject json = new JSONObject(string);
                    @SuppressWarnings("unchecked")
                    Iterator<String> it = json.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        String value = json.get(key).toString();
                        // Values that are JSON object text are parsed into nested objects, so the
                        // string value {"a":1} becomes a JSONObject before the renderer reads it.
                        if (value.startsWith("{")) {
                            json.put(key, new JSONObject(value.toString()));
                        }
                    }
                    Logger.error("AUTODESK", "JSON OK");
                    sceneRenderer.applyAnalysisJson(json);
                    AppCache.setOnlineMode(true);
                    // When no cached bounds existed, this is where Done and Default first become
                    // usable.
                    doneButton.setEnabled(true);
                    defaultButton.setEnabled(true);

                } catch (Exception je) {
                    Logger.error("AUTODESK", "Json error: " + je.getMessage());
                    try {
                        // Any failure while parsing or applying falls back to a default scene:
                        // fixed field-of-view angles converted from degrees to radians, default
                        // start and end vectors if either is missing, and a reset box.
                        AppUtils.showToastResource(
                                R.string.couldnt_analyze_scene, this, false);
                        AppCache.cameraFovX = (float) Math.toRadians(61.927513f);
                        AppCache.cameraFovY = (float) Math.toRadians(39.597755f);
                        // Both vectors are replaced together when either one is missing, so a
                        // single cached vector is not kept.
                        if (AppCache.getStartVector() == null
                                || AppCache.getEndVector() == null) {
                            AppCache.setStartVector(new SimpleVector(0, 0, 1));
                            AppCache.setEndVector(new SimpleVector(0, -1, 0));
                        }

                        AppCache.sceneReady = true;
                        // resetScene changes views, so it is posted to the UI thread.
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resetScene();
                            }
                        });
                    } catch (Exception e) {

                    }
                }

            }
        }
    }

    /**
     * The index must be 0 or 1, matching rotateButtons; a button that does not exist yet is
     * skipped.
     */
    public void setArrowVisibility(int index, int visibility) {
        if (rotateButtons[index] != null) {
            rotateButtons[index].setVisibility(visibility);
        }
    }

    /**
     * Rebuilds the default box in the renderer, copies its first five corners into fresh room
     * bounds, and enables Done and Default.
     */
    private void resetScene() {
        doneButton.setEnabled(true);
        defaultButton.setEnabled(true);
        sceneRenderer.initBoxCorners();
        AppCache.setRoomBounds(new SimpleVector[5]);
        for (int x = 0; x < 5; x++)
            AppCache.getRoomBounds()[x] = new SimpleVector(
                    sceneRenderer.boxCorners[x]);
        sceneRenderer.refreshOverlay();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 25 ends this screen with result 12, and 35 ends it with whatever result is
        // already set. Any other code keeps it open, enables Done again and shows the help
        // overlay.
        if (resultCode == 25) {
            finishWithSuccess();
            finish();
        } else if (resultCode == 35) {
            finish();
        } else {
            doneButton.setEnabled(true);
            showHelpOverlay();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.logContext(this);
    }

    /**
     * Back acts exactly like the Cancel button; other keys return false without calling the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                cancelButton.performClick();
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        return handled;
    }

}
