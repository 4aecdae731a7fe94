/*
 * Adds the platform's immersive system UI flags to a window's decor view and keeps them applied.
 * apply() sets the flags once. On API 18 and up, it also registers a focus listener that sets them
 * again whenever the window regains focus. The listener holds the activity and view through weak
 * references, so it skips the update once either has been collected.
 */
package com.evrinex.homestyler.helpers.immersive;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.evrinex.homestyler.helpers.platform.PlatformFactory;
import com.evrinex.homestyler.helpers.reserved.ReservedPlaceholder;

import java.lang.ref.WeakReference;

/**
 * This class is a bridge for Immersive Mode
 */
class ImmersiveModeHelper {

    private ReservedPlaceholder windowHelper = null;
    private View decorView = null;

    void applyImmersive(Activity activity, boolean android) {
    }

    public void apply(Activity activity, View decorView) {

        this.decorView = decorView;
        applySystemUiFlags(activity, decorView);

        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        final WeakReference<View> viewRef = new WeakReference<View>(decorView);
        // re-apply the flags whenever the window regains focus
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // OnWindowFocusChangeListener exists only from API 18, so older versions get the flags
            // just once.
            decorView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    if (hasFocus) {

                        Activity activity = activityRef.get();
                        View view = viewRef.get();
                        if (activity != null && view != null) {
                            applySystemUiFlags(activity, view);
                        }
                    }

                }
            });
        }
    }

    // adds the platform's system UI flags to the view's current ones
    private static void applySystemUiFlags(Activity activity, View decorView) {

        int s = PlatformFactory.getPlatform().getImmersiveFlags(activity);
        int flags = decorView.getSystemUiVisibility();
        // bit or with the new flags
        flags |= s;
        decorView.setSystemUiVisibility(flags);
    }
}
