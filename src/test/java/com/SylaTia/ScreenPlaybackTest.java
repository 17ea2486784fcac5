// Playback through each screen as a user taps it: rows, controls, menu, notification, errors.
package com.SylaTia;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {

    private static final int TRACK_MS = 65000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final Class<? extends Activity> screen;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private RecyclerView list;
    private AudioService service;

    public ScreenPlaybackTest(String name, Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // Every asset, file and URL decodes to a track of TRACK_MS unless a test says otherwise.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        Host.install();
        service = Host.service(AudioService.class);
    }

    private void open() {
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        Host.settle();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    private void tapRow(int row) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        list.getChildAt(row).performClick();
        Host.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.settle();
    }

    /** Lets the tracks play on for a while. */
    private void playFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AudioItem row(int row) {
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    private int rowOf(AudioItem.TrackType type) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (row(i).type == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " track");
    }

    private boolean showsPause() {
        return activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    @Test
    public void tappingARowPlaysItAndTheControlsActOnIt() {
        open();
        tapRow(1);
        assertEquals(row(1).title, text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(service.isPlaying());
        assertTrue(showsPause());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.settle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(!showsPause());

        // Play resumes the paused track where it was.
        tap(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(showsPause());
        assertTrue(service.getCurrentPosition() >= 30000 && service.getCurrentPosition() < 31000);

        tap(R.id.next);
        assertEquals(row(2).title, text(R.id.track_title));
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals(row(0).title, text(R.id.track_title));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(-1, service.getDuration());
        assertTrue(!showsPause());
    }

    @Test
    public void repeatOneReplaysRepeatAllWrapsAndOffStopsAtTheEnd() {
        open();
        int last = list.getAdapter().getItemCount() - 1;
        menu(R.id.repeat_mode_single);
        tapRow(0);
        playFor(TRACK_MS + 100);
        assertEquals(row(0).title, text(R.id.track_title));
        assertTrue(service.isPlaying());

        menu(R.id.repeat_mode_all);
        tapRow(last);
        playFor(TRACK_MS + 100);
        assertEquals(row(0).title, text(R.id.track_title));
        assertTrue(service.isPlaying());

        menu(R.id.repeat_mode_off);
        tapRow(last);
        playFor(TRACK_MS + 100);
        assertTrue(service.isStopped());
        assertTrue(!showsPause());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeToastItAndSurviveReopening() {
        open();
        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);

        // Shuffled, next visits every track once.
        tapRow(0);
        Set<String> heard = new HashSet<>();
        int count = list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            heard.add(service.getCurrentItem().uri);
            tap(R.id.next);
        }
        assertEquals(count, heard.size());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        open();
        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    /** Sends the action of the playback notification that has this label. */
    private void notificationAction(int labelId) throws Exception {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        for (Notification.Action action : notification.actions) {
            if (activity.getString(labelId).contentEquals(action.title)) {
                action.actionIntent.send();
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no notification action " + activity.getString(labelId));
    }

    @Test
    public void theNotificationPauseActionPauses() throws Exception {
        open();
        tapRow(0);
        notificationAction(R.string.button_pause);
        assertTrue(service.isPaused());
        assertTrue(!showsPause());
    }

    @Test
    public void theBlueprintOfAnExpandedPlaylistDoesNotReplaceThePlayingOne() throws Exception {
        open();
        tapRow(0);
        // A copy without the playing track, such as an unbuilt blueprint, does not replace it.
        Playlist playing = service.getPlaylist();
        AudioService.onPlaylistExpanded(new Playlist.PlaylistExpander(playing.id, playing.name).build());
        Host.settle();
        notificationAction(R.string.button_next);
        assertEquals(row(1).title, service.getNowPlayingText());
    }

    @Test
    public void aPauseForAnotherAppResumesUnlessTheUserPaused() throws Exception {
        open();
        tapRow(0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.settle();
        assertTrue(!showsPause());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.settle();
        assertTrue(showsPause());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        notificationAction(R.string.button_pause);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.settle();
        assertTrue(service.isPaused());
    }

    @Test
    public void aTrackThatFailsToOpenShowsItsError() {
        open();
        int remote = rowOf(AudioItem.TrackType.REMOTE);
        ShadowMediaPlayer.addException(DataSource.toDataSource(row(remote).uri), new IOException("connection refused"));
        tapRow(remote);
        assertEquals(activity.getString(R.string.error_playing_track, row(remote).title), text(R.id.track_title));
        assertTrue(service.isStopped());
    }

    @Test
    public void aBrokenStreamIsRetriedThenGivenUp() {
        open();
        int live = rowOf(AudioItem.TrackType.LIVE_STREAM);
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(-1, 0);
        broken.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(row(live).uri), broken);
        tapRow(live);
        assertTrue(service.isStreaming());
        for (int i = 0; i < 4; i++) {
            playFor(600);
        }
        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.error_playing_track, row(live).title), text(R.id.track_title));
    }

    @Test
    public void nextWithoutAPlaylistShowsAnErrorInsteadOfPlaying() {
        // Before the playlist manager has run, the screen has no playlist.
        activity = Robolectric.buildActivity(screen).setup().get();
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        Host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistWithoutATrackPlaysItOnceLoaded() {
        open();
        tapRow(1);
        Playlist loaded = service.getPlaylist();
        menu(R.id.stop);
        service.setPlaylist(new Playlist.PlaylistExpander("another", "another").build());
        Intent load = new Intent("com.SylaTia.audio.action.START", null, activity, AudioService.class);
        activity.startService(new Intent("com.SylaTia.audio.action.PLAY", null, activity, AudioService.class)
                .putExtra("com.SylaTia.extra.PLAYLIST_ID", loaded.id)
                .putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 0, load, 0)));
        Host.settle();
        AudioService.onPlaylistLoaded(loaded);
        Host.settle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void anAutoPlayedTrackPlaysOnThroughARotation() {
        controller = Robolectric.buildActivity(screen, new Intent().putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        Host.settle();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(row(1).uri, service.getCurrentItem().uri);
        playFor(5000);

        controller.recreate();
        activity = controller.get();
        Host.settle();
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 5000);

        // Stopped by the user, it stays stopped through the next rotation.
        menu(R.id.stop);
        controller.recreate();
        activity = controller.get();
        Host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void thePausedTimeBlinksOnlyWhileTheScreenIsShown() {
        open();
        tapRow(0);
        tap(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        boolean blinking = blinks(time);

        // Left and come back to, a screen blinks as before.
        controller.pause().stop();
        controller.restart().resume();
        Host.settle();
        assertEquals(blinking, blinks(time));

        controller.pause().stop().destroy();
        assertTrue(!blinks(time));
    }

    /** Whether the view shows and hides by turns over a second. */
    private boolean blinks(View view) {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            seen.add(view.getVisibility());
        }
        return seen.size() == 2;
    }
}
