/*
 * Runs on the IntentService worker thread and handles one intent at a time. It reads the item, the
 * asset folder and a RingtoneManager type from the extras, then copies the audio into the public
 * folder for that type. It inserts a media store row flagged for that type and makes that row the
 * system default. Any I/O or runtime failure along the way turns the result into ERROR, and the
 * local broadcast is always sent.
 */
package cloud.torviria.elgamiditahfid;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an episode the ringtone, notification sound or alarm: its file, from the assets under
 * AUDIO_FOLDER, from the device, or from the download cache, is copied to shared storage,
 * registered with the media store and set as the default for RINGTONE_TYPE. RINGTONE_SET or ERROR
 * is broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra names and broadcast actions are formed by appending to this prefix, for example PREFIX
     * + "AUDIO_ITEM" and PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "cloud.torviria.elgamiditahfid.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone; any value other than alarm or notification also
        // places the copy under Ringtones.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            directory.mkdirs();
            // The copy is named after the last path segment of the item's uri, so an earlier copy
            // with the same name is overwritten.
            File target = new File(directory, Uri.parse(item.uri).getLastPathSegment());
            // The source is an asset under the given folder, otherwise the item's own local file,
            // otherwise its path in the download cache. Both streams are closed before the media
            // store is told about the file.
            try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                     : new FileInputStream(item.isLocalFile() ? item.uri : AudioCacheMap.EMPTY.createPath(item.uri));
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                // Copies in 16 KiB chunks until read signals the end of the stream.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getPath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For each of the three known types, exactly one of these three flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getPath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast, because every
        // category of an intent must appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
