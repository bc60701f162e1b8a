package com.dj.aisyah.istri.rasulullah.pu_exe;

/**
 * Receives the metadata read by TrackInfo, on the main thread.
 */
interface TrackInfoListener {

    /**
     * Called only when the retriever succeeded; artist, album and genre may still be null.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
