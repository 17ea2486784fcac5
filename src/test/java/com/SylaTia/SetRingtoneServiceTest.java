/*
 * Drives SetRingtoneService under Robolectric and checks the broadcasts it sends and the media
 * rows it leaves. setUp serves one asset's bytes from a local HTTP server on port 8089 so that
 * remote tracks can be downloaded, marks external storage mounted, and registers a receiver that
 * records each broadcast action in order. Each test sends intents through set, which runs the
 * service and then idles the main looper so that queued local broadcasts arrive. Assertions then
 * read the default ringtone URIs and query MediaStore rows through copiesIn.
 */
package com.SylaTia;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** SetRingtoneService: what it copies out and sets, and what it refuses. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in the order they arrived; JUnit makes a fresh instance per test, so the list starts
     * empty each time.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Stays null if setUp fails before serve returns, which is why tearDown checks it.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Host.install();
        server = Host.serve(8089);
        // The asset is read once, so the handler serves exactly these bytes and the download test
        // can compare the stored copy against a fresh read.
        final byte[] tone = bytes(app.getAssets().open("audio/tone_c.ogg"));
        // Only this path gets a handler here; the error test's /stream and /audio/missing.ogg have
        // none.
        server.createContext("/audio/tone_c.ogg", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tone);
            }
        });
        server.start();

        // Mounted storage is the default for every test; the error test switches to unmounted only
        // for its last call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One receiver listens for both outcomes, so a single list shows both success and failure
        // order.
        IntentFilter filter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.SylaTia.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver's only job is this recording step.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void downloadsARemoteTrackAndSetsItAsTheAlarm() throws Exception {
        set(new AudioItem("http://localhost:8089/audio/tone_c.ogg", "Remote Light", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_ALARM);

        // The first broadcast must be the success action, not an error.
        assertEquals("com.SylaTia.SetRingtoneService.RINGTONE_SET", broadcasts.get(0));
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // Matching bytes show that the whole download reached the stored copy behind the alarm
        // URI.
        assertArrayEquals(bytes(app.getAssets().open("audio/tone_c.ogg")), bytes(app.getContentResolver().openInputStream(alarm)));
        // The row must sit in the Alarms folder, be flagged as an alarm, and carry the AudioItem's
        // title.
        try (Cursor row = app.getContentResolver().query(alarm, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.TITLE}, null, null, null)) {
            row.moveToFirst();
            // RELATIVE_PATH is stored with a trailing slash, for example "Alarms/".
            assertEquals(Environment.DIRECTORY_ALARMS + "/", row.getString(0));
            assertEquals(1, row.getInt(1));
            assertEquals("Remote Light", row.getString(2));
        }
    }

    @Test
    public void settingATrackAgainReplacesItsCopy() throws Exception {
        // The same item is set twice to test replacement.
        AudioItem tone = new AudioItem("tone_a.ogg", "First Light", "", AudioItem.TrackType.ASSET);
        set(tone, RingtoneManager.TYPE_RINGTONE);
        set(tone, RingtoneManager.TYPE_RINGTONE);

        // After two sets the Ringtones folder holds exactly one row, and it is the current
        // default, so the first copy was replaced rather than joined.
        assertEquals(Collections.singletonList(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString()),
                copiesIn(Environment.DIRECTORY_RINGTONES));
    }

    @Test
    public void whatCannotBeSetEndsInAnError() throws Exception {
        set(new AudioItem("http://localhost:8089/stream", "Live Light", "", AudioItem.TrackType.LIVE_STREAM), RingtoneManager.TYPE_RINGTONE);
        set(new AudioItem("http://localhost:8089/audio/missing.ogg", "Missing", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_NOTIFICATION);
        // The two earlier calls ran with storage mounted, so their errors come from the tracks
        // themselves: a live stream and an unserved file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        set(new AudioItem("tone_b.ogg", "Second Light", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);

        // Three calls give three broadcasts, and all of them must be errors.
        assertEquals(3, broadcasts.size());
        for (String action : broadcasts) {
            assertEquals("com.SylaTia.SetRingtoneService.ERROR", action);
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The failed download left no row behind.
        assertEquals(0, copiesIn(Environment.DIRECTORY_NOTIFICATIONS).size());
    }

    private void set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", "audio")
                .putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", type);
        // Creating, handling and destroying the service runs its work on the test thread before
        // set returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        // Local broadcasts are delivered through the main looper, so they reach the receiver only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The media store rows in the folder. */
    private List<String> copiesIn(String directory) {
        Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        List<String> copies = new ArrayList<>();
        try (Cursor rows = app.getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{directory + "/"}, null)) {
            while (rows.moveToNext()) {
                // Each row becomes the collection URI plus its _id, so it can equal the string
                // form of a default ringtone URI.
                copies.add(collection.buildUpon().appendPath(rows.getString(0)).build().toString());
            }
        }
        return copies;
    }

    /**
     * Reads the stream to its end and closes it even if a read throws.
     */
    private static byte[] bytes(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at end of stream; otherwise only the first count bytes of the buffer
            // are valid.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
