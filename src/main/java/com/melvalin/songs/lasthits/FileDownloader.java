/*
 * Copies an HTTP response body into a file on the IntentService worker thread, one queued request
 * at a time, and reports each stage through LocalBroadcastManager. Data is streamed into a ".part"
 * file beside the target, which is renamed to the target only after the whole body has been read.
 * Cancelling spans two threads. onStartCommand, on the main thread, records the uri in
 * cancelledUris and stops the running download when activeUri matches. The same CANCEL intent is
 * later dequeued by onHandleIntent, which removes the uri again.
 */
package com.melvalin.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each with all the request's extras.
 * The CANCEL action stops the running or a queued download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.melvalin.songs.lasthits.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.melvalin.songs.lasthits.FileDownloader.broadcast.";
    /**
     * The copy loop sends at most one PROGRESS every 250 ms; the final byte count is sent once
     * after the loop without this limit.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Set in onCreate, which runs before any intent is handled; every broadcast method depends on
     * it.
     */
    private LocalBroadcastManager broadcaster;

    // The running download; set and cleared on the worker thread, cancelled from the main thread.
    private volatile String activeUri;
    private volatile CancellableTask activeTask;

    // Uris cancelled while queued: a queued download of one ends as CANCELLED; the CANCEL
    // request itself, handled after those downloads, clears its uri again.
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Read into a local because the worker thread may null the field between the check and the
        // call.
        CancellableTask task = activeTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread so it reaches the download that is running.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FROM_URI");
            if (uri != null) {
                // Recorded even when the uri is the one running, so a second queued request for it
                // ends as CANCELLED too. Example: A runs, B is queued, then B is cancelled. B is
                // added here, A keeps going, B later finds itself in the set, and the CANCEL after
                // it clears B.
                cancelledUris.add(uri);
                CancellableTask task = activeTask;
                if (task != null && uri.equals(activeUri)) {
                    task.cancel();
                }
            }
        }
        // The super call queues CANCEL intents too; without it their uris would never leave
        // cancelledUris.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            if (fromUri != null) {
                // A request for this uri queued after the cancel downloads normally.
                cancelledUris.remove(fromUri);
            }
            return;
        }

        String toPath = intent.getStringExtra("com.melvalin.songs.lasthits.extra.TO_PATH");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            // A missing or empty uri or path ends in ERROR without any DOWNLOADING broadcast.
            broadcastError(intent, "Nothing to download");
            return;
        }

        CancellableTask task = new CancelFlag();
        activeTask = task;
        activeUri = fromUri;
        // Catches cancels recorded before activeTask was set; later ones reach the task through
        // onStartCommand.
        if (cancelledUris.contains(fromUri)) {
            task.cancel();
        }

        File target = new File(toPath);
        // The target name only ever holds a complete download.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            if (task.isCancelled()) {
                broadcast(intent, "CANCELLED");
                return;
            }
            broadcast(intent, "DOWNLOADING");

            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.melvalin.songs.lasthits.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any status other than 200, such as 404 or 206, becomes ERROR before any file is
            // created.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String mimeType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.melvalin.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES");
            if (mimeType != null && refused != null) {
                // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the refused list must
                // hold lowercase types without parameters.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable content type " + mimeType);
                    return;
                }
            }

            long total = connection.getContentLengthLong();  // -1 when the server doesn't say
            long done = 0;
            // Starting at zero makes the first chunk report progress at once.
            long lastProgressTime = 0;
            File directory = target.getParentFile();
            if (directory != null) {
                // The result is ignored; a missing directory surfaces as an IOException from
                // FileOutputStream and ends as ERROR.
                directory.mkdirs();
            }

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                int count;
                // The flag is checked before each read, so a cancel takes effect after at most one
                // 16 KB read or one read timeout.
                while (!task.isCancelled() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (task.isCancelled()) {
                // The bytes read so far are discarded; no DOWNLOADED or final PROGRESS follows.
                temp.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            broadcastProgress(intent, done, total);

            if (!temp.renameTo(target)) {
                // Handled by the catch below, which deletes the temp file and broadcasts ERROR.
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            temp.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared on every exit, so a later cancel for this uri cannot reach a finished task.
            activeTask = null;
            activeUri = null;
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = resultIntent(request, "PROGRESS");
        intent.putExtra("com.melvalin.songs.lasthits.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.melvalin.songs.lasthits.extra.TOTAL_BYTES", total);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = resultIntent(request, "ERROR");
        intent.putExtra("com.melvalin.songs.lasthits.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcast(Intent request, String result) {
        broadcaster.sendBroadcast(resultIntent(request, result));
    }

    private static Intent resultIntent(Intent request, String result) {
        // The action is the prefix plus the result, e.g. BROADCAST + "DOWNLOADED". Because the
        // request extras are copied first, receivers see FROM_URI and TO_PATH, and any result
        // extra put afterwards replaces a request extra of the same name.
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
