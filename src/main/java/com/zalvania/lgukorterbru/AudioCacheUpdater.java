/*
 * Records a finished download from an IntentService worker thread. The request names a cache file,
 * a track key and a local path, and that file's map is marked downloaded for the key and written
 * back. The map is AudioCacheService's registered one when there is one, else the file's content,
 * else a new empty map. A local broadcast carrying the request's extras reports SAVED, CANCELLED
 * or ERROR.
 */
package com.zalvania.lgukorterbru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zalvania.lgukorterbru.CacheItem.DownloadState;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file's content) and writes that file, then broadcasts SAVED,
 * CANCELLED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // The same foreground notification as AudioCacheSaver, shown on every start.
        AudioCacheSaver.showNotification(this);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String fileName = intent.getStringExtra(
                "com.zalvania.lgukorterbru.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zalvania.lgukorterbru.extra.KEY");
        String path = intent.getStringExtra("com.zalvania.lgukorterbru.extra.PATH");
        String result = "ERROR";

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

            // The registered map is edited in place, so code holding it sees the change; a missing
            // file starts an empty map instead of failing.
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }

            if (cancelled) {
                result = "CANCELLED";
            } else {
                // setStatus comes last, so its StatusListener, if any, sees the item already
                // downloaded with its path set.
                map.setDownloaded(key, true);
                map.setPath(key, path);
                map.setStatus(key, DownloadState.DOWNLOADED);
                map.write(this, fileName);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
        }

        Intent broadcast = new Intent("com.zalvania.lgukorterbru.AudioCacheUpdater.broadcast." + result);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
