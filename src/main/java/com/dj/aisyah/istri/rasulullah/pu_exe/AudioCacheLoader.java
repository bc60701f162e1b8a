/*
 * Loads the cache file named in each intent on the IntentService worker thread, into a map of the
 * default cache size. It then publishes the map through AudioCacheService, unless the service is
 * being destroyed, and reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR as a local broadcast.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map and publishes it through
 * AudioCacheService.putCache under that name.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean destroyed;
	private LocalBroadcastManager localBroadcastManager;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME");
		String result;
		try {
			AudioCacheMap cache = AudioCacheMap.load(getFileStreamPath(filename), AudioCacheService.getDefaultCacheSize(), null);
			// A load that finishes after onDestroy is thrown away instead of being published.
			if (destroyed) {
				result = "CANCELLED";
			}
			else {
				AudioCacheService.putCache(filename, cache);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME", filename);
		// Passed back unchanged, defaulting to false, so the receiver knows what to do with the
		// loaded map.
		broadcast.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.MERGE_AND_DELETE", false));
		localBroadcastManager.sendBroadcast(broadcast);
	}
}
