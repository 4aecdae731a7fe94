// Stand-in for the jPCT-AE 3D engine (not served): com.threed.jpct.RGBColor, a colour with
// components 0..255.
package com.threed.jpct;

import java.io.Serializable;

public class RGBColor implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final RGBColor BLACK = new RGBColor(0, 0, 0);
	public static final RGBColor WHITE = new RGBColor(255, 255, 255);

	private final int r, g, b, a;

	public RGBColor(int r, int g, int b) {
		this(r, g, b, 255);
	}

	public RGBColor(int r, int g, int b, int a) {
		this.r = clamp(r);
		this.g = clamp(g);
		this.b = clamp(b);
		this.a = clamp(a);
	}

	private static int clamp(int c) {
		return Math.max(0, Math.min(255, c));
	}

	public int getRed() {
		return r;
	}

	public int getGreen() {
		return g;
	}

	public int getBlue() {
		return b;
	}

	public int getAlpha() {
		return a;
	}

	public int getARGB() {
		return a << 24 | r << 16 | g << 8 | b;
	}
}
