/*
 * A started service that accepts no bindings and plays one song at a time. A PLAY intent carries a
 * playlist index and a file path; the index is looked up in the static playlist, and the file is
 * played with a fresh MediaPlayer that replaces any current one. While a song plays, its title is
 * shown in a foreground notification; the service stops itself when playback completes or
 * preparation fails.
 */
package com.fensalia.songs.ikhits;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a song of the playlist that the playlist manager hands it, from the song's cached file,
 * and shows the song's title in a foreground notification while it plays.
 */
public class AudioService extends Service
{
  private static final String ACTION_PLAY = "com.fensalia.songs.ikhits.AudioService.action.PLAY";
  private static final String EXTRA_INDEX = "com.fensalia.songs.ikhits.AudioService.extra.INDEX";
  private static final String EXTRA_PATH = "com.fensalia.songs.ikhits.AudioService.extra.PATH";
  /**
   * Written on the playlist manager's worker thread, read on the main thread.
   */
  static volatile Playlist playlist;
  /**
   * Null when nothing is playing.
   */
  private MediaPlayer player;

  static void onPlaylistLoaded(Playlist loadedPlaylist)
  {
    playlist = loadedPlaylist;
  }

  static void onPlaylistExpanded(Playlist expandedPlaylist)
  {
    playlist = expandedPlaylist;
  }

  /**
   * Plays the song at index in the playlist from its cached file at path.
   */
  static Intent createPlayIntent(Context context, int index, String path)
  {
    Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
    intent.putExtra(EXTRA_INDEX, index);
    intent.putExtra(EXTRA_PATH, path);
    return intent;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A null intent or any other action is ignored; a missing index reads as 0.
    if ((intent != null) && (ACTION_PLAY.equals(intent.getAction())))
      play(playlist.items.get(intent.getIntExtra(EXTRA_INDEX, 0)), intent.getStringExtra(EXTRA_PATH));
    // If the process is killed, the service is not recreated to replay the song.
    return START_NOT_STICKY;
  }

  private void play(AudioItem item, String path)
  {
    // Releases the previous player first, so the earlier song stops before the new one loads.
    release();
    this.player = new MediaPlayer();
    try
    {
      this.player.setDataSource(path);
      this.player.prepare();
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      // On failure, no notification is shown and the service ends.
      release();
      stopSelf();
      return;
    }
    // When the song ends, the service stops, and onDestroy then releases the player.
    this.player.setOnCompletionListener(completedPlayer -> stopSelf());
    this.player.start();
    // Notification channels exist only from Android O on; creating an existing channel again
    // changes nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel channel = new NotificationChannel("audio_player", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
    // Each song reuses the same notification id, so its notification replaces the previous song's.
    startForeground(R.id.audio_play_notification, new NotificationCompat.Builder(this, "audio_player")
        .setContentTitle(item.title).setSmallIcon(android.R.drawable.ic_media_play).setOngoing(true).build());
  }

  private void release()
  {
    if (this.player != null)
    {
      this.player.release();
      this.player = null;
    }
  }

  @Override
  public void onDestroy()
  {
    release();
    super.onDestroy();
  }
}
