/*
 * Keeps one CacheItem per URL in insertion order, so the entries at the front are the oldest.
 * Setters and load create a missing entry through item(), which then trims from the front; an
 * evicted entry that is marked cached loses its file in the Music sub-folder and is reported to
 * deleteCallback. Readers never create entries and return copies or defaults for an absent URL.
 * The accessors lock the map, and merge holds the other map's lock only while copying it, so two
 * maps are never locked at the same time.
 */
package com.fensalia.songs.ikhits;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL -> CacheItem, holding at most capacity entries: past it the oldest entry goes, and a cached
 * one takes its file with it. It is read and written as an app-private file of lines holding
 * the URL, file name, size, status and cached flag, separated by tabs.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String url, String path, boolean success);
    }

    /**
     * With capacity 0, item() adds an entry and trim removes it at once, so writes to this map
     * leave nothing behind.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    CacheStatusListener statusListener;
    /**
     * May be null, in which case evictions go unreported.
     */
    DeleteCallback deleteCallback;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The public Music folder's sub-folder for this app; no Context reaches the map.
     */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "ikhits").getPath();
    }

    /**
     * The entry of url, added as the newest when it is absent.
     */
    private CacheItem item(String url) {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            // put appends the new key as the newest entry, so trim removes older ones first; with
            // capacity 0 it removes this entry, and the returned item is then detached from the
            // map.
            this.items.put(url, item);
            trim();
        }
        return item;
    }

    private void trim() {
        // Removing through the iterator keeps it valid, whereas removing from the map directly
        // would throw ConcurrentModificationException on the next call to next().
        Iterator<Map.Entry<String, CacheItem>> oldest = this.items.entrySet().iterator();
        while (this.items.size() > this.capacity) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            if (entry.getValue().cached) {
                File file = new File(getDirectory(), entry.getValue().fileName);
                // A file that is already gone still counts as deleted.
                boolean deleted = file.delete() || !file.exists();
                if (this.deleteCallback != null) {
                    // Every caller of trim holds this map's lock, so the callback runs under that
                    // lock.
                    this.deleteCallback.onDeleteResult(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    synchronized CacheItem getItem(String url) {
        CacheItem item = this.items.get(url);
        // The copy keeps callers from changing the stored entry; an absent URL gets a fresh empty
        // item, which is not added to the map.
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized boolean contains(String url) {
        return this.items.containsKey(url);
    }

    synchronized boolean isCached(String url) {
        CacheItem item = this.items.get(url);
        return item != null && item.cached;
    }

    synchronized String getFileName(String url) {
        CacheItem item = this.items.get(url);
        return item != null ? item.fileName : "";
    }

    synchronized String getPath(String url) {
        CacheItem item = this.items.get(url);
        return item != null ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    synchronized void setFileName(String url, String fileName) {
        item(url).fileName = fileName;
    }

    synchronized void setSize(String url, int size) {
        item(url).size = size;
    }

    synchronized void setCached(String url, boolean cached) {
        item(url).cached = cached;
    }

    synchronized void setStatus(String url, CacheItem.Status status) {
        CacheItem item = item(url);
        // The listener fires only on an actual change; a new entry starts as READY, so setting
        // READY on a new URL fires nothing.
        if (item.status != status) {
            item.status = status;
            if (this.statusListener != null) {
                this.statusListener.onStatusChanged(url, status);
            }
        }
    }

    synchronized void setSizeAndStatus(String url, int size, CacheItem.Status status) {
        // Both updates happen under one hold of the reentrant lock, so no reader sees the new size
        // paired with the old status.
        setSize(url, size);
        setStatus(url, status);
    }

    /**
     * The URL's last path segment, numbered when another entry already has that file name.
     */
    synchronized String generateFileName(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        // The decoded segment may contain '/', which is replaced so that the name stays within one
        // directory; a missing or empty segment becomes "song".
        String name = segment == null || segment.isEmpty() ? "song" : segment.replace('/', '_');
        String fileName = name;
        // The URL's own entry is skipped in the check. Example: if another URL already uses
        // "b.mp3", the loop tries "1-b.mp3", then "2-b.mp3", and so on.
        for (int number = 1; isTaken(fileName, url); number++) {
            fileName = number + "-" + name;
        }
        return fileName;
    }

    /**
     * Not synchronized itself; its only caller, generateFileName, already holds the lock.
     */
    private boolean isTaken(String fileName, String url) {
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            if (!entry.getKey().equals(url) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Adds the other map's entries that this one lacks, and takes the other's entry where only
     * that one is cached.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> others = other.copyItems();
        // The copy was taken under the other map's lock; only now is this map's lock taken.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem item = this.items.get(entry.getKey());
                // A cached entry here is never replaced, and an uncached one is replaced only by a
                // cached one. A replaced key keeps its position, while a new key joins as the
                // newest.
                if (item == null || (!item.cached && entry.getValue().cached)) {
                    this.items.put(entry.getKey(), entry.getValue());
                }
            }
            trim();
        }
    }

    /**
     * Throws FileNotFoundException for a missing file, and IOException for a line it cannot read.
     */
    synchronized void load(Context context, String filename) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // The -1 limit keeps trailing empty fields: "a\tb\t\t\t" splits into 5 fields,
                // whereas without it the result would be 2.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Not an audio cache entry: " + line);
                }
                // Lines are added in file order. A file with more lines than capacity evicts its
                // earliest lines as later ones arrive, and an evicted line that was marked cached
                // has its file deleted.
                CacheItem item = item(fields[0]);
                item.fileName = fields[1];
                item.size = Integer.parseInt(fields[2]);
                item.status = CacheItem.Status.valueOf(fields[3]);
                // parseBoolean never throws; any text other than "true", ignoring case, gives
                // false.
                item.cached = Boolean.parseBoolean(fields[4]);
            }
        } catch (IllegalArgumentException badValue) {
            // A bad number or status is rethrown as an IOException; the entries read before the
            // bad line stay in the map.
            throw new IOException(badValue);
        }
    }

    synchronized void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the whole file; entries are written oldest first, so loading the
        // file restores the same order.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                // An enum's toString gives its name, which is what valueOf reads back in load.
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.size + "\t" + item.status + "\t" + item.cached + "\n");
            }
        }
    }
}
