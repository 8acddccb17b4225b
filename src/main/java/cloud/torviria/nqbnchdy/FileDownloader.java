/*
 * Runs one worker thread per URL, keyed by URL in a map that only the main thread touches.
 * onStartCommand starts a worker or marks one cancelled. The worker streams the response into a
 * ".part" file, renames it onto the target path, and reports each stage as a local broadcast. When
 * a worker finishes it posts back to the main looper, which drops it from the map and stops the
 * service once the map is empty. Every broadcast is built by result(), so receivers can always
 * match it by FROM_URI and AUDIO_CACHE_FILENAME.
 */
package cloud.torviria.nqbnchdy;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads one URL per start request on its own worker thread, into a temp file beside the
 * target that is renamed to the target when complete. Reports DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED and ERROR as local broadcasts, each carrying FROM_URI and the AUDIO_CACHE_FILENAME it
 * was started with. ACTION_CANCEL with FROM_URI stops the worker for that URL. The service stops
 * itself when no worker is left.
 */
public class FileDownloader extends Service {

    /**
     * A start intent with this action and FROM_URI cancels a download; a start intent with no
     * action at all begins one.
     */
    public static final String ACTION_CANCEL = "cloud.torviria.nqbnchdy.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "cloud.torviria.nqbnchdy.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "cloud.torviria.nqbnchdy.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "cloud.torviria.nqbnchdy.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "cloud.torviria.nqbnchdy.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "cloud.torviria.nqbnchdy.FileDownloader.broadcast.ERROR";

