package com.fensalia.songs.ikhits;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the host's part that Robolectric leaves out: it runs the services that the app starts
 * (an IntentService's request on the calling thread) and binds, plays any file for a second, and
 * lets the main looper run.
 */
final class Host {
    final Application app = app();
    final AudioCacheService cacheService;
    AudioService audioService;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        this.cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioCacheService.class), this.cacheService.onBind(null));
    }

    /**
     * The application, rid of the receivers and caches that an earlier test left in static fields.
     */
    static Application app() {
        try {
            for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"), AudioCacheService.class.getDeclaredField("cacheMaps")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return RuntimeEnvironment.getApplication();
    }

    Audio597004 startActivity() {
        Audio597004 activity = Robolectric.buildActivity(Audio597004.class).setup().get();
        run();
        return activity;
    }

    /**
     * Runs what the app has started, and what that starts, until nothing is left.
     */
    void run() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(this.app).getNextStartedService()) == null) {
                return;
            }
            start(intent);
        }
    }

    /**
     * Runs until done holds, for work on other threads; fails after five seconds.
     */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        for (run(); !done.getAsBoolean(); run()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Records the local broadcasts with these actions, as they are delivered.
     */
    static List<Intent> record(String... actions) {
        List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    private void start(Intent intent) {
        try {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (serviceClass == AudioCacheService.class) {
                // Robolectric lists the activity's bindService intent, which has no action, too.
                if (intent.getAction() != null) {
                    this.cacheService.onStartCommand(intent, 0, 0);
                }
            } else if (serviceClass == AudioService.class) {
                if (this.audioService == null) {
                    this.audioService = Robolectric.buildService(AudioService.class).create().get();
                }
                this.audioService.onStartCommand(intent, 0, 0);
            } else {
                IntentService service = (IntentService) Robolectric.buildService(serviceClass.asSubclass(IntentService.class), intent).create().get();
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
                service.onDestroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
