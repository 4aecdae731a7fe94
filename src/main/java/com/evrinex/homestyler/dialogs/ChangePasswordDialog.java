/*
 * Lets the cached user change their password through a click handler on the change button. The
 * handler checks the typed current password against the value stored under "password" in the app
 * preferences, then requires the new and confirm fields to match and be non-empty. Only then does
 * it show a blocking loading dialog, send the new password with the cached user details through
 * ServerApiManager.editUser, and dismiss. However the dialog is dismissed, its dismiss listener
 * detaches the button listener and shows parentDialog again if one was passed.
 */
package com.evrinex.homestyler.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.ServerApiManager;

public class ChangePasswordDialog extends BaseDialog{
			
	private Button	 			changeButton;	
	private EditText			currentPasswordField;
	private EditText			newPasswordField;
	private EditText			confirmPasswordField;		

	
	public ChangePasswordDialog(final Activity activity, final Dialog parentDialog){
		super(activity, R.style.custom_dialog);		
		changeButton = (Button) findViewById(R.id.changePasswordBtn);
		currentPasswordField = (EditText) findViewById(R.id.currentPassword);
		newPasswordField = (EditText) findViewById(R.id.newPassword);
		confirmPasswordField = (EditText) findViewById(R.id.confirmPassword);
		
		changeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				String currentTyped = currentPasswordField.getText().toString();
				SharedPreferences prefs = AppUtils2.getPreferences(activity);
				String currentStored = prefs.getString("password", null);
				String md5_hash = AppUtils2.digestHex("MD5", currentTyped);
				// Each failed check shows a toast and returns, so the dialog stays open for the
				// user to correct the fields.
				if (!currentTyped.equals(currentStored)) {
					AppUtils.showToastResource(R.string.change_password_current_incorrect, activity, false);
					return;
				}				
				if(!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString()))
				{
					AppUtils.showToastResource(R.string.change_passwords_no_match, activity, false);
					return;
				}
				// This is checked after the match test, so two empty fields pass the match and
				// stop here; error_at_least is formatted with 1 as the minimum length.
				if (newPasswordField.length() < 1) {
					AppUtils.showToast(activity.getString(R.string.error_at_least, 1), activity,null, false);
					return;
				}
				
					DebugLog.logText("user changed password");
					// The blocking loading dialog is shown before the request, and this dialog is
					// dismissed right after it, so nothing in this class closes the loading
					// dialog.
					ServerApiManager.getInstance().showBlockingLoadingDialog(activity);
					ServerApiManager.getInstance().editUser(AppCache.getUserDetails(), true, newPasswordField.getText().toString(), activity);
					dismiss();
				
			}
		});
		
		this.setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Clearing the listener and the field drops the button's hold on the anonymous
				// listener, which captures the activity. Reshowing parentDialog returns the user
				// to the dialog that opened this one.
				changeButton.setOnClickListener(null);
				changeButton = null;			
				if(parentDialog != null)
				{
					parentDialog.show();
				}
			}
		});
	}		

	@Override
	protected int getContentLayoutId() {
		return R.layout.change_password;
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
		return R.dimen.dialog_find_friends_search_margin_top;
	}

	@Override
	protected int getLeftIconId() {
		return 0;
	}

	@Override
	protected int getTitleStringId() {
		return R.string.change_password;
	}

	@Override
	protected int getTitleColorId() {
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
