// The download cache's rules that the screens rest on: which cache file a download is recorded
// in, what a loaded index keeps, what is refused, and what the capacity drops.
package com.SylaTia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Served by the local server that setUp starts on the same port 8089.
     */
    private static final String TONE = "http://localhost:8089/audio/tone_c.ogg";

    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Host.install();
        // Downloads need mounted storage. One test unmounts it to make a download refuse to start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = Host.serve(8089);
        // Every path gets the same four bytes. Only ".html" paths are labelled as a web page, so
        // that the cache can refuse them.
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/ogg");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("tone".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        // Taken after install, so it is the same instance that Host binds clients to.
        service = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // stop(0) frees the port at once. Host.serve retries if the next test still finds it busy.
        server.stop(0);
    }

    /** A new process: nothing but the files is left. */
    private void restart() {
        // onDestroy and settle let pending saves finish. install then clears the static cache map
        // and the broadcast manager, so only files on disk carry over.
        service.onDestroy();
        Host.settle();
        Host.install();
        service = Host.service(AudioCacheService.class);
    }

    @Test
    public void aDownloadEndingAfterTheCacheFileChangedIsRecordedInItsOwnFile() {
        service.openCache("first.dat");
        Host.settle();
        service.download(TONE);
        // first.dat is switched to second.dat before settle lets the download finish, so the
        // download ends after its file stopped being current.
        service.openCache("second.dat");
        Host.settle();

        assertFalse(service.isDownloaded(TONE));
        assertTrue(new File(AudioCacheService.getCache("first.dat").getPath(TONE)).exists());
        restart();
        service.openCache("first.dat");
        Host.settle();
        assertTrue(service.isDownloaded(TONE));
    }

    @Test
    public void aLoadedIndexKeepsWhatChangedWhileItWasRead() {
        service.openCache("screen.dat");
        Host.settle();
        service.download(TONE);
        Host.settle();
        restart();

        service.openCache("screen.dat");
        // Set before settle, so the change lands while screen.dat is still being read. Both this
        // state and the loaded downloaded flag must survive the load.
        service.setState(TONE, CacheItem.CacheState.PLAYING);
        Host.settle();
        CacheItem item = service.getItem(TONE);
        assertEquals(CacheItem.CacheState.PLAYING, item.state);
        assertTrue(item.downloaded);
        assertTrue(new File(service.getPath(TONE)).exists());
    }

    @Test
    public void aDownloadThatCannotStartLeavesTheCountOfRunningOnesAlone() {
        service.openCache("screen.dat");
        Host.settle();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The refused download must not be counted. If it were, the later download's end would not
        // look like the last one, and the foreground notification would stay.
        assertFalse(service.download(TONE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service.download(TONE);
        Host.settle();

        // The last download to end takes the notification away and saves the index.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(service.getFileStreamPath("screen.dat").exists());
    }

    @Test
    public void aWebPageIsNotTakenForAudio() {
        String page = "http://localhost:8089/index.html";
        service.openCache("screen.dat");
        service.download(page);
        Host.settle();
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertFalse(new File(service.getPath(page)).exists());
    }

    @Test
    public void theLeastRecentlyUsedEntryBeyondTheCapacityTakesItsFileAlong() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records each removed entry's uri and its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        File file = new File(map.getDirectory(), map.generateFilename(TONE));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFilename(TONE, file.getName());
        map.setDownloaded(TONE, true);
        map.setState("b", CacheItem.CacheState.READY);
        // Touching TONE makes "b" the least recently used entry, so adding "c" evicts "b". "b" has
        // no file, and the listener records nothing.
        map.getItem(TONE);
        map.setState("c", CacheItem.CacheState.READY);
        assertTrue(map.contains(TONE));
        assertTrue(deleted.isEmpty());

        // A third entry now evicts TONE, the least recently used. Its file is deleted and the
        // listener reports success.
        map.setState("d", CacheItem.CacheState.READY);
        assertFalse(map.contains(TONE));
        assertFalse(file.exists());
        assertEquals(1, deleted.size());
        assertEquals(TONE + " true", deleted.get(0));
    }

    @Test
    public void aFileLoadedWhileAnotherWasCurrentCanBeLoadedAgain() {
        service.openCache("other.dat");
        Host.settle();
        service.download(TONE);
        Host.settle();
        service.openCache("screen.dat");
        // other.dat is loaded while screen.dat is current, then opened. Loading it again
        // afterwards must still broadcast LOADED exactly once.
        service.loadCache("other.dat");
        Host.settle();
        service.openCache("other.dat");
        Host.settle();

        final List<String> loaded = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.SylaTia.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.add(intent.getStringExtra("com.SylaTia.extra.FILENAME"));
            }
        }, filter);
        service.loadCache("other.dat");
        Host.settle();
        assertEquals(1, loaded.size());
        assertEquals("other.dat", loaded.get(0));
    }

    @Test
    public void aFailedDownloadForAFileNoLongerCurrentTakesTheNotificationAway() {
        service.openCache("first.dat");
        Host.settle();
        // The web page fails after the switch to second.dat, yet that failure must still stop the
        // foreground notification.
        service.download("http://localhost:8089/index.html");
        service.openCache("second.dat");
        Host.settle();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void whatWasSetBeforeTheFirstFileWasOpenedIsKept() {
        // Set before any cache file is open. Opening screen.dat must not drop it.
        service.setState(TONE, CacheItem.CacheState.PLAYING);
        service.openCache("screen.dat");
        Host.settle();
        assertEquals(CacheItem.CacheState.PLAYING, service.getItem(TONE).state);
    }
}
