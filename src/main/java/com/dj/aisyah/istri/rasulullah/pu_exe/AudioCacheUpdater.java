package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY -> PATH as downloaded in the cache file AUDIO_CACHE_FILENAME, which
 * is not the active one. Its broadcasts carry all the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
	private LocalBroadcastManager localBroadcastManager;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		AudioCacheSaver.startForegroundNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.KEY");
		// There is no destroyed flag here, so the result is only ever SAVED or ERROR.
		String result = "SAVED";
		try {
			// The map still published for that file is newer than the file
			File file = getFileStreamPath(filename);
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			// If no map is published, the file is read. A missing file starts an empty map; any
			// other read error gives ERROR.
			if (cache == null) {
				try {
					cache = AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize(), null);
				}
				catch (FileNotFoundException e) {
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			cache.setItemPath(key, intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.PATH"));
			// Pinning keeps putItem from evicting the downloaded file and makes hasFile count it.
			cache.setItemPinned(key, true);
			cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
			// The file is written even when the published map was used.
			cache.save(file);
		}
		catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get back KEY, PATH and the file name they sent.
		broadcast.putExtras(intent.getExtras());
		localBroadcastManager.sendBroadcast(broadcast);
	}
}
