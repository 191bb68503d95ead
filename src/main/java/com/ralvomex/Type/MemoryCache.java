/*
 * Keeps bitmaps by string key in a WeakHashMap, so an entry can disappear once its key string is
 * no longer strongly referenced elsewhere. get returns null for a null key or for a missing or
 * dropped entry.
 */
package com.ralvomex.Type;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.WeakHashMap;

public class MemoryCache {
	private static final String TAG = "MemoryCache";
	private WeakHashMap<String, Bitmap> cache;

	public MemoryCache() {
		this.cache = new WeakHashMap<String, Bitmap>();
	}

	// 从缓存中获取数据
	public Bitmap get(String key) {
		if (null != key)
			return cache.get(key);
		else
			return null;
	}

	// 保存数据
	public void put(String key, Bitmap value) {
		if (null != key && !"".equals(key) && null != value) {
			cache.put(key, value);
			Log.d(TAG, "size of memory cache: " + cache.size());
		}
	}
	
	// 清除缓存
	public void clear(){
		cache.clear();
	}
}
