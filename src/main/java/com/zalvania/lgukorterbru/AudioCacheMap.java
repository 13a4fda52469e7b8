/*
 * Holds the download cache's per-track records in a concurrent map keyed by URI and stores them as
 * one JSON object in the app's private files. Getters go through getItem, which never adds an
 * entry, while setters go through item(), which creates a blank CacheItem on first use, so reading
 * an unknown URI leaves the map unchanged. createPath picks a free file name for a new download,
 * merge combines two maps, and read and write convert to and from the JSON file.
 */
package com.zalvania.lgukorterbru;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.zalvania.lgukorterbru.CacheItem.DownloadState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache items keyed by track URI. Thread-safe, since loaders, savers and the sync task use it off
 * the main thread. Its file is a JSON object mapping each URI to its item.
 */
public class AudioCacheMap {
    public static final AudioCacheMap INACTIVE = new AudioCacheMap(null);

    /**
     * Volatile so a listener set on one thread is seen by the threads that call setStatus.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * ConcurrentHashMap rejects null keys, so every method here needs a non-null URI.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The downloads folder, on shared external storage (needs no Context). */
    public static String getDirectory() {
        // With external storage at /storage/emulated/0, this gives
        // /storage/emulated/0/Music/cache.
        return Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_MUSIC
                + "/cache";
    }

    /** A CacheItem.empty() when the URI has no item. */
    public CacheItem getItem(final String uri) {
        CacheItem item = items.get(uri);

        return item != null ? item : CacheItem.empty();
    }

    private CacheItem item(final String uri) {
        // computeIfAbsent creates the blank item atomically, so two threads setting fields for the
        // same new URI share one CacheItem.
        return items.computeIfAbsent(uri, key -> new CacheItem());
    }

    public boolean hasItem(final String uri) {
        return items.containsKey(uri);
    }

    public DownloadState getState(final String uri) {
        return getItem(uri).state;
    }

    public void setStatus(final String uri,
                          final DownloadState state) {
        item(uri).state = state;

        // Read once into a local, so a listener cleared on another thread between the check and
        // the call is never called through null.
        StatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public boolean isDownloaded(final String uri) {
        return getItem(uri).downloaded;
    }

    public void setDownloaded(final String uri,
                              final boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public String getPath(final String uri) {
        return getItem(uri).path;
    }

    public void setPath(final String uri,
                        final String path) {
        CacheItem item = item(uri);

        item.path = path;
        // filename keeps only the last path component, which isTaken compares against;
        // /a/Music/cache/song-1.mp3 gives song-1.mp3.
        item.filename = new File(path).getName();
    }

    public void setProgress(final String uri,
                            final int progress) {
        item(uri).progress = progress;
    }

    /**
     * A path in getDirectory() named after the URI's last segment, with "-1", "-2"... added
     * before the extension while a file or another item already has that name.
     */
    public String createPath(final String uri) {
        // Example: a last segment "My Song.mp3" becomes My_Song.mp3; if that is taken,
        // My_Song-1.mp3 and then My_Song-2.mp3 are tried.
        String segment = Uri.parse(uri).getLastPathSegment();
        // A missing or empty last segment falls back to "audio"; every character other than a word
        // character, dot or hyphen becomes an underscore.
        String name = segment == null || segment.isEmpty() ? "audio"
                : segment.replaceAll("[^\\w.-]", "_");
        // dot > 0 rather than >= 0, so a name such as ".mp3" keeps its leading dot in the base and
        // gets no extension.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        for (int ii = 1; isTaken(name, uri); ii++) {
            name = base + "-" + ii + extension;
        }

        return getDirectory() + "/" + name;
    }

    private boolean isTaken(final String name,
                            final String uri) {
        // A file of that name in the cache folder counts as taken even for the same URI; in the
        // item check, the URI's own item is skipped.
        if (new File(getDirectory(), name).exists()) {
            return true;
        }

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().filename)) {
                return true;
            }
        }

        return false;
    }

    /** Takes the other map's items that this one lacks or that are downloaded there. */
    public void merge(final AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Entries downloaded in the other map overwrite this map's, and other entries are
            // added only for URIs missing here; the CacheItem objects are shared between the two
            // maps, not copied.
            if (entry.getValue().downloaded || !items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Reads a map from the app's files; FileNotFoundException when there is no such file. */
    static AudioCacheMap read(final Context context,
                              final String fileName) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();

        // openFileInput throws FileNotFoundException when the file is absent, which callers handle
        // apart from other IOExceptions.
        try (Reader in = new InputStreamReader(context.openFileInput(fileName),
                StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];

            for (int n; (n = in.read(buffer)) >= 0; ) {
                text.append(buffer, 0, n);
            }
        }

        JSONObject json = new JSONObject(text.toString());
        AudioCacheMap map = new AudioCacheMap(null);

        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();

            // The opt getters turn missing fields into false, an empty string or 0, so partial
            // entries still load.
            item.downloaded = entry.optBoolean("downloaded");
            item.filename = entry.optString("filename");
            item.path = entry.optString("path");
            item.state = DownloadState.valueOf(entry.optString("state", "NONE"));
            item.progress = entry.optInt("progress");

            map.items.put(key, item);
        }

        return map;
    }

    void write(final Context context,
               final String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();

            json.put(entry.getKey(), new JSONObject()
                    .put("downloaded", item.downloaded)
                    .put("filename", item.filename)
                    .put("path", item.path)
                    .put("state", item.state.name())
                    .put("progress", item.progress));
        }

        // The JSON is built in memory before the file is opened, so a JSONException leaves the old
        // file untouched; MODE_PRIVATE then replaces the whole file.
        try (Writer out = new OutputStreamWriter(
                context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            out.write(json.toString());
        }
    }

    public interface DeleteListener {
        void onDeleteResult(String fileName, String path, boolean success);
    }
}
