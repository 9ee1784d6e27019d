/*
 * Launches each launcher activity of the app in turn on a simulated device and prints its toolbar
 * title and the text of each visible episode row. Each activity is started, waited on until its
 * list shows rows, left to finish its background work, printed, and then stopped before the next
 * one starts.
 */
package cloud.torviria.elgamiditahfid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app under Robolectric as a device would. Each launcher activity of the
 * manifest is started with its launch intent, and what its screen shows is printed: the toolbar
 * title and the episode rows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        DeviceHost device = new DeviceHost();
        // Limiting the query to the app's own package keeps other launcher activities the
        // environment knows of out of the run.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // Copying the launcher intent and naming the class makes it explicit, as a home
            // screen's launch would be.
            Intent launch = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            @SuppressWarnings("unchecked")
            Activity screen = device.launch((Class<? extends Activity>) Class.forName(info.activityInfo.name), launch);
            RecyclerView list = screen.findViewById(R.id.recycler);
            // runUntil gives up after its timeout without failing; if no row ever appears, only
            // the header line is printed.
            device.runUntil(() -> list.getChildCount() > 0);
            // Waits until the main thread and service starts have been quiet for half a second, so
            // the rows show their final state.
            device.settle();
            System.out.println();
            System.out.println("== " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle() + " ==");
            // Only child views the RecyclerView has laid out are printed, not every item its
            // adapter holds.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + text(row, R.id.episode_title) + " | " + text(row, R.id.episode_date)
                                   + " | " + text(row, R.id.episode_status));
            }
            // Stopping before the next launch means only one activity is resumed at a time.
            device.stop(screen);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
