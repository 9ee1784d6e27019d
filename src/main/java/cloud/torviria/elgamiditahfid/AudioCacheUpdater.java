/*
 * Keeps AudioCacheSaver's foreground notification and replaces only the request handling.
 */
package cloud.torviria.elgamiditahfid;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the one AudioCacheService has selected:
 * KEY is marked downloaded to PATH in the map of AUDIO_CACHE_FILENAME, read from its file when it
 * is not in memory, and the file is saved. SAVED or ERROR is broadcast with the request's extras,
 * which include the autoplay flag and PendingIntent.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    private static final String BROADCAST_PREFIX = "cloud.torviria.elgamiditahfid.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "cloud.torviria.elgamiditahfid.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "cloud.torviria.elgamiditahfid.extra.KEY";
    private static final String EXTRA_PATH = "cloud.torviria.elgamiditahfid.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String event = "SAVED";
        try {
            // A map held in memory is changed in place, so everyone holding it sees the download.
            // Otherwise the saved file is read, or a new empty map is used when there is no file
            // yet.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Each setter runs evictOverflow. The key just touched is the most recent, so it
            // survives; older entries can be evicted. An unreadable file throws before this point
            // and nothing is changed.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            event = "ERROR";
        }
        Intent result = new Intent(BROADCAST_PREFIX + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so receivers get KEY, PATH and
        // AUDIO_CACHE_FILENAME along with whatever else the sender added.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
