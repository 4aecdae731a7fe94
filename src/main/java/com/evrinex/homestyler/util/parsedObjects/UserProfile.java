/*
 * Holds a user's likes, follows and profile counts for the app to read and change. The collections
 * start empty. Getters return the live collections, so callers add and remove in place. Setters
 * replace a whole list. The followings set and both professional collections have no setter and
 * can change only through what their getters return.
 */
package com.evrinex.homestyler.util.parsedObjects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import com.evrinex.homestyler.professionals.Professional;

/**
 * What a user has liked and followed, and the counts and designs of a profile.
 */
public class UserProfile
{
	/**
	 * A List, so a lookup by contains is linear and the same id can be added twice.
	 */
	private List<String> myLikedItemsIDs = new ArrayList<String>();
	private ArrayList<Item> myLikedDesignsArray = new ArrayList<Item>();
	private ArrayList<Item> myLikedArticlsArray = new ArrayList<Item>();
	/**
	 * A HashSet gives constant-time membership checks and keeps no duplicate ids.
	 */
	private HashSet<String> myFollowingsHashSet = new HashSet<String>();
	/**
	 * Nothing here keeps these ids in step with myLikedProfessionals, so callers must update both.
	 */
	private HashSet<String> myLikedProfessionalsIDs = new HashSet<String>();
	private ArrayList<Professional> myLikedProfessionals = new ArrayList<Professional>();
	private ArrayList<Item> mobileDesignsWorkingArray = new ArrayList<Item>();
	/**
	 * An int, while webDesignsCount below is a String as received, so the two design counts are
	 * read differently.
	 */
	private int mobileDesignsCount;
	private String webDesignsCount;
	/**
	 * These counts have setters only, so nothing in this class reads them back.
	 */
	private int userLikes;
	private int followersCount;
	private int followingCount;
	private int articlesCount;
	private int professionalsCount;

	public List<String> getMyLikedItemsIDs() { return myLikedItemsIDs; }
	public void setMyLikedItemsIDs(List<String> myLikedItemsIDs) { this.myLikedItemsIDs = myLikedItemsIDs; }

	public ArrayList<Item> getMyLikedDesignsArray() { return myLikedDesignsArray; }
	public void setMyLikedDesignsArray(ArrayList<Item> myLikedDesignsArray) { this.myLikedDesignsArray = myLikedDesignsArray; }

	public ArrayList<Item> getMyLikedArticlsArray() { return myLikedArticlsArray; }
	public void setMyLikedArticlsArray(ArrayList<Item> myLikedArticlsArray) { this.myLikedArticlsArray = myLikedArticlsArray; }

	public HashSet<String> getMyFollowingsHashSet() { return myFollowingsHashSet; }

	public HashSet<String> getMyLikedProfessionalsIDs() { return myLikedProfessionalsIDs; }

	public ArrayList<Professional> getMyLikedProfessionals() { return myLikedProfessionals; }

	public ArrayList<Item> getMobileDesignsWorkingArray() { return mobileDesignsWorkingArray; }
	public void setMobileDesignsWorkingArray(ArrayList<Item> mobileDesignsWorkingArray) { this.mobileDesignsWorkingArray = mobileDesignsWorkingArray; }

	public int getMobileDesignsCount() { return mobileDesignsCount; }
	public void setMobileDesignsCount(int mobileDesignsCount) { this.mobileDesignsCount = mobileDesignsCount; }

	public String getWebDesignsCount() { return webDesignsCount; }
	public void setWebDesignsCount(String webDesignsCount) { this.webDesignsCount = webDesignsCount; }

	public void setUserLikes(int userLikes) { this.userLikes = userLikes; }
	public void setFollowersCount(int followersCount) { this.followersCount = followersCount; }
	public void setFollowingCount(int followingCount) { this.followingCount = followingCount; }
	public void setArticlesCount(int articlesCount) { this.articlesCount = articlesCount; }
	public void setProfessionalsCount(int professionalsCount) { this.professionalsCount = professionalsCount; }
}
