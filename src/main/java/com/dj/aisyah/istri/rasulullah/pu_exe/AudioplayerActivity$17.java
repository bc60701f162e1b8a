package com.dj.aisyah.istri.rasulullah.pu_exe;

final class AudioplayerActivity$17 implements TrackInfoListener {

	final AudioplayerActivity activity;	final AudioItem item;	AudioplayerActivity$17( AudioplayerActivity audioplayerActivity, AudioItem audioitem )
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

	@Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The dialog is closed before the new info is shown, whether or not track info was found.
        activity.removeDialog(3);
        AudioplayerActivity.access$5300(activity);
        activity.infoTitle = item.title;
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            // Fields are cleared when track info is missing, so values from an earlier track are
            // not shown.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        AudioplayerActivity.access$5100(activity);
        activity.showTrackInfo = true;
        AudioplayerActivity.access$5500(activity);
        activity.showDialog(2);
    }
}
