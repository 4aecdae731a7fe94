/*
 * Builds the app's requests to its backend and handles many of the replies. Most request methods
 * read an endpoint from the "urls" object of AppState's JSON config and fill placeholders such as
 * {{ID}} or {{TP}}. The signed requests get a timestamp and hash from createSignature, written
 * into the body by addAuthParams, and each task is run on AppState.executor. Tasks built with this
 * manager as listener return to setResult, which picks a branch by tag and updates AppCache,
 * AppState and shared preferences. One loading dialog is shared by all screens, and after login
 * the followed professionals and the favorites are loaded in parallel, with handlePendingAction
 * running once both have arrived.
 */
package com.evrinex.homestyler.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.evrinex.gson.ResponseCats;
import com.evrinex.homestyler.HomeActivity;
import com.evrinex.homestyler.HomeStylerApplication;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.SplashScreenActivity;
import com.evrinex.homestyler.callbacks.FollowListener;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.callbacks.TextListener;
import com.evrinex.homestyler.dialogs.LoadingDialog;
import com.evrinex.homestyler.dialogs.ResetPasswordDialog;
import com.evrinex.homestyler.network.AddCommentTask;
import com.evrinex.homestyler.network.ApiRequest;
import com.evrinex.homestyler.network.ChangeStatusTask;
import com.evrinex.homestyler.network.DuplicateDesignTask;
import com.evrinex.homestyler.network.EditDesignMetaTask;
import com.evrinex.homestyler.network.EditUserTask;
import com.evrinex.homestyler.network.FullscreenAssetLikesTask;
import com.evrinex.homestyler.network.GcmRegisterTask;
import com.evrinex.homestyler.network.LoginTask;
import com.evrinex.homestyler.network.LogoutTask;
import com.evrinex.homestyler.network.RegisterTask;
import com.evrinex.homestyler.network.PostJsonEntityTask;
import com.evrinex.homestyler.network.PostJsonTask;
import com.evrinex.homestyler.network.UnregisterDeviceRequest;
import com.evrinex.homestyler.network.UploadDesignTask;
import com.evrinex.homestyler.network.UploadImageRequest;
import com.evrinex.homestyler.sso.LoginWelcomeActivity;
import com.evrinex.homestyler.util.parsedObjects.Item;
import com.evrinex.homestyler.util.parsedObjects.ProfileCombos;
import com.evrinex.homestyler.util.parsedObjects.UserDetails;
import com.evrinex.homestyler.util.parsedObjects.UserProfile;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single shared instance is the ResultListener for every task built here with this or
 * getInstance(), so their replies all meet in setResult.
 */
public class ServerApiManager implements ResultListener {

	/**
	 * The one loading dialog for all screens; the show methods replace it and dismissLoadingDialog
	 * hides it, so a newer dialog takes over from an older one.
	 */
	public LoadingDialog loadingDialog;
	

	/**
	 * Set both by the constructor and by getInstance; the null checks before and inside the
	 * instanceLock block keep a second instance from being made.
	 */
	private static ServerApiManager instance = null;
	private static Object instanceLock = new Object();

	/**
	 * This class's own copy of the current activity, written only by startLoginActivityForType and
	 * relogin; the other code here reads AppState.currentActivity instead.
	 */
	public static Activity currentActivity = null;

	/**
	 * The "er" code of the last reply parsed by setResult; the "my favorites" branch tests it
	 * without reading a code of its own.
	 */
	public static String lastErrorCode;

	/**
	 * Taken once in the constructor; the dialog code uses it for the flagAc switch.
	 */
	private AppState appState;


	/**
	 * Private so that getInstance is the only way to create the manager.
	 */
	private ServerApiManager () {
		instance = this;
		appState = AppState.getInstance();
	}
	
	/** The login action still pending (AppState.pendingLoginAction), kept while the viewer is paused. */
	public Object getPendingState() {
		return AppState.pendingLoginAction;
	}

