/*
 * Holds one track's cache state as a plain mutable record that starts with no download, empty
 * names and state NONE.
 */
package com.zalvania.lgukorterbru;

/** One cached track: its download flag, file (name in the cache directory and full path), state and resume position. */
public class CacheItem {
    public boolean downloaded;
    public String filename = "";
    public String path = "";
    public DownloadState state = DownloadState.NONE;
    /** Cached resume position in ms. */
    public int progress;

    /**
     * Returns a new instance on every call, so callers never share one.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum DownloadState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }
}
