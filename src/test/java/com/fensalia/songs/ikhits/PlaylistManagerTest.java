/*
 * Tests the playlist manager service by calling its request handler directly, idling the main
 * looper so that queued local broadcasts reach a recorder, and then checking the stored status,
 * the last broadcast and the current playlist. Each request is built either by the manager's own
 * factory or by joining the action prefix and extra names below. Playlists are compared as text
 * through a describer, so a playlist that has been saved and read back can be checked field by
 * field against the one that was written.
 */
package com.fensalia.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.janedoe.songs.ikhits.Audio597004.PlaylistManager.";
    private static final String EXTRA = "com.janedoe.songs.ikhits.PlaylistManager.extra.";
    /**
     * Host.app() clears the static broadcast manager, so this must run before the recorder field
     * registers its receiver; in the other order the receiver would be dropped.
     */
    private final Application app = Host.app();
    private final Audio597004_PlaylistManager manager = Robolectric.buildService(Audio597004_PlaylistManager.class).create().get();
    private final List<Intent> sent = Host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    private static Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("rock", "Rock");
        expander.flags = 3;
        expander.mode = 2;
        expander.scale = 1.5f;
        expander.offset = 7;
        return expander.expand(new String[] {"http://h/a.wav", "http://h/b.wav"}, new String[] {"A"}, new String[] {"a", "b"}, new String[0]).build();
    }

    /**
     * Flattens the header settings and every item's fields into one string, so two playlists can
     * be compared by value with assertEquals.
     */
    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder(playlist.id + " " + playlist.title + " " + playlist.flags + " " + playlist.mode + " " + playlist.scale + " " + playlist.offset);
        for (AudioItem item : playlist.items) {
            text.append(" [").append(item.file).append('|').append(item.title).append('|').append(item.description).append('|').append(item.trackType).append(']');
        }
        return text.toString();
    }

    private static Intent request(String action, String fileName) {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    /**
     * Handles the request and answers the stored status and the last broadcast, with its status
     * or playlist id.
     */
    private String handle(Intent intent) {
        this.manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last broadcast is read; tests that send more than one check the earlier ones
        // through the sent list.
        Intent last = this.sent.get(this.sent.size() - 1);
        String detail = last.hasExtra(EXTRA + "STATUS") ? last.getStringExtra(EXTRA + "STATUS") : last.getStringExtra(EXTRA + "PLAYLIST_ID");
        // PREFIX.length() + 10 also cuts the ten characters of "broadcast.", so only a name such
        // as PLAYLIST_LOADED remains. A save that succeeds carries neither extra, hence the "null"
        // at the end of "SAVED PLAYLIST_SAVED null".
        return Audio597004_PlaylistManager.getStatus(this.app) + " " + last.getAction().substring(PREFIX.length() + 10) + " " + detail;
    }

    @Test
    public void loadReadsASavedPlaylistBackAndHandsItOn() throws Exception {
        new Playlist.PlaylistFile(playlist()).save(this.app, "p.json");
        assertEquals("FRESH PLAYLIST_LOADED rock", handle(Audio597004_PlaylistManager.createLoadIntent(this.app, "p.json")));
        assertEquals("p.json", this.sent.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("rock Rock 3 2 1.5 7 [http://h/a.wav|A|a|] [http://h/b.wav||b|]", describe(Audio597004_PlaylistManager.getCurrentPlaylist()));
        // The loaded playlist must be the very object that AudioService holds, not a copy of it.
        assertSame(Audio597004_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void expandMakesOneSongPerFileHandsItOnAndSavesIt() throws Exception {
        Audio597004_PlaylistManager.setCurrentPlaylist(playlist());
        Intent expand = request("EXPAND", "e.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.song_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.song_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.song_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.song_track_types);
        // Expanding with saving turned on sends two broadcasts. PLAYLIST_EXPANDED comes first and
        // PLAYLIST_SAVED comes last.
        assertEquals("SAVED PLAYLIST_SAVED null", handle(expand));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", this.sent.get(0).getAction());
        Playlist expanded = Audio597004_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals(3, expanded.items.size());
        // Expanding keeps the header settings (flags 3, mode 2, scale 1.5, offset 7) and replaces
        // the items with the three songs from the resource arrays.
        assertTrue(describe(expanded).startsWith("rock Rock 3 2 1.5 7 [http://localhost:8597/songs/morning-tone.wav|Morning Tone|A bright steady tone.|wav]"));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(this.app, "e.json");
        assertEquals(describe(expanded), describe(new Playlist(file, this.app)));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Audio597004_PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals("SAVED PLAYLIST_SAVED null", handle(request("SAVE", "s.json")));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(this.app, "s.json");
        assertEquals(describe(playlist()), describe(new Playlist(file, this.app)));
    }

    @Test
    public void cancelEndsLoadingAndExpanding() throws Exception {
        new Playlist.PlaylistFile(playlist()).save(this.app, "p.json");
        // The cancel arrives through onStartCommand before the load is handled, and the expand
        // that follows is cancelled as well, so the load does not reset the cancel.
        this.manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        assertEquals("CANCELLED_LOADING ERROR CANCELLED_LOADING", handle(Audio597004_PlaylistManager.createLoadIntent(this.app, "p.json")));
        Audio597004_PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals("CANCELLED_EXPANDING ERROR CANCELLED_EXPANDING", handle(request("EXPAND", "e.json")));
    }

    @Test
    public void loadFailuresAreReported() throws Exception {
        assertEquals("NOT_FOUND PLAYLIST_NOT_LOADED NOT_FOUND", handle(Audio597004_PlaylistManager.createLoadIntent(this.app, "missing.json")));
        try (FileOutputStream out = this.app.openFileOutput("bad.json", 0)) {
            out.write("{\"id\": ".getBytes());
        }
        // For a truncated JSON file the status stays at LOADING, while the broadcast is still
        // PLAYLIST_NOT_LOADED.
        assertEquals("LOADING PLAYLIST_NOT_LOADED LOADING", handle(Audio597004_PlaylistManager.createLoadIntent(this.app, "bad.json")));
        assertEquals("ERROR_LOADING ERROR ERROR_LOADING", handle(Audio597004_PlaylistManager.createLoadIntent(this.app, "")));
        new Playlist.PlaylistFile(playlist()).save(this.app, "old.json");
        // A sleep of 20 ms against a maximum age of 10 ms makes the saved file older than the
        // limit, so the load is refused as STALE.
        Thread.sleep(20);
        Intent load = Audio597004_PlaylistManager.createLoadIntent(this.app, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals("STALE PLAYLIST_NOT_LOADED STALE", handle(load));
    }

    @Test
    public void expandAndSaveFailuresAreReported() {
        // With no current playlist, both expanding and saving fail, and each is reported through
        // the ERROR broadcast.
        Audio597004_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_EXPANDING ERROR ERROR_EXPANDING", handle(request("EXPAND", "e.json")));
        assertEquals("ERROR_SAVING ERROR ERROR_SAVING", handle(request("SAVE", "s.json")));
        Audio597004_PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals("ERROR_SAVING ERROR ERROR_SAVING", handle(request("SAVE", "")));
    }
}
