package com.evrinex.homestyler.util;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Fragment kept across configuration changes because of setRetainInstance.
 */
public class SavedInstanceFragment extends Fragment {

	private Bundle savedState = null;

	public SavedInstanceFragment() {
		// retain this fragment including local variables on recreate
		setRetainInstance(true);
	}
}
