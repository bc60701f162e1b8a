package com.dj.aisyah.istri.rasulullah.pu_exe;

/**
 * What TrackLoader found to play for a track.
 */
public class TrackResult {

    // file path or URL to play
    final String source;

    /**
     * load() builds this only with a non-null, non-empty source.
     */
    TrackResult(String source) {
        this.source = source;
    }
}
