package com.dj.aisyah.istri.rasulullah.pu_exe;

final class AudioPlayerActivity$17
  implements TrackInfoListener
{
  final AudioPlayerActivity outer;
  final AudioItem item;

  AudioPlayerActivity$17(AudioPlayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem)
  {
    outer = paramAudioPlayerActivity;
    item = paramAudioItem;
  }

  /**
   * Closes dialog 3 and opens dialog 2; a null trackinfo still shows the title and path, with the
   * other fields blank.
   */
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    outer.removeDialog(3);
    AudioPlayerActivity.access$5300(this.outer);
    outer.infoTitle = this.item.title;
    if (trackinfo != null)
    {
    	outer.infoArtist = trackinfo.artist;

      outer.infoAlbum = trackinfo.album;

      outer.infoGenre = trackinfo.genre;
    }
    else
    {
    	outer.infoArtist = "";

    	outer.infoAlbum = "";

    	outer.infoGenre = "";
    }
    					  // The comment is always cleared, because TrackInfo supplies none here.
    					  outer.infoComment = "";

    					  outer.infoPath = this.item.path;
    					  AudioPlayerActivity.access$5100(this.outer);

    					  outer.showTrackInfo = true;

    					  AudioPlayerActivity.access$5500(this.outer);

    					  outer.showDialog(2);
  }
}
