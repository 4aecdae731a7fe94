/*
 * Pairs a Bitmap with a name, a tag and an int id. The one-argument constructor takes the next id
 * from a class-wide counter under the class lock and names the image with
 * ImageConstants.previewFileName of that id. The four-argument constructor stores all values as
 * given and leaves the counter alone.
 */
package com.evrinex.homestyler.util;

import android.graphics.Bitmap;

public class CachedBitmap {

	public Bitmap bitmap;
	private String name;
	private String tag;
	private int id;
	/**
	 * idCounter is shared by all instances and advanced by the single-argument constructor, which starts at id 2.
	 */
	private static int idCounter = 1;

	public CachedBitmap(Bitmap bitmap) {
		int nextId;
		synchronized (CachedBitmap.class) {
			nextId = ++idCounter;
		}
		new CachedBitmap(ImageConstants.previewFileName(nextId), null, nextId, bitmap);
		this.name = ImageConstants.previewFileName(nextId);
		this.tag = null;
		this.id = nextId;
		this.bitmap = bitmap;
	}

	public CachedBitmap(String name, String tag, int id, Bitmap bitmap) {
		this.name = name;
		this.tag = tag;
		this.id = id;
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getName() {
		return name;
	}

	public String getTag() {
		return tag;
	}

	void setTag(String _tag) {
		tag = _tag;
	}

	/**
	 * Returns the shared counter, which is the last id issued to any instance, not this object's
	 * id.
	 */
	public int getIdCounter() {
		return idCounter;
	}

	public String getTagValue() {
		return getTag();
	}

	public Bitmap getImage() {
		return getBitmap();
	}

	public String getLabel() {
		return getName();
	}

	public void setName(String name) {
		setTag(name);
	}

}
