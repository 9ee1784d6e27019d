/*
 * Runs as a started service. Each start intent becomes a Download queued on a single-thread
 * executor and registered in a map under its source uri, so a CANCEL intent for that uri can find
 * it. A Download connects, checks the status and content type, streams into a ".part" file and
 * renames it into place. It sends local broadcasts at each stage, removes itself from the map and
 * stops the service once the map is empty, using the newest start id.
 */
package cloud.torviria.elgamiditahfid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts. Every broadcast carries the
 * extras of the request it answers. An intent with the CANCEL action stops the download of its
 * FROM_URI.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "cloud.torviria.elgamiditahfid.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "cloud.torviria.elgamiditahfid.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "cloud.torviria.elgamiditahfid.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "cloud.torviria.elgamiditahfid.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "cloud.torviria.elgamiditahfid.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "cloud.torviria.elgamiditahfid.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "cloud.torviria.elgamiditahfid.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "cloud.torviria.elgamiditahfid.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "cloud.torviria.elgamiditahfid.extra.ERROR_MESSAGE";
    /**
     * Progress broadcasts go out at most once per 250 ms, plus one when the last byte of a known
     * length arrives.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * One thread, so downloads run strictly one after another in the order they were started.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds queued and running downloads keyed by FROM_URI. Shared by the main thread, which adds
     * and cancels, and the executor thread, which removes finished ones.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread and read by the executor thread when a download ends, hence
     * volatile.
     */
    private volatile int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String key = intent.getStringExtra(EXTRA_FROM_URI);
        // A cancel for a queued download only sets its flag; when it reaches the executor it skips
        // the network and broadcasts CANCELLED.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            lastStartId = startId;
            Download download = key != null ? downloads.get(key) : null;
            if (download != null) {
                download.cancel();
            }
            if (downloads.isEmpty()) {
                stopSelf(startId);
            }
        } else {
            Download download = new Download(intent);
            // A second request for the same uri replaces the first in the map, so a later cancel
            // reaches only the newest one.
            downloads.put(key, download);
            lastStartId = startId;
            executor.execute(download);
        }
        // After the process is killed the service is not restarted, and downloads that were still
        // queued are not redone.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Running and queued downloads are flagged as cancelled; shutdown still lets the executor
        // run the queued ones, which then only broadcast CANCELLED.
        for (Download download : downloads.values()) {
            download.cancel();
        }
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The action is the prefix plus a stage name such as "PROGRESS". All request extras are copied
     * so receivers can tell by FROM_URI which download an event belongs to.
     */
    private static Intent event(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private final class Download implements Runnable {
        private final Intent request;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
        }

        /**
         * Stops the download, also while it waits for the server.
         */
        void cancel() {
            // The flag is set before the disconnect, so a read that fails because of the
            // disconnect is reported as CANCELLED, not ERROR.
            cancelled = true;
            // Read once into a local, because the download thread may assign the field at the same
            // time.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        @Override
        public void run() {
            String key = request.getStringExtra(EXTRA_FROM_URI);
            File target = new File(request.getStringExtra(EXTRA_TO_PATH));
            // Data goes to "<target>.part" and is renamed only when complete, so the target path
            // never holds a partial file.
            File partial = new File(target.getPath() + ".part");
            String error = null;
            try {
                if (!cancelled) {
                    broadcastManager.sendBroadcast(event("DOWNLOADING", request));
                    // The connection is stored before connect, so cancel can disconnect it while
                    // connect or a read is blocked.
                    connection = (HttpURLConnection) new URL(key).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                    if (accept != null) {
                        connection.setRequestProperty("Accept", accept);
                    }
                    // A cancel that came before the connection was open could not disconnect it.
                    connection.connect();
                }
                // Checked again because a cancel may arrive while connect is waiting.
                if (!cancelled) {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                    }
                    String contentType = connection.getContentType();
                    // Only the media type is compared: "Audio/MPEG; charset=x" becomes
                    // "audio/mpeg". A missing Content-Type gives "", which is rejected only if the
                    // list contains "".
                    String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
                    List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                    if (unacceptable != null && unacceptable.contains(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType);
                    }
                    // An unknown length (-1) becomes 0, so a total of 0 means unknown. The "last
                    // byte" report in copy then never fires, because progress is always above 0.
                    copy(connection.getInputStream(), partial, Math.max(0, connection.getContentLength()));
                }
                // The rename is skipped after a cancel, so a copy that stopped early never
                // replaces the target.
                if (!cancelled && !partial.renameTo(target)) {
                    throw new IOException("Cannot write " + target);
                }
            } catch (IOException | RuntimeException e) {
                // cancel() disconnects from another thread, which can also end a read in a
                // RuntimeException.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            } finally {
                // Runs on every path, including when connect was never reached and connection
                // stays null.
                if (connection != null) {
                    connection.disconnect();
                }
                // Two-argument remove drops the entry only if it is still this Download, not a
                // newer request for the same uri.
                downloads.remove(key, this);
            }
            // After a success the ".part" file has already been renamed, so only failed or
            // cancelled runs leave one to delete.
            if (cancelled || error != null) {
                partial.delete();
            }
            // A cancel outranks an error, because cancelling usually also ends in an exception
            // from the disconnect.
            if (cancelled) {
                broadcastManager.sendBroadcast(event("CANCELLED", request));
            } else if (error != null) {
                Intent errorEvent = event("ERROR", request);
                errorEvent.putExtra(EXTRA_ERROR_MESSAGE, error);
                broadcastManager.sendBroadcast(errorEvent);
            } else {
                broadcastManager.sendBroadcast(event("DOWNLOADED", request));
            }
            // The service stops once no download is left. The newest start id is read before the
            // check, so a start that comes after it is newer and keeps the service running.
            int newest = lastStartId;
            if (downloads.isEmpty()) {
                stopSelf(newest);
            }
        }

        /**
         * Stops early, leaving the file incomplete, once the download is cancelled.
         */
        private void copy(InputStream in, File file, long totalBytes) throws IOException {
            // Creates the cache subdirectory on first use; FileOutputStream would fail if it were
            // missing.
            file.getParentFile().mkdirs();
            long progressBytes = 0;
            long lastReport = 0;
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // The loop ends on a cancel or when read returns -1 at end of stream.
                for (int count; !cancelled && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.uptimeMillis();
                    // lastReport starts at 0, so the first chunk always reports. For example, with
                    // chunks at uptime 10000, 10100 and 10260 ms, the first and third report; a
                    // chunk that reaches a known total reports regardless.
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS || progressBytes == totalBytes) {
                        lastReport = now;
                        Intent progress = event("PROGRESS", request);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                // The output file is closed by try-with-resources; the network stream is closed
                // here, even when a write fails.
                in.close();
            }
        }
    }
}
