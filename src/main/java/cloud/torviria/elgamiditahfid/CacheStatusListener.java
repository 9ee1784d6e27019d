/*
 * Looks up an episode's cache status and saved position by its uri, with a callback for status
 * changes.
 */
package cloud.torviria.elgamiditahfid;

/**
 * Read access to the cache state of one episode, keyed by its uri.
 */
public interface CacheStatusListener {

    /**
     * @return the saved playback position in milliseconds, or -1 when there is none
     */
    int getIndex(String key);

    CacheItem.CacheStatus getStatus(String key);

    /**
     * Told about every status change of a cache entry.
     */
    interface StatusCallback {
        /**
         * key is the episode's uri, as in the lookups above.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
