/*
 * Represents a product made of child products, whose layout comes from a JSON detail file cached
 * on the device, or downloaded from the model URL when no cached copy exists. buildChildren fills
 * mChildren once. cloneMe copies the tree with fresh children reparented to the copy, while clone
 * shares the same child list. Each child gets a position converted to Y-up and a rotation
 * converted from degrees to radians.
 */
package com.evrinex.homestyler.database.obj;

import android.content.Context;

import com.evrinex.homestyler.helpers.debug.DebugLog;
import com.evrinex.homestyler.helpers.graphics3d.PositionRotator;
import com.evrinex.homestyler.util.io.FileUtils;
import com.evrinex.homestyler.util.net.HttpGetter;
import com.google.gson.Gson;
import com.threed.jpct.Object3D;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.LinkedList;

public class ProductAssembly extends Product {

    /**
     * Null until buildChildren, setChildren or cloneMe assigns it; cloneMe and
     * stripDuplicatedShadow iterate it, so they need it set first.
     */
    private LinkedList<Product> mChildren = null;

    public static final String sType = "Assembly";

    public ProductAssembly(String id, boolean top) {
        super(id, top);
    }

    @Override
    public Product cloneMe(Object3D shadow) {

        ProductAssembly p = new ProductAssembly(this.getInternalId(), true);
        p.copyFrom(this, shadow);

        p.mChildren = new LinkedList<Product>();

        for (Product child : mChildren) {
            Product c = child.cloneMe(shadow);
            // Each copied child gets the new copy p as parent.
            c.setParent(p);
            p.mChildren.add(c);
        }

        p.setModel(getModel());

        return p;
    }

    @Override
    public Product clone() {

        ProductAssembly p = new ProductAssembly(this.getInternalId(), true);
        p.copyFrom(this, null);
        // Shallow: both assemblies share one list, so adding or removing children on either shows
        // in both, and the children keep the original as parent.
        p.mChildren = this.mChildren;
        p.setModel(getModel());

        return p;
    }

    @Override
    public void stripDuplicatedShadow() {

        for (Product child : mChildren) {
            child.stripDuplicatedShadow();
        }

        super.stripDuplicatedShadow();
    }

    public LinkedList<Product> getChildren() {
        return mChildren;
    }

    public LinkedList<Product> buildChildren(Context ctx) {

        // Only a non-empty list is reused; an empty result, such as a detail file with no
        // products, is rebuilt from file or network on every call.
        if (mChildren != null && !mChildren.isEmpty()) return mChildren;

        mChildren = new LinkedList<Product>();


        String modelUrl = getModel().getModelUrl();
        Gson gson = new Gson();

        String localPath = getModelFileName();

        File filea = ctx != null ? ctx.getFileStreamPath(localPath) : null;
        ProductModelDetail prodModelDetail = null;
        // Without a Context there is no cache lookup or save, so the detail is always downloaded.
        if (filea != null && filea.exists()) {
            try {
                prodModelDetail = gson.fromJson(new FileReader(filea), ProductModelDetail.class);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (prodModelDetail == null) {
            // The download returns the text directly, so this call waits for it on the calling
            // thread.
            String productModelDetail = HttpGetter.downloadText(modelUrl);
            if(ctx != null) {
                DebugLog.logIfFalse(FileUtils.saveString(ctx, productModelDetail, getModelFileName()));
            }
            prodModelDetail = gson.fromJson(productModelDetail, ProductModelDetail.class);
        }

        if (prodModelDetail == null) {
            return mChildren;
        }
        ArrayList<ProductModelDetail.ProductSimple> products = prodModelDetail.getProducts();
        for (ProductModelDetail.ProductSimple s : products) {
            Product prod = new Product(s.id, true);
            prod.setParent(this);
            ProductModelDetail.Position pos = PositionRotator.toYUpPosition(s.position);
            prod.setPosition(pos.x, pos.y, pos.z);
            // Degrees to radians: 90 becomes 90 * π / 180 ≈ 1.5708.
            prod.setRotation(s.rotation * (float) Math.PI / 180f);
            mChildren.add(prod);
        }

        return mChildren;
    }

    public void setChildren(LinkedList<Product> children) {
        this.mChildren = children;
    }

    /* (non-Javadoc)
     * @see com.evrinex.homestyler.database.obj.Product#getModelFileName()
     */
    @Override
    public String getModelFileName() {
        // The timestamp is part of the name, so id "a1" with timestamp 5 gives "model_a1_5.json",
        // and a new timestamp makes buildChildren miss the older cached file.
        String ioLocation = "model_" + getInternalId() + "_" + getTimestamp() + ".json";
        return ioLocation;
    }

}
