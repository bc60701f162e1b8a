/*
 * Callback handed to a track loader for one audio item: a loaded track is passed with that item to
 * the activity's static playTrack, and messages with code -1 or -3 become the activity's status
 * message, while other codes are ignored.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

final class AudioPlayerActivityTrackLoadListener
  implements TrackLoader.TrackLoadListener
{
  final AudioPlayerActivity outer;
  final AudioItem item;

  AudioPlayerActivityTrackLoadListener(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem)
  {
    outer = audioPlayerActivity;
    item = audioItem;
  }

  public final void onTrackLoaded(TrackResult trackResult)
  {
    AudioPlayerActivity.playTrack(this.outer, this.item, trackResult);
  }

  public final void onMessage(String message, int code)
  {
    if ((code == -3) || (code == -1))
    {
    	outer.statusMessage = message;
    }
  }
}
