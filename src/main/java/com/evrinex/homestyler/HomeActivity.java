/*
 * Runs the app's opening screen: a rotating background slideshow, the login name with its
 * thumbnail, buttons into the design stream, product catalog and new-design dialogs, and an
 * optional competition banner. When AppState.configJson is null, onCreate sends the user back to
 * SplashScreenActivity. Otherwise it builds the views and requests the slideshow list, whose reply
 * arrives through setResult; on a fresh start it also sends a pending GCM id and acts on
 * AppState.gcmInfo. The slideshow loops through galleryRunnable and restartGallerySlideshow on the
 * shared handler, gated by isPaused; onPause stops it and later resumes restart it. Much state is
 * shared through the static AppState and AppCache.
 */
package com.evrinex.homestyler;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinex.homestyler.callbacks.ImageDownloadListener;
import com.evrinex.homestyler.callbacks.LoginListener;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.dialogs.NewDesignArDialog;
import com.evrinex.homestyler.dialogs.NewDesignDialog;
import com.evrinex.homestyler.helpers.immersive.BaseActivity;
import com.evrinex.homestyler.myhome.ProfilePageActivity;
import com.evrinex.homestyler.professionals.ProfessionalPageActivity;
import com.evrinex.homestyler.prods.ProductsCatalogActivity;
import com.evrinex.homestyler.util.ActivityHelper;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.BitmapUtils;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.GCMInfoBean;
import com.evrinex.homestyler.util.ImageConstants;
import com.evrinex.homestyler.util.ImageLoader;
import com.evrinex.homestyler.util.Logger;
import com.evrinex.homestyler.util.ServerApiManager;
import com.evrinex.homestyler.util.parsedObjects.AutosaveItem;
import com.umeng.analytics.MobclickAgent;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * This is the opening page for the Homestyler app.
 */
public class HomeActivity extends BaseActivity implements ResultListener, LoginListener {

	private TextView loginNameView;
	private ImageView backgroundImageView;
	/**
	 * Lets onResume skip the slideshow restart on the first resume, when the image-list request
	 * made in onCreate starts the slideshow through setResult instead.
	 */
	private boolean isFirstResume = true;
	/**
	 * Set by onPause and cleared by onResume; restartGallerySlideshow schedules nothing while it
	 * is true.
	 */
	private boolean isPaused = false;
	/**
	 * Built in onCreate only when there is no saved state. Each run loads one image and, once that
	 * image downloads, schedules the next run.
	 */
	private Runnable galleryRunnable;
	/**
	 * Bound to the looper of the thread that creates the activity, the main thread, so posted
	 * slideshow runs may touch views.
	 */
	private final Handler handler = new Handler();
	private ImageButton competitionButton;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// save the activity for dialog creation purposes
		AppState.currentActivity = this;

