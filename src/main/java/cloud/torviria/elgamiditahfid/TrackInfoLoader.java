/*
 * Finds out what a live stream is playing. It builds the status page url from the stream url's
 * scheme and authority, fetches it with timeouts, strips HTML tags and splits the body into seven
 * fields. A failure returns null after recording a negative code in errorCode and text in
 * errorMessage. When built with a Listener, onPostExecute reports either the metadata or the
 * request together with that code.
 */
package cloud.torviria.elgamiditahfid;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's status page, "/7.html" on the stream's server, whose body is one line:
 * current listeners, status, peak listeners, maximum listeners, unique listeners, bitrate and the
 * title playing.
 */
public class TrackInfoLoader extends TrackInfoTask<String> {

    /**
     * The answer is not a status line.
     */
    static final int ERROR_NOT_A_STATUS_LINE = -1;
    /**
     * Connecting or reading failed, including timeouts.
     */
    static final int ERROR_NO_CONNECTION = -2;
    /**
     * The server has no status page.
     */
    static final int ERROR_NO_STATUS_PAGE = -3;

    public interface Listener {
        void onMetadata(TrackMetadata metadata);

        /**
         * @param request the stream url looked up
         */
        void onError(String request, int responseCode);
    }

    /**
     * Null unless the Listener constructor was used; tasks built with the other constructors
     * report only through TrackInfoTask.
     */
    private final Listener statusListener;
    /**
     * One of the negative ERROR_ codes, set by fail just before a null result.
     */
    private int errorCode;

    public TrackInfoLoader(TrackInfoTaskListener listener) {
        super(listener);
        statusListener = null;
    }

    public TrackInfoLoader(TrackInfoCallback callback) {
        super(callback);
        statusListener = null;
    }

    public TrackInfoLoader(Listener listener) {
        // The cast selects the TrackInfoTaskListener overload of the superclass constructor,
        // because a bare null would be ambiguous between the two.
        super((TrackInfoTaskListener) null);
        statusListener = listener;
    }

    @Override
    protected TrackMetadata lookUp(String streamUrl) {
        Uri stream = Uri.parse(streamUrl);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Status pages are served to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode can itself throw an IOException, which counts as
            // ERROR_NO_CONNECTION.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(ERROR_NO_STATUS_PAGE, "HTTP " + connection.getResponseCode());
            }
            String body;
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                // The \A delimiter makes next() return the whole stream; an empty body becomes ""
                // and then fails the field count.
                body = scanner.hasNext() ? scanner.next() : "";
            }
            // With a limit of 7, commas inside the title are kept: "<body>12,1,40,100,33,128,A,
            // B</body>" splits into six counts and values[6] "A, B".
            String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (values.length < 7) {
                return fail(ERROR_NOT_A_STATUS_LINE, body);
            }
            TrackMetadata metadata = new TrackMetadata(values[6]);
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.online = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return fail(ERROR_NOT_A_STATUS_LINE, e.getMessage());
        } catch (IOException e) {
            return fail(ERROR_NO_CONNECTION, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early failure returns.
                connection.disconnect();
            }
        }
    }

    private TrackMetadata fail(int code, String message) {
        errorCode = code;
        errorMessage = message;
        return null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // The superclass is notified before statusListener.
        super.onPostExecute(metadata);
        if (statusListener != null && metadata != null) {
            statusListener.onMetadata(metadata);
        } else if (statusListener != null) {
            // errorCode holds the code set by fail, because every null that lookUp returns goes
            // through fail.
            statusListener.onError(request, errorCode);
        }
    }
}
