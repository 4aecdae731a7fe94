package com.evrinex.homestyler.room3d;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * Translucent GL view over the photo for the 3D renderers (room box, product scene, wallpaper
 * render): RGBA colour with the given depth and stencil bits.
 */
public class SceneView extends GLSurfaceView {

    public SceneView(GLSurfaceView.Renderer renderer, Context context, int depthBits, int stencilBits,
            boolean preserveContextOnPause) {
        super(context);
        // An alpha channel plus a translucent surface let pixels cleared to transparent show the
        // photo under the view.
        setEGLConfigChooser(8, 8, 8, 8, depthBits, stencilBits);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setPreserveEGLContextOnPause(preserveContextOnPause);
        setRenderer(renderer);
    }
}
