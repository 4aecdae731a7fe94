/*
 * Runs an interactive concealment editor that covers part of a cached snapshot image with pixels
 * taken from another patch of the same image. Touches, pinches, steppers and the size slider move
 * or resize the patches through the static ConcealSession. Each change starts a background
 * ConcealTask, which renders into a copy of the committed image and shows that copy as a preview.
 * Apply or auto-apply makes the preview the new committed image and keeps the old one for undo and
 * redo. Done stores the committed image back into AppCache and finishes with a result code; in
 * online mode, camera and room-corner data from AppCache also enable a 3D patch mode.
 */
package com.evrinex.homestyler;

import CyriLia.ConcealSession;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.evrinex.homestyler.callbacks.PointTransformListener;
import com.evrinex.homestyler.controls.IconAndTextViewExtended;
import com.evrinex.homestyler.controls.SelectionOverlay;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.BitmapUtils;
import com.evrinex.homestyler.util.CachedBitmap;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.MultiTouchGestureDetector;
import com.evrinex.homestyler.util.Logger;
import com.evrinex.homestyler.util.PointMapper;
import com.evrinex.homestyler.util.Scene;
import com.evrinex.homestyler.util.ServerApiManager;
import com.evrinex.homestyler.util.UndoRedoStack;
import com.evrinex.homestyler.util.Vector2D;
import com.evrinex.homestyler.util.immersive.ConcealShowToggle;
import com.threed.jpct.Matrix;
import com.threed.jpct.SimpleVector;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * The activity is its own PointTransformListener, so the gesture detector built below reports
 * drags and pinches back to onSingleFingerDrag and onPinch.
 */
public class ConcealActivity extends Activity implements PointTransformListener {
	// UI references
	private SelectionOverlay selectionOverlay;
	/**
	 * Starts as the cached snapshot, but each ConcealTask replaces it with its rendered output, so
	 * after the first render it holds the latest preview rather than the untouched image.
	 */
	private Bitmap originalBitmap;
	/**
	 * The committed image that every render reads from; it changes only through apply, undo, redo
	 * and reset.
	 */
	private Bitmap currentBitmap;
	private ImageView cancelButton;
	private ImageView undoButton;
	private ImageView redoButton;
	private Button resetButton;
	private Button helpButton;
	private ImageView hideButton;
	private ImageView doneButton;

	// bottom right buttons
	private View applyButton;
	/**
	 * While checked, every touch release and stepper nudge commits its render through applyConceal
	 * instead of only previewing it.
	 */
	private CheckBox autoApplyCheckBox;
	private Button button2D;
	private Button button3D;
	private IconAndTextViewExtended sizeButton;
	private IconAndTextViewExtended advancedButton;
	private SeekBar sizeSeekBar;

	private Button copyModeButton;
	private Button textureModeButton;
	private Button blendModeButton;

	// scene matrices
	private float[] cameraRotation;
	private float focalLength;
	/**
	 * Four room corners times x, y and z gives 12 floats, which are passed to
	 * ConcealSession.init3D.
	 */
	private float[] patchCorners3D;

	// various layout elements
	private LinearLayout togglesLayout;
	private View sizePanel;
	private View advancedPanel;
	private View topBar;
	private View bottomBar;

	// conceal threads
	private volatile Thread renderThread = null;
	/**
	 * Holds at most one queued render; a newer request overwrites an unstarted one, so only the
	 * latest change is rendered after the running one.
	 */
	private volatile Thread pendingThread = null;

	// various variables
	private int patchSize = 120;
	/**
	 * Stores Bitmaps as plain objects, so callers cast the popped value back to Bitmap.
	 */
	private UndoRedoStack imageHistory = new UndoRedoStack();

	// handler for various touch callbacks
	private MultiTouchGestureDetector touchHandler =
		 new MultiTouchGestureDetector(10, this, this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conceal);

		selectionOverlay = (SelectionOverlay)findViewById(R.id.concealImgMain);

		// get image from cache
		originalBitmap = AppCache.getSnapshotBitmap();

		// check image validity
		if (originalBitmap == null || originalBitmap.isRecycled()) {
			finish();
			return;
		}
		// The committed and preview images start as the same object; the first render gives the
		// preview its own copy.
		currentBitmap = originalBitmap;
		selectionOverlay.setBitmap(originalBitmap);

