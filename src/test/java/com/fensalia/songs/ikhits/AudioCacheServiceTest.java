/*
 * Exercises AudioCacheService against a local SongServer and judges it by the broadcasts it sends,
 * the files it writes and the state of its cache maps. The sent list collects the cache's
 * broadcasts, and sent() turns them into one comparable string and clears them, so each assert
 * sees only what the last step produced. Tests cover downloading into the cache; failed, cancelled
 * and unstarted downloads; deletion; eviction past capacity; saving, loading and merging cache
 * files; and a download that ends after another cache file is selected.
 */
package com.fensalia.songs.ikhits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.fensalia.songs.ikhits.AudioCache.broadcast.";
    private static final String EXTRA = "com.fensalia.songs.ikhits.extra.";
    private final Host host = new Host();
    private final AudioCacheService service = this.host.cacheService;
    private final List<Intent> sent = Host.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DOWNLOADING",
            BROADCAST + "DOWNLOADED", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
    private final SongServer server;

    public AudioCacheServiceTest() throws Exception {
        // A fresh server for each test, stopped after it.
        this.server = new SongServer(0);
    }

    @After
    public void stopServer() {
        this.server.stop();
    }

    /**
     * The broadcasts sent since the last call, each with its status or file extra.
     */
    private String sent() {
        // Each broadcast reads as its action without the prefix plus its STATUS extra, or else its
        // FILENAME extra; one with neither shows as, for example, "DOWNLOADED null".
        String text = this.sent.stream().map(intent -> intent.getAction().substring(BROADCAST.length()) + " "
                + (intent.hasExtra(EXTRA + "STATUS") ? intent.getStringExtra(EXTRA + "STATUS") : intent.getStringExtra(EXTRA + "FILENAME"))).collect(Collectors.joining(", "));
        this.sent.clear();
        return text;
    }

    private String select(String filename) {
        this.service.selectCache(filename, true);
        // Runs the work the selection starts before the broadcasts are read.
        this.host.run();
        return sent();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadFetchesASongIntoTheCacheOnceAndSavesIt() throws Exception {
        List<Intent> progress = Host.record("com.fensalia.songs.ikhits.FileDownloader.broadcast.PROGRESS");
        // Selecting a cache file that has never been saved answers with an ERROR broadcast.
        assertEquals("ERROR null", select("c"));
        String url = this.server.url("/songs/one.wav");
        // The pending intent is broadcast once the download ends; its autoplay action is checked
        // below.
        assertTrue(this.service.download(url, false, true, PendingIntent.getBroadcast(this.host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE)));
        this.host.run();
        // The item goes QUEUED, DOWNLOADING, DOWNLOADED with matching broadcasts, and the cache is
        // then saved to c.
        assertEquals("STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, DOWNLOADING null, STATUS_CHANGE DOWNLOADED, DOWNLOADED null, SAVED c", sent());
        String path = this.service.getItemPath(url);
        assertEquals(new File(this.service.getCacheDirectory(), "one.wav").getPath(), path);
        assertArrayEquals(SongServer.song("one.wav"), Files.readAllBytes(new File(path).toPath()));
        assertTrue(this.service.isInCache(url));
        assertEquals(16044L, progress.get(0).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals("autoplay", shadowOf(this.host.app).getBroadcastIntents().get(0).getAction());
        // Each saved entry is one tab-separated line: URL, file name, a number, status and the
        // cached flag.
        assertEquals(url + "\tone.wav\t0\tDOWNLOADED\ttrue\n", read(this.host.app.getFileStreamPath("c")));
        assertTrue(shadowOf(this.service).isForegroundStopped());

        // A second request for a cached URL fetches nothing: READY, ALREADY_IN_CACHE and a save
        // follow.
        assertTrue(this.service.downloadWithDefaults(url));
        this.host.run();
        assertEquals("STATUS_CHANGE READY, ALREADY_IN_CACHE null, SAVED c", sent());
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void failedCancelledAndUnstartedDownloadsAreReported() throws Exception {
        select("c");
        String page = this.server.url("/");
        String missing = this.server.url("/songs/none.mp3");
        // The page serves text/html and the missing song a 404; both end as ERROR, and their ERROR
        // broadcasts carry the reason in the FILE extra.
        this.service.downloadWithDefaults(page);
        this.service.downloadWithDefaults(missing);
        this.host.run();
        assertEquals(CacheItem.Status.ERROR, this.service.getItem(page).status);
        assertEquals(CacheItem.Status.ERROR, this.service.getItem(missing).status);
        String errors = this.sent.stream().filter(intent -> intent.getAction().endsWith("ERROR")).map(intent -> intent.getStringExtra(EXTRA + "FILE")).collect(Collectors.joining(", "));
        assertEquals("Unacceptable type text/html, HTTP 404 Not Found", errors);

        String song = this.server.url("/songs/two.wav");
        this.service.downloadWithDefaults(song);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // A CANCEL command given before the queued intent is handled makes that download end
        // CANCELLED with no file left.
        downloader.onStartCommand(new Intent("com.fensalia.songs.ikhits.FileDownloader.action.CANCEL"), 0, 1);
        downloader.onHandleIntent(shadowOf(this.host.app).getNextStartedService());
        this.host.run();
        assertEquals(CacheItem.Status.CANCELLED, this.service.getItem(song).status);
        assertFalse(new File(this.service.getItemPath(song)).exists());

        // Without a network the download is refused and the service leaves the foreground.
        shadowOf((ConnectivityManager) this.host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(this.service.downloadWithDefaults(this.server.url("/songs/three.wav")));
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesACachedSong() throws Exception {
        select("c");
        String url = this.server.url("/songs/one.wav");
        this.service.downloadWithDefaults(url);
        this.host.run();
        String path = this.service.getItemPath(url);
        sent();
        assertTrue(this.service.deleteItem(url));
        // Waits for the STATUS_CHANGE and the DELETED broadcast, whose TO_PATH is the removed
        // file.
        this.host.runUntil(() -> this.sent.size() == 2);
        assertEquals(path, this.sent.get(1).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("STATUS_CHANGE READY, DELETED null", sent());
        assertFalse(new File(path).exists());
        assertFalse(this.service.isInCache(url));
    }

    @Test
    public void pastCapacityTheOldestEntryGoesWithItsFile() throws Exception {
        // A map of capacity 1 that keeps the delete callback, so an evicted entry has its file
        // removed.
        this.service.currentCache = new AudioCacheMap(1, this.service.currentCache.deleteCallback);
        File directory = new File(this.service.getCacheDirectory());
        File song = new File(directory, "a.wav");
        directory.mkdirs();
        song.createNewFile();
        this.service.currentCache.setFileName("http://h/a", "a.wav");
        this.service.setItemCached("http://h/a", true);
        this.service.setItemStatus("http://h/b", CacheItem.Status.QUEUED);
        // b.wav is made a directory holding another, so deleting it on eviction fails.
        new File(directory, "b.wav/kept").mkdirs();
        this.service.currentCache.setFileName("http://h/b", "b.wav");
        this.service.setItemCached("http://h/b", true);
        // Adding c pushes out b, as adding b pushed out a: a's file goes with a DELETED broadcast,
        // while b's failed delete sends an ERROR carrying the unable-to-delete message.
        this.service.setItemStatus("http://h/c", CacheItem.Status.QUEUED);
        this.host.run();
        assertFalse(song.exists());
        assertFalse(this.service.hasItem("http://h/a") || this.service.hasItem("http://h/b"));
        String unableToDelete = this.host.app.getString(R.string.unable_to_delete_file, new File(directory, "b.wav").getPath());
        assertEquals(unableToDelete, this.sent.stream().filter(intent -> intent.hasExtra(EXTRA + "ERROR_MESSAGE")).findFirst().get().getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // STATUS_CHANGE broadcasts are stripped so only the eviction results are compared.
        assertEquals("DELETED null, ERROR null", sent().replaceAll("STATUS_CHANGE \\w+, ", ""));
    }

    @Test
    public void savedCacheLoadsBackAndMergesWithTheActiveOne() throws Exception {
        assertEquals("ERROR null", select("c"));
        this.service.setItemSizeAndStatus("http://h/a", 5, CacheItem.Status.QUEUED);
        this.service.setItemCached("http://h/a", true);
        // ONLY_IF_CHANGED still saves, since the entry for a changed the map.
        this.service.onStartCommand(new Intent("com.fensalia.songs.ikhits.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        this.host.run();
        assertEquals("STATUS_CHANGE QUEUED, SAVED c", sent());

        AudioCacheService.registerCache("c", null);
        // A new empty active map that then holds only b, so the load below has to bring a back
        // from file c.
        this.service.currentCache = new AudioCacheMap(8, null);
        this.service.setItemStatus("http://h/b", CacheItem.Status.ERROR);
        this.service.onStartCommand(new Intent("com.fensalia.songs.ikhits.AudioCache.action.LOAD_CACHE"), 0, 2);
        this.host.run();
        assertEquals("LOADED c", sent());
        assertEquals(5, this.service.getItem("http://h/a").size);
        // The loaded a, with its size of 5 and cached flag, sits beside b from the active map.
        assertTrue(this.service.isInCache("http://h/a") && this.service.hasItem("http://h/b"));

        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setFileName("http://h/b", "b.wav");
        old.setCached("http://h/b", true);
        old.save(this.host.app, "old");
        // AudioCacheLoader merges old into the active map and deletes the file, so the wait ends
        // once the file is gone.
        this.host.app.startService(new Intent(this.host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        this.host.runUntil(() -> !this.host.app.getFileStreamPath("old").exists());
        assertEquals("LOADED old", sent());
        assertTrue(this.service.isInCache("http://h/a") && this.service.isInCache("http://h/b"));
        // Afterwards old counts as not found and no cache is registered under it.
        assertTrue(AudioCacheService.isNotFound(this.host.app, "old"));
        assertNull(AudioCacheService.getCache("old"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        select("a");
        String url = this.server.url("/songs/two.wav");
        this.service.downloadWithDefaults(url);
        // Selecting b runs the pending download of two.wav, which finishes after the switch; the
        // asserts below show it recorded in a, both in its registered cache and its saved file,
        // but not in the active cache.
        assertEquals("STATUS_CHANGE QUEUED, ERROR null, STATUS_CHANGE DOWNLOADED, DOWNLOADED null, SAVED b", select("b"));
        assertTrue(AudioCacheService.getCache("a").isCached(url));
        assertFalse(this.service.isInCache(url));
        assertEquals(url + "\ttwo.wav\t0\tDOWNLOADED\ttrue\n", read(this.host.app.getFileStreamPath("a")));
    }
}
