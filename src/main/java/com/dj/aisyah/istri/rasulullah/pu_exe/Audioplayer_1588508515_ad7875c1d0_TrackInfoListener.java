/*
 * Fills the activity's info fields when metadata for an item arrives, then shows dialog 2. Title
 * and description always come from the item. Artist, album and genre come from trackInfo, or are
 * blank when it is null, and comment is always blank.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

final class Audioplayer_1588508515_ad7875c1d0_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1588508515_ad7875c1d0 activity;
    final AudioItem item;

    Audioplayer_1588508515_ad7875c1d0_TrackInfoListener(final Audioplayer_1588508515_ad7875c1d0 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1588508515_ad7875c1d0.dropInfoTimeout(this.activity);
        this.activity.infoTitle = this.item.title;
        // TrackInfo.retrieve only passes non-null info, but a null here still gives blank fields
        // instead of a NullPointerException.
        if (trackInfo != null) {
            // These may themselves be null, since extractMetadata returns null for a key the
            // source lacks.
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1588508515_ad7875c1d0.buildInfoText(this.activity);
        this.activity.showTrackInfo = true;
        Audioplayer_1588508515_ad7875c1d0.removeInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
