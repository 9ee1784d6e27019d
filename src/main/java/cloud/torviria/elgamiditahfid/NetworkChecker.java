/*
 * Answers connectivity and storage questions without a caller-supplied Context. It gets the
 * application through reflection on the framework's ActivityThread and asks the
 * ConnectivityManager about the active network.
 */
package cloud.torviria.elgamiditahfid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for code that has no Context at hand.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * The application context of this process, as the framework's ActivityThread knows it.
     */
    static Context getContext() {
        try {
            // Uses the hidden static ActivityThread.currentApplication; any reflection failure
            // becomes an IllegalStateException.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A network that exists but is not connected, such as one still connecting, counts as
        // none.
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isAvailable() {
        return getActiveNetwork() != null;
    }

    public static boolean isCellularConnected() {
        NetworkInfo info = getActiveNetwork();
        // Only the active network counts: a phone with Wi-Fi active reports false even if mobile
        // data is also up.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Queued downloads are resumed on their own only over a network that is not metered.
     */
    public static boolean isAutoDownloadEnabled() {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both conditions are needed: a connected network, and the system not marking it as
        // metered.
        return isAvailable() && !manager.isActiveNetworkMetered();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
