package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Metadata of a track, read with MediaMetadataRetriever.
 */
public class TrackInfo {

    String artist;
    String album;
    String genre;

    /**
     * Reads the metadata of source (file path or URL) off the main thread, then hands it to
     * listener on the main thread, or runs onFailure there if the retriever fails.
     */
    static void retrieve(final String source, final TrackInfoListener listener, final Runnable onFailure) {
        // doInBackground runs on a worker thread and onPostExecute on the main thread, so
        // execute() must be called from the main thread.
        new AsyncTask<Void, Void, TrackInfo>() {
            @Override
            protected TrackInfo doInBackground(Void... params) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // URLs go through the overload taking a header map, here empty; any other
                    // string is opened as a local path.
                    if (source.startsWith("http:") || source.startsWith("https:")) {
                        retriever.setDataSource(source, new HashMap<String, String>());
                    } else {
                        retriever.setDataSource(source);
                    }
                    // extractMetadata gives null for a missing key, so any of these fields may be
                    // null.
                    TrackInfo info = new TrackInfo();
                    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    return info;
                } catch (RuntimeException retrieverException) {
                    return null;
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException releaseException) {
                        // nothing left to release
                    }
                }
            }

            @Override
            protected void onPostExecute(TrackInfo info) {
                if (info != null) {
                    listener.onTrackInfo(info);
                } else {
                    onFailure.run();
                }
            }
        }.execute();
    }
}
