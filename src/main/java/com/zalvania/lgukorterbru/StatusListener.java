/*
 * A callback told when the download state recorded under a key changes.
 */
package com.zalvania.lgukorterbru;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.DownloadState newStatus);
}
