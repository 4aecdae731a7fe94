/*
 * Holds six independent URL strings for a product's assets with plain getters and setters; nothing
 * is validated and each stays null until set.
 */
package com.evrinex.homestyler.database.obj;

/**
 * container for model, texture, binary, normalized, obj and txtr URLs
 *
 */
public class ProductModel {
    /**
     * Read by ProductAssembly.buildChildren as the download source of the child layout JSON when
     * no cached file is found.
     */
    private String modelUrl;
    private String textureUrl;
    private String modelBinaryUrl;
    private String modelNormalizedUrl;
    private String objUrl;
    private String txtrUrl;

    public String getModelUrl() {
        return modelUrl;
    }

    public String getTextureUrl() {
        return textureUrl;
    }

    public String getModelBinaryUrl() {
        return modelBinaryUrl;
    }

    public String getModelNormalizedUrl() {
        return modelNormalizedUrl;
    }

    public void setModelUrl(String modelUrl) {
        this.modelUrl = modelUrl;
    }


    public void setTextureUrl(String textureUrl) {
        this.textureUrl = textureUrl;
    }

    public void setModelBinaryUrl(String modelBinaryUrl) {
        this.modelBinaryUrl = modelBinaryUrl;
    }

    public void setModelNormalizedUrl(String modelNormalizedUrl) {
        this.modelNormalizedUrl = modelNormalizedUrl;
    }

    public String getObjUrl() {
        return objUrl;
    }

    public void setObjUrl(String objUrl) {
        this.objUrl = objUrl;
    }


    public String getTxtrUrl() {
        return txtrUrl;
    }

    public void setTxtrUrl(String txtrUrl) {
        this.txtrUrl = txtrUrl;
    }
}
