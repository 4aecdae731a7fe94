package com.evrinex.homestyler.helpers.task;

import android.view.animation.Animation;

/**
 * Empty {@link Animation.AnimationListener}: subclasses override only the callbacks they need.
 */
public abstract class AnimationListenerAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Does nothing, so a subclass that needs only the end callback overrides just this one.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
