/*
 * Holds a playlist as fixed fields plus its song list, built in one of two ways. PlaylistFile
 * reads and writes it as one JSON object, with the songs under items and the time of the last save
 * under savedAt. PlaylistExpander builds it from parallel arrays of files and song texts. Both
 * helpers keep a volatile state that can turn CANCELLED while they run; their loops check it
 * between steps and stop early, and only a run that ends uncancelled reaches DONE.
 */
package com.fensalia.songs.ikhits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of songs. flags, mode, scale and offset are kept and saved as they are.
 */
public class Playlist
{
  final String id;
  final String title;
  final int flags;
  final int mode;
  final float scale;
  final int offset;
  /**
   * Stored as given: build passes a fresh copy, while the PlaylistFile constructor shares the list
   * of the file's playlist.
   */
  final List<AudioItem> items;

  private Playlist(String id, String title, int flags, int mode, float scale, int offset, List<AudioItem> items)
  {
    this.id = id;
    this.title = title;
    this.flags = flags;
    this.mode = mode;
    this.scale = scale;
    this.offset = offset;
    this.items = items;
  }

  /**
   * The playlist that file has loaded. The context is not read.
   */
  Playlist(PlaylistFile file, Context context)
  {
    // file.playlist is set only by a load that parsed its JSON or by the PlaylistFile(Playlist)
    // constructor; otherwise it is null and this throws NullPointerException.
    this(file.playlist.id, file.playlist.title, file.playlist.flags, file.playlist.mode, file.playlist.scale, file.playlist.offset, file.playlist.items);
  }

  /**
   * Reads or writes a playlist as JSON in the app's private file of the given name.
   */
  static class PlaylistFile
  {
    enum LoadState
    {
      PENDING,
      RUNNING,
      DONE,
      FAILED,
      CANCELLED
    }

    /**
     * Volatile because the playlist manager cancels it from the main thread.
     */
    volatile LoadState state = LoadState.PENDING;
    long savedAt;
    private Playlist playlist;

    PlaylistFile()
    {
    }

    PlaylistFile(Playlist playlist)
    {
      this.playlist = playlist;
    }

    boolean isCancelled()
    {
      return this.state == LoadState.CANCELLED;
    }

    /**
     * Throws FileNotFoundException for a missing file. Content that is not a playlist ends in
     * FAILED.
     */
    void load(Context context, String fileName) throws IOException
    {
      // Only PENDING becomes RUNNING, so a cancel made before load starts is not overwritten.
      if (this.state == LoadState.PENDING)
        this.state = LoadState.RUNNING;
      StringBuilder text = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8")))
      {
        for (String line = reader.readLine(); (line != null) && (!isCancelled()); line = reader.readLine())
          text.append(line).append('\n');
      }
      // A cancelled read skips parsing and leaves playlist and savedAt as they were.
      if (isCancelled())
        return;
      try
      {
        JSONObject json = new JSONObject(text.toString());
        // Any missing key or wrong type, in the object or in any single item, throws JSONException
        // and fails the whole load.
        JSONArray jsonItems = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < jsonItems.length(); i++)
        {
          JSONObject item = jsonItems.getJSONObject(i);
          items.add(new AudioItem(item.getString("file"), item.getString("title"), item.getString("description"), item.getString("trackType")));
        }
        this.playlist = new Playlist(json.getString("id"), json.getString("title"), json.getInt("flags"), json.getInt("mode"), (float)json.getDouble("scale"), json.getInt("offset"), items);
        this.savedAt = json.getLong("savedAt");
        // A cancel arriving during parsing keeps the state CANCELLED, though the parsed playlist
        // is already in place.
        if (!isCancelled())
          this.state = LoadState.DONE;
      }
      catch (JSONException jsonException)
      {
        // This sets FAILED even over a CANCELLED state.
        this.state = LoadState.FAILED;
      }
    }

    void save(Context context, String fileName) throws IOException
    {
      // savedAt moves before anything is written, so it changes even when the write then throws.
      this.savedAt = System.currentTimeMillis();
      try
      {
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : this.playlist.items)
          jsonItems.put(new JSONObject().put("file", item.file).put("title", item.title).put("description", item.description).put("trackType", item.trackType));
        JSONObject json = new JSONObject().put("id", this.playlist.id).put("title", this.playlist.title).put("flags", this.playlist.flags)
            .put("mode", this.playlist.mode).put("scale", this.playlist.scale).put("offset", this.playlist.offset).put("savedAt", this.savedAt).put("items", jsonItems);
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
        {
          out.write(json.toString().getBytes("UTF-8"));
        }
      }
      catch (JSONException jsonException)
      {
        // JSONObject.put rejects a NaN or infinite scale with JSONException; wrapping it leaves
        // callers a single IOException to handle.
        throw new IOException(jsonException);
      }
    }
  }

  /**
   * Builds a playlist with one song for each file, taking titles, descriptions and track types by
   * position.
   */
  static class PlaylistExpander
  {
    enum ExpanderState
    {
      PENDING,
      RUNNING,
      DONE,
      CANCELLED
    }

    volatile ExpanderState state = ExpanderState.PENDING;
    final String id;
    final String title;
    int flags;
    int mode;
    float scale;
    int offset;
    private final List<AudioItem> items = new ArrayList<>();

    PlaylistExpander(String id, String title)
    {
      this.id = id;
      this.title = title;
    }

    void cancel()
    {
      this.state = ExpanderState.CANCELLED;
    }

    boolean isCancelled()
    {
      return this.state == ExpanderState.CANCELLED;
    }

    /**
     * Appends to songs already expanded, so a second call adds more. Example: three files with
     * titles {One, Two, Gone}, descriptions {first} and no track types give the second song title
     * Two, description "" and track type "".
     */
    PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
      if (this.state == ExpanderState.PENDING)
        this.state = ExpanderState.RUNNING;
      for (int i = 0; (i < files.length) && (!isCancelled()); i++)
        this.items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i), valueAt(trackTypes, i)));
      if (!isCancelled())
        this.state = ExpanderState.DONE;
      return this;
    }

    private static String valueAt(String[] values, int index)
    {
      return index < values.length ? values[index] : "";
    }

    Playlist build()
    {
      // Copies the list, so a later expand does not change a playlist already built.
      return new Playlist(this.id, this.title, this.flags, this.mode, this.scale, this.offset, new ArrayList<>(this.items));
    }
  }
}
