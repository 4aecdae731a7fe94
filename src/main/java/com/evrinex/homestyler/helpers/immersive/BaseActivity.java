package com.evrinex.homestyler.helpers.immersive;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity base that keeps the screen in the platform's immersive mode through ImmersiveModeHelper,
 * which also puts the flags back whenever the window regains focus.
 */
public class BaseActivity extends Activity {

    private final ImmersiveModeHelper immersiveModeHelper = new ImmersiveModeHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags go on the decor view, the window's top view, so they cover all content set
        // later.
        immersiveModeHelper.apply(this, getWindow().getDecorView());
    }
}
