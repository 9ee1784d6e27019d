/*
 * Holds one episode's cache entry. The entry has a status whose label is looked up in the app's
 * strings, the file name, a downloaded flag and a saved position. copy gives an independent entry
 * to change.
 */
package cloud.torviria.elgamiditahfid;

import android.content.Context;

/**
 * The cache entry of one episode: its download state, the name of its file in the cache directory
 * and the saved playback position.
 */
public class CacheItem {

    /**
     * Each status keeps a string resource id, resolved with the given Context only when getLabel
     * is called, so the label follows the current locale.
     */
    public enum CacheStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * Built once: NONE status, no file name, not downloaded, index -1.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus status = CacheStatus.NONE;
    /**
     * The file's name inside the cache directory, or null before a path is set.
     */
    public String fileName;
    /**
     * True once the file has been downloaded, until it is deleted.
     */
    public boolean downloadRequested;
    /**
     * Saved playback position in milliseconds; -1 when none is saved.
     */
    public int index = -1;

    /**
     * Returns the same shared instance on every call, so callers that need to change an entry
     * should work on a copy.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * A field-by-field copy; the file name string is shared, which is harmless because strings are
     * immutable.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.fileName = fileName;
        item.downloadRequested = downloadRequested;
        item.index = index;
        return item;
    }
}
