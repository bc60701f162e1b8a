package com.dj.aisyah.istri.rasulullah.pu_exe;

/**
 * One entry of the audio cache: where the file of a URL is, and how its download went.
 */
public class CacheItem {
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public final String url;
	public String path = "";
	/**
	 * A new item starts as READY with an empty path.
	 */
	public Status status = Status.READY;
	public boolean pinned;
	public int progress;

	public CacheItem(String url) {
		this.url = url;
	}

	/**
	 * Stands for a URL that the cache does not hold.
	 */
	public static CacheItem empty() {
		// Each call returns a new object, so an empty item cannot be recognised by identity.
		return new CacheItem("");
	}
}
