package com.evrinex.homestyler.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.evrinex.homestyler.callbacks.ImageDownloadListener;
import com.evrinex.homestyler.controls.FullscreenZoomView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads one image (http(s) URL, content/file URI or file path) on AppState.executor, through the
 * memory and disk caches of ImageCacheManager, and puts it on a view: as the view's background, or
 * as its image when displayMode is 1. The listener is told when the load ends, also when it failed.
 * After prepareRedesign the loaded image opens the tool.
 */
public class ImageLoader extends AsyncTask<String, Void, Bitmap> {

	/**
	 * Needed for the disk cache, the content resolver, the view's resources and opening the tool.
	 */
	private final Activity activity;
	private final String key;

	/** Dismisses ServerApiManager's loading dialog when the load ends. */
	public boolean showLoading;

	public ImageDownloadListener downloadListener;

	// 1 puts the bitmap in as the view's image, 0 as its background.
	public int displayMode = 0;

	// Shown until the image arrives; 0 shows nothing.
	public int placeholderResId = 0;

	// useAnimation switches to the animation animationResId names; without it, fadeIn fades in.
	public boolean fadeIn = true;
	public boolean useAnimation = false;
	public int animationResId = 0;

	// useCache false fetches anew and still caches the result; forceDownload also drops the
	// outdated copy on disk first. Each cache has its own switch.
	public boolean useCache = true;
	public boolean forceDownload = false;
	public boolean useMemoryCache = true;
	public boolean useDiskCache = true;

	// Draws the image as a circle (thumbnails).
	public boolean roundCorners = false;

	// What callers tell of the image; the load does not depend on them.
	public int cornerRadius = 0;
	public boolean isThumbnail = false;
	public boolean isProfileImage = false;
	public boolean isDesign3d = false;

	private String url;
	private ImageView view;
	private int width;
	private int height;
	private boolean resize;
	private boolean scaleToFit;
	private boolean saveToDisk = true;
	private boolean saveToMemory = true;
	private FullscreenZoomView zoomView;

	// The load each view asked for last (on the main thread, as loads start and end there); only
	// that load puts its picture on the view.
	private static final Map<ImageView, ImageLoader> latest = new WeakHashMap<ImageView, ImageLoader>();

	// Redesign: the loaded image is opened in the tool with these values.
	private boolean redesign = false;
	private String content, source, itemId, title, description, roomType, maskUrl, designStreamSource, fromHome;
	private boolean isPublic, finishCurrent;

	public ImageLoader(Activity activity) {
		this(activity, null, false);
	}

	public ImageLoader(Activity activity, String key) {
		this(activity, key, false);
	}

	public ImageLoader(Activity activity, String key, boolean showLoading) {
		this.activity = activity;
		this.key = key;
		this.showLoading = showLoading;
	}

	// ---- loads: resize samples the image down to width x height when both are positive ----

	public void loadImage(String url, ImageView view, int width, int height, boolean resize) {
		loadImage(url, view, width, height, resize, false, null);
	}

	public void loadImage(String url, ImageView view, int width, int height, boolean resize, ImageDownloadListener l) {
		// A null listener keeps one set earlier through the public field.
		if (l != null) {
			downloadListener = l;
		}
		loadImage(url, view, width, height, resize);
	}

	/**
	 * scaleToFit fits the bitmap into width x height keeping its ratio; a zoom view is told when its
	 * image is in.
	 */
	public void loadImage(String url, ImageView view, int width, int height, boolean resize, boolean scaleToFit,
			FullscreenZoomView zoomView) {
		this.url = url;
		this.view = view;
		this.width = width;
		this.height = height;
		this.resize = resize;
		this.scaleToFit = scaleToFit;
		this.zoomView = zoomView;
		if (view != null) {
			// Registered before the task starts, so an earlier load of the same view that finishes
			// later finds it is no longer the latest.
			latest.put(view, this);
		}
		if (view != null && placeholderResId != 0) {
			if (displayMode == 1) {
				view.setImageResource(placeholderResId);
			} else {
				view.setBackgroundResource(placeholderResId);
			}
		}
		// An AsyncTask runs only once; a second loadImage on the same ImageLoader throws
		// IllegalStateException, so each load needs a new instance.
		executeOnExecutor(AppState.executor, url);
	}

	/**
	 * Fetches into the caches (the view may be null); saveToDisk and saveToMemory choose the caches
	 * the result goes to.
	 */
	public void download(String url, ImageView view, int width, int height, boolean resize, ImageDownloadListener l,
			boolean saveToDisk, boolean saveToMemory) {
		// Set before loadImage, which starts the task at once.
		this.saveToDisk = saveToDisk;
		this.saveToMemory = saveToMemory;
		loadImage(url, view, width, height, resize, l);
	}

	// ---- redesign: the arguments of AppUtils2.openToolWithImage, less the bitmap and activity ----

	public void prepareRedesign(String content, String source, String itemId, String title, String description,
			String roomType, String maskUrl, boolean isPublic, String designStreamSource, boolean finishCurrent,
			String fromHome) {
		this.redesign = true;
		this.content = content;
		this.source = source;
		this.itemId = itemId;
		this.title = title;
		this.description = description;
		this.roomType = roomType;
		this.maskUrl = maskUrl;
		this.isPublic = isPublic;
		this.designStreamSource = designStreamSource;
		this.finishCurrent = finishCurrent;
		this.fromHome = fromHome;
	}

