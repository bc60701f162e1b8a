/*
 * Relays TrackLoader's results for one AudioItem to AudioplayerActivity. A loaded result goes to
 * playTrack with the item. A message is kept as statusMessage only for codes -3 (no network) and
 * -1 (source missing).
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

final class AudioplayerActivityTrackLoadListener implements TrackLoader.TrackLoadListener {

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivityTrackLoadListener(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackresult)
    {
        // trackresult is null when loading failed, and playTrack receives it unchanged.
        AudioplayerActivity.playTrack(activity, item, trackresult);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        if (code == -3 || code == -1)
            activity.statusMessage = message;
    }
}
