/*
 * Last step of both registration and password recovery, chosen by the mode extra. In register mode
 * it posts the phone number, SMS code and new password to the users endpoint. In retrieve mode it
 * sends a PUT to the password endpoint instead. The same mode also sets the titles, button label
 * and back-dialog text. A successful reply opens LoginActivity and toasts a success message, and a
 * failed one toasts the server's msg if any.
 */
package com.evrinex.homestyler.sso;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.TemBaseActivity;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.network.PostJsonEntityTask;
import com.evrinex.homestyler.network.PutJsonTask;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AuthUrls;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPasswordActivity extends TemBaseActivity implements ResultListener {

	private String cellphoneNumber = null;
	private String smsCode = null;
	private static String SET_PASSWORD_CALL = "setPassword";
	private static String RESET_PASSWORD_CALL = "resetPassword";
	/**
	 * Must be non-null, because equals is called on it in initViews, setupActionBar, the submit
	 * handler and the back dialog; a value matching neither action leaves layout texts unchanged
	 * and makes submit do nothing.
	 */
	private String mode = null;
	private EditText passwordEdit = null;
	/**
	 * Tracks whether the password is shown in plain text; it starts hidden and flips on each
	 * eye-icon tap.
	 */
	boolean passwordVisible = false;
	private Button submitButton = null;

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);		
		mode = getIntent().getStringExtra(AuthUrls.actionSwitchSource);
		cellphoneNumber = getIntent().getStringExtra("cellphoneNumber");
		smsCode = getIntent().getStringExtra("smsCode");
		// initViews must run first because configureWindow attaches the listener to submitButton,
		// which is assigned there.
		initViews();

		configureWindow();
		setupActionBar();
		setupPasswordToggle();
	}

	private void configureWindow() {

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String password = passwordEdit.getText().toString().trim();
				if (mode.equals(AuthUrls.actionRegisterToAuth)) {
					// userName is passed as null; org.json drops a key put with a null value, so
					// the request carries no userName field.
					setPassword(SetPasswordActivity.this, null, cellphoneNumber, smsCode,password);
				} else if (mode.equals(AuthUrls.actionRetrievePassword)){
					resetPassword(SetPasswordActivity.this, cellphoneNumber, smsCode,password);
				}
			}
		});
	}

	/**
	 * Sends {mobile, newPassword, smsCode} as a PUT; the reply comes back under
	 * RESET_PASSWORD_CALL.
	 */
	private void resetPassword(Activity activity, String mobile,String smsCode, String newPassword) {
		String password = AuthUrls.passwordUrl;

		JSONObject mJson = new JSONObject();
		try {
			mJson.put("mobile", mobile);
			mJson.put("newPassword", newPassword);
			mJson.put("smsCode", smsCode);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String presenterData = mJson.toString();
		PutJsonTask task = new PutJsonTask(this, activity);
		task.executeOn(AppState.executor, password, presenterData, RESET_PASSWORD_CALL);
	}

	/**
	 * Sends {mobile, cleartextPassword, smsCode} as a POST to create the account; the reply comes
	 * back under SET_PASSWORD_CALL.
	 */
	private void setPassword(Activity activity,String userName, String mobile,String smsCode, String cleartextPassword) {
		String users = AuthUrls.usersUrl;

		JSONObject mJson = new JSONObject();
		try {
			mJson.put("mobile", mobile);
			mJson.put("userName", userName);
			mJson.put("cleartextPassword", cleartextPassword);
			mJson.put("smsCode", smsCode);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String presenterData = mJson.toString();
		PostJsonEntityTask task = new PostJsonEntityTask(this, activity);
		task.executeOn(AppState.executor, users, presenterData, SET_PASSWORD_CALL);
	}

	@Override
	public void setResult(Object obj, String url) {

		String object = (String) obj;

		if (RESET_PASSWORD_CALL.equals(url)){
			// For reset, only an exact "{}" body means success; any other body is parsed for a
			// msg.
			if (object.equals("{}")) {
				Intent intent = new Intent();
				intent.setClass(SetPasswordActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
				// The toast uses the application context so it can still show after finish().
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.sso_reset_password_success), Toast.LENGTH_SHORT).show();
			} else {

				Gson gson = new Gson();
				// The Map<String, String> cast holds only for string values; a non-string msg
				// would fail when read as a String.
				Map<String, String> map = (Map<String, String>)gson.fromJson(object, Map.class);
				// Handle error messages
				String msg = map.get("msg");
				if (msg != null) {
					Toast.makeText(SetPasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			}

		} else if (SET_PASSWORD_CALL.equals(url)) {
			Gson gson = new Gson();
			Map<String, String> map = (Map<String, String>)gson.fromJson(object, Map.class);
			
			// For set-password, success is recognised by a userName field in the reply rather than
			// by an empty body.
			String userName = map.get("userName");
			if (userName != null) {
				Intent intent = new Intent();
				intent.setClass(SetPasswordActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.sso_set_password_success), Toast.LENGTH_SHORT).show();
			} else {
				String msg = map.get("msg");
				if (msg != null) {
					Toast.makeText(SetPasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private void setupActionBar() {
		View actionBar = findViewById(R.id.sso_action_bar);

		//title
		TextView title = (TextView) actionBar.findViewById(R.id.sso_bar_nav_title);

		if (mode.equals(AuthUrls.actionRegisterToAuth)) {
			title.setText(getResources().getString(R.string.sign_up));
		} else if (mode.equals(AuthUrls.actionRetrievePassword)){
			title.setText(getResources().getString(R.string.sso_login_retrieve_password));
		}
		//back
		ImageView back = (ImageView) actionBar.findViewById(R.id.sso_bar_nav_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showBackDialog();
			}
		});
	}

	/**
	 * OK only dismisses the dialog, while Cancel finishes the activity; the message text depends
	 * on mode.
	 */
	private void showBackDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setInverseBackgroundForced(true);
		if (mode.equals(AuthUrls.actionRegisterToAuth)) {
			builder.setMessage(getResources().getString(R.string.sso_login_set_password_back));
		} else if (mode.equals(AuthUrls.actionRetrievePassword)){
			builder.setMessage(getResources().getString(R.string.sso_login_reset_password_back));
		}
		builder.setPositiveButton(getResources().getString(R.string.sso_ok),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});; 
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closing here discards the SMS code and the entered password; the earlier screens
				// were already finished.
				SetPasswordActivity.this.finish();
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void setupPasswordToggle() {
		final ImageView eyeIcon = (ImageView) findViewById(R.id.sso_password_eye);
		eyeIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Switching the transformation method toggles masking in place, and the eye icon's
				// background tracks the new state.
				if (passwordVisible) {
					passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
					eyeIcon.setBackgroundResource(R.drawable.sso_password_eye_normal);
					passwordVisible = false;
				} else {
					passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					eyeIcon.setBackgroundResource(R.drawable.sso_password_eye_active);
					passwordVisible = true;
				}


			}
		});
	}

	private void initViews() {

		passwordEdit = (EditText) findViewById(R.id.edt_sso_password);
		submitButton = (Button) findViewById(R.id.btn_sso_set_password);
		TextView panelTitle =(TextView) findViewById(R.id.txt_sso_panel);
		// Register mode labels the button "submit" and recovery mode labels it "done"; both use
		// the same submit handler, which branches on mode.
		if (mode.equals(AuthUrls.actionRegisterToAuth)) {
			panelTitle.setText(getResources().getString(R.string.sso_login_set_password));
			submitButton.setText(getResources().getString(R.string.submit));
		} else if (mode.equals(AuthUrls.actionRetrievePassword)){
			panelTitle.setText(getResources().getString(R.string.sso_login_reset_password));
			submitButton.setText(getResources().getString(R.string.done));
		}
	}
}
