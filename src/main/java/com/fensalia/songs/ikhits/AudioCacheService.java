/*
 * Keeps a map of audio URLs to locally cached files for the current cache file, starts downloads
 * for it, and reports every change as local broadcasts. Requests arrive through onStartCommand or
 * the public methods; download() hands work to FileDownloader, and FileDownloaderReceiver applies
 * the results to currentCache. Saving and loading the map run in AudioCacheSaver and
 * AudioCacheLoader, whose outcomes come back through their own receivers. Downloads tagged for a
 * cache file other than the current one go to AudioCacheUpdater. The service stays in the
 * foreground while activeDownloads is above zero, and saves once the count returns to zero.
 */
package com.fensalia.songs.ikhits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallback {
    /**
     * Registry of maps keyed by cache file name. Being static, it is shared by every instance of
     * this service in the process. registerCache creates it lazily, so getCache returns null until
     * the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    /**
     * Counts downloads started through startForegroundWith that have not yet reached
     * finishDownload. For example, two download() calls that reach FileDownloader raise it to 2.
     * The first DOWNLOADED result brings it to 1 and the notification stays; the second brings it
     * to 0, which triggers a save and stopForeground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Receives the outcome of work handed to AudioCacheUpdater by requestSetDownloaded, keyed by
     * the downloaded URL in the KEY extra. Each branch releases the download count only for keys
     * this service still tracks as pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String path;
            // On SAVED it fires the autoplay intent if one was requested, and then reports
            // DOWNLOADED whether or not the key was pending.
            if ("com.fensalia.songs.ikhits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.fensalia.songs.ikhits.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.fensalia.songs.ikhits.extra.PATH");
                    if (intent.getBooleanExtra("com.fensalia.songs.ikhits.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.fensalia.songs.ikhits.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A canceled PendingIntent is ignored, so a dead autoplay target
                                // cannot stop the pending bookkeeping below.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException unused) {
                            }
                        }
                    }
                    // The pending check keeps activeDownloads from being decremented for a key
                    // this service never counted.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.finishDownload();
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.fensalia.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.fensalia.songs.ikhits.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.finishDownload();
                }
            } else if ("com.fensalia.songs.ikhits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.fensalia.songs.ikhits.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.finishDownload();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Raises the counter before going foreground, so every call must be matched by exactly one
     * finishDownload. In download(), each return after this call either calls finishDownload
     * itself or leaves the URL pending, in which case a terminal FileDownloader broadcast calls it
     * later.
     */
    private void startForegroundWith(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Compared with lastSaveTime in hasUnsavedChanges; both start at 0.
     */
    private long lastChangeTime;

    /**
     * Called on every item status change and after each adopted load, so the next saveCurrent or
     * ONLY_IF_CHANGED save writes the map.
     */
    private void markChanged() {
        this.lastChangeTime = System.currentTimeMillis();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is fetched first because every receiver below registers on it, and
        // cacheStatusCallback sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // used in getNotificationBuilder. The channel has low importance and no lock-screen
        // display, badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has already built a map, so this only replaces a null map or the
        // EMPTY sentinel.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(defaultCapacity(), this.deleteCallback);
        }
        // Attaching the callback makes every status change mark the map as changed and broadcast
        // STATUS_CHANGE.
        this.currentCache.statusListener = this.cacheStatusCallback;
        // Each receiver is registered only when its field is null. onDestroy unregisters it and
        // nulls the field, so registration is never doubled.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fensalia.songs.ikhits.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.fensalia.songs.ikhits.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.fensalia.songs.ikhits.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.fensalia.songs.ikhits.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.fensalia.songs.ikhits.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fensalia.songs.ikhits.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.fensalia.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.fensalia.songs.ikhits.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
            // Starts empty so that no save counts as in progress; the saver receiver acts only on
            // results whose name matches this field.
            this.savingFilename = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fensalia.songs.ikhits.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.fensalia.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.fensalia.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.fensalia.songs.ikhits.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
            // Starts empty so that no load counts as in progress for startLoader's duplicate
            // check.
            this.loadingFilename = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fensalia.songs.ikhits.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.fensalia.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.fensalia.songs.ikhits.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the map is detached, so late broadcasts from the helper
        // services do not reach this instance.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // saveCurrent starts a save only if there are unsaved changes. startSaver also registers
        // the map in the static registry under currentFilename before currentCache is nulled
        // below.
        saveCurrent();
        if (this.currentCache != null) {
            // The map may still be held in cacheMaps, so its callbacks are detached to stop it
            // from calling into this destroyed service.
            this.currentCache.statusListener = null;
            this.currentCache.deleteCallback = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * The capacity of every AudioCacheMap created in this class.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Name of the cache file that currentCache belongs to, with "" meaning none. download() tags
     * each download with it, and FileDownloaderReceiver compares results against it to decide
     * isCurrent.
     */
    String currentFilename = "";
    /**
     * Name of the file AudioCacheLoader is working on. startLoader will not start a second load
     * for the same name, and the loader receiver handles CANCELLED and ERROR only for this name.
     */
    private String loadingFilename;
    /**
     * A load that waits for the current save to end. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR; it is cleared whenever that name is loaded.
     */
    private String pendingLoadFilename = "";
    /**
     * Name of the save in flight. startSaver skips a repeat of the same name, and the saver
     * receiver ignores results for other names.
     */
    private String savingFilename;
    private long lastSaveTime;
    /**
     * URLs handed to FileDownloader or reported as DOWNLOADING. Being a set, a URL is held at most
     * once. The set is created lazily and set back to null when it empties.
     */
    private Set<String> pendingDownloads;

    /**
     * Removing an unknown URL has no effect. Resetting an empty set to null keeps isPending's null
     * test as the fast path.
     */
    private void removePendingDownload(String url) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(url);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * Clamping at zero stops extra terminal broadcasts from driving the count negative. For
     * example, a count of 1 followed by two CANCELLED results ends at 0, not -1. Only the step to
     * zero saves and removes the foreground notification.
     */
    private void finishDownload() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Takes the last '/', or if there is none the last '\'. For example,
     * "/a/b/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", a name without separators is
     * returned as is, and null gives "".
     */
    private static String getFileName(String filePath) {
        if (filePath == null) {
            return "";
        }
        int index = filePath.lastIndexOf('/');
        if (index < 0) {
            index = filePath.lastIndexOf('\\');
        }
        if (index >= 0) {
            return filePath.substring(index + 1);
        }
        return filePath;
    }

    /**
     * Given to every map this service creates or adopts. It turns the map's own deletion results
     * into a DELETED broadcast, or into an ERROR broadcast carrying the localized message with the
     * path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String url, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(url, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The first map, created with the instance; onCreate keeps it unless it is null or EMPTY.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), deleteCallback);
    /**
     * Optional extra listener. When set, it is called after the STATUS_CHANGE broadcast.
     */
    private CacheStatusListener statusListener;
    /**
     * Marks the map as changed before broadcasting, so that any save triggered by the listeners
     * already sees unsaved changes. The STATUS extra carries the enum name, for example
     * "DOWNLOADED", and FILE carries the URL.
     */
    private CacheStatusListener cacheStatusCallback = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status) {
            AudioCacheService.this.markChanged();
            Intent intent = new Intent();
            intent.setAction("com.fensalia.songs.ikhits.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.fensalia.songs.ikhits.extra.STATUS", status.name());
            intent.putExtra("com.fensalia.songs.ikhits.extra.FILE", url);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Built once and reused by startForegroundWith and every PROGRESS update, so a content text
     * stays until the next update overwrites it. setOnlyAlertOnce stops repeated notify calls from
     * alerting again, and setOngoing keeps the user from swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Adding a URL that is already present leaves the set unchanged.
     */
    private void trackPendingDownload(String url) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(url);
    }

    /**
     * Null-safe: it returns false for a null URL or while nothing is pending.
     */
    final boolean isPending(String url) {
        return this.pendingDownloads != null && url != null && this.pendingDownloads.contains(url);
    }

    /**
     * Null or empty names, and the name already loading, are ignored. loadingFilename is set
     * before the service starts, so a second request for that name made meanwhile is dropped.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.fensalia.songs.ikhits.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(this.pendingLoadFilename)) {
                this.pendingLoadFilename = "";
            }
        }
    }

    /**
     * The map is registered under the name before AudioCacheSaver starts, so getCache(filename)
     * returns it from then on. A repeat request for the name already being saved is ignored.
     * ContextCompat uses startForegroundService on API 26 and later, and startService before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.fensalia.songs.ikhits.extra.FILENAME", filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * After a save, lastSaveTime is at least lastChangeTime. For example, a change at 1000 and a
     * save at 1500 give no unsaved changes; a status change at 1600 makes them unsaved again.
     */
    private void markSaved() {
        this.lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Applies FileDownloader results to currentCache. A result counts when its tag names the
     * current cache file, or when the current map already holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUrl;
            String toPath;
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.fensalia.songs.ikhits.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is false when the tag is missing or when the current cache file has
            // changed since the download started.
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            // A download starting marks the item DOWNLOADING, makes it pending even if this
            // service did not start it, and relays an AudioCache DOWNLOADING broadcast.
            if ("com.fensalia.songs.ikhits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUrl = intent.getStringExtra("com.fensalia.songs.ikhits.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(fromUrl))) {
                    toPath = intent.getStringExtra("com.fensalia.songs.ikhits.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.trackPendingDownload(fromUrl);
                    Intent downloading = new Intent();
                    downloading.setAction("com.fensalia.songs.ikhits.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory("android.intent.category.DEFAULT");
                    downloading.putExtra("com.fensalia.songs.ikhits.extra.FROM_URI", fromUrl);
                    downloading.putExtra("com.fensalia.songs.ikhits.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloading);
                }
            }
            if ("com.fensalia.songs.ikhits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUrl = intent.getStringExtra("com.fensalia.songs.ikhits.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || AudioCacheService.this.currentCache.contains(fromUrl)) {
                        toPath = intent.getStringExtra("com.fensalia.songs.ikhits.extra.TO_PATH");
                        // The item is marked cached and DOWNLOADED before listeners hear of the
                        // result through broadcastDownloaded below.
                        AudioCacheService.this.currentCache.setCached(fromUrl, true);
                        AudioCacheService.this.currentCache.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.fensalia.songs.ikhits.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fensalia.songs.ikhits.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException unused) {
                                }
                            }
                        }
                        // The pending state must be read before removePendingDownload clears it;
                        // read afterwards it would always be false. An isCurrent result always
                        // releases the count, because download() counted it.
                        boolean isPending = isCurrent || AudioCacheService.this.isPending(fromUrl);
                        AudioCacheService.this.removePendingDownload(fromUrl);
                        AudioCacheService.this.broadcastDownloaded(fromUrl, toPath);
                        if (isPending) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    // Downloads tagged for another cache file are also handed to
                    // AudioCacheUpdater, even if the current map was updated too. A null tag makes
                    // requestSetDownloaded do nothing.
                    if (!isCurrent) {
                        AudioCacheService.this.requestSetDownloaded(cacheFilename, fromUrl, intent.getStringExtra("com.fensalia.songs.ikhits.extra.TO_PATH"), intent);
                    }
                }
            } else if ("com.fensalia.songs.ikhits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // The notification shows only the file name of TO_PATH. It reuses the id passed to
                // startForeground, so it updates the foreground notification in place. Byte counts
                // are cast to int for setProgress.
                fromUrl = intent.getStringExtra("com.fensalia.songs.ikhits.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(fromUrl))) {
                    String msg;
                    long progress = intent.getLongExtra("com.fensalia.songs.ikhits.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.fensalia.songs.ikhits.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.fensalia.songs.ikhits.extra.TO_PATH");
                    if (path != null) {
                        msg = AudioCacheService.getFileName(path);
                    } else {
                        msg = "";
                    }
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(msg).setProgress((int) total, (int) progress, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.fensalia.songs.ikhits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The item is marked CANCELLED, but the count is released only for a download this
                // service counted.
                fromUrl = intent.getStringExtra("com.fensalia.songs.ikhits.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(fromUrl))) {
                    AudioCacheService.this.currentCache.setStatus(fromUrl, CacheItem.Status.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPending(fromUrl)) {
                        AudioCacheService.this.removePendingDownload(fromUrl);
                        AudioCacheService.this.finishDownload();
                    }
                }
            } else if ("com.fensalia.songs.ikhits.FileDownloader.broadcast.ERROR".equals(action)) {
                // With a message, the relayed ERROR broadcast carries it in the FILE extra;
                // without one, broadcastError sends an empty FILE. broadcastErrorMessage differs:
                // it puts the message in ERROR_MESSAGE and the URL in FILE.
                fromUrl = intent.getStringExtra("com.fensalia.songs.ikhits.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(fromUrl))) {
                    AudioCacheService.this.currentCache.setStatus(fromUrl, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.fensalia.songs.ikhits.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        Intent error = new Intent();
                        error.setAction("com.fensalia.songs.ikhits.AudioCache.broadcast.ERROR");
                        error.addCategory("android.intent.category.DEFAULT");
                        error.putExtra("com.fensalia.songs.ikhits.extra.FILE", errorMessage);
                        AudioCacheService.this.broadcastManager.sendBroadcast(error);
                    }
                    if (isCurrent || AudioCacheService.this.isPending(fromUrl)) {
                        AudioCacheService.this.removePendingDownload(fromUrl);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results only for the name in savingFilename. Each of the three
     * outcomes clears that name and then starts any load that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.fensalia.songs.ikhits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.fensalia.songs.ikhits.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFilename)) {
                    // Only SAVED records a save time. After a cancel or error the changes stay
                    // unsaved, so the next saveCurrent tries again.
                    AudioCacheService.this.markSaved();
                    Intent saved = new Intent();
                    saved.setAction("com.fensalia.songs.ikhits.AudioCache.broadcast.SAVED");
                    saved.addCategory("android.intent.category.DEFAULT");
                    saved.putExtra("com.fensalia.songs.ikhits.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(saved);
                    AudioCacheService.this.savingFilename = "";
                    // The waiting load starts only once this save has ended.
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.fensalia.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.fensalia.songs.ikhits.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.fensalia.songs.ikhits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.fensalia.songs.ikhits.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            // A MERGE_AND_DELETE load is folded into the current cache. A normal load is adopted
            // only if it is still the current file; a load for a file no longer current is
            // dropped, but its file no longer counts as loading.
            if ("com.fensalia.songs.ikhits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.fensalia.songs.ikhits.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.fensalia.songs.ikhits.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.tryMergeAndDelete(fileName)) {
                            AudioCacheService.this.markChanged();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFilename)) {
                        // The loaded map is looked up in the registry and becomes currentCache,
                        // with the entries of the previous current map merged into it.
                        AudioCacheService.this.selectCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingLoadFilename)) {
                            AudioCacheService.this.pendingLoadFilename = "";
                        }
                        AudioCacheService.this.markChanged();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        // loadingFilename is cleared only after the loaded map is in place and
                        // LOADED has gone out.
                        AudioCacheService.this.loadingFilename = "";
                    } else if (fileName.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.fensalia.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel is reported only for the load this service is tracking.
                fileName = intent.getStringExtra("com.fensalia.songs.ikhits.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.fensalia.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.fensalia.songs.ikhits.extra.FILENAME");
                // For a merge load, a missing file is recorded in preferences so isNotFound
                // reports it later. For a normal load, a missing file is reported as a plain
                // error.
                if (intent.getBooleanExtra("com.fensalia.songs.ikhits.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.fensalia.songs.ikhits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge loads are not broadcast; errors from normal loads are reported
                // only for the tracked file.
                fileName = intent.getStringExtra("com.fensalia.songs.ikhits.extra.FILENAME");
                if (!intent.getBooleanExtra("com.fensalia.songs.ikhits.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String filename;
        // START only makes sure the service is created and its receivers are registered.
        if (action.equals("com.fensalia.songs.ikhits.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.fensalia.songs.ikhits.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.fensalia.songs.ikhits.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
            // last SAVED result.
            if (!intent.getBooleanExtra("com.fensalia.songs.ikhits.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                save(filename);
            }
        } else if (action.equals("com.fensalia.songs.ikhits.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.fensalia.songs.ikhits.extra.FILENAME");
            // Same fallback as for saving; startLoader ignores an empty name and a load already in
            // progress.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.fensalia.songs.ikhits.AudioCache.action.SET_ITEM")) {
        } else {
            if (action.equals("com.fensalia.songs.ikhits.AudioCache.action.DOWNLOAD")) {
                // OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT are optional extras, defaulting to
                // false, false and null.
                download(intent.getStringExtra("com.fensalia.songs.ikhits.extra.FROM_URI"), intent.getBooleanExtra("com.fensalia.songs.ikhits.extra.OVERWRITE", false), intent.getBooleanExtra("com.fensalia.songs.ikhits.extra.AUTOPLAY", false), intent.getParcelableExtra("com.fensalia.songs.ikhits.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.fensalia.songs.ikhits.AudioCache.action.DELETE")) {
                deleteItem(intent.getStringExtra("com.fensalia.songs.ikhits.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under currentFilename only if it changed after the last save.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSaver(this.currentFilename, this.currentCache);
        }
    }

    /**
     * Returns "" once onDestroy has nulled the map.
     */
    public String getCacheDirectory() {
        if (this.currentCache != null) {
            return this.currentCache.getDirectory();
        }
        return "";
    }

    public boolean downloadWithDefaults(String fromUrl) {
        return download(fromUrl, false, false, null);
    }

    /**
     * Returns true when the file is already present, already pending, or handed to FileDownloader.
     * Returns false for a null or empty URL, a missing map, or no network.
     */
    public boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request for a pending URL returns before going foreground, so it does not raise
        // the count a second time.
        if (isPending(fromUrl)) {
            return true;
        }
        // The service goes foreground before any check, so every path below that does not hand off
        // the download calls finishDownload.
        startForegroundWith(getNotificationBuilder().setContentText("").build());
        if (this.currentCache != null && fromUrl != null && fromUrl.length() > 0) {
            // The cached copy is reused only if its file still exists. An entry marked cached
            // whose file is gone is downloaded again.
            if (!overwrite && this.currentCache.isCached(fromUrl)) {
                String path = this.currentCache.getPath(fromUrl);
                if (new File(path).exists()) {
                    this.currentCache.setStatus(fromUrl, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUrl, path);
                    finishDownload();
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                // A fresh file name is generated and stored before TO_PATH is read, so the
                // downloader writes to the new name.
                this.currentCache.setStatus(fromUrl, CacheItem.Status.QUEUED);
                new File(this.currentCache.getDirectory()).mkdirs();
                String toFile = this.currentCache.generateFileName(fromUrl);
                this.currentCache.setFileName(fromUrl, toFile);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.fensalia.songs.ikhits.extra.FROM_URI", fromUrl);
                downloader.putExtra("com.fensalia.songs.ikhits.extra.TO_PATH", this.currentCache.getPath(fromUrl));
                downloader.putExtra("com.fensalia.songs.ikhits.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.fensalia.songs.ikhits.extra.AUTOPLAY", autoplay);
                // The tag lets FileDownloaderReceiver tell whether the current cache file changed
                // while this download ran.
                downloader.putExtra("com.fensalia.songs.ikhits.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                downloader.putExtra("com.fensalia.songs.ikhits.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("com.fensalia.songs.ikhits.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite; the overwrite parameter only
                // bypasses the already-cached shortcut above.
                downloader.putExtra("com.fensalia.songs.ikhits.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.fensalia.songs.ikhits.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloader);
                // Tracked only after the service start, so the receiver's terminal broadcast for
                // this URL releases the count.
                trackPendingDownload(fromUrl);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    /**
     * These accessors all delegate to currentCache. Once onDestroy has nulled it, they do nothing
     * or return a neutral value.
     */
    public final void setItemSize(String fromUrl, int size) {
        if (this.currentCache != null) {
            this.currentCache.setSize(fromUrl, size);
        }
    }

    public final void setItemStatus(String fromUrl, CacheItem.Status status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(fromUrl, status);
        }
    }

    public final void setItemSizeAndStatus(String fromUrl, int size, CacheItem.Status status) {
        if (this.currentCache != null) {
            this.currentCache.setSizeAndStatus(fromUrl, size, status);
        }
    }

    public final void setItemCached(String fromUrl, boolean cached) {
        if (this.currentCache != null) {
            this.currentCache.setCached(fromUrl, cached);
        }
    }

    /**
     * Returns CacheItem.empty() when there is no map.
     */
    public final CacheItem getItem(String fromUrl) {
        if (this.currentCache != null) {
            return this.currentCache.getItem(fromUrl);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String fromUrl) {
        if (this.currentCache != null) {
            return this.currentCache.contains(fromUrl);
        }
        return false;
    }

    public final boolean isInCache(String fromUrl) {
        if (this.currentCache != null) {
            return this.currentCache.isCached(fromUrl);
        }
        return false;
    }

    public final String getItemPath(String fromUrl) {
        if (this.currentCache != null) {
            return this.currentCache.getPath(fromUrl);
        }
        return "";
    }

    public final String getItemFileName(String fromUrl) {
        if (this.currentCache != null) {
            return this.currentCache.getFileName(fromUrl);
        }
        return "";
    }

    /**
     * Acts only on a URL the map marks as cached, and only while the network is reported
     * available. It returns true for such a URL even if the stored path is empty and nothing is
     * done.
     */
    public final boolean deleteItem(final String fromUrl) {
        if (this.currentCache != null && fromUrl != null && fromUrl.length() > 0 && NetworkUtils.isAvailable() && this.currentCache.isCached(fromUrl)) {
            final String path = this.currentCache.getPath(fromUrl);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The file is deleted by FileDeleteTask. On success the callback marks the
                    // item uncached and READY, then broadcasts DELETED; on failure it broadcasts a
                    // localized error with the path.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.currentCache.setCached(fromUrl, false);
                                AudioCacheService.this.currentCache.setStatus(fromUrl, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(fromUrl, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(fromUrl, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // A file that is already missing is only marked uncached and READY, without a
                    // broadcast.
                    this.currentCache.setCached(fromUrl, false);
                    this.currentCache.setStatus(fromUrl, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * An empty name is ignored, and a null map removes the entry. ConcurrentHashMap rejects null
     * keys and values, which the checks here avoid.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * An unknown name gets a new empty map, registered under the name, with a load started to fill
     * it. A known map is rebound to this service's callbacks and, when mergeActive is set, merged
     * with the current map. currentFilename is set last, in both cases.
     */
    final void selectCache(String filename, boolean mergeActive) {
        AudioCacheMap otherCache = getCache(filename);
        if (otherCache == null) {
            this.currentCache = new AudioCacheMap(defaultCapacity(), this.deleteCallback);
            this.currentCache.statusListener = this.cacheStatusCallback;
            registerCache(filename, this.currentCache);
            startLoader(filename);
        } else {
            otherCache.deleteCallback = this.deleteCallback;
            otherCache.statusListener = this.cacheStatusCallback;
            if (mergeActive && this.currentCache != null && otherCache != this.currentCache) {
                otherCache.merge(this.currentCache);
            }
            this.currentCache = otherCache;
        }
        this.currentFilename = filename;
    }

    // Adopts the cache loaded from filename, merged with the current one, under the current
    // file name, then deletes the loaded file and marks it as not found.
    private boolean tryMergeAndDelete(String filename) {
        // The current file cannot be merged into itself; the method returns false for it or for a
        // name with no registered map.
        if (filename != null && filename.length() > 0 && !filename.equals(this.currentFilename)) {
            AudioCacheMap cache = getCache(filename);
            if (cache != null) {
                cache.deleteCallback = this.deleteCallback;
                cache.statusListener = this.cacheStatusCallback;
                // No merge is needed when the loaded map already is the current one or there is no
                // current map.
                if (!(cache == this.currentCache || this.currentCache == null)) {
                    cache.merge(this.currentCache);
                }
                this.currentCache = cache;
                // The merged map is registered under the current file name, so a later save of
                // currentFilename writes it.
                registerCache(this.currentFilename, this.currentCache);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The deletion result is ignored.
                File file = getFileStreamPath(filename);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                        }
                    }).execute(filePath);
                }
                // The source file is flagged as not found and dropped from the registry, so it
                // will not be merged again.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    static boolean isNotFound(Context context, String filename) {
        // The name must be non-null; an empty name always reads as found. The flag is stored under
        // "notfound_" followed by the name, in the preferences file "AudioCacheService".
        if (filename.length() <= 0) {
            return false;
        }
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * apply() writes to disk in the background, but isNotFound sees the new value at once from
     * memory.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor edit = settings.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Unlike saveCurrent, this saves even if nothing changed.
     */
    final void save(String filename) {
        startSaver(filename, this.currentCache);
    }

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a new instance reports no changes until the first status
        // change or load.
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void broadcastAlreadyInCache(String fromUrl, String toFile) {
        // All relays go through LocalBroadcastManager with the DEFAULT category, so only receivers
        // inside this app hear them.
        Intent intent = new Intent();
        intent.setAction("com.fensalia.songs.ikhits.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fensalia.songs.ikhits.extra.FROM_URI", fromUrl);
        intent.putExtra("com.fensalia.songs.ikhits.extra.TO_PATH", toFile);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUrl, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.fensalia.songs.ikhits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fensalia.songs.ikhits.extra.FROM_URI", fromUrl);
        intent.putExtra("com.fensalia.songs.ikhits.extra.TO_PATH", toFile);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUrl, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.fensalia.songs.ikhits.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fensalia.songs.ikhits.extra.FROM_URI", fromUrl);
        intent.putExtra("com.fensalia.songs.ikhits.extra.TO_PATH", toFile);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fensalia.songs.ikhits.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fensalia.songs.ikhits.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fensalia.songs.ikhits.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fensalia.songs.ikhits.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Sends an ERROR with an empty FILE extra and no message.
        Intent intent = new Intent();
        intent.setAction("com.fensalia.songs.ikhits.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fensalia.songs.ikhits.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fromUrl, String message) {
        Intent intent = new Intent();
        intent.setAction("com.fensalia.songs.ikhits.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fensalia.songs.ikhits.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fensalia.songs.ikhits.extra.FILE", fromUrl);
        this.broadcastManager.sendBroadcast(intent);
    }

    // Hands a download that belongs to another cache file over to AudioCacheUpdater.
    private void requestSetDownloaded(String filename, String fromUrl, String toFile, Intent originalIntent) {
        // Nothing is handed off if the file name, URL or path is null or empty.
        if (!(filename == null || filename.isEmpty() || fromUrl == null || fromUrl.isEmpty() || toFile == null || toFile.isEmpty())) {
            Intent intent = new Intent("com.fensalia.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (originalIntent != null) {
                // The downloader's extras are copied so that flags such as AUTOPLAY and
                // AUTOPLAY_INTENT travel with the request. The three extras below then override
                // the copied values.
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.fensalia.songs.ikhits.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.fensalia.songs.ikhits.extra.KEY", fromUrl);
            intent.putExtra("com.fensalia.songs.ikhits.extra.PATH", toFile);
            // The updater reports back through AudioCacheUpdaterReceiver with SAVED, CANCELLED or
            // ERROR.
            ContextCompat.startForegroundService(this, intent);
        }
    }
}
