package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, and reports the result on
 * the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultCallback {
		void onResult(boolean deleted);
	}

	private final DeleteResultCallback callback;

	public FileDeleter(DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. delete returns false when nothing was removed, and that
		// false reaches the callback.
		return (new File(paths[0])).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// Runs on the main thread, so the callback may touch views.
		callback.onResult(deleted);
	}
}
