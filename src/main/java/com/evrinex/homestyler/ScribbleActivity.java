/*
 * Lets the user paint a colour, wallpaper or floor texture onto regions of a room snapshot taken
 * from AppCache, and writes the painted result back there. onCreate copies the snapshot into
 * workingBitmap and starts PaintSession on it in a background thread. It then loads an optional
 * predefined mask and a preview of the chosen material, and builds a 3D renderer whose captured
 * frames supply the wallpaper image. Each finished stroke from ScribbleView is mapped from view to
 * image coordinates and sent to PaintSession by a task on AppState.executor, which reads the
 * painted image back into workingBitmap and then refreshes the views on the UI thread. After any
 * task or onResume, paintedBitmap and workingBitmap are the same object, and Done saves
 * paintedBitmap as the new snapshot before resetting PaintSession.
 */
package com.evrinex.homestyler;

import CyriLia.PaintSession;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.evrinex.homestyler.callbacks.BitmapListener;
import com.evrinex.homestyler.callbacks.DoneListener;
import com.evrinex.homestyler.callbacks.ImageDownloadListener;
import com.evrinex.homestyler.callbacks.ItemActionListener;
import com.evrinex.homestyler.callbacks.SelectionListener;
import com.evrinex.homestyler.callbacks.ViewActionListener;
import com.evrinex.homestyler.controls.ButtonExtended;
import com.evrinex.homestyler.controls.CircleView;
import com.evrinex.homestyler.controls.IconAndTextViewExtended;
import com.evrinex.homestyler.controls.ImageOverlay;
import com.evrinex.homestyler.controls.ScribbleView;
import com.evrinex.homestyler.controls.colorPicker.ColorPickerDialog;
import com.evrinex.homestyler.helpers.immersive.BaseActivity;
import com.evrinex.homestyler.room3d.Room3DRenderer;
import com.evrinex.homestyler.room3d.SceneView;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.BitmapUtils;
import com.evrinex.homestyler.util.CachedBitmap;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.ImageCacheManager;
import com.evrinex.homestyler.util.ImageLoader;
import com.evrinex.homestyler.util.Logger;
import com.evrinex.homestyler.util.Scene;
import com.evrinex.homestyler.util.ServerApiManager;
import com.evrinex.homestyler.util.immersive.ConcealShowToggle;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;
import com.umeng.analytics.MobclickAgent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Vector;

public class ScribbleActivity extends BaseActivity {

	/** Background bitmap */
	private Bitmap backgroundBitmap;
	/** Reflects the state of the image with the result of the scribbles */
	private Bitmap workingBitmap;
	/** Image that will be displayed in the screen (usually the working bitmap with applied adjustments) */
	private Bitmap paintedBitmap;
	/** Original mask */
	private Bitmap maskBitmap;
	/**
	 * Becomes true on the first stroke ScribbleView reports and is never reset. It gates the
	 * remove button, and it keeps brightness and opacity changes from reaching PaintSession before
	 * anything has been painted.
	 */
	boolean hasScribbled = false;

	private ScribbleView scribbleView;
	private View scribbleLineButton;
	private View scribbleFreestyleButton;
	private View scribbleFillButton;
	private FrameLayout rootLayout;

	private CircleView opacityCircle;
	private CircleView brightnessCircle;
	private View buttonsBar;
	private IconAndTextViewExtended scribbleOptionsButton;
	private Button brightnessButton;
	private Button opacityButton;
	private ImageButton displayButton;

	private IconAndTextViewExtended doneButton, cancelButton;
	private Button removeButton, applyButton;
	private ButtonExtended undoButton, redoButton;
	private SceneView renderView;
	private Room3DRenderer renderer;
	private CircleView thicknessCircle;
	/**
	 * Stroke width in pixels. The 10 here is replaced in onCreate by the scribble_thickness
	 * dimension, and the thickness seek bar changes it only for progress values of 5 or more.
	 */
	private int thickness = 10;
	private ImageOverlay backgroundOverlay;
	private View scribbleOptionsPanel;
	private View brightnessPanel;
	private View opacityPanel;
	/** The dimensions of the bitmap */
	private int imageWidth, imageHeight;
	/** 0 = line, 1 = freestyle, 2 = fill */
	public int scribbleMode = 2;

	// Display modes
	/** 0 = COLOR, 1 = WALLPAPER, 2 = FLOOR */
	private int mode;

	/**
	 * Wallpaper image URL from the intent. A non-null value selects mode 1 unless a floor URL is
	 * also present; it is cleared when a plain colour is picked.
	 */
	private String texture;
	/**
	 * Floor image URL; when set it takes precedence over texture in resolveMode.
	 */
	private String floor;
	/**
	 * Paint colour as an ARGB int, 0 when the intent has none. It is set to -1 after a wallpaper
	 * or floor is picked, and ColorScribbleTask splits it into red, green and blue bytes.
	 */
	private int color;
	private int position;
	/**
	 * A private file name when source is the autosave tool, otherwise a URL to download. When
	 * null, the fill case of applyScribble uses auto-fill instead of the mask; when null or empty,
	 * ensureOptionsPanel hides the fill tool.
	 */
	private String maskUrl;
	private Bitmap autoSavedBitmap;
	/**
	 * Download target for a remote mask; the listener reads its drawable back as the mask bitmap.
	 */
	private ImageView maskImageView;
	/**
	 * Tile size passed to Room3DRenderer, taken from the tile_size extra with a default of 100.
	 */
	private int tileSize = 100;
	/**
	 * Compared against the autosave tool string in loadMaskImage to decide whether maskUrl names a
	 * local file or a remote image.
	 */
	private String source;
	/**
	 * Forwarded to ColorPickerDialog and replaced by the vendor of whatever item is picked.
	 */
	public int vendor = 0;
	private String itemId;
	private String displayName;

