/*
 * Takes requests one at a time on the IntentService worker thread and reports each one through
 * local broadcasts that copy the request's extras. Cancelling happens out of band: onStartCommand
 * records a CANCEL in cancelTimes on the main thread, and the worker checks that map before it
 * connects and between buffer reads. A request counts as cancelled when its URI's recorded cancel
 * time is at or after the request's own TIMESTAMP. A later request for the same URI therefore
 * survives an earlier cancel.
 */
package com.zalvania.lgukorterbru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, broadcasting DOWNLOADING, PROGRESS and
 * then DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * Action of a cancel request, which needs FROM_URI and may carry TIMESTAMP.
     */
    private static final String CANCEL = "com.zalvania.lgukorterbru.FileDownloader.action.CANCEL";

    /** Per URI, the TIMESTAMP of its last CANCEL: downloads requested until then are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // CANCEL is handled here on the main thread, since the worker may be busy with the very
        // download it stops; onHandleIntent ignores it afterwards.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // put replaces any earlier entry, so the cancel received last decides. A CANCEL
            // without TIMESTAMP stops every request for that URI stamped up to now.
            cancelTimes.put(intent.getStringExtra("com.zalvania.lgukorterbru.extra.FROM_URI"),
                    intent.getLongExtra("com.zalvania.lgukorterbru.extra.TIMESTAMP",
                            System.currentTimeMillis()));
        }

        // The CANCEL is still queued for the worker, and onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (CANCEL.equals(intent.getAction())) {
            return;
        }

        // The file is resolved here so that an IOException from any step below can remove a
        // partial file.
        File file = new File(intent.getStringExtra("com.zalvania.lgukorterbru.extra.TO_PATH"));
        Intent reply;

        try {
            reply = download(intent, file);
        } catch (IOException e) {
            // A partial file is removed because a later request without OVERWRITE would otherwise
            // report it as DOWNLOADED.
            file.delete();
            reply = reply("ERROR", intent);
        }

        // Each request gets exactly one final broadcast, sent after any DOWNLOADING and PROGRESS
        // ones.
        broadcastManager.sendBroadcast(reply);
    }

    private boolean isCancelled(final String uri,
                                final long timestamp) {
        Long cancelTime = cancelTimes.get(uri);

        // Example: a cancel stored at 1000 stops requests stamped 1000 or earlier, while a request
        // stamped 1001 goes ahead.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent reply(final String result,
                         final Intent request) {
        // The action ends in the result name, and the copied extras let a receiver tell which
        // request a reply answers.
        Intent broadcast = new Intent("com.zalvania.lgukorterbru.FileDownloader.broadcast." + result);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);

        return broadcast;
    }

    /** Returns the final broadcast; a partial file is deleted before CANCELLED or a thrown error. */
    private Intent download(final Intent intent,
                            final File file) throws IOException {
        String fromUri = intent.getStringExtra("com.zalvania.lgukorterbru.extra.FROM_URI");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its URI stops it.
        long timestamp = intent.getLongExtra("com.zalvania.lgukorterbru.extra.TIMESTAMP", 0);

        // Without OVERWRITE, an existing file is reported at once, with no network access and no
        // DOWNLOADING broadcast.
        if (!intent.getBooleanExtra("com.zalvania.lgukorterbru.extra.OVERWRITE", false) &&
                file.exists()) {
            return reply("DOWNLOADED", intent);
        }

        // This check comes before connecting, so a request cancelled while it waited in the queue
        // costs no network request.
        if (isCancelled(fromUri, timestamp)) {
            return reply("CANCELLED", intent);
        }

        broadcastManager.sendBroadcast(reply("DOWNLOADING", intent));

        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();

        try {
            String accept = intent.getStringExtra("com.zalvania.lgukorterbru.extra.ACCEPT_HEADER");

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // A timeout on connect or on any single read throws an IOException, and the request
            // ends as ERROR.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            // Any status other than 200 ends as ERROR before the file is opened, so an existing
            // file stays untouched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return reply("ERROR", intent);
            }

            String type = connection.getContentType();
            // Parameters are stripped and the case folded: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", which is then matched exactly against the list.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.zalvania.lgukorterbru.extra.UNACCEPTABLE_MIME_TYPES");

            if (unacceptable != null && unacceptable.contains(mimeType)) {
                return reply("ERROR", intent).putExtra("com.zalvania.lgukorterbru.extra.ERROR_MESSAGE",
                        getString(R.string.download_unacceptable_type, mimeType));
            }

            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
            long lastProgress = 0;

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int n;

                // Cancelling is checked before every read, so it takes effect within one
                // 16384-byte buffer or one read timeout.
                while (!isCancelled(fromUri, timestamp) && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;

                    long now = System.currentTimeMillis();

                    // At most two PROGRESS broadcasts a second.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;

                        broadcastManager.sendBroadcast(reply("PROGRESS", intent)
                                .putExtra("com.zalvania.lgukorterbru.extra.PROGRESS_BYTES", done)
                                .putExtra("com.zalvania.lgukorterbru.extra.TOTAL_BYTES", total));
                    }
                }
            }

            // A cancel that ended the loop leaves a partial file behind, so the file is deleted
            // before CANCELLED is reported.
            if (isCancelled(fromUri, timestamp)) {
                file.delete();

                return reply("CANCELLED", intent);
            }

            return reply("DOWNLOADED", intent);
        } finally {
            // The connection is disconnected on every return, including the early ERROR replies.
            connection.disconnect();
        }
    }
}
