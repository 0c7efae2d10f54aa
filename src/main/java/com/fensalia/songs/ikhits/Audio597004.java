/*
 * Lists the playlist's songs; a tap plays one and a long tap shows its details. onCreate registers
 * for the playlist manager's local broadcasts, starts and binds the audio cache service and
 * requests the playlist file. A PLAYLIST_NOT_LOADED answer starts expansion of a new playlist, and
 * a loaded or expanded answer fills the list. A tap sends a MediaRequest to the bound cache, whose
 * listener either starts AudioService or stores an error for the status line. Long-tap results
 * come from a worker thread, the uncached path or a timeout; all reach the main thread through the
 * handler, close dialog 3, and then open dialog 2 or show a toast.
 */
package com.fensalia.songs.ikhits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The song list: a header, a status line and the playlist's songs. A tap plays a song from the
 * audio cache, fetching it first; a long tap shows the song's track info (dialog 2) after reading
 * its cached file's tags (dialog 3).
 */
public class Audio597004 extends Activity
{
  /**
   * Loaded in onCreate, and named again as the save target when a new playlist is expanded.
   */
  static final String PLAYLIST_FILE_NAME = "playlist.json";
  /**
   * The cache that the service selects each time this activity connects to it.
   */
  static final String CACHE_FILE_NAME = "audio_cache";
  /**
   * Prefix of the extra keys that the expand request carries.
   */
  private static final String EXTRA = "com.janedoe.songs.ikhits.PlaylistManager.extra.";
  /**
   * Ten seconds: ShowTrackInfoError fires after this unless the lookup's result cancels it first.
   */
  private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000L;
  /**
   * Set by PlayRequestListener.onError and reset to null by each play; the runnable that play
   * hands to MediaRequest.start shows it when it is set.
   */
  String requestErrorMessage;
  /**
   * The six track fields are read only by onCreateDialog when it builds dialog 2, and both display
   * paths set all six before reopening it.
   */
  String trackTitle;
  String trackArtist;
  String trackAlbum;
  String trackGenre;
  String trackComment;
  String trackDescription;
  /**
   * False while a lookup is pending; both display paths set it true just before dialog 2 opens.
   */
  boolean trackInfoLoaded;
  /**
   * Bound to the main looper, so anything the lookup thread posts here runs on the UI thread,
   * where dialogs and views may be touched.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private TextView statusView;
  private ArrayAdapter<String> songsAdapter;
  /**
   * Null until the service connection arrives, and null again after it drops.
   */
  private AudioCacheCallback audioCache;
  /**
   * Holds the exact runnable that was posted, so removeCallbacks cancels that one and leaves no
   * other.
   */
  private Runnable trackInfoTimeout;
  /**
   * Volatile because the lookup clears it from its own thread when the file can't be read.
   */
  private volatile Thread trackInfoLookup;

