// Stand-in for the jPCT-AE 3D engine (not served): com.threed.jpct.Config, global engine
// settings. Only the ones the app sets; the stand-in draws nothing, so they change nothing.
package com.threed.jpct;

public final class Config {

	public static boolean glTrilinear = true;
	public static boolean unloadImmediately = false;

	private Config() {
	}
}
