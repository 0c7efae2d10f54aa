/*
 * Turns one song URL into a single answer for a Listener. start registers this receiver for the
 * audio cache's local broadcasts and asks the cache to download the URL. onReceive then waits for
 * a broadcast about that URL: ALREADY_IN_CACHE or DOWNLOADED with a matching FROM_URI yields a
 * MediaResponse built from TO_PATH, while a STATUS_CHANGE to ERROR or CANCELLED for the same FILE,
 * or a refused download, goes to onError. Each outcome unregisters, tells the listener and then
 * runs whenAnswered, in that order.
 */
package com.fensalia.songs.ikhits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Fetches one song into the audio cache through the bound cache service and answers from the
 * cache's broadcasts: the cached file, or an error code: -1 when the download can't start (no
 * network), -2 when it is cancelled and -3 when it fails.
 */
final class MediaRequest extends BroadcastReceiver
{
  interface Listener
  {
    void onResponse(MediaResponse response);

    void onError(String message, int code);
  }

  private static final String BROADCAST = "com.fensalia.songs.ikhits.AudioCache.broadcast.";
  private static final String EXTRA = "com.fensalia.songs.ikhits.extra.";
  private final Context context;
  private final String url;
  private final Listener listener;
  /**
   * Set by start; onReceive and fail both run it, so start must come before any answer can arrive.
   */
  private Runnable whenAnswered;

  MediaRequest(Context context, String url, Listener listener)
  {
    this.context = context;
    this.url = url;
    this.listener = listener;
  }

  /**
   * Runs whenAnswered once the listener has its answer.
   */
  void start(AudioCacheCallback audioCache, Runnable whenAnswered)
  {
    this.whenAnswered = whenAnswered;
    IntentFilter filter = new IntentFilter(BROADCAST + "ALREADY_IN_CACHE");
    filter.addAction(BROADCAST + "DOWNLOADED");
    filter.addAction(BROADCAST + "STATUS_CHANGE");
    filter.addCategory("android.intent.category.DEFAULT");
    // Registered before the download is requested, so the receiver is in place for whatever the
    // cache broadcasts in answer.
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this, filter);
    if (!audioCache.download(this.url, false, false, null))
      fail(this.context.getString(R.string.no_network), -1);
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Statuses other than ERROR and CANCELLED, such as QUEUED or DOWNLOADING, fall through and
    // leave the request waiting.
    if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction()))
    {
      if (!this.url.equals(intent.getStringExtra(EXTRA + "FILE")))
        return;
      String status = intent.getStringExtra(EXTRA + "STATUS");
      if (CacheItem.Status.ERROR.name().equals(status))
        fail(context.getString(R.string.unable_to_download, this.url), -3);
      else if (CacheItem.Status.CANCELLED.name().equals(status))
        fail(context.getString(R.string.unable_to_download, this.url), -2);
    }
    else if (this.url.equals(intent.getStringExtra(EXTRA + "FROM_URI")))
    {
      // Unregistering first keeps a later broadcast for the same URL from answering a second time.
      LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
      this.listener.onResponse(new MediaResponse(intent.getStringExtra(EXTRA + "TO_PATH")));
      this.whenAnswered.run();
    }
  }

  private void fail(String message, int code)
  {
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
    this.listener.onError(message, code);
    this.whenAnswered.run();
  }
}
