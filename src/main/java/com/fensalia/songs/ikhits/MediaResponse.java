package com.fensalia.songs.ikhits;

/**
 * The answer to a MediaRequest: where the song's file is in the audio cache.
 */
final class MediaResponse
{
  final String path;

  MediaResponse(String path)
  {
    this.path = path;
  }
}
