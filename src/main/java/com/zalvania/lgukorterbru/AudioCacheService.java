/*
 * Keeps the download, load and save state of one audio cache file at a time in an AudioCacheMap,
 * and hands the work to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 * It starts those components with intents and hears back from them through four local broadcast
 * receivers registered in onCreate. Commands arrive as start intents handled in onStartCommand or
 * as calls to its public methods, and results are re-announced as AudioCache local broadcasts. The
 * name guards savingFileName and loaderFileName drop duplicate saves and loads, while
 * downloadingUris and the activeDownloads counter decide when the service may leave the
 * foreground. Change and save timestamps mark the map dirty, so saveCurrent writes it back when
 * the last download ends or the service is destroyed, and a static registry keeps maps reachable
 * by file name.
 */
package com.zalvania.lgukorterbru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.zalvania.lgukorterbru.CacheItem.DownloadState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController; its public methods act on whichever map is current in cacheMap,
 * and once onDestroy has set it to null they do nothing or return false, empty or
 * CacheItem.empty().
 */
public class AudioCacheService extends Service
        implements AudioCacheController {
    /**
     * Set in onCreate and used by every broadcast helper and every receiver registration, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file whose map is in cacheMap, empty until selectFile sets it. It fills in
     * missing FILENAME extras and tags each download as AUDIO_CACHE_FILENAME, and receivers
     * compare incoming names against it to decide whether a result belongs to the current map.
     */
    String currentFileName = "";

    /**
     * Static, so it is shared by all instances and outlives onDestroy; created on the first
     * registration as a ConcurrentHashMap keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Receivers for the updater, loader, saver and downloader broadcasts; onCreate creates and
     * registers each one only while it is null, and onDestroy unregisters and nulls it, so one
     * instance never registers the same receiver twice.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * URIs whose downloads are in flight for this service, filled by download() and by DOWNLOADING
     * broadcasts. Created lazily and set back to null as soon as the last URI is removed, so null
     * and empty both mean none, and isDownloading handles both.
     */
    private Set<String> downloadingUris;
    /**
     * File name of the save now running, or empty. startSave refuses a second save for the same
     * name, and the saver receiver acts only on results whose name matches, then clears it.
     */
    private String savingFileName;
    /**
     * File name of the load now running, or empty; loadFile uses it to drop a repeated request,
     * and the loader receiver clears it on a matching result.
     */
    private String loaderFileName;

    /**
     * Name of a file to load once the running save ends; each saver result (saved, cancelled or
     * error) loads it and empties it, and loadFile empties it when that name is loaded directly.
     */
    private String pendingFileName = "";

    /**
     * Wall-clock stamps from System.currentTimeMillis. lastChangeTime moves on every status change
     * and after a load; saveStartTime is taken when a save starts and becomes lastSaveTime only
     * when that save reports SAVED.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;

    /**
     * Downloads holding the service in the foreground: raised once per download that download()
     * actually starts, lowered on each matching terminal result, and clamped at zero.
     */
    private int activeDownloads;

    /**
     * The builder is built once and reused, so every progress update rewrites the same
     * notification id that startForeground showed.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Registers map under fileName, replacing any map already there; a null map removes the entry
     * instead, and a null or empty name is ignored. Example: registerCacheMap("x", m) followed by
     * registerCacheMap("x", null) leaves no entry for "x".
     */
    public static void registerCacheMap(final String fileName,
                                        final AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        // The registry is created on first use, which is why getCacheMap must cope with it still
        // being null.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (map != null) {
            cacheMaps.put(fileName, map);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when the name has
     * no entry; selectFile takes null to mean the map still has to be loaded.
     */
    public static AudioCacheMap getCacheMap(final String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return null;
        }

        if (cacheMaps != null) {
            return cacheMaps.get(fileName);
        }

        return null;
    }

    /**
     * Reads the flag that markNotFound stores under the key notfound_ plus the file name in the
     * private preferences file AudioCacheService; a missing key reads as false. fileName must not
     * be null, since its length is read first, and an empty name returns false without opening
     * preferences.
     */
    static boolean isNotFound(final Context context,
                              final String fileName) {
        boolean result = false;

        if (fileName.length() > 0) {
            SharedPreferences cacheRecord = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);

            if (cacheRecord != null) {
                result = cacheRecord.getBoolean("notfound_" + fileName,
                        false);
            }
        }

        return result;
    }

    /**
     * Stores true under the same key that isNotFound reads; apply() writes to disk in the
     * background, but later reads through the preferences see the value at once.
     */
    private static void markNotFound(final Context context,
                                     final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences cacheRecord = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);

            if (cacheRecord != null) {
                SharedPreferences.Editor editor = cacheRecord.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Dirty means a change was stamped after the baseline of the last successful save. Example:
     * lastSaveTime 100 and lastChangeTime 120 give true; a later SAVED for a save started at 130
     * sets lastSaveTime to 130 and makes it false.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Writes the current map back to currentFileName only when dirty; startSave then skips an
     * empty name, so nothing is saved before a file has been selected.
     */
    private void saveCurrent() {
        if (isDirty()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Attached to the map in onCreate, in selectFile and in the merge done by the loader receiver.
     * Each status change stamps lastChangeTime, which is what makes isDirty true, then announces
     * STATUS_CHANGE with the status name and the key, and finally forwards the change to listener
     * when one is set.
     */
    private StatusListener statusListener =
            new StatusListener() {
                @Override
                public void onStatusChanged(final String key,
                                            final DownloadState newStatus) {
                    lastChangeTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();

                    broadcast.setAction("com.zalvania.lgukorterbru.AudioCache.broadcast.STATUS_CHANGE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zalvania.lgukorterbru.extra.STATUS", newStatus.name());
                    broadcast.putExtra("com.zalvania.lgukorterbru.extra.FILE", key);

                    broadcastManager.sendBroadcast(broadcast);

                    if (listener != null) {
                        listener.onStatusChanged(key, newStatus);
                    }
                }
            };

    /**
     * Turns delete results reported by a map into a DELETED broadcast, or into an ERROR broadcast
     * whose message is the localized unable_to_delete_file text with the path filled in.
     */
    private AudioCacheMap.DeleteListener cacheMapListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleteResult(final String fileName,
                                           final String path,
                                           final boolean success) {
                    if (success) {
                        broadcastDeleted(fileName, path);
                    } else {
                        broadcastErrorMessage(fileName,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Field initializers run in textual order, so cacheMapListener above is already set when this
     * map is built; the status listener is attached later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * Announces that a cache file's entries are in place; the loader receiver sends it after a
     * normal load and after a merge-and-delete load.
     */
    void broadcastLoaded(final String fileName) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.zalvania.lgukorterbru.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalvania.lgukorterbru.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reports a removed cached file as FROM_URI and TO_PATH; both the map's delete listener and
     * the callback in delete() send it.
     */
    void broadcastDeleted(final String fileUri,
                          final String path) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.zalvania.lgukorterbru.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalvania.lgukorterbru.extra.FROM_URI", fileUri);
        broadcast.putExtra("com.zalvania.lgukorterbru.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reports a finished download with its source URI and target path; sent by the downloader
     * receiver and by the updater receiver.
     */
    void broadcastDownloaded(final String fileUri,
                             final String path) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.zalvania.lgukorterbru.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalvania.lgukorterbru.extra.FROM_URI", fileUri);
        broadcast.putExtra("com.zalvania.lgukorterbru.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * ERROR broadcast that names the file in FILE and carries a human-readable message.
     */
    void broadcastErrorMessage(final String fileName,
                               final String message) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.zalvania.lgukorterbru.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalvania.lgukorterbru.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.zalvania.lgukorterbru.extra.FILE", fileName);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent when the load or save the service is waiting on reports CANCELLED.
     */
    void broadcastCancelled(final String fileName) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.zalvania.lgukorterbru.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalvania.lgukorterbru.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * ERROR broadcast with an empty FILE and no message, used for failed loads, failed saves and
     * downloader errors that carry no message.
     */
    void broadcastError() {
        Intent broadcast = new Intent();

        broadcast.setAction("com.zalvania.lgukorterbru.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalvania.lgukorterbru.extra.FILE", "");

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Built once on the audio_cache channel that onCreate registers on Android O and later.
     * Ongoing keeps the notification from being swiped away, and setOnlyAlertOnce stops each
     * progress update from alerting again; callers set the content text and progress before each
     * build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Adds the URI to the in-flight set, creating the set if the last removal nulled it; adding a
     * URI that is already there changes nothing, so a DOWNLOADING broadcast after download() does
     * not count it twice.
     */
    private void trackDownload(final String fileUri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }

        downloadingUris.add(fileUri);
    }

    /**
     * Saves the current map under the given name, which need not be currentFileName; startSave
     * drops a null or empty name and a repeat of the save already running.
     */
    final void saveCache(final String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * Optional outside listener; statusListener forwards each change to it after the local
     * broadcast has gone out.
     */
    private StatusListener listener;

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Order matters: broadcastManager must exist before the receivers are registered through it,
     * and the notification channel must exist before download() first calls startForeground.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; on older versions the builder
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Low importance with no lights, vibration, badge or lock-screen view keeps the
            // download notice silent.
            notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces the map when it is missing or is the AudioCacheMap.INACTIVE instance, so the
        // service starts with a map of its own.
        if (cacheMap == null ||
                cacheMap == AudioCacheMap.INACTIVE) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }

        // From here on, status changes on this map stamp lastChangeTime and are broadcast.
        cacheMap.statusListener = statusListener;

        // Hears every downloader result: DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.zalvania.lgukorterbru.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalvania.lgukorterbru.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zalvania.lgukorterbru.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalvania.lgukorterbru.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalvania.lgukorterbru.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Saver results; registering also clears savingFileName so no stale name blocks the first
        // save.
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.zalvania.lgukorterbru.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zalvania.lgukorterbru.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zalvania.lgukorterbru.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        // Loader results, including FILE_NOT_FOUND; loaderFileName starts empty for the same
        // reason.
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.zalvania.lgukorterbru.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zalvania.lgukorterbru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zalvania.lgukorterbru.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zalvania.lgukorterbru.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFileName = "";
            }
        }

        // Results from the updater, which records downloads into a cache file other than the
        // current one.
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.zalvania.lgukorterbru.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zalvania.lgukorterbru.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zalvania.lgukorterbru.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing beyond getting the service
     * started, and unknown actions are ignored. START_NOT_STICKY tells the system not to recreate
     * the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        final String action = intent.getAction();

        if (action.equals("com.zalvania.lgukorterbru.AudioCache.action.START")) {
        } else if (action.equals("com.zalvania.lgukorterbru.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra(
                    "com.zalvania.lgukorterbru.extra.FILENAME");

            // A missing or empty FILENAME falls back to currentFileName; when both are empty, the
            // name stays empty or null and startSave returns without saving.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.zalvania.lgukorterbru.extra.ONLY_IF_CHANGED", false);

            // Without ONLY_IF_CHANGED every request saves; with it, the save runs only when
            // isDirty, so a request with no change since the last SAVED starts nothing.
            if (!onlyIfChanged || isDirty()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.zalvania.lgukorterbru.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra(
                    "com.zalvania.lgukorterbru.extra.FILENAME");

            // Same fallback as for saving; loadFile then ignores an empty name and a repeat of the
            // load already running.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            loadFile(fileName);
        } else if (action.equals("com.zalvania.lgukorterbru.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.zalvania.lgukorterbru.AudioCache.action.DOWNLOAD")) {
            String fileUri = intent.getStringExtra(
                    "com.zalvania.lgukorterbru.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.zalvania.lgukorterbru.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra(
                    "com.zalvania.lgukorterbru.extra.AUTOPLAY", false);
            // Optional PendingIntent that comes back on the downloader's DOWNLOADED broadcast and
            // is sent there when AUTOPLAY is set.
            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                    "com.zalvania.lgukorterbru.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped; the outcome reaches listeners through the broadcasts
            // that download() and the downloader send.
            download(fileUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.zalvania.lgukorterbru.AudioCache.action.DELETE")) {
            String fileUri = intent.getStringExtra(
                    "com.zalvania.lgukorterbru.extra.FROM_URI");

            // Only an entry marked downloaded in the current map is touched.
            delete(fileUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again after
     * all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers go first, since their handlers dereference cacheMap, which is nulled at the end;
     * any needed save is started after that and runs in AudioCacheSaver, not here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Clearing the name lets the final saveCurrent start even if a save of the same file
            // was still running.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loaderFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSave registers the map in the static registry, so the map stays reachable by name
        // after cacheMap is set to null below.
        saveCurrent();

        // The map may still be held by the registry; detaching both listeners stops it from
        // calling back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Registers the map under fileName, records the name and saveStartTime, then starts
     * AudioCacheSaver with only the name in its intent. A second call for the running name returns
     * at once, while a call for another name takes over savingFileName. Example: saves of a and
     * then b leave savingFileName at b, so the later SAVED for a no longer matches and is ignored,
     * and lastSaveTime follows the start time of b.
     */
    private void startSave(final String fileName,
                           final AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0 ||
                cacheMap == null) {
            return;
        }

        if (fileName.equals(this.savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        AudioCacheService.registerCacheMap(fileName, cacheMap);

        intent.putExtra("com.zalvania.lgukorterbru.extra.FILENAME", fileName);

        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();

        // ContextCompat starts a foreground service on Android O and later and a plain service
        // before that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts AudioCacheLoader for fileName unless the name is empty or already loading; the result
     * comes back to AudioCacheLoaderReceiver. loaderFileName is set before the start, so a second
     * call in between is dropped.
     */
    final void loadFile(final String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (fileName.equals(this.loaderFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.zalvania.lgukorterbru.extra.FILENAME", fileName);

        loaderFileName = fileName;

        startService(intent);

        // A direct load satisfies a pending one for the same name, so the saver receiver will not
        // load it again.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * False for a null URI and whenever nothing is in flight.
     */
    final boolean isDownloading(final String fileUri) {
        return downloadingUris != null && fileUri != null &&
                downloadingUris.contains(fileUri);
    }

    /**
     * Switches the current map to fileName. With no registered map, a new empty one is created,
     * registered and filled by a load; when that load reports LOADED, this method runs again with
     * overwrite true, and if the registry then holds a different map, the current entries are
     * merged into it. With a registered map, that map is adopted, and with overwrite the old
     * current map is first merged into it. currentFileName changes last, after the map.
     */
    final void selectFile(final String fileName,
                          final boolean overwrite) {
        AudioCacheMap nextCache = getCacheMap(fileName);

        if (nextCache == null) {
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusListener = statusListener;

            registerCacheMap(fileName, cacheMap);

            loadFile(fileName);
        } else {
            nextCache.deleteListener = cacheMapListener;
            nextCache.statusListener = statusListener;

            if (overwrite) {
                if (cacheMap != null && nextCache != cacheMap) {
                    nextCache.merge(cacheMap);
                }
            }

            cacheMap = nextCache;
        }

        currentFileName = fileName;
    }

    /**
     * Plain download: an existing cached copy is kept and nothing is played.
     */
    public final boolean startDownload(final String fileUri) {
        return download(fileUri, false, false, null);
    }

    /**
     * Returns true when a cached copy is reused or a download was started; returns false with no
     * map, an empty URI or no connection. Example: with overwrite false and a file present at the
     * stored path, the status goes to READY and ALREADY_IN_CACHE is sent; if the map says
     * downloaded but the file is gone, a new download starts.
     */
    public final boolean download(final String fileUri,
                                  final boolean overwrite,
                                  final boolean autoPlay,
                                  final PendingIntent autoPlayIntent) {
        // Only a download that is really started raises the counter and starts the foreground.
        // A URI that is already tracked returns true, and the early returns below return,
        // without touching the counter or the notification.
        if (isDownloading(fileUri)) {
            return true;
        }

        if (cacheMap == null) {
            return false;
        }

        if (fileUri == null || fileUri.length() <= 0) {
            return false;
        }

        if (!overwrite && cacheMap.isDownloaded(fileUri)) {
            String filePath = cacheMap.getPath(fileUri);
            File file = new File(filePath);

            if (file.exists()) {
                cacheMap.setStatus(fileUri, DownloadState.READY);
                Intent broadcast = new Intent();

                broadcast.setAction("com.zalvania.lgukorterbru.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.zalvania.lgukorterbru.extra.FROM_URI", fileUri);
                broadcast.putExtra("com.zalvania.lgukorterbru.extra.TO_PATH", filePath);

                broadcastManager.sendBroadcast(broadcast);

                return true;
            }
        }

        // Without a connection it returns false before any status, path or counter changes.
        if (!ConnectivityChecker.isAvailable()) {
            return false;
        }

        // QUEUED goes out first and stamps lastChangeTime, so the entry is dirty even if the
        // downloader never reports back.
        cacheMap.setStatus(fileUri, DownloadState.QUEUED);

        // mkdirs creates any missing folders; its result is not checked, and an existing folder is
        // left as it is.
        File dir = new File(cacheMap.getDirectory());

        dir.mkdirs();

        // The new target path is stored in the map before the intent reads it back with getPath.
        String toPath = cacheMap.createPath(fileUri);

        cacheMap.setPath(fileUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.zalvania.lgukorterbru.extra.FROM_URI", fileUri);
        intent.putExtra("com.zalvania.lgukorterbru.extra.TO_PATH",
                cacheMap.getPath(fileUri));
        intent.putExtra("com.zalvania.lgukorterbru.extra.ACCEPT_HEADER",
                "audio/*");
        intent.putExtra("com.zalvania.lgukorterbru.extra.AUTOPLAY",
                autoPlay);
        // Tags the download with the current file name; the receivers compare this tag with
        // currentFileName to tell whether the result belongs to the map that is current when it
        // arrives.
        intent.putExtra("com.zalvania.lgukorterbru.extra.AUDIO_CACHE_FILENAME",
                currentFileName);
        intent.putExtra("com.zalvania.lgukorterbru.extra.TIMESTAMP",
                System.currentTimeMillis());

        if (autoPlayIntent != null) {
            intent.putExtra("com.zalvania.lgukorterbru.extra.AUTOPLAY_INTENT",
                    autoPlayIntent);
        }

        // The overwrite argument only decides whether a cached copy is reused above; the
        // downloader always receives false here.
        intent.putExtra("com.zalvania.lgukorterbru.extra.OVERWRITE", false);

        ArrayList<String> unacceptableList = new ArrayList<>();
        unacceptableList.add("text/html");

        intent.putStringArrayListExtra(
                "com.zalvania.lgukorterbru.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableList);

        // The content text is reset to empty for the new download; PROGRESS broadcasts fill in the
        // file name later.
        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();

        // Raised before startForeground and only after every early return, so each raise matches
        // one decrement on a terminal result.
        ++activeDownloads;

        // The same id is reused, so the notification is replaced rather than stacked once per
        // download.
        startForeground(R.id.audio_download_notification, n);

        startService(intent);
        // Tracking the URI is what later lets a result that is not tagged for the current file
        // still lower activeDownloads.
        trackDownload(fileUri);

        return true;
    }

    /**
     * Returns true whenever the entry is marked downloaded, even when its path is empty and
     * nothing changes; otherwise false. An existing file is removed by FileDeleteTask and the
     * entry is reset in its callback, while for a missing file the entry is reset at once without
     * a broadcast.
     */
    public final boolean delete(final String fileUri) {
        if (cacheMap == null) {
            return false;
        }

        if (fileUri == null || fileUri.length() <= 0) {
            return false;
        }

        if (cacheMap.isDownloaded(fileUri)) {
            String path = cacheMap.getPath(fileUri);

            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    // The callback reads the cacheMap field when it runs, so it updates whichever
                    // map is current at that moment.
                    FileDeleteTask.DeleteCallback cb = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(final boolean success) {
                            if (success) {
                                // Marked not downloaded and READY, the entry can be downloaded
                                // again.
                                cacheMap.setDownloaded(fileUri, false);
                                cacheMap.setStatus(fileUri, DownloadState.READY);

                                broadcastDeleted(fileUri, path);
                            } else {
                                broadcastErrorMessage(fileUri,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };

                    new FileDeleteTask(cb).execute(path);
                } else {
                    cacheMap.setDownloaded(fileUri, false);
                    cacheMap.setStatus(fileUri, DownloadState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Sets or clears the downloaded flag without touching any file.
     */
    public final void setCachedFlag(final String fileUri,
                                    final boolean isDownloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fileUri, isDownloaded);
        }
    }

    /**
     * Stores the playback position for the entry through setProgress.
     */
    public final void setPlaybackPosition(final String fileUri,
                                          final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileUri, progress);
        }
    }

    public final void setStatus(final String fileUri,
                                final DownloadState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileUri, status);
        }
    }

    /**
     * With no map, as after onDestroy, returns CacheItem.empty().
     */
    public final CacheItem getItem(final String fileUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fileUri);
        }

        return CacheItem.empty();
    }

    public final boolean hasItem(final String fileUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fileUri);
        }

        return false;
    }

    public final boolean isDownloaded(final String fileUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fileUri);
        }

        return false;
    }

    /**
     * Returns an empty string when no map exists.
     */
    public final String getPath(final String fileUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fileUri);
        }

        return "";
    }

    /**
     * Joins the shared cache directory and a file name. Example: directory D and name a.mp3 give
     * D/a.mp3.
     */
    final String getCachePath(final String filename) {
        return AudioCacheMap.getDirectory() + "/" + filename;
    }

    /**
     * Handles downloader broadcasts against the current map. A result counts when it is tagged
     * with currentFileName or the map already has the URI; the counter is lowered only when the
     * result is tagged or its URI is tracked here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent broadcast) {
            final String action = broadcast.getAction();

            String listeningFileName = broadcast.getStringExtra(
                    "com.zalvania.lgukorterbru.extra.AUDIO_CACHE_FILENAME");

            // False when the tag is missing or names another file, for instance after selectFile
            // switched files while the download ran.
            boolean fileNameMatched = listeningFileName != null &&
                    listeningFileName.equals(currentFileName);

            if ("com.zalvania.lgukorterbru.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                String fromURI = broadcast.getStringExtra(
                        "com.zalvania.lgukorterbru.extra.FROM_URI");

                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }

                // A download seen starting is tracked even if another caller started it, so its
                // terminal result lowers activeDownloads.
                if (fileNameMatched || cacheMap.hasItem(fromURI)) {
                    String toPath = broadcast.getStringExtra(
                            "com.zalvania.lgukorterbru.extra.TO_PATH");

                    cacheMap.setStatus(fromURI, DownloadState.DOWNLOADING);

                    trackDownload(fromURI);

                    Intent downloadingBroadcast = new Intent();

                    downloadingBroadcast.setAction("com.zalvania.lgukorterbru.AudioCache.broadcast.DOWNLOADING");
                    downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingBroadcast.putExtra("com.zalvania.lgukorterbru.extra.FROM_URI", fromURI);
                    downloadingBroadcast.putExtra("com.zalvania.lgukorterbru.extra.TO_PATH", toPath);

                    broadcastManager.sendBroadcast(downloadingBroadcast);
                }
            }

            if ("com.zalvania.lgukorterbru.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                String fromURI = broadcast.getStringExtra(
                        "com.zalvania.lgukorterbru.extra.FROM_URI");

                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }

                if (fileNameMatched || cacheMap.hasItem(fromURI)) {
                    // Stays true unless the result is untagged and its URI untracked. Example: a
                    // URI that is in the map but tagged for another file and not in
                    // downloadingUris marks the entry downloaded without touching the counter.
                    boolean lowersActiveDownloads = true;

                    String toPath = broadcast.getStringExtra(
                            "com.zalvania.lgukorterbru.extra.TO_PATH");

                    cacheMap.setDownloaded(fromURI, true);
                    cacheMap.setStatus(fromURI, DownloadState.DOWNLOADED);

                    boolean autoPlay = broadcast.getBooleanExtra(
                            "com.zalvania.lgukorterbru.extra.AUTOPLAY", false);

                    // The PendingIntent is sent only when AUTOPLAY is set; a cancelled one is
                    // skipped.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = broadcast.getParcelableExtra(
                                "com.zalvania.lgukorterbru.extra.AUTOPLAY_INTENT");

                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    if (!fileNameMatched && !isDownloading(fromURI)) {
                        lowersActiveDownloads = false;
                    }

                    // Removed from the in-flight set whether or not the counter is lowered.
                    if (downloadingUris != null) {
                        downloadingUris.remove(fromURI);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    broadcastDownloaded(fromURI, toPath);

                    if (lowersActiveDownloads) {
                        // activeDownloads rises once per download that download() really starts,
                        // and each terminal result for a tagged or tracked URI lowers it.
                        // At zero it is clamped, pending changes are saved and the foreground
                        // notification is removed. Example: two downloads running, one errors and
                        // leaves 1, still in the foreground; the other finishes, reaching 0, so
                        // the cache is saved and the service leaves the foreground.
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }

                // Runs whether or not the block above handled the URI: an untagged result is also
                // passed to AudioCacheUpdater for the file it was tagged with.
                if (!fileNameMatched) {
                    String path = broadcast.getStringExtra(
                            "com.zalvania.lgukorterbru.extra.TO_PATH");

                    // The download belongs to another cache file: let the updater record it there
                    if (listeningFileName != null && !listeningFileName.isEmpty() &&
                            fromURI != null && !fromURI.isEmpty() &&
                            path != null && !path.isEmpty()) {
                        // Explicit intent with action SET_DOWNLOADED; every downloader extra is
                        // copied first, then AUDIO_CACHE_FILENAME, KEY and PATH are set on top.
                        Intent updaterIntent =
                                new Intent("com.zalvania.lgukorterbru.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null, getApplicationContext(), AudioCacheUpdater.class);

                        if (broadcast != null) {
                            updaterIntent.putExtras(broadcast.getExtras());
                        }

                        updaterIntent.putExtra(
                                "com.zalvania.lgukorterbru.extra.AUDIO_CACHE_FILENAME", listeningFileName);
                        updaterIntent.putExtra(
                                "com.zalvania.lgukorterbru.extra.KEY", fromURI);
                        updaterIntent.putExtra(
                                "com.zalvania.lgukorterbru.extra.PATH", path);

                        // Its SAVED, CANCELLED or ERROR result comes back to
                        // AudioCacheUpdaterReceiver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.zalvania.lgukorterbru.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                String fromURI = broadcast.getStringExtra(
                        "com.zalvania.lgukorterbru.extra.FROM_URI");

                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }

                // Byte counts drive the notification's progress bar; both default to 0 when
                // missing.
                if (fileNameMatched || cacheMap.hasItem(fromURI)) {
                    long progress = broadcast.getLongExtra(
                            "com.zalvania.lgukorterbru.extra.PROGRESS_BYTES", 0);
                    long total = broadcast.getLongExtra(
                            "com.zalvania.lgukorterbru.extra.TOTAL_BYTES", 0);

                    String filePath = broadcast.getStringExtra(
                            "com.zalvania.lgukorterbru.extra.TO_PATH");

                    // The content text is the last path segment, split at the last slash or,
                    // failing that, at the last backslash. Example: /cache/audio/track.mp3 gives
                    // track.mp3; a path with no separator is shown whole, and a missing path shows
                    // nothing.
                    String fileName = "";

                    if (filePath != null) {
                        fileName = filePath;

                        int lastSlash = filePath.lastIndexOf('/');

                        if (lastSlash < 0) {
                            lastSlash = filePath.lastIndexOf('\\');
                        }

                        if (lastSlash >= 0) {
                            fileName = fileName.substring(lastSlash + 1);
                        }
                    }

                    Notification n = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Same id as startForeground, so the foreground notification is updated in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            } else if ("com.zalvania.lgukorterbru.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                String fromURI = broadcast.getStringExtra(
                        "com.zalvania.lgukorterbru.extra.FROM_URI");

                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }

                // CANCELLED is set for any counted result, but the counter and the in-flight set
                // change only for tagged or tracked URIs.
                if (fileNameMatched || cacheMap.hasItem(fromURI)) {
                    cacheMap.setStatus(fromURI, DownloadState.CANCELLED);

                    if (fileNameMatched || isDownloading(fromURI)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromURI);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zalvania.lgukorterbru.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                String fromURI = broadcast.getStringExtra(
                        "com.zalvania.lgukorterbru.extra.FROM_URI");

                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }

                if (fileNameMatched || cacheMap.hasItem(fromURI)) {
                    // The entry is marked ERROR before the error is broadcast.
                    cacheMap.setStatus(fromURI, DownloadState.ERROR);

                    String errorMessage = broadcast.getStringExtra(
                            "com.zalvania.lgukorterbru.extra.ERROR_MESSAGE");

                    // A non-empty message goes out as ERROR_MESSAGE in the ERROR broadcast;
                    // without one, broadcastError sends an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorBroadcast = new Intent();

                        errorBroadcast.setAction("com.zalvania.lgukorterbru.AudioCache.broadcast.ERROR");
                        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        errorBroadcast.putExtra("com.zalvania.lgukorterbru.extra.ERROR_MESSAGE", errorMessage);

                        broadcastManager.sendBroadcast(errorBroadcast);
                    } else {
                        broadcastError();
                    }

                    // Same bookkeeping as for a cancelled download.
                    if (fileNameMatched || isDownloading(fromURI)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromURI);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles loader results. LOADED either makes the loaded file current or, with
     * MERGE_AND_DELETE, folds it into the current file; failures are reported only for the load
     * the service is waiting on.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              Intent broadcast) {
            final String action = broadcast.getAction();

            if ("com.zalvania.lgukorterbru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = broadcast.getStringExtra(
                        "com.zalvania.lgukorterbru.extra.FILENAME");

                if (fileName == null || fileName.length() <= 0) {
                    return;
                }

                boolean mergeAndDelete = broadcast.getBooleanExtra(
                        "com.zalvania.lgukorterbru.extra.MERGE_AND_DELETE", false);

                // Merge mode: the loaded file's map absorbs the current map and takes over the
                // current name in the registry, and the loaded file itself is deleted, flagged not
                // found and unregistered. Example: with current A and loaded B, the entries of B
                // plus those of A end up under A, and B is gone; currentFileName does not change.
                if (mergeAndDelete) {
                    boolean merged = false;

                    if (fileName.length() > 0 &&
                            !fileName.equals(currentFileName)) {
                        AudioCacheMap nextCache = getCacheMap(fileName);

                        if (nextCache != null) {
                            nextCache.deleteListener = cacheMapListener;
                            nextCache.statusListener = statusListener;

                            // A map is never merged into itself.
                            if (nextCache != cacheMap) {
                                if (cacheMap != null) {
                                    nextCache.merge(cacheMap);
                                }
                            }

                            cacheMap = nextCache;
                            // Re-registered under the current name, so later getCacheMap lookups
                            // of currentFileName find the merged map.
                            registerCacheMap(currentFileName, cacheMap);

                            // The loaded file lives in the app's private files folder; the result
                            // of its deletion is not used.
                            File file = getFileStreamPath(fileName);

                            String path = file.getAbsolutePath();

                            if (file.exists()) {
                                FileDeleteTask.DeleteCallback cb =
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleted(final boolean success) {
                                            }
                                        };

                                new FileDeleteTask(cb).execute(path);
                            }

                            // From now on, isNotFound returns true for the loaded file.
                            markNotFound(AudioCacheService.this, fileName);

                            if (cacheMaps != null) {
                                cacheMaps.remove(fileName);
                            }

                            merged = true;
                        }
                    }

                    // A merge stamps a change, so the current file counts as dirty and will be
                    // saved; a LOADED for the current name, or one with no registered map, does
                    // nothing.
                    if (merged) {
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                    }
                } else {
                    // Only a load for the current file is applied, through selectFile with
                    // overwrite true; a LOADED for another name is ignored and leaves
                    // loaderFileName as it is.
                    if (fileName.equals(currentFileName)) {
                        selectFile(fileName, true);

                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        // Stamping a change makes the freshly loaded map count as dirty until the
                        // next successful save.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        loaderFileName = "";
                    }
                }
            } else if ("com.zalvania.lgukorterbru.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String fileName = broadcast.getStringExtra(
                        "com.zalvania.lgukorterbru.extra.FILENAME");

                // Cancellations and errors matter only for the load the service is waiting on; a
                // matching one clears loaderFileName so the same name can be loaded again.
                if (fileName != null && fileName.equals(loaderFileName)) {
                    broadcastCancelled(fileName);

                    loaderFileName = "";
                }
            } else if ("com.zalvania.lgukorterbru.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String fileName = broadcast.getStringExtra(
                        "com.zalvania.lgukorterbru.extra.FILENAME");

                boolean mergeAndDelete = broadcast.getBooleanExtra(
                        "com.zalvania.lgukorterbru.extra.MERGE_AND_DELETE", false);

                // In merge mode, a missing file is only recorded as not found and nothing is
                // broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loaderFileName)) {
                        broadcastError();

                        loaderFileName = "";
                    }
                }
            } else if ("com.zalvania.lgukorterbru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = broadcast.getStringExtra(
                        "com.zalvania.lgukorterbru.extra.FILENAME");

                boolean mergeAndDelete = broadcast.getBooleanExtra(
                        "com.zalvania.lgukorterbru.extra.MERGE_AND_DELETE", false);

                // Errors during a merge-mode load are dropped.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loaderFileName)) {
                        broadcastError();

                        loaderFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the save named in savingFileName and ignores all others. Each
     * matching result clears savingFileName and loads any pending file; only SAVED moves
     * lastSaveTime, so after a cancel or an error the map stays dirty and the next saveCurrent
     * tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              Intent broadcast) {
            final String action = broadcast.getAction();

            if ("com.zalvania.lgukorterbru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = broadcast.getStringExtra(
                        "com.zalvania.lgukorterbru.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only changes stamped up to the start of this save count as saved. A change
                    // made while the saver was running may be missing from the file, so a save
                    // started at 100, a change at 120 and SAVED at 150 leave isDirty() true.
                    lastSaveTime = saveStartTime;

                    Intent broadcastSaved = new Intent();

                    broadcastSaved.setAction("com.zalvania.lgukorterbru.AudioCache.broadcast.SAVED");
                    broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastSaved.putExtra("com.zalvania.lgukorterbru.extra.FILENAME",
                            fileName);

                    broadcastManager.sendBroadcast(broadcastSaved);

                    // Cleared before the pending file is loaded, so the next save is not blocked.
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.zalvania.lgukorterbru.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String fileName = broadcast.getStringExtra(
                        "com.zalvania.lgukorterbru.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.zalvania.lgukorterbru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = broadcast.getStringExtra(
                        "com.zalvania.lgukorterbru.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater. Only keys still tracked here lower activeDownloads,
     * so a download the downloader receiver already counted down is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent broadcast) {
            final String action = broadcast.getAction();

            if ("com.zalvania.lgukorterbru.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {
                String key = broadcast.getStringExtra(
                        "com.zalvania.lgukorterbru.extra.KEY");

                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = broadcast.getStringExtra(
                        "com.zalvania.lgukorterbru.extra.PATH");

                // Autoplay for a download that finished while its file was not current is sent
                // from here.
                boolean autoPlay = broadcast.getBooleanExtra(
                        "com.zalvania.lgukorterbru.extra.AUTOPLAY", false);

                if (autoPlay) {
                    PendingIntent playIntent = broadcast.getParcelableExtra(
                            "com.zalvania.lgukorterbru.extra.AUTOPLAY_INTENT");

                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // Example: a download started for file A finishes after the switch to B, and B's
                // map lacks the URI, so the downloader receiver left it tracked; this SAVED
                // untracks it and lowers the counter. If B's map had the URI, it was already
                // untracked, and only the broadcast goes out.
                if (isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);

                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrent();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.zalvania.lgukorterbru.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {
                String key = broadcast.getStringExtra(
                        "com.zalvania.lgukorterbru.extra.KEY");

                // Cancel and error results send no broadcast of their own; they only release a
                // tracked download.
                if (key != null && key.length() > 0 &&
                        isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);

                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.zalvania.lgukorterbru.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action)) {
                String key = broadcast.getStringExtra(
                        "com.zalvania.lgukorterbru.extra.KEY");

                if (key != null && key.length() > 0 &&
                        isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);

                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
