package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;

/**
 * Resolves an AudioItem to what can be played: the downloaded file when the cache holds one, else
 * the item's path.
 */
public class TrackLoader {

    /**
     * Told the result of load(): onMessage (code -1: source missing, -3: no network) comes before
     * onTrackLoaded(null).
     */
    interface TrackLoadListener {

        void onTrackLoaded(TrackResult trackResult);

        void onMessage(String message, int code);
    }

    private final Context context;
    // may be null while AudioCacheService is not bound
    private final AudioCacheApi cache;

    TrackLoader(Context context, AudioCacheApi cache) {
        this.context = context;
        this.cache = cache;
    }

    /**
     * @return the downloaded file of the item if it is still there, else its path
     */
    String getSource(AudioItem item) {
        // The cache can still list a file deleted from disk; the exists() check then falls back to
        // the item's path.
        if ((cache != null) && (item.path != null) && cache.hasFile(item.path)) {
            String file = cache.getFilePath(item.path);
            if (new File(file).exists()) {
                return file;
            }
        }
        return item.path;
    }

    void load(AudioItem item, TrackLoadListener listener) {
        String source = getSource(item);
        // A plain file path has no scheme, so it is neither remote nor a file: URI.
        String scheme = (source == null) ? null : Uri.parse(source).getScheme();
        boolean remote = "http".equals(scheme) || "https".equals(scheme);
        // file: URIs are checked by their path and plain paths as they are; remote sources get
        // only the network check.
        if ((source == null) || source.isEmpty()
                || (!remote && !new File("file".equals(scheme) ? Uri.parse(source).getPath() : source).exists())) {
            listener.onMessage(context.getString(R.string.track_source_missing), -1);
            listener.onTrackLoaded(null);
        } else if (remote && !isConnected()) {
            listener.onMessage(context.getString(R.string.no_network), -3);
            listener.onTrackLoaded(null);
        } else {
            // A remote source passes here even if its server can't be reached.
            listener.onTrackLoaded(new TrackResult(source));
        }
    }

    private boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() returns null when there is no default network.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
