/*
 * Feeds vendor JSON strings to ColorsParser and FlooringParser, then reads back the records kept
 * in getVendors, keyed by the id passed to addVendor. The tests show that a vendor is stored only
 * when all of its entries parse. A bad colour, or a floor tile that has only a filename, leaves
 * its id absent from the map.
 */
package com.evrinex.homestyler.util.parsedObjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.evrinex.homestyler.AppTestRunner;

/** The colour picker's vendor JSON: colours and flooring. */
@RunWith(AppTestRunner.class)
public class VendorParsersTest {

    @Test
    public void colorsVendorReadsStringEncodedCategoriesAndPalettes() {
        ColorsParser parser = new ColorsParser();
        // Each category_map entry is itself a JSON string, hence the doubled escaping. The
        // palette's second entry is expected as the int that Color.parseColor gives for "#87ceeb",
        // with its title at the same index.
        parser.addVendor("{\"category_map\":[\"{\\\"cat_id\\\":\\\"1\\\",\\\"cat_color\\\":\\\"#ff0000\\\"}\"],"
                + "\"pallets\":[{\"cat_id\":\"1\",\"list\":[{\"title\":\"Red\",\"color\":\"#ff0000\"},"
                + "{\"title\":\"Sky\",\"color\":\"#87ceeb\"}]}]}", 3);
        ColorsParser.C_Vendor vendor = parser.getVendors().get(3);
        assertEquals("1", vendor.categoriesMap.get(0).cat_id);
        assertEquals(Color.parseColor("#87ceeb"), (int) vendor.m_colorList.get(1));
        assertEquals("Sky", vendor.m_titleList.get(1));
    }

    @Test
    public void malformedColourDropsTheWholeVendor() {
        ColorsParser parser = new ColorsParser();
        // "red-ish" is not a colour string the parser reads, so nothing at all is stored under id
        // 0.
        parser.addVendor("{\"category_map\":[],\"pallets\":[{\"cat_id\":\"1\",\"list\":[{\"title\":\"X\",\"color\":\"red-ish\"}]}]}", 0);
        assertFalse(parser.getVendors().containsKey(0));
    }

    @Test
    public void flooringJoinsBaseUrlAndDefaultsTheLink() {
        FlooringParser parser = new FlooringParser();
        parser.addVendor("{\"base-url\":\"http://h/f/\",\"floortiles\":[{\"filename\":\"oak.jpg\",\"title\":\"Oak\",\"tileSize\":40},"
                + "{\"filename\":\"ash.jpg\",\"title\":\"Ash\",\"tileSize\":30,\"url\":\"http://h/ash\"}]}", 1);
        FlooringParser.F_Vendor vendor = parser.getVendors().get(1);
        assertEquals("http://h/f/oak.jpg", vendor.m_flooringList.get(0));
        assertEquals(40, (int) vendor.m_tileSizeList.get(0));
        assertEquals("", vendor.m_flooringUrls.get(0));
        assertEquals("http://h/ash", vendor.m_flooringUrls.get(1));
        // A tile with only a filename and no title or tileSize causes vendor 2 to be dropped.
        parser.addVendor("{\"base-url\":\"x\",\"floortiles\":[{\"filename\":\"a.jpg\"}]}", 2);
        assertFalse(parser.getVendors().containsKey(2));
    }
}
