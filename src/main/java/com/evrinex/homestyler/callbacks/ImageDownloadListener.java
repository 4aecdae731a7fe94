/*
 * Callback that receives the ImageLoader that finished downloading, along with the path string.
 */
package com.evrinex.homestyler.callbacks;

import com.evrinex.homestyler.util.ImageLoader;

public interface ImageDownloadListener {
	public void onImageDownloadComplete(ImageLoader loader, String path);
}
