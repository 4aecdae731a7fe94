/*
 * Runs an ARCore session on a GL surface and draws a labelled dimension box for the product picked
 * in the AR catalog, anchored where a tap meets a detected plane. Gestures arrive on the UI thread
 * through TouchGestureDetector and reach the GL thread through fields (queuedTap, capturePhoto,
 * boundsChanged, anchor, scale) that onDrawFrame reads each frame. A catalog pick starts a model
 * download, and its completion message to the handler sets modelReady; only after that are taps
 * turned into anchors and the box drawn. Photos are read back from the GL frame and saved, while
 * screen videos come from a bound RecordService that reports through RecordListener.
 */
package com.evrinex.homestyler.ar;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.android.texample2.GLText;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.callbacks.TouchListener;
import com.evrinex.homestyler.database.obj.Product;
import com.evrinex.homestyler.prods.ProductsCatalogARActivity;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.Vector2D;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The AR screen: places the product chosen in the AR catalog on the floor the camera sees, shows
 * its dimension box, and takes photos and screen videos to share.
 */
public class ARActivity extends Activity implements GLSurfaceView.Renderer, TouchListener, RecordService.RecordListener {

    /**
     * Tells the two results apart in onActivityResult: the catalog pick and the user's consent to
     * screen capture.
     */
    private static final int REQUEST_CATALOG = 1;
    private static final int REQUEST_SCREEN_CAPTURE = 2;

    private GLSurfaceView surfaceView;
    private PrinterTextView hintView;
    private Button recordButton;
    private Session session;
    private DisplayRotationHelper displayRotationHelper;
    private TouchGestureDetector gestureDetector;
    private final BoxRenderer boxRenderer = new BoxRenderer();
    private GLText labelRenderer;

    private Product product;
    /**
     * Written on the UI thread and read on the GL thread; false from a new catalog pick until that
     * product's files are on disk.
     */
    private volatile boolean modelReady;
    /**
     * Set when a model becomes ready so that the box is resized to the product in onDrawFrame, on
     * the GL thread, rather than in the handler.
     */
    private volatile boolean boundsChanged;
    /**
     * Holds only the latest touch for the GL thread, and a newer touch replaces one not yet read.
     * It is a copy made with MotionEvent.obtain because the framework reuses the event object it
     * passes in.
     */
    private volatile MotionEvent queuedTap;
    private volatile boolean capturePhoto;
    /**
     * Null until the first tap lands on a plane; after that it is moved or turned, never cleared.
     */
    private volatile RotatableAnchor anchor;
    /**
     * Product sizes are in centimetres and the AR world is in metres; pinching multiplies this.
     */
    private float scale = 0.01f;
    /**
     * Filled again every frame rather than allocated per frame.
     */
    private final float[] anchorMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    /**
     * Set in onSurfaceChanged; used for the photo size and to turn a two-finger pan into metres.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Kept so that the 512 message can hand the saved picture to the share popup.
     */
    private Bitmap photo;

    /**
     * Null until the service connects and again after it disconnects.
     */
    private RecordService recordService;
    private MediaProjectionManager projectionManager;

