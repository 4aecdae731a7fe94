// Stand-in for ARCore (com.google.ar.core; a device service, not served): the availability check
// the Application makes at start. Its answer is final (never transient): ARCore is supported and
// installed, since this stand-in's session is what the AR screen runs on.
package com.google.ar.core;

import android.content.Context;

public class ArCoreApk {

	public enum Availability {
		SUPPORTED_INSTALLED;

		public boolean isTransient() {
			return false;
		}

		public boolean isSupported() {
			return true;
		}
	}

	private static final ArCoreApk INSTANCE = new ArCoreApk();

	public static ArCoreApk getInstance() {
		return INSTANCE;
	}

	public Availability checkAvailability(Context context) {
		return Availability.SUPPORTED_INSTALLED;
	}
}
