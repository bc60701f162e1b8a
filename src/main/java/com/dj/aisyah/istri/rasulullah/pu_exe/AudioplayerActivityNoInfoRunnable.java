/*
 * Fallback that shows track info built only from the AudioItem: it removes dialog 3, drops the
 * info timeout and any info dialog, fills the activity's info fields, rebuilds the text and opens
 * dialog 2.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

final class AudioplayerActivityNoInfoRunnable implements Runnable {

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivityNoInfoRunnable(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        AudioplayerActivity.dropInfoTimeout(activity);
        AudioplayerActivity.removeInfoDialog(activity);
        activity.infoTitle = item.title;
        // The other fields are set to empty strings so that values from an earlier track are
        // overwritten before buildInfoText runs.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        AudioplayerActivity.buildInfoText(activity);
        activity.showTrackInfo = true;
        activity.showDialog(2);
    }
}
