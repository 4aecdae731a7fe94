/*
 * Shared static helpers that several activities call to sign out, go back to the home screen,
 * react to child-activity results, and save or restore design-stream paging. handleActivityResult
 * is the hub: it picks an action from the result code. For a successful pick with request code 55
 * or 66 it passes the returned intent to loadSelectedImage, which decodes or downloads the image
 * and hands the bitmap to applySelectedImage. Screens share state through the AppCache, AppState
 * and DesignStreamManager singletons, which these helpers read and write.
 */
package com.evrinex.homestyler.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.evrinex.homestyler.AnalyzeActivity;
import com.evrinex.homestyler.DesignsStreamActivity;
import com.evrinex.homestyler.HomeActivity;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.SplashScreenActivity;
import com.evrinex.homestyler.ToolActivity;
import com.evrinex.homestyler.callbacks.ImageDownloadListener;
import com.evrinex.homestyler.myhome.ProfilePageActivity;

import java.io.InputStream;

public class ActivityHelper 
{
	/**
	 * Unregisters this device's push registration id first, then logs the session out through the
	 * same ServerApiManager instance; both calls use ids held in AppState.
	 */
	public static void signOut(Activity context) 
	{
		ServerApiManager.getInstance().unregisterDevice(context, AppState.gcmRegistrationId);
		DebugLog.logText("user signout");
		ServerApiManager.getInstance().logout(1, "secret", AppState.sessionId, context);
	}
	
	public static void navigateToHome(Activity context, boolean logout) 
	{
		Intent intent = new Intent(context, HomeActivity.class);
		// CLEAR_TOP removes any activities above an existing HomeActivity in the task, so the back
		// stack ends at home.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		context.startActivity(intent);
		// Closing the caller keeps it off the back stack even when no home screen was already in
		// the task.
		context.finish();
	}

	public static void returnToHome(Activity context)
	{
		navigateToHome(context, false);
	}

	/**
	 * Only resultCode selects the branch. requestCode matters only for -1, the platform's
	 * RESULT_OK, where 55 means an image picked for analysis and 66 a profile photo. Codes not
	 * listed are ignored.
	 */
	public static void handleActivityResult(Activity context, ActionBar actionBar, final int requestCode, int resultCode, Intent data) 
	{
		switch (resultCode) 
		{	
			case 991:
			{
				// From the splash screen, 991 restarts it. On any other screen there is no break,
				// so control falls into case 99 with resultCode still 991.
				if(context instanceof SplashScreenActivity)
				{
					Intent intent = new Intent(context, SplashScreenActivity.class);
					context.startActivity(intent);
					context.finish();
					break;
				}
				
				// otherwise handled like 99
			}
			
			case 99:
			{
				if (context instanceof DesignsStreamActivity) 
				{
					// Reached with 99 or, through the fall-through, with 991: 99 opens home and
					// 991 opens the splash screen.
					if(resultCode==99)
					{
						Intent intent = new Intent(context, HomeActivity.class);
						context.startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(context, SplashScreenActivity.class);
						context.startActivity(intent);
					}
					context.finish();	
				}
				else
				{
					// Other screens pass the same code back to their own caller and close, so the
					// code keeps travelling up the stack if that caller also routes its results
					// here.
					context.setResult(resultCode); 
					context.finish();
				}
				
				break;
			}
			
			case 22: 
			{
				// A running tool screen closes itself first, so the one started below replaces it
				// instead of stacking on top.
				if (context instanceof ToolActivity)
					context.finish();

				Intent toolIntent = new Intent(context, ToolActivity.class);
				AppCache.scene = null;
				toolIntent.putExtra("source", "camera");
				context.startActivityForResult(toolIntent, 0);
				break;
			}
				
			case -1: 
			{
				if (requestCode == 55 || requestCode == 66) 
				{
					loadSelectedImage(context, requestCode, data);
				}
				break;
			}
			
			case 33:
			{
				returnToHome(context);
				break;
			}
			
			case 55: 
			{
				context.finish();
				break;
			}

			case 88: 
			{
				// Code 88 only shows an error toast; the screen stays open.
				AppUtils.showToastResource(R.string.error_loading_page, context, false);
				break;
			}
		}
	}

