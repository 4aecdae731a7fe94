// Stand-in for the jPCT-AE 3D engine (not served): com.threed.jpct.FrameBuffer, the render target
// size. Nothing is drawn into it, so clear, display and dispose have nothing to do.
package com.threed.jpct;

import javax.microedition.khronos.opengles.GL10;

public class FrameBuffer {

	private final int width, height;

	public FrameBuffer(GL10 gl, int width, int height) {
		// The GL context is ignored.
		this(width, height);
	}

	public FrameBuffer(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void clear() {
	}

	public void clear(RGBColor color) {
	}

	public void display() {
	}

	public void dispose() {
	}
}
