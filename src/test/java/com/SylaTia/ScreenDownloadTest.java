// Downloads through each screen's context menu, as a user long-presses a remote track's row.
package com.SylaTia;

import android.app.Activity;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenDownloadTest {

    /**
     * One run per screen from Screens.all, labelled by the first value in each row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final Class<? extends Activity> screen;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private RecyclerView list;
    private AudioCacheService cacheService;
    private HttpServer server;
    private byte[] tone;
    /**
     * volatile because the server's handler thread reads it while the test thread sets it. Any
     * value other than 200 is answered with headers only and no body.
     */
    private volatile int status = 200;
    /** When set, the server sends the first bytes, then waits for it before sending the rest. */
    private volatile CountDownLatch hold;
    /**
     * Counted down once the first 512 bytes are flushed. A test then knows the download is under
     * way before it cancels.
     */
    private final CountDownLatch firstBytesSent = new CountDownLatch(1);

    public ScreenDownloadTest(String name, Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        Host.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server sends the app's own tone_c.ogg asset, so the downloaded copy can be compared
        // with it byte for byte.
        tone = read(RuntimeEnvironment.getApplication().getAssets().open("audio/tone_c.ogg"));
        // A remote track's URL must name this port and the path below for its download to reach
        // this server.
        server = Host.serve(8089);
        server.createContext("/audio/tone_c.ogg", exchange -> {
            try {
                if (status != 200) {
                    // A length of -1 means that no body follows.
                    exchange.sendResponseHeaders(status, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
                exchange.sendResponseHeaders(200, tone.length);
                OutputStream body = exchange.getResponseBody();
                if (hold != null) {
                    // This split needs the tone to be longer than 512 bytes.
                    body.write(tone, 0, 512);
                    body.flush();
                    firstBytesSent.countDown();
                    // The wait is bounded: with no release, the rest is sent after 10 seconds.
                    hold.await(10, TimeUnit.SECONDS);
                    body.write(tone, 512, tone.length - 512);
                } else {
                    body.write(tone);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Reads to the end of the stream in 4096-byte chunks and then closes the stream.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toByteArray();
    }

    private void open() {
        // setup runs the lifecycle through resume, so the screen is shown before the test finds
        // its list.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        Host.settle();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        cacheService = Host.service(AudioCacheService.class);
    }

    private View rowView(int row) {
        // Measures and lays out the list at 480 by 4000 pixels so the row's view holder is bound.
        // Without a layout pass, findViewHolderForAdapterPosition can return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private String status(int row) {
        return ((TextView) rowView(row).findViewById(R.id.status)).getText().toString();
    }

    private int remoteRow() {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The first cacheable item counts as the remote track. The test fails when the screen
            // has none.
            if (item(i).isCacheable()) {
                return i;
            }
        }
        throw new AssertionError("no remote file");
    }

    private AudioItem item(int row) {
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    /** The titles of the row's context menu. */
    private ContextMenuBuilder longPress(int row) {
        // Fills the menu by asking the row's view for its context menu, as a long-press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rowView(row).createContextMenu(menu);
        return menu;
    }

    private boolean offers(int row, int titleId) {
        ContextMenuBuilder menu = longPress(row);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by title text, because the tests know them only by string id.
            if (activity.getString(titleId).equals(menu.getItem(i).getTitle().toString())) {
                return true;
            }
        }
        return false;
    }

    /** Long-presses the row and taps the entry of that title. */
    private void select(int row, int titleId) {
        ContextMenuBuilder menu = longPress(row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (activity.getString(titleId).equals(item.getTitle().toString())) {
                // Hands the chosen entry to the activity's handler, as the menu does on a real
                // tap.
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no " + activity.getString(titleId) + " in the menu");
    }

    private void choose(int row, int titleId) {
        select(row, titleId);
        // Settles afterwards, so that work posted by the choice has run before the test checks.
        Host.settle();
    }

    /**
     * Polls every 10 ms for up to 10 seconds, settling between checks, and fails with "timed out".
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            Host.settle();
        }
    }

    @Test
    public void downloadAndPlayUsesTheCopyAndDeleteRemovesIt() throws Exception {
        open();
        int row = remoteRow();
        String uri = item(row).uri;
        // Only the downloaded copy can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(cacheService.getPath(uri)))
                ? new ShadowMediaPlayer.MediaInfo(5000, 0) : null);
        // The provider gives the copy a 5000 ms duration and no preparation delay.
        choose(row, R.string.audio_context_menu_download_and_play);
        File copy = new File(cacheService.getPath(uri));
        // The test waits for playing and not for the download, so download-and-play must have
        // finished the copy before playback started.
        await(() -> Host.service(AudioService.class).isPlaying());

        assertArrayEquals(tone, Files.readAllBytes(copy.toPath()));
        assertEquals(activity.getString(R.string.cache_state_downloaded), status(row));
        // Not streaming, so playback uses the local copy.
        assertFalse(Host.service(AudioService.class).isStreaming());
        // Once the track is downloaded, the row no longer offers a download.
        assertFalse(offers(row, R.string.audio_context_menu_download));

        choose(row, R.string.audio_context_menu_delete_download);
        // Both the file and the row's status must go before the row offers a download again.
        await(() -> !copy.exists() && status(row).isEmpty());
        assertTrue(offers(row, R.string.audio_context_menu_download));
    }

    @Test
    public void theIndexOutlivesTheProcess() throws Exception {
        open();
        int row = remoteRow();
        choose(row, R.string.audio_context_menu_download);
        assertEquals(activity.getString(R.string.cache_state_downloaded), status(row));

        // The process ends: activity and services go, and with them all that was in memory.
        controller.pause().stop().destroy();
        // The services are destroyed and Host.install runs again, so the reopened screen has only
        // stored data to go on.
        Host.service(AudioService.class).onDestroy();
        Host.service(AudioCacheService.class).onDestroy();
        Host.settle();
        Host.install();

        open();
        // The same row shows the same status after reopening, so the downloaded state was read
        // back from storage.
        assertEquals(activity.getString(R.string.cache_state_downloaded), status(row));
        assertTrue(offers(row, R.string.audio_context_menu_delete_download));
    }

    @Test
    public void aMissingFileShowsTheError() {
        // Set before open, so the very first request already gets 404.
        status = 404;
        open();
        int row = remoteRow();
        choose(row, R.string.audio_context_menu_download);

        // The toast names the file and the HTTP status.
        assertEquals(activity.getString(R.string.download_failed, "tone_c.ogg", "HTTP 404"), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.cache_state_error), status(row));
        // A failed download leaves no copy behind.
        assertFalse(new File(cacheService.getPath(item(row).uri)).exists());
        assertTrue(offers(row, R.string.audio_context_menu_download));
    }

    @Test
    public void aCancelStopsTheRunningDownload() throws Exception {
        hold = new CountDownLatch(1);
        open();
        int row = remoteRow();
        String uri = item(row).uri;
        // No settle after select, so the download does not run to its end yet.
        select(row, R.string.audio_context_menu_download);
        Host.runOnWorker(FileDownloader.class);
        // Waits until the server has sent the first 512 bytes and is holding the rest.
        assertTrue(firstBytesSent.await(10, TimeUnit.SECONDS));
        await(() -> status(row).equals(activity.getString(R.string.status_downloading)));

        // Cancel is chosen while the server is still holding back the rest of the body.
        choose(row, R.string.audio_context_menu_cancel_download);
        // Releases the server so its handler can finish. By now the client has cancelled.
        hold.countDown();
        await(() -> status(row).equals(activity.getString(R.string.cache_state_cancelled)));

        File copy = new File(cacheService.getPath(uri));
        assertFalse(copy.exists());
        // No partial file ending in .part is left in the folder where the copy would be.
        assertEquals(0, copy.getParentFile().list((dir, name) -> name.endsWith(".part")).length);
        assertFalse(cacheService.isDownloaded(uri));
    }
}
