package cloud.torviria.elgamiditahfid.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stand-in for the podcast host: a small HTTP server on 127.0.0.1 at the port that the track
 * arrays name, serving the feed and audio files kept in stubs/host/files. A path that names no
 * file answers 404; "/" is the host's index page.
 */
public final class PodcastHost {

    public static final int PORT = 18626;
    public static final File FILES = new File("stubs/host/files");

    private static HttpServer server;
    private static volatile File root = FILES;

    private PodcastHost() {
    }

    /**
     * Starts the server once for this process.
     */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/", PodcastHost::serve);
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "podcast-host");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
    }

    /**
     * Serves the files of another folder instead, or again those of FILES.
     */
    public static void serveFrom(File folder) {
        root = folder;
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + PORT + path;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File folder = root;
        File file = new File(folder, "/".equals(path) ? "index.html" : path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(folder.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg"
            : name.endsWith(".xml") ? "application/rss+xml" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}
