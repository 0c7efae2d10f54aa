package com.fensalia.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The audio cache's worker services. Each runs its requests one at a time and answers each with
 * local broadcasts named after it, carrying the extras of that request. A CANCEL request reaches
 * the running request and those behind it, as it does in the playlist manager. A worker that is
 * started as a foreground service shows its notification as soon as it is created.
 */
abstract class CacheWorkerService extends IntentService {
    static final String EXTRA = "com.fensalia.songs.ikhits.extra.";
    private final String name;
    private final String cancelAction;
    private final boolean foreground;
    LocalBroadcastManager broadcaster;
    volatile boolean cancelRequested;

    CacheWorkerService(String name, boolean foreground) {
        super(name);
        this.name = name;
        this.cancelAction = "com.fensalia.songs.ikhits." + name + ".action.CANCEL";
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        if (this.foreground) {
            startForeground(R.id.audio_save_notification, new NotificationCompat.Builder(this, "audio_cache").setContentTitle(getString(R.string.status_saving)).setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && this.cancelAction.equals(intent.getAction())) {
            this.cancelRequested = true;
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || this.cancelAction.equals(intent.getAction())) {
            return;
        }
        if (this.cancelRequested) {
            broadcast("CANCELLED", intent);
            return;
        }
        handle(intent);
    }

    abstract void handle(Intent request);

    /**
     * The answer to request: the extras that it was started with.
     */
    Intent answer(String broadcast, Intent request) {
        Intent intent = new Intent("com.fensalia.songs.ikhits." + this.name + ".broadcast." + broadcast);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtras(request);
        return intent;
    }

    void broadcast(String broadcast, Intent request) {
        this.broadcaster.sendBroadcast(answer(broadcast, request));
    }
}
