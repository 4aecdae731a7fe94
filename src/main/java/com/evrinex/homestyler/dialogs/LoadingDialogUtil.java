package com.evrinex.homestyler.dialogs;

import android.app.Activity;

/** Utility class to create and show LoadingDialogs */
public final class LoadingDialogUtil
{
	/**
	 * Create a LoadingDialog
	 * 
	 * @param progressString
	 *            Text message to be added to the dialog
	 * @param activity
	 *            Activity requesting the dialog
	 * @return The created LoadingDialog instance
	 */
	public static LoadingDialog createLoadingDialog(final String progressString, final Activity activity)
	{
		// The title passed here replaces the AnalyzeActivity default set in the constructor.
		final LoadingDialog loadingDialog = new LoadingDialog(activity);
		loadingDialog.setProgressTitle(progressString);
		// Back and outside taps will not close it, so the caller must dismiss it explicitly.
		loadingDialog.setCancelable(false);
		return loadingDialog;
	}

	/**
	 * Create and immediately show a LoadingDialog
	 * 
	 * @param progressString
	 *            Text message to be added to the dialog
	 * @param activity
	 *            Activity requesting the dialog
	 * @return The displayed LoadingDialog instance
	 */
	public static LoadingDialog showLoadingDialog(final String progressString, final Activity activity)
	{
		final LoadingDialog loadingDialog = createLoadingDialog(progressString, activity);
		loadingDialog.show();
		return loadingDialog;
	}
}
