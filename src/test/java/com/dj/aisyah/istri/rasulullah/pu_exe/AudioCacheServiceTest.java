/*
 * Drives the cache service through whole downloads, errors, cancels and the saving, loading and
 * merging of cache files. setUp serves three fixed responses from a loopback server, stores the
 * service in AppHost.cacheService, records the last part of each broadcast action in actions and
 * grabs the download notification on each PROGRESS. The cache maps AudioCacheService keeps by file
 * name are static, so tearDown clears every name the tests use.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs AudioCacheService as Android would: AppHost runs the services its intents start, and the
 * local broadcasts delivered on the main looper. Files are served by an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix shared by the action, broadcast and extra names.
	 */
	private static final String X = "com.dj.aisyah.istri.rasulullah.pu_exe.";
	/**
	 * Cache file chosen in setUp and read back in later tests.
	 */
	private static final String CACHE = "test_cache";
	/**
	 * 50000 zero bytes served as the song; the saved file size and the final progress values are
	 * checked against this length.
	 */
	private final byte[] audio = new byte[50000];
	private final List<String> actions = new ArrayList<>();
	private Notification progressNotification;
	private HttpServer server;
	private Application app;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/song.mp3", 200, "audio/mpeg", audio);
		// Sent with an HTML type, so the download is refused even though the status is 200.
		serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
		serve("/missing.mp3", 404, "text/plain", new byte[0]);
		server.start();
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		AppHost.cacheService = service;
		IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
		for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
			filter.addAction(X + "AudioCache.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered after the service's receivers, so a PROGRESS here finds the notification updated
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the part after the last dot, so "...AudioCache.broadcast.SAVED" is stored
				// as "SAVED".
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				if (intent.getAction().endsWith("PROGRESS")) {
					NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
					progressNotification = shadowOf(manager).getNotification(R.id.audio_download_notification);
				}
			}
		}, filter);
		// Picking the cache file queues a load; running it here and then clearing actions leaves
		// each test only its own broadcasts.
		service.setCacheFile(CACHE);
		AppHost.runServices();
		actions.clear();
	}

	@After
	public void tearDown() {
		server.stop(0);
		// putCache with null drops the kept map for each name, so no test sees another test's
		// items.
		for (String name : new String[] {CACHE, "other", "old_cache"}) {
			AudioCacheService.putCache(name, null);
		}
	}

	private void serve(String path, int code, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// A length of -1 tells HttpServer there is no body, as for the empty 404.
			exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent download(String url) {
		// The source URL travels in the FROM_URI extra.
		return new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", url);
	}

	/**
	 * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each round so posted
	 * broadcasts and results arrive; the last assert fails if the condition never holds.
	 * AudioCacheMapTest uses it too.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void downloadsIntoCacheOnceThenDeletes() throws Exception {
		String url = url("/song.mp3");
		service.onStartCommand(download(url), 0, 1);
		AppHost.runServices();
		CacheItem item = service.getCacheItem(url);
		File file = new File(item.path);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		// A finished download is pinned and stored in the service's cache directory.
		assertTrue(item.pinned);
		assertEquals(service.getCacheDirectory(), file.getParent());
		assertEquals(audio.length, file.length());
		assertTrue(actions.containsAll(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "SAVED")));
		// At the last PROGRESS both the maximum and the current progress equal the 50000 bytes
		// served.
		assertEquals(audio.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(audio.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));

		// A second request for a file already held only answers ALREADY_IN_CACHE: no service is
		// started and the foreground is released.
		service.onStartCommand(download(url), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(actions.contains("ALREADY_IN_CACHE"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());

		assertTrue(service.deleteCachedFile(url));
		// The delete finishes later, so the test waits for its broadcast; the item stays, back at
		// READY.
		waitFor(() -> actions.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(service.hasFile(url));
		assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
	}

	@Test
	public void refusedTypeAndMissingPageEndInError() {
		for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
			// The wrong content type and the 404 each end as ERROR with no file left at the item's
			// path.
			assertTrue(service.downloadFile(url(path)));
			AppHost.runServices();
			assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url(path)).status);
			assertFalse(new File(service.getFilePath(url(path))).exists());
		}
		assertEquals(2, Collections.frequency(actions, "ERROR"));
	}

	@Test
	public void cancelEndsQueuedDownload() {
		String url = url("/song.mp3");
		service.downloadFile(url);
		service.cancelDownload(url);
		// the cancel reaches the downloader while the download waits in its queue
		Intent queued = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// onStartCommand hands the cancel over at once; handleIntent then runs the queued
		// download, which ends CANCELLED without broadcasting DOWNLOADING.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		AppHost.handleIntent(downloader, queued);
		assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
		assertFalse(actions.contains("DOWNLOADING"));
	}

	@Test
	public void savedCacheIsReadBack() throws InterruptedException {
		service.setItemProgressAndStatus("http://host/a.mp3", 40, CacheItem.Status.ERROR);
		service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 1);
		Thread.sleep(2);
		// changed while the save runs, so still to be saved after it
		service.setItemStatus("http://host/b.mp3", CacheItem.Status.CANCELLED);
		service.setItemPinned("http://host/b.mp3", true);
		AppHost.runServices();
		assertTrue(actions.contains("SAVED"));
		// With ONLY_IF_CHANGED a save is still started, because "b" changed after the first save
		// was requested.
		service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 2);
		assertNotNull(shadowOf(app).peekNextStartedService());
		AppHost.runServices();
		// Switching to "other" brings in a different map, so "a" is no longer found.
		service.setCacheFile("other");
		AppHost.runServices();
		assertFalse(service.hasItem("http://host/a.mp3"));

		// Dropping the kept map forces CACHE to be read back from its file, which broadcasts
		// LOADED.
		AudioCacheService.putCache(CACHE, null);
		service.setCacheFile(CACHE);
		AppHost.runServices();
		assertTrue(actions.contains("LOADED"));
		assertEquals(40, service.getCacheItem("http://host/a.mp3").progress);
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem("http://host/a.mp3").status);
		assertTrue(service.getCacheItem("http://host/b.mp3").pinned);
	}

	@Test
	public void firstCacheFileKeepsCollectedItems() throws IOException {
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.setItemPinned("http://host/b.mp3", true);
		saved.save(app.getFileStreamPath("other"));
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.setItemStatus("http://host/a.mp3", CacheItem.Status.ERROR);
		fresh.setCacheFile("other");
		AppHost.runServices();
		assertTrue(fresh.hasItem("http://host/a.mp3"));
		assertTrue(fresh.getCacheItem("http://host/b.mp3").pinned);
	}

	@Test
	public void loadIfNotFoundMergesOtherFileAndDeletesIt() throws Exception {
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setItemPath("http://host/a.mp3", "/x/a.mp3");
		old.setItemPinned("http://host/a.mp3", true);
		File file = app.getFileStreamPath("old_cache");
		old.save(file);
		service.loadIfNotFound("old_cache");
		AppHost.runServices();
		assertTrue(service.hasFile("http://host/a.mp3"));
		waitFor(() -> !file.exists());
	}

	@Test
	public void downloadForInactiveCacheFileIsRecordedThere() throws IOException {
		String url = url("/song.mp3");
		// The download starts under CACHE and finishes after the switch to "other", so its result
		// goes into CACHE's saved file, not into the active map.
		service.downloadFile(url);
		service.setCacheFile("other");
		AppHost.runServices();
		assertFalse(service.hasItem(url));
		assertTrue(actions.contains("DOWNLOADED"));
		CacheItem item = AudioCacheMap.load(app.getFileStreamPath(CACHE), 10, null).getItem(url);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.pinned);
		// Removes the downloaded file the test left behind.
		assertTrue(new File(item.path).delete());
	}

	@Test
	public void failedDownloadForInactiveCacheFileReleasesForeground() {
		// A 404 that finishes after the switch must still clear the pending mark and stop the
		// foreground.
		String url = url("/missing.mp3");
		service.downloadFile(url);
		service.setCacheFile("other");
		AppHost.runServices();
		assertFalse(service.isPending(url));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
