/*
 * Represents one listed entry with its counts, author, links and optional shopping-list and
 * hotspot data, and it can be built in several ways: as a copy of another Item with a new like
 * flag, position and id; from a JSON object keyed "lk", "cmt", "u", "n" whose author comes from
 * the current user in AppCache; from a NewsStreamDetails record; or from two other JSON shapes
 * read mostly through AppUtils2 helpers. The JSON constructors catch any exception, so a failed
 * parse leaves the fields assigned before the failure and Java defaults for the rest.
 * AppState.hashItems maps item ids to Items, and checkIfItemAllreadyExistInCache reads it.
 */
package com.evrinex.homestyler.util.parsedObjects;

import CyriLia.Hotspot;
import CyriLia.JNIHotspotResult;

import android.content.Context;

import com.evrinex.homestyler.hotspots.HotspotImageData;
import com.evrinex.homestyler.shoppinglist.ShoppingListProduct;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class Item implements Serializable
{
	/**
	 * Fixed so that serialized instances still deserialize after the class is recompiled, as long
	 * as the fields stay compatible.
	 */
	private static final long serialVersionUID = 46547646L;
	
	String itemType;
	int likes;
	int comments;
	String itemID;
	int rank;
	String url;
	String title;
	private String savedDesignDate;
	public boolean needsUpdate = false;
	private boolean local = false;
	 String description;
	 boolean isLikedOnUser = false;
	 /**
	  * Only the (JSONObject, int, boolean) constructor sets a nonzero value, and only when
	  * useDesignStream is true; otherwise the position goes to relativePosition and this stays 0.
	  */
	 int designStreamPosition = 0;
	 int relativePosition = 0;
	 String pro;
	 String userID;
	 String userThumb;
	 String author;
	 String content;
	 ArrayList<String> images = new ArrayList<String>();
	 String er;
	 String ai;
	 int status;
	 public int shoppingListCount;
	 public ArrayList<ShoppingListProduct> shoppingListProducts;
	 public String redesignResponse = null;
	 /**
	  * Null until set; the copy constructor gives the copy its own JNIHotspotResult holding the
	  * same Hotspot objects, while hotspotsImageData is shared as is.
	  */
	 public JNIHotspotResult hotspots;
	public HotspotImageData hotspotsImageData;
	public boolean alreadyCheckedForHotspots = false;

	
	public Item()
	{
	}
	
     /**
      * Copies the source item field by field, then replaces the like flag, relative position and
      * id with the arguments; er and designStreamPosition are not copied and stay at their
      * defaults. The images list is duplicated, but shoppingListProducts and hotspotsImageData
      * point to the same objects as the source. item.images must be non-null, since its size() is
      * read.
      */
     public Item(Item item, boolean isLiked, int relativePosition, String itemID)
	 {
		 this.itemType  = item.itemType;
		 this.likes = item.likes;
		 this.comments = item.comments;
		 this.rank = item.rank;
		 this.url = item.url;
		 this.title = item.title;
		 this.description = item.description;
		 this.pro = item.pro;
		 this.userID = item.userID;
		 this.userThumb = item.userThumb;
		 this.author = item.author;
		 this.content = item.content;
		 // Sized to the source list and filled with its strings, so adding or removing images on
		 // one item does not change the other.
		 this.images = new ArrayList<String>(item.images.size());
		 this.images.addAll(item.images);
		 this.status = item.status;
		 this.ai = item.ai;
		 this.savedDesignDate = item.savedDesignDate;
		 this.needsUpdate = item.needsUpdate;
		 this.local  = item.local;
		 this.shoppingListCount = item.shoppingListCount;
		 this.redesignResponse = item.redesignResponse;
		 this.shoppingListProducts = item.shoppingListProducts;
		 // Rebuilt element by element so the copy's hotspot list is separate from the source's; a
		 // null source leaves hotspots null.
		 if(item.hotspots != null){
			 this.hotspots = new JNIHotspotResult();
			 for(int  i = 0; i < item.hotspots.getHotspotList().size(); i++){
				 hotspots.addHotspot(item.hotspots.getHotspotList().get(i));
			 }
		 }
		 this.hotspotsImageData =  item.hotspotsImageData;
		 this.alreadyCheckedForHotspots = item.alreadyCheckedForHotspots;
		 
	
		 this.isLikedOnUser = isLiked;
		 this.relativePosition = relativePosition;
		 this.itemID = itemID;
     }
     
     

	/**
	 * Reads "lk", "cmt", "id", "u", "n", "description", "ai", "status" and "t" with
	 * getInt/getString, which throw when a key is missing; the exception goes to
	 * AppUtils.printError and parsing stops there. itemType is always "1" and rank 0, the pro
	 * flag, thumbnail and author name come from the user cached in AppCache rather than from the
	 * JSON, and userID is not set.
	 */
	public Item(Context c, int p_itemPosition, JSONObject JSONObj)
	{

		try
		{
			// Parse nested JSON objects that arrive as strings
			Iterator<?> keys = JSONObj.keys();
			// Any value whose text starts with "{" is replaced by a parsed JSONObject under the
			// same key, so an object sent as a string becomes a real object; this changes the
			// caller's JSONObject too.
			while(keys.hasNext() ) {
				String key = (String)keys.next();
				String theRest = JSONObj.get(key).toString();
				if( theRest.startsWith("{") )
					JSONObj.put( key, new JSONObject( theRest.toString() ) );
			}
			
			relativePosition = p_itemPosition;
			itemType = "1";
			likes = JSONObj.getInt("lk");
			comments = JSONObj.getInt("cmt");
			itemID = JSONObj.getString("id");
			rank = 0;
			url = JSONObj.getString("u");
			title = JSONObj.getString("n");
			description = JSONObj.getString("description");
			pro = AppCache.getUserDetails().getIsPro();
			userThumb = AppCache.getUserDetails().getUrlUserThumbnail();
			author =  AppCache.getUserDetails().getFullName();
			ai = JSONObj.getString("ai");
			status = JSONObj.getInt("status");
			// "t" is a count of seconds held as a string; times 1000 gives milliseconds, e.g.
			// "1400000000" becomes 1400000000000 before formatting. A non-numeric value throws
			// NumberFormatException, which the catch handles.
			long millis = Long.valueOf(JSONObj.getString("t")) * 1000;
			savedDesignDate = AppUtils.formatDate(millis);
			shoppingListCount = AppUtils2.optInt(JSONObj, "pcnt");
		}
		catch (Exception e)
		{
			AppUtils.printError(c, e);
		}		
	}
	
	
	/**
	 * Has no try block, so a non-numeric comment or heart count makes Integer.valueOf throw to the
	 * caller. er is set to "-1", pro to "false", images to an empty list, and rank, both
	 * positions, status and shoppingListCount to 0.
	 */
	public Item(NewsStreamDetails streamDetails){
		ai = null;
		comments = Integer.valueOf(streamDetails.getCommentCount());
		content = null;
		description = streamDetails.getAssetText();
		designStreamPosition = 0;
		er = "-1";
		images = new ArrayList<String>();
		isLikedOnUser = false;
		itemID = streamDetails.getAssetId();
		itemType = streamDetails.getAssetType();
		likes = Integer.valueOf( streamDetails.getHeartCount());
		local = false;
		needsUpdate = false;
		pro = "false";
		rank = 0;
		redesignResponse = null;
		relativePosition = 0;
		savedDesignDate = null;
		shoppingListCount = 0;
		shoppingListProducts = null;
		status = 0;
		title = streamDetails.getAssetTitle();
		url = streamDetails.getAssetImage();
		// For "FEATURE", "PUBLISH" or "ARTICLE" activities the owner is used as author; for any
		// other activity type, including null, the actor is. For example, a "PUBLISH" entry takes
		// getOwnerName(), getOwnerId() and getOwnerImage().
		if("FEATURE".equals(streamDetails.getActivityType()) || "PUBLISH".equals(streamDetails.getActivityType()) || "ARTICLE".equals(streamDetails.getActivityType()) ){
			author= streamDetails.getOwnerName();
			userID = streamDetails.getOwnerId();
			userThumb = streamDetails.getOwnerImage();
		}else{
			author= streamDetails.getActorName();
			userID = streamDetails.getActorId();
			userThumb = streamDetails.getActorImage();
		}
	}
	
	

	
	/**
	 * Takes type and id from the caller and reads the rest through AppUtils2.optInt/optString.
	 * itemType must be non-null: the check near the end calls equals on it, and the resulting
	 * exception would only be printed, after every other field is set.
	 */
	public Item(JSONObject jsonObj, int p_itemPosition, String itemType, String itemID)
	{

		try
		{
			// Parse nested JSON objects that arrive as strings
			Iterator<?> keys = jsonObj.keys();
			while(keys.hasNext() ) {
				String key = (String)keys.next();
				String theRest = jsonObj.get(key).toString();
				if( theRest.startsWith("{") )
					jsonObj.put( key, new JSONObject( theRest.toString() ) );
			}
			
			relativePosition = p_itemPosition;
			this.itemType = itemType;
			this.itemID = itemID;
			likes = AppUtils2.optInt(jsonObj,"lk");
			comments = AppUtils2.optInt(jsonObj,"cmt");
			rank = AppUtils2.optInt(jsonObj,"rnk");
			url = AppUtils2.optString(jsonObj,"url");
			title = AppUtils2.optString(jsonObj,"title");
			description = AppUtils2.optString(jsonObj,"d");
			pro = AppUtils2.optString(jsonObj,"pro");
			userID = AppUtils2.optString(jsonObj,"uid");
			content =  AppUtils2.optString(jsonObj,"content");
			userThumb = AppUtils2.optString(jsonObj,"uthumb");
			ai = AppUtils2.optString(jsonObj,"ai");
			shoppingListCount = AppUtils2.optInt(jsonObj, "pcnt");
			// Falls back to "uname" when optString gives null for "author"; likewise title falls
			// back to "t" below.
			if(AppUtils2.optString(jsonObj,"author") != null){
				this.author = AppUtils2.optString(jsonObj,"author");
			}else{
				this.author = AppUtils2.optString(jsonObj,"uname");
			}
			if(this.title == null){
				this.title = AppUtils2.optString(jsonObj,"t");
			}
			// For type "3" the "c" value, when present, replaces what "content" gave.
			if(itemType.equals("3") && jsonObj.has("c")){
				content = jsonObj.getString("c");
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Used by ItemsParser with useDesignStream true. Reads every field through the AppUtils2
	 * helpers, including the type from "tp" and the id from "id".
	 */
	public Item(JSONObject JSONObj, int relativePosition, boolean useDesignStream)
	{
		try
		{
			if(useDesignStream){
				designStreamPosition = relativePosition;
			}else{
				this.relativePosition = relativePosition;
			}
			itemType = AppUtils2.optString(JSONObj,"tp");
			likes = AppUtils2.optInt(JSONObj,"lk");
			comments = AppUtils2.optInt(JSONObj,"cmt");
			itemID = AppUtils2.optString(JSONObj,"id");
			rank = AppUtils2.optInt(JSONObj,"rnk");
			url = AppUtils2.optString(JSONObj,"url");
			title = AppUtils2.optString(JSONObj,"t");
			description = AppUtils2.optString(JSONObj,"d");
			pro = AppUtils2.optString(JSONObj,"pro");
			userID = AppUtils2.optString(JSONObj,"uid");
			userThumb = AppUtils2.optString(JSONObj,"uthumb");
			author = AppUtils2.optString(JSONObj,"author");
			shoppingListCount = AppUtils2.optInt(JSONObj, "pcnt");
			
			// Type "4" is treated as type "1" from here on, e.g. {"tp":"4"} yields getItemType()
			// equal to "1".
			if ("4".equals(itemType))
				itemType = "1";
			

			if ("3".equals(itemType)){
				content =  AppUtils2.optString(JSONObj,"c");
			}
				
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the item with this id in AppState.hashItems and copies this item's relativePosition
	 * onto that cached instance; this item itself is unchanged. Nothing happens when the map is
	 * null or holds no entry for the id.
	 */
	public void checkIfItemAllreadyExistInCache(){
		if(AppState.hashItems != null){
			Item updatedItem = AppState.hashItems.get(getItemID());
			if(updatedItem != null){
				updatedItem.setRelativePosition(getRelativePosition());
			}
		}
	}
	
	

	public String getItemType()
	{
		return itemType;
	}
	
	public void setItemType(String itemType)
	{
		this.itemType = itemType;
	}

	public int getLikes()
	{
		return likes;
	}
	
	public void setLikes(int likes)
	{
		this.likes = likes;
	}

	public int getComments()
	{
		return comments;
	}
	
	public void setComments(int comments)
	{
		this.comments = comments;
	}

	public int getRank()
	{
		return rank;
	}
	
	public void setRank(int rank)
	{
		this.rank = rank;
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public boolean isLikedOnUser()
	{
		return isLikedOnUser;
	}
	
	public void setLikedOnUser(boolean isLikedOnUser)
	{
		this.isLikedOnUser = isLikedOnUser;
	}
	
	public int getDesignStreamPosition()
	{
		return designStreamPosition;
	}
	
	public void setDesignStreamPosition(int dPosition)
	{
		designStreamPosition = dPosition;
	}

	
	public String getItemID()
	{
		return itemID;
	}
	
	public void setItemID(String itemID)
	{
		this.itemID = itemID;
	}

	
	public String getPro()
	{
		return pro;
	}
	
	public void setPro(String pro)
	{
		this.pro = pro;
	}		

	
	public String getUserID()
	{
		return userID;
	}
	
	public void setUserID(String userID)
	{
		this.userID = userID;
	}
	
	
	public String getUserThumb()
	{
		return userThumb;
	}
	
	public void setUserThumb(String userThumb)
	{
		this.userThumb = userThumb;
	}		
	
	
	public String getAuthor()
	{
		return author;
	}
	
	public void setAuthor(String author)
	{
		this.author = author;
	}	

	
	public String getContent()
	{
		return content;
	}
	
	public void setContent(String content)
	{
		this.content = content;
	}
	
	
	/**
	 * Returns the live list, so changes by the caller affect this item.
	 */
	public ArrayList<String> getImages()
	{
		return images;
	}
	
	public void setImages(ArrayList<String> images)
	{
		this.images = images;
	}	
	
	
	public String getEr()
	{
		return er;
	}
	
	public void setEr(String er)
	{
		this.er = er;
	}
	
	
	public int getStatus()
	{
		return status;
	}
	
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	public String getAi()
	{
		return ai;
	}
	
	public void setAi(String ai)
	{
		this.ai = ai;
	}

	public String getSavedDesignDate() {
		return savedDesignDate;
	}

	public void setSavedDesignDate(String savedDesignDate) {
		this.savedDesignDate = savedDesignDate;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public int getRelativePosition() {
		return relativePosition;
	}

	public void setRelativePosition(int relativePosition) {
		this.relativePosition = relativePosition;
		
	}

	public boolean isNeedsUpdate() {
		return needsUpdate;
	}

	public void setNeedsUpdate(boolean needsUpdate) {
		this.needsUpdate = needsUpdate;
	}


	
}
