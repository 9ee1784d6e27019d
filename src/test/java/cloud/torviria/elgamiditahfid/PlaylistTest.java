/*
 * Checks how Playlist picks the next index over the three tracks built from Podcast26210's arrays,
 * under each repeat mode and change reason, and that shuffle leaves the last track. Every case
 * builds a new playlist, so no index or mode carries over between assertions.
 */
package cloud.torviria.elgamiditahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Podcast26210's three tracks, as its screen builds them.
     */
    private static Playlist playlist(Playlist.RepeatMode repeatMode, int currentIndex) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication())
            .withTracks(RuntimeEnvironment.getApplication(), R.array.Podcast26210_track_files, R.array.Podcast26210_track_titles,
                        R.array.Podcast26210_track_descriptions, R.array.Podcast26210_track_types);
        builder.repeatMode = repeatMode;
        Playlist playlist = builder.build();
        // Set after build, so the index is a position in the built list of three.
        playlist.setCurrentIndex(currentIndex);
        return playlist;
    }

    private static int next(Playlist.RepeatMode repeatMode, int from, Playlist.ChangeReason reason) {
        Playlist playlist = playlist(repeatMode, from);
        playlist.moveToNext(reason);
        return playlist.getCurrentIndex();
    }

    private static int previous(Playlist.RepeatMode repeatMode, int from) {
        Playlist playlist = playlist(repeatMode, from);
        playlist.moveToPrevious();
        return playlist.getCurrentIndex();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist.ChangeReason manual = Playlist.ChangeReason.MANUAL;
        Playlist.ChangeReason ended = Playlist.ChangeReason.TRACK_ENDED;
        assertEquals(1, next(Playlist.RepeatMode.OFF, 0, manual));
        // With repeat OFF, next from the last index 2 stays at 2; with ALL_TRACKS it wraps from 2
        // to 0.
        assertEquals(2, next(Playlist.RepeatMode.OFF, 2, manual));
        assertEquals(0, next(Playlist.RepeatMode.ALL_TRACKS, 2, manual));
        // ONE_TRACK with TRACK_ENDED plays index 0 again.
        assertEquals(0, next(Playlist.RepeatMode.ONE_TRACK, 0, ended));
        assertEquals(0, previous(Playlist.RepeatMode.ALL_TRACKS, 1));
        // Previous stops at 0 when repeat is OFF, and wraps from 0 to 2 under ALL_TRACKS.
        assertEquals(0, previous(Playlist.RepeatMode.OFF, 0));
        assertEquals(2, previous(Playlist.RepeatMode.ALL_TRACKS, 0));
    }

    @Test
    public void shuffledNextGoesToAnotherTrackEvenFromTheLast() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF, 2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Returns true even from the last track with repeat OFF, because shuffle picks another of
        // the three indexes.
        assertTrue(playlist.moveToNext(Playlist.ChangeReason.MANUAL));
        assertNotEquals(2, playlist.getCurrentIndex());
    }
}
