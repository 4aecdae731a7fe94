package com.evrinex.homestyler.util.parsedObjects;

/**
 * One user who liked a design: name "n", photo URL "p" and id, as the asset likes reply gives
 * them.
 */
public class UserLikeDesign
{
	private String name;
	private String photoUrl;
	private String id;

	/**
	 * Values are stored as given. A null is kept and handed back by the getter.
	 */
	public UserLikeDesign(String name, String photoUrl, String id)
	{
		this.name = name;
		this.photoUrl = photoUrl;
		this.id = id;
	}

	public String getName() { return name; }

	public String getPhotoUrl() { return photoUrl; }

	public String getId() { return id; }
}
