/*
 * Holds one activity entry with every value as a String, the heart and comment counts included.
 * Callers must parse those counts themselves and handle null or non-numeric text. commentCount is
 * the only field with a setter, so it is the only value these methods let change after the entry
 * is filled.
 */
package com.evrinex.homestyler.util.parsedObjects;

/**
 * One entry of a news stream ("activities" of a stream response): who did what to which asset.
 * Counts come as strings.
 */
public class NewsStreamDetails {

    private String activityType;
    private String actorId;
    private String actorName;
    private String actorImage;
    private String ownerId;
    private String ownerName;
    private String ownerImage;
    private String assetId;
    private String assetType;
    private String assetTitle;
    private String assetText;
    private String assetImage;
    /**
     * Text, not a number; a null or empty value has to be handled before any arithmetic.
     */
    private String heartCount;
    private String commentCount;

    public String getActivityType() {
        return activityType;
    }

    public String getActorId() {
        return actorId;
    }

    public String getActorName() {
        return actorName;
    }

    public String getActorImage() {
        return actorImage;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getOwnerImage() {
        return ownerImage;
    }

    public String getAssetId() {
        return assetId;
    }

    public String getAssetType() {
        return assetType;
    }

    public String getAssetTitle() {
        return assetTitle;
    }

    public String getAssetText() {
        return assetText;
    }

    public String getAssetImage() {
        return assetImage;
    }

    public String getHeartCount() {
        return heartCount;
    }

    public String getCommentCount() {
        return commentCount;
    }

    /**
     * Replaces the text as given, without checking that it is numeric.
     */
    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }
}
