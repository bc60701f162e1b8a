package com.dj.aisyah.istri.rasulullah.pu_exe;

final class AudioPlayerActivity$18
  implements Runnable
{
  final AudioPlayerActivity outer;
  final AudioItem item;

  AudioPlayerActivity$18(AudioPlayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem)
  {
    outer = paramAudioPlayerActivity;
    item = paramAudioItem;
  }

  /**
   * Shows the same dialog as the track-info listener, but with only the title and path, for when
   * no track info is available.
   */
  public final void run()
  {
    outer.removeDialog(3);
    AudioPlayerActivity.access$5300(this.outer);

    AudioPlayerActivity.access$5500(this.outer);

	outer.infoTitle = this.item.title;

	outer.infoArtist = "";

	outer.infoAlbum = "";

	outer.infoGenre = "";

	outer.infoComment = "";

	outer.infoPath = this.item.path;

	AudioPlayerActivity.access$5100(this.outer);

	outer.showTrackInfo = true;

	outer.showDialog(2);
  }
}
