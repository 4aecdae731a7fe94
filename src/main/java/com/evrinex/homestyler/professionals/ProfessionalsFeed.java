package com.evrinex.homestyler.professionals;

import java.util.HashMap;

/**
 * The professionals feed: its previews by user id.
 */
public class ProfessionalsFeed {

	private HashMap<String, Professional> hashPreviews = new HashMap<String, Professional>();

	/**
	 * The live map: previews are added and looked up through it.
	 */
	public HashMap<String, Professional> getHashPreviews() {
		return hashPreviews;
	}
}
