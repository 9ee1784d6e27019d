/*
 * A mutable value that travels between screens and services inside Intents. Its track-type tests
 * decide whether an episode is streamed, cached or read from assets, and two items count as the
 * same track when their uris are equal.
 */
package cloud.torviria.elgamiditahfid;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist: what it is called, where it comes from and what kind of track it is.
 */
public class AudioItem implements Parcelable {

    /**
     * Its uri is null, so it isBroken. Every caller of empty() gets this same object, so its
     * public fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem(Playlist.TrackType.REMOTE_FILE, null, "", null);

    public String title;
    public String description;
    /**
     * An http(s) url, a path on the device, or for an asset a name in the playlist's asset folder.
     */
    public String uri;
    public String artist;
    public String album;
    public String date;
    /**
     * In seconds; 0 when unknown.
     */
    public int duration;
    public Playlist.TrackType trackType;

    public AudioItem(Playlist.TrackType trackType, String uri, String title, String description) {
        this.trackType = trackType;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * The item that stands for "no track".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when the track comes over the network.
     */
    public boolean isDownloadable() {
        // A live stream is downloadable but not cacheable.
        return trackType == Playlist.TrackType.REMOTE_FILE || trackType == Playlist.TrackType.LIVE_STREAM;
    }

    /**
     * True for a remote file, which the cache can download.
     */
    public boolean isCacheable() {
        return trackType == Playlist.TrackType.REMOTE_FILE;
    }

    public boolean isLocalFile() {
        return trackType == Playlist.TrackType.LOCAL_FILE;
    }

    public boolean isAsset() {
        return trackType == Playlist.TrackType.ASSET;
    }

    /**
     * True when the track is on the device: a local file or an asset.
     */
    public boolean isLocal() {
        return isLocalFile() || isAsset();
    }

    /**
     * True for an item with nothing to play.
     */
    public boolean isBroken() {
        return uri == null || uri.length() == 0;
    }

    /**
     * True for a track that comes with the app other than as an asset; this app has none.
     */
    public boolean isPreloaded() {
        return false;
    }

    /**
     * The same track: the other item, which may be null, has the same uri.
     */
    public boolean isSameAs(AudioItem other) {
        // An item with a null uri matches nothing, not even itself.
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The enum is written by name. The order of the writes must match the reads in
        // createFromParcel exactly.
        out.writeString(trackType.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these four reads take trackType, uri,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(Playlist.TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