    /**
     * 256: a model's files are on disk; 512: the photo is saved.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A 256 message is accepted only when its obj equals the current product's internal
            // id, so a download finishing for a product that has since been replaced is ignored.
            if (msg.what == 256 && product != null && product.getInternalId().equals(msg.obj)) {
                modelReady = true;
                // The box takes its size from this product on the next frame.
                boundsChanged = true;
                hintView.setPrintText(getString(R.string.ar_hint_place));
                hintView.startPrinting();
            } else if (msg.what == 512) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                new SharePopupWindow(ARActivity.this, intent, photo, null).showAtLocation(surfaceView, Gravity.BOTTOM, 0, 0);
            }
        }
    };

    private final ServiceConnection recordConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            recordService = ((RecordService.RecordBinder) binder).getService();
            recordService.setRecordListener(ARActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            recordService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar);
        surfaceView = (GLSurfaceView) findViewById(R.id.ar_surface);
        hintView = (PrinterTextView) findViewById(R.id.ar_hint);
        recordButton = (Button) findViewById(R.id.ar_record);

        displayRotationHelper = new DisplayRotationHelper(this);
        // Every gesture callback below comes from this detector; this activity is its
        // TouchListener.
        gestureDetector = new TouchGestureDetector(10, this, this);
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        // An OpenGL ES 2 context is needed because all of the drawing goes through GLES20.
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(this);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning true keeps the rest of the gesture (moves and ups) coming to this
                // listener.
                return true;
            }
        });

        findViewById(R.id.ar_catalog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ARActivity.this, ProductsCatalogARActivity.class);
                intent.putExtra("source", "product catalog source ar");
                // The pick comes back to onActivityResult under REQUEST_CATALOG.
                startActivityForResult(intent, REQUEST_CATALOG);
            }
        });
        findViewById(R.id.ar_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ArPermissions.hasStoragePermissions(ARActivity.this)) {
                    ArPermissions.requestStoragePermissions(ARActivity.this);
                } else {
                    // The photo is only flagged here. onDrawFrame takes it, because the capture
                    // reads the GL frame.
                    capturePhoto = true;
                }
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ArPermissions.hasStoragePermissions(ARActivity.this)) {
                    ArPermissions.requestStoragePermissions(ARActivity.this);
                } else if (recordService.isRecording()) {
                    recordService.stopRecording();
                } else {
                    // The user's consent comes back to onActivityResult under
                    // REQUEST_SCREEN_CAPTURE, and recording starts there.
                    startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
                }
            }
        });

        // The listener is set in onServiceConnected, so recording callbacks reach this screen only
        // once the binding is up.
        bindService(new Intent(this, RecordService.class), recordConnection, BIND_AUTO_CREATE);
        hintView.setPrintText(getString(R.string.ar_hint_catalog));
        hintView.startPrinting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session is created here rather than in onCreate so that a missing camera permission
        // can be asked for first.
        if (session == null) {
            // The permission answer comes back through onRequestPermissionsResult, then onResume
            // runs again.
            if (!CameraPermissions.hasCameraPermission(this)) {
                CameraPermissions.requestCameraPermission(this);
                return;
            }
            session = new Session(this);
        }
        // The session is resumed before the surface, so the first onDrawFrame updates a running
        // session.
        session.resume();
        surfaceView.onResume();
        displayRotationHelper.registerListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without a session (camera permission still missing) onResume returned early, so there is
        // nothing to pause.
        if (session != null) {
            displayRotationHelper.unregisterListener();
            surfaceView.onPause();
            session.pause();
        }
    }

    @Override
    protected void onDestroy() {
        unbindService(recordConnection);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If the camera is refused, the screen closes, because nothing here works without the
        // camera.
        if (requestCode == 1 && !ArPermissions.isPermissionGranted(permissions, grantResults, Manifest.permission.CAMERA)) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A catalog pick returns resultCode 13, and the chosen product is read from AppCache
        // rather than from the result intent.
        if (requestCode == REQUEST_CATALOG && resultCode == 13) {
            product = AppCache.getHoveredProduct();
            // Stops taps and drawing until the new model's files are on disk; any anchor already
            // placed stays.
            modelReady = false;
            AssetDownloader.getInstance(this).prepare(product.getInternalId(), product.getModel().getObjUrl(), product.getModel().getTxtrUrl(), handler);
        } else if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == RESULT_OK) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The projection is given before the video config, and both are given before recording
            // starts. The full display size makes the video match the screen.
            recordService.setMediaProjection(projectionManager.getMediaProjection(resultCode, data));
            recordService.setVideoConfig(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
            recordService.startRecording();
        }
    }

    @Override
    public void onRecordingStarted() {
        recordButton.setText(R.string.ar_stop);
    }

    @Override
    public void onRecordingStopped() {
        recordButton.setText(R.string.ar_record);
        // The output path is read after the stop, when the file is finished.
        Uri video = Uri.fromFile(new File(recordService.getOutputPath()));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, video);
        new SharePopupWindow(this, intent, null, video).showAtLocation(surfaceView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * A tap places the model where it meets the floor, or moves it there.
     */
    @Override
    public void onTouchDown(MotionEvent event) {
        queuedTap = MotionEvent.obtain(event);
    }

    /**
     * A one-finger drag moves a placed model along the floor; the lone first finger of a pinch or
     * twist (its down) does not.
     */
    @Override
    public void onTouchUp(MotionEvent event) {
        // A drag only moves a model that is already placed; only onTouchDown can place one.
        if (anchor != null && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            queuedTap = MotionEvent.obtain(event);
        }
    }

    @Override
    public void onZoom(float currentDist, float prevDist) {
        // Taken from the change in finger distance: fingers going from 100 px to 150 px apart turn
        // 0.01 into 0.015, making the model 1.5 times larger.
        scale *= currentDist / prevDist;
    }

    /**
     * The detector's rotation grows for a clockwise twist on the screen (y points down), and a
     * positive turn of the anchor is counter-clockwise seen from above, so the sign is reversed.
     */
    @Override
    public void onTwist(float accumulatedRotation, float prevRotation, Vector2D current, Vector2D previous) {
        if (anchor != null) {
            // The accumulated rotation going from 10 to 15 turns the anchor by -5.
            anchor.rotate(session, prevRotation - accumulatedRotation);
        }
    }

