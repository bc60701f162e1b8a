/*
 * Fills the info fields for a track whose tags are not read, using only its title and path, and
 * then shows the info dialog. It first removes progress dialog 3, cancels the info timeout and
 * drops the old info dialog, so that showDialog(2) builds a fresh dialog from the new text.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

final class AudioPlayerActivityNoInfoRunnable
  implements Runnable
{
  final AudioPlayerActivity outer;
  final AudioItem item;

  AudioPlayerActivityNoInfoRunnable(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem)
  {
    outer = audioPlayerActivity;
    item = audioItem;
  }

  public final void run()
  {
    outer.removeDialog(3);
    AudioPlayerActivity.dropInfoTimeout(this.outer);

    AudioPlayerActivity.removeInfoDialog(this.outer);

    outer.infoTitle = this.item.title;

    outer.infoArtist = "";

    outer.infoAlbum = "";

    outer.infoGenre = "";

    outer.infoComment = "";

    outer.infoPath = this.item.path;

    AudioPlayerActivity.buildInfoText(this.outer);

    outer.showTrackInfo = true;

    outer.showDialog(2);
  }
}
