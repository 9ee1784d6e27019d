/*
 * Holds what a track info lookup found: listener counts and an online flag set by the caller, a
 * bitrate in kbit/s, and a title fixed at construction. All counts start at 0, and the title is
 * never null.
 */
package cloud.torviria.elgamiditahfid;

/**
 * What a track info lookup found: the stream's status-page values for a live stream, or the title
 * and bitrate read from a file's tags.
 */
public class TrackMetadata {

    /**
     * Shared by every caller of empty(); its public fields are mutable, so a change to it is seen
     * everywhere.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    /**
     * Non-zero while the stream is up.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    private final String streamTitle;

    public TrackMetadata(String streamTitle) {
        // A null title is stored as "", so getStreamTitle never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /**
     * The one instance that means "nothing known".
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The title the stream or file gives the track, or "".
     */
    public String getStreamTitle() {
        return streamTitle;
    }
}