		// if configJson is missing, we are not coming from the Splash Screen!
		if (AppState.configJson == null) {
			// Without the config loaded by the splash screen, the rest of the setup cannot run, so
			// the splash screen is started and this activity finishes without a layout.
			Intent newint = new Intent(this, SplashScreenActivity.class);
			startActivity(newint);
			finish();
		} else {

			setContentView(R.layout.home);

			backgroundImageView = (ImageView)findViewById(R.id.homeBgImageView);
			loginNameView = (TextView)findViewById(R.id.homeLoginUserName);
			loginNameView.setGravity(Gravity.CENTER_VERTICAL);
			competitionButton = (ImageButton)findViewById(R.id.competition);
			// On devices without AR support the AR label image is hidden, and the new-design
			// button below opens NewDesignDialog instead of NewDesignArDialog.
			if(!HomeStylerApplication.arSupported) {
				findViewById(R.id.lableImage).setVisibility(View.GONE);
			}
			// load user collection of assets to be used in inspector
			if ((AppState.hashItems == null || AppState.getInstance().furnitureItems == null)) {
				// Items are loaded only when either the hash or the furniture list is missing, so
				// an existing collection is kept.
				AppState.getInstance().loadItems(getApplicationContext());
			}

			// build listeners for buttons
			View btnHome3D = findViewById(R.id.btnHome3D);
			AppUtils2.addPressFeedback(btnHome3D);
			btnHome3D.setOnClickListener(homeButtonClickListener);

			View btnHomeProductCatalog = findViewById(R.id.btnHomeProductCatalog);
			AppUtils2.addPressFeedback(btnHomeProductCatalog);
			btnHomeProductCatalog.setOnClickListener(homeButtonClickListener);

			View btnHomeNewDesign = findViewById(R.id.btnHomeNewDesign);
			AppUtils2.addPressFeedback(btnHomeNewDesign);
			btnHomeNewDesign.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {					
					DebugLog.logText("new design option click");
					if(HomeStylerApplication.arSupported){
						Dialog dialog = new NewDesignArDialog(HomeActivity.this);						
						dialog.show();
					}else{
						Dialog dialog = new NewDesignDialog(HomeActivity.this);
						dialog.show();
					}
				}
			});

			// the methods are using the context, so click event must be
			// registered after this point!
			updateLoginView(savedInstanceState);
			// Server requests, slideshow setup and push handling run only on a fresh start; a
			// recreated activity restores the login name from saved state and skips all three.
			if (savedInstanceState == null) {

				// load the image list for the slideshow
				ServerApiManager.loadAppMainImage(this, this, "home images", null);

				// prepare the refresh rate receieved in the config - we are
				// using defaults if it is missing
				String refreshAsString = AppState.getInstance().getJsonConfig(this).get("general").getAsJsonObject()
					.get("homeGalleryRefreshRateSec").getAsString();
				// The config value is in seconds: "7" gives 7000 ms, and a null value falls back
				// to 5000 ms.
				AppState.slideshowIntervalMs = refreshAsString != null ? Long.valueOf(refreshAsString) * 1000 : 5000L;

				// Slide show runnable: loads the next image into the background
				// view
				galleryRunnable = new Runnable() {

					@Override
					public void run() {
						ImageLoader il = new ImageLoader(HomeActivity.this, null, false);
						il.placeholderResId = 0;
						// The download callback reschedules this runnable, so the slideshow only
						// advances after each image has arrived.
						il.downloadListener = new ImageDownloadListener() {

							@Override
							public void onImageDownloadComplete(ImageLoader imageDownloader, String url) {
								restartGallerySlideshow();
							}
						};
						il.useAnimation = true;
						il.animationResId = R.anim.half_fadein;
						// Each image is requested at the cached view size, using the value
						// returned by AppUtils2.nextRotatingText.
						il.loadImage(AppUtils2.nextRotatingText(), backgroundImageView, AppCache.viewWidth, AppCache.viewHeight, true);
					}
				};

				// we have received GCM registration ID from Server but did not
				// send it yet to the Homestyler Server! Notify server now!!
				if (AppState.getInstance().gcmIdPendingSend) {
					// The flag is cleared before the request, so the id is sent once for each time
					// the flag is raised; GCMIntentService.onRegistered raises it when a new id
					// differs from the stored one.
					AppState.getInstance().gcmIdPendingSend = false;
					ServerApiManager.getInstance().registerDevice(HomeActivity.this, AppState.gcmRegistrationId);
				}

				// Acts on any push message waiting in AppState.gcmInfo.
				handlePushNotification();
			}
			// load the image for the competition from the config data
			if (AppUtils2.hasValidCompetition(AppState.getInstance().getJsonConfig(this))) {
				ImageLoader il = new ImageLoader(this, AppState.getInstance().getJsonConfig(this).get("competition").getAsJsonObject()
					.get("article_id").getAsString(), false);
				il.loadImage(
					AppState.getInstance().getJsonConfig(this).get("competition").getAsJsonObject()
						.get("competition_image").getAsString(),
					competitionButton, (int)getResources().getDimension(R.dimen.competition_image_width), (int)getResources()
						.getDimension(R.dimen.competition_image_height), false);
				// show the competition button
				competitionButton.setVisibility(View.VISIBLE);

				// set the click event for the competition button
				competitionButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DebugLog.logText("competition click - Home");
						String articleId = AppState.getInstance().getJsonConfig(HomeActivity.this).get("competition").getAsJsonObject()
							.get("article_id").getAsString();
						AppUtils2.openItemById(articleId, "3", HomeActivity.this, "competition", null);
					}
				});

			}

			// None of the following requests are needed if user is not logged
			// in!!
			if (AppUtils2.isLoggedIn(this)) {
				// fetch liked items of the user in general stream in the
				// background
				if (AppCache.getUserDetails().getUserProfile().getMyLikedDesignsArray() == null
					|| AppCache.getUserDetails().getUserProfile().getMyLikedDesignsArray().size() == 0) {
					ServerApiManager.fetchUserFavorites("my favorites");
					ServerApiManager.loadFavoritePros(this, ServerApiManager.getInstance(), "myProfessionals", AppCache
						.getUserDetails().getUserId(), "0", "50", AppState.language);
				}
			}

			// Profile combos are requested only while AppState holds none.
			if (AppState.getInstance().profileCombos == null) {
				ServerApiManager.getInstance().loadProfileCombos(this);
			}

			showAutosaveDialog();

			// background loading is optimized for version use, load it in
			// AppCache for first access
			getWindow().setBackgroundDrawable(null);

			Bitmap tmpBackgroundBitmap;
			// The full-size decode dimensions double when AppCache.gridOffset is non-zero:
			// 1280x800 versus 2560x1600. The 4 passed to hasEnoughMemory matches the four bytes
			// per pixel of ARGB_8888, e.g. 1280*800*4 = 4,096,000 bytes. Otherwise a sampled
			// RGB_565 decode at view size is used, at two bytes per pixel.
			int bitmapSize1 = AppCache.gridOffset == 0 ? 1280 : 2560;
			int bitmapSize2 = AppCache.gridOffset == 0 ? 800 : 1600;
			if (BitmapUtils.hasEnoughMemory(bitmapSize1, bitmapSize2, 4)) {
				BitmapFactory.Options options;
				options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				tmpBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.opening_page_bg, options);
			} else {
				tmpBackgroundBitmap = BitmapUtils.decodeSampledResource(getResources(), R.drawable.opening_page_bg,
					AppCache.getViewWidth(), AppCache.getViewHeight(), Bitmap.Config.RGB_565);
			}

			AppUtils.setBitmapBackground(getResources(), tmpBackgroundBitmap, backgroundImageView);

			// we always start on the home screen
			AppCache.roomType = AppCache.RoomType.Undefined;
		}
	}

	/**
	 * Show the dialog and handle cancel and refresh clicks
	 */
	private void showAutosaveDialog() {
		// Only the latest autosave is offered, and only while it is still marked new. Both buttons
		// clear the mark and write the autosave back, so the prompt does not return for that
		// autosave. Only Resume reopens the design through redesignAutosaveDesign.
		ArrayList<AutosaveItem> autosaveItems = AppUtils2.loadAutosaveItems();
		final AutosaveItem autosave = AppUtils2.findLatestAutosave(autosaveItems);
		if (autosave != null && autosave.isNewAutosave()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.autosave_title);
			builder.setMessage(R.string.autosave_message);
			builder.setPositiveButton(R.string.autosave_resume, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					autosave.setNewAutosave(false);
					// Save is caled to remove the 'new' indication from the
					// autosave
					AppUtils2.writeAutosave(autosave.getItemID(), HomeActivity.this, autosave);
					autosave.redesignAutosaveDesign(autosave.redesignResponse, ServerApiManager.getInstance());
					DebugLog.logTagged("autosave home dialog", "autosave resume", autosave.getItemID());
				}
			});

			builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					autosave.setNewAutosave(false);
					// Save is caled to remove the 'new' indication from the
					// autosave
					AppUtils2.writeAutosave(autosave.getItemID(), HomeActivity.this, autosave);
					DebugLog.logTagged("autosave home dialog", "autosave no thanks", autosave.getItemID());
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	private void restartGallerySlideshow() {
		try {
			// With one image or fewer there is nothing to rotate to, so nothing is scheduled; nor
			// while the screen is paused (onResume starts it again).
			if (!isPaused && AppState.slideshowImageUrls.size() > 1) {
				// Removing pending runs first keeps at most one slideshow run queued, even when
				// this is called from both setResult and a download callback.
				handler.removeCallbacks(galleryRunnable);
				handler.postDelayed(galleryRunnable, AppState.slideshowIntervalMs);
			}
		} catch (Exception e) {
			AppUtils.printError(this, e);
		}
	}

	// **************************************************************************************************************************************
	// Begin lifecycle methods
	// **************************************************************************************************************************************

	/**
	 * Called when the Activity is paused; stops the slideshow.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Together with removing the queued run below, this stops the slideshow loop until
		// onResume.
		isPaused = true;
		try {
			handler.removeCallbacks(galleryRunnable);
		} catch (Exception e) {
			AppUtils.printError(this, e);
		}
	}

	/**
	 * Show the login name on the home page if the user is logged in. If not,
	 * show the signin text.
	 **/
	private void updateLoginView(Bundle savedInstanceState) {
		try {
			// A null view means the layout was never set, as when onCreate redirected to the
			// splash screen; in that case ActivityHelper.returnToHome is called instead.
			if (loginNameView == null) {
				// redirect to home page
				ActivityHelper.returnToHome(this);
			} else if (savedInstanceState != null) {
				// Saved state only restores the text written by onSaveInstanceState. The thumbnail
				// and the click listener are set by the updateLoginView(null) call that follows in
				// onResume.
				String savedLoginName = savedInstanceState.getString("loginName");
				if (savedLoginName != null) {
					loginNameView.setText(savedLoginName);
				}
			} else {

				if (AppUtils2.isLoggedIn(this)) {
					// The full name is shown unless both the first and the last name are the
					// literal string "null".
					if (!"null".equals(AppCache.getUserDetails().getFirstname()) || !"null".equals(AppCache.getUserDetails().getLastname())) {
						loginNameView.setText(AppCache.getUserDetails().getFullName());
					}
				} else {
					loginNameView.setText(this.getString(R.string.sign_in));
				}

				final ImageView thumbnailView = new ImageView(this);
				// setCompoundDrawables draws a drawable at its bounds, so each thumbnail is first
				// given a THUMB_SIZE square.
				final int THUMB_SIZE = (int)getResources().getDimension(R.dimen.small_image_size);
				// A thumbnail url that is null, "null" or empty falls back to the bundled profile
				// image.
				if (AppCache.getUserDetails().getUrlUserThumbnail() != null && !AppCache.getUserDetails().getUrlUserThumbnail().equals("null")
					&& !AppCache.getUserDetails().getUrlUserThumbnail().equals("")) {
					ImageDownloadListener listener = new ImageDownloadListener() {

						@Override
						public void onImageDownloadComplete(ImageLoader imageDownloader, String url) {

							try {
								// the downloaded background may be missing; failures
								// leave the view without the thumbnail
								Drawable bitmapDrawable = thumbnailView.getBackground();
								bitmapDrawable.setBounds(0, 0, THUMB_SIZE, THUMB_SIZE);
								loginNameView.setCompoundDrawables(bitmapDrawable, null, null, null);
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						}

					};
					// The downloaded image lands as thumbnailView's background, which the listener
					// above copies into the login text.
					AppUtils.loadProfileImage(this, AppCache.getUserDetails().getUrlUserThumbnail(), thumbnailView, 0, listener);
				} else {
					Drawable bitmapDrawable = getResources().getDrawable(R.drawable.comment_profile_image);

					bitmapDrawable.setBounds(0, 0, THUMB_SIZE, THUMB_SIZE);
					loginNameView.setCompoundDrawables(bitmapDrawable, null, null, null);
				}

				loginNameView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DebugLog.logText("my home home click");
						// Logged-in users with a user id open their own profile; everyone else
						// gets the login flow.
						if (AppUtils2.isLoggedIn(HomeActivity.this) && AppCache.getUserDetails().getUserId() != null) {
							openMyProfile();
							loginNameView.setSelected(true);
						} else {
							try {
								showLogin();
							} catch (Exception e) {
								AppUtils.printError(HomeActivity.this, e);
							}
						}

					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens the profile for the current user id with request code 0; its result returns through
	 * onActivityResult.
	 */
	private void openMyProfile() {
		Intent intent;
		intent = new Intent(this, ProfilePageActivity.class);
		intent.putExtra(getApplicationContext().getPackageName() + ".current_user", AppCache.getUserDetails().getUserId());
		startActivityForResult(intent, 0);

	}

	/**
	 * Handle the click event for the 3D and product catalog buttons.
	 * */
	View.OnClickListener homeButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Shared by the 3D and catalog buttons and told apart by view id. The 3D path also
			// sets the room type to DesignStream and AppState version to 2 before opening the
			// stream with items type "1".
			switch (v.getId()) {
			case R.id.btnHome3D:
				AppCache.roomType = AppCache.RoomType.DesignStream;
				DebugLog.logText("Design Stream home type 3d selection");
				AppState.getInstance().version = 2;
				openDesignsStream("1");
				break;
			case R.id.btnHomeProductCatalog:
				MobclickAgent.onEvent(HomeActivity.this, "catelog");
				DebugLog.logText("catalog clicked from home");
				Intent intent = new Intent(HomeActivity.this, ProductsCatalogActivity.class);
				intent.putExtra("source", "product catalog source home");
				startActivityForResult(intent, 1);
				break;
			}
		}
	};

	private void openDesignsStream(String inspectorType) {
		// Requests garbage collection and finalization before the stream activity starts.
		System.gc();
		System.runFinalization();
		System.gc();
		Intent designsIntent = new Intent(this, DesignsStreamActivity.class);
		designsIntent.putExtra("itemsType", inspectorType);
		startActivityForResult(designsIntent, 0);

	}

	/**
	 * Handle potential GCM message that has been received from the server!
	 **/
	private void handlePushNotification() {
		// open up screens if needed
		try {
			// Uses the message types set in GCMIntentService: 7 opens a user profile, 5 a
			// professional page, 3 shows a toast, and 4 or 6 open the full view. Type 1 falls to
			// default and leaves the user on this screen.
			if (AppState.getInstance().gcmInfo != null) {
				GCMInfoBean ib = AppState.getInstance().gcmInfo;

				int messageType = ib.getMessageType();
				String specificData = ib.getSpecificData();
				DebugLog.logTagged("push notification", "push message clicked", messageType + "___" + specificData);

				switch (messageType) {

				case 7:
					// open profile
					Intent intentPROFILE = new Intent(this, ProfilePageActivity.class);
					intentPROFILE.putExtra(getApplicationContext().getPackageName() + ".current_user", specificData);
					startActivityForResult(intentPROFILE, 0);
					break;
				case 5:
					// open the professional's page
					Intent intentPRO = new Intent(this, ProfessionalPageActivity.class);
					intentPRO.putExtra("uid", specificData);
					startActivityForResult(intentPRO, 0);
					break;
				case 3:
					// show a toast
					AppUtils.showToast(specificData, this, null, true);
					break;
				case 4:
				case 6:
					// open full view, jumping to the comments for comment messages
					String[] components = specificData.split("___");

					// Items are loaded first when missing, as in onCreate.
					if (AppState.hashItems == null || AppState.getInstance().furnitureItems == null) {
						AppState.getInstance().loadItems(getApplicationContext());
					}

					boolean jumpToComments = messageType == 6 ? true : false;
					AppUtils2.openFullScreenFromPush(this, components[0], components[1], jumpToComments);
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {
			AppUtils.printError(this, ex);
		}

		// we are done with showing the message, nullify it
		AppState.getInstance().gcmInfo = null;
	}

	@Override
	public void onNewIntent(Intent intent) {
		// New intents are only logged. getIntent still returns the original intent, so the extra
		// checked in onResume is not refreshed.
		if (intent != null) {
			Logger.debug("_TESTING_", "ON NEW INTENT: " + intent + ", extras: " + intent.getExtras());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from the profile, stream and catalog screens (request codes 0 and 1) are all
		// handed to ActivityHelper.
		ActivityHelper.handleActivityResult(this, null, requestCode, resultCode, data);

	}

	@Override
	protected void onDestroy() {
		// unregister the update manager
		UpdateManager.unregister();

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// CrashManager is registered on every resume, before the superclass call.
		registerCrashManager();
		super.onResume();
		MobclickAgent.onResume(this);

		// save the activity for dialog creation purposes
		AppState.currentActivity = this;

		isPaused = false;
		// the slideshow is restarted on every resume except the first one
		if (isFirstResume) {
			isFirstResume = false;
		} else {
			restartGallerySlideshow();
		}
		// Refreshes the login view on every resume, which also installs its click listener after a
		// restore from saved state.
		updateLoginView(null);
		// An intent extra equal to 1111 opens the new-design dialog by simulating a click on its
		// button. The extra stays in the intent, so this fires on every resume.
		if (getIntent().getIntExtra("home show create new design dialog", 0) == 1111) {
			findViewById(R.id.btnHomeNewDesign).performClick();
		}
	}

	/**
	 * Register {@link CrashManager}; crashes are uploaded automatically unless
	 * the app is debuggable
	 */
	private void registerCrashManager() {
		CrashManager.register(this, ImageConstants.clientId, new CrashManagerListener() {

			@Override
			public boolean shouldAutoUploadCrashes() {
				return !AppState.getInstance().isDebuggable;
			}
		});
	}

	/*
	 * Saving the login name
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The text is read back by updateLoginView when the activity is recreated.
		outState.putString("loginName", loginNameView.getText().toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle restoreData) {
		super.onRestoreInstanceState(restoreData);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// **************************************************************************************************************************************
	// End lifecycle methods
	// **************************************************************************************************************************************
	@Override
	public void handleLogout() {
		// The login and logout callbacks both rebuild the login view as on a fresh start.
		updateLoginView(null);
	}

	@Override
	public void handleLogin() {
		updateLoginView(null);
	}

	@Override
	public void setResult(Object result, String type) {
		// A null result is treated as a connection failure.
		if (result == null) {
			AppUtils.showNoConnection(this);
		} else {

			// Only replies tagged home images are handled. Each entry with a url is appended to
			// the shared AppState.slideshowImageUrls, which this method never clears.
			if ("home images".equals(type)) {
				try {
					// List of images for the slideshow!
					JSONObject json = new JSONObject((String)result);
					if (json.has("Images")) {
						JSONArray array = json.getJSONArray("Images");
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = (JSONObject)array.get(i);
							if (obj.has("url")) {
								AppState.slideshowImageUrls.add(obj.getString("url"));
							}
						}
						// A single url is enough to trigger the restart call, but
						// restartGallerySlideshow schedules a run only when there are two or more.
						if (AppState.slideshowImageUrls.size() > 0) {
							restartGallerySlideshow();
						}
					}
				} catch (Exception e) {
					AppUtils.printError(this, e);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		DebugLog.logActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugLog.logContextExit(this);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Asks before quitting: the yes answer sits on the negative button and the no answer on
		// the positive one.
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(R.string.are_you_sure_quit);
		adb.setNegativeButton(R.string.yes, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				DebugLog.logText("sure quit - yes");
				// Result code 992 is handed to the caller, and the queued slideshow run is removed
				// before finishing, so it does not fire after the activity is gone.
				setResult(992);
				handler.removeCallbacks(galleryRunnable);
				finish();
			}
		});
		adb.setPositiveButton(R.string.no, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				DebugLog.logText("sure quit - no");
			}
		});

		AlertDialog ad = adb.create();
		ad.show();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// On API 14 through 17, the condensed title is replaced by its String form before the
		// superclass handles the item. The original CharSequence is put back afterward if the
		// title did not change meanwhile.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (item != null && item.getTitleCondensed() != null) {
				CharSequence condensedTitle = item.getTitleCondensed();
				CharSequence title = item.getTitle();
				item.setTitleCondensed(condensedTitle.toString());

				boolean returnValue = super.onMenuItemSelected(featureId, item);

				if (title != null && title.equals(item.getTitle())) {
					item.setTitleCondensed(condensedTitle);
				}
				return returnValue;
			} else {
				return super.onMenuItemSelected(featureId, item);
			}
		} else {
			return super.onMenuItemSelected(featureId, item);
		}
	}

	private void showLogin() {
		// Reached only when the user is not logged in or has no user id.
		ServerApiManager.getInstance().startLoginActivityForType(this, null, -1);
	}
}
