/*
 * Each save runs on IntentService's single worker thread, in the order the requests arrive.
 * onStartCommand puts the service in the foreground before the base class queues the request.
 * onDestroy, reached when the queue is empty, takes the notification down. Because the file name
 * is also the lookup key, only a map registered under its own file name can be saved.
 */
package cloud.torviria.elgamiditahfid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCache under FILENAME to the app's file of
 * that name, then broadcasts SAVED, or ERROR when there is no such map or the write fails. It is
 * started with startForegroundService, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "cloud.torviria.elgamiditahfid.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "cloud.torviria.elgamiditahfid.extra.FILENAME";
    /**
     * The channel AudioCacheService creates.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Taken once per instance, so every request this instance handles shows the same notification.
     */
    private final int notificationId = NotificationIdGenerator.nextId();

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Package-private so AudioCacheUpdater can reuse the foreground handling under its own worker
     * name.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After startForegroundService the system requires startForeground soon, so it is called
        // before the request is queued, once for each request.
        startForeground(notificationId, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // This starts as ERROR, so a missing map and a failed write both report it; only a
        // completed write changes it to SAVED.
        String event = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                event = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(BROADCAST_PREFIX + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
