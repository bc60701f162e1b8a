/*
 * Receives the retrieved track info and clears progress dialog 3 and the pending timeout. It
 * copies artist, album and genre into the activity, leaving them blank when the info is null,
 * rebuilds the info text and shows a freshly built dialog 2.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

final class AudioPlayerActivityTrackInfoListener
  implements TrackInfoListener
{
  final AudioPlayerActivity outer;
  final AudioItem item;

  AudioPlayerActivityTrackInfoListener(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem)
  {
    outer = audioPlayerActivity;
    item = audioItem;
  }

  public final void onTrackInfo(TrackInfo trackinfo)
  {
    outer.removeDialog(3);
    AudioPlayerActivity.dropInfoTimeout(this.outer);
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
    outer.infoComment = "";

    outer.infoPath = this.item.path;
    AudioPlayerActivity.buildInfoText(this.outer);

    outer.showTrackInfo = true;

    // showTrackInfo is already true here; removeInfoDialog detaches the old dialog's dismiss
    // listener first, so removing that dialog does not reset the flag.
    AudioPlayerActivity.removeInfoDialog(this.outer);

    outer.showDialog(2);
  }
}
