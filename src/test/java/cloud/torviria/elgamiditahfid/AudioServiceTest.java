/*
 * Tests the audio player service through DeviceHost with a three-track playlist built from the
 * Podcast26210 resources. Play, pause, stop, seek and end-of-track are driven by start intents and
 * checked through the latest STATE_CHANGED, POSITION_CHANGED and TRACK_CHANGED broadcasts and the
 * service's fields. Two tests start playback from a finished download's PendingIntent while the
 * service holds no playlist or another podcast's, and check that it loads or waits for the right
 * playlist and plays the track from the cache.
 */
package cloud.torviria.elgamiditahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String AUDIO = "cloud.torviria.elgamiditahfid.audio.action.";
    private static final String BROADCAST = "cloud.torviria.elgamiditahfid.broadcast.";
    private static final String EXTRA = "cloud.torviria.elgamiditahfid.extra.";
    /**
     * Prefix of the actions of the Podcast26210 playlist manager's broadcasts.
     */
    private static final String MANAGER = "cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.";

    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceHost device;
    private AudioService player;
    private Broadcasts broadcasts;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        player = device.service(AudioService.class);
        broadcasts = Broadcasts.record(BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED", BROADCAST + "TRACK_CHANGED");
        // The four arrays are read by position, so track i takes the i-th file, title, description
        // and type.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).withTracks(context,
            R.array.Podcast26210_track_files, R.array.Podcast26210_track_titles, R.array.Podcast26210_track_descriptions,
            R.array.Podcast26210_track_types);
        // The folder is set before build, so the built playlist carries it.
        builder.folder = "Podcast26210/podcast_playlist_1";
        playlist = builder.build();
    }

    /**
     * What the screens do: hand the service their playlist, then start it with an action.
     */
    private void play(int trackIndex) {
        // The playlist is handed over before the start, so the PLAY intent finds it already held.
        player.setPlaylist(playlist);
        // Player type 2 is set both on the service and in the intent extra.
        player.playerType = 2;
        context.startService(new Intent(AUDIO + "PLAY", null, context, AudioService.class)
            .putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "PLAYER_TYPE", 2));
        // Returns only once a Playing state has been broadcast.
        awaitState("Playing");
    }

    private void send(String action) {
        context.startService(new Intent(AUDIO + action, null, context, AudioService.class));
    }

    /**
     * Waits until the newest STATE_CHANGED carries this state and returns it; states broadcast in
     * between are not checked.
     */
    private Intent awaitState(String state) {
        assertTrue(device.runUntil(() -> broadcasts.last(BROADCAST + "STATE_CHANGED") != null
            && state.equals(broadcasts.last(BROADCAST + "STATE_CHANGED").getStringExtra(EXTRA + "STATE"))));
        return broadcasts.last(BROADCAST + "STATE_CHANGED");
    }

    @Test
    public void playPauseAndStop() {
        play(0);
        Intent playing = broadcasts.last(BROADCAST + "STATE_CHANGED");
        assertTrue(playlist.getItem(0).isSameAs(playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")));
        assertEquals(2, playing.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertTrue(player.isStreaming());
        // The same PAUSE action both pauses and, sent again, resumes.
        send("PAUSE");
        awaitState("Paused");
        send("PAUSE");
        awaitState("Playing");
        send("STOP");
        awaitState("Stopped");
        // The stop also reaches the playlist object the service was given.
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void seekMovesThePosition() {
        play(2);
        // 30000 ms lies within the 60000 ms every track reports.
        player.seekTo(30000);
        device.settle();
        assertEquals(30000, player.getPosition());
        Intent position = broadcasts.last(BROADCAST + "POSITION_CHANGED");
        assertEquals(30000, position.getIntExtra(EXTRA + "SEEK_POSITION", 0));
        // Index 2 is the third track, whose file is episode3.mp3.
        assertEquals("episode3.mp3", position.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void endOfTrackMovesOnOnlyWhenAllTracksRepeat() {
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(0);
        // One millisecond past the 60000 ms track end; with ALL_TRACKS the service moves to index
        // 1 and plays on.
        device.advance(Duration.ofMillis(DeviceHost.TRACK_MILLIS + 1));
        awaitState("Playing");
        assertEquals(1, broadcasts.last(BROADCAST + "TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(1, player.currentTrackIndex);
        // Set through the service so its current playlist gets the change before the second track
        // ends.
        player.setRepeatMode(Playlist.RepeatMode.OFF);
        device.advance(Duration.ofMillis(DeviceHost.TRACK_MILLIS + 1));
        awaitState("Stopped");
        // With repeat off the end of the track stops playback, and the index stays on the track
        // that ended.
        assertEquals(1, player.currentTrackIndex);
    }

    /**
     * Download and play: once the download is done, the PendingIntent plays the track, and the
     * service loads the playlist first because it holds none.
     */
    @Test
    public void downloadThenPlayLoadsThePlaylistAndPlaysTheTrackFromTheCache() {
        // Recording starts before the expand so the first save is counted.
        Broadcasts saved = Broadcasts.record(MANAGER + "broadcast.PLAYLIST_SAVED");
        PlaylistManagerTest.expand(context);
        assertTrue(device.runUntil(() -> saved.count(MANAGER + "broadcast.PLAYLIST_SAVED") == 1));
        Playlist expanded = Podcast26210_PlaylistManager.getCurrentPlaylist();
        // Cleared so the service must load the playlist from its saved file.
        Podcast26210_PlaylistManager.setCurrentPlaylist(null);

        PendingIntent playIntent = Podcast26209.createPlayPendingIntent(context, expanded, 1, expanded.getItem(1).title,
                                                                        NotificationIdGenerator.nextId());
        // The PendingIntent is sent once the download completes, and only then does PLAY reach the
        // service.
        device.service(AudioCacheService.class).startDownload(expanded.getItem(1).uri, false, true, playIntent);
        Intent playing = awaitState("Playing");
        assertTrue(expanded.getItem(1).isSameAs(playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")));
        assertTrue(player.getPlaylist().isSamePlaylist(expanded));
        assertEquals(1, player.currentTrackIndex);
        // The track plays from the downloaded file rather than as a stream.
        assertTrue(player.isPlayingFromCache());

        // A refresh of the playlist being played keeps the service on its track.
        PlaylistManagerTest.expand(context);
        assertTrue(device.runUntil(() -> saved.count(MANAGER + "broadcast.PLAYLIST_SAVED") == 2));
        // The service now holds the new object, of three tracks, yet stays on index 1.
        assertNotSame(expanded, player.getPlaylist());
        assertEquals(3, player.getPlaylist().size());
        assertEquals(1, player.currentTrackIndex);
    }

    /**
     * The same, while the service holds another podcast's playlist and no playlist file is saved:
     * the load finds nothing, the screen expands the playlist, and that serves the waiting play.
     */
    @Test
    public void downloadThenPlayWhileAnotherPlaylistIsHeldPlaysOnceThePlaylistIsExpanded() {
        Broadcasts notLoaded = Broadcasts.record(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(context);
        other.folder = "Podcast26209/podcast_playlist_0";
        // The held playlist's folder names another podcast, so the play cannot use it.
        player.setPlaylist(other.build());

        PendingIntent playIntent = Podcast26210.buildPlayPendingIntent(context, playlist, 1, playlist.getItem(1).title,
                                                                       NotificationIdGenerator.nextId());
        device.service(AudioCacheService.class).startDownload(playlist.getItem(1).uri, false, true, playIntent);
        // The load comes back empty, since no playlist file for this podcast was saved.
        assertTrue(device.runUntil(() -> notLoaded.count(MANAGER + "broadcast.PLAYLIST_NOT_LOADED") == 1));
        // What Podcast26210's receiver does on PLAYLIST_NOT_LOADED.
        PlaylistManagerTest.expand(context, playlist.id, "Podcast26210_playlist.json", R.array.Podcast26210_track_files,
            R.array.Podcast26210_track_titles, R.array.Podcast26210_track_descriptions, R.array.Podcast26210_track_types);
        Intent playing = awaitState("Playing");
        // The waiting play is served by the expanded playlist, on the track it asked for.
        assertTrue(playlist.getItem(1).isSameAs(playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")));
        assertTrue(player.getPlaylist().isSamePlaylist(playlist));
        assertTrue(player.isPlayingFromCache());
    }
}
