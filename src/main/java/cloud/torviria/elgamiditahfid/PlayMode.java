package cloud.torviria.elgamiditahfid;

/**
 * How an episode screen plays a remote episode that is not in the cache: STREAM plays it over the
 * network, DOWNLOAD first downloads it into the cache and plays it from there. The names are the
 * values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
