/*
 * Saves the map that AudioCacheService holds under the intent's FILENAME to the app-private file
 * of that name, on the worker thread. It runs as a foreground service and reports SAVED, CANCELLED
 * or ERROR in a local broadcast carrying the filename.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under FILENAME to the app-private file of that
 * name.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean destroyed;
	private LocalBroadcastManager localBroadcastManager;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must show a notification within seconds. The
	 * updater shows it too.
	 */
	static void startForegroundNotification(Service service) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
		// The updater calls this too with the same notification id, so both services share one
		// notification.
		service.startForeground(R.id.audio_download_notification, notification);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Done in onCreate so the foreground notification appears once, before the first intent is
		// handled.
		AudioCacheSaver.startForegroundNotification(this);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// Starts as ERROR, so both a missing map and a failed write report ERROR.
		String result = "ERROR";
		if (cache != null) {
			try {
				cache.save(getFileStreamPath(filename));
				// The file is written in full even after onDestroy; only the reported result
				// changes to CANCELLED.
				result = destroyed ? "CANCELLED" : "SAVED";
			}
			catch (IOException e) {
			}
		}
		Intent broadcast = new Intent("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
}
