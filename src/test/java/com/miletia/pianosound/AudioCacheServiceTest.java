/*
 * Drives AudioCacheService through intents and direct calls. A local HTTP server supplies the
 * audio files, and a receiver records every local broadcast. Each test picks its own map file with
 * switchCache, because maps are kept in a static registry (putCache/getCache) that outlives a
 * test. Tests then wait on broadcasts or item states and check the files, the saved map and the
 * foreground state. setUp must run first, since the service, the base url and the receiver all
 * come from it.
 */
package com.miletia.pianosound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PACKAGE = "com.miletia.pianosound.";
    private static final String EXTRA = PACKAGE + "extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    // Local broadcasts heard, as "<action less PACKAGE> <FROM_URI or FILENAME>".
    private final List<String> heard = new ArrayList<>();
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    private final List<String> fetched = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a /slow response keep writing without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        // Action suffixes, each prefixed with PACKAGE below; the recorder strips PACKAGE again
        // when it logs them.
        for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND"}) {
            filter.addAction(PACKAGE + action);
        }
        // An intent matches a filter only if the filter lists all of the intent's categories, so
        // broadcasts carrying the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        service = host.get(AudioCacheService.class);
    }

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Download broadcasts name a uri, while map file broadcasts such as SAVED and
            // FILE_NOT_FOUND name a FILENAME, so FROM_URI is tried first.
            String subject = intent.getStringExtra(EXTRA + "FROM_URI");
            heard.add(intent.getAction().substring(PACKAGE.length()) + " "
                    + (subject != null ? subject : intent.getStringExtra(EXTRA + "FILENAME")));
        }
    };

    /** LocalBroadcastManager outlives a test: its receivers must go with it. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Stopping the server with delay 0 closes open connections at once, which ends any /slow
        // body still being written.
        host.destroy(AudioCacheService.class);
        server.stop(0);
    }

    /** Audio bytes made of the path; text/html for *.html, 404 for /missing*, a slow endless body for /slow*. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Recorded before answering, so a test can tell whether a uri was ever requested.
        fetched.add(path);
        // Any .html path gets text/html, which lets a test check that a non-audio reply ends in
        // ERROR.
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
        if (path.startsWith("/missing")) {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
        } else if (path.startsWith("/slow")) {
            // Declares 16 MiB but writes only 500 blocks of 1 KiB, one every 20 ms. That is about
            // 512,000 bytes over about 10 seconds, so the download never completes on its own and
            // stays under way long enough to be cancelled.
            exchange.sendResponseHeaders(200, 1 << 24);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        } else {
            byte[] body = body(path);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static byte[] body(String path) {
        // For example, "/one/song.mp3" has 13 characters, so its body is 39,000 bytes; tests
        // rebuild the same bytes from the uri to compare file contents.
        return path.repeat(3000).getBytes();
    }

    private Intent cacheAction(String action, String extra, String value) {
        // The explicit component sends the intent straight to AudioCacheService, whatever the
        // action string.
        return new Intent(PACKAGE + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value);
    }

    /** Puts a downloaded file for uri in the cache, as a finished download leaves it. */
    private File cacheFile(String uri) throws IOException {
        File file = new File(service.cache.createPath(uri));
        // The cache directory may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body("cached"));
        service.cache.setPath(uri, file.getPath());
        // Marked persistent and DOWNLOADED, the item counts as already cached. A DOWNLOAD of this
        // uri then answers ALREADY_IN_CACHE without requesting it.
        service.cache.setPersistent(uri, true);
        service.cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
        return file;
    }

    @Test
    public void downloadsTwoUrisIntoTheCache() throws IOException {
        service.switchCache("job1.dat", false);
        String first = base + "one/song.mp3";
        String second = base + "two/song.mp3";
        // Because AUTOPLAY is set on the first download, this broadcast is expected once that file
        // is ready; the last assert checks it was the first broadcast sent.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(cacheAction("DOWNLOAD", "FROM_URI", first)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        app.startService(cacheAction("DOWNLOAD", "FROM_URI", second));
        // Both start intents are delivered only here, so the two downloads are queued together.
        host.runStartedServices();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The map is saved after the downloads, so once SAVED is heard every assert below is
        // expected to hold.
        host.await("the map saved", () -> heard.contains("AudioCache.broadcast.SAVED job1.dat"));

        for (String uri : new String[] {first, second}) {
            for (String step : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED"}) {
                assertTrue(step, heard.contains("FileDownloader.broadcast." + step + " " + uri));
            }
            CacheItem item = service.getItem(uri);
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertTrue(item.requested);
            File file = new File(service.getFilePath(item.fileName));
            // substring(base.length() - 1) keeps the leading slash, giving "/one/song.mp3", the
            // same path the server built the body from.
            assertArrayEquals(body(uri.substring(base.length() - 1)), Files.readAllBytes(file.toPath()));
            // Reads the map back from disk, so this checks the saved file, not only the map in
            // memory.
            assertTrue(AudioCacheMap.read(app, "job1.dat").isCached(uri));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadAnswersFromTheCacheOrEndsInError() throws IOException {
        service.switchCache("job2.dat", false);
        String cached = base + "cached.mp3";
        String html = base + "page.html";
        String missing = base + "missing.mp3";
        cacheFile(cached);
        for (String uri : new String[] {cached, html, missing}) {
            app.startService(cacheAction("DOWNLOAD", "FROM_URI", uri));
        }
        // The html page fails on its content type and missing.mp3 fails on its 404; both must end
        // as ERROR.
        host.await("two errors", () -> service.cache.getStatus(html) == CacheItem.Status.ERROR
                && service.cache.getStatus(missing) == CacheItem.Status.ERROR);

        assertTrue(heard.contains("AudioCache.broadcast.ALREADY_IN_CACHE " + cached));
        // The cached uri is answered from its file, so the server never sees a request for it.
        assertFalse(fetched.contains("/cached.mp3"));
        // No partial file may be left for a failed download.
        assertFalse(new File(service.cache.getPath(html)).exists());
        assertFalse(new File(service.cache.getPath(missing)).exists());
    }

    @Test
    public void downloadAfterACachedRequestSavesAndStopsTheForeground() throws IOException {
        service.switchCache("job2b.dat", false);
        String cached = base + "cached.mp3";
        String fresh = base + "fresh.mp3";
        cacheFile(cached);
        // The first call is answered from the cache. The second must still start a real download,
        // save the map and then leave the foreground.
        assertTrue(service.downloadSimple(cached));
        assertTrue(service.downloadSimple(fresh));
        host.await("the map saved", () -> heard.contains("AudioCache.broadcast.SAVED job2b.dat"));

        assertTrue(AudioCacheMap.read(app, "job2b.dat").isCached(fresh));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() {
        service.switchCache("job3.dat", false);
        String slow = base + "slow.mp3";
        app.startService(cacheAction("DOWNLOAD", "FROM_URI", slow));
        // Waiting for PROGRESS makes sure the partial file has been created before the cancel.
        host.await("the download under way", () -> heard.contains("FileDownloader.broadcast.PROGRESS " + slow));
        File partial = new File(service.cache.getPath(slow));
        assertTrue(partial.exists());

        // The cancel goes to FileDownloader directly and names both the uri and the map file the
        // download belongs to.
        app.startService(new Intent(PACKAGE + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", slow).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "job3.dat"));
        host.await("cancelled", () -> service.cache.getStatus(slow) == CacheItem.Status.CANCELLED);
        // Cancelling removes the partial file along with setting the CANCELLED status.
        assertFalse(partial.exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        service.switchCache("job4.dat", false);
        String uri = base + "kept.mp3";
        File file = cacheFile(uri);
        app.startService(cacheAction("DELETE", "FROM_URI", uri));
        host.await("deleted", () -> heard.contains("AudioCache.broadcast.DELETED " + uri));

        assertFalse(file.exists());
        // Delete keeps the item in the map but resets it to READY and not requested.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertFalse(service.getItem(uri).requested);
    }

    @Test
    public void savedCacheLoadsBackInANewServiceInstance() {
        service.switchCache("job5.dat", false);
        String uri = base + "paused.mp3";
        // The path is only stored and read back; no file is needed there.
        service.cache.setPath(uri, "/storage/paused.mp3");
        service.setItemPersistent(uri, true);
        service.setItemSizeStatus(uri, 1234, CacheItem.Status.PAUSED);
        service.setPlaybackPosition(uri, 5678);
        app.startService(cacheAction("SAVE_CACHE", "FILENAME", "job5.dat"));
        host.await("saved", () -> heard.contains("AudioCache.broadcast.SAVED job5.dat"));

        // Destroying the service and clearing the registry entry means LOAD_CACHE must read the
        // map from its file.
        host.destroy(AudioCacheService.class);
        AudioCacheService.putCache("job5.dat", null);    // a new process has no map in memory
        app.startService(cacheAction("LOAD_CACHE", "FILENAME", "job5.dat"));
        // A name with no saved file must answer FILE_NOT_FOUND instead of a map.
        app.startService(cacheAction("LOAD_CACHE", "FILENAME", "none.dat"));
        host.await("loaded", () -> AudioCacheService.getCache("job5.dat") != null
                && heard.contains("AudioCacheLoader.broadcast.FILE_NOT_FOUND none.dat"));

        CacheItem item = AudioCacheService.getCache("job5.dat").getItem(uri);
        assertEquals("/storage/paused.mp3", item.path);
        // The file name is the last segment of the stored path: "/storage/paused.mp3" gives
        // "paused.mp3".
        assertEquals("paused.mp3", item.fileName);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        // requested comes back true for an item set persistent before the save.
        assertTrue(item.requested);
        assertEquals(1234, item.size);
        assertEquals(5678, item.playbackPosition);
    }

    @Test
    public void mergeLoadMovesAnOldFileIntoTheCurrentMap() throws IOException {
        // Built directly with capacity 10 and no listener, then written as a separate map file to
        // merge from.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus(base + "old.mp3", CacheItem.Status.DOWNLOADED);
        old.write(app, "old.dat");
        service.switchCache("job5m.dat", false);
        service.setItemStatus(base + "current.mp3", CacheItem.Status.QUEUED);

        // MERGE_AND_DELETE folds old.dat into the current map, so the wait ends when that file is
        // gone.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.dat").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.await("merged", () -> !app.getFileStreamPath("old.dat").exists());

        assertTrue(service.hasItem(base + "old.mp3"));
        assertTrue(service.hasItem(base + "current.mp3"));
        // The merge adds to the registered map object in place, and the old name is dropped from
        // the registry and recorded as not found.
        assertSame(service.cache, AudioCacheService.getCache("job5m.dat"));
        assertNull(AudioCacheService.getCache("old.dat"));
        assertTrue(AudioCacheService.isNotFound(app, "old.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        service.switchCache("job6a.dat", false);
        String uri = base + "other.mp3";
        // The download starts while job6a.dat is current. Its result must go to that file even
        // though job6b.dat is current by the time it ends.
        service.downloadSimple(uri);
        service.switchCache("job6b.dat", false);
        host.await("recorded", () -> heard.contains("AudioCache.broadcast.DOWNLOADED " + uri));

        assertTrue(AudioCacheMap.read(app, "job6a.dat").isCached(uri));
        assertFalse(service.hasItem(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
