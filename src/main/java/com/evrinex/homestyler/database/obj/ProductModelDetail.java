/*
 * Gson target for an assembly's layout JSON: a list of child entries, each with an id, a position
 * and a rotation in degrees.
 */
package com.evrinex.homestyler.database.obj;

import java.util.ArrayList;

public class ProductModelDetail {
    /**
     * Gson matches by field name, so the JSON key must be "Products" with a capital P.
     */
    private ArrayList<ProductSimple> Products;

    public ArrayList<ProductSimple> getProducts() {
        return Products;
    }

    public void setProducts(ArrayList<ProductSimple> products) {
        this.Products = products;
    }

    public class ProductSimple {
        public String id;
        public Position position;
        public float rotation;

        public ProductSimple() {
        }
    }


    public class Position {
        public float x;
        public float y;
        public float z;

        public Position() {
        }
    }
}
