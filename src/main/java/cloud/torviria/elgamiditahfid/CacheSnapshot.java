package cloud.torviria.elgamiditahfid;

/**
 * A cache view that a list can draw from; a null snapshot detaches the list from the cache.
 */
public interface CacheSnapshot extends CacheStatusListener {
}
