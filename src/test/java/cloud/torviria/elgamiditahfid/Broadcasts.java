/*
 * Test helper that listens on the application's LocalBroadcastManager for the given actions and
 * keeps every intent it gets in arrival order. Tests use it to count an action's broadcasts or
 * fetch the newest one after driving a service.
 */
package cloud.torviria.elgamiditahfid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Records the app's local broadcasts of the given actions, in the order they arrive.
 */
final class Broadcasts extends BroadcastReceiver {

    /**
     * Never cleared, so counts keep growing for the life of the receiver; tests also read it by
     * index to check order.
     */
    final List<Intent> received = new ArrayList<>();

    static Broadcasts record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all be present in the filter, so this lets broadcasts sent
        // with the default category match too; intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    int count(String action) {
        int count = 0;
        for (Intent intent : received) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /**
     * The last broadcast of the action, or null.
     */
    Intent last(String action) {
        // Scans from the end so the newest match wins.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }
}
