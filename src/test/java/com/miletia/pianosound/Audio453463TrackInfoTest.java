/*
 * Opens Track info from a row's context menu for a bundled asset, a live stream and a remote page.
 * It checks the progress dialog and the text of the info dialog that replaces it. A local HTTP
 * server supplies the stream status: /7.html answers with a comma-separated line, and /page with
 * one holding a non-number. The asset's title tag is fed to Robolectric's metadata retriever. A
 * semaphore lets one test hold back the server's answer, so the lookup can be cancelled while it
 * is still running.
 */
package com.miletia.pianosound;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/** Track info on the screen's bundled, live and remote tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio453463TrackInfoTest {
    private final AppHost host = new AppHost();
    /** Held by a test to keep the server's answer back. */
    private final Semaphore answer = new Semaphore(1);
    private HttpServer server;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Acquire then release passes straight through on the free permit; while a test holds
            // the permit, the answer waits until that test releases it.
            answer.acquireUninterruptibly();
            answer.release();
            respond(exchange, "<body>7,1,9,100,4,128,A Song</body>");
        });
        // The x in the third place is not a number, and the test on row 2 expects no stream part
        // from this answer.
        server.createContext("/page", exchange -> respond(exchange, "<body>1,1,x,1,1,1,Song</body>"));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist.Builder playlist = new Playlist.Builder(host.app);
        playlist.id = "Audio453463/playlist_0";
        playlist.className = Audio453463.class.getName();
        playlist.timestamp = System.currentTimeMillis();
        playlist.items = Arrays.asList(AppHost.item("piano_c.ogg", "Middle C", AudioItem.Type.ASSET),
                AppHost.item(base + "/stream", "Radio", AudioItem.Type.LIVE_STREAM),
                AppHost.item(base + "/page", "Page", AudioItem.Type.REMOTE_FILE));
        new Playlist.PlaylistLoader(playlist.build()).save(host.app, "Audio453463_playlist.json");
        // Each openFd makes a new descriptor: the host knows an asset by its offset.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset " + offset);
        // The asset is opened and closed only to learn its start offset, which the transform turns
        // into its data-source key.
        AssetFileDescriptor asset = host.app.getAssets().openFd("audio/piano_c.ogg");
        asset.close();
        // Gives the asset a title tag of "C", which the bundled track's info shows.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset " + asset.getStartOffset()),
                METADATA_KEY_TITLE, "C");
        host.start();
    }

    @After
    public void stop() {
        server.stop(0);
        host.close();
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        // A length of 0 sends a chunked body, so closing the exchange is what ends it.
        exchange.sendResponseHeaders(200, 0);
        exchange.getResponseBody().write(body.getBytes(UTF_8));
        exchange.close();
    }

    /** Long-presses the row and chooses Track info, first in its menu; returns the progress dialog. */
    private Dialog trackInfo(int row) {
        host.list().getChildAt(row).performLongClick();
        // Item 0 of the context menu is Track info.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Waits for the info dialog; returns its shown texts, a space between each two. */
    private String shownInfo() {
        host.services.await("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // innerText joins the texts of the scroll view's children.
        return shadowOf((View) info.findViewById(R.id.scrollview)).innerText();
    }

    @Test
    public void bundledTrackShowsItsTag() {
        Dialog progress = trackInfo(0);
        // The bundled track shows its tag "C", with the stream part offline and all zeros.
        assertEquals("Middle C\n\nC Stream Stream is offline\nListeners: 0 (0 unique)\n"
                + "Peak listeners: 0\nMaximum listeners: 0\nBitrate: 0 kbps Description About Middle C",
                shownInfo());
        assertFalse(progress.isShowing());
    }

    @Test
    public void liveStreamShowsItsServersStatus() {
        trackInfo(1);
        assertEquals("Radio\n\nA Song Stream Stream is online\nListeners: 7 (4 unique)\n"
                + "Peak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps Description About Radio",
                shownInfo());
    }

    @Test
    public void garbageAnswerShowsTitleAndDescriptionOnly() {
        trackInfo(2);
        assertEquals("Page Description About Page", shownInfo());
    }

    @Test
    public void cancelStopsLookupAndInfoSurvivesRecreation() {
        answer.acquireUninterruptibly();
        Dialog progress = trackInfo(1);
        // The running lookup is taken from the activity before cancelling, so the test can wait
        // for it to finish afterwards.
        InfoLoadTask<?> lookup = ((Audio453463) host.controller.get()).infoLoadTask;
        progress.cancel();
        answer.release();
        host.services.await("the lookup", () -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        // The latest dialog is still the cancelled progress dialog, so the finished lookup showed
        // no info dialog.
        assertEquals(progress, ShadowDialog.getLatestDialog());

        trackInfo(0);
        String shown = shownInfo();
        // Recreating the activity must show the same info text again.
        host.controller.recreate();
        assertEquals(shown, shownInfo());
    }
}
