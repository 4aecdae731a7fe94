/*
 * Sign-in screen offering Facebook, Google and email-and-password login. A pre-sign-in panel with
 * the social buttons and a sign-in form are both inflated into the root layout, with the form
 * hidden; slide animations swap them, and back returns from the form to the panel or closes the
 * screen. Facebook results arrive through CallbackManager and Google results through
 * onActivityResult. Either token is posted as JSON to the login URL from the app's JSON config, by
 * a login task on AppState.executor, behind a blocking loading dialog from ServerApiManager. The
 * email form stores the credentials in AppCache's user details and calls
 * ServerApiManager.register.
 */
package com.evrinex.homestyler;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.evrinex.homestyler.dialogs.ResetPasswordDialog;
import com.evrinex.homestyler.network.FacebookLoginTask;
import com.evrinex.homestyler.network.GoogleLoginTask;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.AuthUrls;
import com.evrinex.homestyler.util.BitmapUtils;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.ServerApiManager;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialSignInActivity extends FragmentActivity implements OnClickListener, GoogleApiClient.OnConnectionFailedListener {

	ViewGroup rootLayout;
	View preSignInView, signInView;
	/**
	 * The click handlers put each event name and then remove it at once, so the map is empty after
	 * every handler returns.
	 */
	Map<String, Integer> eventMap = new HashMap<String, Integer>();
	private TextView forgotTextView;
	private Button facebookSignInButton, googleSignInButton;
	/**
	 * Built only when Google Play services are available, and null otherwise.
	 */
	private GoogleApiClient googleApiClient;

	private EditText userNameEditText;
	private EditText passwordEditText;
	private Button sendSignInButton;
	private TextView privacyTextView;

	/**
	 * Connection result kept from onConnectionFailed so that it can be resolved later.
	 */
	private ConnectionResult connectionResult;

	/* Request code used to resolve a connection failure. */
	private static final int RC_RESOLVE_FAILURE = 49404;

	/* Request code used to invoke the Google sign in intent. */
	private static final int RC_GET_AUTH_CODE = 9003;

	/**
	 * Set after a successful resolution, so that the next connection failure is resolved right away.
	 */
	private boolean pendingResolution;
	
	/**
	 * Created in onCreate; onActivityResult forwards every result to it, so it must exist before
	 * any result arrives.
	 */
	private CallbackManager callbackManager = null;
	private AccessTokenTracker accessTokenTracker = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before rootLayout is looked up, and rootLayout must exist before
		// the two setup methods add their panels to it.
		setContentView(R.layout.social_sign_in);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// AppCache.debugMode is static, so this setting holds for every screen that reads it, not
		// only this one.
		AppCache.debugMode = true;

		rootLayout = (ViewGroup) findViewById(R.id.SocialSignInMainRl);

		callbackManager = CallbackManager.Factory.create();
		// Only onSuccess acts; cancel and error are ignored, so no message follows a cancelled or
		// failed Facebook login.
		FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				handleLoginResult(loginResult);
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
			}
			
			public void handleLoginResult(LoginResult loginResult) {
				// Any exception from reading the token or starting the request is printed and then
				// dropped.
				try {
					String accessToken = loginResult.getAccessToken().getToken();
					
					loginWithFacebookToken(accessToken);
				} catch (Exception e){
					e.printStackTrace();
				}
			}

		};
		
		LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);

		// Get the app version
		getAppVersion();

		if (AppCache.isGooglePlayAvailable(this)) {		
			String webClientID = getString(R.string.google_login_server_id);
			
			// Requests the email, an app-data Drive scope and a server auth code for webClientID.
			// The auth code is what loginWithGoogleToken later sends.
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
					.requestServerAuthCode(webClientID)
					.requestEmail()
					.build();

			// Build a GoogleApiClient with access to the Google Sign-In API and the
			// options specified by gso.
			googleApiClient = new GoogleApiClient.Builder(this)
			        .enableAutoManage(this, this)
			        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
			        .build();
			
		}

		// The pre-sign-in panel is added first and the form second; the form ends hidden, so only
		// the panel shows at first.
		setupPreSignInView();
		setupSignInView();
		
		try{
			int width, height;
			// A gridOffset of 0 selects the 1280x720 size for the memory check; any other value
			// selects 2560x1504.
			if(AppCache.gridOffset == 0){
				width = 1280;
				height = 720;
			} else {
				width = 2560;
				height = 1504;
			}
			// The full-quality ARGB_8888 decode is used only when BitmapUtils reports enough
			// memory; otherwise an RGB_565 decode sampled down to the cached view size is used.
			if(BitmapUtils.hasEnoughMemory(width, height, 4)){
				Options option = new Options();
				option.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.login_bg, option);
				AppUtils.setBitmapBackground(this.getResources(), bmp, rootLayout);
			} else {
				Bitmap bmp = BitmapUtils.decodeSampledResource(getResources(), R.drawable.login_bg, AppCache.getViewWidth(), AppCache.getViewHeight(), Bitmap.Config.RGB_565);
				AppUtils.setBitmapBackground(getResources(), bmp, rootLayout);
			}
		} catch(OutOfMemoryError e){
			rootLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
		}

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Log.v("SocialSignIn", "Start");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		Log.v("SocialSignIn", "Stop");
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Called whenever the API client fails to connect.
		Log.v("SocialSignIn", "ConnectionFailed");

		// Keep a resolvable failure and resolve it right away if a resolution is pending.
		if (result.hasResolution()) {
			connectionResult = result;

			if (pendingResolution) {
				resolveConnectionFailure();
			}
		}
		
		// When started with a "signout" extra, any connection failure closes the screen, whether
		// or not it was resolvable, after the resolution step above.
		if(this.getIntent().getStringExtra("signout")!=null)
			finish();

	}
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		Log.v("SocialSignIn", "ActivityResult: " + requestCode);
		
		// Every result goes to Facebook's CallbackManager first, which handles only the request
		// codes the Facebook SDK uses.
		callbackManager.onActivityResult(requestCode, responseCode, intent);
		
		// A successful resolution only sets the flag; the next onConnectionFailed then starts
		// resolution right away.
		if (requestCode == RC_RESOLVE_FAILURE && responseCode == RESULT_OK) {
			pendingResolution = true;
		} else if (requestCode == RC_RESOLVE_FAILURE && responseCode != RESULT_OK) {
			ServerApiManager.getInstance().dismissLoadingDialog();
		} else if (requestCode == RC_GET_AUTH_CODE) {
			ServerApiManager.getInstance().dismissLoadingDialog();
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
			// A missing intent gives a null result, and nothing more happens.
			if (result == null) return;
			if(result.isSuccess()){
				// The server auth code requested in onCreate is what the backend login receives.
				loginWithGoogleToken(this, result.getSignInAccount().getServerAuthCode());
			} else {
				Log.d("SocialSignIn", "onActivityResult:GET_AUTH_CODE:success:" + result.getStatus().isSuccess());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the Google button uses this listener; the Facebook button, the privacy link and the
		// sign-in button each have their own.
		switch (v.getId()) {
		case R.id.btnGooglePlusSignIn:
			Log.v("SocialSignIn", "Tapped sign in");
			// Without a network, a toast is shown and no loading dialog is opened.
			if (AppUtils2.isNetworkAvailable(this) == false) {
				String string = getString(R.string.noconn);
				AppUtils.showToast(string, this, null, false);
			} else {
				startGoogleSignIn();
			}
			break;
		default:
			break;
		}
	}
	
	private void startGoogleSignIn() {
		// The blocking dialog stays up until onActivityResult handles RC_GET_AUTH_CODE or onPause
		// dismisses it.
		ServerApiManager.getInstance().showBlockingLoadingDialog(this);
		// googleApiClient exists here because this path is reached only from the Google button,
		// which gets its listener under the same Play-services check that builds the client.
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, RC_GET_AUTH_CODE);
	}

	/* A helper method to resolve the current ConnectionResult error. */
	private void resolveConnectionFailure() {
		try {
			// Cleared before starting, so a later failure is not resolved again until a new
			// RESULT_OK sets the flag.
			pendingResolution = false;
			connectionResult.startResolutionForResult(this, RC_RESOLVE_FAILURE);
		} catch (SendIntentException e) {
			// The intent was canceled before it was sent; nothing else is done.
		}
	}

	public void loginWithFacebookToken(String token){
		// The request body holds the auth params and signature from ServerApiManager, then v as
		// 1.3, m as "fb", the token under "at" and the platform name under "device".
		JSONObject paramObj = new JSONObject();

		ServerApiManager.addAuthParams(paramObj, ServerApiManager.createSignature("secret"));

		try {
			paramObj.put("v", 1.3);
			paramObj.put("m", "fb");
			paramObj.put("at", token);
			paramObj.put("device", AuthUrls.platformName);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String params = paramObj.toString();

		ServerApiManager.getInstance().showBlockingLoadingDialog(this);

		FacebookLoginTask task = new FacebookLoginTask(ServerApiManager.getInstance(), this);
		task.allowRelogin = false;
		// The URL is urls.login_url from the app's JSON config; if either key is missing the call
		// throws, and the loading dialog is already showing by then.
		task.executeOn(AppState.executor, AppState.getInstance().getJsonConfig(this).get("urls").getAsJsonObject().get("login_url").getAsString(), params);
	}

	/**
	 * Builds the same body as the Facebook login, with m set to "google". Here the dialog is shown
	 * before the body is built, and the task gets the activity passed in rather than this one.
	 */
	public void loginWithGoogleToken(Activity activity, String token){
		ServerApiManager.getInstance().showBlockingLoadingDialog(this);
		JSONObject paramObj = new JSONObject();

		ServerApiManager.addAuthParams(paramObj, ServerApiManager.createSignature("secret"));

		try {
			paramObj.put("v", 1.3);
			paramObj.put("m", "google");
			paramObj.put("at", token);
			paramObj.put("device", AuthUrls.platformName);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String params = paramObj.toString();

		GoogleLoginTask task = new GoogleLoginTask(ServerApiManager.getInstance(), activity);
		task.allowRelogin = false;
		task.executeOn(AppState.executor, AppState.getInstance().getJsonConfig(this).get("urls").getAsJsonObject().get("login_url").getAsString(), params);
	}
	
	private void setupPreSignInView() {
		// Inflated without a parent, so the view gets its layout params only when
		// rootLayout.addView runs below.
		preSignInView = LayoutInflater.from(this).inflate(R.layout.pre_sign_in, null);
		
		Button signInButton = (Button) preSignInView.findViewById(R.id.btnOpenSignInFromPreSignUp);
		
		facebookSignInButton = (Button) preSignInView.findViewById(R.id.btnFacebookSignIn);
		
		googleSignInButton = (Button) preSignInView.findViewById(R.id.btnGooglePlusSignIn);
		// The Google button is made visible and given a listener only when Google Play is
		// available; otherwise it keeps the visibility set in its layout and does nothing.
		if (AppCache.isGooglePlayAvailable(this)) {
			googleSignInButton.setVisibility(View.VISIBLE);
			googleSignInButton.setOnClickListener(this);
		}
		
		privacyTextView = (TextView) preSignInView.findViewById(R.id.textViewPrivacy);

		facebookSignInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Facebook login asks only for the email read permission; the result comes back
				// through onActivityResult to the callback registered in onCreate.
				if (AppUtils2.isNetworkAvailable(getBaseContext())) {
			        LoginManager loginManager = LoginManager.getInstance();
					loginManager.logInWithReadPermissions(SocialSignInActivity.this, Arrays.asList("email"));
				} else {
					AppUtils.showNoConnection(getBaseContext());
				}
			}
		});
		
		OnClickListener privacyOCL = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The browser is started from AppState's current activity, which may not be this
				// one; request code 77 is used when that activity is a HomeActivity, and 0
				// otherwise.
				Intent intent = new Intent(AppState.getCurrentActivity(), BrowserActivity.class);
				intent.putExtra("site", "https://www.roomplanner.example/privacy.html");

				if (AppState.getCurrentActivity() instanceof HomeActivity) {
					AppState.getCurrentActivity().startActivityForResult(intent, 77);
				} else {
					AppState.getCurrentActivity().startActivityForResult(intent, 0);
				}
			}
		};
		privacyTextView.setOnClickListener(privacyOCL);

		signInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DebugLog.logText("sign in menu");
				eventMap.put("Sign Up Email", 1);
				eventMap.remove("Sign Up Email");
				showSignInView();
			}
		});

		rootLayout.addView(preSignInView);

		// The cast to RelativeLayout params works only after addView, which creates params of the
		// root layout's type.
		LayoutParams lp = (LayoutParams) preSignInView.getLayoutParams();
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		preSignInView.setLayoutParams(lp);
	}

	private void showSignInView() {
		// Slides the pre-sign-in panel out to the left and the form in from the left at the same
		// time. The panel is hidden when its animation ends and the form is shown when its
		// animation starts, so both are visible while they move.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.login_slide_out_left);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Animation callbacks already arrive on the UI thread, where runOnUiThread runs
				// the Runnable at once.
				SocialSignInActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						preSignInView.setVisibility(View.GONE);
					}
				});
			}
		});
		preSignInView.startAnimation(anim);

		anim = AnimationUtils.loadAnimation(this, R.anim.login_slide_in_left);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				SocialSignInActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						signInView.setVisibility(View.VISIBLE);
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		signInView.startAnimation(anim);
	}

	/**
	 * Mirrors showSignInView in the other direction: the form slides out to the right and the
	 * pre-sign-in panel slides in from the right.
	 */
	private void showPreSignInView() {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.login_slide_out_right);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				SocialSignInActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						signInView.setVisibility(View.GONE);
					}
				});
			}
		});
		signInView.startAnimation(anim);

		anim = AnimationUtils.loadAnimation(this, R.anim.login_slide_in_right);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				SocialSignInActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						preSignInView.setVisibility(View.VISIBLE);
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		preSignInView.startAnimation(anim);
	}

	public void setupSignInView() {
		signInView = LayoutInflater.from(this).inflate(R.layout.sign_in, null);
		this.passwordEditText = (EditText) signInView.findViewById(R.id.editTextPasswordSignIn);
		this.userNameEditText = (EditText) signInView.findViewById(R.id.editTextUserNameSignIn);
		this.sendSignInButton = (Button) signInView.findViewById(R.id.btnSendSignIn);
		this.forgotTextView = (TextView) signInView.findViewById(R.id.textViewForgot);
		OnClickListener submitOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed values are written back into the fields, so the user sees exactly
				// what is checked and sent.
				String email = userNameEditText.getText().toString().trim();
				String password = passwordEditText.getText().toString().trim();
				userNameEditText.setText(email);
				passwordEditText.setText(password);
				// The email must match Android's EMAIL_ADDRESS pattern, and the password needs at
				// least one character after trimming; an empty password also clears its field.
				if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					AppUtils.showToastResource(R.string.sign_in_warning, v.getContext(), false);
				} else if (password.length() < 1) {
					AppUtils.showToast(getString(R.string.error_at_least, 1), v.getContext(), null, false);
					passwordEditText.getText().clear();
				} else {// go sign up
					// The credentials go into AppCache's user details before the dialog opens and
					// register is called.
					AppCache.getUserDetails().setUserEmail(email);
					AppCache.getUserDetails().setUserPassword(password);
					ServerApiManager.getInstance().showLoadingDialogMessage(SocialSignInActivity.this,
							SocialSignInActivity.this.getString(R.string.Processing_your_request));
					String fullName = email.split("@")[0];
					AppCache.getUserDetails().setFullName(fullName);
					eventMap.put("Sign Up Email Submit", 1);
					eventMap.remove("Sign Up Email Submit");
					ServerApiManager.getInstance().register(SocialSignInActivity.this);
				}
			}
		};
		sendSignInButton.setOnClickListener(submitOnClickListener);
		OnClickListener forgotOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				new ResetPasswordDialog(SocialSignInActivity.this).show();
			}
		};
		forgotTextView.setOnClickListener(forgotOnClickListener);
		// listen to the keyboard's Done action
		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the password keyboard submits the form by clicking the send button; if
				// that throws, the error is printed and false hands the action back to the system.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					try {
						sendSignInButton.performClick();
					} catch (Exception e) {
						AppUtils.printError(SocialSignInActivity.this, e);
						return false;
					}

				}
				// Any other action is also reported as handled, so the keyboard takes no default
				// step for it.
				return true;
			}
		});

		rootLayout.addView(signInView);

		LayoutParams lp = (LayoutParams) signInView.getLayoutParams();
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		signInView.setLayoutParams(lp);

		// The form starts hidden; only showSignInView makes it visible.
		signInView.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppUtils.ViewCleaner.releaseViewById(this, android.R.id.content);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = false;
		// Back is always consumed: on the form it slides back to the panel, and otherwise it
		// closes the screen. Other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (signInView.getVisibility() == View.VISIBLE) {
				showPreSignInView();
			} else {
				finish();
			}
			consume = true;
		}
		return consume;
	}

	/**
	 * Builds "package  versionName versionCode", with two spaces after the package name, and
	 * returns null if the package info cannot be read.
	 */
	private String getAppVersion() {
		String version = null;
		try {
			String pkg = getPackageName();
			version = pkg + "  " + getPackageManager().getPackageInfo(pkg, 0).versionName + " " + getPackageManager().getPackageInfo(pkg, 0).versionCode;
		} catch (Exception e) {
		}
		return version;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes any loading dialog on pause, including the one shown for Google sign-in, since
		// starting that sign-in activity pauses this screen.
		MobclickAgent.onPause(this);

		// dismiss loading dialogs if exist
		ServerApiManager.getInstance().dismissLoadingDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume and pause are both reported to the analytics agent, so each visit is recorded as
		// a pair.
		MobclickAgent.onResume(this);
	}
}
