package com.dj.aisyah.istri.rasulullah.pu_exe;

final class AudioPlayerActivity$16
  implements TrackLoader.TrackLoadListener
{
  final AudioPlayerActivity outer;
  final AudioItem item;

  AudioPlayerActivity$16(AudioPlayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem)
  {
    outer = paramAudioPlayerActivity;
    item = paramAudioItem;
  }

  public final void onTrackLoaded(TrackResult paramTrackResult)
  {
    AudioPlayerActivity.access$3300(this.outer, this.item, paramTrackResult);
  }

  /**
   * Only codes -3 and -1 store the message; other codes are ignored.
   */
  public final void onMessage(String message, int code)
  {
    if ((code == -3) || (code == -1))
    {
    	// The message is kept on the activity rather than shown from this callback.
    	outer.statusMessage = message;
    }
  }
}
