package com.fensalia.songs.ikhits;

/**
 * One song of a playlist: file is the URL it is downloaded from.
 */
public class AudioItem
{
  final String file;
  final String title;
  final String description;
  final String trackType;

  AudioItem(String file, String title, String description, String trackType)
  {
    this.file = file;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }
}
