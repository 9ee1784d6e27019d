/*
 * Represents one podcast's playlist. A PlaylistBuilder collects AudioItems from string-array
 * resources or from raw arrays, fetching and parsing RSS feeds for feed entries, and produces an
 * immutable track list. The Playlist tracks a current index, which moveToNext and moveToPrevious
 * advance according to the repeat and shuffle modes. PlaylistLoader stores a playlist as JSON in
 * the app's private files and rebuilds it through a builder. Both builder and loader extend Job,
 * whose volatile state lets another thread cancel their work while finish keeps a cancel from
 * being overwritten.
 */
package cloud.torviria.elgamiditahfid;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The episodes of one podcast in play order, with the current track and the repeat and shuffle
 * modes. A playlist is built straight from the four parallel track arrays of a podcast (files,
 * titles, descriptions and type codes), or, when a type names a podcast feed, expanded by a
 * playlist manager, which fetches each feed and saves the result with PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is the only value and the builder's default.
     */
    public enum LoadMode { MANUAL }

    /**
     * Why the playlist moves on: the user asked, or the current track ended.
     */
    public enum ChangeReason { MANUAL, TRACK_ENDED }

    /**
     * The kinds of track, with the codes the track type arrays use.
     */
    public enum TrackType {
        REMOTE_FILE("file"),
        ASSET("asset"),
        LOCAL_FILE("local"),
        LIVE_STREAM("stream"),
        PODCAST_FEED("feed");

        private final String code;

        TrackType(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Matches the code exactly and is case-sensitive. An unknown code throws
         * IllegalArgumentException, which neither withTracks, isExpandable nor addTracks catches.
         */
        static TrackType fromCode(String code) {
            for (TrackType type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type " + code);
        }
    }

    public final String id;
    public final String name;
    public final String description;
    public final String author;
    public final String category;
    public final String image;
    /**
     * The asset folder of the podcast, such as "Podcast26210/podcast_playlist_1".
     */
    public final String folder;
    /**
     * The class name of the screen that shows one episode.
     */
    public final String itemClassName;
    /**
     * The podcast's part of the id, such as "Podcast26210", which the class names of its screens
     * contain.
     */
    public final String classNameFragment;
    public final LoadMode loadMode;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * One generator shared by all playlists, used only for shuffle picks.
     */
    private static final Random RANDOM = new Random();

    private final List<AudioItem> items;
    /**
     * -1 means no track is current; getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        // A builder made without an id, as the Context constructor makes, gives a playlist whose
        // id is its folder.
        id = builder.id != null ? builder.id : builder.folder;
        name = builder.name;
        description = builder.description;
        author = builder.author;
        category = builder.category;
        image = builder.image;
        folder = builder.folder;
        itemClassName = builder.itemClassName;
        // Takes the text before the first "/": "Podcast26210/podcast_playlist_1" gives
        // "Podcast26210", and an id without "/" is used whole. With no id at all the fragment is
        // "".
        classNameFragment = id != null ? id.split("/")[0] : "";
        loadMode = builder.loadMode;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        // Copied into an unmodifiable list, so later changes to the builder's list do not reach
        // the playlist.
        items = Collections.unmodifiableList(new ArrayList<>(builder.items));
    }

    /**
     * Playlists keep no shared state, so there is nothing to set up before one is used.
     */
    public static void ensureInitialized() {
    }

    /**
     * True when a track type of the podcast names a feed, which must be fetched and expanded into
     * its episodes.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter of the two arrays; a feed entry with an empty file name does not
        // count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromCode(types[i]) == TrackType.PODCAST_FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item, or null for an index outside the playlist
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The index is not checked; an invalid value makes getCurrentItem and getUri return null.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        // Finds the item with AudioItem's own equals, or returns -1.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, and a null argument matches nothing, so both give
            // -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same podcast's playlist: the other one, which may be null, has the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id are never the same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True only for this very playlist object.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Moves to the next track; at the end of the list it starts over only when all tracks repeat.
     * With shuffle on, the next track is any other one, picked at random. When a track ends, the
     * playlist moves on only when all tracks repeat: with one track repeating it stays on that
     * track, and with repeat off playback ends with the track.
     * @return false when there is no track to move to
     */
    public boolean moveToNext(ChangeReason reason) {
        if (items.isEmpty() || reason == ChangeReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
            return false;
        }
        if (reason == ChangeReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            // With one track repeating the index stays put; the result is false only when no track
            // is current.
            return isValidIndex(currentIndex);
        }
        // With nothing current (-1) the sequential next track is the first one, index 0.
        int next = currentIndex + 1;
        // Worked example: with 4 tracks and current index 2, nextInt(3) gives 0, 1 or 2, so next
        // is (3+r)%4 = 3, 0 or 1. Because the result is always below the size, the wrap-around
        // below is never needed in shuffle.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // Any track but the current one, so a shuffle does not run out of tracks.
            next = (currentIndex + 1 + RANDOM.nextInt(items.size() - 1)) % items.size();
        }
        // Sequential end of list: with 3 tracks and current index 2, next is 3. ALL_TRACKS wraps
        // it to 0; otherwise the method returns false and the index is left unchanged.
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves to the previous track; before the first one it goes to the last only when all tracks
     * repeat.
     * @return false when there is no track to move to
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // Shuffle is not used here: previous is always the track before in list order. From index
        // 0 (or -1) with 3 tracks it wraps to 2 only with ALL_TRACKS.
        int previous = currentIndex - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previous = items.size() - 1;
        }
        currentIndex = previous;
        return true;
    }

    /**
     * Work on a playlist that runs on one thread and can be cancelled from another by its state.
     */
    abstract static class Job {
        /**
         * Volatile so that a cancel written by one thread is seen by the loop running on another.
         */
        public volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        /**
         * Ends running work with the result; cancelled work stays cancelled.
         */
        synchronized void finish(PlaylistLoader.State result) {
            // Only running work takes the result, so a cancel made while the work ran is not
            // replaced by DONE or ERROR.
            if (state == PlaylistLoader.State.RUNNING) {
                state = result;
            }
        }
    }

    /**
     * Builds a playlist, straight from the track arrays with withTracks, or by expanding feeds with
     * addTracks. An expansion runs on the caller's thread and can be cancelled from another one.
     */
    public static class PlaylistBuilder extends Job {
        public String description;
        public String author;
        public String category;
        public String image;
        public String folder;
        public String itemClassName;
        /**
         * Defaults: manual loading, sequential order, no repeat.
         */
        public LoadMode loadMode = LoadMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * A builder for a screen's playlist; its id is the folder set later.
         */
        public PlaylistBuilder(Context context) {
            // Leaves id and name null; the playlist then takes its id from folder, which must be
            // set before build.
            this(null, null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one item per entry of the four parallel arrays; none of them may name a feed.
         */
        public PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(trackTypesRes);
            // The loop follows files; titles, descriptions and types each need at least as many
            // entries.
            for (int i = 0; i < files.length; i++) {
                // A feed code here gives a single PODCAST_FEED item rather than being expanded;
                // addTracks is the path that fetches feeds.
                items.add(new AudioItem(TrackType.fromCode(types[i]), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        /**
         * Adds the entries of the four parallel arrays: a feed is fetched over HTTP and adds one
         * item per episode, any other type adds one item. If a feed cannot be read, build returns
         * null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypeCodes) {
            // Marks the work as running so finish can record DONE or ERROR.
            state = PlaylistLoader.State.RUNNING;
            try {
                // A cancel is checked before each entry and between feed events, so work stops
                // within the current step.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    TrackType type = TrackType.fromCode(trackTypeCodes[i]);
                    if (type == TrackType.PODCAST_FEED) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    }
                }
                // After a cancel the state stays CANCELLED, and build still returns a playlist of
                // the items added so far.
                finish(PlaylistLoader.State.DONE);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // One feed that cannot be read sets ERROR, so build returns null even when earlier
                // entries were added.
                finish(PlaylistLoader.State.ERROR);
            }
            return this;
        }

        /**
         * @return the playlist, or null when an expansion failed
         */
        public Playlist build() {
            return state == PlaylistLoader.State.ERROR ? null : new Playlist(this);
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        /**
         * Reads an RSS 2.0 feed: each item with an enclosure becomes a remote file. The parser
         * reads names without their namespace, so "author" is also itunes:author.
         */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // getResponseCode opens the connection itself, so there is no separate connect
                // call.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the charset from the XML declaration or the
                // byte order mark.
                parser.setInput(connection.getInputStream(), null);
                parser.nextTag();
                // nextTag skips the prolog to the root element; any root other than rss throws
                // XmlPullParserException.
                parser.require(XmlPullParser.START_TAG, null, "rss");
                AudioItem item = null;
                // The loop ends at the end of the document or as soon as the builder is cancelled;
                // items already added are kept.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            // Tags before the first item, such as the channel's own title and
                            // description, are ignored because item is still null.
                            item = new AudioItem(TrackType.REMOTE_FILE, null, null, null);
                        } else if (item != null && "enclosure".equals(tag)) {
                            // Only the url attribute is read; a second enclosure in the same item
                            // replaces the first.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if (item != null && "title".equals(tag)) {
                            // nextText consumes the text and stops on the matching end tag, so
                            // these elements never reach the END_TAG branch.
                            item.title = parser.nextText();
                        } else if (item != null && "description".equals(tag)) {
                            item.description = parser.nextText();
                        } else if (item != null && "pubDate".equals(tag)) {
                            item.date = parser.nextText();
                        } else if (item != null && "author".equals(tag)) {
                            item.artist = parser.nextText();
                        } else if (item != null && "duration".equals(tag)) {
                            // Turns the text into seconds; anything else, as parseDuration defines
                            // it, becomes 0.
                            item.duration = parseDuration(parser.nextText());
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // Items with no enclosure url are dropped, since they have nothing to
                        // play.
                        if (item != null && item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * "1:02:03", "02:03" or "123" in seconds; 0 for anything else.
         */
        private static int parseDuration(String text) {
            int seconds = 0;
            // Worked example: "1:02:03" gives 1, then 1*60+2 = 62, then 62*60+3 = 3723. An empty
            // or non-numeric part, such as "1:xx" or "", returns 0.
            for (String part : text.trim().split(":")) {
                try {
                    seconds = seconds * 60 + Integer.parseInt(part);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return seconds;
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's files, with the time it was saved, and reads
     * it back. Its state can be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader extends Job {

        /**
         * PENDING before any work, RUNNING during it, then DONE, ERROR or CANCELLED.
         */
        public enum State { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        /**
         * When the file read was saved, in System.currentTimeMillis time.
         */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by a read that got as far as parsing; getPlaylist needs it, so read must have
         * succeeded first.
         */
        private JSONObject saved;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void read(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel ends the loop early, and the text read so far is still parsed. finish
                // then leaves the state CANCELLED whatever the parse gives.
                for (int count; (count = in.read(buffer)) > 0 && state != State.CANCELLED; ) {
                    text.write(buffer, 0, count);
                }
                saved = new JSONObject(text.toString("UTF-8"));
                // A file without a timestamp fails here and ends in ERROR.
                timestamp = saved.getLong("timestamp");
                finish(State.DONE);
            } catch (JSONException e) {
                // Malformed JSON is only recorded as ERROR, while I/O failures, including a
                // missing file, are also rethrown.
                finish(State.ERROR);
            } catch (IOException e) {
                finish(State.ERROR);
                throw e;
            }
        }

        /**
         * The playlist read last, or null when the file did not hold one.
         */
        public Playlist getPlaylist(Context context) {
            try {
                // id is required and name is optional. org.json's put drops keys whose value is
                // null, so fields that were null when written are absent here and optString's null
                // default restores them.
                PlaylistBuilder builder = new PlaylistBuilder(saved.getString("id"), saved.optString("name", null));
                builder.description = saved.optString("description", null);
                builder.author = saved.optString("author", null);
                builder.category = saved.optString("category", null);
                builder.image = saved.optString("image", null);
                builder.folder = saved.optString("folder", null);
                builder.itemClassName = saved.optString("itemClassName", null);
                JSONArray array = saved.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // The type is read by enum name, such as "REMOTE_FILE", as write stores it,
                    // not by its array code such as "file". An unknown name, or an entry whose uri
                    // was null and so never written, makes the whole method return null.
                    AudioItem item = new AudioItem(TrackType.valueOf(entry.getString("type")), entry.getString("uri"),
                                                   entry.optString("title", null), entry.optString("description", null));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.date = entry.optString("date", null);
                    // A missing duration reads as 0.
                    item.duration = entry.optInt("duration");
                    builder.items.add(item);
                }
                Playlist result = new Playlist(builder);
                // Restored as saved, without checking it against the item count.
                result.currentIndex = saved.optInt("currentIndex", -1);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                return null;
            }
        }

        /**
         * Needs the constructor that takes a playlist. MODE_PRIVATE replaces any earlier file of
         * that name.
         */
        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                        .put("type", item.trackType.name())
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("date", item.date)
                        .put("duration", item.duration));
                }
                // The timestamp is the time of this write, which read later exposes as timestamp.
                JSONObject json = new JSONObject()
                    .put("timestamp", System.currentTimeMillis())
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("description", playlist.description)
                    .put("author", playlist.author)
                    .put("category", playlist.category)
                    .put("image", playlist.image)
                    .put("folder", playlist.folder)
                    .put("itemClassName", playlist.itemClassName)
                    .put("currentIndex", playlist.currentIndex)
                    .put("items", array);
                // Written as UTF-8, the charset read decodes with.
                out.write(json.toString().getBytes("UTF-8"));
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.ERROR);
                // Unlike read, a JSON failure here is also thrown, wrapped in an IOException.
                throw new IOException(e);
            } catch (IOException e) {
                finish(State.ERROR);
                throw e;
            }
        }

        public boolean hasError() {
            return state == State.ERROR;
        }
    }
}
