/*
 * The calls a bound client of the cache service makes to read and change cache items by URL, start
 * or cancel downloads and load a cache file by name, plus a listener for status changes.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

/**
 * What a bound client of AudioCacheService calls, on the main thread.
 */
public interface AudioCacheApi {
	CacheItem getCacheItem(String url);

	boolean hasItem(String url);

	boolean hasFile(String url);

	String getFilePath(String url);

	String getFileName(String url);

	String getCacheDirectory();

	void setItemPinned(String url, boolean pinned);

	void setItemStatus(String url, CacheItem.Status status);

	void setItemProgress(String url, int progress);

	void setItemProgressAndStatus(String url, int progress, CacheItem.Status status);

	boolean downloadFile(String url);

	void loadIfNotFound(String filename);

	void cancelDownload(String url);

	interface CacheStatusListener {
		/**
		 * AudioCacheMap.setItemStatus calls this only when an item's status really changes,
		 * passing the item's URL as key.
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
