/*
 * Receives the TrackInfo read from a song's file.
 */
package com.fensalia.songs.ikhits;

interface TrackInfoCallback
{
  void onTrackInfo(TrackInfo trackInfo);
}
