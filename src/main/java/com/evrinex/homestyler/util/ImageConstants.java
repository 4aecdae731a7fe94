/*
 * Holds shared static settings for the app: configuration values set when the class first loads,
 * constant character tables, and a category-id-to-key map built on first use.
 */
package com.evrinex.homestyler.util;

import android.util.SparseArray;

import com.evrinex.homestyler.helpers.ConfigUrls;

public class ImageConstants {

    /**
     * This block may assign fields that are declared further down. Those fields have no
     * initializers of their own, so nothing overwrites these values afterwards.
     */
    static
    {
        // Both values come from ConfigUrls: the main config URL and a fallback.
        apiKey = ConfigUrls.getConfigUrl();
        apiSecret = ConfigUrls.getFallbackConfigUrl();
        // HockeyApp takes only a 32-hex app id; the deployment's own id goes here.
        clientId = "00000000000000000000000000000000";
        enabled = false;
    }

    public static final char hexDigits[] = {
            '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0',
            '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'
    };
    public static final int indexTable[] = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0
    };
    public static boolean enabled;
    public static final String defaultValues[] = {"0", "143"};
    private static SparseArray<String> categoryNames;
    public static String apiKey;
    public static String apiSecret;
    public static String clientId;
    public static final char separators[] = {
            '&', '<', '>', '/', '\\', '"', '\'', '?', '+', '*', 
            '%', '(', ')', '$', '_', '-'
    };
    /**
     * This is Integer.MAX_VALUE as text, "2147483647".
     */
    public static final String maxIntValue = String.valueOf(0x7fffffff);

    /**
     * For example, index 3 gives "preview_3.jpg".
     */
    public static String previewFileName(int index) {
        return "preview_" + index + ".jpg";
    }

    /**
     * The map is built on the first call and the same instance is returned after that. For
     * example, 27 maps to "cat_kitchen", and an id not listed gives null from get.
     */
    public static SparseArray<String> getCategoryNames() {
        if (categoryNames == null) {

            categoryNames = new SparseArray<>();
            categoryNames.put(15, "cat_sofas");
            categoryNames.put(21, "cat_diningrom");
            categoryNames.put(27, "cat_kitchen");
            categoryNames.put(41, "cat_bath");
            categoryNames.put(48, "cat_bedroom");
            categoryNames.put(62, "cat_laundry");
            categoryNames.put(67, "cat_art");
            categoryNames.put(55, "cat_office");
            categoryNames.put(72, "cat_electronics");
            categoryNames.put(77, "cat_lighting_and_fans");
            categoryNames.put(81, "categories_icons_treesandplants");
            categoryNames.put(85, "categories_icons_outdoorlvng");
            categoryNames.put(89, "categories_icons_outdooracc");

        }
        return categoryNames;
    }
}
