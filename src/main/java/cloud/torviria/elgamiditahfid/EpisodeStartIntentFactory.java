/*
 * Keeps an activity and a ready-made intent so that later code can start the episode screen with
 * one call.
 */
package cloud.torviria.elgamiditahfid;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a prepared episode screen intent from an activity when an ad is done with the screen.
 */
public class EpisodeStartIntentFactory {

    private final Activity activity;
    private final Intent intent;

    public EpisodeStartIntentFactory(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void startEpisode() {
        activity.startActivity(intent);
    }
}
