package com.evrinex.homestyler.util.parsedObjects;

/**
 * One user who liked a design: name "n", photo URL "p" and id, as the asset likes reply gives
 * them.
 */
public class UserLikeDesign
{
	private String n;
	private String p;
	private String id;

	/**
	 * All three are stored as given; none is checked for null.
	 */
	public UserLikeDesign(String n, String p, String id)
	{
		this.n = n;
		this.p = p;
		this.id = id;
	}

	public String getN() { return n; }

	public String getP() { return p; }

	public String getId() { return id; }
}
