package cloud.torviria.elgamiditahfid;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this project does not rebuild: no ad is loaded or shown.
 * The banner container stays empty, and an interstitial is skipped, so the episode screen starts at
 * once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void showInterstitialThenStart(Activity activity, EpisodeStartIntentFactory factory) {
        factory.startEpisode();
    }

    public static void onActivityRestart() {
    }
}
