/*
 * A single-method callback that hands over a TrackDetails, which may be null.
 */
package cloud.torviria.elgamiditahfid;

/**
 * Receives the details of a track, or null when none are known.
 */
public interface TrackDetailsCallback {
    void onDetails(TrackDetails details);
}