	/**
	 * The raw bytes of a cached file as a string, one char per byte.
	 */
	public static String fromBytes(byte[] bytes) {
		// ISO-8859-1 maps each byte 0-255 to the char of the same value, so no byte is lost or
		// merged.
		return bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1);
	}

	// ---- the load itself ----

	@Override
	protected Bitmap doInBackground(String... params) {
		String url = params[0];
		// A null or empty URL ends with null; onPostExecute still dismisses dialogs and tells the
		// listener.
		if (url == null || url.length() == 0) {
			return null;
		}
		// The size is part of the key, since the memory cache keeps the bitmap as it was shown.
		String cacheKey = (key == null ? "" : key) + "|" + url + "|" + width + "x" + height;
		ImageCacheManager cache = ImageCacheManager.getInstance();
		try {
			if (useCache && !forceDownload) {
				CachedImage cached = null;
				// A one-element array, so cache.get can report whether the hit came from memory.
				boolean[] fromMemory = new boolean[] { false };
				if (useMemoryCache) {
					cached = cache.get(cacheKey, useDiskCache, fromMemory, activity, false);
				} else if (useDiskCache) {
					cached = cache.diskCache.loadBitmap(cacheKey, activity, false);
				}
				if (cached != null && cached.bitmap != null) {
					// Memory only ever receives finished bitmaps from this class, so a memory hit
					// goes out as it is.
					if (fromMemory[0]) {
						return cached.bitmap;
					}
					Bitmap bitmap = cached.bitmap;
					// A disk hit is only scaled down, never up, and only when larger than the
					// target on either side.
					if (resize && width > 0 && height > 0 && (bitmap.getWidth() > width || bitmap.getHeight() > height)) {
						bitmap = BitmapUtils.scaleBitmapWithRatio(bitmap, width, height, true);
					}
					bitmap = finish(bitmap);
					// The disk copy is not written again; the finished bitmap only goes to memory.
					cache.store(cacheKey, new CachedImage(bitmap, null, url), false, saveToMemory && useMemoryCache);
					return bitmap;
				}
			}

			// Reached on a cache miss, with caches off, or with forceDownload.
			byte[] data = fetch(url);
			// A load cancelled during the fetch is neither decoded nor cached.
			if (data == null || isCancelled()) {
				return null;
			}
			Bitmap bitmap;
			if (resize && width > 0 && height > 0) {
				bitmap = BitmapUtils.decodeSampledByteArray(data, width, height);
			} else {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			if (bitmap == null) {
				return null;
			}
			bitmap = finish(bitmap);
			if (forceDownload) {
				// the disk cache never overwrites a file, so the outdated copy goes first
				cache.diskCache.fileForKey(cacheKey).delete();
			}
			cache.store(cacheKey, new CachedImage(bitmap, null, data, url), saveToDisk && useDiskCache,
					saveToMemory && useMemoryCache);
			return bitmap;
		} catch (Exception e) {
			Logger.error("ImageLoader", "loading " + url + " failed: " + e);
		} catch (OutOfMemoryError error) {
			cache.clearMemoryCache();
		}
		return null;
	}

	private Bitmap finish(Bitmap bitmap) {
		// Fitting comes before the circle, so the circle is cut from the fitted bitmap.
		if (scaleToFit && width > 0 && height > 0) {
			bitmap = BitmapUtils.scaleBitmapWithRatio(bitmap, width, height, true);
		}
		if (roundCorners) {
			bitmap = toCircle(bitmap);
		}
		return bitmap;
	}

	private static Bitmap toCircle(Bitmap bitmap) {
		// The circle uses the shorter side; for example 300x200 gives a 200x200 output of the
		// centred square.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = BitmapUtils.centerCrop(bitmap, size, size);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps the picture only where the circle was drawn, so the circle must be drawn
		// first.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(square, 0, 0, paint);
		return output;
	}

	private byte[] fetch(String url) throws IOException {
		HttpURLConnection connection = null;
		InputStream in;
		// Both http and https go over the network, with 15 s to connect and 30 s to read; other
		// strings with a colon are URIs, the rest file paths.
		if (url.startsWith("http")) {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			in = connection.getInputStream();
		} else if (url.contains(":")) {
			in = activity.getContentResolver().openInputStream(Uri.parse(url));
		} else {
			in = new FileInputStream(url);
		}
		// The stream is closed and the connection dropped also when reading fails.
		try {
			return AppUtils2.readStreamBytes(in);
		} finally {
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A slower, earlier load of a reused view (a list row) lands on nothing.
		boolean asked = view != null && latest.get(view) == this;
		// Only the latest load clears the entry; an overtaken load leaves the newer one in place.
		if (asked) {
			latest.remove(view);
		}
		if (bitmap != null && asked) {
			if (displayMode == 1) {
				view.setImageBitmap(bitmap);
			} else {
				view.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
			}
			Animation animation = null;
			if (useAnimation && animationResId != 0) {
				animation = AnimationUtils.loadAnimation(activity, animationResId);
			} else if (fadeIn) {
				animation = new AlphaAnimation(0f, 1f);
				animation.setDuration(300);
			}
			if (animation != null) {
				view.startAnimation(animation);
			}
		}
		// The zoom view is told even when this load was overtaken on its view.
		if (bitmap != null && zoomView != null) {
			zoomView.imageDownloaded();
		}
		// Dismissed on failure as well as on success.
		if (showLoading) {
			ServerApiManager.getInstance().dismissLoadingDialog();
		}
		if (redesign) {
			if (bitmap != null) {
				AppUtils2.openToolWithImage(bitmap, activity, content, source, itemId, title, description, roomType,
						maskUrl, null, isPublic, designStreamSource, finishCurrent, fromHome);
			} else {
				ServerApiManager.getInstance().dismissLoadingDialog();
			}
		}
		// Called last, after the view, dialog and tool have been handled, and also when bitmap is
		// null.
		if (downloadListener != null) {
			downloadListener.onImageDownloadComplete(this, url);
		}
	}
}