  private final ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      AudioCacheService service = ((ServiceBinder<AudioCacheService>)binder).getService();
      // The cache is selected before the service is exposed as audioCache, so the activity never
      // works against a service whose cache is still unselected.
      service.selectCache(CACHE_FILE_NAME, true);
      Audio597004.this.audioCache = service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      Audio597004.this.audioCache = null;
    }
  };

  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // The filter admits only three actions: NOT_LOADED expands a new playlist, while LOADED and
      // EXPANDED both fill the list, so an expansion also ends with the songs shown.
      if ((Audio597004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
        expandPlaylist();
      else
        showSongs();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    this.statusView = findViewById(R.id.status);
    this.statusView.setText(R.string.status_loading);
    this.songsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    ListView songsView = findViewById(R.id.songs);
    songsView.setAdapter(this.songsAdapter);
    // A list position is used directly as an index into playlist.items; this holds because
    // showSongs adds the titles in item order.
    songsView.setOnItemClickListener((parent, view, position, id) -> play(songAt(position)));
    songsView.setOnItemLongClickListener((parent, view, position, id) -> {
      showTrackInfo(songAt(position));
      // Returning true marks the long click as handled, so no ordinary click is delivered after
      // it.
      return true;
    });
    String broadcast = Audio597004_PlaylistManager.getActionPrefix() + "broadcast.";
    IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
    filter.addAction(broadcast + "PLAYLIST_EXPANDED");
    filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
    filter.addCategory("android.intent.category.DEFAULT");
    // The receiver is registered before the load request goes out, so no answer can arrive before
    // anything is listening.
    LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
    // Because the service is started as well as bound, it stays alive after onDestroy unbinds it.
    startService(new Intent("com.fensalia.songs.ikhits.AudioCache.action.START", null, this, AudioCacheService.class));
    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    startService(Audio597004_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
  }

  @Override
  protected void onDestroy()
  {
    // Undoes onCreate's registration and binding.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
    unbindService(this.cacheConnection);
    super.onDestroy();
  }

  /**
   * Makes a new playlist of the shipped songs, which the playlist manager expands and saves.
   */
  private void expandPlaylist()
  {
    // The playlist built here becomes the current one before the expand request is sent.
    Audio597004_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("songs", getString(R.string.app_name)).build());
    Intent intent = new Intent(Audio597004_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio597004_PlaylistManager.class);
    intent.putExtra(EXTRA + "FILES_RES_ID", R.array.song_files);
    intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.song_titles);
    intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.song_descriptions);
    intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.song_track_types);
    // The same file name that onCreate loads from.
    intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE_NAME);
    intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    startService(intent);
  }

  private void showSongs()
  {
    Playlist playlist = Audio597004_PlaylistManager.getCurrentPlaylist();
    this.statusView.setText(playlist.title);
    // Clearing first means a second broadcast replaces the list instead of appending to it.
    this.songsAdapter.clear();
    for (AudioItem item : playlist.items)
      this.songsAdapter.add(item.title);
  }

  private AudioItem songAt(int position)
  {
    return Audio597004_PlaylistManager.getCurrentPlaylist().items.get(position);
  }

  private void play(AudioItem item)
  {
    // Cleared here so that only an error from this request reaches the status line.
    this.requestErrorMessage = null;
    new MediaRequest(this, item.file, new PlayRequestListener(this, item)).start(this.audioCache, () -> {
      if (this.requestErrorMessage != null)
        this.statusView.setText(this.requestErrorMessage);
    });
  }

  /**
   * Has AudioService play the song from its cached file, and names it in the status line.
   */
  private static void playCachedSong(Audio597004 activity, AudioItem item, MediaResponse response)
  {
    // AudioItem does not override equals, so indexOf finds the very object that songAt took from
    // the current playlist.
    int index = Audio597004_PlaylistManager.getCurrentPlaylist().items.indexOf(item);
    // AudioService resolves this index in its own static playlist, so that list must hold the same
    // items in the same order.
    activity.startService(AudioService.createPlayIntent(activity, index, response.path));
    activity.statusView.setText(activity.getString(R.string.status_playing, item.title));
  }

  /**
   * Reads the tags of the song's cached file off the main thread; an uncached song shows its
   * title and description alone.
   */
  private void showTrackInfo(AudioItem item)
  {
    // Only one cached read runs at a time, so long taps during it are ignored; the uncached path
    // never sets this field.
    if (this.trackInfoLookup != null)
      return;
    this.trackInfoLoaded = false;
    // The uncached result is posted rather than run directly, so it completes after this call
    // returns, just as the cached results do.
    showDialog(3);
    if (!this.audioCache.isInCache(item.file))
    {
      this.handler.post(new ShowUncachedTrackInfo(this, item));
      return;
    }
    // The path and callback are taken on the main thread; the worker thread then touches only the
    // handler and these locals.
    String path = this.audioCache.getItemPath(item.file);
    TrackInfoCallback callback = new ShowTrackInfoCallback(this, item);
    this.trackInfoLookup = new Thread(() -> {
      try
      {
        TrackInfo trackInfo = TrackInfo.read(path);
        // TrackInfo is handed to the callback on the main thread.
        this.handler.post(() -> callback.onTrackInfo(trackInfo));
      }
      catch (RuntimeException unreadable)
      {
        // The failure path clears the lookup itself, so a later long tap can start a new one.
        cancelTrackInfoTimeout(this);
        clearTrackInfoLookup(this);
        this.handler.post(new ShowTrackInfoError(this));
      }
    });
    // The timeout is assigned and posted before start(), so a thread that fails at once cancels
    // this runnable rather than an older one.
    this.trackInfoTimeout = new ShowTrackInfoError(this);
    this.handler.postDelayed(this.trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
    this.trackInfoLookup.start();
  }

  /**
   * Ends the lookup's wait: its timeout no longer fires.
   */
  private static void cancelTrackInfoTimeout(Audio597004 activity)
  {
    activity.handler.removeCallbacks(activity.trackInfoTimeout);
  }

  /**
   * Drops dialog 2, so that it is built again from the track fields.
   */
  private static void removeTrackInfoDialog(Audio597004 activity)
  {
    activity.removeDialog(2);
  }

  /**
   * Clears the running lookup, so that the next may start.
   */
  private static void clearTrackInfoLookup(Audio597004 activity)
  {
    activity.trackInfoLookup = null;
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Id 3 is the progress dialog; any other id builds the track-info alert from the current track
    // fields.
    if (id == 3)
    {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.reading_track_info));
      return dialog;
    }
    return new AlertDialog.Builder(this).setTitle(this.trackTitle)
        .setMessage(getString(R.string.track_info, this.trackTitle, this.trackArtist, this.trackAlbum, this.trackGenre, this.trackComment, this.trackDescription))
        .setPositiveButton(android.R.string.ok, null).create();
  }

  /**
   * Keeps the activity and the tapped item, so a successful response plays that item.
   */
  private static final class PlayRequestListener
    implements MediaRequest.Listener
  {
    final Audio597004 activity;
    final AudioItem audioItem;

    PlayRequestListener(Audio597004 activity, AudioItem audioItem)
    {
      this.activity = activity;
      this.audioItem = audioItem;
    }

    @Override
    public final void onResponse(MediaResponse response)
    {
      Audio597004.playCachedSong(this.activity, this.audioItem, response);
    }

    /**
     * Only codes -3 and -1 store their message; any other error is dropped.
     */
    @Override
    public final void onError(String message, int code)
    {
      if ((code == -3) || (code == -1))
        this.activity.requestErrorMessage = message;
    }
  }

  private static final class ShowTrackInfoCallback
    implements TrackInfoCallback
  {
    final Audio597004 activity;
    final AudioItem audioItem;

    ShowTrackInfoCallback(Audio597004 activity, AudioItem audioItem)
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
      // Cancelled so that no error toast follows a result that has already been shown.
      Audio597004.cancelTrackInfoTimeout(this.activity);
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
      // The comment field is left blank on both display paths.
      this.activity.trackComment = "";
      this.activity.trackDescription = this.audioItem.description;
      // Without this, showDialog(2) would reshow the dialog instance built for the previous track.
      Audio597004.removeTrackInfoDialog(this.activity);
      // The loaded flag is set before clearTrackInfoLookup runs and before dialog 2 opens.
      this.activity.trackInfoLoaded = true;
      Audio597004.clearTrackInfoLookup(this.activity);
      this.activity.showDialog(2);
    }
  }

  private static final class ShowUncachedTrackInfo
    implements Runnable
  {
    final Audio597004 activity;
    final AudioItem audioItem;

    ShowUncachedTrackInfo(Audio597004 activity, AudioItem audioItem)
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
      Audio597004.cancelTrackInfoTimeout(this.activity);
      Audio597004.clearTrackInfoLookup(this.activity);
      this.activity.trackTitle = this.audioItem.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackDescription = this.audioItem.description;
      Audio597004.removeTrackInfoDialog(this.activity);
      this.activity.trackInfoLoaded = true;
      this.activity.showDialog(2);
    }
  }

  /**
   * Serves both the timeout and a read failure; it closes only the progress dialog and leaves the
   * track fields and dialog 2 as they were.
   */
  private static final class ShowTrackInfoError
    implements Runnable
  {
    final Audio597004 activity;

    ShowTrackInfoError(Audio597004 activity)
    {
      this.activity = activity;
    }

    @Override
    public final void run()
    {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
