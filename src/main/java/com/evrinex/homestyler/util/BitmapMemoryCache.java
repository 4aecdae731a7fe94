/*
 * In-memory bitmap cache keyed by id that tracks the byte size of its bitmaps and evicts entries
 * when the total passes a limit. put and remove keep currentSize in step with the map, and put
 * calls trimToSize after each insert. Sizes count only bitmap pixels, not metadata or url.
 */
package com.evrinex.homestyler.util;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BitmapMemoryCache {

	/**
	 * The ConcurrentHashMap copies the empty LinkedHashMap's contents, so eviction follows the
	 * ConcurrentHashMap's own iteration order.
	 */
	private Map<String,CachedImage> cacheMap = new ConcurrentHashMap<String, CachedImage>(new LinkedHashMap<String, CachedImage>(10, 0.75f, true));
	public BitmapMemoryCache()
	{
		// Field initialisers run before this body, so the 1000000 default below is always
		// replaced; for example, a 192 MB heap limit gives 32 MB.
		setMaxSize(Runtime.getRuntime().maxMemory() / 6);
	}
	
    private long maxSize = 1000000;
    private long currentSize = 0;
    
    public void setMaxSize(long newSize){
        maxSize = newSize;
    }
    
    //get a value from the cache, returns null if not found
    public CachedImage get(String id){
    	CachedImage cachedImage = null;
    	try
    	{	
    		cachedImage = (!cacheMap.containsKey(id))? null : cacheMap.get(id);
    	}
    	catch (NullPointerException e){
			e.printStackTrace();
		}
    	
        return cachedImage;
    }
    
    //add new cachedBitmap
    public void put(String id, Bitmap object, org.apache.sanselan.common.IImageMetadata metadata, String url){
    	
    	try
    	{
    		//add new bitmap to the cache and increase overall cache size
            if(cacheMap.containsKey(id))
            	currentSize -= sizeOf(cacheMap.get(id).bitmap);
            
            cacheMap.put(id, new CachedImage(object, metadata, url));
            currentSize += sizeOf(object);
            trimToSize();
    	}
    	catch (Throwable e)
    	{
			e.printStackTrace();
		}
    }
    
    public void remove(String id){
    	
    	try
    	{
	        if(cacheMap.containsKey(id))
	        {
	            currentSize -= sizeOf(cacheMap.get(id).bitmap);
	            cacheMap.remove(id);
	        }
    	}
    	catch (Throwable e)
    	{
			e.printStackTrace();
		}
    }
    
    //remove enough objects to get the size of the cache down to the max size
    private void trimToSize(){
    	
    	try
    	{
	        // Removes entries in iteration order until the total is at or under the limit; one put
	        // can evict several entries, including the one just added.
	        if(currentSize > maxSize)
	        {
	        	for( Iterator iterator = cacheMap.entrySet().iterator(); iterator.hasNext();)
	        	{
	        		Map.Entry<String,CachedImage> currKey = (Map.Entry<String,CachedImage>) iterator.next();
	                currentSize -= sizeOf(currKey.getValue().bitmap);
	                iterator.remove();
	                	
	                if(currentSize <= maxSize)
	                    break;
	            }
	        }
    	}
    	catch (Exception e)
    	{
			e.printStackTrace();
		}
    }
    
    public void clear(){
    	try
    	{	
    		cacheMap.clear();
    		currentSize = 0;
    	}
    	catch (NullPointerException e)
    	{
			e.printStackTrace();
		}
    }
	
    // gets size of the bitmap
    long sizeOf(Bitmap value){
    	// A 1000×800 bitmap with 4000 row bytes counts as 3,200,000; null counts as 0.
    	return (value==null) ? 0 : (value.getRowBytes() * value.getHeight());
    }
	
}
