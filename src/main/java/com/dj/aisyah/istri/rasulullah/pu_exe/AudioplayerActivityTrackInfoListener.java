/*
 * Callback that fills the activity's info fields from a TrackInfo result plus the AudioItem's
 * title and description, rebuilds the info text and shows dialog 2. It follows the same steps as
 * the no-info runnable but takes artist, album and genre from the track info.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

final class AudioplayerActivityTrackInfoListener implements TrackInfoListener {

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivityTrackInfoListener(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        AudioplayerActivity.dropInfoTimeout(activity);
        activity.infoTitle = item.title;
        // A null result falls back to empty strings, which gives the same text as the no-info
        // path.
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        AudioplayerActivity.buildInfoText(activity);
        activity.showTrackInfo = true;
        AudioplayerActivity.removeInfoDialog(activity);
        activity.showDialog(2);
    }
}
