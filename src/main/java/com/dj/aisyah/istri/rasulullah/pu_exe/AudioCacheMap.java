package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Cache items by URL, oldest first, at most size of them. The methods are synchronized because
 * the saver and updater services use a map on their worker threads.
 */
public class AudioCacheMap {
	public interface FileDeleteListener {
		void onDeleteResult(String url, String path, boolean deleted);
	}

	/**
	 * Size 0 means every new URL first evicts the oldest unpinned item. The instance is shared by
	 * all its users.
	 */
	public static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

	private final int size;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
	public FileDeleteListener deleteListener;
	public AudioCacheApi.CacheStatusListener cacheStatusListener;

	public AudioCacheMap(int size, FileDeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads the text form that save writes. A missing file throws FileNotFoundException.
	 */
	public static AudioCacheMap load(File file, int size, FileDeleteListener deleteListener) throws IOException {
		AudioCacheMap map = new AudioCacheMap(size, deleteListener);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Limit -1 keeps trailing empty fields, so every field stays at its index.
				String[] fields = line.split("\t", -1);
				try {
					CacheItem item = new CacheItem(fields[0]);
					item.path = fields[1];
					item.status = CacheItem.Status.valueOf(fields[2]);
					item.pinned = Boolean.parseBoolean(fields[3]);
					item.progress = Integer.parseInt(fields[4]);
					// A URL that repeats replaces the earlier item but keeps its place in the
					// order.
					map.putItem(item);
				}
				catch (IllegalArgumentException | IndexOutOfBoundsException e) {
					throw new IOException("Bad cache line: " + line, e);
				}
			}
		}
		return map;
	}

	/**
	 * One line per item, oldest first: url, path, status, pinned and progress, separated by tabs.
	 */
	public synchronized void save(File file) throws IOException {
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
			for (CacheItem item : items.values()) {
				// A tab or newline inside url or path would split this line differently on load.
				writer.write(item.url + "\t" + item.path + "\t" + item.status.name() + "\t" + item.pinned + "\t" + item.progress + "\n");
			}
		}
	}

	// Past size, the oldest unpinned item makes room and its file is deleted
	private void putItem(CacheItem item) {
		// Eviction happens only for a URL not yet present. If every item is pinned, nothing is
		// removed and the map grows past size. For example, with size 2 and A pinned, adding C
		// removes B; with A and B both pinned, the map holds three.
		if (!items.containsKey(item.url) && items.size() >= size) {
			Iterator<CacheItem> iterator = items.values().iterator();
			while (iterator.hasNext()) {
				final CacheItem oldest = iterator.next();
				if (!oldest.pinned) {
					// The item leaves the map before its file is deleted. With an empty path or no
					// file on disk, only the entry goes.
					iterator.remove();
					if (oldest.path.length() > 0 && (new File(oldest.path)).exists()) {
						FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultCallback() {
							@Override
							public final void onResult(boolean deleted) {
								// The field is read when the result arrives, not when the deletion
								// starts.
								if (deleteListener != null) {
									deleteListener.onDeleteResult(oldest.url, oldest.path, deleted);
								}
							}
						});
						deleter.execute(oldest.path);
					}
					break;
				}
			}
		}
		// put on an existing key keeps its position, so "oldest" means first added, not least
		// recently used.
		items.put(item.url, item);
	}

	/**
	 * Every setter goes through here, so setting anything on an unknown URL can evict another
	 * item.
	 */
	private CacheItem getOrCreateItem(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem(url);
			putItem(item);
		}
		return item;
	}

	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			// Unknown URLs give CacheItem.empty() rather than null, so callers need no null check.
			return CacheItem.empty();
		}
		return item;
	}

	public synchronized boolean hasItem(String url) {
		return items.containsKey(url);
	}

	/**
	 * The service pins an item when its download ends and unpins it when its file is deleted, so
	 * a pinned item with a path has its file.
	 */
	private static boolean hasFile(CacheItem item) {
		return item != null && item.pinned && item.path.length() > 0;
	}

	public synchronized boolean hasFile(String url) {
		return AudioCacheMap.hasFile(items.get(url));
	}

	public String getFilePath(String url) {
		return getItem(url).path;
	}

	public String getFileName(String url) {
		return (new File(getFilePath(url))).getName();
	}

	public CacheItem.Status getItemStatus(String url) {
		return getItem(url).status;
	}

	/**
	 * Android points java.io.tmpdir at the app's cache directory.
	 */
	public String getDirectory() {
		return (new File(System.getProperty("java.io.tmpdir"), "audio_cache")).getPath();
	}

	/**
	 * Named after the last segment of the URL's path, behind the URL's hash so that two URLs
	 * ending alike get two files.
	 */
	public String getDownloadPath(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		// For example, ".../a/b.mp3" becomes "<hex of url.hashCode()>_b.mp3". A URL without a path
		// segment gives a name ending in "_".
		return (new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + (name != null ? name : ""))).getPath();
	}

	public synchronized void setItemPath(String url, String path) {
		getOrCreateItem(url).path = path;
	}

	public synchronized void setItemPinned(String url, boolean pinned) {
		getOrCreateItem(url).pinned = pinned;
	}

	public synchronized void setItemStatus(String url, CacheItem.Status status) {
		CacheItem item = getOrCreateItem(url);
		// Setting the same status again sends no notification.
		if (item.status != status) {
			item.status = status;
			if (cacheStatusListener != null) {
				cacheStatusListener.onStatusChanged(url, status);
			}
		}
	}

	public synchronized void setItemProgress(String url, int progress) {
		getOrCreateItem(url).progress = progress;
	}

	public synchronized void setItemProgressAndStatus(String url, int progress, CacheItem.Status status) {
		// Progress is set first, so a status listener already sees the new progress.
		setItemProgress(url, progress);
		setItemStatus(url, status);
	}

	/**
	 * Takes a copy of each item of other that this map lacks, or that has its file only in other.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		List<CacheItem> otherItems;
		// Other is locked only while its items are copied, so its writers cannot change them
		// mid-iteration.
		synchronized (other) {
			otherItems = new ArrayList<>(other.items.values());
		}
		for (CacheItem item : otherItems) {
			CacheItem own = items.get(item.url);
			if (own == null || (AudioCacheMap.hasFile(item) && !AudioCacheMap.hasFile(own))) {
				// Items are copied, never shared, so the two maps can change them independently.
				CacheItem copy = new CacheItem(item.url);
				copy.path = item.path;
				copy.status = item.status;
				copy.pinned = item.pinned;
				copy.progress = item.progress;
				// Like any insert, this may evict this map's oldest unpinned item.
				putItem(copy);
			}
		}
	}
}
