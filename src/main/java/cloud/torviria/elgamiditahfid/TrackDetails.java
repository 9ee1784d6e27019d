/*
 * Holds the artist, album and year tags of one track as strings, each null until it is set.
 */
package cloud.torviria.elgamiditahfid;

/**
 * Tag values of a track for the track info dialog.
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;
}
