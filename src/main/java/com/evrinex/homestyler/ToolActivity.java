/*
 * Runs the room redesign screen: a photo drawn by an ImageOverlay, a SceneView with its
 * SceneRenderer layered above it, and floating buttons, a product tag bar and delete tags added to
 * the same FrameLayout. onCreate reads the design from intent extras and AppCache and starts an
 * asynchronous scene load. After that, touches pass through MultiTouchGestureDetector into the
 * gesture callbacks, which move, rotate, scale, lift or select models and set isDirty. Saving is a
 * chain: onSaveStarted asks the renderer for a snapshot, onBitmapLoaded type 5 builds hotspots and
 * calls saveDesignWithImage, and setResult handles each server reply by its url string. onPause
 * captures the scene into AppCache.scene and onResume restores it after a 500 ms delay, while an
 * optional CountDownTimer asks the renderer for autosave captures whenever the design is dirty.
 */
package com.evrinex.homestyler;

import CyriLia.HotspotsGenerator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinex.homestyler.network.ImageUploadTask;
import com.evrinex.homestyler.network.ItemDetailsFetchTask;
import com.evrinex.homestyler.network.PostSaveUpdateTask;
import com.evrinex.homestyler.network.ProductListTask;
import com.evrinex.homestyler.dialogs.SaveDesignDialog;
import com.evrinex.homestyler.dialogs.SettingsDialog;
import com.evrinex.homestyler.callbacks.BitmapListener;
import com.evrinex.homestyler.callbacks.ItemActionListener;
import com.evrinex.homestyler.callbacks.ViewActionListener;
import com.evrinex.homestyler.callbacks.ImageDownloadListener;
import com.evrinex.homestyler.callbacks.PointTransformListener;
import com.evrinex.homestyler.callbacks.RefreshListener;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.callbacks.SelectionListener;
import com.evrinex.homestyler.controls.ImageOverlay;
import com.evrinex.homestyler.controls.colorPicker.ColorPickerDialog;
import com.evrinex.homestyler.controls.colorPicker.HorizontalGridViewProductTag;
import com.evrinex.homestyler.controls.colorPicker.ProductTagAdapter;
import com.evrinex.homestyler.controls.colorPicker.WallOrFloorDialog;
import com.evrinex.homestyler.database.obj.Product;
import com.evrinex.homestyler.share.ShareMenuPopup;
import com.evrinex.homestyler.helpers.dialog.DialogHelper;
import com.evrinex.homestyler.helpers.task.AnimationListenerAdapter;
import com.evrinex.homestyler.helpers.task.CallbackAsyncTask;
import com.evrinex.homestyler.helpers.callback.TaskCallback;
import com.evrinex.homestyler.helpers.graphics3d.BoundingBoxHelper;
import com.evrinex.homestyler.helpers.graphics3d.ModelWrapper;
import com.evrinex.homestyler.prods.ProductsCatalogActivity;
import com.evrinex.homestyler.room3d.SceneRenderer;
import com.evrinex.homestyler.room3d.SceneView;
import com.evrinex.homestyler.shoppinglist.ShoppingListProduct;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.ImageCacheManager;
import com.evrinex.homestyler.util.ImageLoader;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.Logger;
import com.evrinex.homestyler.util.MultiTouchGestureDetector;
import com.evrinex.homestyler.util.Scene;
import com.evrinex.homestyler.util.ServerApiManager;
import com.evrinex.homestyler.util.Vector2D;
import com.evrinex.homestyler.util.immersive.ConcealShowToggle;
import com.evrinex.homestyler.util.parsedObjects.AutosaveItem;
import com.evrinex.homestyler.util.parsedObjects.Item;
import com.evrinex.homestyler.util.parsedObjects.JsonGenerator;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Interact2D;
import com.threed.jpct.Loader;
import com.umeng.analytics.MobclickAgent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own toolbar click listener, the result sink for network tasks through
 * setResult, the renderer's loading and result listener, the receiver of snapshot bitmaps, and the
 * gesture target passed twice to MultiTouchGestureDetector.
 */
public class ToolActivity extends BaseFragmentActivity implements View.OnClickListener, ResultListener, RefreshListener, PointTransformListener, BitmapListener {

	/**
	 * detectWall only returns WallNone, WallLeft, WallFront or WallRight; the floor and ceiling
	 * values are never produced here.
	 */
	public enum WallSide {
		WallNone,
		WallLeft,
		WallFront,
		WallRight,
		WallFloor,
		WallCeilling,
	}

	/** The design title associated with the current design in the tool screen */
	private String designTitle;
	/** The design description associated with the current design in the tool screen */
	private String designDesc;
	/** The room type tag associated with the current design in the tool screen */
	private String roomType;
	/** An optional ID associated with the current design in the tool screen */
	private String designId;
	/**
	 * Read from the "isPublic" extra with a default of true, and handed to SaveDesignDialog with
	 * the other design details.
	 */
	private boolean isPublic;

	/** The management layer for rendering and interacting with the 3D model */
	private SceneRenderer renderer = null;
	/** The background image rendered behind the 3D model */
	private ImageOverlay imageOverlay;
	/** The shared initial background image */
	public Bitmap designBitmap;
	/** The GLSurfaceView in which the 3D model is rendered */
	public SceneView sceneView;
	/** Views containing the buttons/information for removing a 3D model */
	private final ArrayList<View> tagViews = new ArrayList<View>();
	/** The layout containing the background and SceneView */
	private FrameLayout frameLayout;
	/** The product tag bar displayed when tapping a 3D model */
	private View productTagBar;
	/** The product tag bar brand logo */
	private ImageView vendorImage;
	/** The product tag bar product name */
	private TextView productTitleView;
	/** The product tag bar button to duplicate an item */
	private View duplicateButton;
	/** The product tag bar button to restore scale of an item */
	private View restoreScaleButton;
	/** The product tag bar button to delete an item */
	private View removeButton;
	/** The product tag bar grid view of product images */
	private HorizontalGridViewProductTag productTagGrid;
	/** The click listener for the delete tags */
	private ProductTagClickListener tagClickListener;
	/**
	 * onKeyDown reads it: while it is null and no tag bar is open, Back goes to exitTool.
	 */
	private View productMenuView = null;
	/**
	 * Passed as the scene content to saveScreenshots when a type 3 snapshot arrives in
	 * onBitmapLoaded.
	 */
	private String screenshotTarget = null;
	/** A flag which is true when the renderer is ready to display a 3D model */
	private boolean renderReady = false;
	/** A flag cleared in the first onResume after onCreate */
	private boolean skipFirstResume = true;
	/**
	 * Set to false before launching the catalog, clean room or wall styling screens, so onPause
	 * skips the scene capture and onActivityResult skips restoreScene; onResume sets it back to
	 * true after each resume except the first.
	 */
	private boolean isResumable = true;
	/**
	 * exitTool sets it so the pause that follows finish() does not rebuild AppCache.scene;
	 * saveSceneState clears it again whether or not it skipped the build.
	 */
	private boolean skipSaveOnPause = false;
	/**
	 * Set when a product is added or when the photo is new; onRefresh uses it once to request a
	 * redraw, show the reminder toast, mark the design dirty and possibly show the lift help.
	 */
	public boolean needsSaveReminder = false;
	/**
	 * Chooses the quality string given to uploadDesign: "90" when true, "100" otherwise.
	 */
	public boolean lowQualityExport = false;
	/** Last known scale, reset for each object selected by user */
	private float zoomScale = 1f;
	/** The touch module used to process raw touch motion */
	private MultiTouchGestureDetector gestureHandler = new MultiTouchGestureDetector(10, this, this);
	/**
	 * Floating button placed near the selected model's projected bounding box corner; tapping it
	 * toggles the product tag bar.
	 */
	private ImageButton productButton;
	/**
	 * Floating button that raises or lowers the selected model while it is dragged vertically.
	 */
	private ImageButton liftButton;
	/**
	 * The selection remembered in onPause, put back by the delayed onResume runnable and then
	 * cleared.
	 */
	private ModelWrapper pendingProduct;
	/**
	 * Loaded from the autosave file when resuming an autosave, otherwise looked up in
	 * AppState.hashItems, so it can be null; its redesignResponse goes to renderer.loadScene.
	 */
	private Item currentItem = null;
	/**
	 * -1 means no pending result; finishWithResult turns any negative value into result code 2 and
	 * the value 1 into 1111, then resets it to -1.
	 */
	private int pendingResult = -1;
	/** A flag set when the user has modified the design since loading or saving */
	private boolean isDirty = false;
	/** A flag set when the tool was opened from an autosave */
	public boolean autosaving = false;
	/** Shared reference to the current content for saving */
	private String content;
	/** The design ID returned by the last save */
	private String savedDesignId = null;
	/** The final image URL returned by the last save */
	private String finalImageUrl;
	/** The URL of the last uploaded screenshot on web display */
	public String uploadedUrl = "";
	/** A flag set while the real scale unlock dialog is shown */
	private boolean realScaleDialogShown = false;
	/** A flag set to display an Out Of Memory message exactly once */
	boolean outOfMemoryShown = false;
	/**
	 * Makes only the first SaveDesign reply for an autosave source trigger the item details fetch.
	 */
	private boolean autosaveUploaded = false;

	/**
	 * Scene retained across a configuration change through onRetainCustomNonConfigurationInstance;
	 * onResume uses it when AppCache.scene is empty.
	 */
	private Scene scene;
	/**
	 * Raw screen Y of the last lift button event, so each move event only applies the change since
	 * the previous one.
	 */
	private float lastTouchY;
	/**
	 * Empty, "null" and null all count as no mask in loadMaskImage; saveDesignWithImage only skips
	 * null and empty.
	 */
	private String maskUrl;
	/**
	 * Non-null once a mask download finishes, which stops loadMaskImage from downloading it again.
	 */
	private Bitmap maskBitmap = null;
	/**
	 * onRefresh shows the save reminder toast when renderer.reloadCount is a multiple of this
	 * value, for example at 0, 7 and 14.
	 */
	private int reminderInterval = 7;
	/** A timer primed to save the model at regular intervals if dirty */
	private CountDownTimer autosaveTimer;

	/**
	 * onSaveStarted fills these four fields and onBitmapLoaded type 5 uses them: saveCategory is
	 * passed as the title, saveKey as the description and saveTag as the room type, while saveFlag
	 * ("1" to share, "0" otherwise) goes to uploadDesign.
	 */
	protected String saveKey;
	protected String saveCategory;
	protected String saveTag;
	protected String saveFlag;
	/**
	 * Names the autosave entry and its files; it reuses designId when an autosave is being
	 * resumed, so later autosaves overwrite the same entry, and is a fresh random UUID otherwise.
	 */
	public String designKey = null;
	/**
	 * The "design stream source" extra; "4" labels the design as new, and "1" or "4" with nothing
	 * saved yet opens the save dialog with an empty title.
	 */
	private String designStreamSource;
	/**
	 * onCreate calls equals on this extra directly, so the starting intent must supply "source".
	 */
	public String source;

