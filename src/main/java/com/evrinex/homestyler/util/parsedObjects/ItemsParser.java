/*
 * Parses a response holding an int "er" and an "items" array into a list of Item and a map from
 * item id to Item, both built in one pass by parseItems.
 */
package com.evrinex.homestyler.util.parsedObjects;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemsParser
{
	ArrayList<Item> items = new ArrayList<Item>();
	HashMap<String ,Item> hashItems = new HashMap<String ,Item>();
	int er;

	public ItemsParser(Context c)
	{
	}

	/**
	 * Replaces both collections, then builds each Item in design-stream mode at position
	 * startPosition + i, e.g. startPosition 20 gives 20, 21, 22. A repeated id keeps both items in
	 * the list but only the later one in the map; a failure stops the loop, keeping items parsed
	 * so far.
	 */
	public void parseItems(JSONArray itemsArray, int startPosition){
		try{
			items = new ArrayList<Item>();
			hashItems = new HashMap<String, Item>();
			for(int i =0; i < itemsArray.length(); i++){
				Item item = new Item((JSONObject) itemsArray.get(i), startPosition + i, true);
				items.add(item);
				hashItems.put(item.getItemID(), item);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	public ItemsParser(Context c, String response, int startPosition)
	{
		try
		{
			JSONObject dataJsonObj = new JSONObject(response);
			// If "er" is missing or not an int, the exception is printed and items are never
			// parsed, leaving both collections empty.
			er = dataJsonObj.getInt("er");
			parseItems(dataJsonObj.getJSONArray("items"), startPosition);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	public ArrayList<Item> getItems()
	{
		return items;
	}
	
	public void setItems(ArrayList<Item> items)
	{
		this.items = items;
	}

	public HashMap<String, Item> getHashItems()
	{
		return hashItems;
	}
	
	public void setHashItems(HashMap<String, Item> hashItems)
	{
		this.hashItems = hashItems;
	}
	
	public int getEr()
	{
		return er;
	}
	
	public void setEr(int er)
	{
		this.er = er;
	}

}
