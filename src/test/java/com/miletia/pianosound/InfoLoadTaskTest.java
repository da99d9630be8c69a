/*
 * Checks the three track info loaders against a local HTTP server and the metadata retriever
 * shadow. Each loader runs as an AsyncTask and hands a TrackMetadata to the callback. lookUp
 * resets that result and waits until it is set. Bad content, HTTP errors, a stopped server and
 * untagged assets must all give the shared empty TrackMetadata, and a cancelled lookup must never
 * call back.
 */
package com.miletia.pianosound;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The track info lookups: StreamInfoLoader, ShoutcastInfoLoader and AssetInfoLoader. */
@RunWith(RobolectricTestRunner.class)
public class InfoLoadTaskTest {
    /**
     * A comma-separated status page; the title field itself holds commas, and /garbage has a
     * non-numeric third field.
     */
    private static final Map<String, String> PAGES = Map.of(
            "/7.html", "<html><body>5,1,9,100,4,128,Band - Song, with commas</body></html>",
            "/garbage", "<html><body>1,1,x,1,1,1,Song</body></html>");
    /**
     * Opened when the /slow request reaches the server.
     */
    private final CountDownLatch slowAsked = new CountDownLatch(1);
    /**
     * Holds the /slow reply until the test releases it, so the lookup is still running when it is
     * cancelled.
     */
    private final CountDownLatch slowAnswer = new CountDownLatch(1);
    private final ServiceHost host = new ServiceHost();
    private HttpServer server;
    private String base;
    private TrackMetadata result;
    private final Callback<TrackMetadata> callback = r -> result = r;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                slowAsked.countDown();
                try {
                    slowAnswer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = PAGES.getOrDefault(path, "").getBytes(UTF_8);
            // Unknown paths get a 404 with no body; -1 marks the empty length.
            exchange.sendResponseHeaders(PAGES.containsKey(path) ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private TrackMetadata lookUp(Runnable start) {
        // Cleared first, so a result left from an earlier lookup cannot end the wait.
        result = null;
        start.run();
        host.await("the lookup's callback", () -> result != null);
        return result;
    }

    @Test
    public void streamLoaderReadsItsServersStatusLine() {
        // Only /7.html returns these values, so the loader's request for this stream uri ends at
        // that page.
        TrackMetadata info = lookUp(() -> new StreamInfoLoader(callback).execute(base + "/stream;listen.mp3"));
        // The fields read in order as current 5, status 1, peak 9, max 100, unique 4 and bitrate
        // 128; everything after the sixth comma is the title.
        assertEquals("Band - Song, with commas", info.getSongTitle());
        assertEquals(5, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void garbageHttpErrorAndNoServerGiveEmpty() {
        // The "x" in the third field makes the page unreadable; assertSame requires the shared
        // empty instance, not an equal copy.
        assertSame(TrackMetadata.empty(), lookUp(() -> new ShoutcastInfoLoader(callback).execute(base + "/garbage")));
        assertSame(TrackMetadata.empty(), lookUp(() -> new ShoutcastInfoLoader(callback).execute(base + "/missing")));
        // With the server stopped the connection fails, which must also give the empty result.
        server.stop(0);
        assertSame(TrackMetadata.empty(), lookUp(() -> new ShoutcastInfoLoader(callback).execute(base + "/7.html")));
    }

    @Test
    public void assetLoaderReadsTheTrackTags() throws Exception {
        AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("audio/piano_c.ogg");
        // The metadata must be keyed by the same descriptor, offset and length the loader reads,
        // or the shadow would return no tags.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(),
                tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "C");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Piano");
        // Artist and title are joined as "artist - title", giving "Piano - C".
        assertEquals("Piano - C", lookUp(() -> new AssetInfoLoader(callback).execute(tagged)).getSongTitle());

        AssetFileDescriptor untagged = RuntimeEnvironment.getApplication().getAssets().openFd("audio/piano_e.ogg");
        assertSame(TrackMetadata.empty(), lookUp(() -> new AssetInfoLoader(callback).execute(untagged)));
    }

    @Test
    public void cancelledLookupDoesNotCallBack() throws Exception {
        ShoutcastInfoLoader loader = new ShoutcastInfoLoader(callback);
        loader.execute(base + "/slow");
        assertTrue(slowAsked.await(10, TimeUnit.SECONDS));
        // Cancelled while the server is still holding the reply; only then is the reply released.
        loader.cancel(true);
        slowAnswer.countDown();
        host.await("the cancelled lookup's end", () -> loader.getStatus() == AsyncTask.Status.FINISHED);
        // The task finished after being cancelled, yet the callback never ran.
        assertNull(result);
    }
}