	/**
	 * The first check skips the lock once an instance exists; the second check, under
	 * instanceLock, stops two threads that both saw null from each building one.
	 */
	public static ServerApiManager getInstance() {
		if (instance == null)
		{
			synchronized (instanceLock) {
				if (instance == null)
				{
					instance = new ServerApiManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Asks for the profile combo lists; the reply reaches setResult, whose "profile combos" branch
	 * fills AppState.profileCombos.
	 */
	public void loadProfileCombos(Activity activity) {
		ApiRequest request = new ApiRequest(this, activity);
		String url = AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("get_profile_combos").getAsString();
		// This tag has to equal the string tested in setResult, or the reply would fall through
		// every branch unhandled.
		request.tag = "profile combos";
		request.executeOn(AppState.executor, url);
	}
	

	///////////////////////////////////////////////////////////

	// LOADING DIALOG //
	
	public void showLoadingDialog(final Activity activity, final String title, boolean cancelable)  {
		// Passes cancelableDialogOptional as false, so the dialog is built without initHelper; any
		// exception is printed and dropped.
		try {
			 	showCancelableLoadingDialog( activity,  title,  cancelable, false);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the shared dialog unless one is already on screen; appState.flagAc forces a new dialog
	 * even then and is reset after showing.
	 */
	public void showCancelableLoadingDialog(final Activity activity, final String title, boolean cancelable,final boolean cancelableDialogOptional )  {
		
		try {
			
			// This local hides the static field of the same name, so the static
			// ServerApiManager.currentActivity is not changed by this method.
			final Activity currentActivity = activity; 
			 
			AppState.currentActivity =  activity;    // callers may open the dialog before they set the current Activity

			// a new dialog is only created when none is showing, unless forced by the state flag
			if (loadingDialog == null || !loadingDialog.isShowing() || appState.flagAc)   {
				    // The older dialog object is replaced, not dismissed, so a dialog still
				    // showing when flagAc is set stays on screen until its own activity goes.
				    loadingDialog = new LoadingDialog(currentActivity);
					if (cancelableDialogOptional) {
						// Only the optional-cancel variant gets the extra helper set up on the new
						// dialog.
						loadingDialog.initHelper(currentActivity);
					}   
					if (title!=null)   {
						loadingDialog.setProgressTitle(title);
					}
					// A touch outside never cancels it; only the back key can, and only when
					// cancelable is true.
					loadingDialog.setCanceledOnTouchOutside(false);
					loadingDialog.setCancelable(cancelable);
					loadingDialog.show();				
					// Clearing the flag makes a forced rebuild happen once; later calls reuse the
					// dialog while it shows.
					appState.flagAc = false;
			}
			

		}
		catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * The message is used as the dialog title, and this variant is always cancelable.
	 */
	public void showLoadingDialogMessage(final Activity activity, final String message)  {
		showLoadingDialog( activity,  message,  true);
	}

	/**
	 * Changes the text of the current dialog only; with no dialog yet, nothing happens and nothing
	 * is stored for later.
	 */
	public void setLoadingDialogMessage ( final String message)  {
		if (loadingDialog!=null)  {
			loadingDialog.setProgressTitle(message);
		}
		
	}
	
	/**
	 * No title is set, and the dialog is cancelable with the back key.
	 */
	public void showLoadingDialogNoMessage(final Activity activity, boolean cancelableDialogOptional)  {
		showCancelableLoadingDialog(activity, null, true,cancelableDialogOptional);
	}
	
	/**
	 * Despite the name, this goes through the cancelable path with cancelable true and no
	 * initHelper.
	 */
	public void showBlockingLoadingDialog(final Activity activity)  {
		showLoadingDialogNoMessage( activity, false);
	}
	
	/**
	 * Dismisses only when the current activity is not finishing and the dialog is showing; an
	 * exception, such as one from a null current activity, is printed and the dialog left as it
	 * is.
	 */
	public void dismissLoadingDialog()  {
		try {
			if (loadingDialog != null)  {
				if (!AppState.currentActivity.isFinishing() && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
					loadingDialog.setProgressTitle("");   //make it empty forsure
				}
			}
		} catch (Exception e)   {
			e.printStackTrace();
		}

	}
	
	/**
	 * Exposes the shared dialog so callers can test for one before dismissing.
	 */
	public Dialog getLoadingDialog()   {
		return loadingDialog;
	}
	

	/**
	 * The reply goes to the caller's listener, not to this manager's setResult; the bitmap travels
	 * in the request field, and the URL argument is empty.
	 */
	public void uploadImage(Bitmap bitmap, final Activity activity, final ResultListener resultListener) {
		UploadImageRequest request = new UploadImageRequest(resultListener, activity);
		request.bitmap = bitmap;
		request.skipSigning = true;
		request.executeOn(AppState.executor, "");	
	}

	/**
	 * Profile photos take the same path as any other image upload.
	 */
	public void uploadProfilePhoto(Bitmap bitmap, final Activity activity, final ResultListener resultListener) {
		uploadImage(bitmap, activity, resultListener);
	}
	

	/**
	 * Signs up with the email, password and pro flag held in AppCache's user details, so those
	 * must be filled before the call.
	 */
	public void register (final Activity activity) {
		String[] tst = null;
		// The signature is made before the body so its hash and timestamp can go into "t" and
		// "ts".
		tst = createSignature("secret");
		 
		String url = AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("register_url").getAsString();
		JSONObject jsonObject = new JSONObject();
		// Each put below has its own try, so a failure on one key still lets the later keys be
		// written.
		addAuthParams(jsonObject, tst);
		try {
			jsonObject.put("e", AppCache.getMyUserDetails().getUserEmail());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonObject.put("p", AppCache.getMyUserDetails().getUserPassword());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonObject.put("t", tst[0]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonObject.put("pro", AppCache.getMyUserDetails().getIsPro());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// The version is sent as the number 1.3, as in most requests here;
			// buildPrivateGalleryItemRequest sends it as a string instead.
			jsonObject.put("v", 1.3);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonObject.put("locale", AppState.locale);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonObject.put("location", AppState.country);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// Sent here as the string "true"; acceptTerms sends allowEmails as a boolean.
			jsonObject.put("allowEmails", "true");
		} catch (JSONException e) {
			e.printStackTrace();
		}


		try {
			jsonObject.put("device", AuthUrls.platformName);
		} catch (JSONException e) {
			e.printStackTrace();
		}



		// The body is turned into text before the task starts, so later changes to jsonObject
		// cannot reach the request.
		final String json = jsonObject.toString();
		
		RegisterTask registerTask = new RegisterTask(this,activity);   //this is a callback to be executed when server returns
		registerTask.allowRelogin = false;                             //tells it to not relogin in case server says not signed in
		registerTask.executeOn(AppState.executor, url, json);
	}
	
	
	/**
	 * Posts the terms acceptance with the current session and the user's email choice; the reply
	 * goes to the given listener under the action "acceptTerms".
	 */
	public void acceptTerms (ResultListener resultListener, Activity activity, boolean emailAcceptance) {
		String[] tst = createSignature("secret");
		JSONObject jsonObject = new JSONObject();
		addAuthParams(jsonObject, tst);
		String url = AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("acceptterms").getAsString();
		
		try {
			jsonObject.put("s", AppState.sessionId);
			jsonObject.put("v", 1.3);
			jsonObject.put("l", AppState.language);
			jsonObject.put("allowEmails", emailAcceptance);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The fourth argument is the action name the task hands back to the listener with the
		// reply.
		new PostJsonEntityTask(resultListener, activity).executeOn(AppState.executor, url, jsonObject.toString(), "acceptTerms");
	}
	
	
	/**
	 * Writes tt[0] as "t" (the hash) and tt[1] as "ts" (the timestamp), the layout returned by
	 * createSignature; an array shorter than two throws ArrayIndexOutOfBoundsException, which
	 * these catches do not handle.
	 */
	public static void addAuthParams (JSONObject json, String[] tt) {
		try {
			json.put("t", tt[0]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			json.put("ts", tt[1]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Sends a design's new status; for example statusNum 2 goes into the body as the string "2".
	 */
	public void changeDesignStatus (String designID, int statusNum, final Activity activity) {
		String[] tst = createSignature("secret");
		String url = AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("change_design_status_url").getAsString();

		
		JSONObject jsonObject = new JSONObject();
		addAuthParams(jsonObject, tst);  
		
		try {
			jsonObject.put("v", 1.3);
		} catch (JSONException e) {
			e.printStackTrace();
		}  
		try {
			jsonObject.put("s", AppState.sessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			jsonObject.put("id", designID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			// The status is turned into text, so the body holds "status":"2", not a number.
			jsonObject.put("status", String.valueOf(statusNum));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String json = jsonObject.toString();
		
		// getInstance() here is the same object as this, so the reply also reaches this manager's
		// setResult.
		ChangeStatusTask statusTask = new ChangeStatusTask(getInstance(),activity);   //this is a callback to be executed when server returns
		statusTask.executeOn(AppState.executor, url, json);
	}
	
	//saving the new title and description after being edited
	public void changeDesignMetadata (String designID, String newTitle, String newDescription, Context context) {
		// The passed context is used only to read the config; the task itself is built on
		// AppState.getCurrentActivity().
		String[] tst = createSignature("secret");
		String url = AppState.getInstance().getJsonConfig(context).get("urls").getAsJsonObject().get("change_design_metadata_url").getAsString();

		
		JSONObject jsonObject = new JSONObject();
		addAuthParams(jsonObject, tst);  
		
		try {
			jsonObject.put("v", 1.3);
		} catch (JSONException e) {
			e.printStackTrace();
		}  
		try {
			jsonObject.put("s", AppState.sessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			jsonObject.put("id", designID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			jsonObject.put("title", newTitle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonObject.put("description", newDescription);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String json = jsonObject.toString();
		
		// If no current activity is set, the task gets a null activity, since the context argument
		// is not passed on.
		EditDesignMetaTask metaTask = new EditDesignMetaTask(getInstance(),AppState.getCurrentActivity());   //this is a callback to be executed when server returns
		metaTask.executeOn(AppState.executor, url, json);
	}
	

	/**
	 * Asks the server to copy a design; the reply goes to the caller's listener, not to setResult.
	 */
	public void duplicateDesign(ResultListener resultListener, String designID, Activity activity) {
		String[] tst = createSignature("secret");
		String url = AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("duplicate_design_url").getAsString();

		 
		JSONObject jsonObject = new JSONObject();
		addAuthParams(jsonObject, tst);  
		
		try {
			jsonObject.put("v", 1.3);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		addAuthParams(jsonObject, tst);  
		   
		try {
			jsonObject.put("s", AppState.sessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		try {
			jsonObject.put("id", designID);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String json = jsonObject.toString();
		
		// The caller's listener gets the reply, so the new copy is handled by that caller.
		DuplicateDesignTask duplicateTask = new DuplicateDesignTask(resultListener, activity);   //this is a callback to be executed when server returns
		duplicateTask.executeOn(AppState.executor, url, json);
	}

	/**
	 * Requests a password reset mail; no session is sent, since the user cannot be logged in to
	 * use this.
	 */
	public void forgotPassword (final Activity activity, String emailAddress, String title) {
		String[] tst = createSignature("secret");
		String url = AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("forgot_pass_url").getAsString();

		 
		JSONObject jsonObject = new JSONObject();
		addAuthParams(jsonObject, tst);  
		
		try {
			jsonObject.put("v", 1.3);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		try {
			jsonObject.put("e", emailAddress);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String json = jsonObject.toString();
		// The task is built with this manager as listener and with the login callback as text
		// listener, so codes "21" and "161" open the reset dialog again.
		PostJsonTask resetTask = new PostJsonTask(this, activity);
		// notifyUser false keeps the task from showing its own error popup, which leaves the
		// feedback to the login callback; allowRelogin false stops a retry by login.
		resetTask.notifyUser = false;
		resetTask.allowRelogin = false;
		resetTask.setListener(createLoginResultCallback());
		resetTask.executeOn(AppState.executor, url, json);
	}
	
	
	/**
	 * Starts an email login and returns the running task so the caller can keep track of it.
	 */
	public LoginTask login (final Activity activity, String email, String password, String loginString, boolean forcehash) {

		// The blocking dialog is posted to the UI thread, since this method may be called off it
		// and dialogs must be shown on it.
		activity.runOnUiThread (new Runnable() {
			@Override
			public void run() {
				ServerApiManager.getInstance().showBlockingLoadingDialog(activity);
			}  
		});
		
		
		// With forcehash the password is sent as its MD5 hex digest; otherwise as given, which is
		// how register and relogin call it.
		if (forcehash) {
			password = AppUtils2.digestHex("MD5", password);
		}
		
		String[] tst = createSignature("secret");
		String url = AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("login_url").getAsString();
		JSONObject jsonObject = new JSONObject();
		addAuthParams(jsonObject, tst);      //TS + SHA
		try {
			jsonObject.put("v", 1.3);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			// The constant "m":"s" is sent with every email login from this method.
			jsonObject.put("m", "s");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			jsonObject.put("e", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonObject.put("p", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonObject.put("locale", AppState.locale);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonObject.put("location", AppState.country);
		} catch (JSONException e) {
			e.printStackTrace();
		}


		try {
			jsonObject.put("device", AuthUrls.platformName);
		} catch (JSONException e) {
			e.printStackTrace();
		}



		final String json = jsonObject.toString();
		
		// allowRelogin false keeps a failed login from starting another login, and the callback
		// below handles the codes.
		LoginTask loginTask = new LoginTask(getInstance(),activity);
		loginTask.allowRelogin = false;
		loginTask.setListener(createLoginResultCallback());
		loginTask.executeOn(AppState.executor, url, json);
		return loginTask;
	}
	
	/**
	 * Returns the listener that turns failed login or reset codes into UI feedback; it is shared
	 * by login and forgotPassword.
	 */
	public TextListener createLoginResultCallback () {
		return new TextListener() {
			@Override
			public void onTextSubmitted(final String result) {
				// Code "16" dismisses the dialog and shows the login-failed toast; if the pending
				// action is 6, the user is first logged out locally.
				if ("16".equals(result)) {
					ServerApiManager.getInstance().dismissLoadingDialog();
					if (AppState.pendingLoginAction == 6) {
						try {
						String cachedEmail = AppCache.getMyUserDetails().getUserEmail();
						    // logout may clear the cached user details, so the email is read
						    // before it and written back after.
						    AppUtils2.logout(AppState.currentActivity);
						    AppCache.getMyUserDetails().setUserEmail(cachedEmail);    //keep the email so it can be restored in the UI
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}		
					AppState.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AppUtils.showToast(AppState.currentActivity
												.getString(R.string.login_failed), AppState.currentActivity, null, false);
									}
								});
	
				} else if ("21".equals(result)) {
					// Codes "21" and "161" both reopen ResetPasswordDialog on the UI thread and
					// differ only in the toast text.
					AppState.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										ServerApiManager.this.dismissLoadingDialog();
										ResetPasswordDialog dialog = new ResetPasswordDialog(AppState.currentActivity, null);
										dialog.show();
										AppUtils.showToastResource(R.string.forgot_password_user_not_found,AppState.currentActivity, false);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
				}
				else if ("161".equals(result)) {
					AppState.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										ServerApiManager.this.dismissLoadingDialog();
										ResetPasswordDialog dialog = new ResetPasswordDialog(AppState.currentActivity, null);
										dialog.show();
										AppUtils.showToastResource(R.string.forgot_password_user_signed_without_email,AppState.currentActivity, false);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
				}
				else {
					// Any other code only closes the dialog and logs; the user sees no message.
					ServerApiManager.this.dismissLoadingDialog();
					Logger.error("getSigninRelatedOnErrorListener", "error_processing_request");
				}
			}
		};
	}




	/**
	 * Registers the push token with the server, or marks it as pending when the config has not
	 * loaded yet.
	 */
	public void registerDevice(final Activity activity, String gcmToken)
	{
		// registerDeviceLock keeps two calls from both reading a null uuid and both creating and
		// storing a new one.
		synchronized (AppState.getInstance().registerDeviceLock)
		{
			// Without the config there is no "registerDevice" URL, so only the pending flag is set
			// and the caller must call again once the config has arrived.
			if (AppState.configJson == null)   // config has not arrived yet
			{
				AppState.getInstance().gcmIdPendingSend = true;
			}
			else
			{
				AppState.getInstance().gcmIdPendingSend = false;
				String[] tst = createSignature("secret");
				
				// A device id is made once and kept in the default preferences under "uuidSerial";
				// later calls reuse it, and a null result from createDeviceId is sent without
				// being stored.
				SharedPreferences settings = AppUtils2.getDefaultPreferences();
				String udid = AppUtils2.getDefaultPreferences().getString("uuidSerial",
						null);
				if (udid == null)  {
					SharedPreferences.Editor edit = settings.edit();
					udid=AppUtils2.createDeviceId();	
					if (udid!=null)  {  
						edit.putString("uuidSerial",udid);
						edit.commit();
					}
	
				   
				}
			
				
				
				String url =  AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("registerDevice").getAsString(); 
		
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("v", 1.3);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			    if (AppUtils2.isLoggedIn(activity)) {    // the session is only sent when logged in
					addAuthParams(jsonObject, tst);  
					try {
						jsonObject.put("s", AppState.sessionId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				try {
					jsonObject.put("deviceid", gcmToken);
					jsonObject.put("deviceType", "android");
					jsonObject.put("l", AppState.language);
					jsonObject.put("duId", udid); 
		

				} catch (JSONException e) {
					e.printStackTrace();
				}
	
				
				final String json = jsonObject.toString();
			
			
				GcmRegisterTask registerTask = new GcmRegisterTask(getInstance(),activity);
				registerTask.notifyUser = false;   //won't notify with pop up on error
			
				// When the reply comes, handlePendingAction runs under favoritesLock, the same
				// lock the favorites code holds when it calls it.
				registerTask.setListener(new TextListener() {
										@Override
										public void onTextSubmitted(String jsonResponse) {
											synchronized (AppState.getInstance().favoritesLock)		{				
												AppUtils2.handlePendingAction();
											}
										}
								}
		
				);
				registerTask.executeOn(AppState.executor, url, json);
				
			    
			}
		}
	}

	
	/**
	 * Unlike registerDevice, this always adds the signature and session, whether or not the user
	 * is logged in.
	 */
	public void unregisterDevice(final Activity activity, String gcmToken)
	{
		String[] tst = createSignature("secret");
		String url =  AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("unregisterDevice").getAsString(); 
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("v", 1.3);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		addAuthParams(jsonObject, tst);  
		try {
			jsonObject.put("s", AppState.sessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonObject.put("deviceid", gcmToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonObject.put("l", AppState.language);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		final String json = jsonObject.toString();
		new UnregisterDeviceRequest(getInstance(),activity).executeOn(AppState.executor, url, json); 
	}
		
	
		/**
		 * Loads the main screen image with {{TP}} set to 3; notifyUser false means a failure gives
		 * no popup.
		 */
		public static void loadAppMainImage(ResultListener rl , Activity activity , String TAG , TextListener taskListener)
		{
			ApiRequest request;

			String url =  AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("get_app_main_image").getAsString(); ;

			// For example a template ending in "tp={{TP}}" becomes "tp=3".
			url = url.replace("{{TP}}", String.valueOf(3));

			request = new ApiRequest( rl , activity   );

			request.tag= TAG;
			request.notifyUser=false;
			request.setListener(taskListener);
			 

			request.executeOn(AppState.executor, url);
		}
		

		
		/**
		 * Asks the server about this build; {{TP}} becomes "2" and {{V}} the version code from the
		 * application object.
		 */
		public static void checkVersion(ResultListener rl , Activity activity , TextListener taskListener) {
			ApiRequest request;
														
			String url =  AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("version_check").getAsString(); ;
			url = url.replace("{{TP}}", "2");
			// The activity's application must be HomeStylerApplication, or this cast throws
			// ClassCastException.
			String versionCode =((HomeStylerApplication) (activity.getApplication())).getVersionCode();
			url = url.replace("{{V}}", versionCode);
			request = new ApiRequest( rl , activity   );
			request.notifyUser = false;
			request.tag= "version check";
			request.setListener(taskListener);
			request.executeOn(AppState.executor,    url);
						
		}

	
		/**
		 * Loads the professionals the user follows, with paging and language filled into the URL,
		 * e.g. userID "42", offset "0", limit "50" and the current language.
		 */
		public static void loadFavoritePros( final Activity activity , ResultListener rl , String TAG , String userID , String offset , String limit, String language)   {
			ApiRequest request;
												
					String url =  AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("get_favorite_pros").getAsString(); ;
					url = url.replace("{{ID}}", userID);
					url = url.replace("{{OFFSET}}", offset); 
					url = url.replace("{{LIMIT}}", limit); 
					url = url.replace("{{LANGUAGE}}", language); 
		
					request = new ApiRequest( rl , activity );
					request.tag= TAG;

					// This listener is one half of the favorites meeting: followedProsLoaded is
					// set here and favoritesLoaded by the favorites reply.
					request.setListener(new TextListener() 
									{
										@Override
										public void onTextSubmitted(String jsonResponse) {			
											// On the splash screen the favorites request is
											// started from here, so both lists are loaded before
											// handlePendingAction is reached.
											if (AppState.currentActivity instanceof SplashScreenActivity  )
											
											{
												AppState.getInstance().followedProsLoaded = true;
												fetchUserFavorites("my favorites");	
											}  else 
											{												
												// Whichever half arrives second sees the other flag
												// true, clears both and runs handlePendingAction
												// once; the lock keeps the two replies from both
												// missing each other.
												synchronized (AppState.getInstance().favoritesLock)
												{
													AppState.getInstance().followedProsLoaded = true;
													if 	(AppState.getInstance().favoritesLoaded == true)
													{  
														AppState.getInstance().favoritesLoaded = false;
														AppState.getInstance().followedProsLoaded = false;
														AppUtils2.handlePendingAction();
													} 			
												}
												
											}	
										}
									});

					request.executeOn(AppState.executor,    url);
		}

		/**
		 * A null userID would make String.replace throw NullPointerException, so callers must pass
		 * an id.
		 */
		public static String getPublicProfileUrl(String userID)
		{

			String urlPublicProfile =  AppState.getInstance().getJsonConfig(HomeStylerApplication.getContext()).get("urls").getAsJsonObject().get("get_public_profile").getAsString(); ;
			urlPublicProfile = urlPublicProfile.replace("{{ID}}", userID); 
			return urlPublicProfile;
		}
	
		/**
		 * Fills {{SESSION_KEY}} from AppState.sessionId, which must be non-null, for the same
		 * reason.
		 */
		public static String getMyProfileUrl()
		{

			String urlMyProfile =  AppState.getInstance().getJsonConfig(HomeStylerApplication.getContext()).get("urls").getAsJsonObject().get("get_my_profile").getAsString(); ;
			urlMyProfile = urlMyProfile.replace("{{SESSION_KEY}}", AppState.sessionId); 
			return urlMyProfile;
		}

		/**
		 * Same URL as getPublicProfileUrl.
		 */
		public static String getProfileUrl(String userID) {
			return getPublicProfileUrl(userID);
		}

		/**
		 * Same URL as getMyProfileUrl.
		 */
		public static String getOwnProfileUrl() {
			return getMyProfileUrl();
		}
		
		/**
		 * Fills {{ID}} into the "get_following" template.
		 */
		public static String getFollowingUrl(String userID)
		{

			String urlMyProfile =  AppState.getInstance().getJsonConfig(HomeStylerApplication.getContext()).get("urls").getAsJsonObject().get("get_following").getAsString(); ;
			urlMyProfile = urlMyProfile.replace("{{ID}}", userID); 
			return urlMyProfile;
		}			
						
		/**
		 * Returned unchanged from the config; no placeholders are filled.
		 */
		public static String getProfessionalUrl()
		{
			return AppState.getInstance().getJsonConfig(HomeStylerApplication.getContext()).get("urls").getAsJsonObject().get("get_professional_url").getAsString();
		}

		/**
		 * Returned unchanged; followProfessional is given the URL by its caller.
		 */
		public static String getFollowUrl()
		{
			return AppState.getInstance().getJsonConfig(HomeStylerApplication.getContext()).get("urls").getAsJsonObject().get("follow_url").getAsString();
		}

		// the body of a professional's page request: the user id and the language of its texts
		public String buildProfessionalRequest(String userID)
		{
			// No signature or session is added here; the body is only the user id and language.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("uid", userID);
				jsonObject.put("l", AppState.language);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject.toString();
		}

		// follows or unfollows a professional for the session; the reply is handled under "follow",
		// then the screen is told
		public void followProfessional(String url, int version, String userID, String secret, boolean follow,
				String session, final FollowListener followListener, TextListener errorListener)
		{
			// The signature is made from the caller's secret, not the fixed string the other
			// requests pass.
			JSONObject jsonObject = new JSONObject();
			addAuthParams(jsonObject, createSignature(secret));
			try {
				jsonObject.put("v", version);
				jsonObject.put("s", session);
				jsonObject.put("uid", userID);
				jsonObject.put("follow", follow);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// This wrapper sends the reply through this manager's setResult, so the "follow"
			// branch stores lastErrorCode before the listener refreshes the screen.
			PostJsonEntityTask followTask = new PostJsonEntityTask(new ResultListener() {
				@Override
				public void setResult(Object result, String action) {
					ServerApiManager.this.setResult(result, action);
					// Runs after setResult even when the result was null and the no-connection
					// message was shown.
					followListener.refreshFollowState();
				}
			}, AppState.currentActivity);
			// The error listener gets the text of a failed request; where the task calls it is
			// decided by PostJsonEntityTask.
			followTask.setListener(errorListener);
			followTask.executeOn(AppState.executor, url, jsonObject.toString(), "follow");
		}

		/**
		 * Fills both {{ID}} and {{TP}}; fetchUserFavorites passes "4" as the type.
		 */
		public static String getFavoritesUrl(String userID, String tp)
		{

			String urlMyProfile =  AppState.getInstance().getJsonConfig(HomeStylerApplication.getContext()).get("urls").getAsJsonObject().get("get_favorites").getAsString(); ;
			urlMyProfile = urlMyProfile.replace("{{ID}}", userID);
			urlMyProfile = urlMyProfile.replace("{{TP}}",tp);
			return urlMyProfile;
		}		
		
 
		/**
		 * Loads the user's liked items; the TAG chooses the setResult branch, "my favorites" being
		 * the one that parses them.
		 */
		public static void fetchUserFavorites (String TAG)
		  {
			    ApiRequest request;

			  		// Uses the cached user id, so the user details must be filled before this
			  		// call.
			  		String url = getFavoritesUrl(AppCache.getMyUserDetails().getUserId(), "4");
					request = new ApiRequest(getInstance(), AppState.currentActivity );
					request.tag= TAG;

					request.setListener(new TextListener() 
							{
								@Override
								public void onTextSubmitted(String jsonResponse) {
									// The listener empties the three liked lists before marking
									// the favorites half of the meeting as done.
									AppCache.getMyUserDetails().getUserProfile().setMyLikedArticlsArray(new ArrayList<Item>());
									AppCache.getMyUserDetails().getUserProfile().setMyLikedDesignsArray(new ArrayList<Item>());
									AppCache.getMyUserDetails().getUserProfile().setMyLikedItemsIDs(new ArrayList<String>());
									// flagJ2 is set before the lock is taken, so it is true before
									// handlePendingAction can run.
									AppState.getInstance().flagJ2 = true;
									// Same meeting as in loadFavoritePros: the second of the two
									// replies runs handlePendingAction and clears both flags.
									synchronized (AppState.getInstance().favoritesLock)
									{  
										AppState.getInstance().favoritesLoaded = true;
										if 	(AppState.getInstance().followedProsLoaded == true)
										{  
											AppState.getInstance().favoritesLoaded = false;
											AppState.getInstance().followedProsLoaded = false;
											AppUtils2.handlePendingAction();
										} 			
									}
								}
							});
					request.executeOn(AppState.executor,    url);
		  }
		 
		
		/**
		 * Builds a signed request but does not send it; the result holds the URL at index 0 and
		 * the JSON body at index 1.
		 */
		public ArrayList<String> buildPrivateGalleryItemRequest(String itemnId, String galleryItemType) {
			ArrayList<String> res = new ArrayList<String>();
			String[] tst = createSignature("secret");
			String url =  AppState.getInstance().getJsonConfig(HomeStylerApplication.getContext()).get("urls").getAsJsonObject().get("getPrivateGalleryItem").getAsString(); 
			JSONObject jsonObject = new JSONObject();
			addAuthParams(jsonObject, tst);
			try {
				// Here the version and "dt" go in as strings ("1.3", "2"), not as numbers.
				jsonObject.put("v", String.valueOf(1.3));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonObject.put("s", AppState.sessionId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonObject.put("itm", itemnId);  
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonObject.put("tp", galleryItemType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonObject.put("l",AppState.language);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonObject.put("dt", String.valueOf(2));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			final String json = jsonObject.toString();
			// The caller reads the list by position, so the order url then body must be kept.
			res.add(url);
			res.add(json);
			return res;
		}
	

		/**
		 * Fetches one page of likes for an item; for example offset 20 with limit 10 asks for the
		 * next ten after the first twenty.
		 */
		public void fetchAssetLikes (ResultListener resultListener, Activity activity, int offset  ,int limit , String itemId, String galleryItemType) {
			String[] tst = createSignature("secret");
			String url =  AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("get_asset_likes").getAsString(); 
			JSONObject jsonObject = new JSONObject(); 
			addAuthParams(jsonObject, tst);
		   	try {
				jsonObject.put("s", AppState.sessionId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonObject.put("limit", limit );
			} catch (JSONException e) {
				e.printStackTrace();
			}		
			try {
				jsonObject.put("offset", offset );
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonObject.put("id", itemId );  
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonObject.put("type", galleryItemType);
			} catch (JSONException e) {
				e.printStackTrace();
			}	
			try {
				jsonObject.put("l",AppState.language);
			} catch (JSONException e) {
				e.printStackTrace();
			}	
			try {
				// This request sends version "1.0.0" as a string, not the 1.3 used by the others.
				jsonObject.put("v","1.0.0");  
			} catch (JSONException e) {
				e.printStackTrace();
			}
			final String json = jsonObject.toString();
			FullscreenAssetLikesTask fullscreenAssetLikesTask = new FullscreenAssetLikesTask(resultListener,activity);   //this is a callback to be executed when server returns 
			fullscreenAssetLikesTask.executeOn(AppState.executor, url, json);		
			
			
		}
		
		/**
		 * Builds the URL of one gallery item, filling {{TP}} and {{ITM}} and adding version,
		 * language and "dt".
		 */
		public String getGalleryItemUrl (String galleryItemType,  String galleryItemID ) {

			
			String url =  AppState.getInstance().getJsonConfig(HomeStylerApplication.getContext()).get("urls").getAsJsonObject().get("getGalleryItem").getAsString();
			url = url.replace("{{TP}}",galleryItemType);  
			url = url.replace("{{ITM}}",galleryItemID );   
			// For example with language "en" the suffix is "&v=1.3&l=en&dt=2"; it starts with "&",
			// so the configured template must already have a query part.
			url = url + "&v="+ String.valueOf(1.3)+ "&l="+AppState.language+ "&dt="+2;
			
			return url;
		}
		
	   /**
	    * The body comes from the user details' own toJson; the reply reaches setResult's "edit
	    * user" branch.
	    */
	   public void editUser  (UserDetails useratribs , boolean isUpdatePass ,String newpassword, Activity activity) {    //used both for editing of regular atributes and changing password
			String url =  AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("edit_user_url").getAsString();
			String json = useratribs.toJson(isUpdatePass,newpassword).toString();
			AppState.pendingPassword = newpassword;   // stored as the password once the server accepts the edit
			EditUserTask editUserTask = new EditUserTask(getInstance(),activity);
			editUserTask.executeOn(AppState.executor, url, json);
		}
	   
	    /**
	     * Sends the logout for the given session and clears the local login at once, without
	     * waiting for the reply.
	     */
	    public void logout (int currimage, String string, String session, Activity verrsion) {

			String[] tst = createSignature("secret");
			String url =  AppState.getInstance().getJsonConfig(verrsion).get("urls").getAsJsonObject().get("logout_url").getAsString(); 
			JSONObject jsonObject = new JSONObject();
			addAuthParams(jsonObject, tst);
			try {
				jsonObject.put("v", 1.3);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				// The session comes from the argument and is written into the body before
				// AppUtils2.logout runs, so the request carries it whatever that call resets.
				jsonObject.put("s", session);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			final String json = jsonObject.toString();
			// The local logout comes first, so the user is logged out on the device even if the
			// request later fails.
			AppUtils2.logout(verrsion);
			LogoutTask logoutTask = new LogoutTask(getInstance(),verrsion);   //this is a callback to be executed when server returns 
			logoutTask.executeOn(AppState.executor, url, json);
		}
	    
	    /**
	     * Posts a comment or reply: "pid" is the parent comment, "tp" the action type and "rid"
	     * the recipient user.
	     */
	    public void addComment (ResultListener resultListener, Activity activity , String sessionID, String itemID, String comment, String commentParentID, int actionID, String recepientUSerID)  {
	    	
	    	ArrayList<String> requestUrlAndData = new ArrayList<String>();
			String[] tst = createSignature("secret");  
			String url =  AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("addComment").getAsString(); 
			JSONObject jsonObject = new JSONObject();
			addAuthParams(jsonObject, tst);
			try {
				jsonObject.put("v", 1.3);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonObject.put("s", sessionID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonObject.put("itm", itemID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonObject.put("txt", comment);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonObject.put("pid", commentParentID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonObject.put("tp",actionID);  
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonObject.put("rid",recepientUSerID);  
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			final String json = jsonObject.toString();
			// The URL and body are kept in a list in the same order as
			// buildPrivateGalleryItemRequest, then read back by index.
			requestUrlAndData.add(url);
			requestUrlAndData.add(json);
			
			
			AddCommentTask addTask = new AddCommentTask(resultListener, activity);   //this is a callback to be executed when server returns 
			addTask.executeOn(AppState.executor,requestUrlAndData.get(0),requestUrlAndData.get(1));
		}

	    /**
	     * Same as addComment.
	     */
	    public void postComment (ResultListener resultListener, Activity activity , String sessionID, String itemID, String comment, String commentParentID, int actionID, String recepientUSerID)  {
	    	addComment(resultListener, activity, sessionID, itemID, comment, commentParentID, actionID, recepientUSerID);
	    }
	
		// signature: timestamp plus the login string (or the session when logged in), hashed four times with SHA-256
		public static String[] createSignature(String loginString) {
	
			// For example if the timestamp is 1234 and no user is logged in, the text is "1234"
			// plus loginString; result[0] is the four times hashed hex and result[1] is "1234".
			StringBuilder text = new StringBuilder();
			long roundedMinutesFromEpochUnixTime = 0;
			try {
				// If the timestamp cannot be made, the ParseException is printed and 0 is used, so
				// the signature is built from "0".
				roundedMinutesFromEpochUnixTime = AppUtils2
						.getQuarterHourTimestamp();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			String result[] = new String[2];
			text.append("" + roundedMinutesFromEpochUnixTime);
			Context context = HomeStylerApplication.getContext();
			// A logged-in user signs with the session id, so loginString only matters when logged
			// out.
			if (!AppUtils2.isLoggedIn(context)) {
				text.append(loginString);
			
			} else {
				text.append(AppState.sessionId);
			}
			// Each round hashes the hex text of the round before, not raw bytes.
			String tc = AppUtils2.digestHex("SHA-256", text.toString());
			tc = AppUtils2.digestHex("SHA-256", tc);
			tc = AppUtils2.digestHex("SHA-256", tc);
			tc = AppUtils2.digestHex("SHA-256", tc);
	
			// The order hash then timestamp matches what addAuthParams writes as "t" and "ts".
			result[0] = tc;
			result[1] = roundedMinutesFromEpochUnixTime + "";
			return result;
		}
	
		/**
		 * The bitmap travels in the task's tag, not among the text arguments; the reply goes to
		 * the caller's listener.
		 */
		public void saveDesign (final Activity activity, ResultListener resultListener, String name, String description, String styleID, String categoryID, String publish, String productID, String source, String original_design_uid, Bitmap gallerybitMap,String products, String tags, String title  ) {
			String url = AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("save_design_url").getAsString();
			UploadDesignTask saveTask = new UploadDesignTask(resultListener, activity);   //this is a callback to be executed when server returns 
			saveTask.skipSigning = true;
			// The gallery bitmap is kept in the task's tag field, the only way it reaches
			// UploadDesignTask here.
			saveTask.tag = gallerybitMap;
			
			saveTask.executeOn(AppState.executor, url, name,description,styleID,publish,productID,source,original_design_uid,products,tags,title); 	
			
		}

		// the arguments in UploadDesignTask's order: url, n, json, sid, d, rt, image file, status, o, quality, pSpots; the mask travels in tag
		public void uploadDesign (final Activity activity, ResultListener resultListener, String title, String sceneJson, String savedId, String loginString, String description, String roomType, String imageFile, String status, Bitmap mask, String originalId, String quality, String hotspots) {
			String url = AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("save_design_url").getAsString();
			UploadDesignTask saveTask = new UploadDesignTask(resultListener, activity);   //this is a callback to be executed when server returns 
			saveTask.skipSigning = true;
			// As in saveDesign, the image travels in tag and skipSigning is set.
			saveTask.tag = mask;
			saveTask.executeOn(AppState.executor, url, title, sceneJson, savedId, description, roomType, imageFile, status, originalId, quality, hotspots);
		}

	/**
	 * -1 means no action is waiting after login.
	 */
	public void startLoginActivity(Activity actiivity, ActionBar actionBar) {
		startLoginActivityForType(actiivity, actionBar, -1);
	}
	
	
	/**
	 * Opens the login screen and records the action to resume once login succeeds.
	 */
	public void startLoginActivityForType(Activity actiivity, ActionBar actionBar , int typeOfAction) {
		try {

			// Stored before the screen starts, so handlePendingAction and saveUserDetails can read
			// it once login succeeds.
			AppState.pendingLoginAction = typeOfAction; 
			
			AppState.currentActivity = actiivity;
			// Keeps this class's static copy in step with AppState's.
			currentActivity = AppState.currentActivity;

			Intent intent = new Intent(AppState.currentActivity, LoginWelcomeActivity.class);
			
			// Action 2 marks a login from the home page; the extra uses the same constant as both
			// key and value.
			if (typeOfAction == 2)  {  
				intent.putExtra(AuthUrls.actionLoginFromHomePage, AuthUrls.actionLoginFromHomePage);
			}

			AppState.currentActivity.startActivity(intent);
			
			 
		} catch (Exception e) {				
			e.printStackTrace();
		}
	}
	

	/**
	 * Handles the replies of tasks that report to this manager, picking a branch by TAG; a tag not
	 * listed here is ignored.
	 */
	@Override
	public void setResult(Object e, String TAG) {

		// A null result means no reply came, so only the no-connection message is shown.
		if (e == null) {
			try {
											     	AppUtils.showNoConnection(AppState.getCurrentActivity());
											     }catch (Exception ex){
											    	 ex.printStackTrace();
											  }
			}
		else
		{
			// Like replies need nothing here, and the empty branch keeps them from reaching the
			// later checks.
			if (TAG.equals("like"))  // nothing to do for likes
			{

			} else if (TAG.equals("follow") ) {
				// Parses the reply and stores its "er" code; a reply that is not JSON ends in
				// printError.
				String result = (String) e;
				JSONObject ret;
				try {
					ret = new JSONObject(result);
					Iterator<String> it = ret.keys();

					// Values whose text starts with "{" are parsed again into objects:
					// {"er":"-1","d":"{\"a\":1}"} ends with "d" as an object.
					while (it.hasNext()) {
						String k = it.next();
						String v = ret.get(k).toString();
						if (v.startsWith("{")) {
						    JSONObject obj = new JSONObject(v.toString());
		                    ret.put(k, obj);
						}
					}
					// getString throws if "er" is missing, so lastErrorCode keeps its older value
					// in that case.
					lastErrorCode = ret.getString("er"); 
				} catch (Exception err) {
					AppUtils.printError(AppState.currentActivity, err);
				}
	
			} else if (TAG.equals("edit user") ) {
				// Parses the same way as "follow", then saves the pending password once the edit
				// is accepted.
				String result = (String) e;
				JSONObject ret;
				try {
					ret = new JSONObject(result);
					Iterator<String> it = ret.keys();

					while (it.hasNext()) {
						String k = it.next();
						String v = ret.get(k).toString();
						if (v.startsWith("{")) {
							JSONObject obj = new JSONObject(v.toString());
							ret.put(k, obj);
						}
					}
					lastErrorCode = ret.getString("er"); 
					// Only code "-1" with a non-empty pending password saves it, both in the cache
					// and in preferences under "password".
					if (lastErrorCode.equals("-1") && !TextUtils.isEmpty(AppState.pendingPassword)) {  //only update when saved ok
					   AppCache.getMyUserDetails().setUserPassword(AppState.pendingPassword);
					   SharedPreferences.Editor editor = AppUtils2.getPreferences(AppState.currentActivity).edit();
					   editor.putString("password", AppState.pendingPassword); 
					   editor.commit();
					}	
					
				} catch (Exception err) {
					AppUtils.printError(AppState.currentActivity, err);
				}
				// The toast and dismiss run after the parse whatever code came back.
				AppUtils.showToastResource(R.string.user_edited_toast, AppState.currentActivity, true);
				dismissLoadingDialog();
			} else if (TAG.equals("logout") ) {
				// Logout was already done locally before the request, so the reply only brings the
				// toast.
				AppUtils.showToast(
						AppState.currentActivity
								.getString(R.string.sign_out_successful),
						AppState.currentActivity, null, true);
			} else if (TAG.equals("change status") ) {
				// Stores the "er" of a status change; no screen is updated here.
				String result = (String) e;
				JSONObject ret;
				try {
					ret = new JSONObject(result);
					Iterator<String> it = ret.keys();

					while (it.hasNext()) {
						String k = it.next();
						String v = ret.get(k).toString();
						if (v.startsWith("{")) {
						    JSONObject obj = new JSONObject(v.toString());
		                    ret.put(k, obj);
						}
					}
					lastErrorCode = ret.getString("er"); 
				} catch (Exception err) {
					AppUtils.printError(AppState.currentActivity, err);
				}
	
			} else if (TAG.equals("edit design meta") ) {
				// Stores the "er" of a title or description edit, parsed as in "follow".
				String result = (String) e;
				JSONObject ret;
				try {
					ret = new JSONObject(result);
					Iterator<String> it = ret.keys();

					while (it.hasNext()) {
						String k = it.next();
						String v = ret.get(k).toString();
						if (v.startsWith("{")) {
						    JSONObject obj = new JSONObject(v.toString());
		                    ret.put(k, obj);
						}
					}
					lastErrorCode = ret.getString("er"); 
				} catch (Exception err) {
					AppUtils.printError(AppState.currentActivity, err);
				}
	
			} else if (TAG.equals("reset password") ) {
				// Shows the success toast on "-1"; isSuccessCode may show its own messages for
				// "16" or "21".
				String result = (String) e;
				JSONObject ret;
				try {
					ret = new JSONObject(result);
					Iterator<String> it = ret.keys();

					while (it.hasNext()) {
						String k = it.next();
						String v = ret.get(k).toString();
						if (v.startsWith("{")) {
						    JSONObject obj = new JSONObject(v.toString());
		                    ret.put(k, obj);
						}
					}
					lastErrorCode = ret.getString("er"); 
					// isSuccessCode is true only for "-1"; other codes may still show toasts
					// through it.
					if (isSuccessCode(lastErrorCode)) {
						AppUtils.showToastResource(R.string.forgot_password_successful, AppState.currentActivity, true);
					}
				} catch (Exception err) {
					AppUtils.printError(AppState.currentActivity, err);
				}
				dismissLoadingDialog();

			} else if (TAG.equals("facebook login") ) {
				// The social branches do nothing unless a session id has already been set.
				if (AppState.sessionId != null) {

					DebugLog.logText("sign up facebook success");
					AppCache.getMyUserDetails().setIsFacebookUser(true);
					
					SharedPreferences.Editor editor = AppUtils2.getPreferences(AppState.currentActivity).edit();
					editor.putBoolean("is_facebook_user", true);
					editor.commit();

					// The social flag is set and saved before parsing, so it stays set even if
					// parsing then fails and the user is logged out.
					String fbresult = (String) e;
					try {
						JSONObject fbjson = new JSONObject(fbresult);
						AppCache.getMyUserDetails().setIsFacebookUser(true);
						saveUserDetails(fbjson);
						
						// Only on the splash screen are the followed professionals requested here;
						// saveUserDetails makes the same request for a user type that is not a
						// jumper key.
						if (AppState.currentActivity instanceof SplashScreenActivity    )
						{
							loadFavoritePros(AppState.currentActivity, this, "myProfessionals", AppCache.getMyUserDetails().getUserId(), "0", "50", AppState.language); 	
						} 	
					} catch (Exception err) {
						err.printStackTrace();
						// A reply that cannot be read or saved ends in a local logout, not a
						// half-filled login.
						AppUtils2.logout(AppState.currentActivity);
					}
				}
			} else if (TAG.equals("google login") ) {
				// Same steps as the Facebook branch, with the Google flag and preference.
				if (AppState.sessionId != null) {

					DebugLog.logText("sign up google success");
					AppCache.getMyUserDetails().setIsGooglePlusUser(true);
					
					SharedPreferences.Editor editor = AppUtils2.getPreferences(AppState.currentActivity).edit();
					editor.putBoolean("is_google_user", true);
					editor.commit();

					String fbresult = (String) e;
					try {
						JSONObject fbjson = new JSONObject(fbresult);
						AppCache.getMyUserDetails().setIsGooglePlusUser(true);
						saveUserDetails(fbjson) ;
						if (AppState.currentActivity instanceof SplashScreenActivity   )
						{
							loadFavoritePros(AppState.currentActivity, this, "myProfessionals", AppCache.getMyUserDetails().getUserId(), "0", "50", AppState.language); 	
						} 	
					
					}	catch (Exception err) {
						err.printStackTrace();
						AppUtils2.logout(AppState.currentActivity);
					}
				}
			} else if (TAG.equals("login") ) {
				// An email login reply: on "-1" the session is taken from "s" and the user details
				// saved.
				String result = (String) e;
				JSONObject ret;
				try {
					ret = new JSONObject(result);
					lastErrorCode = ret.getString("er");
					if (getInstance().isSuccessCode(lastErrorCode)) {
						DebugLog.logText("sign in email success");
						// The session is set before saveUserDetails, which writes it to
						// preferences.
						AppState.sessionId = ret.getString("s");
						// Clears the social login flags, as this user signed in by email.
						AppUtils2.clearSocialFlags(null);
						saveUserDetails(ret);  
						if (AppState.currentActivity instanceof SplashScreenActivity   )
						{
							loadFavoritePros(AppState.currentActivity, this, "myProfessionals", AppCache.getMyUserDetails().getUserId(), "0", "50", AppState.language); 	
						} 	
					}
					
				} catch (Exception err) {
					AppUtils.printError(AppState.currentActivity, err);
				}
	
			} else if (TAG.equals("register")) {
				// "GoToSignIn" means the user should sign in instead, so the loading dialog is
				// closed and a login is started with the cached email and password.
				if  (e.equals("GoToSignIn"))
				{	
					getInstance().dismissLoadingDialog();
					login(AppState.currentActivity, AppCache.getMyUserDetails().getUserEmail(), AppCache.getMyUserDetails().getUserPassword(), "secret", false);  //password is sent without md5
				}
				else {	
					String result = (String) e;
					JSONObject ret;
					try {
						ret = new JSONObject(result);
						Iterator<String> it = ret.keys();
						
						while (it.hasNext()) {
							String k = it.next();
							String v = ret.get(k).toString();
							if (v.startsWith("{")) {
							    JSONObject obj = new JSONObject(v.toString());
			                    ret.put(k, obj);
							}
						}
						lastErrorCode = ret.getString("er");
						// On "-1" the new user gets a session, a name made from the email and
						// saved preferences, and any pending action is resumed.
						if (getInstance().isSuccessCode(lastErrorCode)) {

							DebugLog.logText("sign up email success");
							
							AppState.sessionId = ret.getString("s");
							AppCache.getMyUserDetails().setUserDescription("");
							// For example the email "abc@x" gives firstname and full name "abc"
							// and an empty last name.
							int index = AppCache.getMyUserDetails().getUserEmail().indexOf("@");
							if (index > -1) {
								// Without an "@" no names, user id or preferences are written,
								// though the session is still set and the success toast still
								// shown.
								String str = AppCache.getMyUserDetails().getUserEmail() .substring(0, index);
								AppCache.getMyUserDetails().setFirstname(str);
								AppCache.getMyUserDetails().setLastname("");
								AppCache.getMyUserDetails().setFullName(str);
								AppCache.getMyUserDetails().setUserId( ret.getString("uid"));
								SharedPreferences.Editor editor = AppUtils2.getPreferences(AppState.currentActivity).edit();
								editor.putString("fullName", AppCache.getMyUserDetails().getFullName());
								editor.putString("firstname", str);
								editor.putString("lastname", "");
								
								editor.putString("uid", AppCache.getMyUserDetails().getUserId());
								editor.putString("session", AppState.sessionId);
								editor.putString("email", AppCache.getMyUserDetails().getUserEmail());
								editor.putString("description", AppCache.getMyUserDetails().getUserDescription());
								editor.putString("mixPanelIdName", AppCache.getMyUserDetails().getUserId()); 
								AppUtils2.clearSocialFlags(editor);
								editor.commit();		
								
								
								
							}
							// The user id becomes the analytics distinct id.
							AppState.mixpanelDistinctId = AppCache.getMyUserDetails().getUserId(); //queueing for mixpanel
							dismissLoadingDialog();
							AppUtils.showToast(AppState.currentActivity.getResources().getString(R.string.signup_ok), AppState.currentActivity, null, true);
							if (AppState.pendingLoginAction == 2) {
							}
							
							// Resumes the action stored before login, after the toast.
							AppUtils2.handlePendingAction(); 
						}
	
					} catch (Exception err) {
						AppUtils.printError(AppState.currentActivity, err);
					}
				}
	
			} else if (TAG.equals("myProfessionals") ) {

				String result = (String) e;

					// "_relogin_" means the session was refused, so a login is run again with no
					// pending action.
					if (e.equals("_relogin_"))
					{	
 						relogin(-1);
					}
					else {
						// The ids are saved before the meeting flag is set, so handlePendingAction
						// sees the new set.
						handleLikedProfessionals(result);
						// Same meeting as in fetchUserFavorites: the second of the two replies
						// runs handlePendingAction.
						synchronized (AppState.getInstance().favoritesLock)
								{
									AppState.getInstance().followedProsLoaded = true;
									if 	(AppState.getInstance().favoritesLoaded == true)
								    {  
										AppState.getInstance().favoritesLoaded = false;
										AppState.getInstance().followedProsLoaded = false;
										AppUtils2.handlePendingAction();
								    } 			
								}	
						 }
			} 	 	else if (TAG.equals("my favorites") ) {
											String result = (String) e;
											// This branch reads no code from its own reply; it
											// relies on lastErrorCode as left by an earlier reply.
											if (getInstance().isSuccessCode(lastErrorCode)) {
												if (result != null)
												{ 
													// Only a reply containing "assets" is parsed; the
													// meeting flag is set either way.
													if (result.contains("assets"))
													{
														handleLikedAssets(result);	
													}
												
												}
												synchronized (AppState.getInstance().favoritesLock)
															{  
																AppState.getInstance().favoritesLoaded = true;
																if 	(AppState.getInstance().followedProsLoaded == true)
																{  
																	AppState.getInstance().favoritesLoaded = false;
																	AppState.getInstance().followedProsLoaded = false;
																	AppUtils2.handlePendingAction();
																} 			
															}	
															
												
												
											} else {
												// On failure the dialog is closed and the meeting
												// flag is not set, so handlePendingAction is not
												// reached from this reply.
												if (getInstance().getLoadingDialog() != null) {
													getInstance().dismissLoadingDialog();
												} 
											}	
			}   
			
			else if (TAG.equals("GCM REG") ) {
				   // On "-1" the sent registration id is remembered under "gcm_reg_sent".
				   String result = (String) e; 
				   try {
						JSONObject fbjson = new JSONObject(result);
						String fbcode = AppUtils2.optString(fbjson, "er" );
						if ("-1".equals(fbcode))
						{   
							// Stores AppState.gcmRegistrationId as it is now, not the token that
							// was sent.
							AppUtils2.getDefaultPreferences().edit().putString("gcm_reg_sent", AppState.gcmRegistrationId).commit();

						}	
					} catch (Exception err) {
						err.printStackTrace();
					} 
			}
			else if ("profile combos".equals(TAG)) {
			       // On "-1" a new ProfileCombos is built from five arrays of {"id","desc"} pairs,
			       // each put into its map.
			       String result = (String) e; 
 			       try {
						JSONObject mainResult = new JSONObject(result);
    					String fbcode = AppUtils2.optString(mainResult, "er" );
						if ("-1".equals(fbcode))

						{
						    // The new object replaces the old one before the maps are filled, so
						    // readers can see it part-filled while this runs.
						    AppState.getInstance().profileCombos = new ProfileCombos();
							
						    // getJSONArray throws if a key is missing, which stops the parse with
						    // the earlier maps already filled.
						    JSONArray stylesJSONArray = mainResult.getJSONArray("styles");
						    if (stylesJSONArray != null)
						    {
							    int numJsons = stylesJSONArray.length();
							    for (int i = 0 ; i < numJsons ; i++)
							    {
							    	JSONObject jsonStyle = (JSONObject) stylesJSONArray.get(i);
							    	AppState.getInstance().profileCombos.getStyles().put(jsonStyle.getString("id"), jsonStyle.getString("desc"));
						        }
						    }
						    
						    JSONArray professionsJSONArray = mainResult.getJSONArray("prof");
						    if (professionsJSONArray != null)
						    {
							    int numJsons = professionsJSONArray.length();
							    for (int i = 0 ; i < numJsons ; i++)
							    {
							    	JSONObject jsonProfession = (JSONObject) professionsJSONArray.get(i);
							    	AppState.getInstance().profileCombos.getProfessions().put(jsonProfession.getString("id"), jsonProfession.getString("desc"));
						        }
						    }
						    
						    JSONArray genderJSONArray = mainResult.getJSONArray("gender");
						    if (professionsJSONArray != null)
						    {
							    int numJsons = genderJSONArray.length();
							    for (int i = 0 ; i < numJsons ; i++)
							    {
							    	JSONObject jsonProfession = (JSONObject) genderJSONArray.get(i);
							    	AppState.getInstance().profileCombos.getGender().put(jsonProfession.getString("id"), jsonProfession.getString("desc"));
						        }
							    // The gender map is replaced by its localized form after all
							    // entries are read.
							    AppState.getInstance().profileCombos.setGender(AppUtils2.genderToLocalized(AppState.getInstance().profileCombos.getGender()));
						    }					    
						 
						    JSONArray toolsJSONArray = mainResult.getJSONArray("tools");
						    if (professionsJSONArray != null)
						    {
							    int numJsons = toolsJSONArray.length();
							    for (int i = 0 ; i < numJsons ; i++)
							    {
							    	JSONObject jsonTools = (JSONObject) toolsJSONArray.get(i);
							    	AppState.getInstance().profileCombos.getTools().put(jsonTools.getString("id"), jsonTools.getString("desc"));
						        }
						    }
							
						    JSONArray utypeJSONArray = mainResult.getJSONArray("utype");
						    if (utypeJSONArray != null)
						    {
							    int numJsons = utypeJSONArray.length();
							    for (int i = 0 ; i < numJsons ; i++)
							    {
							    	JSONObject jsonTools = (JSONObject) utypeJSONArray.get(i);
							    	AppState.getInstance().profileCombos.getUserTypes().put(jsonTools.getString("id"), jsonTools.getString("desc"));
						        }
						    }
						
				    	}
			       }
			       catch (Exception ex)
			       {
			    	   ex.printStackTrace();
			       }
			}    
			  
			else if (TAG.equals("add comment")  ) {
				// Reads "er", "cid" and "timestamp" from the comment reply; a missing key ends in
				// printError.
				String result = (String) e;
				JSONObject ret; 
				try {
					ret = new JSONObject(result);
					Iterator<String> it = ret.keys();

					while (it.hasNext()) {
						String k = it.next();
						String v = ret.get(k).toString();
						if (v.startsWith("{")) {
						    JSONObject obj = new JSONObject(v.toString());
		                    ret.put(k, obj);
						}
					}
					int errorcode = ret.getInt("er");  
					String commentId = ret.getString("cid"); 
					String date = ret.getString("timestamp"); 
					DebugLog.logText("design comment send");
				
				} catch (Exception err) {
					AppUtils.printError(AppState.getCurrentActivity(), err);
				}
			}
			
			
			else if ("domesticLoginSecondCall".equals(TAG))
			{
			}
			   }	
			}
	  
	
	/**
	 * Marks the session invalid and logs in again with the cached email and password for the given
	 * pending action.
	 */
	public void relogin(int action) {
		AppState.pendingLoginAction = action;
		currentActivity = AppState.currentActivity;   // handlePendingAction returns to it after the login
        AppState.sessionId="-1";   // marks the session as invalid before logging in again
		// Facebook and Google users are not logged in again here; only the session is marked
		// invalid and the action stored.
		if (!AppCache.getMyUserDetails().isFacebookUser() && !AppCache.getMyUserDetails().isGooglePlusUser())
		{	
			login(AppState.currentActivity, AppCache.getMyUserDetails().getUserEmail(), AppCache.getMyUserDetails().getUserPassword(), "secret", false);    //password is sent without md5
		
		}
		
	}
	
	/**
	 * The ids of the professionals the user follows (the "myProfessionals" reply) become the
	 * session's followed set.
	 */
	private static void handleLikedProfessionals(String result)
	{
		try {
			JSONArray array = new JSONObject(result).getJSONArray("pros");
			HashSet<String> ids = AppCache.getMyUserDetails().getUserProfile().getMyLikedProfessionalsIDs();
			// The set is cleared first, so professionals no longer followed drop out; a parse
			// error leaves it partly filled.
			ids.clear();
			for (int i = 0; i < array.length(); i++) {
				ids.add(array.getJSONObject(i).getString("id"));
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds the liked designs, articles and id list from the "assets" array of the favorites
	 * reply.
	 */
	private static void handleLikedAssets(String result)
	{
		 JSONArray array = null;
		 try {
			  
			  JSONObject resultObject = new  JSONObject(result);
			     // Without "assets", or on a parse error, it returns before the old lists are
			     // cleared, so they stay as they were.
			     if (resultObject.has("assets") == false) 
			      {
			    	 return;
			      }
			      array = resultObject.getJSONArray("assets");
			  
		 } catch (JSONException ex) {
			  ex.printStackTrace();
			  return;
		 }
		  int numJsons = 0;
		  if (array!=null)
		  {
		    numJsons = array.length();
		  }  
		  
		  // The three lists are replaced only once the array has been read.
		  AppCache.getMyUserDetails().getUserProfile().setMyLikedArticlsArray(new ArrayList<Item>());
		  AppCache.getMyUserDetails().getUserProfile().setMyLikedDesignsArray(new ArrayList<Item>());
		  AppCache.getMyUserDetails().getUserProfile().setMyLikedItemsIDs(new ArrayList<String>());
		 
		  // Designs and articles keep separate running indexes: types [1, 3, 2] give designs 0 and
		  // 1 and article 0.
		  int likesIdx = 0;
		  int likesIdx2 = 0;
	
		  for (int i = 0; i < numJsons; i++)
		  {
			  JSONObject item = null;
			  try {
		  		  item = (JSONObject) array.get(i);
			  } catch (JSONException ex) { ex.printStackTrace();  }
			  
			  try {   
				  // Every asset id is added whatever its type, so the id list can be longer than
				  // both item lists together.
				  AppCache.getMyUserDetails().getUserProfile().getMyLikedItemsIDs().add(item.getString("id")); 
			  } catch (JSONException ex) { ex.printStackTrace();  }
              
			  try {
				  if (("1".equals(item.getString("tp"))) || ("2".equals(item.getString("tp") )))
				  { 
					  // designs (types 1 and 2) and articles (type 3) are indexed separately
					  Item par = new Item(item, likesIdx++, false);
					  // Only design items are checked against the cache; articles are added
					  // without the check.
					  par.checkIfItemAllreadyExistInCache();
					  AppCache.getMyUserDetails().getUserProfile().getMyLikedDesignsArray().add(par);
				  }
				  else if ("3".equals(item.getString("tp") ))
				  {
					  Item par = new Item(item, likesIdx2++, false);
					  AppCache.getMyUserDetails().getUserProfile().getMyLikedArticlsArray().add(par);  
				  }
			  } catch (JSONException ex) { ex.printStackTrace();  }
		  }
		  
		  // Marks the liked items once all three lists are filled.
		  AppUtils2.markLikedItems();
		  

		
	}
	

	/**
	 * True only for "-1"; codes "16" and "21" also post messages to the UI thread, so callers may
	 * see a toast even when the call returns false.
	 */
	public boolean isSuccessCode(String code) {
		boolean success = false;
		if ("-1".equals(code)) {
			success = true;
		}
		else if ("23".equals(code))
		{ 
	        
								AppState.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
									}
									});	
		} 	
		else if ("16".equals(code)) {
							// Code "16" shows the login-failed toast.
							AppState.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppUtils.showToast(AppState.currentActivity
											.getString(R.string.login_failed),
											AppState.currentActivity, null, false);
								}
							});

		} else if ("21".equals(code)) {
			// Code "21" shows the user-not-found toast and dismisses the dialog.
			AppState.currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppUtils.showToast(AppState.currentActivity
									.getString(R.string.forgot_password_user_not_found),
									AppState.currentActivity, new Thread() {
										@Override
										public void run() {
											try {
												// The thread handed to showToast waits 3.5 seconds
												// before opening the reset dialog.
												Thread.sleep(3500);
												ResetPasswordDialog dialog = new ResetPasswordDialog(AppState.currentActivity, null);
												dialog.show();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}, false);
							getInstance().dismissLoadingDialog();
						}
					});
		} 
		return success;
	}




	/**
	 * Copies a login reply into the cached user and preferences, then either sends a jumper user
	 * type to the splash screen or loads that user's favorites and professionals.
	 */
	public static void saveUserDetails (JSONObject json) {
		
			SharedPreferences.Editor editor = AppUtils2.getDefaultPreferences().edit();
			
			try {
				// A uid of "null" counts as a failed login: the cache is reset and the method
				// returns without committing the editor.
				if (json.getString("uid") == null || "null".equals(json.getString("uid")))
				{
					AppUtils.showToast(AppState.currentActivity.getString(R.string.login_error), AppState.currentActivity, null, false);
					
					getInstance().dismissLoadingDialog();
					AppCache.setUserDetails( new UserDetails());
					return;
				}
				
			
				AppCache.getMyUserDetails().setFirstname(json.getString("firstname"));
				AppCache.getMyUserDetails().setLastname(json.getString("lastname"));
				// The full name is firstname, a space, then lastname, e.g. "Ann" and "Lee" give
				// "Ann Lee".
				AppCache.getMyUserDetails().setFullName(AppCache.getMyUserDetails().getFirstname() + " " + AppCache.getMyUserDetails().getLastname());
				AppCache.getMyUserDetails().setUserId(json.getString("uid"));
				AppCache.getMyUserDetails().setUserDescription(AppUtils2.optString(json, "description"));
				if (AppCache.getMyUserDetails().getUserDescription() == null) {
					AppCache.getMyUserDetails().setUserDescription("");
				}
				editor.putString("fullName", AppCache.getMyUserDetails().getFullName());
				editor.putString("firstname", AppCache.getMyUserDetails().getFirstname());
				editor.putString("lastname", AppCache.getMyUserDetails().getLastname());
				editor.putString("email", AppCache.getMyUserDetails().getUserEmail());
				
			    editor.putString("password", AppCache.getMyUserDetails().getUserPassword());
				editor.putString("uid", AppCache.getMyUserDetails().getUserId());
				editor.putString("mixPanelIdName", AppCache.getMyUserDetails().getUserId()); 
				editor.putString("description", AppCache.getMyUserDetails().getUserDescription());
	

				String newUType = json.getString("utype");
				AppCache.getMyUserDetails().setuType(newUType);
				editor.putString("uType", newUType);
				// Only user type "2" marks the user as pro; any other value gives "false".
				if ("2".equals(newUType))
				{
					AppCache.getMyUserDetails().setIsPro("true");
				}
				else
				{
					AppCache.getMyUserDetails().setIsPro("false");
				}									
						
						
				// The photo URL is unescaped from Java escapes before being stored.
				String userPhoto = StringEscapeUtils.unescapeJava(json .getString("photo"));
				
				Logger.debug("_DEBUG_", "userPhoto ->" + userPhoto);
				editor.putString("urlUserThumbnail",
								userPhoto);
				AppCache.getMyUserDetails().setUrlUserThumbnail(userPhoto);
				editor.putString("session", AppState.sessionId);

				JSONObject mixpanelData = new JSONObject();
				mixpanelData.put("distinct_id", AppState.mixpanelDistinctId); //key to map the current
														// distinct ID to the new ID
				mixpanelData.put("alias", AppCache.getMyUserDetails().getUserId()); //new Dinstict ID to be
													// used hereafter

				AppState.mixpanelDistinctId = AppCache.getMyUserDetails().getUserId();
				
					 		
			} catch (JSONException e) {
				// A JSONException stops the copying here, but the editor is still committed with
				// the keys put so far.
				Logger.error("LOGIN",
						"Failed getting Full Name from server");
			}	
			// The committed values include the password and session.
			editor.commit();
			// The keys of the config's "jumpers" object are the user types that get a jumper.
			ArrayList<String> jumperList = new ArrayList<String>();
			for (Map.Entry<String, JsonElement> entry : AppState.getInstance().getJsonConfig(HomeStylerApplication.getContext()).get("jumpers").getAsJsonObject().entrySet()) {
			    jumperList.add(entry.getKey());
			}	
			// If the user type is a key but its value is empty, neither branch runs: no favorites
			// load and the method goes straight to the toast check.
			if (jumperList.contains(AppCache.getMyUserDetails().getuType()))
			{
				Logger.debug("_ServerApiMgr_", "AppCache.getMyUserDetails().getuType() as " + AppCache.getMyUserDetails().getuType().toString());
				String jumperPlist = AppState.getInstance().getJsonConfig(HomeStylerApplication.getContext()).get("jumpers").getAsJsonObject().get(AppCache.getMyUserDetails().getuType()).getAsString();
                
				if (jumperPlist !=null)  //has already valid URL (otherwise walk the regular way)
				{
						// A non-empty value is saved and the current screen is finished so the app
						// restarts through the splash screen.
						if (!jumperPlist.equals("")) {
							editor.putString("jumper_plist", jumperPlist);
							editor.putBoolean("is_jumper", true);
							editor.commit();
							// The pending action is cleared, since the restart replaces it.
							AppState.pendingLoginAction = -1;
							// From the home screen the splash screen is started; any other screen
							// returns 991 to the one that started it.
							if (AppState.currentActivity instanceof HomeActivity)    {
										Intent intent= new Intent(AppState.currentActivity,SplashScreenActivity.class);
										AppState.currentActivity.startActivity(intent);
										
							} else
							{
								AppState.currentActivity.setResult(991);
							}
							
							// Returning here skips the success toast below.
							AppState.currentActivity.finish();
							return;
						}
				}	
			}   
			 else
			 {
				 Logger.debug("_ServerApiMgr_", "sendGetGetAllFav now!");
				 // A fresh profile is set before both loads, so the meeting starts from empty
				 // lists.
				 AppCache.getMyUserDetails().setUserProfile(new UserProfile());
				 // Both halves of the favorites meeting start here: professionals under
				 // "myProfessionals" and liked items under "my favorites".
				 loadFavoritePros(AppState.currentActivity, ServerApiManager.getInstance()  , "myProfessionals", AppCache.getMyUserDetails().getUserId(), "0", "50", AppState.language);
				 fetchUserFavorites("my favorites");
				 // The push token is sent again now that a session exists.
				 if (! TextUtils.isEmpty(AppState.gcmRegistrationId)) {
			    	ServerApiManager.getInstance().registerDevice(AppState.currentActivity, AppState.gcmRegistrationId);
				 } 
			 }
			 // No toast for pending action 6 or on the splash screen.
			 if ((AppState.pendingLoginAction != 6) && !(AppState.currentActivity instanceof  SplashScreenActivity)) {
										AppUtils.showToast(  AppState.currentActivity.getString(R.string.signin_successful),  AppState.currentActivity, null , true);
			}

	}

	
	/**
	 * Parses the categories reply with Gson and replaces the cached categories only when at least
	 * one item came back.
	 */
	public void parseResponseCats(Object e) {
		String result = (String) e;
		Gson gson = new Gson();
		ResponseCats cats = gson.fromJson(result, ResponseCats.class);
		// An empty list leaves the old categories in place.
		if (cats != null && cats.items.size() > 0) {
			AppCache.setCategories(cats.items);
		}
	}


	// a request failed with this code: tell the user if asked to, then hand the code to the error listener
	public static void reportError (final String errorCode, final TextListener errorListener, boolean notifyUser) {
		if (notifyUser && AppState.currentActivity != null) {
			AppState.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The no-connection text is shown when the code equals
					// ImageConstants.maxIntValue; any other code shows the general error text.
					AppUtils.showToastResource(ImageConstants.maxIntValue.equals(errorCode) ? R.string.noconn : R.string.error_processing_request,
							AppState.currentActivity, false);
				}
			});
		}
		finishHandlingError(errorCode, errorListener, true);
	}

	
	
	/**
	 * Hands the result text to the listener on the UI thread; with no listener and errorRun true,
	 * it only closes the dialog and logs.
	 */
	public static void finishHandlingError (final String finishListenerText, final TextListener finishListener,  final boolean errorRun) {
		// With no current activity there is no UI thread to post to, so nothing happens.
		if (AppState.currentActivity == null)  {
			return;
		}
		
		// Without a listener and with errorRun false, nothing is done.
		if (finishListener == null)   {
			if (errorRun)    {
			       AppState.currentActivity.runOnUiThread(new Runnable() {
				       @Override
				       public void run() {
							ServerApiManager.getInstance().dismissLoadingDialog();
	                        Logger.error("finishHandlingError", "error_processing_request");
						}         
			       });    
			}
		}
		else   {  
			// The listener runs on the UI thread so it can change views directly.
			AppState.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finishListener.onTextSubmitted(finishListenerText);
				}        
		       });
		}
	}

}
