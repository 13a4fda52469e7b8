/*
 * Runs on the IntentService's single worker thread. Each request names a cache file, which is
 * parsed into an AudioCacheMap and registered with AudioCacheService under that name. The outcome
 * then goes out as a local broadcast whose action ends in the result word.
 */
package com.zalvania.lgukorterbru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map, then broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED (service destroyed meanwhile) or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String fileName = intent.getStringExtra("com.zalvania.lgukorterbru.extra.FILENAME");
        String result = "CANCELLED";

        try {
            AudioCacheMap map = AudioCacheMap.read(this, fileName);

            // A map read after the service was destroyed is not registered, and the result stays
            // CANCELLED.
            if (!cancelled) {
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.zalvania.lgukorterbru.AudioCacheLoader.broadcast." + result);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras, FILENAME included, are copied onto the broadcast.
        broadcast.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
