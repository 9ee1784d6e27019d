/*
 * Launches each of the two podcast list screens with a launcher intent and checks that the
 * recycler shows exactly the expected episode titles, in order. The feed-built screen lists its
 * episodes newest first, while the array-built one keeps the order of its arrays.
 */
package cloud.torviria.elgamiditahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Podcast26209 expands its feed from the podcast host; Podcast26210 lists its arrays.
     */
    @Test
    public void bothLauncherScreensListTheirEpisodes() throws Exception {
        DeviceHost device = new DeviceHost();
        assertRows(device, Podcast26209.class, "Episode 3: Looking ahead", "Episode 2: In the studio", "Episode 1: Hello");
        assertRows(device, Podcast26210.class, "Episode 1: Welcome", "Episode 2: Listener questions", "Episode 3: Bonus");
    }

    private static void assertRows(DeviceHost device, Class<? extends AndromoActivity> screenClass, String... titles) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), screenClass);
        RecyclerView list = device.launch(screenClass, launch).findViewById(R.id.recycler);
        // Waits for an exact row count before reading rows by position, because the list fills
        // after launch.
        assertTrue(device.runUntil(() -> list.getChildCount() == titles.length));
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.episode_title)).getText().toString());
        }
    }
}
