/*
 * Holds one cached image as public mutable fields: the decoded bitmap, its encoded bytes, Sanselan
 * metadata and a source string. The three-argument constructor leaves the byte data null.
 */
package com.evrinex.homestyler.util;

import android.graphics.Bitmap;

import org.apache.sanselan.common.IImageMetadata;

public class CachedImage {

	public Bitmap bitmap;
	public byte[] data;
	public IImageMetadata metadata;
	public String source;
	
	public CachedImage() {
	}
	
	public CachedImage(Bitmap bitmap, IImageMetadata metadata, String source) {
		this(bitmap, metadata, null, source);
	}
	
	public CachedImage(Bitmap bitmap, IImageMetadata metadata, byte[] data, String source) {
		
		this.bitmap = bitmap;
		this.metadata = metadata;
		this.data = data;
		this.source = source;
	}
}
