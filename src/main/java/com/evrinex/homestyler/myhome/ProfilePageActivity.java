/*
 * Shows a user's profile as a header (name and photo) above a two-tab pager: a designs page and a
 * details page. onCreate takes the user id from saved state or the launching intent and decides
 * whether it is the logged-in user's own profile. It then requests the profile, and every server
 * reply comes back through setResult, keyed by the request's task tag. setResult parses the JSON
 * into userDetails, redraws the header and rebuilds the pager, because the adapter reads
 * isOwnProfile and userDetails only when it is constructed. Like and comment taps hand a single
 * item to a full-screen view through AppState.listItems; a like while logged out is parked in
 * public fields until login completes.
 */
package com.evrinex.homestyler.myhome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinex.homestyler.BaseFragmentActivity;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.callbacks.LoginListener;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.callbacks.TextListener;
import com.evrinex.homestyler.dialogs.SettingsDialog;
import com.evrinex.homestyler.network.ApiRequest;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.BitmapUtils;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.ImageCacheManager;
import com.evrinex.homestyler.util.ImageLoader;
import com.evrinex.homestyler.util.ServerApiManager;
import com.evrinex.homestyler.util.parsedObjects.Item;
import com.evrinex.homestyler.util.parsedObjects.NewsStreamDetails;
import com.evrinex.homestyler.util.parsedObjects.UserDetails;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as the listener to every ApiRequest it builds, so replies for different tasks share one
 * setResult entry point and are told apart only by their tag string.
 */
