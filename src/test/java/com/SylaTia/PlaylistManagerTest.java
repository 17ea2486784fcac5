/*
 * Runs one set of tests against each playlist manager class found beside Playlist.class. Each test
 * sends the manager EXPAND, SAVE, LOAD or CANCEL intents, then checks three things: the local
 * broadcasts it sends, the status it stores and the playlist left in its static slot. setUp
 * resolves the class and its action prefix, registers a receiver for the five broadcast names and
 * empties the slot, so each test starts with no playlist. Feed tracks are answered by a local
 * HttpServer built by serveFeeds, and tearDown stops it. The manager's static members are found by
 * reflection, by return and parameter types rather than by name.
 */
package com.SylaTia;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives every *_PlaylistManager in the build through its intents, as its screen does: each is
 * found in the compiled classes, its actions and broadcasts use the prefix
 * com.SylaTia.&lt;name&gt;.PlaylistManager., and the playlist slot is its static Playlist getter/setter.
 * The tracks are Audio589142's arrays (every track type, a feed among them).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras use this fixed prefix for every manager. Actions and broadcasts differ: they carry
     * the manager's name in prefix.
     */
    private static final String EXTRA = "com.SylaTia.PlaylistManager.extra.";
    /**
     * The file that the tests save to and load from. loadOfAFileThatHoldsNoPlaylistReportsAnError
     * writes it with openFileOutput, so the manager reads it from the app's private files.
     */
    private static final String FILENAME = "test_playlist.json";
    /** What the test server's feed holds: two items with audio, one without (left out). */
    static final String[] FEED_TITLES = {"Feed Tone One", "Feed Tone Two"};

    /**
     * name = "{0}" labels each run with the manager's simple class name, which is the first value
     * of each parameter row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() throws Exception {
        // Takes the folder that holds Playlist.class as the compiled classes directory. This works
        // only while the classes are plain files, because File needs a file: URI, not a jar entry.
        File dir = new File(PlaylistManagerTest.class.getClassLoader().getResource("com/SylaTia/Playlist.class").toURI()).getParentFile();
        List<Object[]> managers = new ArrayList<>();
        String[] names = dir.list();
        // File.list returns names in no set order. Sorting them keeps the parameter order, and so
        // the run names, the same every time.
        Arrays.sort(names);
        for (String file : names) {
            // Matches Demo_PlaylistManager.class but not inner classes such as
            // Demo_PlaylistManager$1.class, whose names end in $1.class.
            if (file.endsWith("_PlaylistManager.class")) {
                // Removes the suffix, so Demo_PlaylistManager.class gives Demo_PlaylistManager,
                // which labels the run. The fully qualified name comes second in the row.
                String name = file.substring(0, file.length() - ".class".length());
                managers.add(new Object[]{name, "com.SylaTia." + name});
            }
        }
        return managers;
    }

    /**
     * Only the fully qualified name is kept. The constructor drops the short name, which serves
     * only as the run's label.
     */
    private final String managerName;
    private Class<? extends IntentService> manager;
    private String prefix;
    private Application app;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;

    public PlaylistManagerTest(String name, String className) {
        this.managerName = className;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        Host.install();
        // The cast is unchecked. The tests assume that every class matched by file name extends
        // IntentService.
        manager = (Class<? extends IntentService>) Class.forName(managerName);
        // For example, Demo_PlaylistManager gives com.SylaTia.Demo.PlaylistManager. Actions then
        // append action.EXPAND, and broadcasts append broadcast.PLAYLIST_LOADED and so on.
        prefix = "com.SylaTia." + manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // A filter without CATEGORY_DEFAULT rejects any intent that carries that category, so
        // adding it lets such broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // Local broadcasts reach the receiver only when the main looper runs. handle and the
        // cancel test make that happen by idling the looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The slot is static and outlives each test instance. Clearing it keeps one test's
        // playlist out of the next test.
        setCurrent(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Only the tests that serve feeds set server. serveFeeds itself returns null when no track
        // is a feed.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void expandSavesAndLoadGivesTheSameTracks() throws Exception {
        // The feed must be answerable before EXPAND fetches it. The server listens on the port
        // that the feed URL names.
        server = serveFeeds(array("files"), array("types"), null);
        setCurrent(template());

        // With SAVE_AFTER_EXPANDING true, the manager must send PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED, in that order.
        handle(expandIntent(true));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), receivedNames());
        assertEquals(PlaylistStatus.SAVED, storedStatus());
        Playlist expanded = current();
        // In the expanded slot, each feed entry is replaced by the feed's items that have audio.
        assertEquals(expandedTitles(array("titles"), array("types")), titles(expanded));

        received.clear();
        // Emptying the slot shows that the loaded playlist came from the file and not from memory.
        setCurrent(null);
        handle(loadIntent(FILENAME, 0));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), receivedNames());
        // The load broadcast names the playlist by the id that the expanded one had, so the id
        // survives a save and a load.
        assertEquals(expanded.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = current();
        // A different object with the same content, because the load built it again from the file.
        assertNotSame(expanded, loaded);
        assertEquals(titles(expanded), titles(loaded));
        for (int i = 0; i < expanded.size(); i++) {
            assertTrue(expanded.getItem(i).isSameAs(loaded.getItem(i)));
        }
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeReportsStale() throws Exception {
        setCurrent(template());
        // SAVE stores the template without expanding it, so no server is needed.
        handle(new Intent(prefix + "action.SAVE", null, app, manager).putExtra(EXTRA + "FILENAME", FILENAME));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), receivedNames());

        received.clear();
        // Waits 50 ms so that the saved file is older than the 10 ms max age passed to the load
        // below.
        Thread.sleep(50);
        handle(loadIntent(FILENAME, 10));
        assertNotLoaded(PlaylistStatus.STALE);
    }

    @Test
    public void loadOfAMissingFileReportsNotFound() throws Exception {
        // No file of that name was ever written, so the load must fail with NOT_FOUND.
        handle(loadIntent("absent.json", 0));
        assertNotLoaded(PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void loadOfAFileThatHoldsNoPlaylistReportsAnError() throws Exception {
        // The file exists and is fresh but does not parse, so the failure must be ERROR_LOADING
        // and not NOT_FOUND.
        OutputStream out = app.openFileOutput(FILENAME, Context.MODE_PRIVATE);
        out.write("<html>not a playlist</html>".getBytes(StandardCharsets.UTF_8));
        out.close();
        handle(loadIntent(FILENAME, 0));
        assertNotLoaded(PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandOrSaveWithNoPlaylistReportsAnError() throws Exception {
        // setUp left the slot null, so there is no playlist to expand and none to save.
        handle(expandIntent(true));
        assertError(PlaylistStatus.ERROR_EXPANDING);

        received.clear();
        handle(new Intent(prefix + "action.SAVE", null, app, manager).putExtra(EXTRA + "FILENAME", FILENAME));
        assertError(PlaylistStatus.ERROR_SAVING);
    }

    /**
     * Checks the three places where a failure shows: one ERROR broadcast only, its STATUS extra as
     * the enum name, and the status the manager stored.
     */
    private void assertError(PlaylistStatus status) throws Exception {
        assertEquals(Arrays.asList("ERROR"), receivedNames());
        assertEquals(status.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, storedStatus());
    }

    /** The manager's worker is blocked fetching the feed; CANCEL from the main thread ends it. */
    @Test
    public void cancelStopsARunningExpand() throws Exception {
        // requested tells the test that the worker has reached the server. release holds back the
        // response, so the worker stays inside the fetch until CANCEL comes.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server = serveFeeds(array("files"), array("types"), () -> {
            requested.countDown();
            // The wait is bounded: if CANCEL never arrives, the handler still returns after 20
            // seconds.
            release.await(20, TimeUnit.SECONDS);
        });
        setCurrent(template());
        // The service is only created. Calling onStartCommand hands each intent to the
        // IntentService's worker thread, which leaves this thread free to send CANCEL.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
        try {
            // Saving is off, so a cancelled run has no save to report.
            controller.get().onStartCommand(expandIntent(false), 0, 1);
            // Ensures that CANCEL is sent while the worker is inside the fetch, not before EXPAND
            // has started.
            assertTrue("the feed was never requested", requested.await(10, TimeUnit.SECONDS));

            // The worker's queue is busy with EXPAND, so the manager has to act on this CANCEL
            // while that EXPAND is still running.
            controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 2);
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            // Polls for up to 10 seconds. Each pass idles the main looper so that an ERROR
            // broadcast posted by the worker gets delivered.
            while (received.isEmpty() && System.nanoTime() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            // Runs in finally, so the server's handler is released and the service destroyed even
            // when an assertion above fails.
            release.countDown();
            controller.destroy();
        }
        assertEquals(Arrays.asList("ERROR"), receivedNames());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, storedStatus());
    }

    /** A CANCEL that reaches the manager before its EXPAND is handled ends that EXPAND as cancelled, reported once. */
    @Test
    public void anExpandAfterACancelReportsOnlyTheCancel() throws Exception {
        setCurrent(template());
        // create does not handle EXPAND; handleIntent below does. CANCEL therefore reaches
        // onStartCommand first, as when a CANCEL overtakes a queued EXPAND.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, expandIntent(false)).create();
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 1);
        // handleIntent runs the queued EXPAND on this thread, and destroy ends the service before
        // the looper delivers its broadcasts.
        controller.handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertError(PlaylistStatus.CANCELLED_EXPANDING);
    }

    /** The playback service, playing the playlist that is expanded, goes on with the expanded one. */
    @Test
    public void aPlayingServiceTakesTheExpandedPlaylist() throws Exception {
        server = serveFeeds(array("files"), array("types"), null);
        Playlist playing = template();
        setCurrent(playing);
        AudioService service = Host.service(AudioService.class);
        // The service gets the same object that sits in the slot, so it is playing the playlist
        // that EXPAND replaces.
        service.setPlaylist(playing);
        service.onStartCommand(new Intent("com.SylaTia.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.SylaTia.extra.TRACK_INDEX", 0), 0, 1);
        // Runs what PLAY posted, so playback of track 0 has started before the expand.
        shadowOf(Looper.getMainLooper()).idle();

        // Saving is off, so PLAYLIST_EXPANDED must be the only broadcast.
        handle(expandIntent(false));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), receivedNames());
        // The same instance, not an equal copy: the service now holds the expanded playlist from
        // the slot.
        assertSame(current(), service.getPlaylist());
        // Assumes that the first array entry is a track and not a feed. A feed there would turn
        // into Feed Tone One.
        assertEquals(array("titles")[0], service.getCurrentItem().title);
    }

    private void assertNotLoaded(PlaylistStatus status) throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), receivedNames());
        assertEquals(status.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, storedStatus());
    }

    private Playlist template() {
        // Builds the unexpanded playlist from the same four arrays that expandIntent passes by id,
        // so the expansion starts from matching input.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Test/playlist";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        return expander.addTracks(app, R.array.Audio589142_track_files, R.array.Audio589142_track_titles,
                R.array.Audio589142_track_descriptions, R.array.Audio589142_track_types).build();
    }

    /**
     * The four arrays go in as resource ids, and the manager reads the arrays itself.
     */
    private Intent expandIntent(boolean save) {
        return new Intent(prefix + "action.EXPAND", null, app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio589142_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio589142_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio589142_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio589142_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /** The manager's own load intent (its static factory, as its screen calls it), with a max age when given. */
    private Intent loadIntent(String filename, long maxAge) throws Exception {
        Intent intent = (Intent) staticMethod(Intent.class, Context.class, String.class).invoke(null, app, filename);
        // A max age of 0 leaves the extra off instead of sending a zero age.
        return maxAge != 0 ? intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge) : intent;
    }

    /** The status as the manager's own static getter reads it back from its preferences. */
    private PlaylistStatus storedStatus() throws Exception {
        // The getter is found by its signature alone, which is a PlaylistStatus return and one
        // ContextWrapper parameter.
        Method getter = staticMethod(PlaylistStatus.class, ContextWrapper.class);
        return (PlaylistStatus) getter.invoke(null, app);
    }

    /**
     * Returns the first declared static method whose return type and parameter types match
     * exactly. setAccessible allows a private method to be called, and the test fails when no
     * method matches. getDeclaredMethods has no set order, so two matches would make the choice
     * arbitrary.
     */
    private Method staticMethod(Class<?> returns, Class<?>... parameters) {
        for (Method m : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && Arrays.equals(m.getParameterTypes(), parameters)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError(manager.getSimpleName() + " has no static " + returns.getSimpleName() + " method");
    }

    /** Runs one intent on a new manager instance, as the system does, and delivers its broadcasts. */
    private void handle(Intent intent) {
        // Each start gets a new instance. create, handleIntent and destroy all run on this thread,
        // so the work is finished on return, and idling the looper then delivers the queued local
        // broadcasts.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> receivedNames() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Removes prefix plus "broadcast.", so
            // com.SylaTia.Demo.PlaylistManager.broadcast.ERROR becomes ERROR.
            names.add(intent.getAction().substring((prefix + "broadcast.").length()));
        }
        return names;
    }

    private String[] array(String kind) {
        Resources r = app.getResources();
        // Looks the array up by name, so array("titles") reads Audio589142_track_titles, the same
        // strings that the R.array ids point to.
        return r.getStringArray(r.getIdentifier("Audio589142_track_" + kind, "array", app.getPackageName()));
    }

    /**
     * The setter is the static void method that takes one Playlist. The getter is the static
     * method with no arguments that returns Playlist.
     */
    private Method slot(boolean setter) {
        for (Method m : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && (setter
                    ? m.getReturnType() == void.class && Arrays.equals(m.getParameterTypes(), new Class<?>[]{Playlist.class})
                    : m.getReturnType() == Playlist.class && m.getParameterTypes().length == 0)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError(manager.getSimpleName() + " has no static Playlist " + (setter ? "setter" : "getter"));
    }

    private void setCurrent(Playlist playlist) throws Exception {
        slot(true).invoke(null, playlist);
    }

    private Playlist current() throws Exception {
        return (Playlist) slot(false).invoke(null);
    }

    static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    /** The titles a playlist of these arrays has once each feed entry is replaced by the feed's items. */
    static List<String> expandedTitles(String[] titles, String[] types) {
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // types must be at least as long as titles, or this index goes out of bounds.
            if ("feed".equals(types[i])) {
                expected.addAll(Arrays.asList(FEED_TITLES));
            } else {
                expected.add(titles[i]);
            }
        }
        return expected;
    }

    /**
     * A wait that runs inside the server's handler before it answers. It may throw.
     */
    interface Stall {
        void run() throws Exception;
    }

    /**
     * Serves each feed entry of the arrays as RSS on localhost, on the port and path its URL names;
     * other paths answer 404. A stall, when given, runs before the feed is answered.
     */
    static HttpServer serveFeeds(String[] files, String[] types, Stall stall) throws Exception {
        // Stays null until the first feed entry. Every feed shares one server, which is opened on
        // the first feed's port, so all feed URLs must name that port.
        HttpServer server = null;
        for (int i = 0; i < files.length; i++) {
            if (!"feed".equals(types[i])) {
                continue;
            }
            // A feed entry's file value is the feed URL itself. Its port chooses the server and
            // its path chooses the context.
            URI uri = URI.create(files[i]);
            if (server == null) {
                server = Host.serve(uri.getPort());
            }
            // Enclosure URLs use the feed's port. Only the item titles are checked, not these
            // files.
            String base = "http://localhost:" + uri.getPort() + "/audio/";
            byte[] rss = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Tones</title>"
                    + "<item><title>" + FEED_TITLES[0] + "</title><description>The first tone</description>"
                    + "<enclosure url=\"" + base + "feed_one.ogg\" type=\"audio/ogg\" length=\"1\"/></item>"
                    + "<item><title>Notes only</title><description>No audio here</description></item>"
                    + "<item><title>" + FEED_TITLES[1] + "</title>"
                    + "<enclosure url=\"" + base + "feed_two.ogg\" type=\"audio/ogg\" length=\"1\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            // createContext throws IllegalArgumentException for a path that is already registered,
            // so two feed entries must not share a path.
            server.createContext(uri.getPath(), exchange -> {
                try {
                    if (stall != null) {
                        stall.run();
                    }
                    // The length is the byte count of the UTF-8 body, not the string length.
                    exchange.sendResponseHeaders(200, rss.length);
                    exchange.getResponseBody().write(rss);
                } catch (Exception e) {
                    // the client has gone (cancelled)
                } finally {
                    // Closing in finally ends the exchange even when the stall or the write
                    // throws.
                    exchange.close();
                }
            });
        }
        if (server != null) {
            // The server starts only after all contexts exist. When no entry is a feed this
            // returns null, and tearDown then skips stop.
            server.start();
        }
        return server;
    }
}
