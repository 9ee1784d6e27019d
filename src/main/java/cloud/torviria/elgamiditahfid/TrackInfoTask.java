/*
 * Runs a track info lookup as an AsyncTask: doInBackground records the request, tells a callback
 * the lookup has begun, and calls the subclass's lookUp on a worker thread. onPostExecute then
 * delivers the result on the main thread to whichever receiver the constructor set. Exactly one of
 * listener and callback is non-null. Subclasses signal failure by returning null after setting
 * errorMessage.
 */
package cloud.torviria.elgamiditahfid;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup off the main thread. The result goes to a TrackInfoTaskListener, which gets
 * null when the lookup failed, or to a TrackInfoCallback, which is told of the failure instead.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    public interface TrackInfoTaskListener {
        void onTrackInfoReady(TrackMetadata metadata);
    }

    public interface TrackInfoCallback {
        void onGettingTrackInfo(String url, boolean inCache);

        void onGotTrackInfo(String url, TrackMetadata result);

        void onError(String message);
    }

    private final TrackInfoTaskListener listener;
    private final TrackInfoCallback callback;
    /**
     * What is looked up, for the callbacks.
     */
    protected String request;
    /**
     * Why the lookup failed, when it did.
     */
    protected String errorMessage;

    TrackInfoTask(TrackInfoTaskListener listener) {
        this.listener = listener;
        this.callback = null;
    }

    TrackInfoTask(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    /**
     * Looks up the track; runs on a worker thread.
     * @return the metadata, or null with errorMessage set
     */
    protected abstract TrackMetadata lookUp(Params source);

    @Override
    protected final TrackMetadata doInBackground(Params... sources) {
        // Only the first parameter is looked up; String.valueOf turns a null source into "null"
        // rather than throwing.
        request = String.valueOf(sources[0]);
        if (callback != null) {
            // Called on the worker thread, not the main thread, and always with inCache false.
            callback.onGettingTrackInfo(request, false);
        }
        return lookUp(sources[0]);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A listener gets the result even when it is null; only the callback path tells success
        // from failure.
        if (listener != null) {
            listener.onTrackInfoReady(metadata);
        } else if (callback != null && metadata != null) {
            callback.onGotTrackInfo(request, metadata);
        } else if (callback != null) {
            // Reached only when lookUp returned null, so errorMessage is whatever lookUp set, or
            // null if it set nothing.
            callback.onError(errorMessage);
        }
    }

    /**
     * The title and bitrate of a retriever's tags.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) throws IOException {
        TrackMetadata metadata = new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // The retriever's bitrate is in bit/s and is cut to kbit/s by integer division: "128000"
        // gives 128, "127999" gives 127; a missing tag gives 0.
        metadata.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        // The retriever is released only after both tags are read, and is unusable afterwards.
        retriever.release();
        return metadata;
    }
}
