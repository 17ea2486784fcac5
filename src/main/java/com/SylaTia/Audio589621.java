/*
 * Shows one playlist of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and hands playback to a bound AudioService and downloads to a bound AudioCacheService.
 * The playlist is either built at once from resource arrays or requested from the
 * Audio589621_PlaylistManager service; PlaylistManagerReceiver takes the result from its local
 * broadcast and passes it on to the audio service. AudioServiceReceiver keeps the seek bar, times,
 * title and buttons in step with playback. CacheSyncTask checks cache entries against the files on
 * disk off the main thread. Services are bound and receivers registered in onStart and released in
 * onStop, and shuffle and repeat modes are kept in shared preferences.
 */
package com.SylaTia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows. `audioService` and `audioCacheService` are null
 * until their connections report in, so nearly every method checks them before use.
 */
public class Audio589621 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Receives playback broadcasts from AudioService through LocalBroadcastManager. Every
     * broadcast is dropped while isPlaylistActive is false, which is the case when no service is
     * bound, no playlist exists or the service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // If not playing this playlist, then ignore the message
            if (!isPlaylistActive()) return;

            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {

                // Audio Service state has changed
                String state = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant, because
                // valueOf throws for any other string.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // A new track is starting. The title comes from the service, the Pause button
                    // is shown, the time marker stops blinking and the position goes back to 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // The seek bar field is cleared in onStop, so it is looked up again here
                    // before being reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        // The title is blanked unless it already shows the no-track text, so that
                        // text survives a stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // updatePlaybackUi sets the seek range, both times and the title, and starts
                    // the one-second progress updater when the service reports that it is playing.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    // Paused shows Play and starts the blinker, which flips the current time view
                    // between visible and invisible on each run.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }

                // Every row is rebound after a state change, so the list shows the new playback
                // state of its tracks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {

                // Audio Service current position has changed
                if (seekBar != null) {
                    // The position extra becomes the seek bar progress and, through TimeFormatter,
                    // the current time text. A missing extra counts as 0.
                    int position = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Audio Service text has changed
                String message = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no-track string. Example: while the service is
                // stopped and the Stopped case has blanked the title, statusText is "", which
                // differs from the no-track text, so a new non-empty text is replaced by "" and
                // the title stays blank.
                if ((message == null) || (message.length() == 0))
                    message = getString(R.string.no_track);
                else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))))
                        message = "";
                }

                // setTrackTitle also stores the text in statusText, which updatePlaybackUi tests
                // and onSaveInstanceState keeps.
                setTrackTitle(message);

            } else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {

                // New track from the audio service

            } else if ("com.SylaTia.broadcast.ERROR".equals(action)) {

                // A broadcast without a message leaves the current title as it is.
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receives the AudioCacheService broadcasts registered in onStart. STATUS_CHANGE only redraws
     * the list, LOADED also starts a sync pass, and ERROR also shows a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Rows show their track's download state, so every cache broadcast redraws the list. A
            // loaded cache is checked against the files on disk. An error shows its message, which
            // the service puts in ERROR_MESSAGE or, for a download, in FILE.
            String action = intent.getAction();
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                // showToast ignores null and empty text, so an error that has neither extra shows
                // nothing.
                showToast((message != null) ? message : intent.getStringExtra("com.SylaTia.extra.FILE"));
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * A running cache pass is cancelled and a new one started over the current playlist.
     */
    private void startCacheSync() {
        // The old pass is cancelled with interruption allowed. Its onPostExecute tests
        // isCancelled, so a stale result never redraws the list.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // The activity reference must be set before execute, because doInBackground reads the
        // playlist and both services only through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Registered for the two SetRingtoneService result actions; setAsSound is the method that
     * starts that service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives Audio589621_PlaylistManager broadcasts. A loaded or expanded playlist does not
     * travel in the intent; it is read from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // `restart` is computed before `playlist` is replaced, so it compares the service's
            // playlist with the old one.
            if ("com.SylaTia.Audio589621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the new playlist to the service only if it has none or plays this playlist
                boolean restart = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));

                // Cache information from current playlist
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                // Both modes are read before the swap. getShuffleMode and getRepeatMode consult
                // the saved preferences before the playlist, so the new playlist takes on the
                // user's saved modes.
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // Get playlist from loader
                Playlist loadedPlaylist = Audio589621_PlaylistManager.getCurrentPlaylist();
                // When the manager offers no playlist, the current playlist, the service and the
                // list all stay untouched.
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    // Restore state from old playlist
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Switch playlists without interrupting what is playing now
                    if ((audioService != null) && (playlist != null)) {
                        // `switchPlaylist` stays true when the service has no playlist, holds one
                        // that matches the new one, or holds the same playlist with other
                        // contents. Only a service that plays a different playlist turns it false.
                        boolean switchPlaylist = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.sync();
                            // A matching playlist needs no index mapping. The same playlist with
                            // changed contents gets its current index moved onto the track being
                            // played.
                            if (!servicePlaylist.matches(playlist)) {
                                if (servicePlaylist.isSamePlaylist(playlist)) {
                                    // Set new playlist's position to match old playlist's
                                    int oldPosition = servicePlaylist.getCurrentIndex();
                                    int newPosition;
                                    // The old index is reused only when the service's playlist
                                    // still has the playing item at that index. Example: the
                                    // service is at index 4 and plays that item, so the new
                                    // playlist is set to 4. Otherwise the playing item is looked
                                    // up in the new playlist, first as an item and then by URI.
                                    if ((oldPosition != -1) && AudioItem.areSame(servicePlaylist.getItem(oldPosition), audioService.getCurrentItem())) {
                                        // Old and new playlist have the same item at this position, so just copy old position
                                        newPosition = oldPosition;
                                    } else {
                                        // Find the position in the new playlist of what is playing
                                        newPosition = -1;
                                        AudioItem audioItem = audioService.getCurrentItem();
                                        if (audioItem != null) {
                                            newPosition = playlist.indexOf(audioItem);
                                            if (newPosition == -1)
                                                newPosition = playlist.indexOfUri(audioItem.uri);
                                        }
                                    }
                                    // A lookup that found nothing leaves -1, which fails
                                    // isValidIndex, so the new playlist keeps its own current
                                    // index.
                                    if (playlist.isValidIndex(newPosition)) playlist.setCurrentIndex(newPosition);
                                } else {
                                    // The service plays another playlist, so leave it alone
                                    switchPlaylist = false;
                                }
                            }
                            // Synchronize playerState so playlist will be able to receive updates
                            if (switchPlaylist)
                                playlist.playerState = audioService.getState();
                        }
                        // The service is given the new object only when it had no playlist,
                        // already held an identical one, or held the same playlist. `retryCount` is
                        // reset to 0 on every hand-off.
                        if (switchPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                        }
                    }

                    // Update playlist UI by passing contents to playlist adapter
                    setupRecyclerAdapter();

                    // Update buttons
                    updateShuffleIndicator(getShuffleMode());
                    // The indicators are redrawn from the resolved modes after
                    // setupRecyclerAdapter has given the adapter the new playlist, which can also
                    // start a pending auto-play.
                    updateRepeatIndicator(getRepeatMode());

                    // Save the new playlist
                    savePlaylist();

                    // Restart playing this track, possibly from another playlist
                    if (restart) {
                        // `restart` was decided against the old playlist. This hand-off therefore
                        // also happens when the switch above kept the service on its own playlist,
                        // as long as that playlist was the old one.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Runs after the hand-offs, so the isPlaylistActive check inside it sees the
                    // service's current playlist.
                    updatePlaybackUi();

                    // Start blinking, if paused
                    if ((audioService != null) && isPlaylistActive()) {
                        // A paused track keeps its time blinking after the swap. Other states
                        // leave the blinker unchanged here.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.SylaTia.Audio589621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Kick off playlist expansion
                expandPlaylist();

            } else if ("com.SylaTia.Audio589621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Hand the new playlist to the service only if it has none or plays this playlist
                boolean restart = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));

                // Cache information from current playlist
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                // The same steps as in the loaded case, with two differences. The playlist is not
                // saved here, because expandPlaylist already asked the manager to save after
                // expanding. The controls and the blinker are not refreshed.
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // Get playlist from loader
                Playlist loadedPlaylist = Audio589621_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    // Restore state from old playlist
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Switch playlists without interrupting what is playing now
                    if ((audioService != null) && (playlist != null)) {
                        // The same switch rules as for a loaded playlist. The service keeps a
                        // different playlist; otherwise it gets this one, with its index moved
                        // onto the playing track.
                        boolean switchPlaylist = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.sync();
                            if (!servicePlaylist.matches(playlist)) {
                                if (servicePlaylist.isSamePlaylist(playlist)) {
                                    // Set new playlist's position to match old playlist's
                                    int oldPosition = servicePlaylist.getCurrentIndex();
                                    int newPosition;
                                    if ((oldPosition != -1) && AudioItem.areSame(servicePlaylist.getItem(oldPosition), audioService.getCurrentItem())) {
                                        // Old and new playlist have the same item at this position, so just copy old position
                                        newPosition = oldPosition;
                                    } else {
                                        // Find the position in the new playlist of what is playing
                                        newPosition = -1;
                                        AudioItem audioItem = audioService.getCurrentItem();
                                        if (audioItem != null) {
                                            newPosition = playlist.indexOf(audioItem);
                                            if (newPosition == -1)
                                                newPosition = playlist.indexOfUri(audioItem.uri);
                                        }
                                    }
                                    if (playlist.isValidIndex(newPosition)) playlist.setCurrentIndex(newPosition);
                                } else {
                                    // The service plays another playlist, so leave it alone
                                    switchPlaylist = false;
                                }
                            }
                            // Synchronize playerState so playlist will be able to receive updates
                            if (switchPlaylist)
                                playlist.playerState = audioService.getState();
                        }
                        if (switchPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                        }
                    }

                    // Update playlist UI by passing contents to playlist adapter
                    setupRecyclerAdapter();

                    // Update buttons
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Restart playing this track, possibly from another playlist
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs whether or not a playlist arrived, and ends the refresh spinner that
                // expandPlaylist started.
                hideRefreshAction();
            } else if ("com.SylaTia.Audio589621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.SylaTia.Audio589621.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING hides the spinner. Any other error status leaves it
                // running, and a missing status does nothing.
                String playlistStatus = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A background pass that reconciles the AudioCacheService entries of the current playlist with
     * the files on disk and with the playback state. doInBackground runs off the main thread and
     * returns a Boolean that tells whether any entry changed. onPostExecute runs on the main
     * thread and redraws the list only in that case, and only when the pass was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute. Every field the pass touches is read through it.
         */
        Audio589621 activity;

        @Override
        protected final void onPostExecute(Object result) {

            // doInBackground returns its boolean autoboxed, so this cast always succeeds.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Only tracks the cache service already has an entry for are changed; tracks without an
         * entry are skipped. Returns false when there is no playlist or no bound cache service.
         */
        @Override
        protected final Object doInBackground(Object[] args) {

            boolean changed = false;

            // The pass works on the playlist object it finds at the start. If a broadcast replaces
            // `activity.playlist` in the meantime, this pass still finishes the old one.
            Playlist currentPlaylist = activity.playlist;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {

                // Storage state is read once per pass. A change while the loop runs is seen
                // only on the next pass.
                boolean storageReadable = StorageState.isReadable();
                // Readable storage is needed to confirm that a file exists, and writable storage
                // to queue a download again.
                boolean storageWritable = StorageState.isWritable();

                // With a bound audio service the pass also writes playback states; without one it
                // only checks files.
                if (activity.audioService != null) {

                    AudioItem currentAudioItem;

                    boolean isPlayingThisPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The placeholder never decides anything on its own, because every later use
                    // of `currentTrack` also requires isPlayingThisPlaylist.
                    if (isPlayingThisPlaylist)
                        currentAudioItem = activity.audioService.getCurrentItem();
                    else
                        currentAudioItem = AudioItem.empty();

                    // Synchronize audio cache service with playlist
                    int numTracks = currentPlaylist.size();
                    // A cancelled pass stops between tracks. Entries already changed in the
                    // service stay changed.
                    for (int i = 0; (i < numTracks) && (!isCancelled()); i++) {

                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {

                            String fromUri = audioItem.uri;
                            boolean currentTrack = (audioItem.isSameAs(currentAudioItem));

                            // Check the cached entry for this track
                            if (activity.audioCacheService.contains(fromUri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // `downloadedLocally` becomes true only when storage is readable, a
                                // non-empty file name is recorded and that file exists. In every
                                // other case the entry is marked not downloaded and the pass
                                // reports a change.
                                if (cacheItem.downloaded) {
                                    boolean downloadedLocally = false;
                                    if (storageReadable && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        // Example: a cache directory of /cache and a recorded name
                                        // of track.mp3 give /cache/track.mp3.
                                        String toPath = new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).getPath();
                                        downloadedLocally = new File(toPath).exists();
                                    }
                                    // A flagged entry whose file is present is left as it is.
                                    if (downloadedLocally) {

                                        // Local file is present, nothing to change

                                    } else {
                                        // Local file is missing
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Check to see if cached file still exists
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadedLocally = false;
                                        if (storageReadable && (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String toPath = new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).getPath();
                                            downloadedLocally = new File(toPath).exists();
                                        }
                                        if (downloadedLocally) {
                                            // Local file is present
                                            activity.audioCacheService.setDownloaded(fromUri, true);
                                        } else {
                                            // Local file is missing
                                            activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Update state for current playback/download item
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is queued again only while storage is
                                // writable, and only for a downloadable item that is not a
                                // stream.
                                if (storageWritable && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable()) {
                                        // Make sure everything in the cache queue is actually downloading
                                        if (!audioItem.type.isLiveStream())
                                            activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of the playing playlist is set to STOPPED. One example is a
                                    // track still marked from a playlist the service has since
                                    // left.
                                    if ((!isPlayingThisPlaylist) || (!currentTrack)) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update state for playing audio
                            if (isPlayingThisPlaylist && currentTrack) {
                                // The current track's entry follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged in any
                                // other state. A write counts as a change even when the state was
                                // already the same, so each pass during playback or pause redraws
                                // the list.
                                boolean stateChanged = true;
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    stateChanged = false;
                                }

                                // Update state in cache if it has changed
                                if (stateChanged) {
                                    activity.audioCacheService.setState(fromUri, state);
                                    changed = true;
                                }

                            }
                        }
                    }
                } else {

                    // Synchronize audio cache service with playlist
                    int numTracks = currentPlaylist.size();
                    // Without an audio service, only the downloaded flag and the DOWNLOADED state
                    // are checked. QUEUED and playback states are not touched.
                    for (int i = 0; (i < numTracks) && (!isCancelled()); i++) {

                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {

                            String fromUri = audioItem.uri;

                            // Check the cached entry for this track
                            if (activity.audioCacheService.contains(fromUri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean downloadedLocally = false;
                                    if (storageReadable && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String toPath = new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).getPath();
                                        downloadedLocally = new File(toPath).exists();
                                    }
                                    if (downloadedLocally) {
                                        // Local file is present, nothing to change
                                    } else {
                                        // Local file is missing
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Check to see if cached file still exists
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        // The same repair as in the loop above: a present file
                                        // sets the flag, and a missing one drops the state to
                                        // NONE.
                                        boolean downloadedLocally = false;
                                        if (storageReadable && (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String toPath = new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).getPath();
                                            downloadedLocally = new File(toPath).exists();
                                        }

                                        if (downloadedLocally) {
                                            // Local file is present
                                            activity.audioCacheService.setDownloaded(fromUri, true);
                                        } else {
                                            // Local file is missing
                                            activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    // Cache service is not bound
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            // The boolean is autoboxed into the Boolean that onPostExecute reads.
            return changed;
        }
    }

    // Class variables
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is null while its receiver is unregistered. onStart registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field, so no receiver
     * is registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Obtained in onCreate. All four receivers are registered and unregistered through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Theme id from AppInfo.getThemeId, fetched in onCreate while the field is still -1. It is
     * passed to AppInfo.getAppName to build the fallback share text.
     */
    int defaultId = -1;
    /**
     * Request code of a sound request in progress: 1 for ringtone, 2 for notification, 3 for
     * alarm, or -1 for none. It survives recreation through onSaveInstanceState.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index of that request, or -1. It is saved under the key "PendingRingtoneType".
     */
    private int pendingTrackIndex = -1;

    /**
     * The running track-info fetch. It is cancelled from onDestroy and from the cancel listener of
     * the progress dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info the progress dialog fetches. The context menu sets it before showDialog(3),
     * and it is saved as a Parcelable while a fetch is pending.
     */
    AudioItem trackInfoItem;
    /**
     * URI of the last live stream shown without metadata. hasNewHtml compares against it so that
     * the same stream is not fetched twice in a row. It is written from a posted runnable and read
     * in onPrepareDialog.
     */
    volatile String lastHtml;
    /**
     * Visibility the blinker gives the current time view on its next run; it flips on each run.
     */
    private boolean blinkVisible = false;
    private Audio589621.CacheSyncTask cacheSyncTask;

    /**
     * True while the track info dialog is open. Its OK button and its cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * The strings the track info dialog shows. showTrackInfo or the tag listener fills them, and
     * the saved state carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view. It is saved from the live view and restored after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Content view of the track info dialog. It is inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Toolbar color, used as the background of the music controls once the swatch is ready.
     */
    private int toolbarColor;

    private AdController adController;

    /**
     * The playlist shown in the list. It can be replaced by the service's own copy on connection,
     * or by a newly loaded or expanded playlist. The adapter and the service are updated with it
     * at those points.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean initialFlag = true;
    /**
     * Last text given to setTrackTitle. It is checked before the title is overwritten and kept
     * across recreation.
     */
    private String statusText;
    /**
     * Whether the resource arrays describe a playlist that the manager must expand. onStop and
     * onRestart use it to decide whether to ask the manager to save or reload.
     */
    private boolean playlistIsExpandable;
    /**
     * Set when the system keeps a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;
    private AudioService audioService;
    /**
     * serviceBound becomes true in the connection callback. bindRequested is set before binding,
     * so onStart does not bind twice while it waits. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The same pair of flags for the cache service. cacheBindRequested holds the result of
     * bindService.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Set on cache connection and nulled on disconnection. CacheSyncTask and the context menu read
     * it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Looked up again in updatePlaybackUi and nulled in onStop. Nulling it also ends the progress
     * updater, which needs this field.
     */
    private SeekBar seekBar;
    /**
     * Created on the thread that builds the activity, so runnables posted from background task
     * callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Request to play the first track once both the service and the playlist are ready. onCreate
     * resets it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" extra of a fresh launch, or -1. The connection callback
     * or setupRecyclerAdapter consumes it once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Feature switches for the context menu and the share menu. Each is true here, and each
     * decides whether its entry is added.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Playlist fields
    protected RecyclerView recyclerView;
    /**
     * Kept so the first visible row can be saved and restored.
     */
    protected LinearLayoutManager layoutManager;

    // Parent activity management
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * True when the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu then starts the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item while the menu has one, and null otherwise. When it is null, the spinner
     * calls fall back to startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    // Widgets
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * One Toast, created on first use and reused by showToast.
     */
    private Toast toast = null;
    /**
     * Tint colors for the controls. Both start at one fixed value, and applyThemeColors replaces
     * them from the theme.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913;

    // Handle change from portrait to landscape
    private int displayRotation = -1;

    // Connection to AudioService
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Reads the service from the binder's reference, shows its state, then reconciles
        // playlists. An empty service takes this playlist. A service that holds the same playlist
        // lends its copy to the activity. A service on another playlist is left alone.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused service shows a blinking time at once.
            if ((audioService != null) && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            // Synchronize AudioService with this playlist
            if ((playlist != null) && (audioService != null)) {

                Playlist p = audioService.getPlaylist();
                // Auto-resume is turned off whenever the service is handed this playlist or found
                // to hold it already.
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // The service already holds this playlist, so use its copy
                    if (playlist.isSamePlaylist(p)) {
                        // The activity adopts the service's object, so the activity, the adapter
                        // and the service share one current index and one state.
                        playlist = p;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        // Update the adapter/view
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(p);
                    }
                }

                // If a track was specified, then auto-play it now
                if (autoPlayTrackIndex >= 0) {
                    // The requested track plays once. The index is then reset, so a later
                    // reconnection does not start it again.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {

                    // If auto-play is pending for the playlist, play the first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Synchronize shuffle mode
            updateShuffleIndicator(getShuffleMode());

            // Synchronize repeat mode
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // The service comes through the binder's reference. loadCache and openCache receive
            // the two cache file names before anything else queries the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.openCache("Audio589621_cache.dat");
            // The adapter does not exist yet while the playlist is still loading. In that case
            // setupRecyclerAdapter attaches the service when it creates the adapter.
            if (recyclerView.getAdapter() != null)
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            // The sync pass starts only once the service is set, because the pass does nothing
            // without it.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adController = null;
            // The pass reads `audioCacheService`, which is nulled below, so the pass is cancelled
            // first.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }
            audioCacheService = null;
        }
    };

    /**
     * Each run flips the current time view between visible and invisible; BlinkController decides
     * when the runs happen. Before the view has been found, a run does nothing.
     */
    private BlinkController blinker = new BlinkController( new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds share text for one item: the title, then album, artist and year in parentheses, then
     * the URI for a remote item. Example: title "Rain", album "Sounds", artist "Band" and no year
     * give "Rain (Sounds, Band)". Without a title only the URI is used, and a null item gives an
     * empty description. The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {

        String trackInfo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Parentheses appear only when at least one of the three parts is non-empty, and
                // the first present part has no leading comma.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }
                trackInfo = title;
            } else {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) trackInfo = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // MusicController
    /////////////////////////////////////////////////////////////////////////////////////////////////

    private void savePlaylist() {

        // Save playlist
        Intent saveIntent = new Intent("com.SylaTia.Audio589621.PlaylistManager.action.SAVE", null,
                this, Audio589621_PlaylistManager.class);
        saveIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589621_playlist.json");
        // The playlist reaches the manager through its static setCurrentPlaylist, set before
        // startService so the service can find it. The intent carries only the file name.
        Audio589621_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Stop the blinking of the time marker and leave it visible
    private void startBlinking() {

        // Called for every playback state except Paused, so the current time stays visible
        // whenever playback is not paused.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // As necessary, show or hide Play button and Pause button
    // Show Pause only if playing and it is this playlist, show Play otherwise
    private void updatePlayPauseButtons(boolean playing) {

        // Both buttons are looked up lazily and cached, because they come from the ViewStub
        // inflated in onCreate. When both are found, exactly one of them is visible after a call.
        ImageButton button;
        boolean pause = false;

        if (playing && isPlaylistActive()) {
            // Show the Pause button so user can stop playback, only if it is this playlist
            pause = true;
        }

        // Show or hide the Play button, based on pause
        button = playButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.play);
            playButton = button;
        }
        if (button != null) {
            if (pause) button.setVisibility(View.GONE);
            else button.setVisibility(View.VISIBLE);
        }

        // Show or hide the Pause button, based on pause
        button = pauseButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.pause);
            pauseButton = button;
        }
        if (button != null) {
            if (pause)
                button.setVisibility(View.VISIBLE);
            else
                button.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the view up on first use and caches it. Does nothing when the layout has no such view.
     */
    private void setCurrentTime(String status) {
        TextView textView = currentTimeView;
        if (textView == null) {
            textView = (TextView) findViewById(R.id.time_current);
            currentTimeView = textView;
        }
        if (textView != null) textView.setText(status);
    }

    /**
     * The same lazy lookup as setCurrentTime, for the total time.
     */
    private void setTotalTime(String status) {
        TextView textView = totalTimeView;
        if (textView == null) {
            textView = (TextView) findViewById(R.id.time_total);
            totalTimeView = textView;
        }
        if (textView != null) textView.setText(status);
    }

    // Update the play and pause buttons to match playback state
    private void updatePlaybackUi() {

        // Redraws the controls from the service. When the service is missing or plays another
        // playlist, everything is reset to "no track". Otherwise the seek range, position, times
        // and title come from the prepared service.
        int currentPosition;
        String timeText;

        // Update state of playback controls
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || isPlaylistActive() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else {
                seekBar.setEnabled(true);

                // An unprepared service has no duration or position, so only the progress is
                // zeroed.
                if (audioService.isPrepared()) {
                    // The duration becomes the seek bar's range, and progress values go straight
                    // to seekTo, so position, duration and progress share one unit.
                    seekBar.setMax(audioService.getDuration());

                    // Update title unless it has already been set elsewhere
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());

                    // Show current position, or zero if player is preparing
                    currentPosition = audioService.getCurrentPosition();
                    // -1 means the player has no position yet, which is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    // Show total duration, or zero if unknown
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        timeText = TimeFormatter.format(duration);
                    else
                        timeText = "0:00";
                    // While the service plays, progressUpdater runs one second later and reposts
                    // itself for as long as playback continues.
                    setTotalTime(timeText);

                    // If undergoing playback, begin updating UI
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);

                } else
                    seekBar.setProgress(0);

                // Assign seek bar position changed listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Only a drag by the user seeks. This class calls setProgress with fromUser
                    // false, so the progress updater and the broadcasts never cause a seek.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // If user-initiated, skip to the given position
                        if (fromUser && (audioService != null)) {
                            // The time text follows the drag even after the service has moved to
                            // another playlist; the seek itself is sent only for this playlist.
                            if (isPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Show or hide the Pause and Play buttons as appropriate
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Moves the seek bar to the service's position every second while playing. It stops once the
     * service stops playing, or when seekBar or the service is null, as after onStop or onDestroy.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            // If playback is still going, then move the seek bar to current position
            if (audioService != null) {
                if (seekBar != null) {

                    // Show current position, or zero if player is preparing
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Continue updating if playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The saved preference wins. loadShuffleMode returns SEQUENTIAL when nothing is saved, so the
     * playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, saves the mode and shows the message. Choosing SHUFFLE reshuffles the activity's
     * playlist each time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist p = null;
        if (audioService != null) p = audioService.getPlaylist();
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from the
                // activity's, so a list already in the same order is not shuffled a second time.
                if ((playlist == null) || (!p.hasSameOrder(playlist)))
                    p.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit blocks until the mode is written to the preference file.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Uses the same order of sources as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The repeat mode goes to the service through its setter and to the activity's playlist field.
     * The indicator and the REPEAT_MODE preference are updated after that.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * SEQUENTIAL and unknown modes show the plain shuffle icon in the secondary color. SHUFFLE
     * keeps the current icon and tints it with the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK shows the repeat-one icon in the
     * primary color, and ALL_TRACKS shows the repeat icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * First step of setting a sound when the app may not change system settings. The request is
     * stored, then a dialog offers the system settings screen. onActivityResult matches code 50
     * and continues with handleSoundRequest once permission exists. Refusing or cancelling clears
     * the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // Ask the user to allow changing system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {

                        // The user can accept or reject the request
                        switch (whichButton) {

                            case Dialog.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI names this app's package, so the settings screen opens
                                // on this app's entry.
                                intent.setData(Uri.parse("package:com.SylaTia"));
                                startActivityForResult(intent, 50);

                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second step, which needs WRITE_EXTERNAL_STORAGE. Without it, the runtime permission is
     * requested under the same code 1, 2 or 3, after a rationale dialog when the platform asks for
     * one, and onRequestPermissionsResult finishes the job. With it, the sound is set at once. Any
     * other code only clears the pending request.
     */
    private void handleSoundRequest(int requestCode, int trackIndex) {

        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(Audio589621.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted. If should show request permission rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio589621.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain the request before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {

                                // The user can accept or reject the request
                                switch (whichButton) {

                                    case Dialog.BUTTON_POSITIVE:
                                        // The dialog answers later, so the stored code is passed
                                        // here; it was set from requestCode at the top of this
                                        // method.
                                        ActivityCompat.requestPermissions(Audio589621.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio589621.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }

        } else {
            // Codes map to RingtoneManager types: 1 to ringtone, 2 to notification and 3 to alarm.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {

        if ((message != null) && (message.length() > 0)) {

            // Reuse a single Toast to display the message
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme when the argument is -1. If
     * the argument is -1 and the theme attribute does not resolve, primaryColor keeps its previous
     * value. secondaryColor equals primaryColor unless the theme resolves, in which case it is
     * derived from the theme and primaryColor.
     */
    private void applyThemeColors(int primaryColor) {

        int themeResId;

        if (primaryColor == -1) {
            themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        } else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);

        // Apply themes colors to music controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Play, pause, previous, next and both time texts take the primary color, and the two
        // indicators take the secondary color.
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index is valid, that the item is not a live stream and, for a ringtone, that the device has
     * telephony. Each failure shows a long toast. Success hands the item, the playlist folder and
     * the sound type to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {

                AudioItem selectedAudioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedAudioItem = playlist.getItem(trackIndex);
                }
                if (selectedAudioItem != null) {

                    // Ensure that it is not a stream
                    if (selectedAudioItem.type.isLiveStream()) {
                        // getSoundTypeName throws for types other than the three RingtoneManager
                        // ones; every caller here passes one of them.
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(Audio589621.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone needs a device with telephony
                    if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio589621.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Send intent to service
                    Intent intent = new Intent(Audio589621.this, SetRingtoneService.class);
                    intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                    intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);

                } else {
                    Toast.makeText(Audio589621.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio589621.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(Audio589621.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null counts as not new, so a null URI never starts a fetch.
     */
    private boolean hasNewHtml(String html) {
        return ((html != null) && (!html.equals(lastHtml)));
    }

    /**
     * Called from a fetch callback, which may run off the main thread. It clears the task fields
     * at once and posts the dialog work through handler. Example: item title "Radio" and song
     * title "Tune" give "Radio", a blank line, then "Tune", joined with the platform line
     * separator.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult metaInfo) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) handler.post( new Runnable() {

            @Override
            public final void run() {

                // Dismiss the progress dialog
                removeDialog(3);

                // If there is no metadata, then "track info" is just the title
                String trackInfoShoutcast;
                String trackInfoTitle = "";
                // Empty metadata is recognised by identity with DownloadResult.empty(), the value
                // onPrepareDialog passes when the stream URI was seen before.
                if (metaInfo != null && metaInfo != DownloadResult.empty()) {
                    String lineBreak = System.getProperty("line.separator");
                    if (metaInfo.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + lineBreak + lineBreak + metaInfo.getSongTitle();
                    else
                        trackInfoTitle = item.title;
                    // A non-zero `status` selects the online text. The lines are joined with
                    // the platform line separator.
                    trackInfoShoutcast =
                            getString((metaInfo.status != 0) ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + lineBreak +
                                    getString(R.string.metadata_current_listeners, metaInfo.currentListeners, metaInfo.uniqueListeners) + lineBreak +
                                    getString(R.string.metadata_peak_listeners, metaInfo.peakListeners) + lineBreak +
                                    getString(R.string.metadata_max_listeners, metaInfo.maxListeners) + lineBreak +
                                    getString(R.string.metadata_bitrate, metaInfo.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Update the track info variables
                Audio589621.this.trackInfoTitle = trackInfoTitle;
                Audio589621.this.trackInfoArtist = "";
                Audio589621.this.trackInfoAlbum = "";
                Audio589621.this.trackInfoYear = "";
                Audio589621.this.trackInfoShoutcast = trackInfoShoutcast;
                Audio589621.this.trackInfoDescription = item.description;
                Audio589621.this.trackInfoScrollY = 0;
                Audio589621.this.showingTrackInfo = true;

                // Display the information
                showDialog(2);
                // A live stream without metadata records its URI, so the next request for the same
                // stream skips the fetch and shows this basic info at once.
                if (item.type.isLiveStream() && (metaInfo == null || metaInfo == DownloadResult.empty())) {
                    lastHtml = item.uri;
                }
            }
        });
    }

    /**
     * Expands the refresh item's action view at once when the menu exists. Otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {

        boolean needPostLayout = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needPostLayout = false;
        }
        startProgressWhenReady = needPostLayout;
    }

    private void hideRefreshAction() {

        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Clearing the flag keeps a later menu rebuild from restarting the spinner.
        startProgressWhenReady = false;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // AndromoActivity Abstract Method Overrides
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so all instances share it.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589621_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad goes into the same layout that onCreate used.
        super.onDelayedAdLoad();

        // Get ready to show delayed ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // These events are generated by AndromoActivity and not Android itself
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {

        // Use the toolbar color as background of the music controls
        if (primaryColor != -1) {
            // A swatch color of -1 leaves the background unchanged. primaryDarkColor becomes the
            // tint; when it is -1, applyThemeColors falls back to the theme.
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // Update theme colors
        applyThemeColors(primaryDarkColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything saved here is read back in onCreate. trackInfoItem is saved only while a
        // fetch is running, and its presence makes onCreate treat track info as showing.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is saved only while the dialog shows; otherwise no offset is stored
        // and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        // The track index is stored under "PendingRingtoneType", the same key that onCreate reads.
        outState.putInt("PendingRingtoneType", pendingTrackIndex);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Activity class overrides
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu layout using the action bar
        MenuInflater inflater = getMenuInflater();
        // The share item is pinned to the action bar when shareMenuEnabled is set, and removed
        // otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
        // asked for earlier is started now.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Inflate the share menu items
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show spinning "refresh" icon, only if needed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Mode changes are collected in the switch and applied after it. Shuffle items leave
        // `handled` false, so the superclass also sees them. Repeat items are ignored when there
        // is no playlist.
        boolean handled = false;
        boolean updateShuffleMode = false;
        boolean updateRepeatMode = false;

        // Both message variables stay null, so menu choices change the modes without a toast.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        String shuffleMessage = null;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        String repeatMessage = null;

        switch (item.getItemId()) {

            // This item only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio589621.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                updateShuffleMode = true;
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                updateShuffleMode = true;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    updateRepeatMode = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    updateRepeatMode = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    updateRepeatMode = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    handled = true;
                }
                break;

            case R.id.share:
                // For a prepared service, the share text is its now-playing text, unless that is
                // the no-track string, plus the URI of a remote current item. Without a prepared
                // service it is the playlist's current item through describeItem. The app name is
                // the last resort.
                String trackInfo = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();

                    if ((currentAudioItem != null) && currentAudioItem.isRemote()) {
                        if (trackInfo.length() > 0)
                            trackInfo += " ";
                        trackInfo += currentAudioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        // A playlist exists, then see if a current track exists
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            // A current track exists, so describe it
                            trackInfo = describeItem(playlist.getCurrentItem());
                        }
                    }
                }

                // Example: a prepared service with no text and a local current item leaves the
                // text empty, so the app name is shared instead.
                if (trackInfo.length() == 0)
                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this,
                            defaultId));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh:
                // Save the current list index in case the playlist needs to be reloaded.
                saveListPosition();

                // Start the playlist expansion.
                expandPlaylist();

                // Report the user's request to load new data
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Stop reaches the service as a started command, through the service's own stop
            // action.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (updateShuffleMode)
            setShuffleMode(shuffleMode, shuffleMessage);
        if (updateRepeatMode)
            setRepeatMode(repeatMode, repeatMessage);

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Prepare Shuffle Mode menu item for display
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // The checked submenu items come from getShuffleMode and getRepeatMode, so the menu shows
        // the saved modes.
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                MenuItem item = shuffleModeSubmenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        // Prepare Repeat Mode menu item for display
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatModeSubmenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The broadcast manager exists before any receiver uses it, the
        // controls are inflated before their listeners are set, and the RecyclerView exists before
        // any playlist is attached to it.
        super.onCreate(savedInstanceState);

        // Instantiate local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589621_activity_title);

        // Inflate music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. A layout without the stub skips this
        // step.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            // Hide the stub if nothing was inflated
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        // Get the play button
        ImageButton button = playButton;
        // The buttons are cached in their fields, so updatePlayPauseButtons does not need to look
        // them up.
        if (button == null)
            button = (ImageButton) findViewById(R.id.play);
        if (button != null)
            button.setOnClickListener(this);
        playButton = button;

        // Get the pause button
        button = pauseButton;
        if (button == null)
            button = (ImageButton) findViewById(R.id.pause);
        if (button != null)
            button.setOnClickListener(this);
        pauseButton = button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // Initialize playlist RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that changes in the adapter do not change its own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultId == -1)
            defaultId = AppInfo.getThemeId(this);
        boolean defaultShowingTrackInfo = false;

        // Restore track info state
        if (savedInstanceState != null) {
            // Saved state is restored before the playlist is requested, because the track-info
            // flags decide the maximum age below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            defaultShowingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as showing track info.
            if (trackInfoItem != null)
                defaultShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back on screen at once.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
        }

        /* Pick up any new arguments that were passed to the activity */
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreation such as a rotation does not
        // repeat an auto-play.
        if (intent != null && savedInstanceState == null) {
            // Auto-play any track that was requested
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A manager job that is already running will broadcast its result, so no new request is
        // sent. On a fresh start the expandability is worked out here, and the spinner is shown
        // when the running job is an expansion.
        if (Audio589621_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {
                // See if the playlist can be expanded
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio589621_track_types,
                        R.array.Audio589621_track_files);
                this.needRefreshAction = playlistIsExpandable;
            }

            // See if loading list of expandable URIs is already in progress
            if (Audio589621_PlaylistManager.isExpanding(this))
                showRefreshAction();

        } else {

            // See if the playlist can be expanded
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio589621_track_types,
                    R.array.Audio589621_track_files);
            if (playlistIsExpandable) {

                // Request loading/expansion of list, but have loader determine whether new contents
                // are needed.
                this.needRefreshAction = true;
                // The age is 0 while track info is showing or being fetched, and 86400000 ms, that
                // is 24 hours, otherwise. It goes to the manager as the maximum playlist age.
                long maxAgeMillis;
                if (defaultShowingTrackInfo || this.showingTrackInfo) maxAgeMillis = 0;
                else maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);

            } else {

                // If not expandable, just use static list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A static playlist with the same name, source, modes and owner as the one
                // expandPlaylist builds, filled from the four resource arrays.
                expander.name = "Audio589621/playlist_37";
                expander = expander
                        .addTracks(this, R.array.Audio589621_track_files, R.array.Audio589621_track_titles,
                                R.array.Audio589621_track_descriptions,
                                R.array.Audio589621_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                // Set up playlist view
                setupRecyclerAdapter();

            }
        }

        // Allow the use of the volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The display rotation at creation is recorded.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) this.displayRotation = display.getRotation();

        // -1 takes the tint from the theme until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a changed preference takes effect when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Initialize and bind to AudioService if not already active
        if ((!serviceBound) && (!bindRequested)) {
            // bindRequested is set before the call, so a second onStart before the connection
            // arrives does not bind again.
            bindRequested = true;
            Intent intent = new Intent("com.SylaTia.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The result of bindService is kept, so a failed bind leaves cacheBindRequested false and
        // the next onStart tries again.
        if (!cacheBound && !cacheBindRequested)
            cacheBindRequested = bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register Audio Service receiver
        if (audioServiceReceiver == null) {

            // Each filter lists exactly the actions its receiver tests.
            IntentFilter filter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
            filter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            filter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            filter.addAction("com.SylaTia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register Set Ringtone receiver
        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Register Playlist Manager receiver
        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.SylaTia.Audio589621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SylaTia.Audio589621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SylaTia.Audio589621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SylaTia.Audio589621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SylaTia.Audio589621.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Register Audio Cache Service receiver
        if (cacheReceiver == null) {

            IntentFilter filter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            filter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Update the UI to match the service
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only an expandable playlist is saved, and not while the manager is already saving or
        // expanding.
        if ((playlistIsExpandable) && (!Audio589621_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding even when the bind was only requested also releases a bind whose connection
        // has not arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Receivers are removed so that no broadcast reaches a stopped activity. Their fields are
        // nulled so that onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached views are dropped and looked up again later. A null seekBar also ends
        // progressUpdater.
        trackTitleView = null;
        seekBar = null;

        // This also clears startProgressWhenReady.
        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {

        // The first visible row is saved each time the activity leaves the foreground.
        super.onPause();

        // Save the current list index
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDestroy() {

        // The fetch is cancelled here, and its item forgotten.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        // The blinker is stopped so that its runnable no longer touches the time view.
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        ProgressDialog progress;

        // Id 2 is the track info dialog and id 3 the progress dialog shown during a fetch. Other
        // ids go to the superclass.
        switch (id) {

            case 2:

                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView, so onPrepareDialog can fill it each time the dialog is
                // shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:

                // Progress dialog while track info is being fetched
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, forgets its item and
                // removes the dialog. Without a running fetch, nothing happens here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills dialog 2 from the track info fields. For dialog 3 it starts the fetch, whose
        // result ends in dialog 2.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Artist, album, year, stream status and description each show their heading,
                // divider and text only when non-empty; an empty section is hidden entirely.
                if (this.showingTrackInfo && (this.trackInfoView != null)) {

                    String trackInfoTitle;
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        trackInfoTitle = this.trackInfoTitle;
                        // A missing or empty title shows track_has_no_title.
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
                            trackInfoTitle = getString(R.string.track_has_no_title);
                        titleView.setText(trackInfoTitle);
                    }

                    View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView textBody = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    String trackInfoArtist = this.trackInfoArtist;
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textBody != null) {
                            textBody.setText(trackInfoArtist);
                            textBody.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textBody != null)
                            textBody.setVisibility(View.GONE);
                    }

                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    textBody = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    String trackInfoAlbum = this.trackInfoAlbum;
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textBody != null) {
                            textBody.setText(trackInfoAlbum);
                            textBody.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textBody != null)
                            textBody.setVisibility(View.GONE);
                    }

                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    textBody = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    String trackInfoYear = this.trackInfoYear;
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textBody != null) {
                            textBody.setText(trackInfoYear);
                            textBody.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textBody != null)
                            textBody.setVisibility(View.GONE);
                    }

                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textBody = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    String trackInfoShoutcast = this.trackInfoShoutcast;
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textBody != null) {
                            textBody.setText(trackInfoShoutcast);
                            textBody.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textBody != null)
                            textBody.setVisibility(View.GONE);
                    }

                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    textBody = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    String trackInfoDescription = this.trackInfoDescription;
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textBody != null) {
                            textBody.setText(trackInfoDescription);
                            textBody.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted, so it runs after the dialog has laid out
                                // the new text. A ScrollView clamps scrollTo to its content, so
                                // scrolling earlier could stop short.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textBody != null)
                            textBody.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:

                final AudioItem item = trackInfoItem;
                // A null item means there is nothing to fetch, and the progress dialog is simply
                // removed.
                if (item != null) {

                    // If streaming, then fetch the server status in the background
                    if (item.type.isLiveStream()) {

                        // Only do background task if there is new HTML to parse
                        if (hasNewHtml(item.uri)) {

                            trackInfoItem = item;
                            StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {

                                @Override
                                public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            // For a new stream URI, MetadataTask fetches the server status and
                            // passes it to showTrackInfo.
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {

                            // Same HTML as before. Show the basic info.
                            showTrackInfo(item, DownloadResult.empty());
                        }

                    } else {

                        // Not streaming. Get AudioItem metadata.
                        trackInfoItem = item;
                        // For files, the listener copies album, artist and year from the tags and
                        // shows them with the item's title and description. The stream status
                        // section stays empty.
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {

                            @Override
                            public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                                // The tags come as one item, which is null when the file could not
                                // be read; the fields are then left empty.
                                final String album = (tags != null) ? tags.album : "";
                                final String artist = (tags != null) ? tags.artist : "";
                                final String year = (tags != null) ? tags.year : "";
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post( new Runnable() {

                                        @Override
                                        public final void run() {
                                            // Dismiss the progress dialog
                                            removeDialog(3);

                                            // Update the track info variables
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            // Display the track info
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled assets are read through a file descriptor, other tracks through
                        // StreamInfoTask. All paths end by posting `removeDialog(3)` and then
                        // `showDialog(2)`.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                // Get audio track info from the bundled asset
                                String fileName = item.uri;
                                // Assets live under the playlist's audio folder when one is set.
                                // For example, folder "audio" and URI "rain.mp3" open
                                // "audio/rain.mp3". Without a playlist, as while it still loads, the
                                // URI is opened as it is.
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if ((audioFolder != null) && (!"".equals(audioFolder)))
                                    fileName = audioFolder + "/" + fileName;
                                // If the asset cannot be opened, the catch below shows the dialog
                                // with the title and description only.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post( new Runnable() {

                                        @Override
                                        public final void run() {
                                            // Dismiss the progress dialog
                                            removeDialog(3);

                                            // Update the track info variables
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            // Display simple track info
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any file that is not an asset goes to StreamInfoTask with its URI.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post( new Runnable() {

                            @Override
                            public final void run() {
                                // Dismiss the progress dialog
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestart() {
        // Only an expandable playlist is refreshed when the user returns. After an expansion the
        // playlist is expanded again, and after a save it is loaded with a maximum age of 86400000
        // ms. Any other status changes nothing.
        super.onRestart();

        // See if playlist can be loaded from disk, with a fresh expiration date
        if (playlistIsExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio589621_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones handleSoundRequest used, and the track comes from
        // pendingTrackIndex, stored before the request. A denied or empty result does nothing. The
        // pending request is cleared for every code.
        switch (requestCode) {

            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the code requestWriteSettingsPermission used for the settings screen. When
        // permission now exists and both pending values are set, the request goes on to the
        // storage step. Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    handleSoundRequest(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Play gives the service this playlist and asks it to play the playlist's current index.
        // Pause and stop send the service's own actions. Previous and next go to the service only
        // when it plays this playlist; otherwise they only move the selection in the list.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked for index 0.
                    playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Only move the selection in the list
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Only move the selection in the list
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast that names the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycle through the repeat modes
                switch (getRepeatMode()) {
                    // Each click moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                    // ALL_TRACKS back to OFF.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Helper Methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener eventListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Build and show the dialog using the passed-in listeners to handle the buttons
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, eventListener)
                .setNegativeButton(android.R.string.cancel, eventListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The shuffle and repeat preferences live in this private file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.SylaTia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing preference gives SEQUENTIAL. A stored string that is not a ShuffleMode name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * A missing preference gives OFF. A stored string that is not a RepeatMode name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds.
     * PlaylistManagerReceiver adopts a PLAYLIST_LOADED result and answers PLAYLIST_NOT_LOADED with
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.SylaTia.Audio589621.PlaylistManager.action.LOAD", null,
                this, Audio589621_PlaylistManager.class);
        loadIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589621_playlist.json");
        loadIntent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Before Android M, changing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    /**
     * Without a TelephonyManager the device is assumed to have telephony. PHONE_TYPE_NONE means
     * the device has no phone radio.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * Only a mounted external storage counts; a read-only mount reports a different state.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    private void restoreListPosition() {

        // Restore even if new, since current view might be scrolled.
        RecyclerView.LayoutManager layoutManager = this.layoutManager;
        // Reads the row saved under listIndex in the activity's own preferences, or row 0 when
        // none was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {

        if (layoutManager != null) {
            int index;
            // The first fully visible row is stored. NO_POSITION, as for an empty list, is stored
            // as 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playlist's player state and current index are saved next to the row.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stores the text in statusText even when the view cannot be found, so the state checks still
     * see it.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        TextView textView = trackTitleView;
        if (textView == null) {
            textView = (TextView) findViewById(R.id.track_title);
            trackTitleView = textView;
        }
        if (textView != null) textView.setText(message);
    }

    /**
     * True only when the service is bound, a playlist exists and isSamePlaylist reports that the
     * service plays it.
     */
    private boolean isPlaylistActive() {
        boolean playlistActive = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist p = audioService.getPlaylist();
                playlistActive = playlist.isSamePlaylist(p);
            }
        }
        return playlistActive;
    }

    /**
     * Builds a skeleton playlist with this playlist's name, source, modes and owner and hands it
     * to the manager through the static setCurrentPlaylist. The resource ids of the track arrays
     * and the file name go in the intent, with a request to save after expanding.
     * PlaylistManagerReceiver handles the PLAYLIST_EXPANDED result.
     */
    private void expandPlaylist() {
        // Ask the Playlist Manager service to expand the playlist and save it afterwards.
        // The result is broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.SylaTia.Audio589621.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio589621_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio589621/playlist_37";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio589621_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589621_track_files);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589621_track_titles);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio589621_track_descriptions);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio589621_track_types);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589621_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts at once, or as soon as the menu is ready.
        showRefreshAction();
    }

    // Attach the playlist to the list and start any pending auto-play
    private void setupRecyclerAdapter() {

        // Attaches the playlist to the list, then restores the scroll position and handles a
        // pending auto-play. Does nothing before the RecyclerView exists.
        if (recyclerView == null) return;

        // The first adapter uses this activity as all three of its listeners. The cache service
        // may still be null here, in which case cacheConnection sets it later.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio589621));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist. Example: index 2 while the service is paused on this playlist plays
            // nothing. The index is consumed either way.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending request nothing more happens.
                if (!autoPlayPending) return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    // Ask the audio service to play the given track of this playlist
    private void playTrack(int trackIndex) {

        // The index is set first, so the playlist handed to the service already points at the
        // track.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item is looked up through the adapter. If there is no adapter or no item, nothing is
        // played.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When the service is not bound yet, the same intent is used to bind. The connection
            // callback then updates the screen, so updatePlaybackUi is skipped here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    // Handle a click on a list item
    @Override
    public final void onItemClick(int position) {

        // If no position specified, then do nothing
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids name the action and item ids carry the row position. Sound entries depend on
        // their feature flags, and the ringtone entry also on telephony. The track-info entry
        // appears only for an existing item.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

            // A remote file can be downloaded (and played), its download cancelled while it runs,
            // and the downloaded file deleted.
            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                // Without a cache service the state counts as NONE and the downloaded check is
                // skipped, so both download entries are offered.
                CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getItem(audioItem.uri).state : CacheItem.CacheState.NONE;
                if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING))
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                else if ((audioCacheService != null) && audioCacheService.isDownloaded(audioItem.uri))
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // Item id -1 carries no position, so nothing is handled here and the superclass gets the
        // item.
        int id = item.getItemId();
        if (id != -1) {
            // The group id picks the action and the item id carries the track position. Groups 1,
            // 2, 3, 4, 6, 11, 12, 13 and 19 match the menu built in `onCreateItemContextMenu`. Groups 1 to 3 also
            // serve as the request codes of the sound permission flow.
            switch (item.getGroupId()) {
                case 1:
                    handled = true;
                    if (ringtoneEnabled) {
                        // Permission to change settings is checked first; handleSoundRequest then
                        // checks the storage permission.
                        if (canWriteSettings())
                            handleSoundRequest(1, id);
                        else
                            requestWriteSettingsPermission(1, id);
                    }
                    break;
                case 2:
                    handled = true;
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            handleSoundRequest(2, id);
                        else
                            requestWriteSettingsPermission(2, id);
                    }
                    break;
                case 3:
                    handled = true;
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            handleSoundRequest(3, id);
                        else
                            requestWriteSettingsPermission(3, id);
                    }
                    break;
                case 4:
                    handled = true;
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String trackInfo = describeItem(audioItem);
                                if (trackInfo.length() == 0)
                                    trackInfo = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, defaultId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(Audio589621.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio589621.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads trackInfoItem to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Fresh request codes from IdGenerator keep this PendingIntent
                                    // and the nested load PendingIntent apart from earlier ones,
                                    // since PendingIntents with equal intents and equal codes are
                                    // shared.
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = playlist;
                                    String title = audioItem.title;

                                    // Create intent to start playback once the track is cached
                                    Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY", null,
                                            Audio589621.this, AudioService.class);
                                    // The play intent carries the track index, the playlist id,
                                    // the manager prefix, the title and a PendingIntent that
                                    // reloads the playlist file. This is everything the service is
                                    // given to find and play the track later.
                                    playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", id);
                                    playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null)
                                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
                                    playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio589621_PlaylistManager.getActionPrefix());

                                    if ((title != null) && (!title.isEmpty()))
                                        playIntent.putExtra("com.SylaTia.extra.TITLE", title);
                                    Intent loadIntent = Audio589621_PlaylistManager.createLoadIntent(this, "Audio589621_playlist.json");
                                    playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(),
                                                    loadIntent, 0));
                                    PendingIntent pi = PendingIntent.getService(this, requestCode,
                                            playIntent, 0);
                                    if (pi != null) {
                                        // A bound cache service gets the download directly.
                                        // Otherwise the same request reaches it as a DOWNLOAD
                                        // intent with autoplay on.
                                        if (audioCacheService != null)
                                            audioCacheService.download(audioItem.uri, false, true, pi);
                                        else {
                                            Intent downloadIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", pi);
                                            startService(downloadIntent);
                                        }

                                        // Report selection of play track
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(Audio589621.this,
                                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // Audio item is a stream
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    Intent intent;
                                    if (audioCacheService != null) {
                                        // A plain download uses the same two routes, with autoplay
                                        // off.
                                        audioCacheService.download(audioItem.uri);
                                    } else {
                                        intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.SylaTia.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                } else {
                                    // Audio item is a stream
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    handled = true;
                    // Cancelling works only through a bound cache service.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Groups 14 and 15 play the row's track.
                case 14:
                case 15:
                    handled = true;
                    // Play selected audio item
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    handled = true;
                    if ((audioService != null) && (playlist != null)) {
                        // Groups 16 and 17 act only when the row is the current track of the
                        // playlist the service plays.
                        boolean activeTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                            activeTrack = playlist.isCurrentIndex(id);
                        if (activeTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    handled = true;
                    if ((audioService != null) && (playlist != null)) {
                        boolean activeTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                            activeTrack = playlist.isCurrentIndex(id);
                        if (activeTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    handled = true;
                    if ((audioService != null) && (playlist != null)) {
                        boolean activeTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                            activeTrack = playlist.isCurrentIndex(id);
                        // Group 18 rewinds. The playing track seeks to 0 and, like any other
                        // track, has its cached position reset to 0. The list is redrawn when
                        // something changed.
                        if (activeTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setPosition(playlist.getUri(id), 0);
                            activeTrack = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(id), 0);
                                activeTrack = true;
                            }
                        }
                        if (activeTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    handled = true;
                    if (playlist != null) {
                        // Deletion goes to a bound cache service directly, and otherwise as a
                        // DELETE intent.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                                audioCacheService.delete(audioItem.uri);
                        } else {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                Intent intent = new Intent("com.SylaTia.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SylaTia.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
            }
        }
        // Unhandled items go to the superclass.
        return handled || super.onContextItemSelected(item);
    }


}
