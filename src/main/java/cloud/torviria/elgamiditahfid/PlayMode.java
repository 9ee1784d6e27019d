/*
 * Chooses between streaming a remote episode and downloading it first, as read from the
 * DEFAULT_PLAY_MODE preference by enum name.
 */
package cloud.torviria.elgamiditahfid;

/**
 * How an episode screen plays a remote episode that is not in the cache: STREAM plays it over the
 * network, DOWNLOAD downloads it into the cache and leaves the player stopped, so that a later play
 * takes it from the cache. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
