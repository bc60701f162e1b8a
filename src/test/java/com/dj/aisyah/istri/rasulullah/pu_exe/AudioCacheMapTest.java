/*
 * Checks the size-limited map of cache items on its own, without the service. Once the map holds
 * more items than its size, the oldest unpinned item is dropped, its file deleted and the deletion
 * reported to the constructor's callback. A file counts only for a pinned item that has a path,
 * and a merge takes from the other map what this one lacks.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	@Test
	public void dropsOldestUnpinnedItemPastSizeAndDeletesItsFile() throws Exception {
		File file = File.createTempFile("evicted", ".mp3");
		List<String> deleted = new ArrayList<>();
		List<String> changes = new ArrayList<>();
		// Size 2; the callback gets the URL, the path and whether the delete worked.
		AudioCacheMap map = new AudioCacheMap(2, (url, path, ok) -> deleted.add(url + " " + path + " " + ok));
		map.cacheStatusListener = (key, status) -> changes.add(key + " " + status);
		map.setItemPinned("a", true);
		map.setItemPath("b", file.getPath());
		// The third item goes past size 2; "a" is pinned, so "b", the oldest unpinned item, is the
		// one dropped.
		map.setItemStatus("c", CacheItem.Status.QUEUED);
		// Setting the same status a second time must not notify the listener again.
		map.setItemStatus("c", CacheItem.Status.QUEUED);
		assertTrue(map.hasItem("a"));
		assertFalse(map.hasItem("b"));
		assertTrue(map.hasItem("c"));
		assertEquals(Collections.singletonList("c QUEUED"), changes);
		// The deletion is reported later, so the test polls before checking the file.
		AudioCacheServiceTest.waitFor(() -> !deleted.isEmpty());
		assertFalse(file.exists());
		assertEquals(Collections.singletonList("b " + file.getPath() + " true"), deleted);
	}

	@Test
	public void hasFileOnlyWhenPinnedWithPath() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setItemPath("a", "/x/a.mp3");
		assertFalse(map.hasFile("a"));
		map.setItemPinned("a", true);
		assertTrue(map.hasFile("a"));
		// Pinned with no path still gives no file.
		map.setItemPinned("b", true);
		assertFalse(map.hasFile("b"));
		// Only the last part of the path is returned.
		assertEquals("a.mp3", map.getFileName("a"));
	}

	@Test
	public void mergeTakesMissingItemsAndFilesOnlyTheOtherHas() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setItemStatus("a", CacheItem.Status.ERROR);
		map.setItemPath("b", "/mine/b.mp3");
		map.setItemPinned("b", true);
		AudioCacheMap other = new AudioCacheMap(10, null);
		for (String url : Arrays.asList("a", "b")) {
			other.setItemPath(url, "/other/" + url);
			other.setItemPinned(url, true);
			other.setItemStatus(url, CacheItem.Status.DOWNLOADED);
		}
		other.setItemStatus("c", CacheItem.Status.QUEUED);
		// "a" has no file here, so it takes the other's path and status; "b" keeps its own file;
		// "c" is added as it was.
		map.mergeFrom(other);
		assertEquals("/other/a", map.getFilePath("a"));
		assertEquals(CacheItem.Status.DOWNLOADED, map.getItemStatus("a"));
		assertEquals("/mine/b.mp3", map.getFilePath("b"));
		assertEquals(CacheItem.Status.QUEUED, map.getItemStatus("c"));
	}
}
