/*
 * Reads the tags of a track packaged as an asset. It points a MediaMetadataRetriever at an open
 * AssetFileDescriptor and passes the retriever to readTags.
 */
package cloud.torviria.elgamiditahfid;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file packaged in the app's assets.
 */
public class TrackInfoFileLoader extends TrackInfoTask<AssetFileDescriptor> {

    public TrackInfoFileLoader(TrackInfoTaskListener listener) {
        super(listener);
    }

    public TrackInfoFileLoader(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata lookUp(AssetFileDescriptor file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to the asset's bytes within the package
            // file that the descriptor has open.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // On failure the message is kept in errorMessage and null is returned instead of an
            // exception.
            errorMessage = e.toString();
            return null;
        }
    }
}
