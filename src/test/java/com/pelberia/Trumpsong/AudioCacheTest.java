/*
 * Robolectric tests of the audio cache: AudioCacheService takes command intents through
 * onStartCommand and starts FileDownloader, AudioCacheSaver and AudioCacheUpdater, which TestHost
 * then runs one intent at a time while delivering local broadcasts. Each test starts from a reset
 * host, a service switched to cache.dat and a receiver recording its broadcasts, serves audio from
 * a local HTTP server, and compares the started services and the broadcast action suffixes in
 * order. The later tests drive AudioCacheMap directly for its least-recently-used eviction,
 * saving, loading, merging and cancelled loads.
 */
package com.pelberia.Trumpsong;

import static com.pelberia.Trumpsong.TestHost.actions;
import static com.pelberia.Trumpsong.TestHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Command actions are this prefix plus DOWNLOAD, DELETE, SAVE_CACHE or LOAD_CACHE.
     */
    private static final String ACTION = "com.pelberia.Trumpsong.AudioCache.action.";
    /**
     * Extra names are this prefix plus FROM_URI, TO_PATH, FILENAME, AUDIO_CACHE_FILENAME, KEY,
     * PATH or ONLY_IF_CHANGED.
     */
    private static final String EXTRA = "com.pelberia.Trumpsong.extra.";
    /**
     * Every test server answers with these bytes, so a downloaded file can be compared with them
     * byte for byte.
     */
    private static final byte[] AUDIO = "ID3 some audio bytes".getBytes(StandardCharsets.UTF_8);

    /**
     * Every server started by serve is kept here so that tearDown can stop it.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Tests clear this list before each action, so only the broadcasts caused by that action are
     * compared.
     */
    private List<Intent> broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Reset must come before record, or receivers and the cache registry from an earlier test
        // would still see and serve this one.
        TestHost.reset();
        String b = "com.pelberia.Trumpsong.AudioCache.broadcast.";
        // actions() keeps only the text after the last dot, so these eight suffixes are what the
        // assertions compare.
        broadcasts = TestHost.record(b + "DOWNLOADING", b + "DOWNLOADED", b + "ALREADY_IN_CACHE", b + "DELETED",
                b + "SAVED", b + "LOADED", b + "ERROR", b + "CANCELLED");
        // A fresh service on cache.dat for every test; savedCacheLoadsInANewService builds its own
        // on other files.
        service = startService("cache.dat");
    }

    @After
    public void tearDown() {
        for (HttpServer server : servers) {
            // A delay of 0 stops each server at once, freeing its port.
            server.stop(0);
        }
    }

    /** A cache service as the host creates it, switched to filename and done loading it. */
    private AudioCacheService startService(String filename) throws Exception {
        // Only created, not started or bound; the load work it kicks off runs in
        // runStartedServices, which is why LOADED or ERROR is already broadcast when this returns.
        AudioCacheService s = Robolectric.buildService(AudioCacheService.class).create().get();
        s.switchToFile(filename, true);
        TestHost.runStartedServices();
        return s;
    }

    /**
     * The server answers every path, so path only sets the file name at the end of the URL.
     */
    private String serve(int status, String type, String path) throws Exception {
        HttpServer server = TestHost.serve(status, type, AUDIO);
        servers.add(server);
        return TestHost.url(server, path);
    }

    /**
     * Returns the services run, in order; an empty list means the service answered without
     * starting any.
     */
    private List<Intent> download(String url) throws Exception {
        broadcasts.clear();
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        return TestHost.runStartedServices();
    }

    @Test
    public void downloadCachesTheFileAndSavesTheCache() throws Exception {
        String url = serve(200, "audio/mpeg", "/track.mp3");
        // Expected run: the FileDownloader first, then the AudioCacheSaver, with broadcasts
        // DOWNLOADING, DOWNLOADED and SAVED.
        List<Intent> ran = download(url);

        Intent downloader = ran.get(0);
        assertEquals(FileDownloader.class.getName(), downloader.getComponent().getClassName());
        assertEquals(url, downloader.getStringExtra(EXTRA + "FROM_URI"));
        String path = downloader.getStringExtra(EXTRA + "TO_PATH");
        // The target file takes its name from the last path segment of the URL, here track.mp3.
        assertTrue(path.endsWith("track.mp3"));
        assertEquals(AudioCacheSaver.class.getName(), ran.get(1).getComponent().getClassName());

        assertTrue(service.isCached(url));
        assertEquals(path, service.getFilePath(url));
        assertEquals(url, service.getFileKey(path));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), actions(broadcasts));

        // Asked again, the cached file answers without a download.
        assertEquals(Collections.emptyList(), download(url));
        // The second request starts no service and moves the item from DOWNLOADED to READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions(broadcasts));
    }

    @Test
    public void alreadyCachedDownloadLeavesNoDownloadRunning() throws Exception {
        String cached = serve(200, "audio/mpeg", "/cached.mp3");
        download(cached);
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        broadcasts.clear();
        assertTrue(bound.download(cached));
        // Only idle here, since a cached URL should start no service that needs running.
        TestHost.idle();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions(broadcasts));
        // The foreground state must be stopped both after the cached answer and after a real
        // download finishes.
        assertTrue(shadowOf(service).isForegroundStopped());

        broadcasts.clear();
        assertTrue(bound.download(serve(200, "audio/mpeg", "/next.mp3")));
        TestHost.runStartedServices();
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), actions(broadcasts));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // A 404 and a 200 with an HTML content type both end in ERROR, and the cache is still
        // saved afterwards.
        for (String url : new String[]{serve(404, "text/plain", "/missing.mp3"), serve(200, "text/html", "/page.mp3")}) {
            download(url);
            assertFalse(service.isCached(url));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
            assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "SAVED"), actions(broadcasts));
        }
    }

    @Test
    public void cancelledDownloadIsNotCached() throws Exception {
        final String url = serve(200, "audio/mpeg", "/track.mp3");
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        // Idling lets the service start the FileDownloader, whose intent is then taken off the
        // started-services queue and run by hand.
        TestHost.idle();
        Intent intent = org.robolectric.Shadows.shadowOf(app()).getNextStartedService();
        org.robolectric.android.controller.IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, intent).create();
        // Destroying before handling makes the download run on a stopped service, which must leave
        // status CANCELLED and no file at TO_PATH.
        downloader.destroy();
        TestHost.handle(downloader.get(), intent);
        TestHost.idle();

        assertFalse(service.isCached(url));
        assertFalse(new File(intent.getStringExtra(EXTRA + "TO_PATH")).exists());
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = serve(200, "audio/mpeg", "/track.mp3");
        download(url);
        final File file = new File(service.getFilePath(url));
        broadcasts.clear();

        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        // Deletion is finished on another thread, so the test polls until any broadcast arrives
        // instead of running services.
        TestHost.await(() -> !broadcasts.isEmpty());

        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(Arrays.asList("DELETED"), actions(broadcasts));
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        String url = serve(200, "audio/mpeg", "/track.mp3");
        download(url);
        String path = service.getFilePath(url);
        broadcasts.clear();
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.dat"), 0, 2);
        TestHost.runStartedServices();
        assertEquals(Arrays.asList("SAVED"), actions(broadcasts));

        // Reset drops the cache registry and receivers, so the new service has to read saved.dat
        // back from disk.
        TestHost.reset();
        broadcasts = TestHost.record("com.pelberia.Trumpsong.AudioCache.broadcast.LOADED",
                "com.pelberia.Trumpsong.AudioCache.broadcast.ERROR");
        AudioCacheService loaded = startService("saved.dat");
        assertEquals(Arrays.asList("LOADED"), actions(broadcasts));
        assertTrue(loaded.isCached(url));
        assertEquals(path, loaded.getFilePath(url));
        // Identity, not equality: the registry hands out the very map the loaded service holds.
        assertTrue(AudioCacheService.getRegisteredCache("saved.dat") == loaded.cache);

        broadcasts.clear();
        // A file that was never written makes the load broadcast ERROR.
        startService("never-saved.dat");
        assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = "https://audio.example.com/other.mp3";
        String path = new File(app().getFilesDir(), "other.mp3").getAbsolutePath();
        // A download finished for other.dat: this service must hand it to an AudioCacheUpdater
        // rather than record it in its own cache.
        android.support.v4.content.LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent(FileDownloader.BROADCAST_DOWNLOADED).addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat")
                        .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", path));
        // sendBroadcast only queues delivery on the main looper, so this clear drops nothing and
        // the DOWNLOADED counted arrives during runStartedServices.
        broadcasts.clear();
        List<Intent> ran = TestHost.runStartedServices();

        assertEquals(AudioCacheUpdater.class.getName(), ran.get(0).getComponent().getClassName());
        assertEquals(Arrays.asList("DOWNLOADED"), actions(broadcasts));
        assertFalse(service.isTracked(url));
        AudioCacheMap other = new AudioCacheMap();
        // Reading other.dat from disk shows the updater wrote the path and DOWNLOADED status
        // there.
        other.load(app(), "other.dat", new CancellableTask());
        assertTrue(other.isCached(url));
        assertEquals(path, other.getPath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, other.get(url).status);
    }

    @Test
    public void updaterAndSaverReplyErrorForMissingExtras() throws Exception {
        List<Intent> errors = TestHost.record(AudioCacheUpdater.BROADCAST_ERROR, AudioCacheSaver.BROADCAST_ERROR);
        AudioCacheUpdater updater = Robolectric.buildIntentService(AudioCacheUpdater.class).create().get();
        // SET_DOWNLOADED without PATH, and a saver intent without a filename, must each reply with
        // an error broadcast and create no other.dat.
        TestHost.handle(updater, new Intent("com.pelberia.Trumpsong.AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat").putExtra(EXTRA + "KEY", "https://a/b.mp3"));
        TestHost.handle(Robolectric.buildIntentService(AudioCacheSaver.class).create().get(), new Intent());
        TestHost.idle();
        assertEquals(2, errors.size());
        assertFalse(app().getFileStreamPath("other.dat").exists());
    }

    /** An updater whose file write meets a CANCEL and the stop that follows it. */
    public static class StoppedUpdater extends AudioCacheUpdater {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            // The CANCEL and onDestroy arrive just as the write opens its file, so the rest of the
            // write runs on a cancelled, destroyed service.
            onStartCommand(new Intent(ACTION_CANCEL), 0, 2);
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    /** A saver whose file write meets a CANCEL and the stop that follows it. */
    public static class StoppedSaver extends AudioCacheSaver {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            // Same timing as StoppedUpdater, using the saver's CANCEL_ACTION.
            onStartCommand(new Intent(CANCEL_ACTION), 0, 2);
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void stopDuringAWriteRepliesCancelled() throws Exception {
        // Each of the two stopped services must reply with exactly one ACTION_CANCELLED.
        List<Intent> cancelled = TestHost.record(AudioCacheUpdater.ACTION_CANCELLED, AudioCacheSaver.ACTION_CANCELLED);
        TestHost.handle(Robolectric.buildIntentService(StoppedUpdater.class).create().get(),
                new Intent("com.pelberia.Trumpsong.AudioCacheUpdater.action.SET_DOWNLOADED").putExtra(EXTRA + "PATH", "/b.mp3")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat").putExtra(EXTRA + "KEY", "https://a/b.mp3"));
        TestHost.handle(Robolectric.buildIntentService(StoppedSaver.class).create().get(),
                new Intent().putExtra(AudioCacheSaver.EXTRA_FILENAME, "cache.dat"));
        TestHost.idle();
        assertEquals(2, cancelled.size());
    }

    @Test
    public void loadOfAnotherFileCanBeRepeated() throws Exception {
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "other.dat"), 0, 2);
        TestHost.runStartedServices();
        // Each LOAD_CACHE of the same file runs exactly one service, so a repeated load of another
        // file is not skipped.
        for (int i = 0; i < 2; i++) {
            service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.dat"), 0, 3);
            assertEquals(1, TestHost.runStartedServices().size());
        }
    }

    @Test
    public void changeDuringASaveIsLeftUnsaved() throws Exception {
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 2);
        // Puts at least 2 ms between the save command and the change that follows it.
        Thread.sleep(2);
        // The change lands after the save command is given but before the saver runs.
        service.cache.setStatus("https://a/late.mp3", CacheItem.Status.QUEUED);
        TestHost.runStartedServices();
        // With ONLY_IF_CHANGED, one service still runs, so the late change counts as not yet
        // saved.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        assertEquals(1, TestHost.runStartedServices().size());
    }

    @Test
    public void mapDropsItsLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records the key and result of every file deletion.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        File a = new File(app().getFilesDir(), "a.mp3");
        assertTrue(a.createNewFile());
        map.setPath("a", a.getPath());
        map.setCached("a", true);
        map.setStatus("b", CacheItem.Status.QUEUED);
        // Touching a makes b the least recently used, so adding c evicts b; b has no file, so the
        // listener is not called.
        map.get("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertFalse(map.contains("b"));
        assertEquals(Collections.emptyList(), deleted);

        // Adding d evicts a, deleting a.mp3 and reporting result true.
        map.setStatus("d", CacheItem.Status.QUEUED);
        assertFalse(map.contains("a"));
        assertFalse(a.exists());
        assertEquals(Arrays.asList("a true"), deleted);
    }

    @Test
    public void mapSavesLoadsAndMerges() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("a", "/a.mp3");
        map.setCached("a", true);
        map.setProgressAndStatus("b", 40, CacheItem.Status.DOWNLOADING);
        // Saved with a cached at /a.mp3 and b downloading at 40 percent.
        map.save(app(), "map.dat", new CancellableTask());

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.setPath("a", "/old.mp3");
        loaded.setPath("c", "/c.mp3");
        // Loading overrides the existing path of a with the saved /a.mp3 and restores b's progress
        // and status.
        loaded.load(app(), "map.dat", new CancellableTask());
        assertTrue(loaded.isCached("a"));
        assertEquals("/a.mp3", loaded.getPath("a"));
        assertEquals(40, loaded.get("b").progress);
        assertEquals(CacheItem.Status.DOWNLOADING, loaded.get("b").status);

        AudioCacheMap merged = new AudioCacheMap();
        merged.setPath("c", "/kept.mp3");
        merged.setPath("d", "/d.mp3");
        // The source wins: c takes /c.mp3 from loaded, while d, absent from loaded, keeps /d.mp3.
        merged.mergeFrom(loaded);
        assertEquals("/c.mp3", merged.getPath("c"));
        assertEquals("/d.mp3", merged.getPath("d"));
        assertTrue(merged.isCached("a"));

        CancellableTask cancelled = new CancellableTask();
        cancelled.cancel();
        AudioCacheMap stopped = new AudioCacheMap();
        // A task cancelled beforehand makes the load add nothing; a missing file throws
        // FileNotFoundException instead.
        stopped.load(app(), "map.dat", cancelled);
        assertFalse(stopped.contains("a"));
        try {
            stopped.load(app(), "none.dat", new CancellableTask());
            throw new AssertionError("no FileNotFoundException");
        } catch (java.io.FileNotFoundException expected) {
        }
    }
}
