/*
 * Shows an untitled progress dialog on a transparent window background. Its title comes from the
 * progress_dialog layout, is preset to the corner-analysis string for AnalyzeActivity, and can be
 * changed through setProgressTitle. Once initHelper has created an ImmersiveHelper, each show is
 * wrapped with applyImmersive before it and clearImmersive after it.
 */
package com.evrinex.homestyler.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evrinex.homestyler.AnalyzeActivity;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.immersive.ImmersiveHelper;

public class LoadingDialog extends Dialog
{
	private TextView titleView;
	private ImmersiveHelper blurHelper = null;
	
	public LoadingDialog(Activity activity)
	{
		super(activity);

		// requestWindowFeature has to come before setContentView, which runs below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final Window window = getWindow();
		if(window != null)
		{
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		LayoutInflater inflater = LayoutInflater.from(activity);

		// The root is inflated with no parent, so its layout params are not resolved against a
		// container.
		View root = inflater.inflate(R.layout.progress_dialog, null);

		titleView = (TextView) root.findViewById(R.id.progressDialogTitle);
		if (activity instanceof AnalyzeActivity)
		{
			String title = activity.getResources().getString(R.string.analyse_corners);
			titleView.setText(title);
		}
		setContentView(root);
		this.setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
			}
		});
	}
	
	public void initHelper(Activity activity) {
		// Repeated calls keep the first helper and the activity it was made with.
		if (blurHelper==null) {
			blurHelper = new ImmersiveHelper(activity);
		}
	}
	
	@Override
	public void show()
	{
		if (blurHelper!=null) {
			blurHelper.applyImmersive(getWindow());
		}
		super.show();
		if (blurHelper!=null) {
			blurHelper.clearImmersive(getWindow());
		}
	}

	/**
	 * This replaces any title set in the constructor, including the AnalyzeActivity one.
	 */
	public synchronized void setProgressTitle(String title)
	{
		titleView.setText(title);
	}
}
