/*
 * Downloads files on an IntentService worker thread and reports each stage as a local broadcast:
 * DOWNLOADING, then PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR. onStartCommand records
 * cancels into cancelTimes on the main thread. onHandleIntent reads cancelTimes before connecting
 * and between chunks, so a cancel can stop a transfer already under way. A request and a cancel
 * match by FROM_URI plus AUDIO_CACHE_FILENAME, and by TIMESTAMP order. A cancelled or failed
 * transfer deletes its partial file.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the worker thread. Every
 * broadcast carries all the extras of the request it answers.
 */
public class FileDownloader extends IntentService {
	/**
	 * Time of the latest cancel per URL and cache file name. A request made at or before that time
	 * ends CANCELLED.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	private LocalBroadcastManager localBroadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A cancel is recorded as soon as it arrives, since the worker thread may be busy with the
	 * download it cancels. It is still queued, so that the service stops after its last request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ("com.dj.aisyah.istri.rasulullah.pu_exe.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A cancel without TIMESTAMP is stored as 0, so it only covers requests stamped 0 or
			// less.
			cancelTimes.put(getRequestKey(intent), intent.getLongExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.TIMESTAMP", 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static String getRequestKey(Intent intent) {
		// A missing extra becomes the text "null" in the key.
		return intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FROM_URI") + "\n" + intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.AUDIO_CACHE_FILENAME");
	}

	private boolean isCancelled(Intent intent) {
		Long cancelTime = cancelTimes.get(getRequestKey(intent));
		// A cancel covers only requests stamped at or before it. With a cancel at 1000, a request
		// stamped 900 ends CANCELLED while one stamped 1200 downloads.
		return cancelTime != null && intent.getLongExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.TIMESTAMP", 0) <= cancelTime;
	}

	private Intent createBroadcast(Intent request, String name) {
		Intent intent = new Intent("com.dj.aisyah.istri.rasulullah.pu_exe.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every request extra lets receivers tell which URL and cache file a broadcast is
		// about.
		intent.putExtras(request.getExtras());
		return intent;
	}

	private void broadcastError(Intent request, String message) {
		localBroadcastManager.sendBroadcast(createBroadcast(request, "ERROR").putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.ERROR_MESSAGE", message));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.dj.aisyah.istri.rasulullah.pu_exe.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Catches a cancel that arrived while this request waited in the queue, before any
		// connection opens.
		if (isCancelled(intent)) {
			localBroadcastManager.sendBroadcast(createBroadcast(intent, "CANCELLED"));
			return;
		}
		File file = new File(intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.TO_PATH"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) (new URL(intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.FROM_URI"))).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Any status outside 200..299 ends in ERROR. For example, 404 gives "HTTP 404 "
			// followed by the server's reason phrase.
			if (code < 200 || code > 299) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// "text/html; charset=utf-8" is compared as "text/html"
			String type = connection.getContentType();
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the part before ';' is compared, trimmed and lower-cased, so list entries must
			// be lower-case to match. A missing type or list lets the download go on.
			if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				broadcastError(intent, "Unacceptable content type: " + type);
				return;
			}
			// This is -1 when the length is unknown, and then the last-byte PROGRESS below never
			// fires.
			long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			long progressTime = 0;
			boolean cancelled = false;
			localBroadcastManager.sendBroadcast(createBroadcast(intent, "DOWNLOADING"));
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked before each write, so a cancel stops the transfer within one
					// 16384-byte read.
					if (isCancelled(intent)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					// A few progress broadcasts a second, and one for the last byte
					long now = System.currentTimeMillis();
					// progressTime starts at 0, so the first chunk always broadcasts. After that
					// there is at most one broadcast per 250 ms, plus one when the count reaches
					// the content length.
					if (progressBytes == totalBytes || now - progressTime >= 250) {
						progressTime = now;
						localBroadcastManager.sendBroadcast(createBroadcast(intent, "PROGRESS")
								.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.PROGRESS_BYTES", progressBytes)
								.putExtra("com.dj.aisyah.istri.rasulullah.pu_exe.extra.TOTAL_BYTES", totalBytes));
					}
				}
			}
			catch (IOException e) {
				// Leaves no partial file behind; the rethrow lets the outer catch send ERROR.
				file.delete();
				throw e;
			}
			if (cancelled) {
				file.delete();
				localBroadcastManager.sendBroadcast(createBroadcast(intent, "CANCELLED"));
			}
			else {
				localBroadcastManager.sendBroadcast(createBroadcast(intent, "DOWNLOADED"));
			}
		}
		catch (IOException e) {
			// Covers bad URLs and connect, read and write failures, reporting the exception's
			// toString.
			broadcastError(intent, e.toString());
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
