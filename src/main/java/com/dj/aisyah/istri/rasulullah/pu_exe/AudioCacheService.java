/*
 * Keeps one active audio cache map for the current cache file name and drives separate services
 * that download, load, save and update entries. Results come back as local broadcasts to four
 * inner receivers, which update the map, the set of pending URLs and a count of downloads holding
 * the foreground notification, then rebroadcast to the app. Maps are handed to the saver and
 * loader through a static table keyed by file name, because their intents carry only the name.
 * startDownload raises the count, each download that finishes, is cancelled or fails lowers it,
 * and at zero the cache is saved if changed and foreground is stopped. Saves and loads in flight
 * are tracked by name, so a duplicate request is skipped and only matching results are acted on.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Static, so it outlives any one service instance; putCache creates it on first use as a
	 * ConcurrentHashMap. A map is published here under its name before the saver starts, since the
	 * saver's intent carries only the name.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Passed as the first constructor argument of every AudioCacheMap this class creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	// Remembers a cache file that must not be loaded for merging again
	private static void markNotFound(Context context, String filename) {
		// A null or empty name is ignored. The flag is stored under the prefix plus the name,
		// which is the same key loadIfNotFound reads, and apply writes it asynchronously.
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Null until onCreate registers each receiver and set back to null in onDestroy; the null
	 * checks in both keep each receiver registered at most once per instance.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URLs whose download this service started or saw begin. It is created on the first add and
	 * set back to null when its last URL is removed, so null means nothing is pending.
	 */
	private Set<String> pendingUrls;
	/**
	 * Name under which currentCache is published; empty until setCacheFile or switchCache sets it.
	 * It travels with each download so a result can be matched to the active file.
	 */
	private String currentFileName = "";
	/**
	 * When non-empty, a load for this name starts after any save result. startLoader and a LOADED
	 * result for the name clear it.
	 */
	private String queuedFileName = "";
	/**
	 * Name of the plain load in flight: startLoader skips a second load for the same name, and
	 * CANCELLED, FILE_NOT_FOUND and ERROR results act only when they match it.
	 */
	private String loadingFileName;
	/**
	 * Name of the save in flight: startSaver skips a second save for it, and saver results act
	 * only when they match it.
	 */
	private String savingFileName;
	/**
	 * Wall-clock time of the last item status change or completed load; isCacheModified compares
	 * it with lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	// When the running save started: its SAVED result makes this the last save time
	private long saveStartTime;
	/**
	 * Downloads holding the foreground notification. Each started download adds one; each download
	 * finished, cancelled or failed subtracts one, and the value is clamped at zero before the
	 * notification is removed.
	 */
	private int foregroundCount;
	/**
	 * Set in onCreate; every broadcast helper sends through it.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * A null or empty name does nothing. A null map removes the entry, so putCache(name, null)
	 * unpublishes that name.
	 */
	public static void putCache(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (AudioCacheService.caches == null) {
			AudioCacheService.caches = new ConcurrentHashMap<>();
			if (AudioCacheService.caches == null) {
				return;
			}
		}
		if (map != null) {
			AudioCacheService.caches.put(filename, map);
		}
		else {
			AudioCacheService.caches.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty name, before any map was published, or when nothing is
	 * stored under the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && AudioCacheService.caches != null) {
			return AudioCacheService.caches.get(filename);
		}
		return null;
	}

	/**
	 * Each call raises the count and posts under the same notification id, so parallel downloads
	 * share one notification; only the receivers, once they bring the count back to zero, remove
	 * it.
	 */
	private void startForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A save already running for the same name blocks this one. The map is published before the
	 * saver starts because the intent carries only the name, and saveStartTime is taken here so
	 * the SAVED result can mark the cache clean as of this moment.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0 || cache == null) {
			return;
		}
		if (filename.equals(savingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		AudioCacheService.putCache(filename, cache);
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME", filename);
		savingFileName = filename;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Given to every map built here and reattached in switchCache and after a merge load, so the
	 * map's delete results become DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public final void onDeleteResult(String url, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(url, path);
			}
			else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The active map behind every AudioCacheApi getter and setter. onDestroy sets it to null,
	 * which is why those methods check for null; onCreate replaces it when it is null or
	 * emptyCache.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);

	/**
	 * Makes the map stored for filename the active one. If none is stored, the active map (with
	 * keepCurrent) or a fresh empty map is published under that name and a load is started to fill
	 * it. With keepCurrent, the items of the previous active map are merged into the stored map so
	 * they are not lost.
	 */
	private void switchCache(String filename, boolean keepCurrent) {
		// Example: with "a" active and nothing stored under "b", switchCache("b", false) publishes
		// a fresh map as "b" and starts a load; once a map is stored under "b", that map is
		// adopted directly.
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		if (cache == null) {
			// Without keepCurrent, a fresh map is used so the previous file's items are not
			// carried under the new name.
			if (!keepCurrent || currentCache == null) {
				currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
			}
			// Attaching the status listener makes later item changes mark the cache dirty and
			// broadcast STATUS_CHANGE.
			currentCache.cacheStatusListener = cacheStatusListener;
			AudioCacheService.putCache(filename, currentCache);
			// When LOADED arrives for this name while it is still current, the loader receiver
			// calls switchCache again with keepCurrent, merging currentCache into whatever map is
			// then stored under the name if it is a different object.
			startLoader(filename);
		}
		else {
			cache.deleteListener = deleteListener;
			cache.cacheStatusListener = cacheStatusListener;
			// The identity check skips merging a map into itself, as happens when the stored map
			// is already the active one.
			if (keepCurrent && currentCache != null && cache != currentCache) {
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		currentFileName = filename;
	}

	/**
	 * Skips the save when nothing changed since the last confirmed save; called from onDestroy and
	 * whenever the foreground count reaches zero.
	 */
	private void saveCurrentCache() {
		if (isCacheModified()) {
			startSaver(currentFileName, currentCache);
		}
	}

	/**
	 * Unlike saveCurrentCache, this ignores isCacheModified, and the content saved is always
	 * currentCache.
	 */
	private void saveCacheFile(String filename) {
		startSaver(filename, currentCache);
	}

	/**
	 * Every broadcast helper sends a local broadcast with its own action and the DEFAULT category,
	 * so a receiver's filter must list that category to match.
	 */
	private void broadcastAlreadyInCache(String url, String filepath) {
		Intent intent = new Intent();
		intent.setAction("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FROM_URI", url);
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.TO_PATH", filepath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status travels as the enum constant's name, not as the enum value.
	 */
	private void broadcastStatusChange(String key, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.STATUS", status.name());
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String url, String filepath) {
		Intent intent = new Intent();
		intent.setAction("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FROM_URI", url);
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.TO_PATH", filepath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String url, String filepath) {
		Intent intent = new Intent();
		intent.setAction("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FROM_URI", url);
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.TO_PATH", filepath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String url, String filepath) {
		Intent intent = new Intent();
		intent.setAction("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FROM_URI", url);
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.TO_PATH", filepath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The three ERROR helpers share one action: this one sends an empty FILE, the next a given
	 * FILE, and broadcastErrorMessage adds ERROR_MESSAGE as well.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String file) {
		Intent intent = new Intent();
		intent.setAction("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * LOADED, CANCELLED and SAVED carry only the cache file name; CANCELLED is used for both
	 * cancelled loads and cancelled saves.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Compares wall-clock times, not a counter. A change in the millisecond that a confirmed save
	 * started counts as saved.
	 */
	private boolean isCacheModified() {
		// Example: a change at time 1000 and a save started at 1000 then confirmed gives 1000 >
		// 1000, false, so clean; a change at 1001 keeps it dirty until a later save is confirmed.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so progress updates change only the text and progress bar of the same
	 * builder; the channel id matches the one onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The ArraySet is created on first use; adding a URL that is already present leaves the set
	 * unchanged.
	 */
	private void addPendingUrl(String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Both managers are fetched first because the channel and receiver setup below use them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Channels exist only from Android O; this one has low importance, no badge, lights or
		// vibration, and stays hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		if (currentCache == null || currentCache == AudioCacheMap.emptyCache) {
			currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
		}
		currentCache.cacheStatusListener = cacheStatusListener;

		// Each receiver listens only to the actions of its own helper service, all with the
		// DEFAULT category.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.dj.aisyah.istri.rasulullah.pu_exe.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.dj.aisyah.istri.rasulullah.pu_exe.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.dj.aisyah.istri.rasulullah.pu_exe.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.dj.aisyah.istri.rasulullah.pu_exe.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.dj.aisyah.istri.rasulullah.pu_exe.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
			// Registering resets the tracked save and load names, so a new instance treats nothing
			// as in flight.
			savingFileName = "";
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFileName = "";
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers go before the final save, so this instance never sees that save's result and
		// lastSaveTime is left unchanged.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFileName before saveCurrentCache lets the final save start even if
			// one for the same name is still running.
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentCache();

		// Detaching both listeners keeps a map that stays in the static table from calling back
		// into this destroyed service.
		if (currentCache != null) {
			currentCache.cacheStatusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action; START and SET_ITEM do nothing here. START_NOT_STICKY asks
	 * the system not to recreate the service after a kill unless new start requests are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCache.action.START")) {
		}
		else if (action.equals("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCache.action.SAVE_CACHE")) {
			// An empty FILENAME falls back to currentFileName; if both are empty, startSaver or
			// startLoader receives a null or empty name and returns at once.
			String filename = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			// Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when
			// isCacheModified is true.
			if (!intent.getBooleanExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.ONLY_IF_CHANGED", false) || isCacheModified()) {
				saveCacheFile(filename);
			}
		}
		else if (action.equals("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			startLoader(filename);
		}
		else if (action.equals("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCache.action.DOWNLOAD")) {
			// AUTOPLAY_INTENT is optional and passes through to startDownload as null when absent.
			String url = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.AUTOPLAY_INTENT");
			startDownload(url, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FROM_URI");
			deleteCachedFile(url);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return true;
	}

	/**
	 * Each status change in the active map stamps lastChangeTime, broadcasts STATUS_CHANGE and
	 * forwards to statusListener when one is set.
	 */
	private AudioCacheApi.CacheStatusListener cacheStatusListener = new AudioCacheApi.CacheStatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			AudioCacheService.this.broadcastStatusChange(key, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	private CacheStatusListener statusListener;
	/**
	 * Every AudioCacheApi query delegates to currentCache and returns a neutral value (an empty
	 * item, false or an empty string) when it is null, as after onDestroy.
	 */
	@Override
	public final CacheItem getCacheItem(String url) {
		if (currentCache != null) {
			return currentCache.getItem(url);
		}
		return CacheItem.empty();
	}
	@Override
	public final boolean hasItem(String url) {
		if (currentCache != null) {
			return currentCache.hasItem(url);
		}
		return false;
	}
	@Override
	public final boolean hasFile(String url) {
		if (currentCache != null) {
			return currentCache.hasFile(url);
		}
		return false;
	}
	@Override
	public final String getFilePath(String url) {
		if (currentCache != null) {
			return currentCache.getFilePath(url);
		}
		return "";
	}
	@Override
	public final String getFileName(String url) {
		if (currentCache != null) {
			return currentCache.getFileName(url);
		}
		return "";
	}
	@Override
	public final String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getDirectory();
		}
		return "";
	}
	/**
	 * Each setter does nothing when there is no active map.
	 */
	@Override
	public final void setItemPinned(String url, boolean pinned) {
		if (currentCache != null) {
			currentCache.setItemPinned(url, pinned);
		}
	}
	@Override
	public final void setItemStatus(String url, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setItemStatus(url, status);
		}
	}
	@Override
	public final void setItemProgress(String url, int progress) {
		if (currentCache != null) {
			currentCache.setItemProgress(url, progress);
		}
	}
	@Override
	public final void setItemProgressAndStatus(String url, int progress, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setItemProgressAndStatus(url, progress, status);
		}
	}

	/**
	 * filename must be non-null, and an empty name does nothing. The first name set adopts the
	 * existing map's items through keepCurrent. Otherwise the old map is republished and saved
	 * under the old name before switchCache replaces currentCache, because saveCacheFile always
	 * saves currentCache. Example: "a" active, call with "b": save "a", then switchCache("b",
	 * false).
	 */
	public final void setCacheFile(String filename) {
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				AudioCacheService.putCache(currentFileName, currentCache);
				saveCacheFile(currentFileName);
			}
			switchCache(filename, false);
		}
	}

	/**
	 * Handles results from the updater service, which the downloader receiver starts when a
	 * download finishes for a cache file other than the current one. SAVED fires autoplay if
	 * requested and broadcasts DOWNLOADED; only a pending URL also releases its pending entry and
	 * foreground count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String url = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.KEY");
				if (url != null && url.length() > 0) {
					String path = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.PATH");
					if (intent.getBooleanExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.AUTOPLAY", false)) {
						PendingIntent playIntent = intent.getParcelableExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							// A cancelled PendingIntent is ignored; the DOWNLOADED broadcast still
							// follows.
							try {
								playIntent.send();
							}
							catch (PendingIntent.CanceledException e) {

							}
						}
					}
					if (AudioCacheService.this.isPending(url)) {
						if (AudioCacheService.this.pendingUrls != null) {
							AudioCacheService.this.pendingUrls.remove(url);
							if (AudioCacheService.this.pendingUrls.isEmpty()) {
								AudioCacheService.this.pendingUrls = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(url, path);
						// At zero the current cache is saved if modified before the notification
						// is removed, so the last download's state is persisted.
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
					else {
						AudioCacheService.this.broadcastDownloaded(url, path);
					}
				}
			}
			else if ("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
					|| "com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// CANCELLED and ERROR release only a pending URL and send no broadcast of their
				// own.
				String url = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.KEY");
				if (url != null && url.length() > 0 && AudioCacheService.this.isPending(url)) {
					if (AudioCacheService.this.pendingUrls != null) {
						AudioCacheService.this.pendingUrls.remove(url);
						if (AudioCacheService.this.pendingUrls.isEmpty()) {
							AudioCacheService.this.pendingUrls = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Each result carries the AUDIO_CACHE_FILENAME the download was started under, and current is
	 * true when it matches the active file. A result is applied to the active map when it is
	 * current or the map already holds the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.AUDIO_CACHE_FILENAME");
			// A missing file name is never current.
			boolean current = (filename != null && filename.equals(currentFileName));

			if ("com.dj.aisyah.istri.rasulullah.pu_exe.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FROM_URI");
				if (url != null && url.length() > 0 && (current || currentCache.hasItem(url))) {
					String path = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.TO_PATH");
					currentCache.setItemStatus(url, CacheItem.Status.DOWNLOADING);
					// DOWNLOADING marks the URL pending again, possibly after startDownload did;
					// the set absorbs the duplicate, and the count is not raised here.
					AudioCacheService.this.addPendingUrl(url);
					AudioCacheService.this.broadcastDownloading(url, path);
				}
			}
			if ("com.dj.aisyah.istri.rasulullah.pu_exe.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (current || currentCache.hasItem(url)) {
						String path = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.TO_PATH");
						currentCache.setItemPinned(url, true);
						currentCache.setItemStatus(url, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.AUTOPLAY", false)) {
							PendingIntent playIntent = intent.getParcelableExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.AUTOPLAY_INTENT");
							if (playIntent != null) {
								try {
									playIntent.send();
								}
								catch (PendingIntent.CanceledException e) {

								}
							}
						}
						// Read before the URL leaves pendingUrls, because isPending would be false
						// afterwards.
						boolean changeNotification = (current || AudioCacheService.this.isPending(url));
						if (AudioCacheService.this.pendingUrls != null) {
							AudioCacheService.this.pendingUrls.remove(url);
							if (AudioCacheService.this.pendingUrls.isEmpty()) {
								AudioCacheService.this.pendingUrls = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(url, path);
						if (changeNotification) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					// For a non-current file, the original extras are copied, the owning file
					// name, key and path are added, and the updater service is started; its SAVED
					// broadcast arrives at AudioCacheUpdaterReceiver. A result can pass both this
					// block and the one above when the active map also holds the URL.
					if (!current) {
						// the file belongs to another cache file, update it there
						String path = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.TO_PATH");
						if (filename != null && filename.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
							Intent updateIntent = new Intent("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.KEY", url);
							updateIntent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("com.dj.aisyah.istri.rasulullah.pu_exe.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FROM_URI");
				if (url != null && url.length() > 0 && (current || currentCache.hasItem(url))) {
					long progressBytes = intent.getLongExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.TO_PATH");
					// Only the last path segment is shown: '/' is tried first, then '\\'. Example:
					// "/x/y/song.mp3" becomes "song.mp3"; a path with no separator is shown whole,
					// and a null path shows empty text.
					String text = "";
					if (path != null) {
						text = path;
						int index = text.lastIndexOf('/');
						if (index < 0) {
							index = text.lastIndexOf('\\');
						}
						if (index >= 0) {
							text = text.substring(index + 1);
						}
					}
					Notification notification = getNotificationBuilder()
							.setContentText(text)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// Posting under the id used by startForeground updates the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.dj.aisyah.istri.rasulullah.pu_exe.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (current || currentCache.hasItem(url)) {
						currentCache.setItemStatus(url, CacheItem.Status.CANCELLED);
					}
					// A download started for a file switched away from still releases its count
					boolean changeNotification = (current || AudioCacheService.this.isPending(url));
					if (changeNotification) {
						if (AudioCacheService.this.pendingUrls != null) {
							AudioCacheService.this.pendingUrls.remove(url);
							if (AudioCacheService.this.pendingUrls.isEmpty()) {
								AudioCacheService.this.pendingUrls = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.dj.aisyah.istri.rasulullah.pu_exe.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// The error is broadcast only for URLs the active map owns; releasing the
					// pending entry and count below does not depend on that.
					if (current || currentCache.hasItem(url)) {
						currentCache.setItemStatus(url, CacheItem.Status.ERROR);
						String message = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							AudioCacheService.this.broadcastError(message);
						}
						else {
							AudioCacheService.this.broadcastError();
						}
					}
					if (current || AudioCacheService.this.isPending(url)) {
						if (AudioCacheService.this.pendingUrls != null) {
							AudioCacheService.this.pendingUrls.remove(url);
							if (AudioCacheService.this.pendingUrls.isEmpty()) {
								AudioCacheService.this.pendingUrls = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles loader results in two modes. Plain loads from startLoader act only when the name is
	 * still the current file. Loads with MERGE_AND_DELETE, from loadIfNotFound, fold the active
	 * items into another file's map, adopt it, delete that file and flag its name.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.MERGE_AND_DELETE", false)) {
						if (!filename.equals(currentFileName)) {
							// The loaded map is looked up under filename in the static table; with
							// none there, nothing is merged and no LOADED is sent.
							AudioCacheMap cache = AudioCacheService.getCache(filename);
							if (cache != null) {
								cache.deleteListener = deleteListener;
								cache.cacheStatusListener = cacheStatusListener;
								// The active items are merged into the loaded map, which then
								// becomes currentCache and is republished under currentFileName.
								if (cache != currentCache && currentCache != null) {
									cache.mergeFrom(currentCache);
								}
								currentCache = cache;
								AudioCacheService.putCache(currentFileName, currentCache);
								// getFileStreamPath resolves the name in the app's private files
								// directory; the delete result is ignored.
								File loadedFile = getFileStreamPath(filename);
								String loadedPath = loadedFile.getAbsolutePath();
								if (loadedFile.exists()) {
									FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultCallback() {
										@Override
										public final void onResult(boolean deleted) {
										}
									});
									deleter.execute(loadedPath);
								}
								// Flagging the name and removing it from the static table keeps a
								// later loadIfNotFound from repeating this merge.
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0) {
									if (AudioCacheService.caches != null) {
										AudioCacheService.caches.remove(filename);
									}
								}
								// Stamping a change lets the next saveCurrentCache persist the
								// merged map under the current name.
								lastChangeTime = System.currentTimeMillis();
								AudioCacheService.this.broadcastLoaded(filename);
								return;
							}
						}
					}
					else {
						// A plain load result for a name that is no longer current is not applied.
						if (filename.equals(currentFileName)) {
							AudioCacheService.this.switchCache(filename, true);
							if (filename.equals(queuedFileName)) {
								queuedFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME");
				// Only the tracked load reports a cancellation.
				if (filename != null && filename.equals(loadingFileName)) {
					AudioCacheService.this.broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if ("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME");
				// In merge mode a missing file is only flagged so loadIfNotFound skips it later;
				// for a plain load the tracked name gets an ERROR broadcast.
				if (intent.getBooleanExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFileName)) {
						AudioCacheService.this.broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME");
				// Merge-mode errors are dropped without flagging the name, so a later
				// loadIfNotFound tries again.
				if (!intent.getBooleanExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFileName)) {
						AudioCacheService.this.broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	/**
	 * Uses startService, not startForegroundService. The tracked name is set before the service
	 * starts, and queuedFileName is cleared when it names this load.
	 */
	final void startLoader(String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		// A load already in flight for the same name is not started twice.
		if (filename.equals(loadingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME", filename);
		loadingFileName = filename;
		startService(intent);
		if (filename.equals(queuedFileName)) {
			queuedFileName = "";
		}
	}

	/**
	 * Each result is handled only for the tracked save; each clears savingFileName and then starts
	 * any queued load, so a queued load waits for the save in flight to finish.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// This is the only place lastSaveTime advances, to the time the save started, so
					// changes made while it ran stay unsaved. A cancelled or failed save leaves the
					// cache dirty.
					lastSaveTime = saveStartTime;
					AudioCacheService.this.broadcastSaved(filename);
					savingFileName = "";
					// Starting the queued load clears queuedFileName inside startLoader as well,
					// so the assignment after it has no further effect.
					if (queuedFileName != null && queuedFileName.length() > 0) {
						AudioCacheService.this.startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					AudioCacheService.this.broadcastCancelled(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						AudioCacheService.this.startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.dj.aisyah.istri.rasulullah.pu_exe.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					AudioCacheService.this.broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						AudioCacheService.this.startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * A null key or an absent set counts as not pending.
	 */
	final boolean isPending(String key) {
		if (pendingUrls != null && key != null) {
			return pendingUrls.contains(key);
		}
		return false;
	}

	/**
	 * Shorthand for a download without overwrite or autoplay.
	 */
	@Override
	public final boolean downloadFile(String url) {
		return startDownload(url, false, false, null);
	}
	/**
	 * A URL that is already pending returns true with no new notification and no change to the
	 * count. The count is raised only when a download is started. Returns false when offline,
	 * when no map is active, or when the URL is empty.
	 */
	public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(url)) {
			return true;
		}
		// Without overwrite, a file recorded in the map that still exists on disk short-circuits
		// to READY and ALREADY_IN_CACHE. If the record exists but the file is gone, a new download
		// starts.
		if (currentCache != null && url != null && url.length() > 0) {
			if (!overwrite && currentCache.hasFile(url)) {
				String filepath = currentCache.getFilePath(url);
				if ((new File(filepath)).exists()) {
					currentCache.setItemStatus(url, CacheItem.Status.READY);
					AudioCacheService.this.broadcastAlreadyInCache(url, filepath);
					return true;
				}
			}
			if (NetworkChecker.isConnected()) {
				// The foreground notification is raised with empty text before the download
				// service starts; PROGRESS broadcasts fill in the name and bar later.
				Notification notification = getNotificationBuilder().setContentText("").build();
				startForegroundNotification(notification);
				currentCache.setItemStatus(url, CacheItem.Status.QUEUED);
				(new File(currentCache.getDirectory())).mkdirs();
				String path = currentCache.getDownloadPath(url);
				// The path is stored on the item first, and TO_PATH is then read back through
				// getFilePath.
				currentCache.setItemPath(url, path);
				Intent downloadService = new Intent(this, FileDownloader.class);
				downloadService.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FROM_URI", url);
				downloadService.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.TO_PATH", currentCache.getFilePath(url));
				downloadService.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.ACCEPT_HEADER", "audio/*");
				downloadService.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.AUTOPLAY", autoplay);
				// The active file name travels with the download so its result can be matched to
				// the active map or handed to the updater if the file changed in the meantime.
				downloadService.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloadService.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadService.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadService.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.OVERWRITE", false);
				// HTML responses are listed as unacceptable alongside the audio Accept header.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloadService.putStringArrayListExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloadService);
				// Added only after startService, and a second call for the same URL then returns
				// early at the isPending check.
				AudioCacheService.this.addPendingUrl(url);
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts a merge-mode load for another cache file unless it was flagged by markNotFound or is
	 * the current file; results reach AudioCacheLoaderReceiver with MERGE_AND_DELETE set. These
	 * loads are not tracked in loadingFileName, so they never block or get blocked by plain loads.
	 */
	@Override
	public final void loadIfNotFound(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = AudioCacheService.this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound) {
				if (!filename.equals(currentFileName)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FILENAME", filename);
					intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	@Override
	public final void cancelDownload(String url) {
		if (currentCache != null && url != null && url.length() > 0) {
			CacheItem.Status status = currentCache.getItemStatus(url);
			// Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast
			// then sets the status and releases the foreground count.
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.dj.aisyah.istri.rasulullah.pu_exe.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FROM_URI", url);
				intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns false when there is no map, URL, connection or recorded file, and true otherwise,
	 * even though the deletion finishes later in the callback.
	 */
	public final boolean deleteCachedFile(String url) {
		if (currentCache == null || url == null || url.length() <= 0) {
			return false;
		}
		if (!NetworkChecker.isConnected()) {
			return false;
		}
		if (!currentCache.hasFile(url)) {
			return false;
		}
		final String filepath = currentCache.getFilePath(url);
		if (filepath != null && filepath.length() > 0) {
			if ((new File(filepath)).exists()) {
				// On success the item is unpinned, set READY and DELETED is broadcast; on failure
				// an ERROR message names the path.
				FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultCallback() {
					@Override
					public final void onResult(boolean deleted) {
						if (deleted) {
							currentCache.setItemPinned(url, false);
							currentCache.setItemStatus(url, CacheItem.Status.READY);
							AudioCacheService.this.broadcastDeleted(url, filepath);
						}
						else {
							AudioCacheService.this.broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filepath));
						}
					}
				});
				deleter.execute(filepath);
			}
			else {
				// A file already gone from disk is treated as deleted: unpinned and set READY,
				// with no broadcast.
				currentCache.setItemPinned(url, false);
				currentCache.setItemStatus(url, CacheItem.Status.READY);
			}
		}
		return true;
	}
}
