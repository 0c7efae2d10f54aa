/*
 * Drives the Audio597004 activity under Robolectric against a local SongServer and checks the
 * status text, song list, notifications, dialogs and toasts it shows. Host supplies the
 * application, the cache and audio services, the activity and run or runUntil, which each helper
 * calls after acting and before anything is checked. Each test either starts on the shipped songs
 * or first saves a playlist file so the activity loads that instead.
 */
package com.fensalia.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    private final Host host = new Host();
    private SongServer server;
    private Audio597004 activity;
    private ListView songs;

    @After
    public void stopServer() {
        // The first test never creates a server.
        if (this.server != null) {
            this.server.stop();
        }
    }

    /**
     * Starts the app with a saved playlist of songs one.wav, two.wav (served) and gone.wav (not).
     */
    private void startWithSavedSongs() throws Exception {
        this.server = new SongServer(0);
        String[] files = {this.server.url("/songs/one.wav"), this.server.url("/songs/two.wav"), this.server.url("/songs/gone.mp3")};
        // Only the first song gets a description and none gets a track type, so the rest are
        // expanded with empty strings; this is why the Description line asserted for song 1 is
        // empty.
        Playlist playlist = new Playlist.PlaylistExpander("saved", "Saved").expand(files, new String[] {"One", "Two", "Gone"}, new String[] {"first"}, new String[0]).build();
        // Saved under the activity's playlist file name before start, so the activity finds a
        // saved playlist rather than expanding the shipped songs.
        new Playlist.PlaylistFile(playlist).save(this.host.app, Audio597004.PLAYLIST_FILE_NAME);
        start();
    }

    private void start() {
        this.activity = this.host.startActivity();
        this.songs = this.activity.findViewById(R.id.songs);
    }

    private String status() {
        return ((TextView) this.activity.findViewById(R.id.status)).getText().toString();
    }

    private String tap(int position) {
        this.songs.performItemClick(null, position, position);
        // Run before the status is read, so work started by the tap is carried out first.
        this.host.run();
        return status();
    }

    private void longTap(int position) throws Exception {
        this.songs.getOnItemLongClickListener().onItemLongClick(this.songs, null, position, position);
        // Stops on either outcome: the tags were loaded or a toast appeared.
        this.host.runUntil(() -> this.activity.trackInfoLoaded || ShadowToast.getTextOfLatestToast() != null);
    }

    private static String trackInfoShown() {
        // Newlines become spaces so the whole message compares as one string.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().replace('\n', ' ');
    }

    @Test
    public void firstStartExpandsAndSavesTheShippedSongs() {
        start();
        assertEquals("IK Hits", status());
        assertEquals(3, this.songs.getCount());
        assertEquals("Evening Chord", this.songs.getItemAtPosition(1));
        assertTrue(this.host.app.getFileStreamPath(Audio597004.PLAYLIST_FILE_NAME).exists());
        assertEquals(Audio597004.CACHE_FILE_NAME, this.host.cacheService.currentFilename);
        assertSame(Audio597004_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        android.view.View header = this.activity.findViewById(R.id.header);
        // The header height is a third of its width, rounded: a width of 1000 gives 333.33 + 0.5,
        // which truncates to 333.
        assertEquals((int) (header.getWidth() / 3.0 + 0.5), header.getHeight());
    }

    @Test
    public void laterStartLoadsTheSavedSongsAndATapPlaysOneFromTheCache() throws Exception {
        startWithSavedSongs();
        assertEquals("Saved", status());
        assertEquals("Two", this.songs.getItemAtPosition(1));
        assertEquals("Playing One", tap(0));
        assertEquals("One", shadowOf(this.host.audioService).getLastForegroundNotification().extras.getString("android.title"));
        assertEquals("Playing Two", tap(1));
        // one.wav is in the cache by now, so tapping it plays even with the server gone.
        this.server.stop();
        assertEquals("Playing One", tap(0));
    }

    @Test
    public void failedRequestsShowTheirMessage() throws Exception {
        startWithSavedSongs();
        assertEquals("Unable to download " + this.server.url("/songs/gone.mp3"), tap(2));
        // Song 0's queued download is handled by a FileDownloader told to cancel; the assert below
        // shows the cancellation does not replace the earlier error text.
        this.songs.performItemClick(null, 0, 0);
        FileDownloader downloader = new FileDownloader();
        downloader.onCreate();
        downloader.cancelRequested = true;
        downloader.onHandleIntent(shadowOf(this.host.app).getNextStartedService());
        this.host.run();
        assertEquals("Unable to download " + this.server.url("/songs/gone.mp3"), status());
        // With no active network the download can't start, so the tap ends in the no network
        // message.
        shadowOf((ConnectivityManager) this.host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("No network connection", tap(1));
    }

    @Test
    public void longTapShowsTheTagsOfACachedSongAndTheTextOfAnUncachedOne() throws Exception {
        startWithSavedSongs();
        tap(0);
        String path = this.host.cacheService.getItemPath(this.server.url("/songs/one.wav"));
        // Tags are set only for the cached path of one.wav; the unset album shows as empty.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Drone");
        longTap(0);
        assertEquals("Title: One Artist: Ann Album:  Genre: Drone Comment:  Description: first", trackInfoShown());
        longTap(1);
        // Song 1 was never downloaded, so only its title and description texts appear and every
        // tag field is empty.
        assertEquals("Title: Two Artist:  Album:  Genre:  Comment:  Description: ", trackInfoShown());
        // Twenty idle seconds on the main looper give any delayed toast the chance to appear; none
        // should.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longTapOnAnUnreadableSongShowsAToast() throws Exception {
        startWithSavedSongs();
        tap(0);
        String path = this.host.cacheService.getItemPath(this.server.url("/songs/one.wav"));
        // setDataSource on that path throws, so TrackInfo.read throws instead of returning tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        longTap(0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Exactly one toast, even after the idle time.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
