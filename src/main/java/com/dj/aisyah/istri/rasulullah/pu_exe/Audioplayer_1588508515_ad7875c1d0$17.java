package com.dj.aisyah.istri.rasulullah.pu_exe;

final class Audioplayer_1588508515_ad7875c1d0$17 implements TrackInfoListener {
    final Audioplayer_1588508515_ad7875c1d0 outer$1;
    final AudioItem item;

    Audioplayer_1588508515_ad7875c1d0$17(final Audioplayer_1588508515_ad7875c1d0 audioplayer_1588508515_ad7875c1d0, final AudioItem item) {
        this.outer$1 = audioplayer_1588508515_ad7875c1d0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first, then the track fields are filled before dialog 2 is shown, so
        // dialog 2 is built from the current values.
        this.outer$1.removeDialog(3);
        Audioplayer_1588508515_ad7875c1d0.access$5300(this.outer$1);
        this.outer$1.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer$1.infoArtist = trackInfo.artist;
            this.outer$1.infoAlbum = trackInfo.album;
            this.outer$1.infoGenre = trackInfo.genre;
        }
        else {
            this.outer$1.infoArtist = "";
            this.outer$1.infoAlbum = "";
            this.outer$1.infoGenre = "";
        }
        this.outer$1.infoComment = "";
        this.outer$1.infoDescription = this.item.description;
        Audioplayer_1588508515_ad7875c1d0.access$5100(this.outer$1);
        this.outer$1.showTrackInfo = true;
        Audioplayer_1588508515_ad7875c1d0.access$5500(this.outer$1);
        this.outer$1.showDialog(2);
    }
}
