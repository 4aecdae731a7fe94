/*
 * Static builders for JSON payloads: a product entry with one site reference and its image URLs, a
 * hotspot list with width, height and a type, and a camera description with a 3x3 rotation, four
 * back-wall corners and a vertical field of view. getHotspotsJsonForSaveDesign turns a flat int
 * array into Hotspot objects and hands them to generateHotspotsJson. Each builder prints a
 * JSONException and still returns what it built so far.
 */
package com.evrinex.homestyler.util.parsedObjects;

import CyriLia.Hotspot;

import android.util.SparseArray;

import com.threed.jpct.Matrix;
import com.threed.jpct.SimpleVector;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonGenerator {
	/**
	 * org.json's put removes the key when given a null value, so null arguments leave their keys
	 * out. imageUrls must be non-null, since the loop would throw a NullPointerException that is
	 * not caught.
	 */
	public static JSONObject generateProductJson(String url, float s, int z, String n, String v, 
			String vu, String t, String siteName, String siteUrl, String sitePrice,
			ArrayList<String> imageUrls) {
		JSONObject json = new JSONObject();
		JSONArray imagesArray = new JSONArray();
		JSONArray referencesArray = new JSONArray();
		try {
			json.put("u", url);
			json.put("s", s);
			json.put("z", z);
			json.put("n", n);
			json.put("v", v);
			json.put("vu", vu);
			json.put("t", t);
			
			JSONObject reference = new JSONObject();
			reference.put("n", siteName);
			reference.put("u", siteUrl);
			reference.put("p", sitePrice);
			referencesArray.put(reference);
			json.put("r", referencesArray);
			
			
			for (String imageUrl : imageUrls)
				imagesArray.put(imageUrl);
			
			json.put("images", imagesArray);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public static String generateHotspotsJson(int w, int h, int t, ArrayList<Hotspot> hotspots) {
		JSONObject json = new JSONObject();
		JSONArray jsonHotspots = new JSONArray();
		try {
			json.put("w", w);
			json.put("h", h);
			json.put("t", t);
			
			// Each hotspot becomes an {x, y, px, id} object, in list order, under "p".
			for (Hotspot hotspot : hotspots) {
				JSONObject j = new JSONObject();
				j.put("x", hotspot.getX());
				j.put("y", hotspot.getY());
				j.put("px", hotspot.getNumOfPixels());
				j.put("id", hotspot.getKey());
				
				jsonHotspots.put(j);
			}
			
			json.put("p", jsonHotspots);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

	// Generates a JsonString representing the data of save design according to
	// the Hotspot Json format on our server
	// genHotspots holds groups of 4 values: color index, x, y, pixel count

	public static String getHotspotsJsonForSaveDesign(int displayWitdh, int displayHeight, int type, int[] genHotspots,
			SparseArray<String> styleMap) {
		ArrayList<Hotspot> hotspots = new ArrayList<Hotspot>();
		// Groups whose color index has no entry in styleMap are dropped. E.g. {5, 10, 20, 300}
		// with styleMap mapping 5 to "a" gives one hotspot built as Hotspot("a", 10, 20, 300);
		// with no entry for 5 the result has an empty "p" array.
		for (int hotspotIndex = 0; hotspotIndex < genHotspots.length; hotspotIndex += 4) {
			String itemId = styleMap.get(genHotspots[hotspotIndex]);
			if (itemId != null) {
				int x = genHotspots[hotspotIndex + 1];
				int y = genHotspots[hotspotIndex + 2];
				int pixels = genHotspots[hotspotIndex + 3];
				hotspots.add(new Hotspot(itemId, x, y, pixels));
			}
		}
		String json = generateHotspotsJson(displayWitdh, displayHeight, type, hotspots);
		return json;
	}

	

	public static String getConcealJson(Matrix rotMat, SimpleVector topLeft, SimpleVector topRight,
			SimpleVector botRight, SimpleVector botLeft, double verticalFOV) {

		JSONObject json = new JSONObject();

		try {
			float[] mat = rotMat.getDump();
			float[] rotMatArray = new float[9];

			// Keep the 3x3 rotation part of the 4x4 matrix
			int c = 0;
			// Skips indexes 3, 7 and 11 and everything after 11, so of 16 values it keeps 0-2, 4-6
			// and 8-10, exactly nine, in dump order; a dump shorter than 12 would leave trailing
			// zeros.
			for (int i = 0; i < mat.length; i++) {
				if (((i + 1) % 4 != 0) && i <= 11) {
					rotMatArray[c] = mat[i];
					c++;
				}
			}

			JSONArray rotMatJA = new JSONArray();

			for (int i = 0; i < rotMatArray.length; i++) {
				rotMatJA.put(rotMatArray[i]);
			}

			json.put("Rotation-Matrix", rotMatJA);

			// Each corner is written as an {x, y, z} object from the SimpleVector fields.
			JSONObject topLeftJO = new JSONObject();
			topLeftJO.put("x", topLeft.x);
			topLeftJO.put("y", topLeft.y);
			topLeftJO.put("z", topLeft.z);

			json.put("Back-Wall-3D-Top-Left", topLeftJO);

			JSONObject topRightJO = new JSONObject();
			topRightJO.put("x", topRight.x);
			topRightJO.put("y", topRight.y);
			topRightJO.put("z", topRight.z);

			json.put("Back-Wall-3D-Top-Right", topRightJO);

			JSONObject botRightJO = new JSONObject();
			botRightJO.put("x", botRight.x);
			botRightJO.put("y", botRight.y);
			botRightJO.put("z", botRight.z);

			json.put("Back-Wall-3D-Bot-Right", botRightJO);

			JSONObject botLeftJO = new JSONObject();
			botLeftJO.put("x", botLeft.x);
			botLeftJO.put("y", botLeft.y);
			botLeftJO.put("z", botLeft.z);

			json.put("Back-Wall-3D-Bot-Left", botLeftJO);

			json.put("Vertical-FOV", verticalFOV);

		} catch (JSONException e) {
			e.printStackTrace();
		}


		return json.toString();
	}


}
