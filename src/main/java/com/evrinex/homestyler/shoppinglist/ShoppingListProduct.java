package com.evrinex.homestyler.shoppinglist;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One product of a design's shopping list, as the product list reply describes it.
 */
public class ShoppingListProduct implements Serializable {

    public String id;
    public String vendor;
    public String name;
    public String vendorUrl;
    public String price;
    public String link;
    public String thumbUrl;
    /**
     * Starts empty so getThumbnailUrl can call isEmpty on it; that method never reads thumbUrl.
     */
    public ArrayList<String> images = new ArrayList<String>();

    /**
     * The first product image, or null when the product has none.
     */
    public String getThumbnailUrl() {
        return images.isEmpty() ? null : images.get(0);
    }
}
