/*
 * Carrier for a response listing GridviewItem entries; the getter and setter pass the list itself,
 * without copying it.
 */
package com.evrinex.gson;

import com.evrinex.homestyler.database.obj.GridviewItem;

import java.util.ArrayList;

public class ResponseGridviewItems {

    private ArrayList<GridviewItem> items;

    public ArrayList<GridviewItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<GridviewItem> items) {
        this.items = items;
    }

}
