/*
 * An Android screen that shows a list of audio tracks and drives playback through a bound audio
 * service, keeping the list rows, seek bar, title, time labels and play/pause buttons in step with
 * that service. The track list is either built at once from resource arrays or requested from a
 * playlist manager service, which answers with local broadcasts that a receiver applies. A second
 * bound service keeps downloaded copies of tracks, and a background task checks its records
 * against the files on disk and the playback state. Shuffle and repeat modes persist in shared
 * preferences. Each row's context menu can set a track as a system sound (after permission steps),
 * share it, show a track info dialog filled by an async metadata task, or start, cancel or delete
 * a download. onStart binds both services and registers the receivers; onStop undoes all of it, so
 * every callback that touches a service must cope with a null reference.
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
 * The activity is itself the click listener for the transport buttons and the row click and
 * context-menu listener of the list adapter, which is why refreshList passes this three times when
 * it creates the adapter.
 */
public class Audio590133 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel clears it. It is
     * saved across recreation, and onCreate uses it to request a playlist load with a zero age
     * limit instead of one day.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, showTrackInfo resets it to 0 for a new track, and onPrepareDialog scrolls
     * back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Set only when refreshNeeded is true and the menu has been built. While it is null, a
     * requested refresh animation is deferred through progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while playback runs. It reposts itself only while
     * isPlaying is true, so pausing or stopping ends the loop; updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position to report, and the time
                    // label then falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Scheduling through the seek bar ties the next tick to that view's message
                    // queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * At most one sync runs at a time, because startCacheSync cancels the previous task before
     * making a new one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors replaces this start value
     * from the toolbar theme.
     */
    private int indicatorColor = -536870913;
    /**
     * cacheBindRequested is set in onStart before binding and cacheBound once the connection
     * arrives; onStop clears both, so each onStart binds the cache service once.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Track whose info is being fetched behind the progress dialog. It is saved in the instance
     * state, so after recreation onPrepareDialog starts the fetch again for it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or refreshList first has both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayIndex = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Flipped by each blinker tick; it decides whether the current time label is shown or hidden
     * on the next tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog;
     * null until the dialog is first created.
     */
    private View trackInfoView;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private boolean ringtoneEnabled = true;
    /**
     * Chooses the mode in this order: stored preference, this playlist, the service, then
     * SEQUENTIAL. Because readShufflePref falls back to SEQUENTIAL whenever the preferences object
     * exists, the later sources apply only if getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShufflePref();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Runs off the main thread and compares each track's cache record with the files in the cache
     * directory and, when the audio service is bound, with what it is playing. It returns true if
     * any record changed, so the list is redrawn only then. Its activity field must be assigned
     * before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        Audio590133 activity;

        /**
         * Left empty: a cancelled task gets this call instead of onPostExecute, so a cancelled
         * sync never redraws the list.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            String url;

            // Taken once, so a playlist swapped in by a broadcast during the run does not change
            // the list being walked.
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();

                // With a bound audio service the loop also reconciles playing, streaming and
                // paused states; without one, the else branch below checks only downloaded files.
                if (activity.audioService != null) {
                    // If the service plays some other list, a placeholder item stands in for the
                    // current track, so the rows of this list are handled as not playing.
                    boolean isPlayingThisPlaylist = currentPlaylist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    int count = currentPlaylist.size();

                    // isCancelled is tested before each track, so cancel(true) stops the walk
                    // between tracks rather than only at the end.
                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A file counts as present only while storage is readable and the
                                    // record has a non-empty file name. In any other case a
                                    // downloaded record is marked as not downloaded.
                                    boolean fileExists = (storageReadable && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getDirectory(), cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        // file doesn't exist, so delete it
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (storageReadable && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getDirectory(), cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        // file exists
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        // file doesn't exist, so reset download state
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Taken from the record fetched above, before the playback checks
                                // below rewrite the state of the current track.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued tracks are queued again only while storage is writable
                                // and the item is downloadable.
                                if (storageWritable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            // don't re-queue live streams
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (! isPlayingThisPlaylist || ! isCurrentItem) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A NONE
                            // result leaves the record as it is and is not counted as a change.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    cacheState = CacheItem.CacheState.NONE;
                                }

                                if (cacheState != CacheItem.CacheState.NONE) {
                                    activity.cacheService.setState(url, cacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            url = item.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (storageReadable && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getDirectory(), cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        // file doesn't exist, so delete it
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (storageReadable && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getDirectory(), cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        // file exists
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        // file doesn't exist, so reset download state
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        /**
         * Redraws only if the run finished uncancelled and some record changed. A rebound adapter
         * then shows the corrected download and playback states.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (! isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * AudioService receiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.SylaTia.extra.STATE");
                    int playerType = intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                    // The state name is turned back into the enum with valueOf; a name that
                    // matches no constant throws IllegalArgumentException.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // While preparing, the pause button is shown and the time label is kept
                        // visible and reset, so the user sees that a start is under way.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // onStop sets seekBar to null, so it is looked up again here before
                            // being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            // The title is cleared only when it is not already the no-track text,
                            // so that placeholder stays on screen.
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        case Playing:
                            // updatePlaybackUi reads the duration and position and restarts the
                            // once-a-second progress poll.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            startTitleBlink();
                            break;

                        case Paused:
                            // The paused state makes the current time label blink until a later
                            // state calls startTitleBlink.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // update the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                } else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no-track placeholder. A non-empty text while stopped
                    // is blanked, unless the title already shows the placeholder. For example, a
                    // stopped service sending a station name while the title shows an old track
                    // name gives an empty title.
                    String nowPlayingText = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }

                    setTrackTitleText(nowPlayingText);
                } else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {
                    // do nothing
                } else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
                    // The error message takes the title's place; a broadcast without a message
                    // leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    // Handles messages from audio cache service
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
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                showToast(errorMessage != null ? errorMessage : intent.getStringExtra("com.SylaTia.extra.FILE"));
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A running cache sync is cancelled and a new one started over the current list.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // Set before execute because doInBackground reaches the playlist and both services only
        // through this field.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Handles messages from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone results are received but cause no change on this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            } else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
        }
    }

    // Handles messages from PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both swap in the manager's current playlist, keep the screen's
         * repeat and shuffle modes, hand the list to the service and redraw. NOT_LOADED falls back
         * to expanding from the resource arrays, and an expansion error only ends the refresh
         * animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SylaTia.Audio590133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // list or holds this screen's old one, so the new list may replace it there too.
                boolean indicatedTrackMatched = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // Read before the swap so the stored modes, not those of the incoming list, are
                // applied to it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio590133_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back to its file; the expanded case skips this
                    // because the expand request itself asks the manager to save.
                    savePlaylistFile();
                    if (indicatedTrackMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    // Restores the blinking time for a paused track, as onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.SylaTia.Audio590133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.SylaTia.Audio590133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list, except that no save follows and the
                // refresh animation ends below.
                boolean indicatedTrackMatched = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio590133_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (indicatedTrackMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs even when the manager has no playlist, so the animation never stays on
                // after an expansion.
                stopRefreshAnimation();
            } else if ("com.SylaTia.Audio590133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.SylaTia.Audio590133.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValueString = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");

                if (statusValueString != null) {
                    // The status string is parsed with valueOf; only ERROR_EXPANDING has an
                    // effect, which is ending the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValueString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track if the
    // service was playing a matching list
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                // Playlist.sync is called before any list comparison is made.
                Playlist.sync();
                if (! pl.matches(playlist)) {
                    if (! pl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old list's index is trusted only if the item stored there is still the
                    // service's current item. For example, if index 3 holds track X while the
                    // service plays Y, Y is searched in the new list by item and then by uri; if Y
                    // is found at 5, the new list's current index becomes 5.
                    int currentTrackIndex = pl.getCurrentIndex();
                    if (currentTrackIndex == -1 || ! AudioItem.areSame(pl.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        // need to try to find it in new list
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // When the track was not found (index -1) the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean shareEnabled = true;
    int accentColor = -1;
    /**
     * Last text passed to the title view, kept even when the view is missing. Several paths
     * compare it with the no-track string to decide whether to overwrite the title, and it
     * survives recreation.
     */
    private String statusText;
    /**
     * True when the manager can expand the track list; it enables the refresh item, saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean retainingInstance;
    /**
     * Assigned in onCreate before onStart binds services or registers receivers; the receivers and
     * connections call getAdapter on it directly.
     */
    protected RecyclerView recyclerView;
    /**
     * Looked up again in updatePlaybackUi and when a Stopped broadcast arrives, and set to null in
     * onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Uri of a live stream whose last metadata fetch returned nothing; isNewSource then answers
     * false for it and the info dialog opens without fetching. Volatile because it is written from
     * a runnable and read when the progress dialog is prepared.
     */
    volatile String lastFailedUrl;
    private PlaylistManagerReceiver playlistReceiver;
    private int displayRotation = -1;
    /**
     * Sound request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, with
     * pendingItemIndex holding the row. Both are -1 when idle and are carried through dialogs, the
     * settings screen and recreation.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One toast reused, so a new message replaces the text of the visible one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    private TextView trackTitleView;
    private boolean shareActionEnabled = true;
    private int layoutColor;
    /**
     * A refresh animation was asked for before the menu item existed; onCreateOptionsMenu starts
     * it once the item is built.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps its refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private int activeColor = -536870913;
    /**
     * Metadata task behind the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Tags passed from a task listener to showTrackInfo, which takes them once and sets this back
     * to null.
     */
    private AudioItem trackInfoTags;
    /**
     * Null until bound and after a disconnect; the download actions then fall back to sending
     * intents to the cache service.
     */
    private AudioCacheService cacheService;
    private AdController serviceTask;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder, redraws the controls and resolves which list both
        // sides use: an empty service gets this screen's list, and a service already on the same
        // playlist has its instance adopted. A pending autoplay request runs here once a list
        // exists.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceConnected set here also decides whether playTrack
            // binds again.
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            serviceConnected = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Adopting the service's own instance lets both sides share the current index
                    // and order from here on, and the adapter is pointed at it too.
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }

                // An autoplay index wins over the play-first-track flag; both are cleared after
                // one use.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceConnected = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // set overall cache file
            cacheService.loadCache("audio_cache.dat");
            cacheService.openCache("Audio590133_cache.dat");
            // Before the list is built there is no adapter; refreshList hands the cache service
            // over when it creates one.
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheService = null;
        }
    };
    /**
     * Each tick toggles the visibility of the current time label. Paused states start it, and
     * startTitleBlink stops it with the label left visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = ! titleBlinkOn;
            }
        }
    });
    private AudioService audioService;
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio590133_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True for a non-null uri other than the one whose last fetch failed. For example, after a
     * live stream's lookup came back empty, asking again for the same uri opens the dialog at once
     * with no fetch.
     */
    private boolean isNewSource(String url) {
        return (url != null && ! url.equals(lastFailedUrl));
    }

    /**
     * Stops the blinker and forces the time label visible, so blinking never leaves it hidden.
     */
    private void startTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the service that sets a track as a system sound only when external storage is
     * mounted, a playlist exists, the index is valid, the track is not a live stream and, for a
     * ringtone, the device has telephony. Each failed check shows a toast. The result arrives
     * later as a SetRingtoneService broadcast.
     */
    private void setItemAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String soundName = getSoundTypeName(soundType);

                        Toast.makeText(Audio590133.this, getString(R.string.unable_to_set_live_stream,
                                soundName), Toast.LENGTH_LONG).show();
                        return;
                    } else if (! hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio590133.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(Audio590133.this, SetRingtoneService.class);
                        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(Audio590133.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio590133.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundName = getSoundTypeName(soundType);

            Toast.makeText(Audio590133.this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and every caller passes one of the three.
     */
    private String getSoundTypeName(int soundType) {
        int resId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(resId);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's name, modes and owner class,
     * then asks it to expand from the four track arrays and save the result to the JSON file. The
     * outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh animation runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SylaTia.Audio590133.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio590133_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio590133.this);

        expander.name = "Audio590133/playlist_45";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Set before the intent is sent, so the shell with the modes and owner is already the
        // manager's current playlist when the request arrives.
        Audio590133_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio590133_track_files);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio590133_track_titles);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio590133_track_descriptions);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio590133_track_types);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
                "Audio590133_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved JSON list, passing the age limit as MAX_AGE_MILLISECS.
     * The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.SylaTia.Audio590133.PlaylistManager.action.LOAD", null,
                Audio590133.this, Audio590133_PlaylistManager.class);

        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
                "Audio590133_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.SylaTia.Audio590133.PlaylistManager.action.SAVE", null,
                this, Audio590133_PlaylistManager.class);

        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
                "Audio590133_playlist.json");

        // The manager saves its current playlist, so this screen's list is set there first.
        Audio590133_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(Menu_TrackInfo, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(Menu_Ringtone, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(Menu_Notification, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Menu_Alarm, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Menu_Share, position, 0, R.string.audio_context_menu_share);
            }
            // A remote file can be downloaded (and played), its running download cancelled and
            // its downloaded copy deleted.
            if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
                // Without a bound cache service the state counts as NONE, so the download entries
                // are offered. A queued or running download offers only cancel; a downloaded file
                // offers only delete.
                CacheItem.CacheState cacheState = (cacheService != null) ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheService != null && cacheService.isDownloaded(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability check is passed the style name "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Group ids of the context menu entries built in onCreateItemContextMenu. The ringtone,
     * notification and alarm values also equal the request types passed to the permission helpers.
     */
    final static int Menu_Ringtone = 1;
    final static int Menu_Notification = 2;
    final static int Menu_Share = 4;
    final static int Menu_Alarm = 3;
    final static int Menu_TrackInfo = 6;

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        int itemIndex = aItem.getItemId();
        int menuId = aItem.getGroupId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(aItem);
        }

        switch (menuId) {
            case Menu_Ringtone:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, itemIndex);
                    } else {
                        handleWriteSettingsPermission(1, itemIndex);
                    }
                }

                break;

            case Menu_Notification:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, itemIndex);
                    } else {
                        handleWriteSettingsPermission(2, itemIndex);
                    }
                }

                break;

            case Menu_Alarm:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, itemIndex);
                    } else {
                        handleWriteSettingsPermission(3, itemIndex);
                    }
                }

                break;

            // Only records the track and opens the progress dialog; onPrepareDialog starts the
            // fetch for the stored item.
            case Menu_TrackInfo:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null) {
                        pendingTrackInfoItem = currentItem;
                        showDialog(TrackInfoProgressDialog);
                    }
                }
                break;

            case Menu_Share:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);

                        if (currentItem != null) {
                            // An empty description, such as for an item with neither title nor
                            // uri, is replaced by the listening-to text with the app name.
                            String description = describeItem(currentItem);

                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppInfo.getAppName(Audio590133.this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(Audio590133.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio590133.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;

            // Download and play: builds a PendingIntent that starts playback of this row on this
            // playlist, carrying a nested PendingIntent that reloads the playlist from its JSON
            // file, and gives it to the cache service to fire once the download is done. The two
            // request codes come from IdGenerator so the PendingIntents are not taken as equal and
            // merged.
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        boolean enqueue = false;

                        Playlist pl = playlist;

                        String trackTitle = currentItem.title;

                        Intent innerIntent = new Intent("com.SylaTia.audio.action.PLAY", null,
                                Audio590133.this, AudioService.class);
                        innerIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", itemIndex);
                        innerIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            innerIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", pl.id);
                        }
                        innerIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio590133_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && ! trackTitle.isEmpty()) {
                            innerIntent.putExtra("com.SylaTia.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio590133_PlaylistManager.createLoadIntent(
                                Audio590133.this, "Audio590133_playlist.json");
                        innerIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio590133.this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(Audio590133.this,
                                requestCode, innerIntent, 0);

                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri, enqueue, true,
                                        pendingIntent);
                            } else {
                                // Without a bound cache service the same request is sent as a
                                // DOWNLOAD intent with the autoplay intent attached.
                                Intent cacheIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.SylaTia.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra(
                                        "com.SylaTia.extra.AUTOPLAY", true);
                                cacheIntent.putExtra(
                                        "com.SylaTia.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio590133.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    // Download only; live streams are skipped, and AUTOPLAY false tells the
                    // unbound service not to play afterwards.
                    if (currentItem != null && currentItem.isCacheable()) {
                        if (! currentItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.SylaTia.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.download(currentItem.uri);
                            }
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pauses only if the row is the current track of the list the service is playing;
                // any other row does nothing.
                if (audioService != null && playlist != null) {
                    Playlist pl = audioService.getPlaylist();
                    boolean playlistsMatch = playlist.isSamePlaylist(pl);

                    if (playlistsMatch && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent innerIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(innerIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    Playlist pl = audioService.getPlaylist();
                    boolean playlistsMatch = playlist.isSamePlaylist(pl);

                    if (playlistsMatch && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent innerIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(innerIntent);
                    }
                }
                break;

            // Rewinds to the start: the current track of the playing list is also seeked to 0,
            // while any other track only has its stored position cleared, and then only with a
            // bound cache service. The list is redrawn when a position was changed.
            case 18:
                if (audioService != null && playlist != null) {
                    Playlist pl = audioService.getPlaylist();
                    boolean playlistsMatch = playlist.isSamePlaylist(pl);
                    boolean wasMarked = false;

                    if (playlistsMatch && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemIndex), 0);
                        }
                        wasMarked = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(itemIndex), 0);
                        wasMarked = true;
                    }

                    if (wasMarked) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Deletes the downloaded copy, through an intent when the cache service is not
                // bound.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.SylaTia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.SylaTia.extra.FROM_URI", currentItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.delete(currentItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(aItem);
        }

        return true;
    }

    /**
     * Moves the playlist cursor to the index, then starts the track only when the adapter has an
     * item there and a service exists. The service is handed the playlist with retries reset, a
     * PLAY intent is sent with the index, and the service is bound again if the connection was
     * lost.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem track = null;
        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());

        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent innerIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            innerIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
            startService(innerIntent);
            // Dropped so the next title update looks the view up again.
            trackTitleView = null;

            if (! serviceConnected) {
                bindRequested = true;
                bindService(innerIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores it with a
     * synchronous commit so getRepeatMode reads it back at once. A null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(RepeatModePref, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio590133.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * OFF uses the inactive tint, ONE_TRACK the repeat-one icon with the active tint, ALL_TRACKS
     * the repeat icon with the active tint; any other value is treated as OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio590133.this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles this screen's list, then the service's list only when its order differs from this
     * one's, so a list shared with the service after onServiceConnected is not shuffled a second
     * time. The mode is then shown, stored and optionally toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentList = null;

        if (audioService != null) {
            currentList = audioService.getPlaylist();
        }

        if (currentList != null) {
            currentList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? ! currentList.hasSameOrder(playlist) : true) {
                    currentList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PlaylistModePref, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the current icon; other values restore the plain
     * icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text is kept even while the view is
     * missing.
     */
    private void setTrackTitleText(String statusString) {
        statusText = statusString;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusString);
        }
    }

    private void setCurrentTimeText(String elapsedString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsedString);
        }
    }

    private void setTotalTimeText(String durationString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(durationString);
        }
    }

    /**
     * Both buttons report to okListener, which tells BUTTON_POSITIVE apart from the rest;
     * dismissing the dialog with back goes to cancelListener.
     */
    private void showPermissionDialog(String msg,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        Dialog aDlg = (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        aDlg.show();
    }

    /**
     * False whenever the service is not connected or no playlist exists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Called from task listeners, so task state is cleared here and the dialog work is posted to
     * the main thread. The title gets the stream's current song after a blank line when there is
     * one, and the status section lists online state, listeners, peak, maximum and bitrate. A live
     * stream with no result has its uri stored so the next request skips the fetch.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        final AudioItem tags = trackInfoTags;
        trackInfoTags = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TrackInfoProgressDialog);

                    String shoutcast;

                    if (result != null && result != DownloadResult.empty()) {
                        String separator = System.getProperty("line.separator");

                        // Example: item title "Radio" with song title "Song" gives "Radio", two
                        // line separators, then "Song"; an empty song title leaves just "Radio".
                        trackInfoTitle = (result.getSongTitle().length() > 0 ?
                                item.title + separator + separator + result.getSongTitle() :
                                item.title);

                        // A non-zero status picks the online text, zero the offline text.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                separator;

                        shoutcast += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) +
                                separator;

                        shoutcast += getString(R.string.metadata_peak_listeners,
                                result.peakListeners) +
                                separator;

                        shoutcast += getString(R.string.metadata_max_listeners,
                                result.maxListeners) +
                                separator;

                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from the file tags, if any; empty values keep
                    // their sections hidden.
                    trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
                    trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TrackInfoDialog);
                    if (item.type.isLiveStream() && (result == null || result == DownloadResult.empty())) {
                        lastFailedUrl = item.uri;
                    }
                }
            });
        }
    }
    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return (Environment.MEDIA_MOUNTED.equals(state));
    }
    /**
     * Same order of sources as getShuffleMode: stored preference, this playlist, the service, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatPref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Builds "title (artist, album, year)", leaving out absent parts and their commas, and appends
     * the uri when it is shareable. Example: title T, artist A and year Y give "T (A, Y)". Without
     * a title the uri alone is used. A non-empty result is wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                description = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    description +=  " (";

                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveAlbum) {
                        description += album;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }

                    description += ")";
                }

                // Remote items add their uri after a space.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return (description.length() > 0 ? getString(R.string.listening_to, description) : description);
    }

    /**
     * Before Android M no runtime grant exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Records the pending request, then acts at once if storage permission is held and clears the
     * pending values. Otherwise it asks for permission, after an explanation dialog when the
     * system suggests one, using the request type as request code; onRequestPermissionsResult
     * continues from there.
     */
    private void handleStoragePermission(final int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio590133.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio590133.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Shows an explanation; OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult picks the request up again. Any other answer clears
     * the pending request.
     */
    private void handleWriteSettingsPermission(final int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.SylaTia"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if the grant was given, the pending request goes on to
        // the storage permission step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    handleStoragePermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the adapter on first use and gives it the cache service, or points the existing one
     * at the current playlist, then restores the saved scroll position. With both a list and a
     * service, a pending autoplay starts only when the service is stopped, or paused on a
     * different list.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio590133));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on another playlist and autoPlayIndex is 2, so
                // row 2 starts here. If that other list is playing instead, nothing starts and the
                // index is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistIsCurrent)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistIsCurrent)) {
                    playTrack(0);
                }
            } else {
                // Returns without autoplay work, which leaves autoPlayPending as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.SylaTia.AudioActivity", 0);
    }

    private static final String PlaylistModePref = "PLAYLIST_MODE";
    private void updatePlayPauseButtons(boolean startPlayback) {
        // The pause button is shown only when playback is asked for and the service plays this
        // playlist; the play button is shown in every other case, so exactly one of the two is
        // visible.
        boolean isPlaying = (startPlayback && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private static final String LastFailedUrlKey = "LastBad7Html";
    private static final int TrackInfoDialog = 2;
    private static final int TrackInfoProgressDialog = 3;
    /**
     * Looks the seek bar up again on every call. For this screen's playlist it enables the bar,
     * and once the track is prepared sets the maximum to the duration, fills the time labels,
     * keeps a shown title unless it is the placeholder, and restarts the progress poll while
     * playing. In any other case all controls are reset and the placeholder title is shown.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    String elapsedText = "0:00";

                    int offset = audioService.getCurrentPosition();
                    if (offset != -1) {
                        seekBar.setProgress(offset);
                        elapsedText = TimeFormatter.format(offset);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(elapsedText);

                    int itemDuration = audioService.getDuration();
                    String durationText = "0:00";
                    // A duration of -1, as reported for an unknown length, shows 0:00.
                    if (itemDuration != -1) {
                        durationText = TimeFormatter.format(itemDuration);
                    }
                    setTotalTimeText(durationText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this screen's list; changes
                        // made in code by the poll are ignored here.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                startTitleBlink();

                // update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the player state and current track
     * of the playlist, in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Defaults to OFF when nothing is stored; a stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getModePreferences();

        if (prefs != null) {
            String repeatValue = prefs.getString(RepeatModePref, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatValue);
        }

        return repeatMode;
    }
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getModePreferences();

        if (prefs != null) {
            String shuffleValue = prefs.getString(PlaylistModePref,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleValue);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the saved row, or row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands the playlist to the service and starts the playlist's current index,
                // or 0 without a playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        Intent innerIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                        innerIntent.putExtra("com.SylaTia.extra.TRACK_INDEX",
                                trackIndex);
                        innerIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE",
                                0);
                        startService(innerIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent innerIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(innerIntent);
                    }

                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent innerIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(innerIntent);
                    }

                    break;
                case R.id.prev:
                    // Previous and next go to the service only when it plays this list; otherwise
                    // just the local cursor moves and the list is redrawn to show it.
                    if (isPlayingThisPlaylist()) {
                        Intent innerIntent = new Intent(
                                audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(innerIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio590133.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent innerIntent = new Intent(
                                audioService.getNextAction(), null, this, audioService.getClass());
                        startService(innerIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio590133.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, ALL_TRACKS to OFF.
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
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
                    break;
            }
        }
    }
    /**
     * serviceConnected is set by the audio connection; bindRequested stops onStart from binding
     * twice and tells onStop whether to unbind.
     */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;

    /**
     * Shows the refresh progress by expanding the menu item's action view; when the menu is not
     * built yet the request is kept in progressPending.
     */
    private void startRefreshAnimation() {
        progressPending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The share item is always shown as an action; the refresh item stays only when refreshNeeded
     * is set and replays a deferred animation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the sub-menu entries that match the current shuffle and repeat modes, so the menu
        // shows the live values each time it opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Text sections of the info dialog, filled by showTrackInfo and saved across recreation so the
     * dialog can be shown again with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static final String TrackInfoTitleKey = "TrackInfoTitle";
    private static final String TrackInfoAlbumKey = "TrackInfoAlbum";
    private static final String TrackInfoArtistKey = "TrackInfoArtist";
    private static final String TrackInfoYearKey = "TrackInfoYear";
    private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
    private static final String TrackInfoDescriptionKey = "TrackInfoDescription";
    private static final String TrackInfoScrollYKey = "TrackInfoScrollY";
    private static final String GettingTrackInfoAudioItemKey = "GettingTrackInfo";
    private static final String ShowingTrackInfoKey = "ShowingTrackInfo";

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a fetch is running; onCreate treats its presence as
        // a restore.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GettingTrackInfoAudioItemKey, pendingTrackInfoItem);
        }
        savedInstanceState.putString(LastFailedUrlKey, lastFailedUrl);
        savedInstanceState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);
        // The scroll offset is read from the live dialog view, since the field is only updated
        // when new info is shown.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TrackInfoScrollYKey, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TrackInfoTitleKey, trackInfoTitle);
        savedInstanceState.putString(TrackInfoAlbumKey, trackInfoAlbum);
        savedInstanceState.putString(TrackInfoArtistKey, trackInfoArtist);
        savedInstanceState.putString(TrackInfoYearKey, trackInfoYear);
        savedInstanceState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
        savedInstanceState.putString(TrackInfoDescriptionKey, trackInfoDescription);
        savedInstanceState.putBoolean(StartProgressWhenActionReadyKey, progressPending);
        savedInstanceState.putBoolean(NeedRefreshActionKey, refreshNeeded);
        savedInstanceState.putBoolean(PlaylistIsExpandableKey, playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestType);
        savedInstanceState.putInt("PendingRingtoneType", pendingItemIndex);
    }

    @Override
    public void onDestroy() {
        // Stops any running metadata fetch and drops the service reference before the superclass
        // is torn down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Entries that leave success false, including both shuffle entries and repeat entries
        // without a playlist, are also passed to the superclass.
        boolean success = false;

        switch (item.getItemId()) {
            case R.id.stop:
                Intent serviceIntent;

                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(),
                            null, Audio590133.this, audioService.getClass());
                    startService(serviceIntent);
                }
                success = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.share:
                String description = "";
                // With a prepared track the text comes from the service, skipping the no-track
                // placeholder and adding the uri of a remote track. Otherwise the playlist's
                // current item is described, and an empty text falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            AppInfo.getAppName(Audio590133.this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(shareIntent);
                success = true;
                break;

            case R.id.refresh:
                // The scroll position is stored before expanding, so refreshList can return to it
                // when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
        }

        return (success || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so refreshList can restore it later.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TrackInfoDialog) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                String text = trackInfoTitle;
                if (text == null || text.length() <= 0) {
                    text = getString(R.string.track_has_no_title);
                }

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(text);
                }

                View heading;
                View line;
                TextView valueView;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has laid out its
                            // content; scrolling earlier would have no height to move within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TrackInfoProgressDialog) {
            if (pendingTrackInfoItem == null) {
                if (handler != null) {
                    // The removal is posted rather than done inside the prepare callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TrackInfoProgressDialog);
                        }
                    });
                }
            } else {
                final AudioItem item = pendingTrackInfoItem;

                // Live streams use the metadata task, whose listener ignores tags, so artist,
                // album and year stay empty for them. A uri that failed before skips the fetch and
                // shows an empty result at once.
                if (item.type.isLiveStream()) {    // this is a live stream
                    if (isNewSource(item.uri)) {
                        pendingTrackInfoItem = item;

                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(final StreamInfoTask task, final AudioItem tags, final DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        };

                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                        @Override
                        public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                            trackInfoTags = tags;
                            showTrackInfo(item, result);
                        }
                    };

                    // Packaged assets are read through a file descriptor. Example: playlist folder
                    // "a" and uri "b.mp3" open "a/b.mp3"; a null or empty folder uses the uri
                    // alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String assetUrl = item.uri;
                            String assetFolder = (playlist != null ? playlist.folder : null);
                            String assetPath = (assetFolder == null || "".equals(assetFolder) ? assetUrl : assetFolder + "/" + assetUrl);

                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog removed, so no dialog is left waiting.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TrackInfoProgressDialog);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed: an EXPANDED status expands again, and a SAVED
        // status loads the file with an age limit of 24 * 60 * 60 * 1000 = 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio590133_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types passed to requestPermissions; a grant
        // applies the sound to the stored row. The pending values are cleared for every code,
        // whether or not permission was granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }
    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(Audio590133.this);

        // Binds the audio and cache services once each, using the request flags so a second
        // onStart before a connection does not bind again.
        if (! serviceConnected && ! bindRequested) {
            bindRequested = true;

            Intent bindIntent = new Intent("com.SylaTia.audio.action.START",
                    null, Audio590133.this, AudioService.class);
            bindIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (! cacheBound && ! cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, Audio590133.this, AudioCacheService.class),
                    cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field again, so registrations never pile up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
            filter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            filter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            filter.addAction("com.SylaTia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.Audio590133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SylaTia.Audio590133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SylaTia.Audio590133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SylaTia.Audio590133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SylaTia.Audio590133.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            filter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Draws the controls at once from whatever state is known, before either service has
        // connected.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving it.
        if (playlistExpandable && ! Audio590133_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // A running sync is cancelled here because it reaches the services that are about to be
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested. Resetting bindRequested lets the next onStart
        // bind again.
        if (bindRequested) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Views cached by the setters are dropped, so they are looked up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private static final String RepeatModePref = "REPEAT_MODE";
    private static final String PlaylistIsExpandableKey = "PlaylistIsExpandable";
    private static final String StartProgressWhenActionReadyKey = "StartProgressWhenActionReady";
    private static final String NeedRefreshActionKey = "NeedRefreshAction";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio590133_activity_title);

        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated controls under their own layout id.
            musicControlsView.setInflatedId(View.NO_ID);
            View view = musicControlsView.inflate();
            if (view == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getThemeId(this);
        }

        boolean isRestoring;

        if (savedInstanceState != null) {
            isRestoring = savedInstanceState.getBoolean(ShowingTrackInfoKey);
            showingTrackInfo = isRestoring;
            lastFailedUrl = savedInstanceState.getString(LastFailedUrlKey);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfoAudioItemKey);
            if (pendingTrackInfoItem != null) {
                isRestoring = true;
            }

            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(StartProgressWhenActionReadyKey);
            refreshNeeded = savedInstanceState.getBoolean(NeedRefreshActionKey);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableKey);
            pendingRequestType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
        } else {
            isRestoring = false;
        }

        Intent intent = getIntent();
        // The autoplay row is read only on a fresh start, so recreation does not start playback
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (! Audio590133_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(Audio590133.this,
                    R.array.Audio590133_track_types, R.array.Audio590133_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A fresh start accepts a saved list up to 86,400,000 ms (one day) old; while
                // restoring the info dialog or a pending fetch the limit passed is 0.
                loadPlaylist(!showingTrackInfo && !isRestoring ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(Audio590133.this);

                expander.name = "Audio590133/playlist_45";
                expander = expander.addTracks(this,
                        R.array.Audio590133_track_files,
                        R.array.Audio590133_track_titles,
                        R.array.Audio590133_track_descriptions,
                        R.array.Audio590133_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            // A load is already running, so only the flags are worked out; a saved state already
            // holds them, and the animation resumes if an expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio590133_track_types, R.array.Audio590133_track_files);

                refreshNeeded = playlistExpandable;
            }

            if (Audio590133_PlaylistManager.isExpanding(Audio590133.this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(Audio590133.this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * With -1 the active color comes from the toolbar theme's primary color, otherwise the given
     * color is used. The indicator color is then taken as the theme's secondary color against it,
     * and both tint the transport controls, labels and indicators.
     */
    private void applyThemeColors(int buttonColor) {
        if (buttonColor == -1) {
            int toolbarParentStyleId = ThemeUtils.resolveResourceId(Audio590133.this, R.attr.toolbar_theme);
            if (toolbarParentStyleId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(Audio590133.this, toolbarParentStyleId));
            }
        } else {
            activeColor = buttonColor;
        }

        indicatorColor = activeColor;

        int toolbarParentStyleId = ThemeUtils.resolveResourceId(Audio590133.this, R.attr.toolbar_theme);
        if (toolbarParentStyleId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(Audio590133.this, toolbarParentStyleId), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The status-bar color becomes the controls' background, and the toolbar color is passed on; a
     * -1 there makes applyThemeColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
        if (statusBarColor != -1) {
            layoutColor = statusBarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(layoutColor);
            }
        }

        applyThemeColors(toolbarColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        if (id == TrackInfoDialog) {
            LayoutInflater inflater = LayoutInflater.from(Audio590133.this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder aadTrackInfo
                    = new android.support.v7.app.AlertDialog.Builder(Audio590133.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

            dlg = aadTrackInfo.create();
        } else if (id == TrackInfoProgressDialog) {
            ProgressDialog pd = new ProgressDialog(Audio590133.this);
            dlg = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(TrackInfoProgressDialog);
                    }
                }
            });
        } else {
            dlg = super.onCreateDialog(id);
        }

        return dlg;
    }
}
