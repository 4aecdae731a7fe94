/*
 * Parses one vendor's floor tile JSON into an F_Vendor with four parallel lists, one entry per
 * tile, and stores it in vendors under vendorId, replacing any earlier vendor with that id.
 */
package com.evrinex.homestyler.util.parsedObjects;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlooringParser {

    public HashMap<Integer,F_Vendor> vendors = new HashMap<Integer, F_Vendor>();

    public void addVendor(String value, int vendorId) {
        F_Vendor v = new F_Vendor();
        try {
            JSONObject jobj = new JSONObject(value);
            String baseUrl = jobj.getString("base-url");
            JSONArray fileData = jobj.getJSONArray("floortiles");

            for(int j = 0 ; j < fileData.length(); j++){
                // The path is base-url plus filename with nothing in between, e.g. "tiles/" and
                // "oak.png" give "tiles/oak.png". A missing filename, title or tileSize throws,
                // and the vendor is not stored.
                v.m_flooringList.add(baseUrl+fileData.getJSONObject(j).getString("filename"));
                v.m_titleList.add(fileData.getJSONObject(j).getString("title"));
                v.m_tileSizeList.add(fileData.getJSONObject(j).getInt("tileSize"));
                // A tile without a url gets "" so the lists stay the same length.
                v.m_flooringUrls.add(fileData.getJSONObject(j).optString("url", ""));
            }
            // adds the new vendor to the vendors list
            this.vendors.put(vendorId, v);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public HashMap<Integer, F_Vendor> getVendors() {
        return vendors;
    }


    public void setVendors(HashMap<Integer, F_Vendor> vendors) {
        this.vendors = vendors;
    }

    /**
     * Index i of each list describes the same tile, in the order of the floortiles array.
     */
    public class F_Vendor{

        public ArrayList<String> m_flooringList = new ArrayList<String>();
        public ArrayList<String> m_titleList = new ArrayList<String>();
        public ArrayList<Integer> m_tileSizeList = new ArrayList<Integer>();
        public ArrayList<String> m_flooringUrls = new ArrayList<String>();
    }

}
