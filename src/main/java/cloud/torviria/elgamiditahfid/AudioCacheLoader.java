/*
 * Loads one saved cache map on IntentService's worker thread, one request at a time, and hands it
 * to AudioCacheService before any listener hears LOADED.
 */
package cloud.torviria.elgamiditahfid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into a map, registers the map with
 * AudioCacheService.putCache under the file's name, and then broadcasts LOADED. A missing file is
 * reported as FILE_NOT_FOUND and an unreadable one as ERROR. Each broadcast carries FILENAME and
 * MERGE_AND_DELETE from the request.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "cloud.torviria.elgamiditahfid.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "cloud.torviria.elgamiditahfid.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "cloud.torviria.elgamiditahfid.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String event;
        try {
            // putCache runs only after read succeeds, so after FILE_NOT_FOUND or ERROR nothing is
            // registered under the name.
            AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            event = "ERROR";
        }
        // The action is the prefix plus the event, such as the prefix followed by LOADED;
        // receivers must filter on these names and on CATEGORY_DEFAULT.
        Intent result = new Intent(BROADCAST_PREFIX + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // The flag is only passed through, and is false when the request had none.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
