package com.dj.aisyah.istri.rasulullah.pu_exe;

/**
 * One track of a Playlist.
 */
public class AudioItem {

    /**
     * Shown in the track list and as the info dialog's title.
     */
    String title;
    // file URL of the track
    String path;
    String description;
    // entry of the track-types array, e.g. "file" or "stream"
    String type;

    AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
