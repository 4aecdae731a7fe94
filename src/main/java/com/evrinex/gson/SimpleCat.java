package com.evrinex.gson;

import com.evrinex.homestyler.database.obj.Categories;

import java.util.ArrayList;

/**
 * A top-level catalog category as the categories response lists it under "items".
 */
public class SimpleCat {

    public String id;
    public String name;
    /** Sub-categories; empty, not null, when the response has none. */
    public ArrayList<Categories> categories = new ArrayList<Categories>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the list held by this object, not a copy, so changes made by the caller show here.
     */
    public ArrayList<Categories> getCategories() {
        return categories;
    }
}