		// constrain the undo and redo stacks by available memory
		Bitmap.Config bconf = originalBitmap.getConfig();
		// Any other config keeps the 4-byte estimate; only RGB_565 is counted as 2 bytes per
		// pixel.
		int bytesPerPixel = 4;
		if (bconf == Bitmap.Config.ARGB_8888) {
			bytesPerPixel = 4;
		} else if (bconf == Bitmap.Config.RGB_565) {
			bytesPerPixel = 2;
		}

		int numImages = BitmapUtils.maxImagesForMemory(
			 originalBitmap.getWidth(), originalBitmap.getHeight(), bytesPerPixel);
		// Ensures the history can hold at least one image even when the memory estimate allows
		// none.
		if (numImages == 0)
			numImages = 1;
		// Only lowers the stack's existing limit; for example, a limit of 10 with room for 3
		// images becomes 3.
		imageHistory.setMaxSize(Math.min(imageHistory.getMaxSize(), numImages));

		// Both bars must exist before the next calls, because updateHistoryButtons and
		// resetSession use the undo, redo, checkbox and 2D/3D views they look up.
		initTopBar();
		initBottomBar();
		updateHistoryButtons();

		loadSceneState();
	}

	/**
	 * Online mode must load the scene data before resetSession, because resetSession passes that
	 * data to init3D; offline, the 2D/3D toggles are removed entirely.
	 */
	private void loadSceneState() {
		if (AppCache.getOnlineMode())
			loadSceneMatrices();
		else
			togglesLayout.setVisibility(View.GONE);

		// contains conceal session reset
		resetSession();
	}

	private void loadSceneMatrices() {
		// get scene matrix
		Matrix matrix = AppCache.getSceneMatrix();
		// The cached matrix is stored in the app's aligned frame, so it is inverted back before
		// its rotation is read.
		matrix = Scene.invertAlignment(matrix);

		// get room corners in world coordinates
		SimpleVector corner0 = AppCache.getRoomCorners()[0];
		SimpleVector corner1 = AppCache.getRoomCorners()[1];
		SimpleVector corner2 = AppCache.getRoomCorners()[2];
		SimpleVector corner3 = AppCache.getRoomCorners()[3];

		// transform back to jPCT coordinates
		corner0 = Scene.alignVector(corner0);
		corner1 = Scene.alignVector(corner1);
		corner2 = Scene.alignVector(corner2);
		corner3 = Scene.alignVector(corner3);

		// negate the first and third axes of the rotation
		float[] mv = matrix.getDump();
		// getDump gives the 4x4 matrix as 16 floats; the rotation takes the first three of each of
		// the first three groups of four and skips the fourth entry of each group.
		cameraRotation = new float[9];
		cameraRotation[0] = -mv[0]; cameraRotation[1] = -mv[1]; cameraRotation[2] = -mv[2]; // column 1
		cameraRotation[3] =  mv[4]; cameraRotation[4] =  mv[5]; cameraRotation[5] =  mv[6]; // column 2
		cameraRotation[6] = -mv[8]; cameraRotation[7] = -mv[9]; cameraRotation[8] = -mv[10]; // column 3

		// Passed unchanged to init3D together with the rotation and corners.
		focalLength = AppCache.getCameraAngle();

		// construct points array
		patchCorners3D = new float[12];
		// Corners are flattened in index order 0 to 3, x then y then z for each one.
		patchCorners3D[0] = corner0.x; patchCorners3D[1] = corner0.y; patchCorners3D[2] = corner0.z;
		patchCorners3D[3] = corner1.x; patchCorners3D[4] = corner1.y; patchCorners3D[5] = corner1.z;
		patchCorners3D[6] = corner2.x; patchCorners3D[7] = corner2.y; patchCorners3D[8] = corner2.z;
		patchCorners3D[9] = corner3.x; patchCorners3D[10] = corner3.y; patchCorners3D[11] = corner3.z;
	}

	/**
	 * Each history button is enabled exactly when its stack holds at least one image.
	 */
	private void updateHistoryButtons() {
		if (imageHistory.getUndoStack().size() > 0)
			undoButton.setEnabled(true);
		else
			undoButton.setEnabled(false);
		if (imageHistory.getRedoStack().size() > 0)
			redoButton.setEnabled(true);
		else
			redoButton.setEnabled(false);
	}

	/**
	 * The bar is inflated and laid over the main layout at the top; findViewById can reach its
	 * buttons only after addContentView attaches it.
	 */
	private void initTopBar() {
		// initialize top bar
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(
			 Context.LAYOUT_INFLATER_SERVICE);
		topBar = inflater.inflate(R.layout.conceal_top_bar, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			 LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
			 Gravity.TOP);
		addContentView(topBar, params);

		// find views
		cancelButton = (ImageView)findViewById(R.id.btnCancel);
		AppUtils2.addPressFeedback(cancelButton);
		undoButton = (ImageView)findViewById(R.id.btnUndo);
		AppUtils2.addPressFeedback(undoButton);
		redoButton = (ImageView)findViewById(R.id.btnRedo);
		AppUtils2.addPressFeedback(redoButton);
		resetButton = (Button)findViewById(R.id.btnReset);
		AppUtils2.addPressFeedback(resetButton);
		helpButton = (Button)findViewById(R.id.btnHelp);
		AppUtils2.addPressFeedback(helpButton);
		hideButton = (ImageView)findViewById(R.id.btnHide);
		AppUtils2.addPressFeedback(hideButton);
		doneButton = (ImageView)findViewById(R.id.btnDone);
		AppUtils2.addPressFeedback(doneButton);

		// set callbacks
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DebugLog.logText("conceal cancel");
				finish();
			}
		});

		// Undo swaps the committed image with the newest undo entry and saves the replaced one for
		// redo.
		undoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bitmap bitmap = (Bitmap) imageHistory.popUndo();
				if (bitmap != null) {
					// The session's source image must be updated too, or later renders would still
					// read the image that was replaced.
					imageHistory.pushRedo(currentBitmap);
					currentBitmap = bitmap;

					// refresh conceal session
					ConcealSession.updateSrcImg(currentBitmap);
					selectionOverlay.setBitmap(currentBitmap);

					updateHistoryButtons();

					// render new image in background
					startConcealThread(null);
				}
			}
		});

		// Mirror of undo: the committed image goes onto the undo stack and the newest redo entry
		// becomes committed.
		redoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bitmap bitmap = (Bitmap) imageHistory.popRedo();
				if (bitmap != null) {
					imageHistory.pushUndo(currentBitmap);
					currentBitmap = bitmap;

					// refresh conceal session
					ConcealSession.updateSrcImg(currentBitmap);
					selectionOverlay.setBitmap(currentBitmap);

					updateHistoryButtons();
					startConcealThread(null);
				}
			}
		});

		// Reset reloads the snapshot from AppCache, so every applied change is discarded along
		// with the whole undo and redo history.
		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DebugLog.logText("conceal reset");
				clearPanels();

				resetSession();
				updateTransferModeButtons();

				imageHistory.clearAll();
				updateHistoryButtons();
			}
		});

		helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DebugLog.logText("conceal help");
				// Sets the shared AppCache flag before opening the help video in
				// VideoPlayerActivity.
				AppCache.videoPlayerLaunched = true;
				Intent videoActivity = new Intent(
					getBaseContext(), VideoPlayerActivity.class);
				// The video path comes from the config entry, with the built-in default used when
				// the entry is absent.
				String filepath = AppUtils2.getConfigString(
					"general", "concealHelpVideo",
					"http://media-host.example/ConfigFiles/Ver_1/videos/Concealer_1080.mp4");
				videoActivity.putExtra("path", filepath);
				ConcealActivity.this.startActivity(videoActivity);
			}
		});

		hideButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Open panels are closed first, then a ConcealShowToggle is built for both bars
				// and its click is run at once to toggle them.
				clearPanels();
				new ConcealShowToggle(ConcealActivity.this, v, true,
					topBar, bottomBar).onClick(v);
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DebugLog.logText("conceal done");
				// Cancel, done and the overlay are disabled before saving so the editor cannot be
				// changed or closed again while the loading dialog shows.
				ServerApiManager.getInstance().showBlockingLoadingDialog(ConcealActivity.this);
				cancelButton.setEnabled(false);
				doneButton.setEnabled(false);
				selectionOverlay.setEnabled(false);
				saveAndFinish();
			}
		});
	}

	/**
	 * Like the top bar, this bar is attached before its views are looked up.
	 */
	private void initBottomBar() {
		// initialize bottom bar
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(
			 Context.LAYOUT_INFLATER_SERVICE);
		bottomBar = inflater.inflate(R.layout.conceal_bottom_bar, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			 LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
			 Gravity.BOTTOM);
		addContentView(bottomBar, params);

		// find views
		applyButton = findViewById(R.id.btnApply);
		autoApplyCheckBox = (CheckBox)findViewById(R.id.autoApplyCheckbox);
		AppUtils2.addPressFeedback(autoApplyCheckBox);
		togglesLayout = (LinearLayout) findViewById(R.id.togglesLayout);
		button2D = (Button)findViewById(R.id.btn2D);
		button3D = (Button)findViewById(R.id.btn3D);
		sizeButton = (IconAndTextViewExtended)findViewById(R.id.btnSize);
		AppUtils2.addPressFeedback(sizeButton);
		advancedButton = (IconAndTextViewExtended)findViewById(R.id.btnAdvanced);
		AppUtils2.addPressFeedback(advancedButton);

		// The checkbox gets a left padding of 60 when grid or snap is on, or 90 on API 15 and
		// lower; otherwise its layout padding stays.
		if (AppCache.gridEnabled || AppCache.snapEnabled)
			autoApplyCheckBox.setPadding(60, 0, 0, 0);
		else if (Build.VERSION.SDK_INT <= 15)
			autoApplyCheckBox.setPadding(90, 0, 0, 0);

		// initialize callbacks
		applyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DebugLog.logText("conceal apply");
				applyConceal();
			}
		});

		autoApplyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only checking triggers an apply; unchecking, including the call in
					// onTouchEvent, does nothing here.
					if (isChecked) {
						DebugLog.logText("auto apply");
						applyConceal();
					}
			}
		});

		button2D.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The buttons are flipped first as if the switch succeeded and flipped back if
				// SetPatchMode refuses it.
				button2D.setEnabled(false);
				button3D.setEnabled(true);
				if (ConcealSession.GetPatchMode() !=
					 ConcealSession.PatchMode.PATCH_2D) {
					if (!ConcealSession.SetPatchMode(
						 ConcealSession.PatchMode.PATCH_2D)) {
						button2D.setEnabled(true);
						button3D.setEnabled(false);
					}

					// The overlay is refreshed whenever a switch was attempted, since patch
					// corners can differ between modes.
					updatePatchOverlay();
				}
			}
		});

		button3D.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				button2D.setEnabled(true);
				button3D.setEnabled(false);
				if (ConcealSession.GetPatchMode() !=
					 ConcealSession.PatchMode.PATCH_3D) {
					if (!ConcealSession.SetPatchMode(
						 ConcealSession.PatchMode.PATCH_3D)) {
						button2D.setEnabled(false);
						button3D.setEnabled(true);
					}

					updatePatchOverlay();
				}
			}
		});

		sizeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearPanels();
				showSizePanel();
			}
		});

		advancedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearPanels();
				showAdvancedPanel();
			}
		});
	}

	/**
	 * Renders run one at a time: with none active, a new thread starts at once; otherwise it waits
	 * in pendingThread. For example, if render A is running and the slider fires twice, the second
	 * request replaces the first in pendingThread, and A's done step starts only that one.
	 */
	private void startConcealThread(Runnable onDone) {
		// create conceal task
		if (onDone == null) {
			// The default done step shows the preview and starts any queued render on the UI
			// thread, so the thread fields are only changed from that thread.
			onDone = new Runnable() {
				@Override
				public void run() {
					// display new Bitmap
					selectionOverlay.setBitmap(originalBitmap);

					// start the next rendering thread, if any
					if (pendingThread != null) {
						// The queued thread becomes the running one, so later requests queue
						// behind it.
						renderThread = pendingThread;
						renderThread.start();
					} else {
						renderThread = null;
					}
					pendingThread = null;
				}
			};
		}

		// start rendering immediately
		if (renderThread == null) {
			// With no render running, this task starts at once.
			renderThread = new Thread(new ConcealTask(onDone));
			renderThread.start();
		} else {
			// wait for current render thread finish
			pendingThread = new Thread(new ConcealTask(onDone));
		}
	}

	// touch the selection, move and resize patches around
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch on the image closes the size and advanced panels.
		clearPanels();

		// The raw point is mapped with the bitmap size and cached view size into the space
		// ConcealSession hit-tests in; updatePatchOverlay maps the session's corners back with
		// toImagePoints.
		PointF pt = new PointF(event.getX(), event.getY());
		Logger.logDebug("_CONCEAL_", "touchPoint : (" + pt.x + "," +
							  pt.y + ")");

		// transform touchPoint into view coordinates
		pt = PointMapper.toViewPoint(pt,
											  originalBitmap.getWidth(), originalBitmap.getHeight(),
											  AppCache.getViewWidth(), AppCache.getViewHeight());

		Logger.logDebug("_CONCEAL_", "transformTouchPoint : (" + pt.x + "," +
							  pt.y + ")");

		ConcealSession.GetSelectedPatch();

		// Patch selection happens only on the first touch down; later move events act on that
		// selection through the gesture detector.
		if (event.getAction() ==  MotionEvent.ACTION_DOWN) {
			// think `touchBegin`
			ConcealSession.WhichPatch whichPatch =
				 ConcealSession.SelectPatchWithPoint(pt);
			Logger.logDebug("_CONCEAL_", "whichPatch : " +
								  whichPatch.name());

			// Grabbing the source patch turns auto-apply off, so moving the source does not commit
			// a render on release.
			if (whichPatch == ConcealSession.WhichPatch.SOURCE_PATCH) {
				// uncheck auto apply checkbox
				autoApplyCheckBox.setChecked(false);
			}
		}

		// Moves and scaling during the gesture come back through onSingleFingerDrag and onPinch.
		touchHandler.onTouchEvent(event);

		// Release is when a drag ends, so the render is started here rather than on each move.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// think `touchEnd`
			if (autoApplyCheckBox.isChecked())
				applyConceal();
			else
				startConcealThread(null);
		}

		// Returns true so the activity keeps receiving the rest of the gesture.
		return true;
	}

	/**
	 * Saves the committed image, not the preview, so unapplied patch moves are dropped.
	 */
	private void saveAndFinish() {
		// Dropping the thread references stops a render that finishes later from starting the
		// queued one.
		AppCache.setSnapshot(new CachedBitmap(currentBitmap));
		renderThread = null;
		pendingThread = null;
		ServerApiManager.getInstance().dismissLoadingDialog();

		// The caller receives result code 262 for a completed edit.
		setResult(262);
		finish();
	}

	/**
	 * Commits a render: the current committed image is pushed for undo, then when the render ends
	 * its output becomes the new committed image.
	 */
	private void applyConceal() {
		// create on done runnable
		Runnable applyDoneRunnable = new Runnable() {
			// Runs on the UI thread after ConcealTask has stored its output in originalBitmap.
			@Override
			public void run() {
				// use originalBitmap as currentBitmap
				currentBitmap = originalBitmap;

				// refresh conceal session
				ConcealSession.updateSrcImg(originalBitmap);

				selectionOverlay.setBitmap(originalBitmap);
				updateHistoryButtons();

				// Both thread fields are cleared, so a queued render is dropped without being
				// started and the next request starts fresh.
				renderThread = null;
				pendingThread = null;
				ServerApiManager.getInstance().dismissLoadingDialog();
			}
		};

		// The push happens before rendering, so undo returns to the image as it was before this
		// apply.
		imageHistory.pushUndo(currentBitmap);
		startConcealThread(applyDoneRunnable);
	}

	/**
	 *  reset everything and refresh patches
	 */
	private void resetSession() {
		// reset UI elements
		currentBitmap = AppCache.getSnapshotBitmap();
		// Both references point to the same fresh snapshot until the next render.
		originalBitmap = currentBitmap;
		selectionOverlay.setBitmap(originalBitmap);
		autoApplyCheckBox.setChecked(false);

		// conceal session reset
		patchSize = 120;
		// The seek bar exists only while the size panel is open; the default 120 shows as progress
		// 100.
		if (sizeSeekBar != null)
			sizeSeekBar.setProgress(patchSize - 20);

		// reset session
		ConcealSession.reset();
		// The session is rebuilt from the snapshot with the default side size before any 3D setup
		// or mode is applied.
		ConcealSession.init(currentBitmap, patchSize);
		if (AppCache.getOnlineMode()) {
			// cameraRotation and the corners are filled only in online mode, which is also the
			// only case that reads them here.
			if (!ConcealSession.init3D(cameraRotation, focalLength, patchCorners3D)) {
				// set toggles INVISIBLE to keep spacing
				togglesLayout.setVisibility(View.INVISIBLE);
			}
		}

		// set default modes
		ConcealSession.SetPatchMode(
			 ConcealSession.PatchMode.PATCH_2D);
		ConcealSession.SetPatchShape(
			 ConcealSession.PatchShape.SQUARE_PATCH);
		ConcealSession.SetPatchTransferMode(
			 ConcealSession.PatchTransferMode.MIXTURE_MODE);

		// update UI button states
		button2D.setEnabled(false);
		button3D.setEnabled(true);
		updatePatchOverlay();
	}

	/**
	 *  refresh patches representation in main UI
	 */
	private void updatePatchOverlay() {
		// update source patch bounding box
		ArrayList<PointF> srcPoints =
			 ConcealSession.GetPatchCorners(ConcealSession.WhichPatch.SOURCE_PATCH);
		// The session gives the corners of both patches, and both are mapped back to overlay
		// coordinates so the outlines follow the image.
		ArrayList<PointF> dstPoints =
			 ConcealSession.GetPatchCorners(ConcealSession.WhichPatch.TARGET_PATCH);

		// The same bitmap and view sizes used for touch mapping are used in reverse here.
		selectionOverlay.changeSrcPatchCorners(PointMapper.toImagePoints(
			 srcPoints,
			 originalBitmap.getWidth(), originalBitmap.getHeight(),
			 AppCache.getViewWidth(), AppCache.getViewHeight()));
		selectionOverlay.changeDestPatchCorners(PointMapper.toImagePoints(
			 dstPoints,
			 originalBitmap.getWidth(), originalBitmap.getHeight(),
			 AppCache.getViewWidth(), AppCache.getViewHeight()));

		Logger.logDebug("_CONCEAL_", "source patch : " +
							  PointMapper.pointsToString(srcPoints));
	}

	/**
	 * Each panel is removed from its parent and its field is nulled, so the show methods rebuild
	 * it on the next request.
	 */
	public void clearPanels() {
		if (advancedPanel != null) {
			((ViewGroup)advancedPanel.getParent()).removeView(advancedPanel);
			advancedPanel = null;
		}
		if (sizePanel != null) {
			((ViewGroup)sizePanel.getParent()).removeView(sizePanel);
			sizePanel = null;
			// Nulling the seek bar keeps resetSession from moving a detached slider.
			sizeSeekBar = null;
		}
	}

	/**
	 * Builds the size panel once, bottom-right, with a fixed width from resources.
	 */
	private void showSizePanel() {
		if (sizePanel == null) {
			LayoutInflater inflater = (LayoutInflater)this.getSystemService(
				 Context.LAYOUT_INFLATER_SERVICE);
			sizePanel = inflater.inflate(R.layout.conceal_size, null);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				 (int)getResources().getDimension(
					  R.dimen.scribble_button_scribble_options_dialog_width),
				 LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.RIGHT);
			// The panel sits above the bottom bar; the bar's measured height is used, so it is
			// positioned after layout.
			params.bottomMargin = bottomBar.getHeight() + (int)getResources()
				 .getDimension(R.dimen.action_bar_list_item_padding);
			params.rightMargin = (int)getResources()
				 .getDimension(R.dimen.action_bar_list_item_padding);
			addContentView(sizePanel, params);

			sizeSeekBar = (SeekBar)findViewById(R.id.seekBarConcealSize);
			// The progress is set before the listener is attached, so opening the panel does not
			// start a render.
			sizeSeekBar.setProgress(patchSize - 20);
			// Each slider step changes the side size and starts a preview render; the render queue
			// collapses quick steps to the latest one.
			sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
					// The seek bar progress is offset by 20, so a progress of 0 gives the smallest
					// patch side of 20.
					patchSize = 20 + progress;
					ConcealSession.setPatchSideSize(patchSize);
					updatePatchOverlay();

					// render new image in background
					startConcealThread(null);
				}
			});
		}
	}

	/**
	 * Builds the advanced panel once, holding the transfer-mode buttons and four one-step nudge
	 * controls.
	 */
	private void showAdvancedPanel() {
		if (advancedPanel == null) {
			LayoutInflater inflater = (LayoutInflater)this.getSystemService(
				 Context.LAYOUT_INFLATER_SERVICE);
			advancedPanel = inflater.inflate(R.layout.conceal_advanced, null);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				 LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				 Gravity.BOTTOM|Gravity.RIGHT);
			params.bottomMargin = bottomBar.getHeight() +
				 (int)getResources().getDimension(
					  R.dimen.action_bar_list_item_padding);
			params.rightMargin = (int)getResources().getDimension(
				 R.dimen.action_bar_list_item_padding);

			// Consuming touches on the panel keeps them from reaching onTouchEvent, which would
			// close the panel and pick patches under it.
			advancedPanel.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// consume all touch events
					return true;
				}
			});
			addContentView(advancedPanel, params);

			copyModeButton = (Button)findViewById(R.id.concealModeCopy);
			textureModeButton = (Button)findViewById(R.id.concealModeTexture);
			blendModeButton = (Button)findViewById(R.id.concealModeBlend);

			// The mode buttons are looked up before updateTransferModeButtons, which uses them.
			View stepperLeft = findViewById(R.id.concealStepperLeft);
			View stepperUp = findViewById(R.id.concealStepperUp);
			View stepperRight = findViewById(R.id.concealStepperRight);
			View stepperDown = findViewById(R.id.concealStepperDown);

			// initialize callbacks
			updateTransferModeButtons();

			// Each mode button sets its mode in the session, updates which button is disabled, and
			// renders a preview.
			copyModeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ConcealSession.SetPatchTransferMode(
						 ConcealSession.PatchTransferMode.PATCH_COPY);
					updateTransferModeButtons();
					startConcealThread(null);
				}
			});

			textureModeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ConcealSession.SetPatchTransferMode(
						 ConcealSession.PatchTransferMode.SEAMLESS_CLONE);
					updateTransferModeButtons();
					startConcealThread(null);
				}
			});

			blendModeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ConcealSession.SetPatchTransferMode(
						 ConcealSession.PatchTransferMode.MIXTURE_MODE);
					updateTransferModeButtons();
					startConcealThread(null);
				}
			});

			// Each stepper selects the target patch and moves it 5 units; negative x is left and
			// negative y is up.
			stepperLeft.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ConcealSession.SelectPatch(
						 ConcealSession.WhichPatch.TARGET_PATCH);
					// After the nudge, the overlay is redrawn, then the render is committed or
					// only previewed according to auto-apply, as on touch release.
					ConcealSession.nudgeSelectedPatch(-5, 0);
					updatePatchOverlay();
					if (autoApplyCheckBox.isChecked())
						applyConceal();
					else
						startConcealThread(null);
				}
			});

			stepperUp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ConcealSession.SelectPatch(
						 ConcealSession.WhichPatch.TARGET_PATCH);
					ConcealSession.nudgeSelectedPatch(0, -5);
					updatePatchOverlay();
					if (autoApplyCheckBox.isChecked())
						applyConceal();
					else
						startConcealThread(null);
				}
			});

			stepperRight.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ConcealSession.SelectPatch(
						 ConcealSession.WhichPatch.TARGET_PATCH);
					ConcealSession.nudgeSelectedPatch(5, 0);
					updatePatchOverlay();
					if (autoApplyCheckBox.isChecked())
						applyConceal();
					else
						startConcealThread(null);
				}
			});

			stepperDown.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ConcealSession.SelectPatch(
						 ConcealSession.WhichPatch.TARGET_PATCH);
					ConcealSession.nudgeSelectedPatch(0, 5);
					updatePatchOverlay();
					if (autoApplyCheckBox.isChecked())
						applyConceal();
					else
						startConcealThread(null);
				}
			});
		}
	}

	/**
	 * Only updates while the advanced panel exists; showAdvancedPanel calls this again when it
	 * rebuilds the panel.
	 */
	private void updateTransferModeButtons() {
		// update transfer mode button states
		if (advancedPanel != null) {
			ConcealSession.PatchTransferMode transferMode =
				 ConcealSession.GetPatchTransferMode();
			// The button of the active mode is disabled and the other two are enabled; a mode
			// matching none of the three changes nothing.
			if (transferMode == ConcealSession.PatchTransferMode.PATCH_COPY) {
				copyModeButton.setEnabled(false);
				textureModeButton.setEnabled(true);
				blendModeButton.setEnabled(true);
			} else if (transferMode ==
						  ConcealSession.PatchTransferMode.SEAMLESS_CLONE) {
				copyModeButton.setEnabled(true);
				textureModeButton.setEnabled(false);
				blendModeButton.setEnabled(true);
			} else if (transferMode ==
						  ConcealSession.PatchTransferMode.MIXTURE_MODE) {
				copyModeButton.setEnabled(true);
				textureModeButton.setEnabled(true);
				blendModeButton.setEnabled(false);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	// point transform delegate methods
	@Override
	public void onSingleFingerDrag(Vector2D p0, Vector2D p1) {
		// Only p0 is used as the drag position; p1 is ignored.
		PointF pt = new PointF(p0.getX(), p0.getY());

		Logger.logDebug("_CONCEAL_", "touchPoint : (" + pt.x + "," +
							  pt.y + ")");

		// transform touchPoint into view coordinates
		pt = PointMapper.toViewPoint(pt,
											  originalBitmap.getWidth(), originalBitmap.getHeight(),
											  AppCache.getViewWidth(), AppCache.getViewHeight());

		Logger.logDebug("_CONCEAL_", "transformTouchPoint : (" + pt.x + "," +
							  pt.y + ")");

		// A drag that began outside both patches moves nothing; a move here only redraws outlines,
		// and the render waits for release.
		if (ConcealSession.GetSelectedPatch() != ConcealSession.WhichPatch.NO_PATCH) {
			boolean moveSucceeded = ConcealSession.moveSelectedPatchTo(pt);
			Logger.logDebug("_CONCEAL_", "moveSucceeded : " + moveSucceeded);
			updatePatchOverlay();
		}
	}
	@Override
	public void onTwoFingerRotate(float f, float f2, Vector2D p1, Vector2D p2) { }
	@Override
	public void onPinch(float deltaX, float deltaY) {
		// The patch scales by the ratio of the two pinch values, for example 120 × 110 / 100 =
		// 132.
		float newSize = patchSize * (deltaX / deltaY);
		// Sizes outside 20 to 220 are rejected rather than clamped, so 200 × 1.2 = 240 leaves the
		// size unchanged; accepted sizes are truncated to int.
		if (newSize >= 20 && newSize <= 220) {
			patchSize = (int)newSize;
			ConcealSession.setPatchSideSize(patchSize);
			updatePatchOverlay();

			// render new image in background
			startConcealThread(null);
		}
	}
	@Override
	public void onTwoFingerLift(Vector2D p1, Vector2D p2, Vector2D p3, Vector2D p4) { }
	@Override
	public void onSingleTap(int w, int h) { }

	@Override
	protected void onPause() {
		super.onPause();
		// Reports the pause to the analytics agent; onResume reports the matching resume.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	// runnable task for multi-threading
	class ConcealTask implements Runnable {
		/**
		 * Runs on the UI thread after the render, either showing the preview or committing it.
		 */
		Runnable onDone;

		/**
		 * The done step is stored now and posted when the render ends.
		 */
		public ConcealTask(Runnable done) {
			onDone = done;
		}

		@Override
		public void run() {
			// The render writes into a mutable copy, so the committed image stays unchanged until
			// an apply adopts the copy.
			Bitmap outputBitmap = currentBitmap.copy(currentBitmap.getConfig(), true);
			ConcealSession.conceal(currentBitmap, outputBitmap);
			// The output becomes the preview that the done step shows or commits.
			originalBitmap = outputBitmap;
			// The done step is posted to the UI thread because it touches views and the thread
			// fields.
			runOnUiThread(onDone);
		}
	}
} // end ConcealActivity class