    /**
     * A two-finger upward or downward move lifts or lowers the model, one view height per metre.
     */
    @Override
    public void onPan(Vector2D current, Vector2D previous, Vector2D finger, Vector2D prevFinger) {
        if (anchor != null) {
            // The translation is composed onto the anchor's pose, so the lift follows the anchor's
            // own up axis. A finger moving 200 px up a 1000 px view gives 200 / 1000 = 0.2 m.
            Pose lifted = anchor.getPose().compose(Pose.makeTranslation(0, (prevFinger.getY() - finger.getY()) / viewHeight, 0));
            // Each pan event places a fresh session anchor at the lifted pose.
            anchor.setAnchor(session.createAnchor(lifted));
        }
    }

    @Override
    public void onPinch(float dx, float dy) {
    }

    @Override
    public void onTwoFingerRotate(float scaleFactor, float scaleFinger, Vector2D p1, Vector2D p2) {
    }

    @Override
    public void onSingleTap(int width, int height) {
    }

    @Override
    public void onSingleFingerDrag(Vector2D corner1, Vector2D corner2) {
    }

    @Override
    public void onTwoFingerLift(Vector2D corner1, Vector2D corner2, Vector2D corner3, Vector2D corner4) {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);
        // The box and the font need a GL context, which exists only from this callback on.
        boxRenderer.initialize(this);
        labelRenderer = new GLText(getAssets());
        labelRenderer.load("fonts/default/regular.otf", 48, 2, 2);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The rotation helper keeps the size and applies it to the session in updateSession.
        displayRotationHelper.updateViewport(width, height);
        GLES20.glViewport(0, 0, width, height);
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The frame is cleared even without a session, so the surface shows blank rather than
        // stale content.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (session == null) {
            return;
        }
        // The display geometry must reach the session before update() so that the camera matrices
        // fit the current rotation.
        displayRotationHelper.updateSession(session);
        Frame frame = session.update();
        Camera camera = frame.getCamera();

        // The tap is taken and cleared so that each one is hit-tested once; taps made while the
        // model is not ready are dropped.
        MotionEvent tap = queuedTap;
        queuedTap = null;
        if (tap != null && modelReady) {
            for (HitResult hit : frame.hitTest(tap)) {
                Trackable trackable = hit.getTrackable();
                // Takes the first hit that lies inside a plane's detected polygon, skipping
                // feature points and any plane area outside the polygon.
                if (trackable instanceof Plane && ((Plane) trackable).isPoseInPolygon(hit.getHitPose())) {
                    if (anchor == null) {
                        // A new anchor starts with zero rotation.
                        anchor = new RotatableAnchor(0, hit.createAnchor());
                    } else {
                        // the model keeps its turn: the hit's place with the anchor's rotation
                        anchor.setAnchor(session.createAnchor(hit.getHitPose().extractTranslation().compose(anchor.getPose().extractRotation())));
                    }
                    break;
                }
            }
        }

        if (boundsChanged) {
            boundsChanged = false;
            // The box is centred on x and z with its base at y = 0, so it stands on the anchor;
            // xLen 80 gives -40 to 40. The values are in centimetres until scale is applied.
            boxRenderer.setBounds(-product.getxLen() / 2, product.getxLen() / 2, 0, product.getyLen(), -product.getzLen() / 2, product.getzLen() / 2);
        }
        // The box is drawn only while both the camera and the anchor are tracking.
        if (camera.getTrackingState() == TrackingState.TRACKING && modelReady && anchor != null
                && anchor.getAnchor().getTrackingState() == TrackingState.TRACKING) {
            // Near plane at 0.1 m, far plane at 100 m.
            camera.getProjectionMatrix(projectionMatrix, 0, 0.1f, 100.0f);
            camera.getViewMatrix(viewMatrix, 0);
            anchor.getPose().toMatrix(anchorMatrix, 0);
            // With scale 0.01, an 80 cm side becomes 0.8 m in the AR world.
            boxRenderer.setModelTransform(anchorMatrix, scale);
            boxRenderer.draw(viewMatrix, projectionMatrix);
            // The box draws its height label on the vertical edge (zLabel) and its depth label
            // along the depth edge (yLabel).
            boxRenderer.drawLabels(labelRenderer, viewMatrix, projectionMatrix, Math.round(product.getxLen()) + " cm",
                    Math.round(product.getzLen()) + " cm", Math.round(product.getyLen()) + " cm", 0.2f);
        }

        // The photo is read after the box and labels are drawn, so it contains them.
        if (capturePhoto) {
            capturePhoto = false;
            photo = ImageCapture.captureGlFrame(0, 0, viewWidth, viewHeight, gl);
            // The file is named from the current time, and the handler gets 512 once it is saved.
            ImageCapture.saveBitmap(photo, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".png", handler);
        }
    }
}
