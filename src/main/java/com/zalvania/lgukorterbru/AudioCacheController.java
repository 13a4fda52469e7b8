/*
 * Operations through which callers drive the audio download cache, keyed by each track's file URI:
 * starting, repeating or deleting downloads, and reading or changing an item's downloaded flag,
 * playback position, status and local path.
 */
package com.zalvania.lgukorterbru;

import android.app.PendingIntent;

/** The cache operations AudioCacheService offers its clients. */
public interface AudioCacheController {
    boolean startDownload(String fileUri);

    boolean download(String fileUri, boolean overwrite, boolean autoPlay,
                     PendingIntent autoPlayIntent);

    boolean delete(String fileUri);

    void setCachedFlag(String fileUri, boolean isDownloaded);

    void setPlaybackPosition(String fileUri, int progress);

    void setStatus(String fileUri, CacheItem.DownloadState status);

    CacheItem getItem(String fileUri);

    boolean hasItem(String fileUri);

    boolean isDownloaded(String fileUri);

    String getPath(String fileUri);
}
