/*
 * Small settings menu placed at the top right of the screen at a vertical position the caller
 * gives, offering sign in or sign out, info, and feedback. The sign-in row's label reflects the
 * login state when the dialog is built, and the click handler checks the state again when tapped.
 * Each choice starts its action and then cancels the menu.
 */
package com.evrinex.homestyler.dialogs;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.ActivityHelper;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.ServerApiManager;

/**
 * Setting dialog
 */
public class SettingsDialog extends Dialog implements View.OnClickListener {

	private Activity activity;

	public SettingsDialog(final Activity activity, int y) {
		super(activity);
		this.activity = activity;
		// Must come before setContentView, because window features cannot be requested once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog_setting, null);
		getWindow().setDimAmount(0);
		setContentView(view);
		// Positioning needs the activity field assigned above to read the offset dimension.
		positionWindow(y);

		// get status
		TextView statusTxt = (TextView) this.findViewById(R.id.txt_login_status);
		boolean isLoggedIn = AppUtils2.isLoggedIn(activity);
		if (isLoggedIn) {
			// The label is set once at construction; signing in or out elsewhere while the menu is
			// open does not update it.
			statusTxt.setText(activity.getResources().getString(R.string.sign_out));
		} else {
			statusTxt.setText(activity.getResources().getString(R.string.sign_in));
		}

		// init listener
		findViewById(R.id.dialog_login_status).setOnClickListener(this);
		findViewById(R.id.dialog_setting).setOnClickListener(this);
		findViewById(R.id.dialog_feedback).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_login_status:
				// The login state is checked again at tap time rather than relying on the label.
				if (AppUtils2.isLoggedIn(this.activity)) {
					confirmSignOut();
				} else {
					ServerApiManager.getInstance().startLoginActivity(activity, (ActionBar) null);
				}
				// The menu is cancelled right after the action starts. The sign-out question is a
				// separate dialog built on the activity, so it stays up.
				cancel();
				break;
			case R.id.dialog_setting:
				AppUtils2.showInfoDialog(this.activity);
				cancel();
				break;
			case R.id.dialog_feedback:
				AppUtils2.sendFeedback(this.activity);
				cancel();
				break;
		}
	}

	private void positionWindow(int y) {
		Window window = this.getWindow();
		WindowManager.LayoutParams wmlp = window.getAttributes();

		window.setGravity(Gravity.RIGHT | Gravity.TOP);
		// With top gravity, y is the distance from the top edge. For example, y = 200 with an
		// offset dimension of 40 px places the window 160 px down.
		wmlp.y = y - (int) this.activity.getResources().getDimension(R.dimen.dialog_coordinate_offset_x);

		window.setAttributes(wmlp);
	}

	private void confirmSignOut() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(R.string.menu_option_log_out);
		builder.setMessage(R.string.are_you_sure_sign_out);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sign-out happens only on Yes; No just closes the question.
				ActivityHelper.signOut(SettingsDialog.this.activity);
				dialog.dismiss();
			}
		});
		// Disregard message button
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create();

		builder.show();
	}
}
