/*
 * addVendor parses one vendor's JSON into three lists that line up by index: full file URL, title
 * and tile size. It stores the result under vendorId, replacing any earlier vendor with that id.
 */
package com.evrinex.homestyler.util.parsedObjects;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wallpaper twin of FlooringParser: a vendor's JSON is {"base-url": ..., "wallpapers": [{"filename",
 * "title", "tileSize"}, ...]}.
 */
public class WallpapersParser {

    public HashMap<Integer,W_Vendor> vendors = new HashMap<Integer, W_Vendor>();

    public void addVendor(String value, int vendorId) {
        W_Vendor v = new W_Vendor();
        try {
            JSONObject jobj = new JSONObject(value);
            // The base is joined to each filename as plain text, e.g. "base/" + "a.jpg" gives
            // "base/a.jpg", so the base must end with its own separator.
            String baseUrl = jobj.getString("base-url");
            JSONArray fileData = jobj.getJSONArray("wallpapers");

            // If any entry lacks filename, title or an integer tileSize, the loop throws and the
            // partly filled vendor is dropped, while an older vendor under the same id stays.
            for(int j = 0 ; j < fileData.length(); j++){
                v.m_wallpapersList.add(baseUrl+fileData.getJSONObject(j).getString("filename"));
                v.m_titleList.add(fileData.getJSONObject(j).getString("title"));
                v.mTileSize.add(fileData.getJSONObject(j).getInt("tileSize"));
            }
            this.vendors.put(vendorId, v);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public HashMap<Integer, W_Vendor> getVendors() {
        return vendors;
    }

    /**
     * A non-static inner class, so each instance is tied to a parser; entry i of each list
     * describes the same wallpaper.
     */
    public class W_Vendor{

        public ArrayList<String> m_wallpapersList = new ArrayList<String>();
        public ArrayList<String> m_titleList = new ArrayList<String>();
        public ArrayList<Integer> mTileSize = new ArrayList<Integer>();
    }

}
