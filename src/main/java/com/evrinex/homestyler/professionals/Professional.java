package com.evrinex.homestyler.professionals;

/**
 * A professional as a feed preview or a followed professional: the id and the follower count.
 */
public class Professional {

	private String id;
	private int likes;

	public String getId() {
		return id;
	}

	/**
	 * Only the follower count changes; the id stays as parsed.
	 */
	public void setLikes(int likes) {
		this.likes = likes;
	}
}
