/*
 * Keeps an in-memory audio cache map keyed by source URI, starts file downloads for its entries
 * and reports their progress and results to the rest of the app through local broadcasts. Cache
 * maps are named by filename and kept in a static registry. Saving, loading, merging and updating
 * stored cache files run in separate services, whose results return as local broadcasts to four
 * inner receivers that update the shared state. That state is the current, saving, loading and
 * pending filenames, the active download counter, the pending key set and the change and save
 * timestamps. Each started download raises a foreground notification and adds one to the counter.
 * Each terminal download result takes one away, and at zero the service saves if anything changed
 * and leaves the foreground.
 */
package cloud.torviria.elgamiditahfid;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as a CacheStatusListener, so callers can read index and status for a key without
 * reaching the map, which changes whenever another cache file is selected.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Actions handled by onStartCommand; an intent with any other action does nothing and the
     * service still returns START_NOT_STICKY.
     */
    private static final String ACTION_START = "cloud.torviria.elgamiditahfid.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "cloud.torviria.elgamiditahfid.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "cloud.torviria.elgamiditahfid.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "cloud.torviria.elgamiditahfid.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "cloud.torviria.elgamiditahfid.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "cloud.torviria.elgamiditahfid.AudioCache.action.DELETE";
    /**
     * EXTRA_FROM_URI carries the cache key, which is the source URI, and EXTRA_TO_PATH the local
     * file path, both in requests to the downloader and in the broadcasts this service sends back
     * out.
     */
    private static final String EXTRA_FILENAME = "cloud.torviria.elgamiditahfid.extra.FILENAME";
    private static final String EXTRA_FILE = "cloud.torviria.elgamiditahfid.extra.FILE";
    private static final String EXTRA_OVERWRITE = "cloud.torviria.elgamiditahfid.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY_INTENT = "cloud.torviria.elgamiditahfid.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUTOPLAY = "cloud.torviria.elgamiditahfid.extra.AUTOPLAY";
    private static final String EXTRA_STATUS = "cloud.torviria.elgamiditahfid.extra.STATUS";
    private static final String EXTRA_FROM_URI = "cloud.torviria.elgamiditahfid.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "cloud.torviria.elgamiditahfid.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "cloud.torviria.elgamiditahfid.extra.ERROR_MESSAGE";
    private static final String EXTRA_ONLY_IF_CHANGED = "cloud.torviria.elgamiditahfid.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = "cloud.torviria.elgamiditahfid.extra.MERGE_AND_DELETE";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; every one
     * carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_SAVED = "cloud.torviria.elgamiditahfid.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "cloud.torviria.elgamiditahfid.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "cloud.torviria.elgamiditahfid.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_LOADED = "cloud.torviria.elgamiditahfid.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_STATUS_CHANGE = "cloud.torviria.elgamiditahfid.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_DOWNLOADING = "cloud.torviria.elgamiditahfid.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "cloud.torviria.elgamiditahfid.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DELETED = "cloud.torviria.elgamiditahfid.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "cloud.torviria.elgamiditahfid.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * A cache file known to be missing is recorded under the prefix plus its name, so a file
     * called list1 gets the key notfound_list1; mergeCache skips any name flagged this way.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREFS_KEY_NOT_FOUND = "notfound_";

    /**
     * A single id is used for the start notification and for every progress update, so each new
     * one replaces the last instead of stacking up.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = R.id.audio_download_notification;

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Process-wide registry from cache filename to map, shared by every instance of the service;
     * it stays null until the first putCache creates it as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * The file that the current map belongs to; it stays empty until the first cache is selected,
     * and while it is empty saveIfChanged has nothing to write to.
     */
    private String currentFilename = "";
    /**
     * File whose save is running; startSave refuses a second save of the same name while it is
     * set, and each saver result for this name resets it to empty.
     */
    private String savingFilename;
    /**
     * File whose plain load is running; loadCache will not start the same file twice while it is
     * set, and merge loads do not touch it.
     */
    private String loadingFilename;
    /**
     * A cache to load once the running save reports back; the saver receiver loads it and then
     * empties it.
     */
    private String pendingFilename = "";
    /**
     * Number of foreground notifications raised by startDownload, less the terminal results
     * received; it is clamped at zero, and reaching zero triggers a save check and stopForeground.
     */
    private int activeDownloads;

    /**
     * A change is due for saving while lastChangeTime is later than lastSaveTime; saveStartTime is
     * taken when a save begins and copied into lastSaveTime only when that save succeeds.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Keys whose downloads were started here or reported as downloading; the set is null rather
     * than empty, so every use checks for null first.
     */
    private Set<String> pendingDownloads;

    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Handles FileDownloader broadcasts. An event is applied to the current map when it names the
     * current cache file or when the current map already holds the key, so downloads begun before
     * a cache switch still update entries they share with the new cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // startDownload and cancelDownload put the then-current cache filename here, so a
            // result can be told apart from one meant for a cache that has since been switched
            // away.
            String filename = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (filename != null && filename.equals(currentFilename));

            if ("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    // Both starting downloads here and downloads started by other code are marked
                    // DOWNLOADING and recorded as pending, so the later DOWNLOADED, CANCELLED or
                    // ERROR for the key finds it in the set.
                    if (isCurrentCache || cache.hasItem(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }
            }

            if ("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cache.hasItem(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is written before the status, so by the time the
                        // item reads DOWNLOADED it is already marked as having a file.
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        // Fires the caller's PendingIntent once the file exists; a PendingIntent
                        // that was cancelled in the meantime is ignored and the rest of the
                        // handling goes on.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Decrement pending downloads and stop foreground if all downloads are completed
                        boolean wasPending = isCurrentCache || isPendingDownload(key);
                        // wasPending was read just above, before this removal; after removal
                        // isPendingDownload would return false. The set goes back to null when
                        // emptied, and addPendingDownload creates it again on need.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Only downloads counted as pending lower the counter. For example, with
                        // two downloads started the counter is 2: the first result brings it to 1
                        // and nothing more happens, the second brings it to 0, a due save starts
                        // and the notification is removed.
                        if (wasPending) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A result for a cache that is no longer current is also written into that
                    // cache's stored file by starting AudioCacheUpdater. This runs even when the
                    // current map held the key and was updated above; the updater's outcome comes
                    // back through AudioCacheUpdaterReceiver.
                    if (!isCurrentCache) {
                        // Update the stored cache file with the download result
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("cloud.torviria.elgamiditahfid.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras are copied first, autoplay ones
                                // included, and the three checked values are then written over
                                // them.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("cloud.torviria.elgamiditahfid.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("cloud.torviria.elgamiditahfid.extra.KEY", key);
                            updaterIntent.putExtra("cloud.torviria.elgamiditahfid.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Progress changes only the notification; no cache status, counter or pending set is
            // touched.
            if ("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cache.hasItem(key)) {
                        long progressBytes = intent.getLongExtra("cloud.torviria.elgamiditahfid.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("cloud.torviria.elgamiditahfid.extra.TOTAL_BYTES", 0);
                        String filenameText = "";

                        // Find the filename for the notification text
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (path != null) {
                            // For /music/a/track.mp3 the text becomes track.mp3; a path with only
                            // backslashes falls back to the last backslash, and a path with
                            // neither separator is shown whole.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) pos = path.lastIndexOf('\\');
                            if (pos >= 0) {
                                filenameText = path.substring(pos + 1);
                            } else {
                                filenameText = path;
                            }
                        }

                        // The builder is shared, so the text and progress set here stay on it; the
                        // notification that the next startDownload builds keeps this progress and
                        // only resets the text to empty.
                        Notification notification = getNotificationBuilder()
                            .setContentText(filenameText)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                        // Posting under the foreground id replaces the notification that
                        // startForeground put up, instead of adding a second one.
                        notificationManager.notify(FOREGROUND_NOTIFICATION_ID, notification);
                    }
                }
            }

            if ("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cache.hasItem(key)) {
                        // A cancel leaves the downloaded flag and stored path as they were and
                        // sends no broadcast of its own beyond the status change.
                        cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                        // Decrement pending downloads and stop foreground if all downloads are completed
                        boolean wasPending = isCurrentCache || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (wasPending) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cache.hasItem(key)) {
                        // The status is set before the error broadcast, so receivers of the error
                        // already see ERROR for the key.
                        cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // An empty message falls back to the generic error. The text goes in
                        // EXTRA_ERROR_MESSAGE and the key in EXTRA_FROM_URI, as for every error
                        // about one file.
                        if (error == null || error.length() == 0) {
                            broadcastError();
                        } else {
                            broadcastErrorMessage(key, error);
                        }

                        // Decrement pending downloads and stop foreground if all downloads are completed
                        boolean wasPending = isCurrentCache || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (wasPending) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onCreate creates
     * and registers it, onDestroy unregisters it and clears the field.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles AudioCacheSaver results. Only results for savingFilename count; results for any
     * other file are ignored. Each counted outcome empties savingFilename, so the same file can be
     * saved again, and then loads any cache left waiting in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.elgamiditahfid.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Notify that the cache was saved
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime moves only on success, to when the save started, so a
                    // change made while the file was written is still pending. After a cancel or
                    // error, hasPendingChange stays true and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";

                    // If there is a cache waiting to load, load it now
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // loadCache empties pendingFilename itself when it starts the load; the
                        // next line matters when the file is already loading, since loadCache then
                        // returns without clearing it.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("cloud.torviria.elgamiditahfid.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Notify that the cache was cancelled
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime where it was, so the change stays due.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // If there is a cache waiting to load, load it now
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("cloud.torviria.elgamiditahfid.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Notify that there was an error
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // The generic error carries no filename, so listeners cannot tell a failed
                    // save from other errors through this broadcast.
                    broadcastError();
                    savingFilename = "";

                    // If there is a cache waiting to load, load it now
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles AudioCacheLoader results in two modes chosen by EXTRA_MERGE_AND_DELETE: merge
     * results come from mergeCache and fold another file into the current cache, plain results
     * come from loadCache and install the loaded file as the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.elgamiditahfid.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Notify that the cache was loaded
                boolean delete = false;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saved = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (saved) {
                    // The loaded map is found only through getCache, so the merge goes ahead only
                    // if a map is registered under this filename; a result for the current file
                    // itself is not merged.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap cache = getCache(filename);
                        if (cache != null) {
                            // Hook up listeners and merge into the current cache
                            if (cache != null) {
                                // The loaded map takes over as the current one: listeners move to
                                // it, the current map's entries are merged into it, and it is
                                // registered under currentFilename, so the current name now refers
                                // to the combined map.
                                cache.evictionListener = evictionListener;
                                cache.statusListener = statusListener;
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                putCache(currentFilename, AudioCacheService.this.cache);
                            }

                            // Remove file from file system
                            File loadedFile = getFileStreamPath(filename);
                            // The merged file is deleted in the background; the callback ignores
                            // whether deletion succeeded, since the name is flagged as missing
                            // right after either way.
                            String loadedFilePath = loadedFile.getAbsolutePath();
                            if (loadedFile.exists()) {
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                    }
                                });
                                fileDeleteTask.execute(loadedFilePath);
                            }

                            // Mark that the file does not exist
                            markNotFound(AudioCacheService.this, filename);

                            // Forget the merged cache
                            if (caches != null) {
                                // Dropping the merged name leaves currentFilename as the only
                                // registry entry for the combined map.
                                caches.remove(filename);
                            }

                            // Merge was successful
                            delete = true;
                        }
                    }
                    // delete stays false when the file was empty, current or not registered, and
                    // then nothing is broadcast and no change is recorded.
                    if (delete) {
                        // Stamping a change makes hasPendingChange true, so the next saveIfChanged
                        // writes the combined cache under the current filename.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A plain load result is applied only if its file is still the current one; a
                    // result for a file switched away from is dropped here.
                    if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
                        // Hook up listeners
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }

            // Matched against loadingFilename, which only plain loads set, so a cancelled merge
            // load is not reported unless its name happens to be the one loading.
            if ("cloud.torviria.elgamiditahfid.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Notify that the cache was cancelled
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // For a merge the missing file is only flagged, so mergeCache will not try it again;
            // for a plain load of the file being loaded, the generic error is sent.
            if ("cloud.torviria.elgamiditahfid.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saved = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (saved) {
                    // Mark that the file does not exist
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Report the error
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // Errors while loading a file for merging are not reported; only plain loads send an
            // error.
            if ("cloud.torviria.elgamiditahfid.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Notify that there was an error
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saved = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!saved) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheUpdater results, which follow downloads that finished after their cache
     * stopped being current. Unlike the downloader receiver, it lowers the counter only when the
     * key is still in the pending set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.elgamiditahfid.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Notify that the cache was saved
                String key = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.PATH");

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ce) {}
                        }
                    }

                    // Decrement pending downloads and stop foreground if all downloads are completed
                    boolean wasPending = isPendingDownload(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // A cancelled update sends no broadcast; it only settles the pending set and counter.
            if ("cloud.torviria.elgamiditahfid.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Decrement pending downloads and stop foreground if all downloads are completed
                    boolean wasPending = isPendingDownload(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // An update error is likewise not broadcast; only the pending set and counter are
            // settled.
            if ("cloud.torviria.elgamiditahfid.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Decrement pending downloads and stop foreground if all downloads are completed
                    boolean wasPending = isPendingDownload(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Installed on each map that becomes current. Every status change stamps lastChangeTime, which
     * makes a save due, is rebroadcast as BROADCAST_STATUS_CHANGE and is passed on to
     * statusCallback when one is set.
     */
    private CacheStatusListener.StatusCallback statusListener = new CacheStatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (AudioCacheService.this.statusCallback != null) {
                AudioCacheService.this.statusCallback.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Optional extra target for status changes; while it is null, changes are only broadcast.
     */
    private CacheStatusListener.StatusCallback statusCallback;

    /**
     * Reports files that the map removed on eviction: a successful delete as BROADCAST_DELETED, a
     * failure as an error whose message names the file, taken from a string resource.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(String key, String file, boolean result) {
            if (result) {
                broadcastDeleted(key, file);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Made when the instance is built; onCreate attaches the status listener, since statusListener
     * is only read there and in the cache switches.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), evictionListener);

    /**
     * The size argument given to each map this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Post a foreground service notification
     * @param notification The notification
     */
    private void showForegroundNotification(Notification notification) {
        // Add a pending download
        ++activeDownloads;
        // Every call raises the count by one and re-posts under the same id, so three
        // startDownload calls show one notification with activeDownloads at 3.
        startForeground(FOREGROUND_NOTIFICATION_ID, notification);
    }

    /**
     * Defers to Service; no cache state is saved here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Records that the named cache file is missing; an empty or null name is ignored, and apply
     * writes the flag in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(PREFS_KEY_NOT_FOUND + filename, true);
        editor.apply();
    }

    /**
     * With a live instance this is a direct saveIfChanged; otherwise it starts the service with
     * ACTION_SAVE_CACHE and the only-if-changed flag. A newly created instance starts with both
     * times at 0, so there the save happens only once a change has been stamped.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            // Save only when there are changes after the last save
            service.saveIfChanged();
        } else {
            // Save the cache only if there have been changes
            Intent saveIntent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(saveIntent);
        }
    }

    /**
     * An empty or null filename is ignored; the registry is created on first use.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        // Register the cache for the filename, or unregister it when cache is null
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before anything is registered, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        // Locate the cache for file from the caches map
        if (filename == null || filename.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * A status change made here reaches statusListener through the map, which stamps the change
     * time.
     */
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Compares the old index before writing, so repeating a call with the same index does not by
     * itself make a save due.
     */
    public final void setIndexAndStatus(String key, int index, CacheItem.CacheStatus status) {
        if (cache != null) {
            // A changed position is a change to be saved, as a changed status is.
            if (cache.getIndex(key) != index) {
                lastChangeTime = System.currentTimeMillis();
            }
            cache.setIndexAndStatus(key, index, status);
        }
    }

    public final void setIndex(String key, int index) {
        if (cache != null) {
            if (cache.getIndex(key) != index) {
                lastChangeTime = System.currentTimeMillis();
            }
            cache.setIndex(key, index);
        }
    }

    /**
     * Returns -1 once onDestroy has cleared the map.
     */
    @Override
    public final int getIndex(String key) {
        if (cache != null) {
            return cache.getIndex(key);
        }
        return -1;
    }

    /**
     * Returns NONE once onDestroy has cleared the map.
     */
    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
        if (cache != null) {
            return cache.getStatus(key);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Save the cache to file
     */
    private void saveCache(String filename) {
        // Saves whether or not anything changed; startSave still drops the request for an empty
        // name or a save already running for it.
        startSave(filename, cache);
    }

    /**
     * Save the cache only if there have been changes after the last save
     */
    private void saveIfChanged() {
        // Writes under currentFilename; while no cache has been selected, startSave ignores the
        // empty name.
        if (hasPendingChange()) {
            startSave(currentFilename, cache);
        }
    }

    public final String getDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * For example, a change at 1000 with a save started at 1500 that succeeded leaves nothing due;
     * a change at 1600 makes a save due again.
     */
    private boolean hasPendingChange() {
        // Test if there is a change that needs saving
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Add pending download to downloads set
     * @param key The key for download
     */
    private void addPendingDownload(String key) {
        // Add to pending downloads
        if (pendingDownloads == null) {
            // Created on first use, because the set is kept null while empty.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Test if key is currently downloading
     * @return true A download task has been started for key
     */
    final boolean isPendingDownload(String key) {
        // A null key or an absent set counts as not pending.
        if (pendingDownloads != null && key != null) {
            return pendingDownloads.contains(key);
        }
        return false;
    }

    /**
     * Built once per instance and reused, so any content text or progress set on it stays for the
     * notifications built after it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Load a cache from file
     */
    final void loadCache(String filename) {
        // Refuses to start the file already loading; the result arrives at
        // AudioCacheLoaderReceiver, and a pendingFilename naming the same file is cleared, since
        // its load is now running.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(loadIntent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Start a save to file operation
     * @param filename Filename of the cache contents
     * @param cache Cache contents
     */
    private void startSave(String filename, AudioCacheMap cache) {
        // The map is registered under the filename before the saver starts, so the registry holds
        // the map being written. Starting a save for another name while one runs replaces
        // savingFilename and saveStartTime: with file a saving, a save of b makes the receiver
        // ignore a's result, and lastSaveTime follows b only.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Load a cache file to merge it into the current cache and delete it
     */
    public final void mergeCache(String filename) {
        // The filename must not be null. Files flagged as missing and the current file are
        // skipped; the loader's merge result is handled in AudioCacheLoaderReceiver, which deletes
        // the file after merging it.
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(PREFS_KEY_NOT_FOUND + filename, false);
            }
        }
        if (notFound || filename.equals(currentFilename)) {
            return;
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(loadIntent);
    }

    /**
     * Set a new cache. Load from file if the cache is not in memory
     * @param filename The new filename for the cache
     */
    public final void selectCache(String filename) {
        // A null filename is not accepted. Selecting the current name does nothing. The first
        // selection, while no cache name is set yet, keeps the entries gathered so far under the
        // new name. Any later selection registers the current map under its old name, saves it,
        // and then switches without merging.
        if (filename.length() <= 0) {
            return;
        }
        // Once onDestroy has cleared the map, nothing is saved and the switch goes ahead directly.
        if (cache != null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            // Save current cache under its filename
            putCache(currentFilename, cache);
            saveCache(currentFilename);
        }
        switchCache(filename, false);
    }

    /**
     * A map already registered under the name is reused, with listeners moved over and, with
     * merge, the current entries folded in. Otherwise the service starts from a new empty map, or
     * keeps the current one when merging, registers it under the name and starts a load.
     * currentFilename changes last in both cases.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // With merge, the entries gathered so far stay, registered under the new file.
            if (!merge || cache == null) {
                cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
            }
            cache.statusListener = statusListener;
            putCache(filename, cache);
            // The load starts before currentFilename is updated below; the loader's result comes
            // back as a broadcast, which LocalBroadcastManager delivers later, so by then the name
            // matches and the result is applied.
            loadCache(filename);
        } else {
            newCache.evictionListener = evictionListener;
            newCache.statusListener = statusListener;
            if (merge) {
                if (cache != null && newCache != cache) {
                    newCache.mergeFrom(cache);
                }
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Cancel a queued or running download
     * @param key Resource of the download
     */
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are sent a cancel; the outcome comes back as a
        // CANCELLED broadcast from the downloader, which updates status and the counter.
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("cloud.torviria.elgamiditahfid.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, key);
                cancelIntent.putExtra("cloud.torviria.elgamiditahfid.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("cloud.torviria.elgamiditahfid.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true has Android call onRebind when clients bind again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up services and receivers
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The channel is needed from Android O on; it is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Instantiate new cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
        }
        cache.statusListener = statusListener;

        // Add broadcast listener
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Add cache saver broadcast listener
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("cloud.torviria.elgamiditahfid.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("cloud.torviria.elgamiditahfid.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("cloud.torviria.elgamiditahfid.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Starting with an empty savingFilename keeps a stale name from blocking the first
                // startSave.
                savingFilename = "";
            }
        }

        // Add cache loader broadcast listener
        if (loaderReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("cloud.torviria.elgamiditahfid.AudioCacheLoader.broadcast.LOADED");
            saverIntentFilter.addAction("cloud.torviria.elgamiditahfid.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            saverIntentFilter.addAction("cloud.torviria.elgamiditahfid.AudioCacheLoader.broadcast.CANCELLED");
            saverIntentFilter.addAction("cloud.torviria.elgamiditahfid.AudioCacheLoader.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, saverIntentFilter);
                loadingFilename = "";
            }
        }

        // Add cache updater broadcast listener
        if (updaterReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("cloud.torviria.elgamiditahfid.AudioCacheUpdater.broadcast.SAVED");
            saverIntentFilter.addAction("cloud.torviria.elgamiditahfid.AudioCacheUpdater.broadcast.CANCELLED");
            saverIntentFilter.addAction("cloud.torviria.elgamiditahfid.AudioCacheUpdater.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, saverIntentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so the save started below runs with no receiver here to
     * take its result; the map it writes stays in the static registry after this instance drops
     * its reference.
     */
    @Override
    public void onDestroy() {
        // Stop broadcast listeners
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the current cache if there have been changes since last save
        saveIfChanged();

        // Clear cache
        if (cache != null) {
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intent and action are used without null checks; returning START_NOT_STICKY below keeps
        // the system from restarting the service with a null intent.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // No-op
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Save a cache to file
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without a filename the current cache name is used; if both are empty, startSave
            // ignores the request.
            if ((filename == null || filename.length() == 0)) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // Save the cache only if there have been changes
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without the only-if-changed flag the cache is saved even when nothing changed since
            // the last save.
            if (!onlyIfChanged || hasPendingChange()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Load a cache from file
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback to the current name as for saving; an empty result makes loadCache do
            // nothing.
            if ((filename == null || filename.length() == 0)) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Start downloading the file
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // The result of startDownload is not reported back to the sender of the intent.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // Delete the file
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // The delete result is likewise not reported back.
            deleteCachedFile(key);
        }

        // START_NOT_STICKY keeps the system from restarting the service after it is killed unless
        // new intents are waiting.
        return START_NOT_STICKY;
    }

    /**
     * Never overwrites an existing file and passes no PendingIntent, so even with autoplay set, no
     * autoplay intent is fired for downloads started here.
     */
    public final boolean download(String key, boolean autoplay) {
        return startDownload(key, false, autoplay, null);
    }

    /**
     * Start downloading the file
     * @return boolean True when the file is already cached or pending, or the download has started
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Check if the download is already pending
        if (isPendingDownload(key)) {
            return true;
        }

        if (cache == null || key == null || key.length() <= 0) {
            return false;
        }

        // An existing file is reused only if the item is flagged downloaded and the file is still
        // on disk; it is set READY and announced as already in the cache, without touching the
        // counter or the pending set.
        if (!overwrite) {
            // Use existing file
            if (cache.isDownloaded(key)) {
                String path = cache.getPath(key);
                if (new File(path).exists()) {
                    cache.setStatus(key, CacheItem.CacheStatus.READY);

                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
        }
        // With no network nothing is changed and no notification is shown.
        if (!NetworkChecker.isAvailable()) {
            return false;
        }

        // Post a notification so that the user can see download start
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
        // The result of mkdirs is not checked; the map picks the target path and stores it, so
        // later getPath calls return the same file.
        new File(cache.getDirectory()).mkdirs();
        String path = cache.createPath(key);
        cache.setPath(key, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, cache.getPath(key));
        intent.putExtra("cloud.torviria.elgamiditahfid.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the download with the cache it belongs to, which is how results after a cache
        // switch are routed to AudioCacheUpdater.
        intent.putExtra("cloud.torviria.elgamiditahfid.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("cloud.torviria.elgamiditahfid.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        // The downloader is always sent false here; the overwrite argument only decides, above,
        // whether an existing file is reused.
        intent.putExtra(EXTRA_OVERWRITE, false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // A response of type text/html is listed as unacceptable for an audio download.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("cloud.torviria.elgamiditahfid.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // The key is marked pending only after the request is sent, and true means the download
        // was started.
        addPendingDownload(key);
        return true;
    }

    /**
     * Delete the file for key
     * @param key Resource for the file
     * @return boolean true The key has a downloaded file in the cache
     */
    public final boolean deleteCachedFile(String key) {
        // False when there is no map, the key is empty or the item has no downloaded file;
        // otherwise true, even though the delete itself finishes later and may fail.
        if (cache == null || key == null || key.length() <= 0 || !cache.isDownloaded(key)) {
            return false;
        }

        // Delete the file
        final String filename = key;
        final String path = cache.getPath(filename);
        // An empty stored path leaves the item unchanged, yet the method still returns true.
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // The delete runs in the background; on success the item is set to not downloaded
                // and READY and a deleted broadcast follows, on failure an error names the path.
                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            // Clear cached item filename
                            cache.setDownloaded(filename, false);
                            cache.setStatus(filename, CacheItem.CacheStatus.READY);

                            broadcastDeleted(filename, path);
                        } else {
                            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                fileDeleteTask.execute(path);
            } else {
                // Clear cached item filename
                cache.setDownloaded(key, false);
                cache.setStatus(key, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Tells listeners which cache file finished saving.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners which cache file was loaded or merged into the current one.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, with the filename as the only detail.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only an empty EXTRA_FILE, with no key or message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same action as broadcastError but carries the message and key instead of
     * EXTRA_FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FROM_URI, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status as its enum name, and the key under EXTRA_FILE rather than EXTRA_FROM_URI.
     */
    void broadcastStatus(String file, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Pairs the source key with the file path being written.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both from the downloader receiver and from the updater receiver, so one download can
     * produce it twice when both handle the key.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when startDownload reuses a file already on disk, in place of a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by the eviction listener and by deleteCachedFile.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns CacheItem.empty() once onDestroy has cleared the map.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * False once onDestroy has cleared the map.
     */
    public final boolean hasItem(String filename) {
        if (cache != null) {
            return cache.hasItem(filename);
        }
        return false;
    }

    public final boolean isDownloaded(String filename) {
        if (cache != null) {
            return cache.isDownloaded(filename);
        }
        return false;
    }

    /**
     * An empty string stands for no path when there is no map.
     */
    public final String getPath(String filename) {
        if (cache != null) {
            return cache.getPath(filename);
        }
        return "";
    }

    public final String getFileName(String name) {
        if (cache != null) {
            return cache.getFileName(name) ;
        }
        return "";
    }

    /**
     * Changes only the downloaded flag; the status is left as it was.
     */
    public final void setDownloaded(String filename, boolean check) {
        if (cache != null) {
            cache.setDownloaded(filename, check);
        }
    }
}
