/*
 * Tests three StreamInfoTask kinds: a status-page lookup, an asset's tags, and a URI's tags. Each
 * task reports through found, which stores the AudioItem and the DownloadResult. serve starts a
 * local server on port 8089 whose /7.html returns whatever statusPage holds at request time, so
 * each test sets the page before running its task. run executes the task, then sleeps and idles
 * the main looper until found has set result, failing after 10 s. Robolectric decodes no audio, so
 * the tag tests load their tags, or an exception, into its metadata retriever in advance.
 */
package com.SylaTia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The track-info lookups: a stream server's status page, and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads the page that the test thread writes.
     */
    private volatile String statusPage = "";

    private AudioItem item;
    /**
     * null means found has not been called yet; run relies on this to know when to stop waiting.
     */
    private DownloadResult result;

    @Before
    public void serve() throws Exception {
        Host.install();
        server = Host.serve(8089);
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void readsTheStatusPageOnTheStreamsHost() throws Exception {
        // The fields are read in order: 5 current listeners, 0 status, 9 peak, 50 max, 4 unique,
        // 64 bitrate. The rest is the title, which keeps its own comma and has &amp; turned into
        // &.
        statusPage = "<html><body>5,0,9,50,4,64,Rain, Wind &amp; Sea</body></html>";
        run(new MetadataTask(this::found), "http://localhost:8089/stream");

        // A status lookup hands on no AudioItem.
        assertNull(item);
        assertEquals(0, result.status);
        assertEquals(5, result.currentListeners);
        assertEquals(9, result.peakListeners);
        assertEquals(50, result.maxListeners);
        assertEquals(4, result.uniqueListeners);
        assertEquals(64, result.bitrate);
        assertEquals("Rain, Wind & Sea", result.getSongTitle());
    }

    @Test
    public void anotherPageGivesNoStatus() throws Exception {
        statusPage = "<html><body>Not here, 1</body></html>";
        run(new MetadataTask(this::found), "http://localhost:8089/stream");
        // assertSame requires the shared empty instance itself, not merely an equal one.
        assertSame(DownloadResult.empty(), result);
    }

    @Test
    public void readsTheTagsOfAnAsset() throws Exception {
        // Robolectric decodes no audio: the tags the file carries are handed to its retriever.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_a.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Only the key built from the descriptor is needed afterward.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "First Light");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2020");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Various");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER, "1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "3");

        // A second descriptor for the same asset has the same start offset, so it resolves to the
        // tags registered above.
        run(new AssetInfoTask(this::found), RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_a.ogg"));

        assertSame(DownloadResult.empty(), result);
        assertEquals(AudioItem.TrackType.ASSET, item.type);
        assertEquals("First Light", item.title);
        assertEquals("Tone Ensemble", item.artist);
        assertEquals("Morning Tones", item.album);
        assertEquals("2020", item.year);
        assertEquals("Various", item.albumArtist);
        assertEquals("1", item.discNumber);
        assertEquals("3", item.trackNumber);
    }

    @Test
    public void aFileThatCannotBeReadGivesNoTags() throws Exception {
        String uri = "http://localhost:8089/audio/missing.ogg";
        // The retriever throws for this URI with empty headers; the task must still report, as the
        // next asserts require.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new HashMap<String, String>()),
                new IllegalArgumentException("not found"));

        run(new StreamInfoTask(this::found), uri);

        assertNull(item);
        assertSame(DownloadResult.empty(), result);
    }

    private void found(StreamInfoTask task, AudioItem item, DownloadResult result) {
        this.item = item;
        this.result = result;
    }

    /** Runs the task and waits for it to hand on what it found. */
    private void run(StreamInfoTask task, Object source) throws Exception {
        // Clearing the result makes the loop wait for this run's report and not an earlier one.
        result = null;
        task.execute(source);
        long end = System.currentTimeMillis() + 10000;
        while (result == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            // Runs callbacks posted to the main looper, so a report handed over there reaches
            // found.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
