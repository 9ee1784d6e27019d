/*
 * Reads a track's title and bitrate from a local or remote media source on a worker thread,
 * handing the configured retriever to TrackInfoTask.readTags. Any IOException or RuntimeException
 * becomes a null result with errorMessage set, which TrackInfoTask's onPostExecute turns into a
 * null for the listener or an onError for the callback.
 */
package cloud.torviria.elgamiditahfid;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote or local media file.
 */
public class TrackInfoStreamLoader extends TrackInfoTask<String> {

    public TrackInfoStreamLoader(TrackInfoTaskListener listener) {
        super(listener);
    }

    public TrackInfoStreamLoader(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata lookUp(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only sources starting with "http" use the overload that takes request headers; the
            // map passed is empty, so no extra headers are sent.
            if (uri.startsWith("http")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // A NumberFormatException from an unparsable bitrate in readTags lands here too, since
            // it is a RuntimeException.
            errorMessage = e.toString();
            return null;
        }
    }
}
