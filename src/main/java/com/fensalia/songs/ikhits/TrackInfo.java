/*
 * Reads a song file's artist, album and genre tags through MediaMetadataRetriever into a fixed
 * value, with any absent tag stored as an empty string.
 */
package com.fensalia.songs.ikhits;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a song's file.
 */
final class TrackInfo
{
  final String artist;
  final String album;
  final String genre;

  private TrackInfo(String artist, String album, String genre)
  {
    this.artist = artist;
    this.album = album;
    this.genre = genre;
  }

  /**
   * Null when the file has none of these tags; a file that can't be read throws a
   * RuntimeException.
   */
  static TrackInfo read(String path)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource(path);
      String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
      // One tag present is enough for a result; only all three absent gives null.
      if ((artist == null) && (album == null) && (genre == null))
        return null;
      return new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre));
    }
    finally
    {
      try
      {
        // release runs even when setDataSource throws, and its IOException is dropped so it can't
        // replace the result or the first exception.
        retriever.release();
      }
      catch (IOException ignored)
      {
      }
    }
  }

  private static String orEmpty(String value)
  {
    return value != null ? value : "";
  }
}
