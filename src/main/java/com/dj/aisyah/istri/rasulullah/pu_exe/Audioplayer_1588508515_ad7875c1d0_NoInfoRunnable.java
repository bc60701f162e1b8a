/*
 * Shows the info dialog for an item without any read metadata. It clears dialog 3, the info
 * timeout and the info dialog. It then fills the activity's info fields from the item alone,
 * leaving artist, album, genre and comment blank. Finally it builds the info text and shows dialog
 * 2.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

final class Audioplayer_1588508515_ad7875c1d0_NoInfoRunnable implements Runnable {
    final Audioplayer_1588508515_ad7875c1d0 activity;
    final AudioItem item;

    Audioplayer_1588508515_ad7875c1d0_NoInfoRunnable(final Audioplayer_1588508515_ad7875c1d0 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1588508515_ad7875c1d0.dropInfoTimeout(this.activity);
        Audioplayer_1588508515_ad7875c1d0.removeInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1588508515_ad7875c1d0.buildInfoText(this.activity);
        this.activity.showTrackInfo = true;
        this.activity.showDialog(2);
    }
}