	/**
	 * Builds the screen from the snapshot background, the scribble layer, the button bar, the
	 * undo/redo controls and the 3D render view, then starts PaintSession off the UI thread. Order
	 * matters here: imageWidth and imageHeight must be read before fitRenderView, and renderer
	 * must exist before fitRenderView configures its camera.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Source image for the whole session. If the cache holds none, or it has been recycled,
		// the activity finishes below without building anything else.
		backgroundBitmap = AppCache.getSnapshotBitmap();

		// rootLayout is the content view. Views added later with addContentView stack above it, so
		// the scribble layer, bars and panels sit over both the background overlay and the render
		// view.
		rootLayout = new FrameLayout(getApplication());
		backgroundOverlay = new ImageOverlay(this);
		backgroundOverlay.setImageBitmap(backgroundBitmap);
		rootLayout.addView(backgroundOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				Gravity.CENTER));
		setContentView(rootLayout);

		// Any loading dialog left open is closed before a cancelable one is shown. The new one is
		// dismissed once the mask or colour preview has loaded, or when a scribble task finishes.
		ServerApiManager.getInstance().dismissLoadingDialog();
		ServerApiManager.getInstance().showCancelableLoadingDialog(this, "", false, true);
		AppUtils2.showDialogUnlessHidden(this, 3, false);

		// getDimension returns pixels as a float; the cast truncates it.
		thickness = (int) getResources().getDimension(R.dimen.scribble_thickness);
		scribbleView = new ScribbleView(this, null);
		scribbleView.setThickness(thickness);
		addContentView(scribbleView, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Intent extras select the material (a colour, a wallpaper texture or a floor URL), while
		// position, vendor and name identify the picked item.
		color = getIntent().getIntExtra("color", 0);

		texture = getIntent().getStringExtra("texture");
		floor = getIntent().getStringExtra("floor");
		position = getIntent().getIntExtra("position", 0);
		itemId = getIntent().getStringExtra("itemID");
		maskUrl = getIntent().getStringExtra("maskUrl");
		source = getIntent().getStringExtra("source");
		vendor = getIntent().getIntExtra("vendor", 0);
		displayName = getIntent().getStringExtra("name");
		this.tileSize = getIntent().getIntExtra("tile_size", 100);

		mode = resolveMode();

		// Calling finish() inside onCreate makes Android skip onStart and onResume, so onResume
		// never touches the null workingBitmap in this case.
		if (backgroundBitmap == null || backgroundBitmap.isRecycled()) {
			finish();
		} else {
			// workingBitmap is a separate mutable copy that PaintSession paints into, so
			// backgroundBitmap stays the untouched original. copy() needs a config, so a bitmap
			// whose config is unknown goes through Bitmap.createBitmap instead.
			Config inputType = backgroundBitmap.getConfig();
			if (inputType == null) {
				workingBitmap = Bitmap.createBitmap(backgroundBitmap);
			} else {
				workingBitmap = backgroundBitmap.copy(inputType, true);
			}
			// These hold the full image size only until fitRenderView replaces them with the
			// fitted display size.
			imageWidth = backgroundBitmap.getWidth();
			imageHeight = backgroundBitmap.getHeight();

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			setupButtonsBar(inflater);
			setupUndoRedoButtons(inflater);

			ImageCacheManager.getInstance().clearMemoryCache();

			// PaintSession is initialised on a background thread. The mask is loaded only after
			// init and setImageForAutoFill, so loadPredefinedMasks runs on a prepared session. The
			// preview step posts its own view updates to the UI thread in mode 0.
			new Thread() {
				@Override
				public void run() {
					PaintSession.init(workingBitmap);
					PaintSession.setImageForAutoFill(workingBitmap);
					loadMaskImage();
					loadPreviewForMode(mode);
				}
			}.start();

			// Gets the room corners, the initial mode and the tile size. applyWallpaper later
			// captures this renderer's frames and hands them to PaintSession.
			renderer = new Room3DRenderer(this, new World(), AppCache.getRoomCorners(), mode,
					tileSize);
			// Each stroke the scribble view reports marks the session as painted, then reruns the
			// task that matches the current mode, which sends the stroke to PaintSession.
			scribbleView.setOnScribbleChangedListener(new DoneListener() {

				@Override
				public void onDone() {
					hasScribbled = true;
					refreshPreview();
				}
			});
			// Must run after renderer is created, because it ends by configuring the renderer's
			// camera.
			fitRenderView();

			// Added last inside rootLayout, so it draws above the background overlay.
			renderView = new SceneView(renderer, this, 16, 8, false);

			rootLayout.addView(renderView, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		}
	}

	/**
	 * Derives the display mode from which material URLs were passed: a floor wins over a texture,
	 * and with neither the mode is 0. It both assigns the field and returns it. Example: floor
	 * null with texture set gives 1.
	 */
	private int resolveMode() {
		if (floor == null) {
			if (texture == null) {
				mode = 0;
			} else {
				mode = 1;
			}
		} else {
			mode = 2;
		}
		return mode;
	}

	/**
	 * Loads the predefined mask, if maskUrl is set, and gives it to PaintSession. A mask read from
	 * a private file (autosave source) is handled right away; any other mask is downloaded into
	 * maskImageView and handled in the download listener. Either way it is first rescaled to
	 * exactly the background's size, so it matches the workingBitmap PaintSession was initialised
	 * with. Example: a 1024x768 mask over a 2048x1536 photo is scaled to 2048x1536.
	 */
	private void loadMaskImage() {
		if (maskUrl != null) {
			if ("autosave source tool".equals(source)) {
				maskBitmap = readBitmapFile(maskUrl);

				if (maskBitmap != null
						&& (maskBitmap.getWidth() != backgroundBitmap
								.getWidth() || maskBitmap.getHeight() != backgroundBitmap
								.getHeight())) {

					maskBitmap = BitmapUtils.scaleBitmap(maskBitmap,
							(float) backgroundBitmap.getWidth(),
							(float) backgroundBitmap.getHeight());
				}

				// The dialog is dismissed even when no such file exists or it cannot be decoded;
				// in that case no mask is loaded.
				ServerApiManager.getInstance().dismissLoadingDialog();
				if (backgroundBitmap != null && !backgroundBitmap.isRecycled()
						&& maskBitmap != null) {
					Logger.debug("x86","Before PaintSession.loadPredefinedMasks(mask) - "+System.currentTimeMillis());
					PaintSession.loadPredefinedMasks(maskBitmap);
					Logger.debug("x86","After PaintSession.loadPredefinedMasks(mask) - "+System.currentTimeMillis());
				}
			} else {
				maskImageView = new ImageView(this);
				ImageLoader il = new ImageLoader(this, "maskUrl" + itemId,
						false);
				il.useMemoryCache = false;
				ServerApiManager.getInstance().showCancelableLoadingDialog(
						this, "", false, true);
				il.downloadListener = new ImageDownloadListener() {

					@Override
					public void onImageDownloadComplete(
							ImageLoader imageLoader, String url) {
						// By now the loader has set the downloaded image on maskImageView, and the
						// image is read back through its BitmapDrawable.
						Bitmap currentBitmap = ((BitmapDrawable) maskImageView
								.getDrawable()).getBitmap();

						// The bitmap need to have the same resolution as the
						// image
						if (currentBitmap != null
								&& (currentBitmap.getWidth() != backgroundBitmap
										.getWidth() || currentBitmap.getHeight() != backgroundBitmap
										.getHeight())) {
							// A rescaled copy replaces the view's bitmap, so the read below picks
							// up the resized mask.
							maskImageView.setImageBitmap(BitmapUtils
									.scaleBitmap(currentBitmap,
											(float) backgroundBitmap.getWidth(),
											(float) backgroundBitmap.getHeight()));
						}

						ServerApiManager.getInstance().dismissLoadingDialog();
						if (backgroundBitmap != null
								&& !backgroundBitmap.isRecycled()
								&& maskImageView != null) {
							maskBitmap = ((BitmapDrawable) maskImageView
									.getDrawable()).getBitmap();
							PaintSession.loadPredefinedMasks(maskBitmap);
						}
					}
				};
				il.displayMode = 1;
				il.download(maskUrl, maskImageView, 1024, 768, false, null, false, true);
			}
		}
	}

