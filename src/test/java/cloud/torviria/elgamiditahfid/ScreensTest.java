/*
 * Drives the list, episode and preferences screens through their views and menus, the way a user
 * would. openList launches a list screen and waits for its three rows, and openEpisode clicks a
 * row and launches the episode screen that click started. Results are read from views, toasts, the
 * latest dialog, shared preferences and the service instances that DeviceHost returns. Later steps
 * in a test depend on earlier ones: the play mode saved on the preferences screen changes what
 * Play does, and a download must finish before the cache can be checked.
 */
package cloud.torviria.elgamiditahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import cloud.torviria.elgamiditahfid.host.PodcastHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private DeviceHost device;

    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
    }

    private RecyclerView openList(Class<? extends AndromoActivity> screenClass) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), screenClass);
        RecyclerView list = device.launch(screenClass, launch).findViewById(R.id.recycler);
        // Both podcasts have exactly three episodes. Settling after the rows appear keeps later
        // clicks from racing work still pending from the launch.
        assertTrue(device.runUntil(() -> list.getChildCount() == 3));
        device.settle();
        return list;
    }

    private Activity openEpisode(RecyclerView list, int row) throws ClassNotFoundException {
        // Robolectric only records an activity that a click starts, so the device must launch it
        // before its views exist.
        list.getChildAt(row).performClick();
        Activity episode = device.launchStartedActivity();
        device.settle();
        return episode;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private List<String> contextMenu(RecyclerView list, int row) {
        list.getChildAt(row).performLongClick();
        // Takes the newest dialog, so each call sees the menu from its own long press.
        Adapter entries = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(entries.getItem(i).toString());
        }
        return titles;
    }

    @Test
    public void tappingARowOpensItsEpisode() throws Exception {
        Activity episode = openEpisode(openList(Podcast26209.class), 1);
        assertTrue(episode instanceof Podcast26209_Episode);
        // Row 1 is the second episode; the counter starts at 1, giving "2 of 3".
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Episode 2: In the studio", text(episode, R.id.title_text));
        assertEquals("How an episode is made.", text(episode, R.id.description_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        assertFalse(text(episode, R.id.date_text).isEmpty());
    }

    @Test
    public void longPressOffersWhatTheEpisodeAllows() {
        RecyclerView list = openList(Podcast26210.class);
        // Row 0 is offered as Stream and not Play, while row 2 is offered as Play and not Stream.
        List<String> remote = contextMenu(list, 0);
        assertTrue(remote.contains("Stream"));
        assertFalse(remote.contains("Play"));
        List<String> asset = contextMenu(list, 2);
        assertTrue(asset.contains("Play"));
        assertFalse(asset.contains("Stream"));
    }

    @Test
    public void optionsMenuOpensThePreferences() {
        RecyclerView list = openList(Podcast26210.class);
        shadowOf((Activity) list.getContext()).clickMenuItem(R.id.preferences);
        // The menu click only queues the preferences activity, which is read back from the
        // application's started activities.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void repeatButtonCyclesThroughTheModes() {
        View repeat = ((Activity) openList(Podcast26209.class).getContext()).findViewById(R.id.indicator_repeat);
        // Each click moves to the next mode and shows a toast. Three clicks go through one-episode
        // and all-episodes and back to off, and the result is kept under REPEAT_MODE in the
        // SoundBoardActivity preferences file.
        repeat.performClick();
        assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeating all episodes", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", RuntimeEnvironment.getApplication()
            .getSharedPreferences("cloud.torviria.elgamiditahfid.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void shuffleButtonTurnsShuffleOnAndOff() {
        Activity screen = (Activity) openList(Podcast26210.class).getContext();
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void episodeMenuDownloadsTheEpisodeAndThenOffersToDeleteIt() throws Exception {
        // Runs once for the feed-built podcast and once for the array-built one.
        for (Class<? extends AndromoActivity> podcast : Arrays.asList(Podcast26209.class, Podcast26210.class)) {
            Activity episode = openEpisode(openList(podcast), 0);
            Menu menu = shadowOf(episode).getOptionsMenu();
            // onPrepareOptionsMenu is called by hand so the menu reflects the current state. The
            // wait calls it again on each check, since Delete appears only after the download
            // finishes.
            episode.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.download).isVisible());
            assertFalse(menu.findItem(R.id.delete).isVisible());
            shadowOf(episode).clickMenuItem(R.id.download);
            assertTrue(device.runUntil(() -> episode.onPrepareOptionsMenu(menu) && menu.findItem(R.id.delete).isVisible()));
            assertFalse(menu.findItem(R.id.download).isVisible());
        }
    }

    @Test
    public void onMobileDataADownloadedEpisodeStaysDownloaded() throws Exception {
        RecyclerView list = openList(Podcast26209.class);
        Activity episode = openEpisode(list, 0);
        // Stopping the list now lets it be restarted later, and the restart is when it checks the
        // cache against the files on disk.
        device.stop((Activity) list.getContext());
        shadowOf(episode).clickMenuItem(R.id.download);
        AudioCacheService cache = device.service(AudioCacheService.class);
        // The uri comes from the manager's current playlist, which is the one the Podcast26209
        // list loaded.
        String uri = Podcast26210_PlaylistManager.getCurrentPlaylist().getItem(0).uri;
        assertTrue(device.runUntil(() -> cache.isDownloaded(uri)));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Switches to a connected mobile network only after the download has finished, so the
        // restart below runs on mobile data.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Back on the list, which checks the cache against the files on disk.
        device.stop(episode);
        device.restart((Activity) list.getContext());
        device.settle();
        assertTrue(cache.isDownloaded(uri));
    }

    @Test
    public void episodeScreenFollowsThePlayer() throws Exception {
        Activity episode = openEpisode(openList(Podcast26210.class), 0);
        // Play is swapped for Pause once playback starts, and AudioService reports streaming.
        // Pausing brings Play back and sets the status text to "Paused".
        episode.findViewById(R.id.play).performClick();
        assertTrue(device.runUntil(() -> episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertTrue(device.service(AudioService.class).isStreaming());
        episode.findViewById(R.id.pause).performClick();
        assertTrue(device.runUntil(() -> episode.findViewById(R.id.play).getVisibility() == View.VISIBLE));
        assertEquals("Paused", text(episode, R.id.status_text));
    }

    @Test
    public void downloadFirstModeMakesPlayDownloadTheEpisode() throws Exception {
        // Launched directly with an empty intent. The list preference's summary shows the label of
        // its chosen entry.
        Activity preferences = device.launch(PodcastPreferences.class, new Intent());
        device.settle();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) ((PodcastPreferences) preferences)
            .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        // After the value changes to DOWNLOAD, the summary follows with "Download first". The
        // screen is stopped before the list is opened.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download first", playMode.getSummary().toString());
        device.stop(preferences);

        Activity episode = openEpisode(openList(Podcast26210.class), 0);
        episode.findViewById(R.id.play).performClick();
        AudioCacheService cache = device.service(AudioCacheService.class);
        String uri = PodcastHost.url("/podcast26210/episode1.mp3");
        assertTrue(device.runUntil(() -> cache.isDownloaded(uri)));
        // In download-first mode, Play only downloads the episode, so the player stays Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, device.service(AudioService.class).getPlaybackState());
    }
}
