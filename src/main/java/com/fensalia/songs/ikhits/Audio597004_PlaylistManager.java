/*
 * Runs playlist load, expand and save jobs one at a time on IntentService's worker thread and
 * reports each outcome as a local broadcast. Each job records its progress through setStatus,
 * which keeps the status in a field and also writes its name to private shared preferences, so the
 * static status checks can read it from any context. A loaded or expanded playlist becomes the
 * static current playlist, which the expand and save jobs then work on, so an expand needs an
 * earlier load or setCurrentPlaylist. A cancel arrives through onStartCommand on the main thread
 * and sets the volatile loader, expander and cancel fields, which the running job checks after
 * each step.
 */
package com.fensalia.songs.ikhits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio597004_PlaylistManager extends IntentService
{
  /**
   * Static, so static callers share it and a new service instance still sees the playlist an
   * earlier one kept in the same process.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcaster;
  /**
   * These volatile fields are written from onStartCommand and onDestroy on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelRequested;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio597004_PlaylistManager()
  {
    super("Audio597004_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted. An
    // intent without this extra instead gets one day as the default in onHandleIntent.
    Intent intent = new Intent("com.janedoe.songs.ikhits.Audio597004.PlaylistManager.action.LOAD", null, context, Audio597004_PlaylistManager.class);
    intent.putExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    // The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled while
    // load is still running.
    this.playlistLoader = new Playlist.PlaylistFile();
    Playlist playlist = null;
    PlaylistStatus failureStatus;
    try
    {
      // The time is taken before reading, so the time spent loading does not count toward the
      // file's age.
      long now = System.currentTimeMillis();
      this.playlistLoader.load(this, fileName);
      // A cancelled or failed load returns null without setting a status here, leaving the LOADING
      // status that onHandleIntent set.
      if ((!this.playlistLoader.isCancelled()) && (this.playlistLoader.state != Playlist.PlaylistFile.LoadState.FAILED))
      {
        // With maxAge of one day, a file saved 25 hours ago has an age above maxAge and is
        // reported STALE. A file with a savedAt later than now gives a negative age and is also
        // STALE.
        long age = now - this.playlistLoader.savedAt;
        // A positive maxAge rejects files that are older than it or dated in the future.
        if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        // AudioService is told here, but the static current playlist is set by the caller only
        // after its cancel checks pass.
        playlist = new Playlist(this.playlistLoader, this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      return playlist;
    }
    catch (FileNotFoundException notFound)
    {
      // A missing file is an expected outcome, so unlike other I/O failures it is not logged.
      failureStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      failureStatus = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(failureStatus);
    return playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.janedoe.songs.ikhits.Audio597004.PlaylistManager", Context.MODE_PRIVATE);
    // A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if a stored name
    // matches no constant.
    return (preferences != null) && (preferences.contains("STATUS"))
        ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
  }

  public static String getActionPrefix()
  {
    return "com.janedoe.songs.ikhits.Audio597004.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist or a null or empty file name skips the save and goes straight to
    // ERROR_SAVING with an error broadcast.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // This replaces any earlier loader. While the status is SAVING, onDestroy leaves it alone so
      // the write can finish.
      this.playlistLoader = new Playlist.PlaylistFile(playlist);
      try
      {
        this.playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    // The field is set first because broadcastError reads it, so the broadcast carries the new
    // status.
    saveStatus("STATUS", newStatus);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.janedoe.songs.ikhits.Audio597004.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so a static getStatus call made after this returns sees the
        // new value.
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.janedoe.songs.ikhits.Audio597004.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.FILENAME", fileName);
    // broadcaster is only set in onCreate, so the broadcast helpers must not run before it.
    this.broadcaster.sendBroadcast(intent);
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.janedoe.songs.ikhits.Audio597004.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // The status comes from the field, so callers run setStatus first to report the right failure.
    intent.putExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These checks read the stored status rather than the field, so they work without a service
   * instance. After a job ends, the last status it wrote stays in place.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // onHandleIntent always runs after onCreate, so every job finds the broadcaster already set.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is still pending or running is marked cancelled, except during a save, when
    // the loader holds the playlist being written.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null)
        && ((this.playlistLoader.state == Playlist.PlaylistFile.LoadState.PENDING) || (this.playlistLoader.state == Playlist.PlaylistFile.LoadState.RUNNING)))
    {
      this.playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    }
    if ((this.playlistExpander != null)
        && ((this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)))
    {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.janedoe.songs.ikhits.Audio597004.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.FILENAME");
      // The one-day default applies only when the intent has no max-age extra.
      long maxAge = intent.getLongExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
      // Cancellation is checked after the load returns, so a cancel that arrives mid-load
      // overrides the result and reports CANCELLED_LOADING even if the file was read.
      if ((this.cancelRequested) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (loadedPlaylist == null)
      {
        // A null result without a cancel covers STALE, NOT_FOUND, ERROR_LOADING and a failed load.
        // The broadcast carries whichever status the field holds.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.janedoe.songs.ikhits.Audio597004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(notLoadedIntent);
      }
      else
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.janedoe.songs.ikhits.Audio597004.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // The current playlist is set before the broadcast, so receivers that call
        // getCurrentPlaylist see the new one.
        currentPlaylist = loadedPlaylist;
        loadedIntent.putExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.FILENAME", fileName);
        loadedIntent.putExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
        this.broadcaster.sendBroadcast(loadedIntent);
      }
    }
    else if ("com.janedoe.songs.ikhits.Audio597004.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      boolean saveAfterExpanding = false;
      // Each of the four ids names a string array resource that is read below.
      int filesResId = intent.getIntExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.FILENAME");
      // A null file name passes this test, since "".equals(null) is false; savePlaylist then
      // rejects the null name with ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist = null;
      if (this.cancelRequested)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The expander is stored in the field before expanding so a cancel can reach it. The
          // flags, mode, scale and offset copied next carry the playlist's settings into the built
          // result.
          this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
          String[] files = resources.getStringArray(filesResId);
          String[] titles = resources.getStringArray(titlesResId);
          String[] descriptions = resources.getStringArray(descriptionsResId);
          String[] trackTypes = resources.getStringArray(trackTypesResId);
          Playlist.PlaylistExpander expander = this.playlistExpander;
          expander.flags = playlist.flags;
          expander.mode = playlist.mode;
          expander.scale = playlist.scale;
          expander.offset = playlist.offset;
          // If getResources returned null, expandedPlaylist stays null and ERROR_EXPANDING is
          // reported below.
          expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
        }
      }
      // Cancellation is checked before the null result, so a cancelled expansion is reported as
      // cancelled rather than as an error.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(expandedPlaylist);
      Intent expandedIntent = new Intent();
      expandedIntent.setAction("com.janedoe.songs.ikhits.Audio597004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      expandedIntent.addCategory("android.intent.category.DEFAULT");
      currentPlaylist = expandedPlaylist;
      expandedIntent.putExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
      this.broadcaster.sendBroadcast(expandedIntent);
      // The save runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED first and
      // then PLAYLIST_SAVED or an error.
      if (saveAfterExpanding)
        savePlaylist(expandedPlaylist, fileName);
    }
    else if ("com.janedoe.songs.ikhits.Audio597004.PlaylistManager.action.SAVE".equals(action))
    {
      // The status reads SAVING from the start, even if savePlaylist then rejects the input and
      // sets ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.janedoe.songs.ikhits.PlaylistManager.extra.FILENAME"));
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a cancel reaches the job the
    // worker thread is running now instead of waiting behind it.
    if ((intent != null) && ("com.janedoe.songs.ikhits.Audio597004.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelRequested = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      // stopSelf without a start id ends the service, which leads into onDestroy's cancel checks.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
