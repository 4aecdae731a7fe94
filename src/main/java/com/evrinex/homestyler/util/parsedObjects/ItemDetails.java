/*
 * Holds the detail view of one item: the constructor sets counts, title, id, type, the
 * withComments string and a position, and a later call to parseItemDetails or
 * parseItemDetailsFromFullScreen fills the author, content, images and other fields from a JSON
 * string. Both parse methods read every key with get methods, so one missing or mistyped key stops
 * parsing at that point; the exception is passed to AppUtils.printError and the fields set before
 * it keep their new values.
 */
package com.evrinex.homestyler.util.parsedObjects;

import android.content.Context;

import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemDetails {
	Context m_context;
	String title;
	String type;
	String itemID;
	int numLikes;
	int numComments;
	boolean isLiked;
	String userName;
	String er;
	/**
	 * Starts empty and is only appended to by the parse methods, so parsing twice lists every
	 * image twice.
	 */
	ArrayList<String> images = new ArrayList<String>();
	String userThumb;
	String userID;
	String content;
	String discription;
	String isProfessional;
	String withComments;
	int position;

	public ItemDetails(int numComments, int numLikes, String title, String id, String type, String withComments, int position){
		this.numComments = numComments;
		this.numLikes = numLikes;
		this.title = title;
		this.itemID = id;
		this.type = type;
		this.withComments = withComments;
		this.position = position;
	}
	
	
	/**
	 * Unpacks object values sent as strings the same way Item does, then reads content, images,
	 * counts, author and flags. The like state is not in the JSON: it is true when the current
	 * user's liked-item ids in AppCache contain the itemID given to the constructor, since this
	 * method never reads "id".
	 */
	public void parseItemDetails(String itemDetails){
		try {
			JSONObject item = new JSONObject(itemDetails);

			// Parse nested JSON objects that arrive as strings
			Iterator<?> keys = item.keys();
			while(keys.hasNext() ) {
				String key = (String)keys.next();
				String theRest = item.get(key).toString();
				if( theRest.startsWith("{") )
					item.put( key, new JSONObject( theRest.toString() ) );
			}
			
			content = item.getString("content");
			JSONArray imagesArray = item.getJSONArray("images");
			for(int j =0 ; j < imagesArray.length(); j++){
				// Each array element is cast to String, so a non-string entry throws
				// ClassCastException and stops parsing with the images added so far.
				images.add((String) imagesArray.get(j));
			}
			numLikes = item.getInt("lk");
			numComments = item.getInt("cmt");
			userName = item.getString("uname");
			userThumb = item.getString("uthumb");
			userID = item.getString("uid");
			discription = item.getString("d");
			isProfessional = item.getString("pro");
			er = item.getString("er");
			isLiked = AppCache.getUserDetails().getUserProfile().getMyLikedItemsIDs().contains(itemID);
			
		} catch (Exception e) {
			AppUtils.printError(m_context, e);
		}
		
	}
	


	/**
	 * Full-screen variant that also sets title and type and overwrites itemID from "id", and does
	 * not touch isLiked. Images are appended just as in parseItemDetails.
	 */
	public void parseItemDetailsFromFullScreen(String itemDetails){
		try {
			JSONObject item = new JSONObject(itemDetails);

			// Parse nested JSON objects that arrive as strings
			Iterator<?> keys = item.keys();
			while(keys.hasNext() ) {
				String key = (String)keys.next();
				String theRest = item.get(key).toString();
				if( theRest.startsWith("{") )
					item.put( key, new JSONObject( theRest.toString() ) );
			}
			// Because "title", "id" and "type" are read near the end, a failure on an earlier key
			// leaves the constructor's title, id and type in place.
			content = item.getString("content");
			
			JSONArray images_ = item.getJSONArray("images");
			for(int j =0 ; j < images_.length(); j++){
				images.add((String) images_.get(j));
			}
			
			userName = item.getString("uname");
			userThumb = item.getString("uthumb");
			userID = item.getString("uid");
			discription = item.getString("d");
			isProfessional = item.getString("pro");
			numLikes = item.getInt("lk");
			numComments = item.getInt("cmt");
			title = item.getString("title");
			itemID = item.getString("id");
			er = item.getString("er");
			type = item.getString("type");
			
		} catch (Exception e) {
			AppUtils.printError(m_context, e);
		}
		
	}

	
	public String getWithComments() {
		return withComments;
	}

	public void setWithComments(String withComments) {
		this.withComments = withComments;
	}

	
	
	public int getNumComments() {
		return numComments;
	}


	public void setNumComments(int numComments) {
		this.numComments = numComments;
	}


	public String getUserName() {
		return userName;
	}


	public void setUserName(String userName) {
		this.userName = userName;
	}


	public int getNumLikes() {
		return numLikes;
	}


	public void setNumLikes(int numLikes) {
		this.numLikes = numLikes;
	}


	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}


	public String getUserThumb() {
		return userThumb;
	}


	public void setUserThumb(String userThumb) {
		this.userThumb = userThumb;
	}


	public String getUserID() {
		return userID;
	}


	public void setUserID(String userID) {
		this.userID = userID;
	}


	public String getItemID() {
		return itemID;
	}


	public void setItemID(String itemID) {
		this.itemID = itemID;
	}


	public String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}


	public String getContent() {
		return content;
	}


	public void setContent(String content) {
		this.content = content;
	}


	public ArrayList<String> getImages() {
		return images;
	}


	public void setImages(ArrayList<String> images) {
		this.images = images;
	}


	public String getDiscription() {
		return discription;
	}


	public void setDiscription(String discription) {
		this.discription = discription;
	}


	public String getIsProfessional() {
		return isProfessional;
	}


	public void setIsProfessional(String isProfessional) {
		this.isProfessional = isProfessional;
	}


	public void setIsLiked(boolean liked){
		isLiked = liked;
	}
	
	/**
	 * Boxes the primitive field, so the result is never null.
	 */
	public Boolean getIsLiked() {
		return isLiked;
	}

	public String getEr() {
		return er;
	}

	public void setEr(String er) {
		this.er = er;
	}


	public int getPosition() {
		return position;
	}


	public void setPosition(int position) {
		this.position = position;
	}
}
