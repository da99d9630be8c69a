/*
 * Queues each start intent that carries FROM_URI as a Download on a single worker thread, so
 * downloads run one after another in the order they arrived. The downloads map, keyed by FROM_URI,
 * is shared: the main thread adds and cancels entries, and the worker removes each one when it
 * ends. The volatile cancelled flag carries a cancel from the main thread to the worker. Unless a
 * cancel comes first, a Download broadcasts DOWNLOADING and then PROGRESS reports, and it always
 * ends with one of DOWNLOADED, CANCELLED or ERROR. When the map is empty, the service stops itself
 * on the main thread.
 */
package com.miletia.pianosound;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A started service that downloads files over HTTP, one at a time on a worker thread, each from
 * FROM_URI to TO_PATH, and reports each step with local broadcasts that carry the request's
 * extras. Its CANCEL action stops the download of FROM_URI, running or waiting, and deletes its
 * partial file.
 */
public class FileDownloader extends Service {
    /**
     * Only this action cancels; a start intent with any other action, or none, that carries
     * FROM_URI starts a download.
     */
    private static final String ACTION_CANCEL = "com.miletia.pianosound.FileDownloader.action.CANCEL";

    /**
     * report adds CATEGORY_DEFAULT and every extra of the request to each of these, so a receiver
     * can tell from FROM_URI which download an event belongs to.
     */
    private static final String BROADCAST_DOWNLOADING = "com.miletia.pianosound.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.miletia.pianosound.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.miletia.pianosound.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.miletia.pianosound.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.miletia.pianosound.FileDownloader.broadcast.ERROR";

    /**
     * Request extras. FROM_URI keys the download and TO_PATH names the target file; ACCEPT_HEADER
     * and UNACCEPTABLE_MIME_TYPES are optional.
     */
    private static final String EXTRA_FROM_URI = "com.miletia.pianosound.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.miletia.pianosound.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.miletia.pianosound.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.miletia.pianosound.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Extras the service adds itself: the byte counts go on PROGRESS and the message goes on
     * ERROR.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.miletia.pianosound.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.miletia.pianosound.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.miletia.pianosound.extra.ERROR_MESSAGE";

    // Milliseconds between two PROGRESS reports of one download.
    private static final long PROGRESS_INTERVAL = 250;
    // Milliseconds a read may wait for data: a stalled download ends in ERROR, so a CANCEL behind
    // it is not held up for ever.
    private static final int READ_TIMEOUT = 30000;

    /**
     * A single thread, so a new request waits until every earlier Download has finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // The downloads running or waiting, by FROM_URI.
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * Used to run the empty check on the same thread as onStartCommand, so a request that arrives
     * before the check keeps the service running.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both actions need FROM_URI; a start intent without it is ignored.
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without FROM_URI, or for a uri that is neither running nor waiting, does
            // nothing.
            Download download = fromUri != null ? downloads.get(fromUri) : null;
            // The worker sees it after its current read, which the read timeout bounds.
            if (download != null)
                download.cancelled = true;
        }
        else if (fromUri != null) {
            Download download = new Download(intent);
            // A repeated request for the same uri replaces the map entry, so a later CANCEL
            // reaches only the newest Download, although both still run.
            downloads.put(fromUri, download);
            executor.execute(download);
        }

        // The service is not recreated with a null intent after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started-only service: it returns null to every bind request.
        return null;
    }

    @Override
    public void onDestroy() {
        // Lets the Downloads already queued run, but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * One request, run on the worker thread. cancelled is written on the main thread and read
     * between reads, which is why it is volatile.
     */
    private final class Download implements Runnable {
        private final Intent request;
        private final String fromUri;
        private volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra(EXTRA_FROM_URI);
        }

        @Override
        public void run() {
            // TO_PATH is required: without it, new File throws before anything is reported.
            File file = new File(request.getStringExtra(EXTRA_TO_PATH));
            String error = null;

            // A cancel that came while this Download waited in the queue skips the request and
            // goes straight to CANCELLED.
            if (!cancelled) {
                report(new Intent(BROADCAST_DOWNLOADING));
                try {
                    // fetch returns a refusal reason or throws on network and file errors; either
                    // way the result becomes ERROR.
                    error = fetch(file);
                } catch (IOException e) {
                    error = e.toString();
                }
            }

            // The cancel is checked first, so a cancel during the copy wins over an error, and the
            // partial file is deleted.
            if (cancelled) {
                file.delete();
                report(new Intent(BROADCAST_CANCELLED));
            }
            else if (error != null) {
                // The target is deleted on ERROR as well, whether it was partly written or never
                // created.
                file.delete();
                report(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, error));
            }
            else {
                report(new Intent(BROADCAST_DOWNLOADED));
            }

            // The two-argument remove drops the entry only while it still maps to this Download,
            // so a newer request for the same uri stays in the map and can still be cancelled.
            downloads.remove(fromUri, this);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (downloads.isEmpty())
                        stopSelf();
                }
            });
        }

        /**
         * Fetches fromUri into file; returns why the response was refused, or null.
         */
        private String fetch(File file) throws IOException {
            // disconnect in finally releases the connection whether copy returns, refuses or
            // throws.
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                return copy(connection, file);
            } finally {
                connection.disconnect();
            }
        }

        private String copy(HttpURLConnection connection, File file) throws IOException {
            // Only reads are bounded; connecting keeps whatever timeout the connection has by
            // default.
            connection.setReadTimeout(READ_TIMEOUT);
            String acceptHeader = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            // getResponseCode sends the request. Any code but 200 is a refusal: 404 with the
            // message Not Found gives "HTTP 404 Not Found".
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                return "HTTP " + responseCode + " " + connection.getResponseMessage();

            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops parameters and compares without case: "Text/HTML; charset=UTF-8" compares
                // as "Text/HTML" and matches "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType))
                        return "Unacceptable content type " + mimeType;
                }
            }

            // A length the server did not give (-1) becomes 0, so receivers see a total of 0 when
            // the size is unknown.
            long totalBytes = Math.max(connection.getContentLengthLong(), 0);
            long progressBytes = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // cancelled is tested before each read, so a cancel ends the loop after at most
                // one more buffer, and try-with-resources closes both streams.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always reports; after that there
                    // is at most one report per PROGRESS_INTERVAL.
                    if (now - lastReport >= PROGRESS_INTERVAL) {
                        reportProgress(progressBytes, totalBytes);
                        lastReport = now;
                    }
                }
            }
            // A final report gives the exact count, such as 1,000,000 of 1,000,000 bytes, even
            // when the last throttled report was behind.
            if (!cancelled)
                reportProgress(progressBytes, totalBytes);
            // A cancelled copy also returns null, because run checks cancelled itself.
            return null;
        }

        private void reportProgress(long progressBytes, long totalBytes) {
            report(new Intent(BROADCAST_PROGRESS)
                    .putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
                    .putExtra(EXTRA_TOTAL_BYTES, totalBytes));
        }

        private void report(Intent intent) {
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies every extra of the request, including any the caller added, onto the event.
            intent.putExtras(request);
            // Local broadcasts reach only receivers registered in this process.
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }
}
