/*
 * Every mutator changes an entry under the map's lock and then calls evictOverflow outside it, so
 * listener calls and file deletions run without the lock held. Entries are created on first write
 * by itemFor. The access-ordered LinkedHashMap moves each key it reads with get or writes to the
 * young end, and this gives the least recently used order that eviction and the JSON file both
 * follow. read and write store the entries as a JSON object with an "items" array.
 */
package cloud.torviria.elgamiditahfid;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of the episodes, keyed by uri, in least recently used order. When more entries
 * than the capacity are held, the least recently used are dropped and their downloaded files
 * deleted. The methods are synchronized, so one map can be handed between the cache services.
 */
public class AudioCacheMap {

    /**
     * With capacity 0, any entry written to it is evicted at once, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface EvictionListener {
        /**
         * @param file the path of the evicted entry's downloaded file
         * @param result whether the file was deleted
         */
        void onEvicted(String key, String file, boolean result);
    }

    public EvictionListener evictionListener;
    public CacheStatusListener.StatusCallback statusListener;

    private final int capacity;
    /**
     * The third argument, true, sets access order: get and put both move a key to the end, so the
     * iterator's first entry is always the eldest.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EvictionListener listener) {
        this.capacity = capacity;
        this.evictionListener = listener;
    }

    public synchronized boolean hasItem(String key) {
        // containsKey is not an access, unlike the get in the other readers, so checking a key
        // leaves its place in the eviction order unchanged.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() instead of null and does not create an entry.
        return item != null ? item : CacheItem.empty();
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        // getIndex and setIndexAndStatus take the lock separately. The status changes and the
        // index stays as it was read; a missing key is created with index -1.
        setIndexAndStatus(key, getIndex(key), status);
    }

    public void setIndexAndStatus(String key, int index, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.index = index;
            // changed is taken before the overwrite, so the listener hears only real transitions.
            changed = item.status != status;
            item.status = status;
        }
        // The field is read once, so the null check and the call use the same listener.
        CacheStatusListener.StatusCallback listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
        evictOverflow();
    }

    public void setIndex(String key, int index) {
        synchronized (this) {
            itemFor(key).index = index;
        }
        evictOverflow();
    }

    public synchronized int getIndex(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.index : -1;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            itemFor(key).downloadRequested = downloaded;
        }
        evictOverflow();
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        // Both are needed: a requested download with no recorded file counts as not downloaded,
        // and so does a file without the flag.
        return item != null && item.downloadRequested && item.fileName != null;
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            // Only the last segment is kept: "/x/y/ab12.mp3" stores "ab12.mp3". getPath rebuilds
            // the full path from getDirectory, whatever directory was given here.
            itemFor(key).fileName = new File(path).getName();
        }
        evictOverflow();
    }

    /**
     * @return the full path of the key's file in the cache directory, or "" when it has none
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * The same key always gets the same path: a hash of the key plus the extension of its last
     * path segment, such as "1a2b3c4d.mp3".
     */
    public String createPath(String key) {
        // getLastPathSegment can be null, for a url with no path, and then no extension is added.
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        // The extension, dot included, is kept when name.length() - dot is at most 5. "ep.mp3"
        // gives 6 - 2 = 4, so ".mp3" is kept; "a.backup1" gives 9 - 1 = 8, so none is kept.
        String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + extension).getPath();
    }

    public String getDirectory() {
        Context context = NetworkChecker.getContext();
        // getExternalFilesDir returns null when shared storage is not available, and then the
        // internal files directory is used. The directory, and every path built from it, can
        // therefore differ between calls.
        File base = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        return new File(base != null ? base : context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Takes over the other map's entries. Where both hold a key, the other map's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map is copied under its own lock and written here under this one, so the two
        // locks are never held together. Two maps merging into each other cannot deadlock.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Each put makes the key the most recent in turn, so the merged keys end up
                // youngest, in the other map's order, and this map's other keys become the first
                // to be evicted.
                items.put(entry.getKey(), entry.getValue().copy());
            }
        }
        evictOverflow();
    }

    /**
     * The caller must hold the lock. An unknown key gets a new CacheItem, which can push the size
     * over capacity until evictOverflow runs.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Drops the least recently used entries beyond the capacity. Only an entry with a downloaded
     * file is reported, after its file is deleted.
     */
    private void evictOverflow() {
        // Each pass removes one entry under the lock and deletes its file after releasing it. The
        // loop stops once the size is at most capacity: with capacity 2 and keys a, b, c, where a
        // is eldest, it removes a and stops.
        while (true) {
            String key;
            String path;
            synchronized (this) {
                if (items.size() <= capacity) {
                    return;
                }
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = eldest.next();
                CacheItem item = entry.getValue();
                key = entry.getKey();
                // The path is built before removal, because the item is gone afterwards. An entry
                // never downloaded gets "" and is dropped without a callback.
                path = item.downloadRequested && item.fileName != null ? new File(getDirectory(), item.fileName).getPath() : "";
                eldest.remove();
            }
            EvictionListener listener = evictionListener;
            // A recorded file that no longer exists is not reported either.
            if (path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                if (listener != null) {
                    listener.onEvicted(key, path, deleted);
                }
            }
        }
    }

    /**
     * Reads a map written by write from the app's files.
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The loaded map has no listeners. items.put here skips evictOverflow, so a file holding
        // more entries than the capacity stays over it until the first mutation.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, count);
            }
            JSONArray array = new JSONObject(text.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown status name; the catch
                // below turns it, and any JSON error, into an IOException.
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                // JSONObject.put drops a key whose value is null, so an entry saved without a file
                // has no "file" field and reads back as null here.
                item.fileName = entry.optString("file", null);
                item.downloadRequested = entry.getBoolean("downloaded");
                item.index = entry.getInt("index");
                map.items.put(entry.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Callers therefore see FileNotFoundException for a missing file and a plain
            // IOException for any other failure.
            throw new IOException("Bad cache file " + filename, e);
        }
        return map;
    }

    /**
     * The lock is held for the whole serialisation, so the file is one consistent snapshot.
     * Iterating entrySet is not an access, so saving leaves the order unchanged. MODE_PRIVATE
     * replaces any earlier file.
     */
    synchronized void write(Context context, String filename) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("file", item.fileName)
                    .put("status", item.status.name())
                    .put("downloaded", item.downloadRequested)
                    .put("index", item.index));
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
