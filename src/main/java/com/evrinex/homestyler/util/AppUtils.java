package com.evrinex.homestyler.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinex.homestyler.HomeStylerApplication;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.callbacks.ImageDownloadListener;
import com.evrinex.homestyler.controls.IconAndTextViewExtended;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppUtils {
    /**
     * Creates a new paint object.
     * 
     * @return an instance of Paint.
     */
    public static Paint createPaint() {
	final Paint paint = new Paint();
	paint.setFilterBitmap(true);
	paint.setAntiAlias(true);
	paint.setDither(true);
	return paint;
    }

    /**
     * Tries to load a bitmap from the assets folder.
     * 
     * @param ctx
     *            Context to use.
     * @param bitmapName
     *            Name of the bitmap to load.
     * @return the decoded bitmap.
     * @throws IOException
     *             if the asset can't be opened.
     */
    public static Bitmap loadAssetBitmap(Context ctx, String bitmapName) throws IOException {
	AssetManager assetManager = ctx.getResources().getAssets();

	InputStream istr;

	istr = assetManager.open(bitmapName);
	// The asset stream is not closed here; decodeStream returns null if the data cannot be
	// decoded.
	return BitmapFactory.decodeStream(new BufferedInputStream(istr));
    }

    /**
     * Prints error into the Error console.
     * 
     * @param ctx
     *            Context to use.
     * @param e
     *            Exception object to print.
     */
    public static void printError(Context ctx, Exception e) {
	e.printStackTrace();
    }

    /**
     * Create roundbitmaps of passed dimensions.
     * 
     * @param cornerRadius
     *            the corner radius.
     * @param color
     *            the color of background.
     * @param ctx
     *            the application context.
     * @param width
     *            the width of the rect.
     * @param height
     *            the height of the rect.
     * @return the bitmap with the rounded rectangle drawn on it.
     */
    public static Bitmap createRoundedBitmap(int cornerRadius, int color, Context ctx, int width, int height) {

	Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

	Canvas canvas = new Canvas(output);

	final int color1 = color;
	final Paint paint = new Paint();
	final Rect rect = new Rect(0, 0, width, height);
	final RectF rectF = new RectF(rect);
	final float roundPx = cornerRadius;

	paint.setAntiAlias(true);
	canvas.drawARGB(0, 0, 0, 0);
	paint.setColor(color1);

	canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	// This set has no effect on output, since nothing is drawn with the paint afterwards.
	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

	return output;
    }

    /**
     * Method to format the date to a user readable format in system timezone
     * 
     * @param date
     *            long
     * @return date string
     */
    public static String formatDate(long date) {
	String dateString = "";
	try {
	    dateString = DateFormat.getDateFormat(HomeStylerApplication.getContext()).format(date);
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	return dateString;
    }

    /**
     * Method to format the date to a user readable format in system timezone
     * accepts date string in the following formats:- "yyyy-MM-dd hh:mm:ss"
     * and unix milli-seconds
     * 
     * @param dateString
     *            String
     * @return date string
     */
    public static String formatDateString(Context ctx, String dateString) {
	try {
	    // Accepts null and the literal "null" as empty and returns "".
	    if (dateString != null && !"null".equals(dateString)) {
		// Any string without '-' is taken as epoch milliseconds; a non-numeric one throws
		// NumberFormatException, which is caught below and yields "".
		if (!dateString.contains("-")) {
		    return formatDate(Long.valueOf(dateString));
		}
		else {
		    // "hh" is the 12-hour field, so with lenient parsing "13:00:00" rolls forward rather
		    // than failing.
		    SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		    Date date = formater.parse(dateString);
		    return formatDate(date.getTime());
		}
	    }
	    return "";
	}
	catch (ParseException | NumberFormatException e) {
	    printError(ctx, e);
	    return "";
	}
    }

    public static String getCurrentDateTime() {
	SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	return formater.format(System.currentTimeMillis());
    }

    /**
     * Each listener darkens on down and lightens on up by the inverse factor, so colors return to
     * their start only when downs and ups pair up; two downs then one up leave the text darker.
     */
    public static void addTextColorTouchEffect(final IconAndTextViewExtended it) {
	it.setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {

		switch (event.getActionMasked()) {

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_HOVER_ENTER:
		    it.text1.setTextColor(darken(it.text1.getCurrentTextColor(), (float) 0.8));
		    it.text2.setTextColor(darken(it.text2.getCurrentTextColor(), (float) 0.8));
		    v.invalidate();
		    break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_HOVER_EXIT:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_POINTER_UP:
		    it.text1.setTextColor(lighten(it.text1.getCurrentTextColor(), (float) 0.8));
		    it.text2.setTextColor(lighten(it.text2.getCurrentTextColor(), (float) 0.8));
		    v.invalidate();
		    break;
		default:
		    // do nothing
		}
		// Returning false lets the view still handle clicks.
		return false;
	    }
	});
    }

    /*
     * Adds touch effect to the passed textView
     */
    public static void addTextTouchEffect(final TextView tv, float scaleFactor) {
	tv.setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {

		switch (event.getActionMasked()) {

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_HOVER_ENTER:
		    tv.setTextColor(darken(tv.getCurrentTextColor(), (float) 0.8));

		    v.invalidate();

		    break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_HOVER_EXIT:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_POINTER_UP:
		    tv.setTextColor(lighten(tv.getCurrentTextColor(), (float) 0.8));

		    v.invalidate();
		    break;
		default:
		    // do nothing
		}
		return false;
	    }
	});
    }

    /*
     * Adds touch effect to the passed View
     */
    public static void addAlphaTouchEffect(final View view, final float alpha) {
	view.setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {

		switch (event.getActionMasked()) {

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_HOVER_ENTER:
		    // Press alpha is fixed at 0.7; the alpha argument is only the restore value on
		    // release.
		    view.setAlpha(0.7f);
		    v.invalidate();
		    break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_HOVER_EXIT:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_POINTER_UP:
		    view.setAlpha(alpha);
		    v.invalidate();
		    break;
		default:
		    // do nothing
		}
		return false;
	    }
	});
    }

    public static void addAlphaTouchEffect(final View view) {
	addAlphaTouchEffect(view, 1.0f);
    }

    private static int darken(int color, float factor) {
	float[] hsv = new float[3];
	Color.colorToHSV(color, hsv);
	hsv[2] *= factor;
	return Color.HSVToColor(hsv);
    }

    private static int lighten(int color, float factor) {
	float[] hsv = new float[3];
	Color.colorToHSV(color, hsv);
	// Dividing by factor reverses darken, e.g. value 0.5 becomes 0.4 and then 0.5 again, except
	// that values above 1 are clamped by HSVToColor.
	hsv[2] *= 1.0f / factor;
	return Color.HSVToColor(hsv);
    }

    public static void addBackgroundTouchEffect(final View view) {
	view.setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {

		switch (event.getActionMasked()) {

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_HOVER_ENTER:
		    // Only ColorDrawable backgrounds are changed; other backgrounds are left alone.
		    if (v.getBackground() instanceof ColorDrawable) {
			v.setBackgroundColor(darken(((ColorDrawable) v.getBackground()).getColor(), (float) 0.8));
			v.invalidate();
		    }

		    break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_HOVER_EXIT:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_POINTER_UP:
		    if (view.getBackground() instanceof ColorDrawable) {
			v.setBackgroundColor(lighten(((ColorDrawable) v.getBackground()).getColor(), (float) 0.8));
			v.invalidate();
		    }
		    break;
		default:
		    // do nothing
		}
		return false;
	    }
	});
    }

    /**
     * To show the Toast with the message passed in the text param.
     * 
     * @param text
     *            the message needs to be shown in the toast.
     * @param ctx
     *            the context.
     * @param tojoin
     *            a thread to start after showing the toast, may be null.
     */
    public static void showToast(String text, Context ctx, final Thread tojoin, boolean visitorLogin) {
	Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	if (tojoin != null) {
	    tojoin.start();
	}
    }

    /**
     * To show the Toast with the message passed in the text param.
     * 
     * @param stringId
     *            the stringres which needs to be shown in the toast.
     * @param ctx
     *            the context.
     */

    public static void showToastResource(int stringId, Context ctx, boolean visitorLogin) {

	showToast(ctx.getString(stringId), ctx, null, visitorLogin);
    }

    /**
     * To show noconnection toast message.
     * 
     * @param ctx
     *            the context.
     */
    public static void showNoConnection(final Context ctx) {
	ServerApiManager.getInstance().dismissLoadingDialog();
	showToast(ctx.getString(R.string.noconn), ctx, null, false);
    }

    /**
     * To show noconnection toast message and exit.
     * 
     * @param activity
     *            the activity to finish.
     */
    public static void showNoConnectionAndExit(final Activity activity) {
	showToast(activity.getString(com.evrinex.homestyler.R.string.noconn), activity, new Thread() {
	    @Override
	    public void run() {
		try {
		    // Runs off the UI thread; the 3.5 s sleep lets the short toast show before the
		    // activity finishes.
		    Thread.sleep(3500);
		    activity.finish();
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}, false);
    }

    /**
     * Method to save the bitmap to the user's phone.
     * 
     * @param bmp
     *            the bitmap to be saved.
     * @param filename
     *            the filename for the bitmap.
     * @param ext
     *            the extension for the bitmap (png,jpg).
     * @param format
     *            the format of the bitamp(png,jpeg).
     * @param quality
     *            the quality of the bitamp file.
     * @param ctx
     *            the context.
     * 
     */
    public static void saveBitmap(Bitmap bmp, String filename, String ext, Bitmap.CompressFormat format, int quality, Context ctx) {
	FileOutputStream out = null;
	String filepath = null;
	try {
	    // Creates Pictures/Homestyler under external storage one level at a time; mkdir failures
	    // are not checked and surface as an exception on open.
	    String path = Environment.getExternalStorageDirectory() + File.separator + "Pictures";
	    File f = new File(path);
	    if (!f.exists())
		f.mkdir();

	    path += File.separator + "Homestyler";
	    f = new File(path);
	    if (!f.exists())
		f.mkdir();

	    filepath = path + File.separator + filename + "." + ext;
	    out = new FileOutputStream(filepath);

	    bmp.compress(format, quality, out);
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	finally {
	    try {
		if (out != null) {
		    out.close();
		    // The broadcast is sent even when compress failed, as long as the stream was opened.
		    ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + filepath)));
		}
	    }
	    catch (Exception e) {

	    }

	}
    }

    /**
     * loads profile image into a given imageview
     * 
     * @param act
     *            the activity
     * @param url
     *            url of the image
     * @param iv
     *            the imaveview to load the image into
     * @param type
     *            0 = comment thumbnail, 1 = profile page picture
     * @param l
     *            listener notified about the download
     */
    public static void loadProfileImage(Activity act, String url, ImageView iv, int type, ImageDownloadListener l) {

	int size = 0;
	ImageLoader imgLoader = new ImageLoader(act, null, false);
	imgLoader.showLoading = false;
	imgLoader.fadeIn = false;
	imgLoader.cornerRadius = 0;
	imgLoader.roundCorners = true;
	imgLoader.useDiskCache = true;
	imgLoader.downloadListener = l;

	// Any type other than 0 or 1 leaves size 0 and the loader's default placeholder.
	if (type == 0) {
	    size = (int) act.getResources().getDimension(R.dimen.fullscreen_bottombar_more_user_thumb_dim);
	    imgLoader.placeholderResId = R.drawable.comment_profile_image;
	}
	else if (type == 1) {
	    size = (int) act.getResources().getDimension(R.dimen.profile_page_pic_width);
	    imgLoader.placeholderResId = R.drawable.pro_image;
	}

	imgLoader.loadImage(url, iv, size, size, true);
    }

    /**
     * Return action bar height in pixels; the value is cached in AppCache.
     * 
     * @param act
     *            - the activity
     * @return the action bar height in pixels, 0 if it can't be resolved.
     */
    public static int getActionBarHeight(Activity act) {
	// The value 0 doubles as "not yet computed", so an unresolvable height is looked up again on
	// every call.
	if (AppCache.counter == 0) {
	    TypedValue tv = new TypedValue();
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
		    && act.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
		AppCache.counter = TypedValue.complexToDimensionPixelSize(tv.data, act.getResources().getDisplayMetrics());
	    }
	}
	return AppCache.counter;
    }

    // Detaches listeners and drawables from a view hierarchy so it can be released
    public static class ViewCleaner {
	/**
	 * Failures are ignored so release never breaks the caller's teardown.
	 */
	public static void releaseViewById(Activity activity, int resourceId) {
	    try {
		// get the reference of the rootView from activity
		View view = activity.findViewById(resourceId);
		if (view != null) {
		    releaseView(view);
		    if (view instanceof ViewGroup)
			releaseViewGroup((ViewGroup) view);
		}
		System.gc();
	    }
	    catch (Throwable ignored) {

	    }
	}

	private static void releaseViewGroup(ViewGroup viewGroup) {
	    viewGroup.getChildCount();
	    // Recurses before removeAllViews so child listeners and drawables are released while still
	    // reachable.
	    for (int i = 0; i < viewGroup.getChildCount(); i++) {
		View view = viewGroup.getChildAt(i);
		releaseView(view);
		if (view instanceof ViewGroup)
		    releaseViewGroup((ViewGroup) view);
	    }
	    try {
		viewGroup.removeAllViews();
	    }
	    catch (Throwable ignored) {
	    }
	}

	private static void releaseView(View view) {
	    try {
		view.setOnClickListener(null);
	    }
	    catch (Throwable ignored) {
	    }
	    try {
		view.setOnCreateContextMenuListener(null);
	    }
	    catch (Throwable ignored) {
	    }
	    try {
		view.setOnFocusChangeListener(null);
	    }
	    catch (Throwable ignored) {
	    }
	    try {
		view.setOnKeyListener(null);
	    }
	    catch (Throwable ignored) {
	    }
	    try {
		view.setOnLongClickListener(null);
	    }
	    catch (Throwable ignored) {
	    }
	    try {
		view.setOnClickListener(null);
	    }
	    catch (Throwable ignored) {
	    }
	    Drawable d = view.getBackground();
	    if (d != null) {
		// Clearing the drawable callback drops its reference back to the view.
		d.setCallback(null);
	    }
	    if (view instanceof ImageView) {
		ImageView image = (ImageView) view;
		Drawable id = image.getDrawable();
		if (id != null)
		    id.setCallback(null);
		image.setImageDrawable(null);
		image.setBackgroundDrawable(null);
	    }
	    if (view instanceof WebView) {
		((WebView) view).destroyDrawingCache();
		((WebView) view).destroy();
	    }
	}
    }

    /**
     * Loads a bitmap from file 
     * @param fileName to load.
     * @return the loaded bitmap.
     */
    public static Bitmap loadBitmapFromFile(String fileName) {
	Bitmap bitmap = null;
	try {
	    // The input stream is not closed; returns null if the file is missing or cannot be
	    // decoded.
	    FileInputStream fis = HomeStylerApplication.getContext().openFileInput(fileName);
	    bitmap = BitmapFactory.decodeStream(fis);
	}
	catch (FileNotFoundException e) {
	    e.printStackTrace();
	}
	return bitmap;
    }

    /**
     * set a bitmap as background using setBackground.
     * 
     * @param res
     *            resources used to create the drawable.
     * @param bm
     *            the bitmap to use.
     * @param view
     *            the view to set the background on.
     */
    @SuppressLint("NewApi")
    public static void setBitmapBackground(Resources res, Bitmap bm, View view) {
	BitmapDrawable bitmapDrawable = new BitmapDrawable(res, bm);
	view.setBackground(bitmapDrawable);
    }

    // The members below live in AppUtils2; callers also reach them through AppUtils.
    public static String formatCount(int count) {
	return AppUtils2.formatCount(count);
    }

    public static boolean isLoggedIn() {
	return AppUtils2.isLoggedIn(HomeStylerApplication.getContext());
    }

    public static boolean isSignedIn() {
	return isLoggedIn();
    }
}
