/*
 * Collects an e-mail address in a BaseDialog frame and asks the server to send a password reset.
 * Submitting checks the address, shows a blocking loading dialog, starts the server request and
 * dismisses. The second constructor ties the dialog to a parent dialog through a dismiss listener
 * that reads the emailSent flag.
 */
package com.evrinex.homestyler.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.ServerApiManager;

/**
 * Reset Password dialog
 */
public class ResetPasswordDialog extends BaseDialog {

	private EditText emailBox;
	/**
	 * Set only after a valid address is submitted; the dismiss listener reads it to choose between
	 * closing and reshowing the parent.
	 */
	private boolean emailSent = false;
	Dialog parentDialog;
	
	public ResetPasswordDialog(final Activity activity) {
		super(activity, R.style.custom_dialog);

		// The base constructor has already inflated reset_password into the frame, so this view
		// can be found here.
		emailBox = (EditText) findViewById(R.id.resetPasswordBox);
		this.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Patterns.EMAIL_ADDRESS must match the whole text. An empty or malformed box
				// shows the re-enter toast and leaves the dialog open.
				if (!Patterns.EMAIL_ADDRESS.matcher(emailBox.getText()).matches()) {
					AppUtils.showToast(activity.getResources().getString(R.string.re_enter_email), activity, null,
							false);
				} else {
					emailSent = true;
					ServerApiManager.getInstance().showBlockingLoadingDialog(activity);
					// Dismiss runs right after the request is started; it does not wait for a
					// response.
					ServerApiManager.getInstance().forgotPassword(activity, emailBox.getText().toString(), "secret");

					dismiss();
				}
			}

		});
	}

	public ResetPasswordDialog(final Activity activity, Dialog parent) {
		super(activity, R.style.custom_dialog);
		this.parentDialog = parent;
		emailBox = (EditText) findViewById(R.id.resetPasswordBox);
		findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!Patterns.EMAIL_ADDRESS.matcher(emailBox.getText()).matches()) {
					AppUtils.showToast(activity.getResources().getString(R.string.re_enter_email), activity, null,
							false);
				} else {
					emailSent = true;
					ServerApiManager.getInstance().showBlockingLoadingDialog(activity);
					ServerApiManager.getInstance().forgotPassword(activity, emailBox.getText().toString(), "secret");
					dismiss();
				}
			}
		});

		// On dismiss, close the parent dialog if the e-mail was sent,
		// otherwise show it again
		this.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Without a parent, dismissing does nothing extra.
				if (parentDialog != null)
					if (emailSent)
						parentDialog.dismiss();
					else
						parentDialog.show();
			}
		});
	}

	@Override
	protected int getContentLayoutId()
	{
		return R.layout.reset_password;
	}
	
	@Override
	protected int getWidthDimenId() {
		return R.dimen.dialog_find_friends_width;
	}
	
	
	@Override
	protected int getHeightDimenId() {
		return R.dimen.dialog_find_friends_height;
	}
	
	@Override
	protected int getTopMarginDimenId() {
		// A nonzero top margin makes BaseDialog pin the window to the top center.
		return R.dimen.dialog_find_friends_search_margin_top;
	}
	
	@Override
	protected int getLeftIconId() {
		return 0;
	}
	
	@Override
	protected int getTitleStringId() {
		return R.string.reset_password;
	}
	
	@Override
	protected int getTitleColorId()
	{
		return R.color.C858282;
	}
	
	@Override
	protected int getDividerDrawableId() {
		return R.drawable.find_friends_line_dark;
	}
	
	@Override
	protected boolean showBackButton() {
		return false;
	}
}
