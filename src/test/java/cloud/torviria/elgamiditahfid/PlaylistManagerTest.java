/*
 * Drives the Podcast26210_PlaylistManager service with EXPAND, LOAD and CANCEL start intents and
 * judges each outcome by the broadcasts recorded in setUp, the static current playlist and the
 * manager's status. The tests cover a feed expanded, saved and loaded back, the same file turned
 * down once older than its max age, a missing file, a feed that is not RSS, and a cancel that
 * arrives before the expansion. Expanding needs a bare current playlist to be set first.
 */
package cloud.torviria.elgamiditahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import cloud.torviria.elgamiditahfid.host.PodcastHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's actions and broadcasts; it is the same Podcast26210 name even when
     * Podcast26209's playlist is expanded.
     */
    private static final String MANAGER = "cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.";
    private static final String EXTRA = "cloud.torviria.elgamiditahfid.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 ms, a max age that a file saved moments earlier always meets.
     */
    private static final long ONE_DAY = 86400000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceHost device;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        // Registered before any service is started, so no broadcast is missed. All five outcomes
        // share one list, so their relative order can be checked.
        broadcasts = Broadcasts.record(MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED",
                                       MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                                       MANAGER + "broadcast.ERROR");
    }

    /**
     * What Podcast26209 does to refresh.
     */
    static void expand(Context context) {
        // The folder and filename tie the result to Podcast26209, so a later LOAD of that file
        // reads back what this expansion saved.
        expand(context, "Podcast26209/podcast_playlist_0", "Podcast26209_playlist.json", R.array.Podcast26209_track_files,
               R.array.Podcast26209_track_titles, R.array.Podcast26209_track_descriptions, R.array.Podcast26209_track_types);
    }

    /**
     * What a screen does to refresh: a bare playlist in its folder, then EXPAND with its track
     * arrays, saved to its playlist file.
     */
    static void expand(Context context, String folder, String filename, int files, int titles, int descriptions, int trackTypes) {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(context);
        template.folder = folder;
        // The bare playlist is made current before startService, so it is already in place when
        // EXPAND is handled.
        Podcast26210_PlaylistManager.setCurrentPlaylist(template.build());
        // The four array extras carry resource ids, not values. Because SAVE_AFTER_EXPANDING is
        // true, the tests expect PLAYLIST_SAVED to follow PLAYLIST_EXPANDED.
        context.startService(new Intent(MANAGER + "action.EXPAND", null, context, Podcast26210_PlaylistManager.class)
            .putExtra(EXTRA + "FILES_RES_ID", files)
            .putExtra(EXTRA + "TITLES_RES_ID", titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypes)
            .putExtra(EXTRA + "FILENAME", filename)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private Intent load(String filename, long maxAgeMillis, String answer) {
        context.startService(new Intent(MANAGER + "action.LOAD", null, context, Podcast26210_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", filename)
            .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
        // Counting against the total taken before the wait lets this helper run several times in
        // one test, as the stale check does after a successful load.
        int before = broadcasts.count(MANAGER + answer);
        assertTrue(device.runUntil(() -> broadcasts.count(MANAGER + answer) > before));
        return broadcasts.last(MANAGER + answer);
    }

    @Test
    public void feedIsExpandedSavedAndLoadedBackUntilItIsStale() throws InterruptedException {
        expand(context);
        // Waits for the save, then checks that the first broadcast of all was EXPANDED.
        assertTrue(device.runUntil(() -> broadcasts.count(MANAGER + "broadcast.PLAYLIST_SAVED") == 1));
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", broadcasts.received.get(0).getAction());
        Playlist expanded = Podcast26210_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        AudioItem newest = expanded.getItem(0);
        assertEquals("Episode 3: Looking ahead", newest.title);
        assertEquals(PodcastHost.url("/podcast26209/episode3.mp3"), newest.uri);
        assertEquals("The Hosts", newest.artist);
        assertEquals(2, newest.duration);
        // The EXPANDED broadcast names the playlist through its PLAYLIST_ID extra.
        assertEquals(expanded.id, broadcasts.last(MANAGER + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));

        load("Podcast26209_playlist.json", ONE_DAY, "broadcast.PLAYLIST_LOADED");
        Playlist loaded = Podcast26210_PlaylistManager.getCurrentPlaylist();
        // LOAD makes a new object from the file the current playlist. isSamePlaylist still matches
        // it to the expanded one, and index 2 holds the oldest episode because the feed is listed
        // newest first.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals("Episode 1: Hello", loaded.getItem(2).title);
        assertEquals(PlaylistManagerStatus.FRESH, Podcast26210_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // After 10 ms the file is older than the 1 ms max age below, so the same file now comes
        // back STALE.
        Thread.sleep(10);
        Intent notLoaded = load("Podcast26209_playlist.json", 1, "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void missingFileIsNotLoaded() {
        assertEquals("NOT_FOUND", load("missing.json", ONE_DAY, "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void feedThatIsNotRssEndsAsErrorExpanding() throws Exception {
        // Builds a folder whose podcast26209/feed.xml is the host's HTML index page, so the fetch
        // succeeds but the body is not RSS.
        File folder = Files.createTempDirectory("host").toFile();
        new File(folder, "podcast26209").mkdir();
        Files.copy(new File(PodcastHost.FILES, "index.html").toPath(), new File(folder, "podcast26209/feed.xml").toPath());
        PodcastHost.serveFrom(folder);
        try {
            expand(context);
            assertTrue(device.runUntil(() -> broadcasts.count(MANAGER + "broadcast.ERROR") == 1));
        } finally {
            PodcastHost.serveFrom(PodcastHost.FILES);
        }
        assertEquals("ERROR_EXPANDING", broadcasts.last(MANAGER + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        // The failure shows only as ERROR, with no EXPANDED broadcast.
        assertEquals(0, broadcasts.count(MANAGER + "broadcast.PLAYLIST_EXPANDED"));
    }

    /**
     * An expansion cancelled before it starts ends cancelled, with one ERROR.
     */
    @Test
    public void expansionCancelledBeforeItStartsStaysCancelled() {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(context);
        template.folder = "Podcast26210/podcast_playlist_1";
        Podcast26210_PlaylistManager.setCurrentPlaylist(template.build());
        // CANCEL is sent before EXPAND, and EXPAND carries no track arrays. Settling instead of
        // waiting on a condition lets the test check that exactly one ERROR came, not just at
        // least one.
        context.startService(new Intent(MANAGER + "action.CANCEL", null, context, Podcast26210_PlaylistManager.class));
        context.startService(new Intent(MANAGER + "action.EXPAND", null, context, Podcast26210_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", "Podcast26210_playlist.json"));
        device.settle();
        assertEquals(1, broadcasts.count(MANAGER + "broadcast.ERROR"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.last(MANAGER + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Podcast26210_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }
}
