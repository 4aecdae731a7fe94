package com.evrinex.homestyler.database.obj;

import java.util.ArrayList;

/**
 * A catalog category below the top level; a category without sub-categories holds products.
 */
public class Categories {

    private String id;
    private String name;
    /** Sub-categories; empty, not null, when the response has none. */
    private ArrayList<Categories> categories = new ArrayList<Categories>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The live list, not a copy: changes made through it change this category's sub-categories.
     */
    public ArrayList<Categories> getCategories() {
        return categories;
    }
}
