/*
 * First step of registration. It posts the entered phone number to request an SMS code. A "{}"
 * reply moves on to AuthSmsCodeActivity with the number and the register-to-auth source. An error
 * reply either shows its msg or, for one specific error_code, shows a dialog that leads to
 * LoginActivity with the number prefilled.
 */
package com.evrinex.homestyler.sso;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AuthUrls;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends TemBaseActivity implements ResultListener {

	/**
	 * Captured on each button press and reused by both the SMS-code and login navigations, so it
	 * always holds the last number submitted.
	 */
	private String cellphoneNumber = null;

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sso_regester);
		setupActionBar();
		setupLicenseLink();
		setupSmsButton();
	}

	private void setupActionBar() {
		View actionBar = findViewById(R.id.sso_action_bar);

		//title
		TextView title = (TextView) actionBar.findViewById(R.id.sso_bar_nav_title);
		title.setText(getResources().getString(R.string.sign_up));

		//back
		ImageView back = (ImageView) actionBar.findViewById(R.id.sso_bar_nav_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}
		});
	}

	private void setupLicenseLink() {
		TextView license = (TextView) findViewById(R.id.txt_sso_license);
		license.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RegisterActivity.this,
						LicenceActivity.class);
				startActivity(intent);
				// This screen closes when the licence opens, so returning from the licence does
				// not come back here.
				finish();
			}
		});
	}	

	private void setupSmsButton() {
		Button smsButton = (Button) findViewById(R.id.btn_get_register_sms_code);
		smsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				EditText cellphone = (EditText) findViewById(R.id.edt_register_cellphone_number);
				// Trimmed so stray spaces are not sent as part of the mobile number.
				cellphoneNumber = cellphone.getText().toString().trim();
				requestSmsCode(RegisterActivity.this, cellphoneNumber);
			}
		});

	}

	@Override
	public void setResult(Object obj, String url) {
		String result = (String) obj ;
		// Only an exact "{}" body counts as success; any other text, even with extra whitespace,
		// goes to the error branch.
		if (result.equals("{}")) {
			Intent intent = new Intent();
			intent.putExtra(AuthUrls.actionSwitchSource,
					AuthUrls.actionRegisterToAuth);
			intent.putExtra("cellphoneNumber", cellphoneNumber);
			intent.setClass(this, AuthSmsCodeActivity.class);
			// This flag is reset before moving on, so later requests see it as false.
			AuthUrls.useTestServer = false;
			startActivity(intent);
			finish();
		} else {

			try {
				JSONObject mjson = new JSONObject(result);
				// getString throws if either msg or error_code is missing; the catch then reports
				// the error and no toast is shown.
				String msg = mjson.getString("msg");
				String errorMsg = mjson.getString("error_code");
				// Only this exact code opens the dialog; every other code toasts the server's
				// message.
				if (errorMsg.equals("100110204")) {
					configureWindow();
				} else {
					Toast.makeText(getApplicationContext(),
							msg, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
                AppUtils.printError(this, e);
            }
		}
	}

	private void requestSmsCode(Activity activity, String cellphoneNumber) {

		String smsurl = AuthUrls.createSmsCodeUrl;
		JSONObject mJson = new JSONObject();
		try {
			mJson.put("mobile", cellphoneNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String presenterData = mJson.toString();
		PostJsonEntityTask task = new PostJsonEntityTask(this, activity);
		// The null tag arrives in setResult, which ignores it.
		task.executeOn(AppState.executor, smsurl, presenterData, null);
	}

	/**
	 * Shows a two-button dialog. OK dismisses it and calls goToLogin, and Cancel only dismisses
	 * it, leaving the user on this screen.
	 */
	protected void configureWindow() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setInverseBackgroundForced(true);
		builder.setMessage(getResources().getString(R.string.sso_already_register_massage));
		builder.setPositiveButton(getResources().getString(R.string.sso_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						goToLogin();
					}
				});; 
				builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
	}

	/**
	 * Passes the register-to-login source so LoginActivity.initFields puts cellphoneNumber into
	 * the user-name field.
	 */
	private void goToLogin() {
		Intent intent = new Intent();
		intent.putExtra(AuthUrls.actionSwitchSource,
				AuthUrls.actionRegisterToLogin);
		intent.putExtra("cellphoneNumber", cellphoneNumber);
		intent.setClass(RegisterActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
}
