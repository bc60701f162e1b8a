package com.dj.aisyah.istri.rasulullah.pu_exe;

final class AudioplayerActivity$16 implements TrackLoader.TrackLoadListener {

	final AudioplayerActivity activity;	final AudioItem item;	AudioplayerActivity$16( AudioplayerActivity audioplayerActivity, AudioItem audioitem )
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

	@Override
    public final void onTrackLoaded(TrackResult trackresult)
    {
        AudioplayerActivity.access$3300(activity, item, trackresult);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only message codes -3 and -1 update the activity's status text; all other codes are
        // ignored.
        if (i == -3 || i == -1)
            activity.statusMessage = s;
    }
}