	/**
	 * Resolves the picked image in one of three ways: a local file path, a content stream when no
	 * path resolves, or a download when neither works or the path is an http URL. Errors,
	 * including a null data intent, are only printed; the user sees a toast only when decoding
	 * yields no bitmap or the downloaded image cannot be read.
	 */
	private static void loadSelectedImage(final Activity context, final int requestCode, Intent data)
	{
		// Check if the user selected picture is from URI, or not.
		InputStream isStream = null;
		Bitmap scaledBitmap = null;

		try {
			AppCache.resetState();
			Uri selectedImageUri = data.getData();

			// resolve a file path for the uri
			String selectedImagePath = AppUtils2.getRealPathFromUri(selectedImageUri, context);
			byte[] imageBytes = null;
			
			// A non-empty path means the file is decoded from disk, so no stream is opened.
			if (  selectedImagePath != null && !selectedImagePath.equals("")) {
				isStream = null;
			} else {
				// Might be a URI
				try {
					// If opening fails, the stream stays null and, with no path, the method takes
					// the download branch below.
					isStream = context.getContentResolver().openInputStream(
							selectedImageUri);
				} catch (Exception e1) {
					e1.printStackTrace();
					isStream = null;
				}
			}

			try 
			{
				DisplayMetrics metrics = new DisplayMetrics();
				context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	
				int heightPixels = metrics.heightPixels;
				int widthPixels = metrics.widthPixels;
	
				// Get the dimensions of the bitmap
				BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
				// The first pass reads only the image size, so full pixels are not held until
				// inSampleSize is known.
				bmpOptions.inJustDecodeBounds = true;
	
				// Remote image: download it instead of decoding locally
				if (isStream == null && (selectedImagePath == null || selectedImagePath.equals("") || selectedImagePath.startsWith("http")))
				{
					// The loader draws into an ImageView that is never shown. The listener takes
					// the bitmap from it once the download finishes and dismisses the blocking
					// dialog there. Returning here leaves the result to that callback, and the
					// finally block finds no stream to close.
					ServerApiManager.getInstance().showBlockingLoadingDialog(context);
					
					final ImageView imageTemp = new ImageView(context);
					ImageLoader imageDownloader = new ImageLoader(context);
					imageDownloader.displayMode = 1;
					imageDownloader.downloadListener = new ImageDownloadListener() 
					{
						@Override
						public void onImageDownloadComplete(ImageLoader imageLoader, String url) 
						{
							ServerApiManager.getInstance().dismissLoadingDialog();
							
							try 
							{
								BitmapDrawable scaledDrawable = (BitmapDrawable) imageTemp.getDrawable();
								Bitmap bitmap = scaledDrawable.getBitmap();
								applySelectedImage(context, bitmap, requestCode);
							} 
							catch (Exception ee) 
							{
								ee.printStackTrace();
								AppUtils.showToastResource(R.string.error_loading_selected_image, context, false);
							}
							
						}
					};
					imageDownloader.loadImage(selectedImageUri.toString(), imageTemp, 0, 0, false);
					return;
				}
				
				if (isStream != null)
				{
					// The stream is copied to bytes because it can be read only once, while the
					// image is decoded twice: once for bounds and once for pixels.
					imageBytes = AppUtils2.readStreamBytes(isStream);
					BitmapUtils.decodeByteArray(imageBytes,bmpOptions);
					try 
					{
						isStream.close();
					} catch (Exception e) {}
				}
				else
										
					BitmapUtils.decodeFile(selectedImagePath, bmpOptions);
	
				// Decode bitmap with inSampleSize set
				bmpOptions.inSampleSize = BitmapUtils.calculateInSampleSize(bmpOptions, widthPixels,heightPixels);
				// Each new image resets the zoom to 1.0, and renderScale is copied from it, so
				// renderScale also starts at 1.0.
				AppCache.setZoomLevel(1.0f);
				AppCache.renderScale = AppCache.getZoomLevel();
				// inSampleSize was chosen from the bounds against the screen's pixel width and
				// height; leaving bounds-only mode makes the next decode return pixels.
				bmpOptions.inJustDecodeBounds = false;
			 
				if (imageBytes != null)
				{
					try 
					{
						// A decode failure is swallowed here; scaledBitmap stays null and
						// applySelectedImage shows the error toast.
						scaledBitmap = BitmapUtils.decodeByteArray(imageBytes, bmpOptions);
					} catch (Exception ee) 
					{
					
					}
				} 
				else
					scaledBitmap = BitmapUtils.decodeFile(selectedImagePath,bmpOptions);
				
				applySelectedImage(context, scaledBitmap, requestCode);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			finally 
			{
				if (isStream != null) 
				{
					try 
					{
						isStream.close();
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Request code 55 stores the bitmap as the cached snapshot and opens the analysis screen. 66
	 * uploads it as the profile photo only when the caller is ProfilePageActivity. Any other code,
	 * or 66 from another screen, does nothing.
	 */
	private static void applySelectedImage(final Activity context, Bitmap scaledBitmap, final int requestCode) 
	{
		if (scaledBitmap == null) 
		{
			AppUtils.showToastResource(R.string.error_loading_selected_image, context, false);
			return;
		}
		
		if (requestCode == 55) 
		{
			AppCache.setSnapshot(new CachedBitmap(scaledBitmap));
	
			// Closing a tool screen first means the analysis screen takes its place in the back
			// stack.
			if (context instanceof ToolActivity)
				context.finish(); 
			 
			Intent analyzeIntent = new Intent(context, AnalyzeActivity.class);
			AppCache.scene = null;
			analyzeIntent.putExtra("from", "g");
			analyzeIntent.putExtra("source", "gallery");
			context.startActivityForResult(analyzeIntent, 0);
		}
		else if (requestCode == 66 && context instanceof ProfilePageActivity) 
		{
			ProfilePageActivity profileActivity = (ProfilePageActivity)context;
			profileActivity.uploadProfileImage(scaledBitmap);
		}
	}

	/**
	 * Stores the design stream's item index and row limit; restoreItemsState reads the same two
	 * keys back.
	 */
	public static void saveItemsState(Bundle outState, Activity activity) 
	{
		outState.putInt("itemsCounter", DesignStreamManager.getInstance().itemIndex);
		outState.putInt("totalNumberOfItems", DesignStreamManager.getInstance().rowLimit);
	}

	public static void restoreItemsState(Bundle savedInstanceState, Activity activity) 
	{
		if (savedInstanceState != null) 
		{
			// Item data is reloaded when the item map is null or the furniture list is null or
			// empty, before the stream indices are restored.
			if (AppState.hashItems == null || AppState.getInstance().furnitureItems == null || AppState.getInstance().furnitureItems.size() == 0) 
			{
				AppState.getInstance().loadItems(activity);
			}
			
			DesignStreamManager.getInstance().itemIndex = savedInstanceState.getInt("itemsCounter");
			DesignStreamManager.getInstance().rowLimit = savedInstanceState.getInt("totalNumberOfItems");
		}
	}
}