	public boolean isDirty() {
		return isDirty;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView, which runs further down.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Frees cached images before the snapshot bitmap and the 3D scene start taking memory.
		ImageCacheManager.getInstance().clearMemoryCache();

		designBitmap = AppCache.getSnapshotBitmap();

		// Without a snapshot there is no photo to draw behind the scene, so the activity finishes
		// and every later setup step is skipped.
		if (designBitmap == null) {
			finish();
		} else {
			// The view size and targetTextureSize are set only the first time. targetTextureSize becomes the
			// view width rounded to a power of two.
			if (AppState.targetTextureSize == 0 && AppCache.getViewWidth() == 0) {
				final Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);

				AppCache.setViewWidth(size.x);
				AppCache.setViewHeight(size.y);

				AppState.targetTextureSize = AppUtils2.roundToNearestPowerOfTwo(AppCache.getViewWidth());
			}

			// Each extra may be absent and then reads as null, except isPublic, which defaults to
			// true.
			content = getIntent().getStringExtra("content");
			source = getIntent().getStringExtra("source");
			designStreamSource = getIntent().getStringExtra("design stream source");
			designId = getIntent().getStringExtra("itemID");
			designTitle = getIntent().getStringExtra("itemTitle");
			roomType = getIntent().getStringExtra("itemRoomType");
			designDesc = getIntent().getStringExtra("itemDesc");
			isPublic = getIntent().getBooleanExtra("isPublic", true);
			maskUrl = getIntent().getStringExtra("maskUrl");

			// A photo just taken or picked has never been saved: it starts dirty, the first
			// refresh shows the save reminder, and the real scale lock is released.
			if (source.equals("camera") || source.equals("gallery")) {
				isDirty = true;
				needsSaveReminder = true;
				AppCache.scaleLock = false;
			}
			// The label only feeds the analytics event; for example, source "autosave source tool"
			// is logged as "Autosave recovery".
			String label = getSourceLabel();

			DebugLog.logEvent("Load design Tool", "Load Origin", label, "D Tool Tally", "D Tool Last Seen");

			// Reusing designId as designKey lets later autosaves overwrite the entry being
			// recovered, which is read back from designId + ".bin".
			if ("autosave source tool".equals(source)) {
				autosaving = true;
				isDirty = true;
				designKey = designId;
				currentItem = AppUtils2.readAutosave(designId + ".bin", this);
			} else {
				// A new random key keeps this session's autosave apart from others; the looked-up
				// item is null when designId is not in hashItems.
				designKey = UUID.randomUUID().toString();
				currentItem = AppState.hashItems.get(designId);
			}

			// The photo overlay is added to the frame before the SceneView, so the GL surface sits
			// above the photo and the models draw over it.
			setContentView(R.layout.tool);
			frameLayout = (FrameLayout) findViewById(R.id.mainFrameLayout);
			imageOverlay = new ImageOverlay(this);

			imageOverlay.setImageBitmap(designBitmap);

			frameLayout.addView(imageOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			tagClickListener = new ProductTagClickListener();

			renderer = new SceneRenderer(this);
			renderer.modelLoadFailed = false;
			renderer.setLoadingListener(this);
			renderer.setResultCallback(this);

			sceneView = new SceneView(renderer, ToolActivity.this, 16, 8, true);
			// Places the GL surface above the window's normal layer, so the photo overlay shows
			// beneath the rendered models.
			sceneView.setZOrderMediaOverlay(true);

			FrameLayout.LayoutParams viewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			frameLayout.addView(sceneView, viewLayoutParams);

			// The products toolbar layout is inflated straight into the frame, above both the
			// photo and the scene.
			View.inflate(ToolActivity.this, R.layout.products_tb, frameLayout);

			// Clears the five room corner indices to -1, the same reset exitTool performs when
			// leaving.
			AppCache.setCornerIndexA(-1);
			AppCache.setCornerIndexB(-1);
			AppCache.setCornerIndexC(-1);
			AppCache.setCornerIndexD(-1);
			AppCache.setCornerIndexE(-1);
			AppCache.sceneVersion = "1.2";
			final int viewWidth = AppCache.getViewWidth();
			final int viewHeight = AppCache.getViewHeight();
			// Only a design with scene content needs loading; a photo without content starts with
			// an empty scene.
			if (content != null) {
				// if content exists, load the scene associated with the design
				ServerApiManager.getInstance().showLoadingDialogNoMessage(ToolActivity.this, true);
				// The Thread object is only used as a Runnable here; the executor runs its run()
				// on one of its own threads.
				AppState.executor.execute(new Thread() {

					@Override
					public void run() {
						// The no-message dialog shown just above is dismissed here, and the
						// renderer then receives whatever getLoadingDialog returns for its
						// progress.
						if (AppCache.loadingDialog != null) {
							AppCache.loadingDialog.dismiss();
							AppCache.loadingDialog = null;
						}
						String redesignResponse = "";
						if (currentItem != null) {
							redesignResponse = currentItem.redesignResponse;
						}
						// The view height is passed with 88 added, and currentItem's
						// redesignResponse is used only when an item was found.
						renderer.loadScene(redesignResponse, content, ServerApiManager.getInstance().getLoadingDialog(), viewWidth, viewHeight + 88,
								designStreamSource);
					}
				});
			}

			AppUtils2.showDialogUnlessHidden(this, 1, false);

			// After a configuration change the scene kept by
			// onRetainCustomNonConfigurationInstance comes back here.
			if (getLastCustomNonConfigurationInstance() != null) {
				scene = (Scene) getLastCustomNonConfigurationInstance();
			}

			// Both buttons start invisible and are only placed once a model is selected.
			createProductButton();
			createLiftButton();

			// A product already chosen elsewhere is loaded through the same path as a catalog
			// result with code 13.
			if (AppCache.getSelectedProduct() != null) {
				// A product was already selected, load it
				onActivityResult(1, 13, null);
			}
			// Records the zoom level the scene was built at; onResume compares it with the current
			// zoom to rescale the models.
			AppCache.renderScale = AppCache.getZoomLevel();

			// onTouchEvent ignores touches until this is true.
			renderReady = true;
			Logger.debug("_DEBUG_", "ToolActivity onCreate Done!");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Checks in a fixed order and defaults to "Redesign": source "gallery", or stream source "4"
	 * from any source, gives "New Design".
	 */
	private String getSourceLabel() {
		String source = "Redesign";
		if ("camera".equals(this.source) || "gallery".equals(this.source) || "4".equals(designStreamSource)) {
			source = "New Design";
		} else if ("autosave source tool".equals(this.source)) {
			source = "Autosave recovery";
		} else if ("product catalog source home".equals(this.source) || "product catalog source menu".equals(this.source)) {
			source = "Catalog";
		}
		return source;
	}

	/**
	 * The config must have an "autosave" object whose "timer_cycle_sec" is a numeric string;
	 * otherwise this call throws.
	 */
	private int getAutosaveTimerDurationSeconds() {
		return Integer.valueOf(AppState.getInstance().getJsonConfig(this).get("autosave").getAsJsonObject().get("timer_cycle_sec").getAsString());
	}

	// The timer is paused when our Activity is paused
	public void startAutosaveTimer() {
		// Only the first call builds a timer; later calls do nothing while one exists, and onPause
		// and onResume cancel and restart it.
		if (autosaveTimer == null) {
			// Asks the renderer for one capture straight away instead of waiting a full cycle.
			renderer.captureRequested = true;
			// The timer is built on the UI thread because CountDownTimer posts its callbacks
			// through the Looper of the thread that creates it.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					final int duration = getAutosaveTimerDurationSeconds();
					// Runs for duration seconds with one-second ticks that do nothing; a
					// configured 60 gives 60000 ms per cycle.
					autosaveTimer = new CountDownTimer(duration * 1000, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {
						}

						@Override
						public void onFinish() {
							if (isDirty) {
								// Request a capture to autosave if we have
								// unsaved data
								renderer.captureRequested = true;
							}
							// Restarting from onFinish makes the countdown repeat, so a dirty
							// design asks for a capture once per cycle.
							autosaveTimer.start();
						}
					};
					autosaveTimer.start();
				}

			});
		}
	}

	/**
	 * Any exception from loading the mask is logged and not passed on to the caller.
	 */
	public void loadMaskSafely() {
		try {
			loadMaskImage();
		} catch (Exception e) {
			AppUtils.printError(this, e);
		}
	}

	public void saveDesign() {
		// The selection, delete tags and tag bar are cleared before the dialog opens.
		renderer.clearRequested = true;
		clearTransientViews();
		renderer.setSelectedObject((ModelWrapper) null);
		// A new design from stream source "4" or "1" that has not been saved in this session opens
		// the dialog with an empty title instead of designTitle.
		if (("4".equals(designStreamSource) || "1".equals(designStreamSource)) && TextUtils.isEmpty(savedDesignId)) {
			new SaveDesignDialog(this, "", designDesc, roomType, hasDesignId(), isPublic).show();
		} else {
			new SaveDesignDialog(this, designTitle, designDesc, roomType, hasDesignId(), isPublic).show();
		}
	}

	/**
	 * True when this session has already saved, or when the design came from the user's own
	 * designs with an id; it tells the dialog whether an existing design id is present.
	 */
	private boolean hasDesignId() {
		if (savedDesignId != null || ("my home mobile designs".equals(source) && designId != null)) {
			return true;
		}
		return false;
	}

	public void askSave() {
		showSaveDialog(R.string.save_design_question);
	}

	public void askShare() {
		showSaveDialog(R.string.save_design_before_sharing);
	}

	/**
	 * The positive button always removes the autosave before saving, or sends a logged-out user to
	 * login with type 1. The negative button reads "No" for the save question and "Cancel"
	 * otherwise.
	 */
	protected void showSaveDialog(final int messageRes) {
		AlertDialog.Builder b = new AlertDialog.Builder(ToolActivity.this);
		b.setInverseBackgroundForced(true);
		b.setMessage(getResources().getString(messageRes));
		b.setPositiveButton(getResources().getString(R.string.save_design), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils2.removeAutosave(designKey);
				if (AppUtils2.isLoggedIn(ToolActivity.this)) {
					saveDesign();
				} else {
					ServerApiManager.getInstance().startLoginActivityForType(ToolActivity.this, null, 1);
				}
				dialog.dismiss();
			}

		});
		b.setNegativeButton(messageRes == R.string.save_design_question ? getResources().getString(R.string.no) : getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the save question's "No" discards the autosave and leaves; "Cancel"
						// on the share prompt just closes the dialog.
						if (messageRes == R.string.save_design_question) {
							// User finished editing, remove autosave
							AppUtils2.removeAutosave(designKey);
							finishWithResult();
						}
						dialog.dismiss();
					}
				});
		AlertDialog dialog = b.create();
		dialog.show();
	}

	/**
	 * Writes the photo and the background image as PNG files under random names, serializes the
	 * scene, and writes the rendered bitmap the same way.
	 */
	public void saveScreenshots(String content, Bitmap bitmap) {
		String initialImageFilePath = UUID.randomUUID().toString();
		String backgroundImageFilePath = UUID.randomUUID().toString();
		String finalImageFilePath = UUID.randomUUID().toString();
		Bitmap background;

		try {
			FileOutputStream outStream = openFileOutput(initialImageFilePath, Context.MODE_PRIVATE);
			designBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.close();

			background = AppUtils.loadBitmapFromFile(AppCache.getSnapshot().getName());

			// If the background file cannot be loaded, nothing more is written, but the finally
			// block still dismisses the loading dialog.
			if (background == null) {
				return;
			}

			outStream = openFileOutput(backgroundImageFilePath, Context.MODE_PRIVATE);
			background.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.close();
			// The background bitmap is recycled after writing because it was only loaded for this
			// copy.
			background.recycle();

			renderer.serializeScene(content);
			writeBitmap(bitmap, finalImageFilePath);
		} catch (Exception e) {
			AppUtils.printError(this, e);
		} finally {
			// Runs on every path, including the early return and any exception, so the loading
			// dialog never stays open.
			ServerApiManager.getInstance().dismissLoadingDialog();
		}
	}

	private void loadMaskImage() {
		// The mask is downloaded only when it is not an autosave, the URL is present and not
		// "null", and no mask bitmap has been loaded yet.
		if (!"autosave source tool".equals(source) && maskUrl != null && !maskUrl.equals("") && !maskUrl.equals("null") && maskBitmap == null) {
			final ImageView imageView = new ImageView(ToolActivity.this);
			// The loader puts the image into the throwaway ImageView as its background, and the
			// listener reads it back from there.
			ImageLoader imageDownloader = new ImageLoader(ToolActivity.this, null, false);
			imageDownloader.downloadListener = new ImageDownloadListener() {

				@Override
				public void onImageDownloadComplete(ImageLoader loader, String url) {
					final BitmapDrawable bd = (BitmapDrawable) imageView.getBackground();
					if (bd != null && bd.getBitmap() != null) {
						// Kept in memory so loadMaskImage will not download it again.
						maskBitmap = bd.getBitmap();

						CallbackAsyncTask asyncTask = new CallbackAsyncTask(new TaskCallback() {

							@Override
							public void onPreExecute() {

							}

							@Override
							public Object doInBackground(Object... data) {
								try {
									// The PNG is written on the shared executor, named designKey +
									// "mask", so disk work stays off the UI thread.
									FileOutputStream oStream = openFileOutput(designKey + "mask", Context.MODE_PRIVATE);
									Bitmap bitmap = (Bitmap) data[0];
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, oStream);
									oStream.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
								return null;
							}

							@Override
							public void onPostExecute(Object result) {

							}

						});
						asyncTask.executeOnExecutor(AppState.executor, maskBitmap);
					}

				}
			};
			imageDownloader.loadImage(maskUrl, imageView, 1024, 768, false, null);
		}
	}

	/**
	 * A null scene string stops the save with a toast before anything is written and leaves
	 * isDirty unchanged.
	 */
	public void saveDesignWithImage(final String title, final Bitmap bitmap, final String desc, final String roomt, final String hotspots) {
		String screenshotFilename = UUID.randomUUID().toString();
		final String initialImageFilePath = UUID.randomUUID().toString();

		try {
			final String sceneStr = renderer.serializeScene(title);

			if (sceneStr == null) {
				AppUtils.showToastResource(R.string.error_processing_request, this, false);
				return;
			}
			// Resets the renderer's reload counter once the save goes ahead.
			renderer.reloadCount = 0;

			FileOutputStream oStream = openFileOutput(screenshotFilename, Context.MODE_PRIVATE);
			designBitmap.compress(Bitmap.CompressFormat.PNG, 100, oStream);
			oStream.close();

			writeBitmap(bitmap, initialImageFilePath);

			String savedId = null;

			// && binds tighter than ||, so this reads as (own design with the same title) or
			// autosave source; for example, re-saving "Kitchen" as "kitchen" keeps designId, while
			// renaming it leaves savedId null and creates a new design.
			if ("my home mobile designs".equals(source) && title.equalsIgnoreCase(designTitle) || "autosave source tool".equals(source)) {
				savedId = designId;
				if (currentItem != null) {
					currentItem.redesignResponse = null;
				}
			}

			// An id saved earlier in this session wins over designId when the title is unchanged
			// or the source is an autosave.
			if (savedDesignId != null && (title.equalsIgnoreCase(designTitle) || "autosave source tool".equals(source))) {
				savedId = savedDesignId;
			}

			designTitle = title;
			designDesc = desc;
			roomType = roomt;

			// Removing the id and adding it back leaves it present in both pendingSet and doneSet.
			if (!TextUtils.isEmpty(savedId)) {
				Logger.debug("_DEBUG_", "designId as " + savedId);
				AppState.pendingSet.remove(savedId);
				AppState.doneSet.remove(savedId);
				AppState.pendingSet.add(savedId);
				AppState.doneSet.add(savedId);
				DebugLog.logText("design save override");
			} else {
				DebugLog.logText("design save");
			}

			// The id is still used for the bookkeeping above, but an autosave upload is always
			// sent without one.
			if ("autosave source tool".equals(source)) {
				savedId = null;
			}

			// With a mask URL, the upload waits for the mask download and runs in its callback; if
			// no drawable was produced, the mask is sent as null.
			if (maskUrl != null && !maskUrl.equals("")) {
				Logger.debug("_DEBUG_", "maskUrl as " + maskUrl);
				final ImageView imageView = new ImageView(this);
				ImageLoader imageDownloader = new ImageLoader(this, null, false);
				// The lambda needs an effectively final copy of savedId, which was reassigned
				// above.
				final String finalId = savedId;
				imageDownloader.downloadListener = new ImageDownloadListener() {

					@Override
					public void onImageDownloadComplete(ImageLoader loader, String url) {
						Bitmap maskBmp = null;
						try {
							BitmapDrawable bd = (BitmapDrawable) imageView.getBackground();
							if (bd != null) {
								maskBmp = bd.getBitmap();
							}
						} catch (Exception e) {
							// do nothing
						}

						// All fields are captured as final values, so later edits to title, desc
						// or roomt by this activity do not affect this upload.
						ServerApiManager.getInstance().uploadDesign(ToolActivity.this, ToolActivity.this, title, sceneStr, finalId, "secret", desc, roomt,
								initialImageFilePath, saveFlag, maskBmp, designId, lowQualityExport ? "90" : "100", hotspots);
					}
				};
				imageDownloader.loadImage(maskUrl, imageView, 1024, 768, false, null);
			} else {
				Logger.debug("_DEBUG_", "maskUrl not Null ");
				ServerApiManager.getInstance().uploadDesign(ToolActivity.this, ToolActivity.this, title, sceneStr, savedId, "secret", desc, roomt,
						initialImageFilePath, saveFlag, null, designId, lowQualityExport ? "90" : "100", hotspots);
			}
		} catch (Exception e) {
			AppUtils.printError(this, e);
			return;
		}
		// The design is marked clean as soon as the upload starts.
		isDirty = false;
		// Only reached when no exception occurred; an error returns earlier and leaves the
		// autosave in place.
		if ("autosave source tool".equals(source)) {
			// Explicit save, remove any autosaved design
			AppUtils2.removeAutosave(designKey);
		}
	}

	/**
	 * The autosave tick, run by the renderer on its thread: keeps the photo (designKey + "bck"),
	 * the scene and the design details as the AutosaveItem designKey, in the shape that the
	 * Home screen's resume prompt and AutosaveItem.redesignAutosaveDesign read back.
	 */
	public void autosave() {
		try {
			// The photo is written under designKey + "bck" and that name is used in place of every
			// image URL in the stored response.
			String backgroundFile = designKey + "bck";
			writeBitmap(designBitmap, backgroundFile);
			AutosaveItem item = new AutosaveItem(designKey, System.currentTimeMillis(), true, designStreamSource, backgroundFile,
					maskUrl, designDesc, AppUtils2.isLoggedIn(this), designTitle);
			JSONObject response = new JSONObject();
			response.put("er", "-1");
			// The scene is serialized with designTitle, the same way saveDesignWithImage passes
			// the title.
			response.put("content", renderer.serializeScene(designTitle));
			response.put("rt", roomType);
			// Three copies of the same file name, so readers that take the final image from index
			// 2 find an entry there.
			response.put("images", new JSONArray().put(backgroundFile).put(backgroundFile).put(backgroundFile));
			response.put("mask", maskUrl);
			item.redesignResponse = response.toString();
			AppUtils2.writeAutosave(designKey, this, item);
			// The shared "autosave" key list gets designKey once; repeated autosaves of the same
			// design do not duplicate it.
			ArrayList<String> keys = AppUtils2.loadStringList("autosave");
			if (!keys.contains(designKey)) {
				keys.add(designKey);
				AppUtils2.saveStringList(keys, "autosave");
			}
		} catch (Exception e) {
			AppUtils.printError(this, e);
		}
	}

	private void writeBitmap(Bitmap bitmap, String filePath) {
		Matrix matrix = new Matrix();
		// An identity-matrix copy of the full bitmap is what gets compressed; quality 100 has no
		// effect on PNG, which is lossless.
		Bitmap copy = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

		try {
			FileOutputStream outStream = openFileOutput(filePath, Context.MODE_PRIVATE);
			copy.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.close();
		} catch (IOException e) {
			AppUtils.printError(this, e);
		}
	}

	public void exitTool(boolean skipSaveCheck, int resultCode) {
		// A skipped check or a clean design leaves at once; a dirty one shows the save question,
		// whose "No" leads to finishWithResult.
		if (skipSaveCheck || !isDirty) {
			AppCache.setCornerIndexA(-1);
			AppCache.setCornerIndexB(-1);
			AppCache.setCornerIndexC(-1);
			AppCache.setCornerIndexD(-1);
			AppCache.setCornerIndexE(-1);
			// Stops the onPause that follows finish() from capturing a scene into AppCache.scene.
			skipSaveOnPause = true;
			setResult(resultCode);
			// Leaving on purpose discards this design's autosave.
			AppUtils2.removeAutosave(designKey);
			finish();
		} else {
			askSave();
		}
	}

	public void finishWithResult() {
		// With the default -1 this exits with result code 2; a value of 1 exits with 1111.
		if (pendingResult < 0) {
			exitTool(true, 2);
		}

		if (pendingResult == 1) {
			exitTool(true, 1111);
		}

		pendingResult = -1;
		finish();
	}

	/**
	 * Set by type 4 snapshots; share uses it, and getScreenshot falls back to the AppCache
	 * snapshot while it is null and returns null once it is recycled.
	 */
	private Bitmap screenshotBitmap = null;

	public Bitmap getScreenshot() {
		return screenshotBitmap == null ? AppCache.getSnapshotBitmap() : screenshotBitmap.isRecycled() ? null : (screenshotBitmap);
	}

	private void openCatalog() {
		// The tag bar is closed first so it does not stay over the scene when the user returns.
		hideProductTag();

		DebugLog.logText("redesign open catalog");
		// Keeps the scene live in the renderer across the catalog visit: onPause skips the capture
		// and the code 13 result skips restoreScene.
		isResumable = false;
		Intent intent = new Intent(this, ProductsCatalogActivity.class);
		intent.putExtra("source", "product catalog source tool");
		// Request code 1; result code 13 loads AppCache's selected product in onActivityResult.
		startActivityForResult(intent, 1);
		clearTransientViews();
	}

	private void openRealScale() {
		// With the real scale lock on, the user must confirm unlocking before the room is analyzed
		// again; the lock clears only after they agree.
		if (AppCache.scaleLock) {
			DialogInterface.OnClickListener positiveHandler = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					clearTransientViews();
					hideProductTag();
					Intent intent = new Intent(ToolActivity.this, AnalyzeActivity.class);
					intent.putExtra("from", "tool");
					// Request code 0; AnalyzeActivity's result code 12 is handled in
					// onActivityResult by recomputing the camera.
					startActivityForResult(intent, 0);
					AppCache.scaleLock = false;
				}
			};
			DialogInterface.OnClickListener negativeHandler = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			};
			DialogHelper.showDialog(this, R.string.unlock_real_scale_title, R.string.unlock_real_scale, R.string.unlock, positiveHandler,
					R.string.keep_real_scale, negativeHandler);
		} else {
			clearTransientViews();
			hideProductTag();
			Intent intent = new Intent(ToolActivity.this, AnalyzeActivity.class);
			intent.putExtra("from", "tool");
			startActivityForResult(intent, 0);
		}
	}

	
	/**
	 * Only acts when the bar is open and a product is current; called after a tap changes the
	 * selection.
	 */
	private void updateProductTag () {
		if (productTagBar!=null&&renderer.getCurrentProduct()!=null) {
			vendorImage.setBackgroundColor(Color.WHITE);
			// A brand URL that is null or the string "null" shows the default logo.
			if(renderer.getCurrentProduct().get_brandUrlWeb()==null||"null".equals(renderer.getCurrentProduct().get_brandUrlWeb())){
				vendorImage.setImageResource(R.drawable.logo_icon_home);
			}else {
				vendorImage.setImageBitmap(null);
			}
			
			restoreScaleButton.setBackgroundResource(R.drawable.btn_homestyler_dialog_item_bg);
			ProductTagAdapter adapter = new ProductTagAdapter(this, renderer.getCurrentProduct().images);
			productTagGrid.setAdapter(adapter);
			final String modelId = renderer.getCurrentProduct().getInternalId();
			String brandLogo =renderer.getCurrentProduct().get_vendor_thumb();
			// Without a vendor thumbnail, the product details are fetched and the "Update product
			// list" branch of setResult fills the bar when they arrive.
			if(TextUtils.isEmpty(brandLogo)){
				try {
					final JSONObject postObject = new JSONObject();
					postObject.put("tenant", "ezhome");
					postObject.put("language", "zh_CN");
					final JSONArray idArray = new JSONArray().put(modelId);
					postObject.put("productIds", idArray);
					ServerApiManager.getInstance().showCancelableLoadingDialog(this, null, false, true);
					new ProductListTask(this,this).executeOn(AppState.executor, "https://catalog.example/api/rest/v2.0/productList", postObject.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}else{
				// The logo request is keyed by the model id and sized to the image view's layout
				// width and height.
				ImageLoader loader = new ImageLoader(this, modelId, false);
				loader.fadeIn=false;
				loader.loadImage(brandLogo, vendorImage, vendorImage.getLayoutParams().width,vendorImage.getLayoutParams().height,
						true, null);
				
				productTitleView.setText(renderer.getCurrentProduct().get_product_name());
			}
		}
	}
	
	
	@SuppressLint("InflateParams")
	private void showProductTag() {
		// A new bar is inflated on each call; the product button calls this only when
		// productTagBar is null, so there is one at a time.
		if (renderer.getCurrentProduct() != null) {
			DebugLog.logTagged("product info open", "model_id", renderer.getCurrentProduct().getInternalId());
			productTagBar = LayoutInflater.from(this).inflate(R.layout.product_tag_bar, null);
			// The bar is the tag bar width wide and the view height minus the action bar height
			// minus 4 tall, anchored to the bottom end corner.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) getResources().getDimension(R.dimen.product_tag_bar_width), AppCache.getViewHeight()
					- AppUtils.getActionBarHeight(ToolActivity.this) - 4, Gravity.END | Gravity.BOTTOM);
			frameLayout.addView(productTagBar, lp);
			// The activity-wide lookups find these views because the bar has just been added to
			// the frame.
			vendorImage = (ImageView) findViewById(R.id.productTagVendorImg);
			productTitleView = (TextView) findViewById(R.id.productTagTitle);
			productTagGrid = (HorizontalGridViewProductTag) findViewById(R.id.gridViewProductTag);
			productTagGrid.setEnabled(false);
			duplicateButton = findViewById(R.id.duplicateProductBtn);
			restoreScaleButton = findViewById(R.id.restoreScaleBtn);
			removeButton = findViewById(R.id.removeProductBtn);
			duplicateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The duplicate button clones the current product into AppCache and reuses the
					// product loading steps from onActivityResult code 13.
					Product currentProduct = renderer.getCurrentProduct();
					if (renderer.getSelectedObject() != null && renderer.getCurrentProduct() != null) {
						DebugLog.logTagged("product info action duplicate", "model_id", renderer.getCurrentProduct().getInternalId());
						AppCache.setSelectedProduct(currentProduct.clone());
						renderer.pendingLoads = -1;
						ServerApiManager.getInstance().showLoadingDialogNoMessage(ToolActivity.this, true);
						ServerApiManager.getInstance().setLoadingDialogMessage(getString(R.string.redesign_loading_add));
						renderer.setLoadingDialog(ServerApiManager.getInstance().getLoadingDialog());
						ServerApiManager.getInstance().showLoadingDialogNoMessage(ToolActivity.this, true);
						if (isResumable && AppCache.scene != null) {
							renderer.restoreScene(AppCache.scene, ServerApiManager.getInstance().getLoadingDialog());
							AppCache.scene = null;
						}
						renderer.requestReload();
						needsSaveReminder = true;
					}
				}
			});
			restoreScaleButton.setBackgroundResource(R.drawable.btn_homestyler_dialog_item_bg);
			restoreScaleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Restoring only works when the scale lock is off and the current scale
					// differs from the product's originScale.
					if (renderer.getSelectedObject() != null && renderer.getCurrentProduct() != null && !AppCache.scaleLock
							&& renderer.getScale() != renderer.getCurrentProduct().originScale) {
						DebugLog.logTagged("product info action restore scale", "model_id", renderer.getCurrentProduct().getInternalId());
						if (renderer.getScale() != renderer.getCurrentProduct().originScale) {
							renderer.setScale(renderer.getCurrentProduct().originScale);
						}

						restoreScaleButton.setBackgroundResource(R.drawable.btn_homestyler_dialog_item_bg);
					}
				}
			});
			removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (renderer.getSelectedObject() != null && renderer.getCurrentProduct() != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ToolActivity.this);
						builder.setMessage(R.string.confirm_delete_product);
						builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									// The checks run again when the user confirms, since the
									// selection can change while the dialog is open.
									if (renderer != null && renderer.getCurrentProduct() != null && renderer.getSelectedObject() != null) {
										DebugLog.logTagged("product info action delete", "model_id", renderer.getCurrentProduct().getInternalId());
										HashMap<String, SimpleVector> mPositions = renderer.getObjectPositions();
										clearTransientViews();
										for (String modelId : mPositions.keySet()) {
											if (modelId != null) {
												// The entry whose key matches the selected object's
												// name is removed, and removal is requested by that
												// name.
												if (modelId.equals(renderer.getSelectedObject().getName())) {
													renderer.requestRemoval(modelId);
													hideProductTag();
												}
											}
										}

									}
								} catch (Exception e) {
									AppUtils.printError(ToolActivity.this, e);
								}
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						builder.create();
						builder.show();
					}
				}
			});

			// Request title, price and vendor information
			final String modelId = renderer.getCurrentProduct().getInternalId();
			// Asks for title, price and vendor; the "Update product list" branch of setResult
			// fills the bar with the reply.
			try {
				final JSONObject postObject = new JSONObject();
				final JSONArray idArray = new JSONArray();
				idArray.put(modelId);
				postObject.put("tenant", "ezhome");
				postObject.put("language", "zh_CN");
				postObject.put("productIds", idArray);
				
				 ServerApiManager.getInstance().showCancelableLoadingDialog(this, null, false, true);
				new ProductListTask(this,this).executeOn(AppState.executor, "https://catalog.example/api/rest/v2.0/productList", postObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	private void hideProductTag() {
		if (productTagBar != null) {
			// Clearing the reference is what the product button and the Back key use to tell that
			// the bar is closed.
			frameLayout.removeView(productTagBar);
			productTagBar = null;
		}
	}

	private void createProductButton() {
		productButton = new ImageButton(this);
		productButton.setBackgroundResource(R.drawable.btn_product_tag);
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.gravity = Gravity.TOP | Gravity.START;
		productButton.setLayoutParams(layout);
		productButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (productTagBar == null) {
					showProductTag();
				} else {
					hideProductTag();
				}
			}
		});

		// Starts hidden; updateProductButton shows it once there is a selection.
		productButton.setVisibility(View.INVISIBLE);
		frameLayout.addView(productButton);
	}

	public void updateProductButton() {
		// Posted to the UI thread, so callers on other threads may call it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// A missing button is only created here; it is placed on the next call.
				if (productButton == null) {
					createProductButton();
				} else if (renderer.getSelectedObject() != null) {
					try {
						productButton.setVisibility(View.VISIBLE);
						FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						layout.gravity = Gravity.TOP | Gravity.START;

						// A corner of the model's bounding box is scaled by the model scale, moved
						// to the model's position, then projected to screen coordinates with
						// jPCT's project3D2D.
						float[] bounds = BoundingBoxHelper.getBounds(renderer.getCurrentProduct());
						float minX = bounds[0];
						float maxY = bounds[2];
						float dY = bounds[3];
						float maxZ = bounds[4];
						SimpleVector v = new SimpleVector(minX, maxY - dY, maxZ);

						v.scalarMul(renderer.getScale());
						v.add(renderer.getSelectedPosition());

						SimpleVector transformed = Interact2D.project3D2D(renderer.getWorld().getCamera(), renderer.getFrameBuffer(), v);

						if (transformed != null) {
							// The button's width is subtracted on both axes, then the margins are
							// clamped: left to 0 through viewWidth - 80, top to the action bar
							// height through viewHeight - 80. For example, a projection at (30,
							// 10) with a 60 px button and a 56 px action bar gives left 0 and top
							// 56.
							layout.leftMargin = (int) transformed.x - productButton.getWidth();
							layout.topMargin = (int) transformed.y - productButton.getWidth();
							if (layout.leftMargin < 0)
								layout.leftMargin = 0;
							if (layout.leftMargin > (AppCache.getViewWidth() - 80))
								layout.leftMargin = AppCache.getViewWidth() - 80;
							if (layout.topMargin < AppUtils.getActionBarHeight(ToolActivity.this))
								layout.topMargin = AppUtils.getActionBarHeight(ToolActivity.this);
							if (layout.topMargin > (AppCache.getViewHeight() - 80))
								layout.topMargin = AppCache.getViewHeight() - 80;
							productButton.setLayoutParams(layout);
						}
					} catch (Exception e) {
						AppUtils.printError(ToolActivity.this, e);
					}
				}
			}
		});
	}

	public void hideProductButton() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (productButton != null) {
					productButton.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	private void createLiftButton() {
		liftButton = new ImageButton(this);
		liftButton.setBackgroundResource(R.drawable.btn_lift);
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.gravity = Gravity.TOP | Gravity.START;
		liftButton.setLayoutParams(layout);
		liftButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent motion) {
				if (motion.getAction() == MotionEvent.ACTION_DOWN || motion.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
					// The raw Y at touch down is the starting point for the first move event.
					lastTouchY = motion.getRawY();
					arg0.setBackgroundResource(R.drawable.lift_pressed);
				}
				if (motion.getAction() == MotionEvent.ACTION_MOVE) {
					float dY = motion.getRawY();
					float diff = dY - lastTouchY;

					arg0.setBackgroundResource(R.drawable.lift_pressed);

					// A zero change or no selection only updates the reference Y, so the model
					// does not jump on the next move.
					if (diff == 0f || renderer.getSelectedObject() == null) {
						lastTouchY = dY;
						return false;
					}

					// Compute approximate diff of Y in 3D
					float initialScale = renderer.getSelectedPosition().z;
					// Screen pixels are turned into a 3D offset using the selected position's z
					// component over the gesture_move_x dimension.
					diff = diff * initialScale / getResources().getDimension(R.dimen.gesture_move_x);
					renderer.moveSelectedVertical(diff);
					lastTouchY = dY;
					// Lifting is an edit, so the design needs saving afterwards.
					isDirty = true;
				}
				if (motion.getAction() == MotionEvent.ACTION_UP) {
					arg0.setBackgroundResource(R.drawable.lift);
				}
				// Returning false lets the button's normal touch handling run as well.
				return false;
			}

		});
		liftButton.setVisibility(View.INVISIBLE);
		frameLayout.addView(liftButton);
	}

	public void updateLiftButton() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (liftButton == null) {
					createLiftButton();
				} else if (renderer.getSelectedObject() != null && renderer.isAvailable()) {
					try {
						liftButton.setVisibility(View.VISIBLE);
						FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						layout.gravity = Gravity.TOP | Gravity.START;

						// Uses different bounding box entries from the product button, and clamps
						// left to viewWidth - 81 and top to the action bar height through
						// viewHeight - 197.
						float[] bounds = BoundingBoxHelper.getBounds(renderer.getCurrentProduct());
						float minX = bounds[1];
						float minY = bounds[2];
						float maxZ = bounds[4];
						SimpleVector v = new SimpleVector(minX, minY, maxZ);

						v.scalarMul(renderer.getScale());
						v.add(renderer.getSelectedPosition());

						SimpleVector transformed = Interact2D.project3D2D(renderer.getWorld().getCamera(), renderer.getFrameBuffer(), v);

						if (transformed != null) {
							layout.leftMargin = (int) transformed.x;
							layout.topMargin = (int) transformed.y;
							if (layout.leftMargin < 0)
								layout.leftMargin = 0;
							if (layout.leftMargin > (AppCache.getViewWidth() - 81))
								layout.leftMargin = AppCache.getViewWidth() - 81;
							if (layout.topMargin < AppUtils.getActionBarHeight(ToolActivity.this))
								layout.topMargin = AppUtils.getActionBarHeight(ToolActivity.this);
							if (layout.topMargin > (AppCache.getViewHeight() - 197))
								layout.topMargin = AppCache.getViewHeight() - 197;
							liftButton.setLayoutParams(layout);
						}
					} catch (Exception e) {
						AppUtils.printError(ToolActivity.this, e);
					}
				} else {
					hideLiftButton();
				}
			}
		});
	}

	public void hideLiftButton() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (liftButton != null) {
					liftButton.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	public void showColorPicker(final boolean isWall, final boolean isPaint) {
		// The tag bar is closed first; each pick then opens ScribbleActivity with request code 2.
		hideProductTag();
		ColorPickerDialog picker = new ColorPickerDialog(ToolActivity.this, 0, isWall, isPaint, 0);
		if (isWall) {
			if (isPaint) {
				DebugLog.logText("paint select");
			} else {
				DebugLog.logText("paint wallpaper select");
			}
		} else {
			DebugLog.logText("paint floor select");
		}
		picker.setOnColorPickListener(new ItemActionListener() {
			/**
			 * Listens for a position when a paint is selected.
			 */
			@Override
			public void onItemAction(View v, int color, String name, int position, int vendor) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", name);
				MobclickAgent.onEvent(ToolActivity.this, "paint", map);
				Intent intent = new Intent(ToolActivity.this, ScribbleActivity.class);
				intent.putExtra("color", color);
				intent.putExtra("position", position);
				intent.putExtra("itemID", designId);
				intent.putExtra("maskUrl", maskUrl);
				intent.putExtra("source", source);
				intent.putExtra("vendor", vendor);
				intent.putExtra("name", name);
				startActivityForResult(intent, 2);

			}
		});
		picker.setOnTexturePickListener(new SelectionListener() {
			/**
			 * Listens for a position when a wallpaper is selected.
			 */
			@Override
			public void onSelectionAction(View v, String texture, String name, int tileSize, int position, int vendor) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", name);
				MobclickAgent.onEvent(ToolActivity.this, "wallpaper", map);
				Intent intent = new Intent(ToolActivity.this, ScribbleActivity.class);
				intent.putExtra("texture", texture);
				intent.putExtra("position", position);
				intent.putExtra("itemID", designId);
				intent.putExtra("maskUrl", maskUrl);
				intent.putExtra("tile_size", tileSize);
				intent.putExtra("vendor", vendor);
				intent.putExtra("source", source);
				intent.putExtra("name", name);
				startActivityForResult(intent, 2);
			}
		});
		picker.setOnFloorPickListener(new ViewActionListener() {
			/** Listens for a position when a floor is selected. */
			@Override
			public void onViewAction(View v, String floor, String name, int position, int vendor, int tileSize) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", name);
				MobclickAgent.onEvent(ToolActivity.this, "floor", map);
				Intent intent = new Intent(ToolActivity.this, ScribbleActivity.class);
				intent.putExtra("floor", floor);
				intent.putExtra("position", position);
				intent.putExtra("itemID", designId);
				intent.putExtra("maskUrl", maskUrl);
				intent.putExtra("vendor", vendor);
				intent.putExtra("source", source);
				intent.putExtra("name", name);
				intent.putExtra("tile_size", tileSize);
				startActivityForResult(intent, 2);
			}
		});
		Dialog dialog = picker.build();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 result 13 loads the selected product: it restores the saved scene only when
		// resumable, then asks the renderer to reload.
		if (requestCode == 1) {
			if (resultCode == 13) {
				// Load the selected product
				ServerApiManager.getInstance().showLoadingDialogNoMessage(ToolActivity.this, true);
				renderer.pendingLoads = -1;
				needsSaveReminder = true;
				ServerApiManager.getInstance().setLoadingDialogMessage(getString(R.string.redesign_loading_add));
				renderer.setLoadingDialog(ServerApiManager.getInstance().getLoadingDialog());
				ServerApiManager.getInstance().showLoadingDialogNoMessage(ToolActivity.this, true);
				if (isResumable && AppCache.scene != null) {
					renderer.restoreScene(AppCache.scene, ServerApiManager.getInstance().getLoadingDialog());
					AppCache.scene = null;
				}
				renderer.requestReload();
			}
		} else if (requestCode == 2) {
			// Any ScribbleActivity result except 222 means the snapshot changed, so the overlay is
			// reloaded from AppCache and the design marked dirty.
			if (resultCode != 222) {
				try {
					designBitmap = AppCache.getSnapshotBitmap();
					imageOverlay.setImageBitmap(designBitmap);

					isDirty = true;
				} catch (Exception e) {
					AppUtils.printError(ToolActivity.this, e);
				}
			}
		} else if (resultCode == 12) {
			isDirty = true;
			renderer.updateCamera();
			if (AppCache.getRoomCorners() != null) {
				renderer.updateFloorHeight();
				renderer.updateCamera();
			}
		} else if (requestCode == 19 && resultCode == 262) {
			try {
				designBitmap = AppCache.getSnapshotBitmap();
				imageOverlay.setImageBitmap(designBitmap);
				isDirty = true;
			} catch (Exception e) {
				AppUtils.printError(ToolActivity.this, e);
			}
		}
	}

	private void pauseRenderer() {
		sceneView.onPause();
	}

	private void resumeRenderer() {
		sceneView.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The GL view is paused on stop and resumed on start, in addition to the pause done in
		// onPause.
		pauseRenderer();
	}

	@Override
	protected void onStart() {
		super.onStart();
		resumeRenderer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Only when resumable: the selection is remembered, drawing is cleared, the GL view paused
		// and the scene captured for onResume.
		if (isResumable) {
			pendingProduct = renderer.getSelectedObject();
			renderer.clearRequested = true;
			clearTransientViews();
			pauseRenderer();
			saveSceneState();
		}
		// Stopping the timer here keeps autosave captures from running in the background; onResume
		// starts it again.
		if (autosaveTimer != null) {
			// Cancel this timer when paused
			autosaveTimer.cancel();
		}
		Logger.error("Homestyler", "ToolActivity onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Frees the 3D world, the jPCT loader cache and memory; any error is only printed.
		try {
			renderer.clearWorld();
			Loader.clearCache();
			com.threed.jpct.util.MemoryHelper.compact();
			System.gc();
			System.runFinalization();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveSceneState() {
		try {
			// The scene is built and stamped with the current date text unless exitTool asked to
			// skip it.
			if (!skipSaveOnPause) {
				String dateString = new Date().toString();
				if (dateString == null) {
					dateString = AppUtils.getCurrentDateTime();
				}
				AppCache.scene = renderer.buildScene(true, dateString);
			}
			skipSaveOnPause = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The top bar is set up on every resume, including the first.
		initTopBar();
		MobclickAgent.onResume(this);
		// The first resume after onCreate has nothing to restore.
		if (skipFirstResume) {
			skipFirstResume = false;
		} else {
			if (isResumable) {
				resumeRenderer();
				// Restoring runs 500 ms later, after the GL view has resumed.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						designBitmap = AppCache.getSnapshotBitmap();
						// Takes AppCache.scene first, then the retained scene, then a freshly
						// built one.
						if (AppCache.scene == null) {
							AppCache.scene = scene;
							if (AppCache.scene == null) {
								AppCache.scene = renderer.buildScene(true, new Date().toString());
							}
						}

						if (AppCache.scene != null && designBitmap != null) {
							ServerApiManager.getInstance().showLoadingDialogNoMessage(ToolActivity.this, true);
							renderer.setLoadingDialog(ServerApiManager.getInstance().getLoadingDialog());
							renderer.restoreScene(AppCache.scene, ServerApiManager.getInstance().getLoadingDialog());
							AppCache.scene = null;
							// Rescales models for a zoom change made while away: renderScale 1.0
							// with zoom now 2.0 gives a factor of 2 and scaleAll(0.5), then
							// renderScale becomes 2.0.
							if (AppCache.renderScale > 0) {
								float prescreenZoomFactor = AppCache.getZoomLevel() / AppCache.renderScale;

								if (prescreenZoomFactor > 0) {
									renderer.scaleAll(1f / prescreenZoomFactor);
								}
								AppCache.renderScale = AppCache.getZoomLevel();
							}
						} else {
							// Without a scene or a snapshot there is nothing to show, so the
							// activity closes.
							ServerApiManager.getInstance().dismissLoadingDialog();
							finish();
						}

						// Restore the selected product
						renderer.setSelectedObject(pendingProduct);
						zoomScale = renderer.getScale();
						renderer.clearRequested = true;
						renderer.refreshRequested = true;
						pendingProduct = null;
					}
				}, 500);
				// Set right away, before the delayed restore has run.
				renderer.loadComplete = true;
			}
			// Reset here so a pause that came from the catalog or clean room does not keep the
			// next pause from capturing.
			isResumable = true;
			if (autosaveTimer != null) {
				autosaveTimer.start();
			}
		}
		Logger.debug("Homestyler", "ToolActivity onResume");
	}

	private SimpleVector computeWallCorner(int index) {
		// Indexes 0 to 3 are room corners 0 to 3 moved 200 units along the normal of the plane
		// through corners 3, 2 and 0; indexes 4 to 7 are the corners themselves. Any other index
		// gives either the bare normal or the origin.
		SimpleVector result = new SimpleVector(0f, 0f, 0f);

		if (index < 4) {
			SimpleVector edgeA = new SimpleVector(AppCache.getRoomCorners()[2]);
			edgeA.sub(AppCache.getRoomCorners()[3]);
			SimpleVector edgeB = new SimpleVector(AppCache.getRoomCorners()[0]);
			edgeB.sub(AppCache.getRoomCorners()[3]);
			SimpleVector normal = edgeA.calcCross(edgeB).normalize();
			normal.scalarMul(200);
			index += 4;
			result = normal;
		}

		switch (index) {
		case 4:
			result.add(AppCache.getRoomCorners()[0]);
			break;
		case 5:
			result.add(AppCache.getRoomCorners()[1]);
			break;
		case 6:
			result.add(AppCache.getRoomCorners()[2]);
			break;
		case 7:
			result.add(AppCache.getRoomCorners()[3]);
			break;
		}

		return result;
	}

	private WallSide detectWall(SimpleVector position, SimpleVector direction, SimpleVector anchor) {
		WallSide wall;

		// vF2 and vF3 are corners 0 and 1, and vF1 and vF4 are the same corners moved along the
		// normal, so the four outline the front wall.
		SimpleVector vF1 = computeWallCorner(0);
		SimpleVector vF2 = computeWallCorner(4);
		SimpleVector vF3 = computeWallCorner(5);
		SimpleVector vF4 = computeWallCorner(1);

		SimpleVector vL1 = new SimpleVector(vF3);
		vL1.sub(vF2);
		SimpleVector fl = vL1.normalize();
		vL1 = new SimpleVector(vF1);
		vL1.sub(vF2);
		SimpleVector vL2 = vL1.normalize();

		SimpleVector flr = new SimpleVector(fl);
		flr.scalarMul(-1);
		vL1 = new SimpleVector(position);
		vL1.sub(vF2);
		SimpleVector fl1 = vL1.normalize();

		vL1 = new SimpleVector(position);
		vL1.sub(vF1);
		SimpleVector fL1 = vL1.normalize();

		// vL3 is the position with its y component replaced by vF1's, so the side tests use that
		// one coordinate from vF1.
		SimpleVector vL3 = new SimpleVector(position);
		vL3.y = vF1.y;

		vL1 = new SimpleVector(position);
		vL1.sub(vF4);
		SimpleVector fr1 = vL1.normalize();

		// Each test asks whether the position lies within 0.01 of a plane: the plane through
		// corner 0 at right angles to the normal, then the left wall plane through vF1, then the
		// right wall plane through vF4.
		if (Math.abs(vL2.calcDot(fl1)) <= (0.1f / 10)) {
			vL1 = new SimpleVector(vF3);

			vL1.sub(vF2);
			fl = vL1.normalize();

			vL1 = new SimpleVector(vL3);
			vL1.sub(vF2);
			SimpleVector dis1 = vL1;

			vL1 = new SimpleVector(vL3);
			vL1.sub(vF3);
			SimpleVector dis2 = vL1;

			// In the corners' plane, a point more than 0.1 past corner 0 along the front edge and
			// more than 0.1 before corner 1 is on the front; at or before corner 0 it is left,
			// otherwise right.
			if ((dis1.calcDot(fl) > 0.1f) && (-dis2.calcDot(fl) > 0.1f)) {
				wall = WallSide.WallFront;
			} else if (dis1.calcDot(fl) <= 0.1f) {
				wall = WallSide.WallLeft;
			} else {
				wall = WallSide.WallRight;
			}
		} else if (Math.abs(fl.calcDot(fL1)) <= (0.1f / 10)) {
			vL1 = new SimpleVector(vF2);
			vL1.sub(vF1);
			SimpleVector fl3 = vL1.normalize();

			vL1 = new SimpleVector(vL3);
			vL1.sub(vF2);
			SimpleVector dis3 = vL1;
			if ((-dis3.calcDot(fl3)) > 0.1f) {
				wall = WallSide.WallLeft;
			} else {
				wall = WallSide.WallFront;
			}
		} else if (Math.abs(flr.calcDot(fr1)) <= (0.1f / 10)) {
			SimpleVector temp = new SimpleVector(vF4);
			temp.sub(vF3);
			SimpleVector fr2 = temp.normalize();

			vL1 = new SimpleVector(vL3);
			vL1.sub(vF3);
			SimpleVector dis4 = vL1;
			if (dis4.calcDot(fr2) > 0.1f) {
				wall = WallSide.WallRight;
			} else {
				wall = WallSide.WallFront;
			}
		} else {
			wall = WallSide.WallNone;
		}

		// anchor.z is always zeroed. anchor.x and anchor.y are set from the wall's start corner
		// only for front, left and right.
		anchor.z = 0;
		SimpleVector tA = new SimpleVector(0.0f, 0.0f, 0.0f);
		SimpleVector tB = new SimpleVector(0.0f, 0.0f, 0.0f);
		switch (wall) {
		// Front runs from corner 0 to corner 1, left from the raised corner 0 down to corner 0,
		// and right from corner 1 up to the raised corner 1.
		case WallFront:
			tA = new SimpleVector(vF2);
			tB = new SimpleVector(vF3);
			anchor.x = tA.x;
			anchor.y = tA.z;
			break;
		case WallLeft:
			tA = new SimpleVector(vF1);
			tB = new SimpleVector(vF2);
			anchor.x = tB.x;
			anchor.y = tB.z;
			break;
		case WallRight:
			tA = new SimpleVector(vF3);
			tB = new SimpleVector(vF4);
			anchor.x = tA.x;
			anchor.y = tA.z;
			break;
		default:
			break;
		}

		tB.sub(tA);
		tA = tB.normalize();

		// direction is the normalized wall direction and is written into the caller's vector.
		direction.x = tA.x;
		direction.y = tA.y;
		direction.z = tA.z;

		return wall;
	}

	private TextView createDeleteTag(SimpleVector transformed, String itemId) {
		TextView tv = new TextView(this);
		tv.setText(R.string.icon_close);
		tv.setTypeface(AppCache.iconFont);
		tv.setTextColor(getResources().getColor(R.color.redesign_delete_button));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.normal_text_size));
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.gravity = Gravity.TOP | Gravity.START;
		layout.leftMargin = (int) transformed.x;
		layout.topMargin = (int) transformed.y;
		// 55 px is the margin used unless the view has a background.
		int min = 55;
		if (tv.getBackground() != null) {
			min = tv.getBackground().getMinimumWidth();
		}
		// The tag is clamped against the screen edges: x below 55 snaps to 0, x above viewWidth -
		// 55 is pulled back to it, y within 55 of the action bar snaps to the bar height, and y
		// above viewHeight - 55 is pulled back to it.
		if (transformed.x < min)
			layout.leftMargin = 0;
		if (transformed.x > (AppCache.getViewWidth() - min))
			layout.leftMargin = AppCache.getViewWidth() - min;
		if (transformed.y < AppUtils.getActionBarHeight(this) + min)
			layout.topMargin = AppUtils.getActionBarHeight(this);
		if (transformed.y > (AppCache.getViewHeight() - min))
			layout.topMargin = AppCache.getViewHeight() - min;

		tv.setLayoutParams(layout);
		// The item id is stored on the view so ProductTagClickListener knows which model to
		// remove.
		tv.setTag(itemId);
		tv.setOnClickListener(tagClickListener);

		return tv;
	}

	public void clearTransientViews() {
		long time = new Date().getTime();
		if (time - 0 < 700) {
			return;
		}

		// Null removes every delete tag.
		removeTagView(null);
	}

	/**
	 * Removes a particular delete item or all of them
	 * 
	 * @param tagView
	 *            The specific view to remove, or null to remove all of them
	 */
	private void removeTagView(final View tagView) {
		// Posted to the UI thread so views and tagViews are only changed there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (tagView == null) {
					for (View v : tagViews) {
						frameLayout.removeView(v);
					}
					tagViews.clear();
				} else {
					frameLayout.removeView(tagView);
					tagViews.remove(tagView);
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// Touches are passed to the superclass until the GL surface exists and onCreate has
			// finished.
			if (!renderer.isSurfaceReady()) {
				return super.onTouchEvent(event);
			}

			if (!renderReady) {
				return super.onTouchEvent(event);
			}

			// Fade out previous delete labels on touch
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			// Any drag clears the delete tags.
			if (action == MotionEvent.ACTION_MOVE) {
				clearTransientViews();
			} else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
				if (renderer.getSelectedObject() != null) {
					// The selected model's z at touch down becomes the drag scale factor, so
					// farther models move more per pixel.
					scaleFactor = renderer.getSelectedPosition().z;
				}
			}
			
			gestureHandler.onTouchEvent(event);
						
		} catch (Exception e) {
			AppUtils.printError(this, e);
			return super.onTouchEvent(event);
		}
		// Every event is handed to the gesture detector, and the method then returns false.
		return false;
	}

	@Override
	public void onRefresh() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Progress is the number of objects left to load; a failed model load clears that
				// count and is treated as complete.
				int number = renderer.getPendingLoads();
				int objectCount = renderer.getTotalObjects();
				if (renderer.modelLoadFailed) {
					renderer.resetPendingLoads();
					number = 0;
				}

				if (needsSaveReminder) {
					if (renderer != null) {
						renderer.clearRequested = true;
						renderer.refreshRequested = true;
					}
					// The reminder is one-shot: it shows when reloadCount is a multiple of
					// reminderInterval, then needsSaveReminder clears and the design is marked
					// dirty.
					if (renderer.reloadCount % reminderInterval == 0) {
						AppUtils.showToastResource(R.string.save_design_reminder, ToolActivity.this, true);
					}
					needsSaveReminder = false;
					isDirty = true;

					if (renderer.isAvailable()) {
						showHelp();
					}
				} else {
					// A refresh without a reminder clears the selection and reports loading
					// progress.
					renderer.setSelectedObject((ModelWrapper) null);
					if (number == 0) {
						ServerApiManager.getInstance().setLoadingDialogMessage(getString(R.string.redesign_loading_done));
						renderer.loadComplete = true;
					} else if (objectCount != 0) {
						String result = new DecimalFormat("0%").format((float) (objectCount - number) / (float) objectCount);
						ServerApiManager.getInstance().setLoadingDialogMessage(getString(R.string.redesign_loading_percentage, result));
					}
				}
			}
		});
	}

	@Override
	public void onBitmapLoaded(final Bitmap bitmap, final int type) {
		Logger.debug("_DEBUG_", "screenFlag as " + type);
		// A null bitmap means the capture failed: a toast is shown and the loading dialog
		// dismissed.
		if (bitmap == null) {
			runOnUiThread(new Runnable() {
				public void run() {
					AppUtils.showToast(getString(R.string.error_when_screenshot_failed), ToolActivity.this, null, false);
					ServerApiManager.getInstance().dismissLoadingDialog();
				}
			});
		} else if (type == 1) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Type 1 uploads the bitmap to the g_uploadURL from config without a progress
					// dialog and attaches the bitmap to uploadIntent.
					ImageUploadTask imageUploadTask = new ImageUploadTask(ToolActivity.this, ToolActivity.this, AppState.getInstance()
							.getJsonConfig(ToolActivity.this).get("urls").getAsJsonObject().get("g_uploadURL").getAsString());
					imageUploadTask.showProgressDialog = false;
					imageUploadTask.executeOnExecutor(AppState.executor, new Bitmap[] { bitmap });
					AppUtils2.attachBitmapToIntent(bitmap, designId, uploadIntent);
				}
			});
		} else if (type == 3) {
			runOnUiThread(new Runnable() {
				public void run() {
					saveScreenshots(screenshotTarget, bitmap);
				}
			});
		} else if (type == 4) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Type 4 keeps the capture for sharing and for the type 5 save step.
					screenshotBitmap = bitmap;
				}
			});
		} else if (type == 5) {
			runOnUiThread(new Runnable() {
				public void run() {
					String hotspotsJson = null;
					Logger.debug("x86","time before initHotspots" + System.currentTimeMillis());
					// Hotspots come from the type 5 bitmap; the JSON uses the view size and the
					// renderer's brand labels.
					HotspotsGenerator.init(bitmap, 0, 1);
					Logger.debug("x86","time after initHotspots" + System.currentTimeMillis());
					Logger.debug("x86","time before generateHotspots" + System.currentTimeMillis());
					int[] hotspots = HotspotsGenerator.generateHotspots(10);
					Logger.debug("x86","time after generateHotspots" + System.currentTimeMillis());
					hotspotsJson = JsonGenerator.getHotspotsJsonForSaveDesign(AppCache.getViewWidth(), AppCache.getViewHeight(), 1, hotspots,
							renderer.getBrandLabels());

					// The saved image is screenshotBitmap from an earlier type 4 capture, not the
					// type 5 bitmap; the brand labels are cleared after the call.
					saveDesignWithImage(saveCategory, screenshotBitmap, saveKey, saveTag, hotspotsJson);
					renderer.clearBrandLabels();
				}
			});
		}
	}

	private ImageView overlayImage = null;

	/**
	 * Places a full-frame image over the scene and asks the renderer for labels.
	 */
	public void showOverlayFrame(final Bitmap bitmap) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				overlayImage = new ImageView(frameLayout.getContext());
				BitmapDrawable bitmapDrawable = new BitmapDrawable(frameLayout.getResources(), bitmap);
				overlayImage.setBackground(bitmapDrawable);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START);
				frameLayout.addView(overlayImage, layoutParams);

				renderer.labelsPending = true;
			}
		});
	}

	public void removeOverlayFrame() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Removes the overlay added by showOverlayFrame and drops the reference.
				frameLayout.removeView(overlayImage);
				overlayImage = null;
			}
		});
	}

	public void onSaveStarted(String key, String category, String tag, boolean share) {
		// The saving dialog stays open until a reply or error dismisses it.
		ServerApiManager.getInstance().showCancelableLoadingDialog(this, getResources().getString(R.string.saving_design), false, true);
		saveKey = key;
		saveCategory = category;
		saveTag = tag;
		if (share) {
			saveFlag = "1";
		} else {
			saveFlag = "0";
		}
		// Starts the chain: the renderer is asked for snapshot index 4 and the saveRequested flag
		// is set in AppState.
		renderer.setPendingSnapshotIndex(4);
		AppState.getInstance().saveRequested = true;
	}

	@Override
	public void setResult(final Object result, final String url) {
		String successMessage = getString(R.string.save_design_success_message);
		// Any null result shows the no-connection message whatever the url.
		if (result == null) {
			// Result failed, accommodate user
			AppUtils.showNoConnection(this);
		} else if (url.equals("Update product list")) {
			// Only the first item is read; a "Generic" vendor becomes blank and the price comes
			// from the first retailer.
			String resultStr = (String) result;
			ShoppingListProduct s = new ShoppingListProduct();
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(resultStr);
				if (!jsonObject.has("items")) {
					AppUtils.showNoConnection(this);
					return;
				}
				JSONArray jsonArray = jsonObject.getJSONArray("items");
				if (jsonArray != null) {
					JSONObject item =jsonArray.getJSONObject(0);
					s.id = item.optString("id");
					s.vendor = item.optString("vendor");
					s.name = item.optString("name");
					s.vendorUrl = item.optString("vendorUrl");
					if (s.vendor.equals("Generic")){
						s.vendor="";
					}
					JSONArray retailerArray = item.getJSONArray("retailers");
					if (retailerArray != null && retailerArray.length()>0) {
						JSONObject obj = retailerArray.getJSONObject(0);
						s.price = obj.optString("price");
					}
					// The thumbnail is taken from vendorUrl, the same field used as the brand URL.
					s.thumbUrl = item.optString("vendorUrl");
					JSONArray imageArray = item.getJSONArray("images");
					for (int k = 0; k < imageArray.length(); k++) {
						s.images.add((String) imageArray.get(k));
					}
					// Copies the fetched details onto the current product so updateProductTag can
					// reuse them without another request.
					renderer.getCurrentProduct().set_brandUrlWeb(s.vendorUrl);
					renderer.getCurrentProduct().set_vendor_thumb(s.thumbUrl);
					renderer.getCurrentProduct().set_price(s.price);
					renderer.getCurrentProduct().set_brand_name(s.vendor);
					renderer.getCurrentProduct().set_product_name(s.name);
					renderer.getCurrentProduct().images = s.images;
					
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			if(s.vendorUrl==null||s.vendorUrl.equals("")){
				vendorImage.setImageResource(R.drawable.logo_icon_home);
			}else {
				ImageLoader loader = new ImageLoader(this, null, false);
				loader.fadeIn=false;
				loader.loadImage(s.vendorUrl, vendorImage, vendorImage.getLayoutParams().width,vendorImage.getLayoutParams().height, true, null);
			}
		
			productTitleView.setText(s.name);
			ProductTagAdapter adapter = new ProductTagAdapter(this, s.images);
			productTagGrid.setAdapter(adapter);
			productTagGrid.setEnabled(false);
			// A single image gets extra left padding; otherwise padding is reset to zero.
			if (renderer.getCurrentProduct().images != null && renderer.getCurrentProduct().images.size() == 1) {
				productTagGrid.setPadding((int) getResources().getDimension(R.dimen.product_tag_bar_image_pad_when_only_one), 0, 0, 0);
			} else {
				productTagGrid.setPadding(0, 0, 0, 0);
			}
		} else if (url.equals("item details")) {
			String resultStr = (String) result;
			try {
				JSONObject jsonObject = new JSONObject(resultStr);
				// Reached after an autosave upload: the design's hashItems entry takes the saved
				// id and the server's response.
				Item item = AppState.hashItems.get(designId);
				item.setItemID(savedDesignId);
				item.setItemType("1");
				item.redesignResponse = resultStr;
				String errorResponse = AppUtils2.optString(jsonObject, "er");
				// A missing "er" or the value "124" is treated as design not found.
				if (errorResponse != null && !errorResponse.equals("124")) {
					jsonObject.getInt("er");
					item.setContent(jsonObject.getString("content"));
					ArrayList<String> images = new ArrayList<String>();
					JSONArray imageArray = jsonObject.getJSONArray("images");
					for (int k = 0; k < imageArray.length(); k++) {
						if (imageArray.get(k) != null) {
							images.add((String) imageArray.get(k));
						}
					}
					item.setImages(images);
					item.setTitle(AppUtils2.optString(jsonObject, "title"));
					item.setDescription(AppUtils2.optString(jsonObject, "d"));
					item.setAuthor(AppUtils2.optString(jsonObject, "uname"));
					item.setUserID(AppUtils2.optString(jsonObject, "uid"));
					item.setUserThumb(AppUtils2.optString(jsonObject, "uthumb"));
					// The item's URL is the third image, the final image.
					item.setUrl(item.getImages().get(2));
					AppUtils.showToast(successMessage, this, null, true);
				} else {
					ServerApiManager.getInstance().dismissLoadingDialog();
					AppUtils.showToastResource(R.string.design_not_found, this, false);
				}
			} catch (Exception e) {
				AppUtils.printError(this, e);
			}
		} else if ("SaveDesign".equals(url)) {
			try {
				if (!isFinishing()) {
				}
				String resultStr = (String) result;
				JSONObject jsonObject = new JSONObject(resultStr);
				// Once the server returns an id, later saves reuse it and the design is clean.
				savedDesignId = jsonObject.getString("id");
				isDirty = false;
				// The first save of an autosave fetches the item details; every other save updates
				// the known item.
				if ("autosave source tool".equals(source)&&!autosaveUploaded) {
					String url1 = ServerApiManager.getInstance().getGalleryItemUrl("1", savedDesignId);
					new ItemDetailsFetchTask(this, this).executeOn(AppState.executor, url1);
					autosaveUploaded=true;
				} else {
					try {
						String url1 = ServerApiManager.getInstance().getGalleryItemUrl("1", savedDesignId);
						Item item = AppState.hashItems.get(designId);
						if (item != null) {
							item.setItemID(savedDesignId);
							ArrayList<String> imageList = new ArrayList<String>();
							// Images are stored in the order initial, background, final.
							imageList.add(jsonObject.getString("urlInitial"));
							imageList.add(jsonObject.getString("urlBack"));
							imageList.add(jsonObject.getString("urlFinal"));
							finalImageUrl = jsonObject.getString("urlFinal");

							item.setImages(imageList);
							// The hotspot caches are reset because the images they came from have
							// changed.
							item.alreadyCheckedForHotspots = false;
							item.hotspots = null;
							item.hotspotsImageData = null;

							PostSaveUpdateTask postSaveUpdateTask = new PostSaveUpdateTask(this, this);
							postSaveUpdateTask.executeOn(AppState.getInstance().executor, url1);
						} else {
							finalImageUrl = jsonObject.getString("urlFinal");
						}
					} catch (Exception e) {
						AppUtils.printError(this, e);
					}
					AppUtils.showToast(successMessage, this, null, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("Post save update".equals(url)) {
			String resultStr = (String) result;

			try {
				
				JSONObject jsonObject = new JSONObject(resultStr);
				Item item = AppState.hashItems.get(designId);
				// Only a reply with "content" updates the item's shopping list count, from "pcnt".
				if (item != null && jsonObject.has("content")) {
					item.shoppingListCount = jsonObject.optInt("pcnt");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if ("image_uploaded".equals(url)) {
			try {
				// Keeps the uploaded image's URL, and clears uploadIntent because it has been
				// used.
				uploadedUrl = (String) result;
				ServerApiManager.getInstance().dismissLoadingDialog();
				uploadIntent = null;
			} catch (Exception e) {
				ServerApiManager.getInstance().dismissLoadingDialog();
				AppUtils.printError(this, e);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the tag bar first; otherwise it goes to exitTool, which may show the
			// save question.
			if (productTagBar != null) {
				hideProductTag();
			} else if (productMenuView == null) {
				exitTool(false, 2);
				renderer.modelLoadFailed = true;
			}
		} else {
			// Other keys return false so the default handling runs.
			handled = false;
		}

		return handled;
	}

	private RelativeLayout helpOverlay = null;

	@SuppressLint("InflateParams")
	private void showHelp() {
		// The help shows unless settings key "4" is "notShow", and only when the settings map
		// exists.
		if (AppState.settingsMap == null || !"notShow".equals(AppState.settingsMap.get(String.valueOf(4)))) {
			if (AppState.settingsMap != null) {
				helpOverlay = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.help_screen_lift, null, false);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.help_screen_fadein);
				helpOverlay.startAnimation(anim);
				FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.TOP | Gravity.START);
				layout.topMargin = AppUtils.getActionBarHeight(this);
				frameLayout.addView(helpOverlay, layout);
				helpOverlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						hideHelp();
						// Tapping the help hides it and stores "notShow" in preferences and in the
						// settings map so it does not show again.
						SharedPreferences.Editor ed = AppUtils2.getDefaultPreferences().edit();
						ed.putString("help4", "notShow");
						AppState.settingsMap.put(String.valueOf(4), "notShow");
						ed.apply();
					}
				});
			}
		}
	}

	private void hideHelp() {
		if (helpOverlay != null) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.help_screen_fadeout);
			anim.setAnimationListener(new AnimationListenerAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// Posted so the view is removed after the animation callback returns.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							frameLayout.removeView(helpOverlay);
							helpOverlay = null;
						}
					});
				}
			});
			helpOverlay.startAnimation(anim);
		}
	}

	public void releaseMemory() {
		// Clears image and jPCT caches, compacts memory, and shows the out-of-memory toast only
		// once.
		ImageCacheManager.getInstance().clearMemoryCache();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Loader.clearCache();
					com.threed.jpct.util.MemoryHelper.compact();
					System.gc();
					System.runFinalization();
					System.gc();
					if (!outOfMemoryShown) {
						AppUtils.showToastResource(R.string.tool_out_of_memory, ToolActivity.this, false);
						outOfMemoryShown = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		DebugLog.logText("low memory warning in tool");
		// Only the image memory cache is cleared here.
		ImageCacheManager.getInstance().memoryCache.clear();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The scene held in AppCache.scene is kept across a configuration change and read back in
		// onCreate.
		return AppCache.scene;
	}

	public void queueRenderEvent(Runnable runnable) {
		// The runnable is queued to run on the GL render thread.
		sceneView.queueEvent(runnable);
	}

	@Override
	public void onSingleFingerDrag(Vector2D c1, Vector2D c2) {
		Logger.debug("GESTURES", "ON DRAG!!!!!!!");
		// A drag with nothing selected first selects whatever is under the start point, as a tap
		// would.
		if(renderer.getCurrentProduct()==null||renderer.getSelectedObject()==null){
			onSingleTap((int)c1.getX(),(int)c1.getY());
		}
		clearTransientViews();
		// A zero coordinate in the previous point means there is no earlier position yet, so the
		// drag is ignored.
		if (c2.getX() == 0 || c2.getY() == 0) {
			return;
		}

		float translationX = c1.getX() - c2.getX();
		float translationY = c1.getY() - c2.getY();
		// A floor-selected model inside a known room slides along the wall it is on instead of
		// across the floor.
		if (renderer.isFloorSelected() && AppCache.getRoomCorners() != null) {
			SimpleVector pos = renderer.getSelectedPosition();
			SimpleVector direction = new SimpleVector();
			SimpleVector anchor = new SimpleVector();
			SimpleVector newWallAnchor = new SimpleVector();
			WallSide wall = detectWall(pos, direction, anchor);
			// Off every wall, the model is not moved and the camera position is updated.
			if (wall == WallSide.WallNone) {
				Logger.error("Art", "Wall None");
				renderer.updateCameraPosition();
			} else {
				SimpleVector u = new SimpleVector(direction).normalize();
				// Horizontal motion is scaled along the wall like other drags; vertical motion is
				// divided by gesture_wall_y and becomes a height change.
				SimpleVector su = new SimpleVector(0.0f, translationY / (int) getResources().getDimension(R.dimen.gesture_wall_y), 0.0f);
				u.scalarMul(translationX * scaleFactor / getResources().getDimension(R.dimen.gesture_move_x));
				u.add(su);

				SimpleVector checkPos = new SimpleVector(pos);
				checkPos.add(u);
				WallSide newWall = detectWall(checkPos, direction, newWallAnchor);
				// If the move crosses onto another wall, the model snaps to the corner anchor
				// where the walls meet and is pushed one unit along the wall direction.
				if (wall != newWall) {
					Logger.error("Art", "Change Walls");
					// direction.scalarMul(1) leaves the direction unchanged. Only the -1 branches reverse
					// it before the offset is applied.
					direction.scalarMul(1);
					if (wall == WallSide.WallLeft && newWall == WallSide.WallFront) {
						pos = new SimpleVector(anchor.x, pos.y, anchor.y);
						pos.add(direction);
					} else if (wall == WallSide.WallFront && newWall == WallSide.WallLeft) {
						pos = new SimpleVector(newWallAnchor.x, pos.y, newWallAnchor.y);
						direction.scalarMul(-1);
						pos.add(direction);
					} else if (wall == WallSide.WallFront && newWall == WallSide.WallRight) {
						Logger.error("_WallSnap_", "OldPos: " + pos.toString());
						pos = new SimpleVector(newWallAnchor.x, pos.y, newWallAnchor.y);
						pos.add(direction);
						Logger.error("_WallSnap_", "NewPos: " + pos.toString());
					} else if (wall == WallSide.WallRight && newWall == WallSide.WallFront) {
						pos = new SimpleVector(anchor.x, pos.y, anchor.y);
						direction.scalarMul(-1);
						pos.add(direction);
					}
				} else {
					pos = new SimpleVector(checkPos);
				}
				renderer.moveSelectedTo(pos);
				SimpleVector axis = new SimpleVector(1.0f, 0.0f, 0.0f);
				// The sign of the rotation comes from angle's sign, and its magnitude input comes
				// from direction.calcAngle(axis).
				float angle = direction.calcCross(axis).calcDot(new SimpleVector(0.0f, 1.0f, 0.0f));
				float nAngle = -Math.signum(angle);
				float cosAngle = direction.calcAngle(axis);
				renderer.applyRotation(cosAngle * nAngle);
			}
		} else {
			// For other drags, 20 px with scaleFactor 300 and gesture_move_x 100 gives 60 units on
			// X; vertical motion is inverted for Z.
			renderer.setPendingTranslateX(translationX * scaleFactor / getResources().getDimension(R.dimen.gesture_move_x));
			renderer.setPendingTranslateZ(-translationY * scaleFactor / getResources().getDimension(R.dimen.gesture_move_z));
		}
		isDirty = true;
	}

	@Override
	public void onTwoFingerRotate(float scale, float pivotScale, Vector2D p1, Vector2D prevP1) {
		Logger.debug("GESTURES", "ON ROTATE!!!!!!!");
		// With scale 1.10 and pivot 1.00, the turn is 0.1 × 5 = 0.5 when gridOffset is 0, or 0.25
		// otherwise.
		float diff = Math.abs(scale - pivotScale);
		diff *= AppCache.gridOffset == 0 ? 5f : 2.5f;

		float dot = Vector2D.angleBetween(p1, prevP1);
		// The sign of the angle between the two points picks the direction of the turn.
		if (dot < 0) {
			renderer.addRotation(diff);
		} else {
			renderer.addRotation(-diff);
		}

		isDirty = true;
	}

	@Override
	public void onPinch(float prevDist, float dist) {
		Logger.debug("GESTURES", "ON PINCH!!!!!!!");
		// While the scale is locked, a pinch only offers to unlock it; "Keep" resets the flag so
		// the next pinch asks again.
		if (AppCache.scaleLock) {

			if (!realScaleDialogShown) {
				realScaleDialogShown = true;
				AlertDialog.Builder confirmDialog = new AlertDialog.Builder(ToolActivity.this);
				confirmDialog.setTitle(R.string.unlock_real_scale_title);
				confirmDialog.setMessage(R.string.unlock_real_scale);
				confirmDialog.setPositiveButton(R.string.unlock, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (restoreScaleButton != null) {
							restoreScaleButton.setBackgroundResource(R.drawable.btn_homestyler_dialog_item_bg);
						}
						AppCache.scaleLock = false;
					}
				});
				confirmDialog.setNegativeButton(R.string.keep_real_scale, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						realScaleDialogShown = false;
						dialog.dismiss();
					}
				});
				confirmDialog.setCancelable(false);
				confirmDialog.create();
				confirmDialog.show();
			}
		} else {
			zoomScale = renderer.getScale();
			// The scale is multiplied by prevDist / dist: from 1.0, fingers moving from 200 px to
			// 250 px apart give 0.8.
			zoomScale *= prevDist / dist;
			renderer.setScale(zoomScale);
			isDirty = true;
			if (productTagBar != null) {
				restoreScaleButton.setBackgroundResource(R.drawable.btn_homestyler_dialog_item_bg);
			}
		}
	}

	@Override
	public void onTwoFingerLift(Vector2D c1, Vector2D c2, Vector2D c3, Vector2D prevC3) {
		Logger.debug("GESTURES", "ON LIFT!!!!!!!");
		if (c1 == null || c2 == null) {
			return;
		}
		if (renderer.getSelectedObject() == null || !renderer.isAvailable()) {
			return;
		}

		// The change in the third point's Y, divided by gesture_move_y, is the vertical move.
		float scale = (c3.getY() - prevC3.getY()) / getResources().getDimension(R.dimen.gesture_move_y);

		renderer.moveSelectedVertical(scale);
		isDirty = true;
	}

	@Override
	public void onSingleTap(int tapX, int tapY) {
		Logger.debug("GESTURES", "ON TAP!!!!!!!");
		// The flag and the lock stop a second tap from starting while one is being handled.
		if (!tapInProgress) {
			synchronized (this) {
				tapInProgress = true;
				clearTransientViews();
				try {
					SimpleVector dir = Interact2D.reproject2D3DWS(renderer.getWorld().getCamera(), renderer.getFrameBuffer(), tapX, tapY);
					dir = dir.normalize();
					// A ray from the camera through the tap point, up to 10000 units long, finds
					// the nearest hit; index 1 is the object.
					Object[] res = renderer.getWorld().calcMinDistanceAndObject3D(renderer.getWorld().getCamera().getPosition(), dir, 10000f);

					// Hitting a new object selects its first parent if it has one; tapping the
					// selected object changes nothing, and a miss clears the selection and the tag
					// bar.
					if (res[1] != null && (renderer.getSelectedObject() == null || res[1] != renderer.getSelectedObject().getObject())) {
						Object3D[] children = ((Object3D) res[1]).getParents();
						if (children.length > 0) {
							renderer.setSelectedObject(new ModelWrapper(children[0]));
						} else {
							renderer.setSelectedObject(new ModelWrapper((Object3D) res[1]));
						}
						updateProductTag();
						zoomScale = renderer.getScale();
						renderer.clearRequested = true;
						renderer.refreshRequested = true;
					} else if (res[1] == null) {
						hideProductTag();
						renderer.setSelectedObject((ModelWrapper) null);
						renderer.clearRequested = true;
					}
				} catch (Exception e) {
					AppUtils.printError(this, e);
				}
				tapInProgress = false;
			}
		}
	}

	private void initTopBar() {
		final Toolbar toolbar = (Toolbar) findViewById(R.id.tool_edit_bar);
		toolbar.setPadding(0, 0, 0, 0);

		// The custom bar is inflated only once; the buttons are wired again on every resume.
		if (toolbar.findViewById(R.id.tool_catalog) == null) {
			getLayoutInflater().inflate(R.layout.actionbar_tool_custom, toolbar);
		}
		LinearLayout toolBtnCatalog = (LinearLayout) findViewById(R.id.tool_catalog);
		AppUtils2.addPressFeedback(toolBtnCatalog);
		LinearLayout toolBtnDeleteAll = (LinearLayout) findViewById(R.id.tool_clean_room);
		AppUtils2.addPressFeedback(toolBtnDeleteAll);
		LinearLayout toolBtnStyleWall = (LinearLayout) findViewById(R.id.tool_style_wall);
		AppUtils2.addPressFeedback(toolBtnStyleWall);
		LinearLayout toolBtnRealScale = (LinearLayout) findViewById(R.id.tool_real_scale);
		AppUtils2.addPressFeedback(toolBtnRealScale);
		LinearLayout toolBtnDeleteItems = (LinearLayout) findViewById(R.id.tool_delete_items);
		AppUtils2.addPressFeedback(toolBtnDeleteItems);
		LinearLayout toolBtnSave = (LinearLayout) findViewById(R.id.tool_save);
		AppUtils2.addPressFeedback(toolBtnSave);
		LinearLayout toolBtnShare = (LinearLayout) findViewById(R.id.tool_share);
		AppUtils2.addPressFeedback(toolBtnShare);

		View btnHide = findViewById(R.id.btnHide);
		AppUtils2.addPressFeedback(btnHide);
		View.OnClickListener hideListener = new ConcealShowToggle(this, btnHide, true, toolbar, null);
		btnHide.setOnClickListener(hideListener);

		TextView toolTxtCatalog = (TextView) findViewById(R.id.tool_txt_catalog);
		TextView toolTxtDeleteAll = (TextView) findViewById(R.id.tool_txt_clean);
		TextView toolTxtStyleWall = (TextView) findViewById(R.id.tool_txt_wall);
		TextView toolTxtRealScale = (TextView) findViewById(R.id.tool_txt_scale);
		TextView toolTxtDeleteItems = (TextView) findViewById(R.id.tool_txt_delete);
		TextView toolTxtSave = (TextView) findViewById(R.id.tool_txt_save);
		TextView toolTxtShare = (TextView) findViewById(R.id.tool_txt_share);

		// With gridOffset 0 only the icons show, and every text label is hidden.
		if (AppCache.gridOffset == 0) {
			toolTxtCatalog.setVisibility(View.GONE);
			toolTxtDeleteAll.setVisibility(View.GONE);
			toolTxtStyleWall.setVisibility(View.GONE);
			toolTxtRealScale.setVisibility(View.GONE);
			toolTxtCatalog.setVisibility(View.GONE);
			toolTxtDeleteItems.setVisibility(View.GONE);
			toolTxtSave.setVisibility(View.GONE);
			toolTxtShare.setVisibility(View.GONE);
		}

		// Update listener with our reference
		toolBtnCatalog.setOnClickListener(this);
		toolBtnDeleteAll.setOnClickListener(this);
		toolBtnStyleWall.setOnClickListener(this);
		toolBtnRealScale.setOnClickListener(this);
		toolBtnDeleteItems.setOnClickListener(this);
		toolBtnSave.setOnClickListener(this);
		toolBtnShare.setOnClickListener(this);

		ImageView settingButton = (ImageView) findViewById(R.id.action_bar_setting);
		AppUtils2.addPressFeedback(settingButton);
		settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SettingsDialog(ToolActivity.this, toolbar.getHeight()).show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.tool_catalog:
			openCatalog();
			break;

		case R.id.tool_clean_room:
			// Clean room opens ConcealActivity with request code 19 and keeps the scene live in
			// the renderer while it is open.
			hideProductTag();
			isResumable = false;
			clearTransientViews();
			Intent intent = new Intent(ToolActivity.this, ConcealActivity.class);
			startActivityForResult(intent, 19);
			break;

		case R.id.tool_real_scale:
			openRealScale();
			break;

		case R.id.tool_delete_items:
			hideProductTag();
			// With a selection, only that model gets a delete tag; otherwise every unlocked model
			// with a screen position gets one.
			if (renderer.getSelectedObject() != null) {
				HashMap<String, SimpleVector> mPositions = renderer.getObjectPositions();
				clearTransientViews();
				for (String itemId : mPositions.keySet()) {
					SimpleVector v1 = mPositions.get(itemId);
					if (v1 != null) {
						if (itemId.equals(renderer.getSelectedObject().getName())) {
							TextView tv = createDeleteTag(v1, itemId);
							tagViews.add(tv);
							frameLayout.addView(tv);
							break;
						}
					}
				}
			} else {
				HashMap<String, SimpleVector> mPositions = renderer.getObjectPositions();
				clearTransientViews();
				for (String itemId : mPositions.keySet()) {
					SimpleVector v1 = mPositions.get(itemId);
					if (v1 != null && !renderer.getProducts().get(itemId).isLocked()) {
						TextView tv = createDeleteTag(v1, itemId);
						tagViews.add(tv);
						frameLayout.addView(tv);
					}
				}
			}
			break;
		case R.id.tool_save:
			hideProductTag();
			MobclickAgent.onEvent(this, "save");
			// A logged-out user is sent to login with type 1 instead of the save dialog.
			if (!AppUtils2.isLoggedIn(this)) {
				ServerApiManager.getInstance().startLoginActivityForType(this, null, 1);
			} else {
				saveDesign();
			}
			break;

		case R.id.tool_style_wall:
			// The divider marks the screen position for the wall or floor dialog and is hidden
			// again when the dialog closes.
			View divider = findViewById(R.id.scribble_divider);
			isResumable = false;
			clearTransientViews();
			int[] location = new int[2];
			divider.getLocationOnScreen(location);
			divider.setVisibility(View.VISIBLE);
			int locX = location[0];
			int locY = location[1];
			// Show dialog with selection for Wall, Floor, Cancel
			WallOrFloorDialog styleDialog = new WallOrFloorDialog(this, locX, locY);
			styleDialog.show();
			styleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					findViewById(R.id.scribble_divider).setVisibility(View.INVISIBLE);
				}
			});
			break;

		case R.id.tool_share:
			share();
			break;
		}
	}

	private void share() {
		// Shares straight away only when the design is clean and a type 4 screenshot exists;
		// otherwise asks to save first.
		if (!isDirty() && screenshotBitmap != null) {
			shareDesign();
		} else {
			askShare();
		}
	}

	private void shareDesign() {
		String shareUrl = null;
		// The share link uses savedDesignId when this session saved or there was no original id,
		// and designId otherwise.
		if (designId == null || designId.equals("") || savedDesignId != null) {
			shareUrl = AppUtils2.buildShareUrl(savedDesignId, "1");
		} else {
			shareUrl = AppUtils2.buildShareUrl(designId, "1");
		}

		Intent intent = AppUtils2.createWeChatShareIntent(shareUrl);
		AppUtils2.attachBitmapToIntent(getScreenshot(), designId, intent);

		// The intent's subject becomes the popup text, and the title falls back to the default
		// share title.
		new ShareMenuPopup(this, shareUrl, designTitle == null ? getResources().getString(R.string.share_title) : designTitle, intent.
				getStringExtra(Intent.EXTRA_SUBJECT), getScreenshot()).showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);

	}

	boolean tapInProgress = false;
	/**
	 * Carries the type 1 upload bitmap; cleared when the image_uploaded reply arrives.
	 */
	private Intent uploadIntent;
	/**
	 * 0 until a touch lands while something is selected, which makes drag movement zero.
	 */
	private float scaleFactor = 0;

	/**
	 * Clicking a delete tag removes that tag, asks the renderer to remove the model whose id is in
	 * the tag, and marks the design dirty.
	 */
	class ProductTagClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			removeTagView(v);
			renderer.requestRemoval((String) v.getTag());
			isDirty = true;
		}

	}
}
