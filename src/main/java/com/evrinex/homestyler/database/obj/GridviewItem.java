package com.evrinex.homestyler.database.obj;

/**
 * One product of a category's product list ("items" of the products-by-category response).
 */
public class GridviewItem {

    private String id;
    private String name;
    private String vendor;
    private String vendorUrl;
    /**
     * Starts empty, so when the response has no images callers can loop over them without a null
     * check.
     */
    private String[] images = new String[0];
    /** "Assembly" for a product made of other products */
    private String productType;
    /** Integer as a string */
    private String zIndex;
    private ProductModel model;
    private BoundingBox boundingBox;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVendorUrl() {
        return vendorUrl;
    }

    /**
     * Returns the array itself, so a change to an element is seen by this item.
     */
    public String[] getImages() {
        return images;
    }

    public String getProductType() {
        return productType;
    }

    public String getzIndex() {
        return zIndex;
    }

    public ProductModel getModel() {
        return model;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /** Size of the product along each axis */
    public static class BoundingBox {
        private float xLen, yLen, zLen;

        public float getxLen() {
            return xLen;
        }

        public float getyLen() {
            return yLen;
        }

        public float getzLen() {
            return zLen;
        }
    }
}