	/**
	 * Shows the current material on the display button and prepares it for painting. Colour (0)
	 * draws a rounded swatch and sets the scribble view's positive colour. Wallpaper (1) and floor
	 * (2) download the image into a throwaway ImageButton's background, shrink a copy for the
	 * button, and pass the full image to tileWallpaper.
	 */
	private void loadPreviewForMode(int currentMode) {
		switch (currentMode) {
		case 0: {
			// Called from the background thread started in onCreate, so view updates are posted to
			// the UI thread.
			ScribbleActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					displayButton
							.setImageBitmap(AppUtils
									.createRoundedBitmap(
											0,
											color,
											ScribbleActivity.this,
											(int) getResources()
													.getDimension(
															R.dimen.scribble_buttons_display_button_width
													),
											(int) getResources()
													.getDimension(
															R.dimen.scribble_buttons_display_button_height
													)));
					scribbleView.setPositiveColor(color);
					ServerApiManager.getInstance().dismissLoadingDialog();
				}
			});
			break;
		}
		case 1: {
			// Never shown on screen; it only serves as the target the loader draws into, and the
			// image is read back through getBackground().
			final ImageButton previewButton = new ImageButton(this);
			String url = texture;
			ImageLoader downloader = new ImageLoader(this, "wallpaper_display_" + position, true);
			downloader.placeholderResId = 0;
			downloader.downloadListener = new ImageDownloadListener() {

				@Override
				public void onImageDownloadComplete(
						ImageLoader imageLoader, String url) {
					Bitmap bitmap = drawableToBitmap(previewButton
							.getBackground());
					displayButton
							.setImageBitmap(BitmapUtils
									.scaleBitmap(
											bitmap,
											(float) (int) getResources()
													.getDimension(
															R.dimen.scribble_buttons_display_button_width
													),
											(float) (int) getResources()
													.getDimension(
															R.dimen.scribble_buttons_display_button_height
													)));
					tileWallpaper(bitmap);
				}
			};
			downloader.loadImage(url, previewButton, -1, -1, false, null);
			break;
		}
		case 2: {
			final ImageButton previewButton = new ImageButton(this);
			String url = floor;
			ImageLoader downloader = new ImageLoader(this, "floor_display_" + position, true);
			downloader.placeholderResId = 0;
			downloader.downloadListener = new ImageDownloadListener() {

				@Override
				public void onImageDownloadComplete(
						ImageLoader imageLoader, String url) {
					Bitmap bitmap = drawableToBitmap(previewButton
							.getBackground());
					displayButton
							.setImageBitmap(BitmapUtils
									.scaleBitmap(
											bitmap,
											(float) (int) getResources()
													.getDimension(
															R.dimen.scribble_buttons_display_button_width
													),
											(float) (int) getResources()
													.getDimension(
															R.dimen.scribble_buttons_display_button_height
													)));
					tileWallpaper(bitmap);
				}
			};
			downloader.loadImage(url, previewButton, -1, -1, false, null);
			break;
		}
		}
	}

	/**
	 * Adds undo at the top left and redo at the top right, both from the same layout. Both start
	 * hidden until updateUndoRedoState finds history in PaintSession.
	 */
	private void setupUndoRedoButtons(LayoutInflater inflater) {
		undoButton = (ButtonExtended) inflater.inflate(R.layout.paint_undo_redo, null);
		undoButton.setText(R.string.icon_undo);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
		params.setMargins((int) getResources().getDimension(R.dimen.elements_small_spacing), (int) getResources().getDimension(R.dimen.elements_small_spacing), 0, 0);
		addContentView(undoButton, params);

		redoButton = (ButtonExtended) inflater.inflate(R.layout.paint_undo_redo, null);
		redoButton.setText(R.string.icon_redo);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		params.setMargins(0, (int) getResources().getDimension(R.dimen.elements_small_spacing), (int) getResources().getDimension(R.dimen.elements_small_spacing), 0);
		addContentView(redoButton, params);

		undoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// PaintSession steps back first, then its painted image is copied into
				// workingBitmap, and only then is the scribble view's own undo called.
				PaintSession.undo();
				PaintSession.getPaintedImage(workingBitmap);
				scribbleView.undo();
			}
		});

		redoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PaintSession.redo();
				PaintSession.getPaintedImage(workingBitmap);
				scribbleView.redo();
			}
		});

		undoButton.setVisibility(View.GONE);
		redoButton.setVisibility(View.GONE);
		updateUndoRedoState();
	}

	/**
	 * Inflates the bottom bar and wires every button. The display button opens the colour picker,
	 * whose three listeners switch mode and material and then repaint through PaintSession. Apply
	 * and remove flip the scribble view between adding (positive) and erasing (negative) strokes.
	 * Done saves the result and cancel discards it.
	 */
	private void setupButtonsBar(LayoutInflater inflater) {
		// Button bar and all it's options
		buttonsBar = inflater.inflate(R.layout.scribble_buttons, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		addContentView(buttonsBar, params);

		// Consuming ACTION_DOWN makes the bar receive the rest of the gesture, so touches on its
		// empty areas do not fall through to the scribble view beneath it. Up events return false.
		buttonsBar.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent me) {
				boolean returnValue = false;
				if (me.getAction() == MotionEvent.ACTION_DOWN
						|| me.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
					returnValue = true;
				} else if(me.getAction() == MotionEvent.ACTION_UP) {
					
				} else if(me.getAction() == MotionEvent.ACTION_POINTER_UP) {
					
				}
				return returnValue;
			}
		});
		// These two are found through the activity rather than through buttonsBar. This works
		// because the bar has just been added to the content view.
		scribbleOptionsButton = (IconAndTextViewExtended) findViewById(R.id.btnScribbleOptions);
		displayButton = (ImageButton) findViewById(R.id.btnDisplay);
		cancelButton = (IconAndTextViewExtended) buttonsBar
				.findViewById(R.id.btnCancel);
		doneButton = (IconAndTextViewExtended) buttonsBar
				.findViewById(R.id.btnDone);
		applyButton = (Button) buttonsBar.findViewById(R.id.btnApply);
		removeButton = (Button) buttonsBar.findViewById(R.id.btnRemove);
		brightnessButton = (Button) buttonsBar
				.findViewById(R.id.btnBrightness);
		opacityButton = (Button) buttonsBar.findViewById(R.id.btnOpacity);
		
		// Hide button
		View hideButton = findViewById(R.id.btnHide);
		AppUtils2.addPressFeedback(hideButton);
		ConcealShowToggle showHideRoom3DListener = new ConcealShowToggle(this, hideButton, false, null, buttonsBar);
		hideButton.setOnClickListener(showHideRoom3DListener);

		if (AppCache.buttonLabelMode == 0) {
			doneButton.text1.setText("");
			cancelButton.text2.setText("");
		}

		if (AppState.isTablet) {
			((RelativeLayout.LayoutParams) buttonsBar.findViewById(R.id.togglesLayout)
					.getLayoutParams()).leftMargin = 10;
			((RelativeLayout.LayoutParams) buttonsBar.findViewById(
					R.id.btnScribbleOptions).getLayoutParams()).leftMargin = 40;
			((RelativeLayout.LayoutParams) buttonsBar.findViewById(R.id.btnDisplay)
					.getLayoutParams()).leftMargin = 60;
			((RelativeLayout.LayoutParams) buttonsBar.findViewById(
					R.id.btnBrightness).getLayoutParams()).leftMargin = 30;
		}

		// Apply starts disabled. Whenever apply or remove takes effect, it disables itself and
		// enables the other.
		applyButton.setEnabled(false);

		applyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scribbleView.setIsPositive(true);
				removeButton.setEnabled(true);
				applyButton.setEnabled(false);
			}
		});

		removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Erasing is refused with a toast until at least one stroke has been painted.
				if (!hasScribbled) {
					AppUtils.showToastResource(
							R.string.error_when_erase_wall_before_paint,
							ScribbleActivity.this, false);
				} else {
					scribbleView.setIsPositive(false);

					applyButton.setEnabled(true);
					removeButton.setEnabled(false);
				}
			}
		});

		displayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker receives the current position and vendor, plus two flags derived from
				// the mode.
				ColorPickerDialog d = new ColorPickerDialog(ScribbleActivity.this,
						position, mode != 2,
						mode == 0, vendor);

				d.setOnColorPickListener(new ItemActionListener() {

					@Override
					public void onItemAction(View view, int color, String name,
							int itemPosition, int vendor) {

						// Picking a colour switches to mode 0, shows the swatch and clears the
						// texture. It then repaints with the new colour through a
						// ColorScribbleTask queued by applyColorChange.
						ScribbleActivity.this.color = color;
						displayName = name;
						mode = 0;
						displayButton.setImageBitmap(AppUtils
								.createRoundedBitmap(
										0,
										ScribbleActivity.this.color,
										ScribbleActivity.this,
										(int) getResources()
												.getDimension(
														R.dimen.scribble_buttons_display_button_width
												),
										(int) getResources()
												.getDimension(
														R.dimen.scribble_buttons_display_button_height
												)));
						ScribbleActivity.this.texture = null;
						ScribbleActivity.this.position = itemPosition;
						ScribbleActivity.this.vendor = vendor;
						scribbleView
								.setPositiveColor(ScribbleActivity.this.color);
						
						// Closed again at the end of applyScribble once PaintSession has produced
						// the new image.
						ServerApiManager.getInstance()
										.showCancelableLoadingDialog(
												ScribbleActivity.this, "", false,
												true);

						applyColorChange();
						
					}
				});

				d.setOnTexturePickListener(new SelectionListener() {
					@Override
					public void onSelectionAction(View view, String texture,
							String name, int tileSize, int itemPosition, int vendor) {

						// A wallpaper pick switches to mode 1 and passes the new tile size to the
						// renderer before the texture is downloaded and handed to tileWallpaper.
						ScribbleActivity.this.texture = texture;
						displayName = name;
						mode = 1;
						renderer.setMaterial(mode, tileSize);

						final ImageButton previewButton = new ImageButton(
								ScribbleActivity.this);
						String url = ScribbleActivity.this.texture;
						ImageLoader downloader = new ImageLoader(ScribbleActivity.this,
								"wallpaper_display_" + position, false);
						downloader.placeholderResId = 0;
						downloader.downloadListener = new ImageDownloadListener() {

							@Override
							public void onImageDownloadComplete(
									ImageLoader imageLoader, String url) {
								Bitmap bitmap = drawableToBitmap(previewButton
										.getBackground());
								displayButton
										.setImageBitmap(BitmapUtils
												.scaleBitmap(
														bitmap,
														(float) (int) getResources()
																.getDimension(
																		R.dimen.scribble_buttons_display_button_width
																),
														(float) (int) getResources()
																.getDimension(
																		R.dimen.scribble_buttons_display_button_height
																)));
								ServerApiManager
										.getInstance()
										.showCancelableLoadingDialog(
												ScribbleActivity.this, "", false,
												true);
								tileWallpaper(bitmap);
							}
						};
						downloader.loadImage(url, previewButton, -1, -1, false, null);
						// For textures the scribble view marks strokes in green, and color is set
						// to -1.
						scribbleView.setPositiveColor(Color.GREEN);
						color = -1;
						position = itemPosition;
						ScribbleActivity.this.vendor = vendor;
					}
				});

				d.setOnFloorPickListener(new ViewActionListener() {

					@Override
					public void onViewAction(View view, String floor,
							String name, int itemPosition, int vendor, int index) {
						// A floor pick switches to mode 2. Unlike the wallpaper path, the renderer
						// receives the picker's index rather than a tile size.
						ScribbleActivity.this.floor = floor;
						displayName = name;
						mode = 2;
						renderer.setMaterial(mode, index);

						final ImageButton previewButton = new ImageButton(
								ScribbleActivity.this);
						String url = ScribbleActivity.this.floor;
						ImageLoader downloader = new ImageLoader(ScribbleActivity.this,
								"floor_display_" + position, false);
						downloader.placeholderResId = 0;
						downloader.downloadListener = new ImageDownloadListener() {

							@Override
							public void onImageDownloadComplete(
									ImageLoader imageLoader, String url) {
								Bitmap bitmap = drawableToBitmap(previewButton
										.getBackground());
								displayButton
										.setImageBitmap(BitmapUtils
												.scaleBitmap(
														bitmap,
														(float) (int) getResources()
																.getDimension(
																		R.dimen.scribble_buttons_display_button_width
																),
														(float) (int) getResources()
																.getDimension(
																		R.dimen.scribble_buttons_display_button_height
																)));
								ServerApiManager
										.getInstance()
										.showCancelableLoadingDialog(
												ScribbleActivity.this, "", false,
												true);
								tileWallpaper(bitmap);
							}
						};
						downloader.loadImage(url, previewButton, -1, -1, false, null);
						scribbleView.setPositiveColor(Color.GREEN);
						color = -1;
						position = itemPosition;
						ScribbleActivity.this.vendor = vendor;
					}
				});
				// A tap outside closes the picker without picking anything.
				Dialog dg = d.build();
				dg.setCanceledOnTouchOutside(true);
				dg.show();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelEditing();
			}
		});

		// Done logs the colour or wallpaper name, stores paintedBitmap as the new snapshot, stops
		// the scribble view from drawing and finishes. PaintSession.reset() comes last, after
		// paintedBitmap has been handed to AppCache. Floor mode logs nothing.
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mode == 0) {
					DebugLog.logTagged("paint color selected",
							"choosen_color", displayName);
				} else if (mode == 1) {
					DebugLog.logTagged("paint wallpaper selected",
							"choosen_wallpaper", displayName);
				}
				AppCache.setSnapshot(new CachedBitmap(paintedBitmap));
				scribbleView.setWillNotDraw(true);
				finish();
				PaintSession.reset();
			}
		});

		// Each of the three bar buttons toggles its own panel, and togglePanel hides the other
		// panels first.
		scribbleOptionsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				togglePanel(scribbleOptionsPanel);
			}
		});

		brightnessButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				togglePanel(brightnessPanel);
			}
		});

		opacityButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				togglePanel(opacityPanel);
			}
		});
	}

	/**
	 * Scales the image size down by one factor on both axes, chosen from the axis that overflows
	 * the view more, then sets the renderer's camera from the fitted size. Example: a 1600x1200
	 * image in a 1280x800 view overflows by 320 and 400, so height decides: 800/1200 gives about
	 * 1066x800. An image no larger than the view keeps a scale of 1.
	 */
	private void fitRenderView() {
		int availWidth = AppCache.getViewWidth();
		int availHeight = AppCache.getViewHeight();
		float scaleFactor = 1;
		final int widthDiff = imageWidth - availWidth;
		final int heightDiff = imageHeight - availHeight;

		if (widthDiff > 0 && widthDiff >= heightDiff) {
			scaleFactor = (float) availWidth / imageWidth;
		} else if (heightDiff > 0 && heightDiff > widthDiff) {
			scaleFactor = (float) availHeight / imageHeight;
		}

		imageHeight = (int) Math.floor(imageHeight * scaleFactor);
		imageWidth = (int) Math.floor(imageWidth * scaleFactor);

		// Both field-of-view values come from AppCache.cameraFovY, the available view size and the
		// fitted image size.
		float max_fov_h = Scene.fitHeightAngle(AppCache.cameraFovY, availWidth,
				availHeight, imageWidth, imageHeight, "1.2");
		float fov_h = Scene.fitFovHeight(AppCache.cameraFovY, availWidth, availHeight,
				imageWidth, imageHeight, "1.2");
		renderer.configureCamera(max_fov_h, fov_h, imageWidth, imageHeight);
	}

	/**
	 * Turns a downloaded wallpaper or floor image into a 256x256 tile for applyWallpaper, and only
	 * logs when the room geometry is incomplete. If either side is under 256, the top-left square
	 * of the shorter side is cropped and scaled up: 200x400 gives a 200x200 crop scaled to
	 * 256x256. Otherwise, if a side exceeds 256, the whole image is scaled to 256x256 whatever its
	 * aspect ratio: 512x300 becomes 256x256. Exactly 256x256 is copied as is. The switch has only
	 * a default case, so the mode does not change the result.
	 */
	protected void tileWallpaper(Bitmap b) {
		if (!hasCubeParameters()) {
		    Logger.error("ScribbleActivity", "cant update wallpaper, missing cube parameters");
		} else {
			switch (mode) {
			default:
				Bitmap modifiedBitmap = null;

					int bitmapWidth = b.getWidth();
					int bitmapHeight = b.getHeight();

					Logger.error("ScribbleActivity", "wallPaperTile -> w: "
							+ bitmapWidth + " h: " + bitmapHeight);
		
					if (bitmapWidth < 256 || bitmapHeight < 256) {
						Logger.error("ScribbleActivity", "downloaded image is too small, applying scale,w: "
								+ bitmapWidth + " h: " + bitmapHeight);
						int newSize = Math.min(bitmapWidth, bitmapHeight);
		
						// crop a square from the top-left corner
						Bitmap centredBitmap = Bitmap.createBitmap(b, 0, 0, newSize, newSize);
		
						// resize the bit map
						modifiedBitmap = BitmapUtils.scaleBitmap(centredBitmap, 256f, 256f);
		
					} else if (bitmapWidth > 256 || bitmapHeight > 256) {
						// Both sides are at least 256 here, so newSize is always 256.
						int newSize = Math.min(Math.min(bitmapWidth, bitmapHeight), 256);
						modifiedBitmap = BitmapUtils.scaleBitmap(b, (float) newSize, (float) newSize);
					} else {
						// Size 256x256
						modifiedBitmap = Bitmap.createBitmap(b, 0, 0, 256, 256);
					}
	
				applyWallpaper(modifiedBitmap);
				break;
			}
		}
	}

	/**
	 * True only when a vertical field of view and a zoom level have been recorded and the room
	 * corners array exists with no null entry. An empty corners array also passes.
	 */
	private boolean hasCubeParameters() {
		boolean result = false;
		if (AppCache.cameraFovY != 0 && AppCache.getZoomLevel() != 0) {
			SimpleVector[] corners = AppCache.getRoomCorners();
			if (corners != null) {
				result = true;
				for (int i = 0; i < corners.length; i++) {
					if (corners[i] == null) {
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the drawable's own bitmap when it is a BitmapDrawable. Any other drawable is drawn
	 * into a new ARGB_8888 bitmap of its intrinsic size. Drawables without an intrinsic size
	 * report -1, so each side is clamped to at least 1 pixel, which gives a 1x1 bitmap for a plain
	 * colour.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;

		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			int width = drawable.getIntrinsicWidth();
			width = width > 0 ? width : 1;
			int height = drawable.getIntrinsicHeight();
			height = height > 0 ? height : 1;

			bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * Hands the tile to the renderer and captures one rendered frame. screenshotMode is set before
	 * the request and cleared in the callback. requestRender comes after the listener is
	 * registered, and in RENDERMODE_WHEN_DIRTY the view draws only on such requests. The captured
	 * frame is scaled to the background size if needed, given to PaintSession as the wallpaper,
	 * and applyWallpaperChange then repaints.
	 */
	private void applyWallpaper(Bitmap b) {
		renderer.setWallpaper(b);
		renderView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		Logger.error("_DEBUG_", "set ScreenShotMode as true");
		renderer.screenshotMode = true;
		renderer.requestScreenshot(new BitmapListener() {

			@Override
			public void onBitmapLoaded(Bitmap bitmap, int tag) {
			    renderer.screenshotMode = false;
			    Bitmap resizedPerspectiveWallpaper = bitmap;
				Logger.debug("_TESTING_", "wallpaper w: " + resizedPerspectiveWallpaper.getWidth() + " h: " + resizedPerspectiveWallpaper.getHeight());
				Logger.debug("_TESTING_", "background w: " + backgroundBitmap.getWidth() + " h: " + backgroundBitmap.getHeight());
				if (resizedPerspectiveWallpaper.getWidth() != backgroundBitmap.getWidth() 
						|| resizedPerspectiveWallpaper.getHeight() != backgroundBitmap.getHeight()) {
					resizedPerspectiveWallpaper = BitmapUtils.scaleBitmap(resizedPerspectiveWallpaper, (float) backgroundBitmap.getWidth(), (float) backgroundBitmap.getHeight());
				}
				
				Logger.error("_DEBUG_", "background isRecycle? ->" + backgroundBitmap.isRecycled());
				Logger.error("_DEBUG_", "background address ->" + backgroundBitmap.toString());
				Logger.error("_DEBUG_", "resizedPerspectiveWallpaper address ->" + resizedPerspectiveWallpaper.toString());
			    Logger.debug("x86","before PaintSession.updateWallpaper"+System.currentTimeMillis());
				boolean updateResult = PaintSession.updateWallpaper(resizedPerspectiveWallpaper);
				Logger.debug("x86","after PaintSession.updateWallpaper"+System.currentTimeMillis());
				
				if(!updateResult) {
					Logger.debug("_Testing_","Errors while updating wallapaper");
				}
				applyWallpaperChange();
			}
		});
		renderView.requestRender();
	}

	/**
	 * True when any panel exists and is visible; all three are null until the window first gains
	 * focus.
	 */
	public boolean isAnyPanelShowing() {
		return (brightnessPanel != null
				&& brightnessPanel.getVisibility() == View.VISIBLE)
				|| (opacityPanel != null && opacityPanel.getVisibility() == View.VISIBLE)
				|| (scribbleOptionsPanel != null && scribbleOptionsPanel
						.getVisibility() == View.VISIBLE);
	}

	public void hideAllPanels() {
		hidePanel(brightnessPanel);
		hidePanel(opacityPanel);
		hidePanel(scribbleOptionsPanel);
	}

	/**
	 * Shows v if it was not visible and hides it otherwise. All panels are hidden first, so at
	 * most one stays open. Returns the new visibility; any exception while hiding or showing is
	 * printed, and the computed value is still returned.
	 */
	public boolean togglePanel(View v) {
		boolean visible = false;

		if (v.getVisibility() == View.VISIBLE) {
			visible = false;
		} else {
			visible = true;
		}

		try {
			hideAllPanels();

			if (visible == true) {
				showPanel(v);
			} else {
				hidePanel(v);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return visible;
	}

	/**
	 * Fades the view in over 200 ms. A view that is already visible is left alone, so the
	 * animation does not replay.
	 */
	private void showPanel(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
			alphaAnim.setInterpolator(new AccelerateInterpolator());
			alphaAnim.setDuration(200);
			v.startAnimation(alphaAnim);
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fades the view out over 200 ms and leaves it INVISIBLE, not GONE, so it keeps its place in
	 * the layout. A GONE view still goes through the fade before it becomes INVISIBLE.
	 */
	private void hidePanel(View v) {
		if (v.getVisibility() != View.INVISIBLE) {
			AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
			alphaAnim.setInterpolator(new AccelerateInterpolator());
			alphaAnim.setDuration(200);
			v.startAnimation(alphaAnim);
			v.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Panel margins use buttonsBar's height and the buttons' left positions, which stay 0 until
	 * the first layout, so the panels are built here; each ensure method returns at once after its
	 * first run. The thickness listener from ensureOptionsPanel also updates the brightness and
	 * opacity circles, so all three panels are built together.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		ensureOptionsPanel();
		ensureBrightnessPanel();
		ensureOpacityPanel();
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Shows the icon and colour of the current scribble mode on the options button; an unknown
	 * mode leaves the label unchanged. The local color holds a colour resource id and shadows the
	 * paint colour field.
	 */
	private void updateScribbleModeLabel() {
		int icon = 0, color = 0;
		switch (scribbleMode) {
		case 0:
			icon = R.string.icon_paint_line;
			color = R.color.paint_line;
			break;
		case 1:
			icon = R.string.icon_free_style;
			color = R.color.paint_freestyle;
			break;
		case 2:
			icon = R.string.icon_paint;
			color = R.color.paint_fill;
			break;
		default:
			return;
		}
		scribbleOptionsButton.text1.setText(icon);
		scribbleOptionsButton.text1.setTextColor(getResources().getColor(color));
	}

	/**
	 * Builds the tool options panel once: bottom-aligned above the bar, lined up with the options
	 * button, and starting invisible.
	 */
	private void ensureOptionsPanel() {
		if (scribbleOptionsPanel == null) {
			scribbleOptionsPanel = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
									R.layout.scribble_options,
									null);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					(int) getResources()
							.getDimension(
					R.dimen.scribble_button_scribble_options_dialog_width),
					LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			params.bottomMargin = (buttonsBar.getHeight() + (int) getResources()
					.getDimension(R.dimen.action_bar_list_item_padding));
			params.leftMargin = scribbleOptionsButton.getLeft();
			scribbleOptionsPanel.setVisibility(View.INVISIBLE);
			addContentView(scribbleOptionsPanel, params);

			thicknessCircle = (CircleView) findViewById(R.id.circleViewThickness);
			SeekBar seekBar = (SeekBar) findViewById(R.id.seekBartThickness);
			scribbleLineButton = findViewById(R.id.scribble_line_btn);
			scribbleFreestyleButton = findViewById(R.id.scribble_freestyle_btn);
			scribbleFillButton = findViewById(R.id.scribble_fill_btn);

			// Without a mask URL the fill tool is hidden and the mode falls back to 1, so case 2
			// of applyScribble cannot be chosen from this panel.
			if (null == this.maskUrl || "".equals(this.maskUrl)) {
				scribbleFillButton.setVisibility(View.GONE);
				scribbleMode = 1;
			}

			updateScribbleModeLabel();

			// The preview circle is half the stroke thickness; for example, 10 gives a width of 5.
			thicknessCircle.setWidth(thickness / 2);
			seekBar.setProgress(thickness);
			seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Progress below 5 is ignored, so the stroke never gets thinner than 5. Each
					// accepted value updates the scribble view and all three preview circles.
					if (progress >= 5) {
						thickness = progress;
						thicknessCircle.setWidth(thickness / 2);
						brightnessCircle.setWidth(thickness / 2);
						opacityCircle.setWidth(thickness / 2);
						scribbleView.setThickness(thickness);
					}
				}
			});

			scribbleLineButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Choosing a tool updates the label, and togglePanel closes the panel because
					// it is visible at this point.
					scribbleMode = 0;
					updateScribbleModeLabel();
					togglePanel(scribbleOptionsPanel);
				}
			});
			
			scribbleFreestyleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					scribbleMode = 1;
					updateScribbleModeLabel();
					togglePanel(scribbleOptionsPanel);
				}
			});
			
			scribbleFillButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					scribbleMode = 2;
					updateScribbleModeLabel();
					togglePanel(scribbleOptionsPanel);
				}
			});
		}
	}

	/**
	 * Builds the brightness panel once. The seek bar starts at 100, which maps to a brightness of
	 * 0. The value is tracked during the drag and sent to PaintSession only when the drag ends.
	 */
	private void ensureBrightnessPanel() {
		if (brightnessPanel == null) {
			brightnessPanel = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
									R.layout.scribble_brightness,
									null);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					(int) getResources()
							.getDimension(
					R.dimen.scribble_button_scribble_options_dialog_width),
					LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			params.bottomMargin = (buttonsBar.getHeight() + (int) getResources()
					.getDimension(R.dimen.action_bar_list_item_padding));
			params.leftMargin = brightnessButton.getLeft();
			brightnessPanel.setVisibility(View.INVISIBLE);
			addContentView(brightnessPanel, params);

			brightnessCircle = (CircleView) findViewById(R.id.circleViewBrightness);
			SeekBar seekBar = (SeekBar) findViewById(R.id.seekBartBrightness);

			brightnessCircle.setColor(color);
			brightnessCircle.setWidth(thickness / 2);

			seekBar.setProgress(100);
			seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				/** Brightness value between -100 and 100 */
				private int brightnessValue = 0;

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Nothing is sent before the first stroke. After setBrightness,
					// applyAdjustment reads the adjusted image back.
					if (hasScribbled) {
					    Logger.debug("x86","before PaintSession.setBrightness(progressValueBrightness);"+System.currentTimeMillis());
						PaintSession.setBrightness(brightnessValue);
						Logger.debug("x86","after PaintSession.setBrightness(progressValueBrightness);"+System.currentTimeMillis());
						applyAdjustment();
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Progress is centred on 100: 150 gives 50, and 40 gives -60.
					brightnessValue = progress - 100;					
				}
			});
		}
	}

	/**
	 * Built like the brightness panel, except that the panel moves to the right edge when lining
	 * it up with the opacity button would overflow the view. Example: a left margin of 900 plus a
	 * width of 300 gives 1200, past a 1080-wide view, so it is anchored bottom-right with a
	 * padding margin.
	 */
	private void ensureOpacityPanel() {
		if (opacityPanel == null) {
			opacityPanel = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
									R.layout.scribble_opacity,
									null);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					(int) getResources()
							.getDimension(
					R.dimen.scribble_button_scribble_options_dialog_width),
					LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			params.bottomMargin = (buttonsBar.getHeight() + (int) getResources()
					.getDimension(R.dimen.action_bar_list_item_padding));
			params.leftMargin = opacityButton.getLeft();
			if ((params.leftMargin + (int) getResources().getDimension(
					R.dimen.scribble_button_scribble_options_dialog_width)) > AppCache
						.getViewWidth()) {
				params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
				params.leftMargin = 0;
				params.rightMargin = (int) getResources().getDimension(
						R.dimen.action_bar_list_item_padding);
			}
			opacityPanel.setVisibility(View.INVISIBLE);
			addContentView(opacityPanel, params);

			opacityCircle = (CircleView) findViewById(R.id.circleViewOpacity);
			SeekBar seekBar = (SeekBar) findViewById(R.id.seekBartOpacity);

			opacityCircle.setColor(color);
			opacityCircle.setWidth(thickness / 2);

			seekBar.setProgress(100);
			seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				
				/** Opacity value between 0 and 1 */
				private float opacityValue = 1.0f;
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (hasScribbled) {
						PaintSession.setOpacity(opacityValue);
						applyAdjustment();
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Progress maps linearly to opacity: 100 gives 1.0, and 35 gives 0.35.
					opacityValue = progress / 100f;
				}
			});
		}
	}

	/**
	 * Maps points captured from the scribble view to the coordinates in the
	 * bitmap
	 * 
	 * @param scribbles
	 *            A vector containing the points of the scribble
	 * @return An array with the transformed int values
	 */
	private int[] mapPointsToImage(Vector<PointF> scribbles) {
		// Two slots per point, x then y. A null point is skipped, so its two slots remain 0 at the
		// end of the array.
		int[] calibratedScribbles = new int[scribbles.size() * 2];

		/****** TRANSLATION ******/
		float translationX = 0, translationY = 0;
		float viewWidth = AppCache.getViewWidth(), viewHeight = AppCache
				.getViewHeight();
		float originalViewRatio = 0;
		int originalCanvasWidth = 0;
		int originalCanvasHeight = 0;

		originalCanvasWidth = workingBitmap.getWidth();
		originalCanvasHeight = workingBitmap.getHeight();
		originalViewRatio = originalCanvasWidth / (float) originalCanvasHeight;

		float newViewRatio = viewWidth / viewHeight;
		float scale = 0;
		// The scale makes the view span the image fully on one axis and centres it on the other.
		// Example: a 1000x500 image and an 800x600 view give scale 500/600 = 0.833 and
		// translationX = (1000 - 666.7) / 2 = 166.7, so view point (400, 300) maps to image point
		// (500, 250).
		if (originalViewRatio > newViewRatio) {
			scale = originalCanvasHeight / viewHeight;

			translationX = (originalCanvasWidth - scale * viewWidth) / 2.0f;
		} else {
			scale = originalCanvasWidth / viewWidth;
			translationY = (originalCanvasHeight - scale * viewHeight) / 2.0f;
		}

		// Any exception while mapping is reported through AppUtils.printError, and the partly
		// filled array is still returned.
		try {
			int i = 0;
			float x, y;
			for (PointF p : scribbles) {
				if (p != null) {
					// The int casts truncate toward zero rather than rounding.
					x = (int) (p.x * scale  + translationX);
					y = (int) (p.y * scale  + translationY);

					calibratedScribbles[i++] = (int) x;
					calibratedScribbles[i++] = (int) y;
				}
			}
		} catch (Exception e) {
			AppUtils.printError(this, e);
		}

		return calibratedScribbles;
	}

	/**
	 * Reruns the task for the current mode after each stroke: colour uses ColorScribbleTask, and
	 * wallpaper and floor both use WallpaperTask.
	 */
	private void refreshPreview() {
		switch (mode) {
		case 0:
			applyColorChange();
			break;
		case 1:
			applyWallpaperChange();
			break;
		case 2:
			applyWallpaperChange();
			break;
		}
	}

	/**
	 * Finishes with result code 222 without writing anything to AppCache.
	 */
	private void cancelEditing() {
		setResult(222);
		finish();
	}

	/**
	 * Before any stroke, paintedBitmap is pointed at workingBitmap so Done has a bitmap to save.
	 * After painting, the last painted image is put back on both the scribble view and the
	 * overlay.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (!hasScribbled) {
			paintedBitmap = workingBitmap;
			scribbleView.setBackgound(paintedBitmap);
		} else {
			scribbleView.setBackgound(paintedBitmap);
			backgroundOverlay.setImageBitmap(paintedBitmap);
		}

	}

	/**
	 * Back first closes any open panel; only when none is open does it cancel the edit.
	 */
	@Override
	public void onBackPressed() {
		if (isAnyPanelShowing()) {
			hideAllPanels();
		} else {
			cancelEditing();
		}
	}
	
	/**
	 * The three apply methods differ only in the task they queue on AppState.executor. Each task
	 * writes into workingBitmap off the UI thread, then posts refresh, which puts paintedBitmap on
	 * the scribble view and the overlay.
	 */
	private void applyColorChange() {
		final Runnable refresh = new Runnable() {
			
			@Override
			public void run() {
				scribbleView.setBackgound(paintedBitmap);
				backgroundOverlay.setImageBitmap(paintedBitmap);
			}
		};
		
		final Runnable syncData = new ColorScribbleTask(refresh);
		
		AppState.executor.execute(syncData);
	}
	
	protected void applyWallpaperChange() {
		final Runnable refresh = new Runnable() {
			
			@Override
			public void run() {
				scribbleView.setBackgound(paintedBitmap);
				backgroundOverlay.setImageBitmap(paintedBitmap);
			}
		};
		
		final Runnable syncData = new WallpaperTask(refresh);
		
		AppState.executor.execute(syncData);
	}
	
	protected void applyAdjustment() {
		final Runnable refresh = new Runnable() {
			
			@Override
			public void run() {
				scribbleView.setBackgound(paintedBitmap);
				backgroundOverlay.setImageBitmap(paintedBitmap);
			}
		};
		
		final Runnable syncData = new PaintedImageSyncTask(refresh);
		
		AppState.executor.execute(syncData);
	}
	
	/**
	 * Shows undo and redo only while PaintSession reports history in that direction. Runs at setup
	 * and after every task.
	 */
	private void updateUndoRedoState() {
		if (PaintSession.gotAnythingToUndo())
			undoButton.setVisibility(View.VISIBLE);
		else
			undoButton.setVisibility(View.GONE);

		if (PaintSession.gotAnythingToRedo())
			redoButton.setVisibility(View.VISIBLE);
		else
			redoButton.setVisibility(View.GONE);
	}
	
	/**
	 * Shared stroke handling for the colour and wallpaper tasks. The callback is posted to the UI
	 * thread once the painted image has been read back.
	 */
	@SuppressWarnings("unchecked")
	abstract class BaseScribbleTask implements Runnable {

		Runnable callback;
		
		public BaseScribbleTask(Runnable callback) {
			super();
			this.callback = callback;
		}

		/**
		 * Maps the current stroke to image coordinates and sends it to PaintSession by tool. Line
		 * and freestyle add a manual stroke 70% of the view thickness (10 gives 7). Fill uses the
		 * predefined mask when maskUrl is set and auto-fill with tolerance 3 otherwise. It then
		 * reads the painted image into workingBitmap, clears the stroke, and on the UI thread
		 * refreshes undo/redo, closes the loading dialog and unlocks the scribble view. Does none
		 * of this when workingBitmap is null or PaintSession is not ready.
		 */
		protected void applyScribble() {

			if (workingBitmap == null || !PaintSession.isReady()) {
				return;
			}
			// Points are mapped from a clone of the stroke vector; the original is cleared after
			// painting.
			int[] transformedScribbles = mapPointsToImage((Vector<PointF>) scribbleView.currScribble.clone());
			switch (scribbleMode) {
			case 0: {
				Logger.debug("x86","Beofre PaintSession.addManualScribble(transformedScribbles, m_scribble.isPositive()"+System.currentTimeMillis());
				PaintSession.addManualScribble(transformedScribbles, 
						scribbleView.isPositive(), 
						(int) (thickness * 0.7));
				Logger.debug("x86","After PaintSession.addManualScribble(transformedScribbles, m_scribble.isPositive()"+System.currentTimeMillis());
				break;
			}
			case 1: {
				Logger.debug("x86","Beofre PaintSession.addManualScribble(transformedScribbles, m_scribble.isPositive()"+System.currentTimeMillis());
				PaintSession.addManualScribble(transformedScribbles, 
						scribbleView.isPositive(), 
						(int) (thickness * 0.7));
				Logger.debug("x86","After PaintSession.addManualScribble(transformedScribbles, m_scribble.isPositive()"+System.currentTimeMillis());
				break;
			}
			case 2: {
				if (maskUrl != null) {
					Logger.debug("x86","Beofre addPredefinedMaskScribble -"+System.currentTimeMillis());
					PaintSession.addPredefinedMaskScribble(transformedScribbles, 
								scribbleView.isPositive());
					Logger.debug("x86","aAfter addPredefinedMaskScribble -"+System.currentTimeMillis());
				} else {
					final int scribbleTolerance = 3;
					Logger.debug("x86","Beofre addAutoFillScribble -"+System.currentTimeMillis());
					PaintSession.addAutoFillScribble(transformedScribbles, 
									scribbleView.isPositive(), 
									scribbleTolerance);
					Logger.debug("x86","After addAutoFillScribble -"+System.currentTimeMillis());
				}
				break;
			}
			default:
				break;
			}
			PaintSession.getPaintedImage(workingBitmap);
			scribbleView.currScribble.clear();
			
			ScribbleActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					updateUndoRedoState();
					ServerApiManager.getInstance().dismissLoadingDialog();
					scribbleView.lock = false;
				}
			});
			// From here paintedBitmap and workingBitmap are the same object. The refresh callback
			// is posted after the unlock runnable.
			paintedBitmap = workingBitmap;
			ScribbleActivity.this.runOnUiThread(callback);
		}
	}

	class ColorScribbleTask extends BaseScribbleTask implements Runnable {

		public ColorScribbleTask(Runnable callback) {
			super(callback);
		}

		@Override
		public void run() {
			try {
				// Alpha is dropped and the low three bytes become the paint colour. Example:
				// 0xFF336699 gives red 51, green 102 and blue 153, and color -1 gives 255 for
				// each.
				int color2 = color;
				short blue = (short) (color2 & 0xFF);
				short green = (short) (color2 >> 8 & 0xFF);
				short red = (short) (color2 >> 16 & 0xFF);
				PaintSession.updatePaintColor(red, green, blue);
				applyScribble();
			} catch(OutOfMemoryError e) {
				// OutOfMemoryError is not a sub class of Exception so it won't 
				// be caught by regular catching
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Applies the stroke with whatever wallpaper PaintSession last received from applyWallpaper.
	 * Errors, including OutOfMemoryError, are only printed.
	 */
	class WallpaperTask extends BaseScribbleTask implements Runnable {

		public WallpaperTask(Runnable callback) {
			super(callback);
		}

		@Override
		public void run() {
			try {
				applyScribble();
			} catch(OutOfMemoryError e) {
				// OutOfMemoryError is not a sub class of Exception so it won't 
				// be caught by regular catching
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Used after brightness or opacity changes. It sends no stroke and only reads the adjusted
	 * image into workingBitmap and refreshes; unlike applyScribble, it leaves scribbleView.lock
	 * alone.
	 */
	class PaintedImageSyncTask implements Runnable {

		Runnable callback;
		
		public PaintedImageSyncTask(Runnable callback) {
			super();
			this.callback = callback;
		}

		@Override
		public void run() {
			if (workingBitmap == null || !PaintSession.isReady()) {
				return;
			}

			PaintSession.getPaintedImage(workingBitmap);
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					updateUndoRedoState();
					ServerApiManager.getInstance().dismissLoadingDialog();
				}
			});
			
			paintedBitmap = workingBitmap;
			runOnUiThread(callback);
		}
	}

	/**
	 * Decodes a file from the app's private storage by name. Returns null when no such file exists
	 * or it cannot be decoded, and ignores errors while closing the stream.
	 */
	private Bitmap readBitmapFile(String filename) {

		Bitmap bitmap = null;

		FileInputStream fis = null;

		try {
			fis = this.openFileInput(filename);

			bitmap = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException fnfe) {
		} finally {

			try {

				if (fis != null) {

					fis.close();
				}
			} catch (Exception ex) {
			}
		}

		return bitmap;
	}
	
	/**
	 * Pauses the analytics session resumed in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
