/*
 * Process-wide singleton that pairs a BitmapMemoryCache with a FileCache. store writes to either
 * tier as requested. get checks memory first and falls back to disk only when fetchIfMissing is
 * set, reporting the tier through a one-element flag array. An exception or OutOfMemoryError
 * inside get yields null, the latter after emptying the memory cache.
 */
package com.evrinex.homestyler.util;

import android.app.Activity;

public class ImageCacheManager {
    
	private static ImageCacheManager instance;
	private static Object lock = new Object();
	
	public BitmapMemoryCache memoryCache;
	public FileCache diskCache;
	
	protected ImageCacheManager() {
		memoryCache = new BitmapMemoryCache();
	    diskCache = new FileCache();
	}
	
	public static ImageCacheManager getInstance() {

		// Checks the instance again inside the lock so two threads racing past the first check
		// create only one manager.
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new ImageCacheManager();
				}
			}
		}

		return instance;
	}
	
	
	public void clearMemoryCache() {
		memoryCache.clear();
	}
	
	
	public void store(String key, CachedImage image, boolean saveToDisk, boolean saveToMemory) {
		if (image == null || key == null) {
			return;
		}

		// Nothing is stored when both bitmap and data are null, but either one alone may be null
		// when handed to a cache.
		if (image.bitmap == null && image.data == null) {
			return;
		}

		if (saveToMemory) {
			memoryCache.put(key, image.bitmap, image.metadata, image.source);
	    }

		if (saveToDisk) {
			diskCache.saveBytes(key, image.data);
		}
	}
	
	// fetchedFromCache[0] is set to true when the memory cache was used, false when the disk cache was consulted.
	public CachedImage get(String key, boolean fetchIfMissing, boolean[] fetchedFromCache, Activity activity, boolean line) {
		
		CachedImage image = null;
		
		try {

			image = memoryCache.get(key);
			
	        if (image == null && fetchIfMissing) {
	            image = diskCache.loadBitmap(key, activity, line);
	            fetchedFromCache[0] = false;
	        } 
	        else {
	        	// Also set true when memory missed and fetchIfMissing is false, so true alone does
	        	// not mean an image was found.
	        	fetchedFromCache[0] = true;
	        }

	    } catch (Exception e) {
	    	image = null;
	    } 
        catch (OutOfMemoryError error) {
        	// Emptying the memory cache releases its bitmaps before null is returned.
        	clearMemoryCache();
        	image = null;
        }

	    return image;
	}
	
	
	public void clearAll() {
		memoryCache.clear();
		diskCache.clear();
	}   
 }
