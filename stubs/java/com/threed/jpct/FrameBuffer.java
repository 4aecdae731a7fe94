// Stand-in for the jPCT-AE 3D engine (not served): com.threed.jpct.FrameBuffer, the render target
// size. Nothing is drawn into it.
package com.threed.jpct;

import javax.microedition.khronos.opengles.GL10;

public class FrameBuffer {

	private final int width, height;
	private RGBColor clearColor = RGBColor.BLACK;
	private boolean disposed;

	public FrameBuffer(GL10 gl, int width, int height) {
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

	public int getCenterX() {
		return width / 2;
	}

	public int getCenterY() {
		return height / 2;
	}

	public void clear() {
		clear(RGBColor.BLACK);
	}

	public void clear(RGBColor color) {
		clearColor = color;
	}

	public RGBColor getClearColor() {
		return clearColor;
	}

	public void display() {
	}

	public void dispose() {
		disposed = true;
	}

	public boolean isDisposed() {
		return disposed;
	}
}
