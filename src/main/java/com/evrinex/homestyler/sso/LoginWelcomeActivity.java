/*
 * Entry screen that offers login or registration. The login button forwards the home-page launch
 * extra to LoginActivity, which uses it to decide whether to finish after a successful token
 * login. Each of the three buttons closes this screen.
 */
package com.evrinex.homestyler.sso;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.TemBaseActivity;
import com.evrinex.homestyler.util.AuthUrls;

public class LoginWelcomeActivity extends TemBaseActivity {

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sso_welcome);
		setupBackButton();
		configureWindow();
		setupRegisterButton();
	}

	private void configureWindow() {
		//login button
		Button loginButton = (Button) findViewById(R.id.sso_wel_login);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginWelcomeActivity.this, LoginActivity.class);
				// The extra is copied through unchanged, so a null here stays null in
				// LoginActivity and makes it finish after signing in.
				intent.putExtra(AuthUrls.actionLoginFromHomePage, getIntent().getStringExtra(AuthUrls.actionLoginFromHomePage));
				startActivity(intent);	
				finish();
			}
		});

	}

	private void setupRegisterButton() {
		Button registerButton = (Button) findViewById(R.id.sso_wel_register);
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				// Unlike the login path, no extras are passed to registration.
				intent.setClass(LoginWelcomeActivity.this, RegisterActivity.class);
				startActivity(intent);	
				finish();

			}

		});

	}

	private void setupBackButton() {
		ImageView backwhite = (ImageView) findViewById(R.id.sso_nav_white);
		backwhite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginWelcomeActivity.this.finish();
			}
		});
	}
}
