package com.fensalia.songs.ikhits;

final class Audio597004$17
  implements TrackInfoCallback
{
  final Audio597004 activity;
  final AudioItem audioItem;

  Audio597004$17(Audio597004 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  /**
   * A null trackInfo still opens dialog 2, with artist, album and genre blank. Title and
   * description always come from the audio item.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio597004.access$5300(this.activity);
    this.activity.trackTitle = this.audioItem.title;
    if (trackInfo != null)
    {
      this.activity.trackArtist = trackInfo.artist;
      this.activity.trackAlbum = trackInfo.album;
      this.activity.trackGenre = trackInfo.genre;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
    }
    this.activity.trackComment = "";
    this.activity.trackDescription = this.audioItem.description;
    Audio597004.access$5100(this.activity);
    // The loaded flag is set before access$5500 runs and before dialog 2 opens.
    this.activity.trackInfoLoaded = true;
    Audio597004.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
