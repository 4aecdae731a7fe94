/*
 * Applies an activity's immersive system UI flags to another window in two calls. applyImmersive
 * marks the window not focusable and sets the flags on its decor view. The window stays not
 * focusable until clearImmersive is called on it.
 */
package com.evrinex.homestyler.util.immersive;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evrinex.homestyler.helpers.platform.PlatformFactory;

public class ImmersiveHelper {
    private int immersiveFlags;

    public ImmersiveHelper(Activity activity) {
        immersiveFlags = PlatformFactory.getPlatform().getImmersiveFlags(activity);
    }

    public void applyImmersive(Window window) {
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            View decor = window.getDecorView();
            if(decor !=null) {
                decor.setFocusable(false);
                // Replaces the decor's flags outright, whereas ImmersiveDialog ORs them into the
                // existing ones.
                decor.setSystemUiVisibility(immersiveFlags);
            }
        }
    }

    public void clearImmersive(Window window) {
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }
}
