/*
 * Tests the audio cache service through DeviceHost: downloads from the podcast host, errors,
 * cancels, deletes, saving and reloading the cache file, merging, and eviction. Every test starts
 * with a new host, records the cache broadcasts, and selects test_cache.dat before acting. Results
 * are checked through the service's getters, the files on disk and the last recorded broadcast of
 * each action. Starts the service makes are handed to it only inside runUntil and settle, so each
 * test waits on a condition before asserting.
 */
package cloud.torviria.elgamiditahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import cloud.torviria.elgamiditahfid.host.PodcastHost;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every cache broadcast action; EXTRA is the prefix of their extra keys.
     */
    private static final String CACHE = "cloud.torviria.elgamiditahfid.AudioCache.broadcast.";
    private static final String EXTRA = "cloud.torviria.elgamiditahfid.extra.";
    private static final String EPISODE = PodcastHost.url("/podcast26210/episode1.mp3");

    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceHost device;
    private AudioCacheService cache;
    private Broadcasts broadcasts;
    private final String cacheFile = "test_cache.dat";

    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        cache = device.service(AudioCacheService.class);
        // Recording starts before selectCache, so the LOADED that the selection leads to is
        // captured.
        broadcasts = Broadcasts.record(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "ERROR",
                                       CACHE + "SAVED", CACHE + "LOADED");
        cache.selectCache(cacheFile);
        // Lets the load of the selected file finish before a test changes entries.
        device.settle();
    }

    private void download(String uri) {
        assertTrue(cache.download(uri, false));
        // Waits for either end state so a failed download returns at once instead of running into
        // the timeout; the tests check which state it was.
        assertTrue(device.runUntil(() -> cache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADED
                                         || cache.getStatus(uri) == CacheItem.CacheStatus.ERROR));
    }

    @Test
    public void downloadEndsDownloadedWithTheFileOnDisk() {
        download(EPISODE);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(EPISODE));
        // The cached copy must have the same length as the file the host serves.
        assertEquals(new File(PodcastHost.FILES, "podcast26210/episode1.mp3").length(), new File(cache.getPath(EPISODE)).length());
        Intent statusChange = broadcasts.last(CACHE + "STATUS_CHANGE");
        assertEquals(EPISODE, statusChange.getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADED", statusChange.getStringExtra(EXTRA + "STATUS"));
        assertEquals(EPISODE, broadcasts.last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Asked again, the file is already there: no download starts and no notification stays.
        assertTrue(cache.download(EPISODE, false));
        // The second request returns true without leaving a foreground notification.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsAsAnErrorAboutThatFile() {
        // The host's root answers with an HTML page, which the service must reject by its content
        // type.
        String page = PodcastHost.url("/");
        download(page);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(page));
        Intent error = broadcasts.last(CACHE + "ERROR");
        assertEquals(page, error.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // No partial file may stay behind after the error.
        assertFalse(new File(cache.getPath(page)).exists());
    }

    @Test
    public void cancelEndsCancelled() throws Exception {
        // Port 0 picks a free port; the thread accepts one connection and holds it open without
        // answering, so the download stays in DOWNLOADING until it is cancelled.
        try (ServerSocket silentHost = new ServerSocket(0)) {
            Thread accept = new Thread(() -> {
                try (Socket connection = silentHost.accept()) {
                    Thread.sleep(20000);
                } catch (Exception e) {
                    // The test is over.
                }
            });
            accept.start();
            String stalled = "http://127.0.0.1:" + silentHost.getLocalPort() + "/episode.mp3";
            assertTrue(cache.download(stalled, false));
            assertTrue(device.runUntil(() -> cache.getStatus(stalled) == CacheItem.CacheStatus.DOWNLOADING));
            cache.cancelDownload(stalled);
            assertTrue(device.runUntil(() -> cache.getStatus(stalled) == CacheItem.CacheStatus.CANCELLED));
            assertTrue(shadowOf(cache).isForegroundStopped());
            // Wakes the holding thread so it closes its connection; the resources block then
            // closes the server socket.
            accept.interrupt();
        }
    }

    /**
     * A cancel ends only its own download, and the downloader stops with its newest start id, as
     * a device needs, once the other download has ended.
     */
    @Test
    public void cancellingOneDownloadLetsTheOtherFinish() {
        String other = PodcastHost.url("/podcast26210/episode2.mp3");
        assertTrue(cache.download(EPISODE, false));
        assertTrue(cache.download(other, false));
        // The cancel is issued before any recorded start has been dispatched, so it can reach the
        // second download before its transfer begins.
        cache.cancelDownload(other);
        assertTrue(device.runUntil(() -> cache.getStatus(other) == CacheItem.CacheStatus.CANCELLED
                                         && cache.getStatus(EPISODE) == CacheItem.CacheStatus.DOWNLOADED));
        assertFalse(new File(cache.getPath(other)).exists());
        assertTrue(new File(cache.getPath(EPISODE)).exists());
        // stopSelf with a start id stops the service only when that id is the newest: with starts
        // 3 and 4, stopping with 3 would leave it running, so the id used must equal the last one
        // DeviceHost gave out.
        assertEquals(device.lastStartId(FileDownloader.class),
                     shadowOf(device.service(FileDownloader.class)).getStopSelfId());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        download(EPISODE);
        String path = cache.getPath(EPISODE);
        assertTrue(cache.deleteCachedFile(EPISODE));
        // The deletion is confirmed by broadcast, so the test waits for it before checking the
        // disk.
        assertTrue(device.runUntil(() -> broadcasts.last(CACHE + "DELETED") != null));
        assertEquals(EPISODE, broadcasts.last(CACHE + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(EPISODE));
    }

    @Test
    public void savedCacheFileLoadsBackWithStatusAndPosition() throws InterruptedException {
        // The index is kept with the status, so a PAUSED entry at 4321 must come back as 4321
        // unless saved again.
        cache.setIndexAndStatus(EPISODE, 4321, CacheItem.CacheStatus.PAUSED);
        AudioCacheService.requestSave(context, cache);
        assertTrue(device.runUntil(() -> broadcasts.last(CACHE + "SAVED") != null));
        Thread.sleep(10);
        // Paused again further on: only the position changes.
        cache.setIndexAndStatus(EPISODE, 6789, CacheItem.CacheStatus.PAUSED);
        // Not waited on here; reloadInANewProcess settles first, so this save finishes before the
        // service is destroyed.
        AudioCacheService.requestSave(context, cache);
        reloadInANewProcess();
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(EPISODE));
        assertEquals(6789, cache.getIndex(EPISODE));
    }

    @Test
    public void aChangeWhileTheFileIsWrittenIsSavedNext() throws InterruptedException {
        cache.setIndexAndStatus(EPISODE, 4321, CacheItem.CacheStatus.PAUSED);
        AudioCacheService.requestSave(context, cache);
        // The saver writes the file; its SAVED waits on the main thread.
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The saver is run by hand on the test thread: the file is written now, while the SAVED
        // broadcast it causes stays queued on the main looper.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(10);
        cache.setIndexAndStatus(EPISODE, 6789, CacheItem.CacheStatus.PAUSED);
        // Delivers that SAVED after the change to 6789, the case where a newer change must not be
        // lost.
        device.settle();
        AudioCacheService.requestSave(context, cache);
        reloadInANewProcess();
        // The reloaded index proves the second save wrote the 6789 made while the first save was
        // pending.
        assertEquals(6789, cache.getIndex(EPISODE));
    }

    /**
     * Imitates a process restart: lets saves finish, destroys the service, drops the in-memory
     * map, and creates a fresh service that must read the file back.
     */
    private void reloadInANewProcess() {
        device.settle();
        device.destroy(AudioCacheService.class);
        device.settle();
        // A new process holds no cache maps.
        AudioCacheService.putCache(cacheFile, null);
        cache = device.service(AudioCacheService.class);
        cache.selectCache(cacheFile);
        // Done only once a LOADED broadcast names this file.
        assertTrue(device.runUntil(() -> cacheFile.equals(loaded())));
    }

    @Test
    public void entriesSetBeforeTheFirstSelectionStayWithTheSelectedFile() {
        // A new instance that has selected no file yet, so the entry below is set with no cache
        // chosen.
        device.destroy(AudioCacheService.class);
        cache = device.service(AudioCacheService.class);
        cache.setIndexAndStatus(EPISODE, 1234, CacheItem.CacheStatus.PAUSED);
        // This file has never been saved, so the selection must keep the entry set before it
        // rather than replace it with an empty map.
        cache.selectCache("unsaved_cache.dat");
        device.settle();
        assertEquals(1234, cache.getIndex(EPISODE));
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(EPISODE));
    }

    private String loaded() {
        Intent intent = broadcasts.last(CACHE + "LOADED");
        // Null until the first LOADED; later calls give the file name of the newest one.
        return intent != null ? intent.getStringExtra(EXTRA + "FILENAME") : null;
    }

    @Test
    public void mergingTheSharedCacheFileTakesItsEntriesAndDeletesIt() {
        // The shared file is first filled with one saved entry.
        cache.selectCache("audio_cache.dat");
        device.settle();
        cache.setIndexAndStatus(EPISODE, 1234, CacheItem.CacheStatus.PAUSED);
        AudioCacheService.requestSave(context, cache);
        assertTrue(device.runUntil(() -> broadcasts.last(CACHE + "SAVED") != null));
        cache.selectCache(cacheFile);
        device.settle();
        // Dropping the shared file's in-memory map makes the merge read it from disk.
        AudioCacheService.putCache("audio_cache.dat", null);
        // -1 is the index the service reports for an entry it does not hold.
        assertEquals(-1, cache.getIndex(EPISODE));

        cache.mergeCache("audio_cache.dat");
        // The merge is done once the shared file has been loaded and deleted from app storage.
        assertTrue(device.runUntil(() -> "audio_cache.dat".equals(loaded()) && !context.getFileStreamPath("audio_cache.dat").exists()));
        assertEquals(1234, cache.getIndex(EPISODE));
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(EPISODE));
    }

    @Test
    public void evictionPastTheCapacityDeletesTheOldestFile() {
        download(EPISODE);
        String path = cache.getPath(EPISODE);
        // With a capacity of N, these N new entries plus the downloaded episode make N + 1, one
        // past capacity, and the episode is the oldest.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            // These keys are never fetched; status NONE only adds entries to the cache.
            cache.setStatus("episode" + i, CacheItem.CacheStatus.NONE);
        }
        device.settle();
        assertFalse(new File(path).exists());
        assertFalse(cache.hasItem(EPISODE));
        assertEquals(EPISODE, broadcasts.last(CACHE + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }
}