public class ProfilePageActivity extends BaseFragmentActivity 
								implements ResultListener, LoginListener {
	
	/**
	 * A child activity returning this result code closes the screen, but only when it shows the
	 * user's own profile.
	 */
	private static final int RESULT_CREATE_COMMENT_EDIT = 44;
		
	private MyViewPager viewPager;
	private ProfilePagerAdapter pagerAdapter;
	private TabPageIndicator tabIndicator;	
	private UserDetails userDetails;
	private View tabsMask;
	/**
	 * Chooses the profile URL in loadProfile, the tab titles, and whether userDetails is swapped
	 * for the cached logged-in user object.
	 */
	public boolean isOwnProfile = false;	
	private ImageView profileImage;
	private TextView profileNameText;
	private ViewPager.OnPageChangeListener pageChangeListener;
	/**
	 * Updated by onPageSelected only while paging is unlocked; setResult reads it to decide
	 * whether an own-profile rebuild is deferred.
	 */
	private int currentPage = 1;
	/**
	 * Set when refreshPages(false) defers a rebuild; the next page selection performs the rebuild
	 * and clears it.
	 */
	public boolean pendingRefresh = false;
	public boolean loginEnabled = true;
	private FrameLayout animationContainer;
	private View lineLeft;
	private View lineRight;
	private RelativeLayout headerLayout;
	/**
	 * True until the first onResume completes, so that resume skips the logged-out check that
	 * later resumes apply.
	 */
	private boolean firstResume = true;
	/**
	 * While true, page selections still move the divider lines but no longer update currentPage or
	 * the tab indicator.
	 */
	private boolean pagingLocked = false;
	public boolean dataLoaded = false;
	/**
	 * Snapshot of the item whose like was tapped while logged out; onLikeClicked replays the like
	 * from these fields after login.
	 */
	public int likeCount;
	public CheckedTextView clickedLikeView;
	public String clickedItemId, clickedTitle, clickedItemType;
	public String itemUserId;
	public int clickedCommentCount;
	/**
	 * onCommentClicked reads these two fields and currentItem, so all three must be assigned
	 * before it runs.
	 */
	public NewsStreamDetails newsStreamDetails;
	public Item currentItem;
	/**
	 * Holds the most recent details fragment built by the adapter; permission results are
	 * forwarded only to it.
	 */
	private ProfileDetailsFragment infoFragment;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_page);
		
		lineLeft = findViewById(R.id.line_left);
		lineRight = findViewById(R.id.line_right);
		lineLeft.setVisibility(View.VISIBLE);
		headerLayout = (RelativeLayout) findViewById(R.id.profilePageHeaderRL);

		setupSettingsButton();
		
		//Get the user details from the intent
		userDetails = new UserDetails();
		// Starting from null makes a restored id win; the intent extra is read only when no id was
		// restored.
		userDetails.setUserId(null);
		
		if ( savedInstanceState != null ) { // restore the user id
			if ( savedInstanceState.containsKey("CURRENT_USER_ID") ) {
				userDetails.setUserId(savedInstanceState.getString("CURRENT_USER_ID"));
			}
		}
		
		firstResume = true;
		profileImage = (ImageView) findViewById(R.id.profileUserImageHeader);
		profileNameText = (TextView) findViewById(R.id.profileUserNameHeader);
		tabIndicator = (TabPageIndicator) findViewById(R.id.tabs);
		tabsMask = findViewById(R.id.tabsMask);
		viewPager = (MyViewPager) findViewById(R.id.pager);
		animationContainer = (FrameLayout) findViewById(R.id.profilePageFL);
		pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
		
		viewPager.setAdapter(pagerAdapter);
		// Kept in a field so refreshPages can attach it again after replacing the adapter.
		pageChangeListener = new ViewPager.OnPageChangeListener() {			
			@Override
			public void onPageSelected(int position) {
				if(!pagingLocked) {
					// refreshPages(true) itself resets pendingRefresh to false and rebuilds the
					// pages, and selection state is then recorded.
					if(pendingRefresh) refreshPages(true);
					
					pendingRefresh = false;
					currentPage = position;
					tabIndicator.setCurrentItem(position);
					tabIndicator.notifyDataSetChanged();
				}
				// Only the left line shows on page 0; every other position shows the right line
				// instead.
				if(position == 0) {
					lineLeft.setVisibility(View.VISIBLE);
					lineRight.setVisibility(View.INVISIBLE);
				}
				else {
					lineLeft.setVisibility(View.INVISIBLE);					
					lineRight.setVisibility(View.VISIBLE);

				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		};
		
		viewPager.addOnPageChangeListener(pageChangeListener);

		// Converts 4 dp to pixels for the gap between pages; at a display density of 2.0 this is 8
		// px.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);

		tabIndicator.setViewPager(viewPager);

        //Get the user details from the intent again and display according to owning
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (userDetails.getUserId() == null) {
				// The intent extra key is the package name followed by ".current_user".
				userDetails.setUserId(extras.getString(getApplicationContext().getPackageName() + ".current_user"));	
			}

			// Must run after the id is resolved, because it compares that id with the cached
			// logged-in user's id.
			checkIfOwnProfile();	

			// After this swap, profile parsing in setResult writes straight into the object that
			// AppCache returns.
			if ( isOwnProfile ) { // use the same object for current user
				userDetails = AppCache.getUserDetails();
			}
			// Get the account followings in case of public profile
			else if (AppUtils2.isLoggedIn(this) && (!AppState.isLoading || !AppState.getInstance().followingsLoaded)) {
				loadFollowing("my following");
			}


			// get the users details
			ServerApiManager.getInstance().showLoadingDialog(this, getResources().getString(R.string.profile_page_loading), false);
            dataLoaded = false;
			loadProfile("profile");
		}


		// Both branches land on page 0; a public profile also moves the tab indicator explicitly.
		if (isOwnProfile) {
			viewPager.setCurrentItem(0, false);
		} 
		else {
			tabIndicator.setCurrentItem(0);
			viewPager.setCurrentItem(0, false);
		}
		

		// Clears the window background drawable, so only the layout's own background is drawn.
		getWindow().setBackgroundDrawable(null);
	}

	public void showLoading() {
		setProgressBarIndeterminateVisibility(true);
	}

	public void hideLoading() {
		setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Requests the accounts followed by the logged-in user, whose id comes from AppCache and not
	 * from the viewed profile; user notification is turned off and no failure listener is set.
	 */
	private void loadFollowing(String task) {
		ApiRequest mRequest = new ApiRequest(this, this);
		String followingUrl = ServerApiManager.getFollowingUrl(AppCache.getUserDetails().getUserId());


		mRequest.tag = task;
        mRequest.notifyUser = false;
		mRequest.setListener(null);
		mRequest.executeOn(AppState.executor, followingUrl);
	}

	/**
	 * The tag is handed back to setResult; "profile" and "profile_update" go through the same
	 * parsing branch. If the request fails, the TextListener logs the user id ("null" when unset),
	 * sets result code 88 and closes the screen.
	 */
	public void loadProfile(String task) {
		ApiRequest mRequest = new ApiRequest(this, this);
		String strUrl;
		if(isOwnProfile)
			strUrl = ServerApiManager.getMyProfileUrl();
		else
			strUrl = ServerApiManager.getPublicProfileUrl(userDetails.getUserId());
		mRequest.tag = task;
		mRequest.isLoaderDisplayed = true;		
		mRequest.queryMode = true; mRequest.keyName = "sk";
        mRequest.setListener(new TextListener() {
            @Override
            public void onTextSubmitted(String text) {
                DebugLog.logDebug(new String[]{"failed to load profile", "Profile Error " + text, userDetails.getUserId() == null ? "null" : userDetails.getUserId()});

                setResult(88);
                hideLoading();
                finish();
            }
        });
		mRequest.executeOn(AppState.executor, strUrl);
	}

	/**
	 * Shows an uploading dialog, crops the bitmap to a square the size of the header picture, and
	 * hands the crop to ServerApiManager together with this activity. Exceptions are printed.
	 */
	public void uploadProfileImage(Bitmap bitmap) {
		try {
			ServerApiManager.getInstance().showLoadingDialog(ProfilePageActivity.this, getResources().getString(R.string.uploading_photo), false);

			DebugLog.logText("user changed profile image");

			int side = (int) getResources().getDimension(R.dimen.profile_page_pic_width);

			// With a width dimension of 120 px, any input is cropped to fill a 120 x 120
			// thumbnail.
			Bitmap thumb = BitmapUtils.cropToFill(bitmap, side, side, true);

			ServerApiManager.getInstance().uploadImage(thumb, ProfilePageActivity.this, ProfilePageActivity.this);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null id always counts as someone else's profile; otherwise the ids are compared by string
	 * equality with the cached logged-in user.
	 */
	private void checkIfOwnProfile() {
		if (userDetails.getUserId() == null) {
			isOwnProfile = false;
			return;
		}
		if (userDetails.getUserId().equals(AppCache.getUserDetails().getUserId())) {
			isOwnProfile = true;
		} else {
			isOwnProfile = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Equals firstResume, so it is true only on the first resume after onCreate.
		boolean isOrientation = firstResume;

		if(isOwnProfile) {
			// On any later resume, the own profile closes if the user logged out in the meantime.
			if(!isOrientation && !AppUtils2.isLoggedIn(this)) {
				finish();
				return;
			}
			
			// When some other code has flagged a needed update, a blocking dialog is shown and the
			// profile is reloaded; setResult clears the flag.
			if(AppState.getInstance().profileUpdateNeeded) {
				ServerApiManager.getInstance().showBlockingLoadingDialog(this);				

				loadProfile("profile_update");
			}
			// The own profile rebuilds its pages on every resume, so changes made in other screens
			// appear.
			refreshPages(true);
		}
		firstResume = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// For the own profile the cached logged-in id is saved, so a recreated activity resolves
		// the same user.
		outState.putString("CURRENT_USER_ID", isOwnProfile ? AppCache.getUserDetails().getUserId() : userDetails.getUserId());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void closeProfile() {
		if(isOwnProfile) {
		}
		finish();
	}

	/** Defines the back button behavior */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;


		if (keyCode == KeyEvent.KEYCODE_BACK) {			
			//Go back
			closeProfile();
			ret = true;
		}
		return ret;
	}

	@Override
	public void handleLogin() {
		// If the account that just logged in is the public profile being shown, the screen closes;
		// otherwise followings are reloaded. This requires userDetails to hold a non-null id.
		if(!isOwnProfile && userDetails.getUserId().equals(AppCache.getUserDetails().getUserId()))
			finish();
		else
			reloadAfterLogin();
	}

	@Override
	public void handleLogout() {
		// The own profile returns result code 33 and closes. A public profile stays open, empties
		// the cached followings set and rebuilds its pages.
		if(isOwnProfile) {
			setResult(33);
			finish();
		}
		else {
			if(AppCache.getUserDetails().getUserProfile().getMyFollowingsHashSet() != null)
				AppCache.getUserDetails().getUserProfile().getMyFollowingsHashSet().clear();
			refreshPages(true);
		}
	}

	public void reloadAfterLogin() {
		loadFollowing("my following after login");
		showLoading();
	}

	private JSONObject parseJson(String data) throws JSONException {
		JSONObject jsonObj;
		jsonObj = new JSONObject(data);
		return jsonObj;
	}

	/**
	 * Makes the design count match the list size and refreshes the tabs; nothing happens when the
	 * list is null.
	 */
	public void updateDesignsCount() {
		if (userDetails.getUserProfile().getMobileDesignsWorkingArray() != null) {
			userDetails.getUserProfile().setMobileDesignsCount(userDetails.getUserProfile().getMobileDesignsWorkingArray().size());
			tabIndicator.notifyDataSetChanged();
		} 
	}

	/**
	 * With true, a fresh adapter is built, so titles and fragments are recreated from the current
	 * userDetails, and the shown page is kept. With false, the rebuild is only deferred to the
	 * next page selection through pendingRefresh. Both cases notify the tab indicator.
	 */
	public void refreshPages(boolean hideLoading) {
		try {
			pendingRefresh = !hideLoading;			
			
			if(hideLoading) {
				// Read before the adapter swap, so the same tab can be shown again afterwards.
				int shownPage = viewPager.getCurrentItem();
				pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
				viewPager.setAdapter(pagerAdapter);
				viewPager.setOnPageChangeListener(pageChangeListener);
				viewPager.setCurrentItem(shownPage, false);
			}
			
			tabIndicator.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ( resultCode == RESULT_CREATE_COMMENT_EDIT )	{
            if(isOwnProfile)
                finish();
        }
	}	

	/**
	 * Returns an empty map when the value's string form is "null" (a JSON null prints that way).
	 * Otherwise it returns one id-to-desc entry; for example, {"id":"2","desc":"x"} gives {2=x}. A
	 * missing key makes get throw JSONException.
	 */
	private LinkedHashMap<String, String> parseSingleMap(JSONObject rData, String string) throws JSONException {
		LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>();
		if( !"null".equals(rData.get(string).toString()) ) {
			final JSONObject genderObj = rData.getJSONObject(string);
			ret.put(genderObj.getString("id"), genderObj.getString("desc"));
		}
		return ret;
	}

	/**
	 * Keeps array order. A repeated id keeps its first position but takes the later desc, since
	 * putting an existing LinkedHashMap key does not reorder it.
	 */
	private LinkedHashMap<String, String> parseMapArray(final JSONObject rData, String string) throws JSONException {
		final LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>();
		if( !"null".equals(rData.get(string).toString()) ) {
			final JSONArray professionsArray = rData.getJSONArray(string);
            for (int i = 0; i < professionsArray.length(); i++) {
                final JSONObject jsonObject = (JSONObject) professionsArray.get(i);
                ret.put(jsonObject.getString("id"), jsonObject.getString("desc"));
			}
		}
		return ret;
	}

	@Override
	public void setResult(Object result, String strTaskName) {
		if ( result == null ) {
			hideLoading();			
            AppUtils.showNoConnection(this);
		}
		else {
			// Profile Task
			if ( strTaskName.equals("profile") || strTaskName.equals("profile_update") ) {
				try {
					JSONObject jsonObj = parseJson((String) result);

					// Only "-1" counts as success; any other code dismisses the dialog and returns
					// before the pages are touched.
					String er = jsonObj.getString("er");					
					// error here
					if (!er.equals("-1")) {
                        ServerApiManager.getInstance().dismissLoadingDialog();
                        AppUtils.showNoConnection(this);
						return;
					}
					
					// user likes
					userDetails.getUserProfile().setUserLikes(AppUtils2.optInt(jsonObj, "likes"));

					// followers, following, and following prof counts
					String followerCount = String.valueOf(AppUtils2.optInt(jsonObj, "followerCount"));
					userDetails.getUserProfile().setFollowersCount(Integer.parseInt(followerCount));
					String followingCount = String.valueOf(AppUtils2.optInt(jsonObj, "followingCount"));
					userDetails.getUserProfile().setFollowingCount(Integer.parseInt(followingCount));

					String articleCount = String.valueOf(AppUtils2.optInt(jsonObj, "favArticles"));
					userDetails.getUserProfile().setArticlesCount(Integer.parseInt(articleCount));
					String professionalsCount = String.valueOf(AppUtils2.optInt(jsonObj, "followingProfCount"));
					userDetails.getUserProfile().setProfessionalsCount(Integer.parseInt(professionalsCount));

					userDetails.setUserDescription(AppUtils2.optString(jsonObj, "userDescription"));

					userDetails.setUrlUserThumbnail(AppUtils2.optString(jsonObj, "userPhoto"));
					userDetails.setFirstname(AppUtils2.optString(jsonObj, "userFirstName"));
					userDetails.setLastname(AppUtils2.optString(jsonObj, "userLastName"));
					// The first and last names are joined with one space.
					userDetails.setFullName(userDetails.getFirstname() + " " + userDetails.getLastname());



					// Handle designs

					//First, set the worked on designs
					JSONArray workingAssets = jsonObj.getJSONArray("assets");


					// The old list is emptied before it is replaced; for the own profile this is
					// the AppCache object's list, so anyone holding it sees it empty.
					if (userDetails.getUserProfile().getMobileDesignsWorkingArray() != null) {
						userDetails.getUserProfile().getMobileDesignsWorkingArray().clear();
						userDetails.getUserProfile().setMobileDesignsWorkingArray(null);
					}
					userDetails.getUserProfile().setMobileDesignsWorkingArray(new ArrayList<Item>(workingAssets.length()));
					userDetails.getUserProfile().setMobileDesignsCount(workingAssets.length());

					// The loop bound is the count set just above, the asset array length. Each
					// item is stamped with this profile's name, id and thumbnail.
					for (int i = 0; i < userDetails.getUserProfile().getMobileDesignsCount(); i++) {
						JSONObject workingItem = (JSONObject) workingAssets.get(i);
						Item item = new Item(this, i, workingItem);
						item.setAuthor(userDetails.getFullName());
						item.setPro("false");	
						item.setUserID(userDetails.getUserId());
						item.setUserThumb(userDetails.getUrlUserThumbnail());
						item.checkIfItemAllreadyExistInCache();

						userDetails.getUserProfile().getMobileDesignsWorkingArray().add(item);
					}


					// Handle r data
					JSONObject rData = jsonObj.getJSONObject("rData");
					// The raw id-to-desc gender map is replaced straight away by its localized
					// version.
					userDetails.setGender(parseSingleMap(rData, "gender"));	
					userDetails.setGender(AppUtils2.genderToLocalized(userDetails.getGender()));
					userDetails.setShowLocation(AppUtils2.optString(rData, "showLocation"));
					userDetails.setPublicLocation(AppUtils2.optString(rData, "location"));
					userDetails.setProfession(parseMapArray(rData, "prof"));										
					userDetails.setWebsite(AppUtils2.optString(rData, "site"));
					userDetails.setFavoriteStyle(parseMapArray(rData, "styles"));					
					userDetails.setTools(parseMapArray(rData, "tools"));										
					userDetails.setUserType(parseSingleMap(rData, "utype"));					
					userDetails.setInterests(AppUtils2.optString(rData, "interest"));
					userDetails.setViewsCount(AppUtils2.optString(rData, "vCount"));

					updateHeader();
				} catch (Exception e) {
					e.printStackTrace();									
					userDetails.getUserProfile().setMobileDesignsWorkingArray(new ArrayList<Item>());										
				}

				// When the own profile is on page 0, the rebuild is deferred so the visible page
				// is not replaced; otherwise the data is marked loaded and the pages are rebuilt
				// now.
				if(isOwnProfile && currentPage == 0)
					refreshPages(false);
				else {
					dataLoaded = true;
					refreshPages(true);
				}

				ServerApiManager.getInstance().dismissLoadingDialog();
				// Cleared after every profile reply so onResume does not reload again.
				AppState.getInstance().profileUpdateNeeded = false;
			} 
			else if (strTaskName.equals("WebDesignsCountTask"))	{		
				try {
					JSONObject jsonObj = parseJson((String) result);

					String er = jsonObj.getString("er");

					userDetails.getUserProfile().setWebDesignsCount(jsonObj.getString("c"));

					if(Integer.valueOf(userDetails.getUserProfile().getWebDesignsCount()) == 0)
						userDetails.getUserProfile().setWebDesignsCount("");

					refreshPages(false);
				} catch (Exception e) {
					e.printStackTrace();									
				}

			}
			else if ( strTaskName.equals("upload profile photo") ) {
				String data = (String) result;								
				try {
					JSONObject jsonObj = new JSONObject(data);

					Iterator<String> jsonIter = jsonObj.keys();
					while ( jsonIter.hasNext() ) {
						String key = jsonIter.next();
						String value = jsonObj.get(key).toString();

						// Values whose text starts with "{" are parsed and put back as nested JSON
						// objects.
						if ( value.startsWith("{") ) { // this is a json object in a string, convert it		        				
							jsonObj.put(key, new JSONObject(value.toString()));
						}
					}
					String er = jsonObj.getString("er");					

					// The previous URL is kept so its bitmap can be evicted from the memory cache
					// once the new URL is stored.
					String prevUrl = AppCache.getUserDetails().getUrlUserThumbnail();
					AppCache.getUserDetails().setUrlUserThumbnail(jsonObj.getString("url"));

					// The new thumbnail URL is persisted in default preferences under
					// "urlUserThumbnail".
					SharedPreferences.Editor editor = AppUtils2.getDefaultPreferences().edit();

					editor.putString("urlUserThumbnail", AppCache.getUserDetails().getUrlUserThumbnail());
					editor.commit();

					ServerApiManager.getInstance().dismissLoadingDialog();
					AppUtils.showToastResource(R.string.uploading_photo_confirm, this, true);

					ImageCacheManager.getInstance().memoryCache.remove(prevUrl);

					updateHeader();
					refreshPages(true);
				} catch (Exception e) {
					AppUtils.printError(this, e);
				}
			}
		}
	}

	/**
	 * For the own profile the photo URL comes from AppCache, which the upload branch updates; for
	 * others it comes from userDetails. A null, "null" or empty URL shows the placeholder
	 * drawable. A public photo loads through an ImageLoader with rounded corners, sized to the
	 * image view's layout width and height.
	 */
	public void updateHeader() {
		// name
		if (userDetails != null) {			
			profileNameText.setText(userDetails.getFullName());

			if (isOwnProfile) {
				if (AppCache.getUserDetails().getUrlUserThumbnail() == null || AppCache.getUserDetails().getUrlUserThumbnail().equals("null") || AppCache.getUserDetails().getUrlUserThumbnail().equals(""))
					profileImage.setBackgroundResource(R.drawable.comment_profile_image); 
				else {
					AppUtils.loadProfileImage(this, AppCache.getUserDetails().getUrlUserThumbnail(),
							profileImage, 0, null);
				}
			} else {
				if (userDetails.getUrlUserThumbnail() == null || userDetails.getUrlUserThumbnail().equals("null") || userDetails.getUrlUserThumbnail().equals(""))
					profileImage.setBackgroundResource(R.drawable.comment_profile_image); 
				else {

					ImageLoader thumbLoader = new ImageLoader(this, (String) null, false);
					thumbLoader.roundCorners = true;
					thumbLoader.placeholderResId = 0;
					thumbLoader.loadImage(userDetails.getUrlUserThumbnail(), 
								profileImage, 
								profileImage.getLayoutParams().width, 
								profileImage.getLayoutParams().height, true, null);	

				}
			}

		}		
	}

	public UserDetails getUserDetails() {
		return userDetails;
	}

	/**
	 * Replays a like parked by setLikeButtonListener before login. Item type "3" also raises
	 * AppState's likeChanged flag.
	 */
	public void onLikeClicked() {

        if ( clickedItemType.equals("3") ) {
            AppState.getInstance().likeChanged = true;
        }

		AppUtils2.toggleLike(likeCount, clickedLikeView, clickedItemId, true, this);
	}

	/**
	 * Sends an addComment request with empty strings for its text arguments and bumps the local
	 * comment count in both the item and newsStreamDetails. It then defers a page rebuild and
	 * opens the item full screen as the only entry in listItems.
	 */
	public void onCommentClicked() {


		ServerApiManager.getInstance().addComment(ServerApiManager.getInstance(), this, AppState.sessionId, currentItem.getItemID(), itemUserId, "", 
				Integer.valueOf(currentItem.getItemType()), "");

		currentItem.setComments(currentItem.getComments() + 1);
		newsStreamDetails.setCommentCount(String.valueOf(currentItem.getComments()));

		refreshPages(false);

		AppState.getInstance().listItems = new ArrayList<Item>();
		AppState.getInstance().listItems.add(currentItem);
		AppUtils2.openFullScreen(this, currentItem, true, false, currentItem.getItemType(), "news stream", false);

		DebugLog.logTagged("news stream add comment", "add clicked", currentItem.getItemID());
	}

	/**
	 * Locking gives the tab mask a click listener that does nothing and stops swiping. Unlocking
	 * only turns swiping back on; the mask listener remains.
	 */
	@SuppressWarnings("deprecation")
	public void setPagingLocked(boolean lock) {
		if(lock) {
			tabsMask.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) { }
			});
			viewPager.setPagingEnabled(false);
		}
		else viewPager.setPagingEnabled(true);

		pagingLocked = lock;
	}

	public boolean isPagingLocked() {
		return pagingLocked;
	}

	/**
	 * Checks the item against the cached liked-id list. A match marks the item liked; no match
	 * only unchecks the view and leaves the item's flag as it was.
	 */
	public void updateLikeState(CheckedTextView likeImage, Item item) {
		if(AppCache.getUserDetails().getUserProfile().getMyLikedItemsIDs().contains(item.getItemID())) {
			item.setLikedOnUser(true);
			likeImage.setChecked(true);
		} else likeImage.setChecked(false);
	}

	/**
	 * Registers the item in AppState.hashItems, then opens a copy built from it full screen as the
	 * only list entry.
	 */
	public void setProfileLikeListener(View view, final Item likedItem, final String analytics) {
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View likebutton) {	

				AppState.hashItems.put(likedItem.getItemID(), likedItem);

				Item item = new Item(likedItem, likedItem.isLikedOnUser(), 0, likedItem.getItemID());

				AppState.getInstance().listItems = new ArrayList<Item>();
				AppState.getInstance().listItems.add(item);															

				AppUtils2.openFullScreen(ProfilePageActivity.this, item, true, false, item.getItemType(), "profile like cmt", false);
				DebugLog.logTagged(analytics, "add clicked", item.getItemID());
			}
		});
	}

	/**
	 * When logged out, the item's details are parked in the public fields and login is started
	 * with type 3, which later leads to onLikeClicked. When logged in, the animation follows the
	 * view's current checked state, then toggleLike is called with the item's like count.
	 */
	public void setLikeButtonListener(final CheckedTextView likeImage, final Item likedItem, final String analytics) {					
		likeImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View likebutton) {	
				DebugLog.logTagged(analytics, "add clicked", likedItem.getItemID());

				AppState.hashItems.put(likedItem.getItemID(), likedItem);
				Item item = new Item(likedItem, likedItem.isLikedOnUser(), 0, likedItem.getItemID());

				AppState.getInstance().listItems = new ArrayList<Item>();
				AppState.getInstance().listItems.add(item);

				if(!AppUtils2.isLoggedIn(ProfilePageActivity.this)) {
					// The like count is stored as text; a non-numeric value makes Integer.valueOf
					// throw NumberFormatException.
					int count = Integer.valueOf(item.getLikes());
					likeCount = count;
					clickedLikeView = (CheckedTextView)likebutton;
					clickedItemId = item.getItemID();
					clickedCommentCount = item.getComments();
					clickedTitle = item.getTitle();
					clickedItemType = item.getItemType();
					ServerApiManager.getInstance().startLoginActivityForType(ProfilePageActivity.this, null, 3);
				}
				else {
					if(!((CheckedTextView)likebutton).isChecked()) {
						animateLikeAdded((CheckedTextView)likebutton);
					}
					else {
						animateUnlikeLeft((CheckedTextView)likebutton);
						animateUnlikeRight((CheckedTextView)likebutton);
					}

					int count = Integer.valueOf(item.getLikes());
					String shareUrl = AppUtils2.buildShareUrl(item.getItemID(), item.getItemType());

					AppUtils2.toggleLike(count, (CheckedTextView)likebutton, item.getItemID(), true, ProfilePageActivity.this);	
				}			
			}
		});
	}

	/**
	 * Adds a temporary heart image to animationContainer, using the button's on-screen coordinates
	 * as margins. The image stays invisible until the animation starts and is removed when it
	 * ends.
	 */
	private void animateLikeAdded(final CheckedTextView v) {
        final ImageView likeImage = new ImageView(this);
        likeImage.setBackgroundResource(R.drawable.like_active);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        final int[] location = new int[2];
        v.getLocationOnScreen(location);

        final int screenHeight = getResources().getDisplayMetrics().heightPixels;
        final int vertical_offset = (int) getResources().getDimension(R.dimen.users_likes_animate_top_margin);
        final int horizontal_offset = v.getWidth()/2 - (int) getResources().getDimension(R.dimen.users_likes_animate_left_margin);

        // In grid mode the offset is a fixed 20 px. Otherwise it is half the button width minus a
        // margin dimension; for a 100 px button and a 30 px margin that gives 20 px.
        int left = AppCache.gridEnabled ? 20 : horizontal_offset;
        params.leftMargin = left + location[0];
        params.topMargin = location[1];
        likeImage.setVisibility(View.INVISIBLE);
        animationContainer.addView(likeImage, params);

        AnimationSet animation = new AnimationSet(false);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                likeImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The removal is posted to run after the end callback returns, so the view is not
                // detached while its own animation callback is still running.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        animationContainer.removeView(likeImage);
                    }
                });

            }
        });
        animation.addAnimation(AnimationUtils.loadAnimation(this, R.anim.fav));

        likeImage.setAnimation(animation);
    }

    /**
     * Places the left half of the broken-heart image 20 px left of and 170 px above the button's
     * screen position; animateUnlikeRight uses +20 px, so the two halves start side by side.
     */
    private void animateUnlikeLeft(final CheckedTextView v) {
        final ImageView likeImage = new ImageView(this);
        likeImage.setBackgroundResource(R.drawable.unlike_left);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        final int[] location = new int[2];
        v.getLocationOnScreen(location);

        final int totalHeightCorrection = (int) getResources().getDimension(R.dimen.designstream_bottom_bck_height) +
                (int) getResources().getDimension(R.dimen.users_likes_design_stream_animate_top_margin);

        int left = - 20; // relative to like image
        int top = -170;
        params.leftMargin = location[0] + left;
        params.topMargin = location[1] + top;
        likeImage.setVisibility(View.INVISIBLE);
        animationContainer.addView(likeImage, params);

        AnimationSet animation = new AnimationSet(false);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                likeImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        animationContainer.removeView(likeImage);
                    }
                });

            }
        });
        animation.addAnimation(AnimationUtils.loadAnimation(this, R.anim.comment_unlike_left));

        likeImage.setAnimation(animation);
    }

    private void animateUnlikeRight(final CheckedTextView v) {
        final ImageView likeImage = new ImageView(this);
        likeImage.setBackgroundResource(R.drawable.unlike_right);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        final int[] location = new int[2];
        v.getLocationOnScreen(location);


        final int totalHeightCorrection = (int) getResources().getDimension(R.dimen.designstream_bottom_bck_height) +
                (int) getResources().getDimension(R.dimen.users_likes_design_stream_animate_top_margin);

        int left = + 20; // relative to like image
        int top = -170;
        params.leftMargin = location[0] + left;
        params.topMargin = location[1] + top;
        likeImage.setVisibility(View.INVISIBLE);
        animationContainer.addView(likeImage, params);

        AnimationSet animation = new AnimationSet(false);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                likeImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        animationContainer.removeView(likeImage);
                    }
                });

            }
        });
        animation.addAnimation(AnimationUtils.loadAnimation(this, R.anim.comment_unlike_right));

        likeImage.setAnimation(animation);
    }

	/**
	 * Matches the analytics session started in onResume.
	 */
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Titles and page types are computed once, when the adapter is built, from isOwnProfile and
	 * the design count. New counts therefore need a new adapter through refreshPages(true).
	 */
	public class ProfilePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * These initializers run at construction and read the enclosing activity's current fields.
		 */
		private String[] titles = createTitles();
		private ArrayList<Integer> pageTypes = createPageTypes();
		private final String[] getTitles() {
			return titles;
		}

		public ProfilePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		private String[] createTitles() {
			ArrayList<String> tmpTitles = new ArrayList<String>();

			// ---- Profile ----
			if ( isOwnProfile ) {
				// The design count is formatted into the title string; for example, a count of 5
				// is passed as "5".
				tmpTitles.add(getString(R.string.my_designs, String.valueOf(userDetails.getUserProfile().getMobileDesignsCount())));
			} 
			else {
				tmpTitles.add(getString(R.string.designs, String.valueOf(userDetails.getUserProfile().getMobileDesignsCount())));
			}
			
			// ---- Details ----
			if(isOwnProfile) {
				tmpTitles.add(getString(R.string.my_profile));
			} 
			else {
				tmpTitles.add(getString(R.string.profile));
			}
			
			String[] titles = tmpTitles.toArray(new String[tmpTitles.size()]);
			return titles;
		}

		/**
		 * Position 0 maps to type 2 (designs) and position 1 to type 1 (details); getItem switches
		 * on these types.
		 */
		private ArrayList<Integer> createPageTypes() {
			ArrayList<Integer> tmpTypes = new ArrayList<Integer>();
			
			// Designs
			tmpTypes.add(2);
			
			// Profile
			tmpTypes.add(1);
			
			return tmpTypes;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getTitles()[position];
		}

		@Override
		public int getCount() {
			// The page count equals the number of titles, which createTitles sets to two.
			return getTitles().length;
		}

		/**
		 * Type 1 builds a details fragment, and for the own profile first points userDetails at
		 * the cached object again. Type 2 builds a designs fragment from the current working list.
		 * Each fragment receives its position as the "position" argument.
		 */
		@Override
		public Fragment getItem(int position) {
			int type = pageTypes.get(position);
			Fragment fragment;
			switch (type) {
			case 1:
				infoFragment = new ProfileDetailsFragment();
				if ( isOwnProfile ) {
					userDetails = AppCache.getUserDetails();
				}
				infoFragment.setup(userDetails, ProfilePageActivity.this, isOwnProfile);
				fragment = infoFragment;				
				break;
			case 2:
				fragment = new ProfileDesignsFragment();
				((ProfileDesignsFragment) fragment).setDesigns(ProfilePageActivity.this, isOwnProfile, userDetails.getUserProfile().getMobileDesignsWorkingArray());
				break;			
			
			default: // shouldn't happen
				return new Fragment();
			}
			Bundle args = new Bundle();
			args.putInt("position", position);
			fragment.setArguments(args);
			return fragment;
		}		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if(infoFragment != null) {
			infoFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Adds press feedback to the settings icon and opens a SettingsDialog on each tap.
	 */
	private void setupSettingsButton(){
		final ImageView settingsButton = (ImageView) findViewById(R.id.action_bar_setting);
		AppUtils2.addPressFeedback(settingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SettingsDialog(ProfilePageActivity.this, 100).show();
			}
		});
	}

}
