/*
 * Adds a broadcast receiver for Android 5.1 and later that learns which app the user chose in a
 * share chooser. It reads the chosen ComponentName from the intent extras. It then hands that
 * app's package name, the current activity and the received intent to ShareHelper. Missing extras,
 * a value that is not a ComponentName, or no current activity in AppState each make the broadcast
 * a no-op.
 */
package com.evrinex.homestyler.helpers.platform;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evrinex.homestyler.dialogs.ShareHelper;
import com.evrinex.homestyler.util.AppState;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
class LollipopMR1 extends LollipopPlatform {
	public static class SharedTargetChooserBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context mContext, Intent shareIntent) {
			if (shareIntent.getExtras() != null) {
				Object shareChosen = shareIntent.getExtras().get(Intent.EXTRA_CHOSEN_COMPONENT);
				if (shareChosen != null && ComponentName.class.isInstance(shareChosen)) {
					ComponentName chosenComponent = (ComponentName) shareChosen;
					if (AppState.getCurrentActivity() != null) {
						ShareHelper.shareContent(chosenComponent.getPackageName(), AppState.getCurrentActivity(),
								shareIntent, false);
					}
				}
			}
			
		}
		
	}
}
