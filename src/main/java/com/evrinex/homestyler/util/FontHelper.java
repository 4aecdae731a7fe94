/*
 * Loads every font listed in Font once from the app's assets and hands out the cached Typeface for
 * an enum constant.
 */
package com.evrinex.homestyler.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.ArrayList;

public class FontHelper {

	static private FontHelper instance = null;

	/**
	 * The first call creates the instance from the application context; later calls ignore their
	 * context argument.
	 */
	static public FontHelper getInstance(Context context) {
		if (instance == null) {
			instance = new FontHelper(context.getApplicationContext());
		}
		return instance;
	}

	private ArrayList<Typeface> typefaces;

	private FontHelper(Context context) {
		// Load fonts only once on start up
		typefaces = new ArrayList<Typeface>();
		for (Font font : Font.values()) {
			Typeface typeface = Typeface.createFromAsset(context.getResources().getAssets(), font.assetPath);
			// Adding at an index works only because values() runs in declaration order and the
			// indexes are 0, 1, 2, 3. A gap or a reordering would throw IndexOutOfBoundsException.
			typefaces.add(font.index, typeface);
		}
	}

	public Typeface getTypeface(Font font) {
		return typefaces.get(font.index);
	}

	public enum Font {
		ICONS("fonts/font-icons/homestylermainicons.ttf", 0), CATALOG("fonts/font-icons/catalog.ttf", 1), DEFAULT(
				"fonts/default/regular.otf", 2), DEFAULT_BOLD("fonts/default/bold.otf", 3);

		public String assetPath;
		public int index;

		private Font(String assetPath, int index) {
			this.assetPath = assetPath;
			this.index = index;
		}

		/**
		 * Returns null for an index that no constant has, such as 4.
		 */
		public static Font fromIndex(int index) {
			for (Font font : Font.values()) {
				if (font.index == index) {
					return font;
				}
			}
			return null;
		}
	}

}
