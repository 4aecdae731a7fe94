package com.evrinex.homestyler.ar;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.ar.core.Session;

/**
 * Helper to track the display rotations.
 */
public class DisplayRotationHelper implements DisplayManager.DisplayListener {
    private final Context context;
    /**
     * Default display, queried again for rotation at each update.
     */
    private final Display display;
    private boolean viewportChanged;
    private int viewportWidth;
    private int viewportHeight;

    /**
     * Constructs the DisplayRotationHelper but does not register the listener yet.
     *
     * @param context Cannot be null.
     */
    public DisplayRotationHelper(Context context) {
        this.context = context;
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = w.getDefaultDisplay();
    }

    /**
     * Registers the display listener.
     */
    public void registerListener() {
        ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                .registerDisplayListener(this, null);
    }

    /**
     * Unregisters the display listener.
     */
    public void unregisterListener() {
        ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                .unregisterDisplayListener(this);
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // Any display change, including rotation, forces geometry to be resent on the next
        // updateSession.
        viewportChanged = true;
    }

    /**
     * Records a change in surface dimensions. This will be later used by {@link
     * #updateSession(Session)}.
     *
     * @param width  the updated width of the surface.
     * @param height the updated height of the surface.
     */
    public void updateViewport(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        // Size is only stored here and applied to the session on the next updateSession.
        viewportChanged = true;
    }

    /**
     * Updates the session display geometry if changed.
     *
     * @param session the {@link Session} object to update if display geometry changed.
     */
    public void updateSession(Session session) {
        // Calls the session only when something changed, then clears the flag.
        if (viewportChanged) {
            session.setDisplayGeometry(display.getRotation(), viewportWidth, viewportHeight);
            viewportChanged = false;
        }
    }

    public int getRotation() {

        return display.getRotation();
    }
}
