/*
 * Shows a dialog in the owning activity's immersive mode: while the window is marked not
 * focusable, the platform's immersive flags are OR-ed into the decor view's current system UI
 * flags, the dialog is shown, and the not-focusable flag is then cleared so the dialog can take
 * focus and input.
 */
package com.evrinex.homestyler.util.immersive;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evrinex.homestyler.helpers.platform.PlatformFactory;

public class ImmersiveDialog extends Dialog{
	private int mUIImmersiveState = 0;
	
	public ImmersiveDialog(Context context) {
		this(context, 0);		
	}
	
	private ImmersiveDialog(Context context, int themeResId) {
		super(context, themeResId);
		// The cast means the context must be an Activity, or construction throws a
		// ClassCastException.
		mUIImmersiveState = PlatformFactory.getPlatform().getImmersiveFlags((Activity)context);
	}
	
	@Override
    public void show() {
		Window window = getWindow();
		// With no window, nothing is shown.
		if(window != null) {
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			View decor = window.getDecorView();
			if(decor !=null) {
				decor.setFocusable(false);	
				int systemUI = decor.getSystemUiVisibility();
				systemUI |= mUIImmersiveState;
				decor.setSystemUiVisibility(systemUI);
			}
			super.show();
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	}
}
