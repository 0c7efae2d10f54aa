package com.fensalia.songs.ikhits;

final class Audio597004$18
  implements Runnable
{
  final Audio597004 activity;
  final AudioItem audioItem;

  Audio597004$18(Audio597004 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  /**
   * Fills the same fields as a null trackInfo would, leaving artist, album, genre and comment
   * blank, then opens dialog 2.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio597004.access$5300(this.activity);
    Audio597004.access$5500(this.activity);
    this.activity.trackTitle = this.audioItem.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackGenre = "";
    this.activity.trackComment = "";
    this.activity.trackDescription = this.audioItem.description;
    Audio597004.access$5100(this.activity);
    this.activity.trackInfoLoaded = true;
    this.activity.showDialog(2);
  }
}
