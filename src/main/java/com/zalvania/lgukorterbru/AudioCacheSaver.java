/*
 * Stores one registered AudioCacheMap from an IntentService worker thread. Each request names a
 * cache file, the map AudioCacheService holds under that name is written to it, and a local
 * broadcast whose action ends in SAVED, CANCELLED or ERROR reports the outcome. onStartCommand
 * enters the foreground before each request is queued.
 */
package com.zalvania.lgukorterbru;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file, then broadcasts SAVED, CANCELLED
 * (service destroyed first) or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The startForeground owed by a service started through startForegroundService. */
    static void showNotification(final Service service) {
        // The notification id comes from resources and the channel is "audio_cache";
        // AudioCacheUpdater calls this too, so both services post under the same id.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .build());
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // Called on every start, before the request is queued, so the foreground call is made at
        // once.
        showNotification(this);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String fileName = intent.getStringExtra("com.zalvania.lgukorterbru.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Starts as ERROR, so both a missing map and a failed write end as ERROR.
        String result = "ERROR";

        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(this, fileName);
                result = "SAVED";
            } catch (IOException | JSONException e) {
            }
        }

        Intent broadcast = new Intent("com.zalvania.lgukorterbru.AudioCacheSaver.broadcast." + result);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is passed on, unlike the loader and updater, which copy all extras.
        broadcast.putExtra("com.zalvania.lgukorterbru.extra.FILENAME", fileName);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
