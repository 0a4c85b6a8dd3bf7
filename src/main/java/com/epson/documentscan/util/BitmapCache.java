/*
 * Keeps bitmaps in an LRU cache keyed by string and recycles each bitmap as its entry is evicted,
 * removed or replaced, so callers must not draw a bitmap after its entry leaves. sizeOf is not
 * overridden, so the size counts entries, not bytes.
 */
package com.epson.documentscan.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.Map;

public class BitmapCache extends LruCache<String,Bitmap>{
	public BitmapCache(int size) {
		super(size);
	}
	
	@Override
	protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
    	if(!oldValue.isRecycled()){
    		oldValue.recycle();
    	}
	}
	
	public void putBitmap(String key, Bitmap value) {
		put(key, value);
	}
	
	public Bitmap getBitmap(String key) {
		return get(key);
	}

	public ArrayList<String> GetList(){
		Map<String,Bitmap> snapShotMap = snapshot();
		ArrayList<String> al = new ArrayList<String>();

		for (Map.Entry<String, Bitmap> entry : snapShotMap.entrySet()) {
			al.add(entry.getKey());
		}

		return al;
	}

}
