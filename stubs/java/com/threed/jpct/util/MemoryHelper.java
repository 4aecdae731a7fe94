// Stand-in for the jPCT-AE 3D engine (not served): com.threed.jpct.util.MemoryHelper.
package com.threed.jpct.util;

public final class MemoryHelper {

	private MemoryHelper() {
	}

	/** Asks the VM to collect garbage and run pending finalizers. */
	public static void compact() {
		System.gc();
		System.runFinalization();
		System.gc();
	}
}