    // PROGRESS goes out each time this many bytes, or 1% of a known total if more, have arrived
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    // running workers by URL; main thread only
    private final Map<String, Worker> workers = new HashMap<>();
    /**
     * Main-looper handler, so worker completion runs on the same thread as onStartCommand and the
     * map needs no locking.
     */
    private Handler handler;
    /**
     * Most recent start id; passing it to stopSelf(int) lets the service stop only when no newer
     * start request is pending.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            // FROM_URI is the key for both cancel and start, so each URL has at most one download
            // at a time.
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                Worker worker = workers.get(fromUri);
                if (worker != null) {
                    // Only sets a flag; the worker sees it before its next read and then sends
                    // CANCELLED itself.
                    worker.cancelled = true;
                } else {
                    // nothing running for it (e.g. an entry left QUEUED): report it cancelled at once
                    send(result(BROADCAST_CANCELLED, fromUri,
                        intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME)));
                }
            } else if (intent.getAction() == null && fromUri != null && fromUri.length() > 0
                && !workers.containsKey(fromUri)) {
                Worker worker = new Worker(intent);
                workers.put(fromUri, worker);
                worker.start();
            }
        }
        // Covers null intents, ignored starts and cancels of nothing, so the service does not
        // linger with no work.
        if (workers.isEmpty()) {
            stopSelf(lastStartId);
        }
        // The service is not restarted after being killed, so an interrupted download is never
        // resumed automatically.
        return START_NOT_STICKY;
    }

    private void onWorkerDone(Worker worker) {
        // The entry is removed only if it still points at this worker, so another worker stored
        // under the same URL is not dropped.
        if (workers.get(worker.fromUri) == worker) {
            workers.remove(worker.fromUri);
        }
        if (workers.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    /**
     * CATEGORY_DEFAULT is added so receivers whose filter lists that category also match.
     */
    private static Intent result(String action, String fromUri, String cacheFile) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cacheFile);
        return intent;
    }

    private void send(Intent intent) {
        // Sends only within this process; nothing leaves the app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The media type of a Content-Type value, without parameters.
     */
    private static String mediaType(String contentType) {
        if (contentType == null) {
            return null;
        }
        // For example, "audio/mpeg; charset=x" gives "audio/mpeg", and a value with no ';' is only
        // trimmed.
        int semicolon = contentType.indexOf(';');
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
    }

    /**
     * Holds a copy of the start intent's extras, so the download does not depend on the Intent
     * after construction.
     */
    private final class Worker extends Thread {
        final String fromUri;
        final String toPath;
        final String acceptHeader;
        final String cacheFile;
        final boolean autoplay;
        final boolean overwrite;
        final Parcelable autoplayIntent;
        final ArrayList<String> unacceptableTypes;
        /**
         * Written on the main thread and read on the worker, hence volatile.
         */
        volatile boolean cancelled;

        /**
         * Runs on the main thread; missing boolean extras read as false and a missing list as
         * null.
         */
        Worker(Intent intent) {
            super("FileDownloader");
            fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
            acceptHeader = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            cacheFile = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            unacceptableTypes = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
        }

        @Override
        public void run() {
            try {
                download();
            } finally {
                // The finally posts even if download() throws, so a worker is always removed from
                // the map.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onWorkerDone(Worker.this);
                    }
                });
            }
        }

        private void download() {
            File target = new File(toPath);
            // An existing target is reported as DOWNLOADED at once, with no DOWNLOADING or
            // PROGRESS broadcast.
            if (!overwrite && target.exists()) {
                // already there and not to be replaced
                sendDownloaded();
                return;
            }
            Intent downloading = result(BROADCAST_DOWNLOADING, fromUri, cacheFile);
            downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
            send(downloading);

            // Writing to a sibling file means the target path only appears once the whole body has
            // arrived.
            File temp = new File(toPath + ".part");
            URLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                // plain openConnection, so the JVM / system proxy settings apply
                connection = new URL(fromUri).openConnection();
                if (acceptHeader != null) {
                    connection.setRequestProperty("Accept", acceptHeader);
                }
                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection http = (HttpURLConnection) connection;
                    // getResponseCode sends the request; a non-2xx reply becomes an ERROR such as
                    // "HTTP 404 Not Found" before any file is created.
                    int code = http.getResponseCode();
                    if (code < 200 || code >= 300) {
                        String message = http.getResponseMessage();
                        sendError("HTTP " + code + (message != null ? " " + message : ""));
                        return;
                    }
                }
                // Parameters are stripped and the comparison ignores case, so "Audio/MPEG; x=y"
                // matches an entry "audio/mpeg".
                String type = mediaType(connection.getContentType());
                if (type != null && unacceptableTypes != null) {
                    for (String unacceptable : unacceptableTypes) {
                        if (type.equalsIgnoreCase(unacceptable)) {
                            sendError("Unacceptable content type " + type);
                            return;
                        }
                    }
                }
                // An unknown length (-1) becomes 0, and PROGRESS then reports a total of 0.
                long total = Math.max(connection.getContentLength(), 0);
                // Worked values: a 10,485,760-byte body gives step = max(65536, 104857) = 104857;
                // an unknown length gives 65536.
                long step = Math.max(PROGRESS_STEP_BYTES, total / 100);

                File parent = target.getParentFile();
                if (parent != null) {
                    // The mkdirs result is not checked; if the directory is missing, the
                    // FileOutputStream fails with an IOException and the catch reports it.
                    parent.mkdirs();
                }
                in = connection.getInputStream();
                out = new FileOutputStream(temp);
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                int count;
                // The flag is tested before each read, so a cancel takes effect after at most one
                // more buffer, unless a read is blocked waiting for data.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Measured from the last report, not from fixed marks, so a 102,400-byte
                    // download with step 65536 reports once at 65536 bytes inside the loop.
                    if (done - reported >= step) {
                        reported = done;
                        sendProgress(done, total);
                    }
                }
                // Closed before the rename so every byte is on disk; nulling it stops the finally
                // from closing it twice.
                out.close();
                out = null;
                if (cancelled) {
                    temp.delete();
                    send(result(BROADCAST_CANCELLED, fromUri, cacheFile));
                    return;
                }
                // A final PROGRESS always carries the full byte count, even when the last step was
                // never reached.
                sendProgress(done, total);
                // If the rename fails, the partial file is removed and no DOWNLOADED is sent.
                if (!temp.renameTo(target)) {
                    temp.delete();
                    sendError("Unable to rename " + temp.getName() + " to " + target.getName());
                    return;
                }
                sendDownloaded();
            } catch (IOException e) {
                // The stream is closed before the delete so the temp file is not still open.
                closeQuietly(out);
                out = null;
                temp.delete();
                // A read that fails because of a cancel is reported as CANCELLED, not ERROR.
                if (cancelled) {
                    send(result(BROADCAST_CANCELLED, fromUri, cacheFile));
                } else {
                    sendError(e.getMessage() != null ? e.getMessage() : e.toString());
                }
            } finally {
                // Runs on every path, including the early returns after HTTP and content-type
                // errors.
                closeQuietly(out);
                closeQuietly(in);
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }

        private void sendProgress(long done, long total) {
            Intent progress = result(BROADCAST_PROGRESS, fromUri, cacheFile);
            progress.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
            progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
            progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
            send(progress);
        }

        private void sendDownloaded() {
            Intent downloaded = result(BROADCAST_DOWNLOADED, fromUri, cacheFile);
            downloaded.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
            downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
            if (autoplayIntent != null) {
                downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            send(downloaded);
        }

        private void sendError(String message) {
            Intent error = result(BROADCAST_ERROR, fromUri, cacheFile);
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
            send(error);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }
}
