/*
 * Shows one audio playlist as a scrollable list with play, pause, previous, next, seek, shuffle
 * and repeat controls, while playback runs in a bound audio service and downloads run in a bound
 * cache service. The playlist is either built in memory from resource arrays or, when expandable,
 * loaded or expanded by the playlist manager service. The manager's result comes back as a local
 * broadcast, and the receiver swaps in the new list, copies the service's playback state into it
 * and refreshes the adapter. The playlist, audioService and cacheService fields are shared by the
 * receivers, the service connections, the menus and the background cache sync; onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them, so these
 * callbacks arrive only between the two. Setting a ringtone, notification or alarm sound passes
 * through the write-settings screen and the storage permission request, with the request code and
 * row index kept in fields across both steps.
 */
package com.SylaTia;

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
 * The activity is itself the listener for its control buttons and for the list adapter's item
 * clicks and context menus, which is why refreshList passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Audio590127 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * One checker is shared by every instance of the activity; isParentReachable asks it about
     * this activity with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Receives the audio service's state, position, now-playing text and error broadcasts while
     * the activity is started, and mirrors them in the seek bar, time texts, play and pause
     * buttons, title and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only interested in broadcasts from our current playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state arrives as an enum constant name, so a missing extra makes valueOf throw
            // NullPointerException and a name outside AudioService.PlaybackState makes it throw
            // IllegalArgumentException.
            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Stopped:
                        // onStop drops the cached seek bar, so it is looked up again here before
                        // being reset to the start.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stopped, Playing and Preparing each stop the blink and leave the current
                        // time shown; Paused is the state here that starts it.
                        showCurrentTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear text, but not if it needs to be the no track issue
                            setTrackTitle("");
                        }

                        break;

                    // updateSeekBar reads the duration and position from the service and, while
                    // the service is playing, schedules progressUpdater to tick every second.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showCurrentTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Preparing:
                        /*
                         * The player has received new track and is preparing it.
                         * Update status text and indicate time being blinked
                         */
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showCurrentTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so a state change redraws the whole list.
                // recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds, the same unit as the seek bar's maximum,
                    // which updateSeekBar sets from getDuration, so the value is used unchanged
                    // for both the bar and the formatted time.
                    int seekPosition = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no-track string. Otherwise, when the
                // service is stopped, the title is blanked instead, except when it currently reads
                // no-track. Example: service stopped, title "Song", incoming text "Song" gives an
                // empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // Clear text (playback is stopped), but not if it needs to be
                            // the no track issue
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");

                // A broadcast without a message leaves the title as it was.
                if (errorMessage != null) {
                    Audio590127.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart for the cache service's status-change, loaded and error broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Rows show their track's download state, so every cache broadcast redraws the list.
            // A loaded cache is checked against the files on disk. An error shows its message,
            // which the service puts in ERROR_MESSAGE or, for a download, in FILE.
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            }
            else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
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
     * Cancels a running cache sync and starts a new one over the current playlist.
     */
    private void startCacheSync() {
        // Only the latest sync is kept in cacheTask. Cancelling the old one stops its row loop at
        // the next isCancelled check and keeps its onPostExecute from redrawing. owner has to be
        // set before execute, since doInBackground reads the activity's fields through it.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }

        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * Receives the playlist manager's results for the load, expand and save requests made by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SylaTia.Audio590127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, while it still refers to the old list:
                // true when the service holds no playlist or holds this same one, false when the
                // service is unbound. Example: the service is playing another activity's list, so
                // this is false and the new list is not handed to the service below.
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the swap because the freshly loaded list does not
                // carry them; both come from the saved preferences first and fall back to the old
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over its result through a static current playlist; the
                // broadcast intent itself is not read for it.
                Playlist newPlaylist = Audio590127_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    /* Current become the newly loaded. However, we need to
                     * restore playback state since the fresh playlist that
                     * was just loaded does not have those items
                     */

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // playlist already points at newPlaylist here. So matches inside
                    // transferPlaybackState is tested against the new object, not the one that was
                    // replaced.
                    transferPlaybackState(playlist);

                    // Builds the adapter on the first load or gives the existing one the new list,
                    // restores the saved scroll position and may start auto-play.
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The load path saves here; the expand path instead asks the manager to save
                    // through the SAVE_AFTER_EXPANDING extra set in expandPlaylist.
                    savePlaylist();

                    // Resetting retryCount gives the service a fresh start on the new list.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // The controls are synced again because the list object the service is
                    // compared against has changed.
                    updateSeekBar();

                    // A paused track keeps its time text blinking after the swap, as the Paused
                    // state broadcast would make it.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.SylaTia.Audio590127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist loaded, so expand it

                expandPlaylist();
            }
            else if ("com.SylaTia.Audio590127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case but without saving, and the refresh progress
                // is stopped whether or not the manager produced a list.
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio590127_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    /* Current become the newly loaded. However, we need to
                     * restore playback state since the fresh playlist that
                     * was just loaded does not have those items
                     */

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferPlaybackState(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if ("com.SylaTia.Audio590127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.SylaTia.Audio590127.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum constant name. A failed expansion ends the refresh
                // progress; other error statuses leave the refresh action view as it is.
                String statusString = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the player and the stored files
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services are checked. It is read on the background
         * thread by doInBackground and on the main thread by onPostExecute, so it must be set
         * before execute.
         */
        Audio590127 owner;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns Boolean true when any entry was changed, so onPostExecute redraws the list only
         * then. With no playlist or no cache service it returns false without touching anything.
         */
        @Override
        protected final Object doInBackground(Object[] ignored) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;

            if (currentPlaylist != null && owner.cacheService != null) {
                // Storage state is sampled once, so every row in one pass is judged against the
                // same storage state.
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();

                if (owner.audioService != null) {
                    // The current item is the service's only when the service holds this playlist;
                    // otherwise the empty item stands in, and the check further down also requires
                    // isCurrentPlaylist, so no row of another list is given a playing or paused
                    // state.
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // The count is taken once; cancellation is checked before each row, so a
                    // cancelled sync stops between rows.
                    int itemCount = currentPlaylist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            // Cache entries are keyed by the item's URI.
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (owner.cacheService.contains(key)) {
                                CacheItem cacheData = owner.cacheService.getItem(key);

                                // A cached entry stays cached only while storage is readable and its file
                                // exists; losing either clears the flag. Example: file present but
                                // storage unreadable gives setDownloaded(key, false).
                                if (cacheData.downloaded) {
                                    if (!(storageReadable && owner.cachedFileExists(cacheData.fileName))) {
                                        owner.cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheData.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && owner.cachedFileExists(cacheData.fileName)) {
                                        owner.cacheService.setDownloaded(key, true);
                                    } else {
                                        owner.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is taken from the entry object fetched before the
                                // updates above.
                                CacheItem.CacheState state = cacheData.state;

                                // On writable storage, queued entries are handed to
                                // download again, but only for cacheable, non-live items.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        // Old track
                                        owner.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Runs whether or not the URI was in the cache, so the current track
                            // is given a state on each pass. A stopped current track is left
                            // unchanged here.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // Current track
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    // Each pass in which this list's current track is playing or
                                    // paused reports a change, so the list is redrawn after each
                                    // such sync.
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flag is reconciled with
                    // the files on disk; playing and paused states are not touched. Each continue
                    // skips a row that needs no change, so changed is not set for it.
                    int itemCount = currentPlaylist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (owner.cacheService.contains(key)) {
                                CacheItem cacheData = owner.cacheService.getItem(key);

                                if (cacheData.downloaded) {
                                    if (storageReadable && owner.cachedFileExists(cacheData.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded(key, false);
                                } else {
                                    if (cacheData.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && owner.cachedFileExists(cacheData.fileName)) {
                                        owner.cacheService.setDownloaded(key, true);
                                    } else {
                                        owner.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground returns an autoboxed Boolean, which is unboxed here.
            final Boolean changed = (Boolean) result;

            // Only update the view if the values changed
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set when the audio service connects and cleared in onDestroy; code reading it checks for
     * null, directly or through isPlayingThisPlaylist, because the screen can be drawn before
     * binding completes.
     */
    private AudioService audioService;

    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Receivers registered through it hear only broadcasts sent with LocalBroadcastManager inside
     * this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the cache service connects and set back to null when it disconnects.
     */
    private AudioCacheService cacheService;

    /**
     * serviceBound is set on connect and bindingInProgress when bindService is called; onStart
     * binds only when both are false, and onStop unbinds when either is true, so a binding still
     * in flight is released as well. cacheBound and cacheBindingInProgress play the same roles for
     * the cache service.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean cacheBindingInProgress;

    /**
     * Each run flips the current-time text between shown and hidden. blinkVisible starts false, so
     * the first tick after creation hides the text and the next shows it. Pausing starts the
     * blink; showCurrentTimeBlink stops it and forces the text visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The sync started most recently; startCacheSync replaces it and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;

    /**
     * These flags decide which context menu entries and whether the share option appear;
     * onCreateItemContextMenu and onContextItemSelected both check them, so a disabled entry is
     * ignored even if its group id arrives.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean retainingInstance;

    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so Runnables that
     * lookup listeners post to it run where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The text last given to setTrackTitle, kept even when the title view is missing. Several
     * places compare it with the no-track string to decide whether to overwrite the title, and it
     * is saved and restored with the instance state.
     */
    private String statusText;

    /**
     * One Toast is kept and reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Inflated when dialog 2 is created and filled in each time that dialog is prepared.
     */
    private View trackInfoView;
    /**
     * The track info dialog's contents and scroll position, saved in onSaveInstanceState and read
     * back in onCreate so the dialog shows the same text after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of a live stream whose lookup gave no result. isNewUrl compares against it, so asking
     * again for the same stream shows the dialog at once without a new lookup. It is saved under
     * the "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    /**
     * The item whose info is being looked up; saved as a parcelable so onCreate can tell a lookup
     * was pending.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Tags passed by a file or asset lookup; showTrackInfo takes them and clears the field.
     */
    private AudioItem trackInfoTags;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none. Whichever of
     * onServiceConnected and refreshList first runs with both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private int toolbarColor;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getThemeId; it is passed to AppInfo.getAppName
     * when building share text.
     */
    int themeColor = -1;
    /**
     * Replaced in applyThemeColors; primaryColor tints the controls and the active mode icons,
     * indicatorColor the inactive mode icons.
     */
    private int primaryColor = -536870913;
    private int indicatorColor = -536870913;

    private Playlist playlist;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist can be expanded from
     * its sources.
     */
    private boolean refreshNeeded;
    /**
     * The refresh menu item, null before the menu exists or when refresh was removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh progress request made before the menu existed; onCreateOptionsMenu starts
     * it once the item is found.
     */
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    /**
     * When set and no track was asked for, the first track is played once the list and the service
     * are both ready.
     */
    private boolean pendingRefresh;

    /**
     * The display rotation read at creation.
     */
    private int displayRotation = -1;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
     * dialog or the system settings screen; -1 when nothing is pending. Both survive recreation
     * through the instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private boolean bindingInProgress = false;

    private AdController serviceCallback;

    /**
     * Connection to the audio service, bound in onStart and, when needed, in playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceBound is set even if serviceReference yields null. The steps below check
            // audioService themselves.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Controls are synced with the service before the playlist is handed over.
            updateSeekBar();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Three cases: the service holds no tracks and receives this list; the service holds
            // this same list and its copy, which carries the playback state, replaces the local
            // one; or it plays another list, and both are left alone so this screen keeps showing
            // its own.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    /*
                     * Service has no playlist. Transfer the current playlist
                     * to the audio service.
                     */

                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's copy, which carries the playback state
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }

                }

                // Auto-play comes after the hand-over so playTrack gives the service the right
                // list; either branch clears pendingRefresh.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }

            }

            // Icons are redrawn because the modes may now come from the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it loads the cache data, gives the service to
     * the adapter and starts a sync against the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is loaded before this screen's own cache file is opened, and
            // both calls come before startCacheSync, so the sync checks the entries read from
            // them.
            cacheService.loadCache("audio_cache.dat");
            cacheService.openCache("Audio590127_cache.dat");

            // The adapter may not exist yet while the playlist is still loading; refreshList
            // passes cacheService when it builds the adapter.
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
            serviceCallback = null;
        }
    };

    /**
     * One of the play and pause buttons is shown at a time. Pause appears only when isPlaying is
     * true and the service holds this playlist; example: the service is playing another list, so
     * this screen shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URL is non-null and differs from the last live stream whose lookup gave
     * nothing; a null URL is never treated as new.
     */
    private boolean isNewUrl(String newUrl) {
        return (newUrl != null && !newUrl.equals(lastBadUrl));
    }

    /**
     * False for an unbound cache service or a null or empty name. Otherwise it checks the path
     * in the cache service's directory.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getDirectory(), fileName).exists();
    }

    /**
     * Builds "title (artist, album, year)" leaving out empty parts, adds the URI after a space for
     * remote items, uses the URI alone when the title is empty, and wraps the result in the
     * listening_to string. Example: title "Song", no artist, album "A", year "1999" gives "Song
     * (A, 1999)" inside listening_to. A null item gives listening_to with empty text.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    String desc = title + " (";

                    if (haveArtist) {
                        desc += artist;
                        if (haveAlbum) {
                            desc += ", " + album;
                        }
                        if (haveYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        desc += album;
                        if (haveYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        desc += year;
                    }

                    desc += ")";

                    title = desc;
                }

                text = (item.isRemote()) ?
                        ((title.length() > 0) ? title + " " : "") + item.uri :
                        title;
            }
            else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Null or empty messages are ignored.
     */
    void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Settings.System.canWrite is asked from Android M on; earlier versions return true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * An unavailable telephony service counts as having a phone; PHONE_TYPE_NONE is the case that
     * gives false. The result hides the ringtone menu entry and blocks setting a ringtone on such
     * devices.
     */
    private boolean hasPhone() {
        boolean hasPhone = false;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager == null) {
            hasPhone = true;
        }
        else {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
            else {
                hasPhone = true;
            }
        }

        return hasPhone;
    }

    /**
     * Keeps the request code and row index, then asks the user to open the system screen for
     * modifying settings. onActivityResult with request 50 resumes the request; Cancel, back or
     * any other button clears both pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen for this app's own
                                // package.
                                intent.setData(Uri.parse("package:com.SylaTia"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons, which it tells apart by the which argument.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener buttonListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A type other than the three RingtoneManager types throws IllegalArgumentException; callers
     * here pass types mapped from request codes 1 to 3.
     */
    private String getSoundTypeName(int soundType) {
        int nameRes;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(nameRes);
    }
    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index, then starts playback only when the adapter has an item at
     * that index and the service is bound. The service gets this playlist and a PLAY intent with
     * the index. When not yet bound, the same intent is used to bind and onServiceConnected
     * updates the controls; otherwise the seek bar is updated here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces the next setTrackTitle to look the title view up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioConnection, 1);
                return;
            }

            updateSeekBar();
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * SHUFFLE is tinted with primaryColor and SEQUENTIAL with indicatorColor; any other value
     * falls back to the plain icon with indicatorColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));

        if (shuffleButton != null) {
            int color;

            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and ONE_TRACK are tinted with primaryColor,
     * OFF with indicatorColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int color;

            switch (mode) {
                case ALL_TRACKS:
                    color = primaryColor;
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;

                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Does nothing until the current-time view has been looked up, since setCurrentTimeText finds
     * it lazily.
     */
    private void showCurrentTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The intent carries only the file name, so the list to save is handed to the manager through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent loadIntent = new Intent ("com.SylaTia.Audio590127.PlaylistManager.action.SAVE",
                null, this, Audio590127_PlaylistManager.class);

        loadIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
                "Audio590127_playlist.json");

        Audio590127_PlaylistManager.setCurrentPlaylist(playlist);
        startService(loadIntent);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The seek bar is looked up anew on each call. It is enabled only while the service holds this
     * playlist; then, for a prepared track, its range is the duration and its progress the current
     * position, and progressUpdater is scheduled while playing. Otherwise the bar is disabled,
     * both times read 0:00 and the title shows no track.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Once a track is prepared, the service's text replaces a missing or no-track
                    // title, or fills the title when its view was not yet found.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Replace initial "No track" with actual information
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentMillis = audioService.getCurrentPosition();

                    String currentText = "0:00";
                    // A position of -1 means the service cannot report one, so the bar and text go
                    // back to the start.
                    if (currentMillis != -1) {
                        seekBar.setProgress(currentMillis);
                        currentText = TimeFormatter.format(currentMillis);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(currentText);

                    int totalMillis = audioService.getDuration();
                    String totalText = "0:00";
                    if (totalMillis != -1) {
                        totalText = TimeFormatter.format(totalMillis);
                    }

                    setTotalTimeText(totalText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every call; only user drags seek, and the service seeks only while
                // it holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(newPosition);
                                }
                                setCurrentTimeText(TimeFormatter.format(newPosition));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // updatePlayPauseButtons narrows the service's playing flag to this playlist.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeBlink();

                // Redraws rows so none is left showing a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each run copies the service position into the bar and time text and reposts itself after a
     * second while the service is playing. The chain ends once playback stops, the service is gone
     * or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int milliseconds = audioService.getCurrentPosition();

                    String elapsedText;

                    if (milliseconds != -1) {
                        seekBar.setProgress(milliseconds);
                        elapsedText = TimeFormatter.format(milliseconds);
                    } else {
                        seekBar.setProgress(milliseconds);
                        elapsedText = "0:00";
                    }

                    setCurrentTimeText(elapsedText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Views looked up lazily and cached. onStop clears trackTitleView and seekBar, and playTrack
     * clears trackTitleView, so they are found again afterwards.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * On the first call the adapter is built with this playlist and the row layout; later calls
     * give it the new list. After restoring the scroll position, a requested track, or track 0
     * when pendingRefresh is set, is played once both playlist and service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Initial list load
            recyclerView.setAdapter(new PlaylistAdapter (this, this,
                    this, playlist, R.layout.audio_list_row_audio590127));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // If tracks exist, start playing if requested to
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different list. Example: paused on this same list, the
                // track is not restarted, but autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) {
                    // Nothing was asked for, so pendingRefresh keeps its false value.
                    return;
                }

                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }

            pendingRefresh = false;
        }
    }

    /**
     * Shuffle and repeat modes are kept in this named preferences file, so the choice outlives the
     * activity.
     */
    private SharedPreferences getPrefs() {
        return  getSharedPreferences(
                "com.SylaTia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The default is OFF's name, so the result is null only when no preferences object is
     * returned. A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode value = null;

        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            value = Playlist.RepeatMode.valueOf(modeName);
        }

        return value;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode value = null;

        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            value = Playlist.ShuffleMode.valueOf(modeName);
        }

        return value;
    }

    /**
     * The saved mode wins; the playlist, then the service, then OFF are used only when nothing
     * could be read from preferences. getShuffleMode follows the same order with SEQUENTIAL last.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The local list is shuffled first, so the service's list is compared against its new order.
     * The mode is stored under PLAYLIST_MODE with commit, which writes synchronously before the
     * toast is shown.
     */
    private void setShuffleMode (Playlist.ShuffleMode newShuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffle;

            if (newShuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffle;

            // The service's list is shuffled only when hasSameOrder does not match the local
            // list, which was shuffled just above. With no local list it is always shuffled.
            boolean needsShuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;

            if (newShuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newShuffle);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * The service, the local list, the icon and the REPEAT_MODE preference all receive the new
     * mode, so getRepeatMode returns it afterwards.
     */
    private void setRepeatMode (Playlist.RepeatMode newRepeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIcon(newRepeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Uses the activity's own preferences file; with nothing saved it scrolls to position 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * The first fully visible row is saved; -1, when no row is fully visible, is stored as 0. The
     * playlist's player state and current index go into the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            // Save the list position so we can return to the same location afterwards
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * Checks in order external storage, playlist, valid index, live stream and, for ringtones, a
     * phone, each failure showing its own long toast. On success SetRingtoneService receives the
     * item, the playlist folder and the sound type; SetRingtoneReceiver is registered for its
     * RINGTONE_SET and ERROR broadcasts.
     */
    private void setSystemSound(int index, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media does not.
     */
    private static boolean isStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Stores the request as pending, then asks for storage write permission if it is missing: with
     * an explanation dialog when the system says one should be shown, otherwise directly. The
     * answer arrives in onRequestPermissionsResult under the same request code. When the
     * permission is already held, the code is mapped to a sound type at once and the pending
     * values are cleared.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when OK is pressed, so the
                                        // request uses the code stored above.
                                        ActivityCompat.requestPermissions(Audio590127.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission already granted
            int soundType = -1;

            // Codes 1, 2 and 3 are the context menu groups for ringtone, notification and alarm;
            // any other code sets nothing.
            switch (requestCode) {
                case 1:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    break;
                case 2:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case 3:
                    soundType = RingtoneManager.TYPE_ALARM;
                    break;
            }

            if (soundType != -1) {
                setSystemSound(index, soundType);
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * An empty playlist with this screen's id and the current modes becomes the manager's current
     * list, and the manager is asked to fill it from the four resource arrays and save it to the
     * JSON file afterwards. The refresh progress runs until PLAYLIST_EXPANDED or an expansion
     * error comes back.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.SylaTia.Audio590127.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio590127_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Audio590127/playlist_41";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The intent carries no playlist, so the empty list goes to the manager through
        // setCurrentPlaylist before the service starts.
        Playlist emptyPlaylist = builder.build();
        Audio590127_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio590127_track_files);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio590127_track_titles);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio590127_track_descriptions);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio590127_track_types);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
                "Audio590127_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Asks the manager to read the saved JSON playlist with the given maximum age. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist (long maxAgeMilliseconds) {
        Intent loadIntent = new Intent ("com.SylaTia.Audio590127.PlaylistManager.action.LOAD",
                null, this, Audio590127_PlaylistManager.class);

        loadIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
                "Audio590127_playlist.json");
        loadIntent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(loadIntent);
    }

    /**
     * Called by a lookup listener with its result. The lookup fields are cleared at once and the
     * tags taken, then the dialog work is posted to the main-thread handler, which removes the
     * progress dialog, fills the track info fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        final AudioItem tags = trackInfoTags;
        trackInfoTags = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int infoRes;

                    removeDialog(3);

                    // A real result adds the server's song title under the item title and a status
                    // block; a null or empty result leaves only the item title.
                    if (result != null && result != DownloadResult.empty()) {
                        String text = "";
                        String lineBreak = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status counts as online.
                        infoRes = (result.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;

                        text = getString(infoRes) + lineBreak +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoShoutcast = text;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
                    trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    // A live stream that returned nothing is remembered, so the next request for
                    // the same URL skips the lookup.
                    if (item.type.isLiveStream() && (result == null || result == DownloadResult.empty())) {
                        lastBadUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * A value of -1 means use the primary color of the toolbar theme; any other value is taken as
     * the primary color. The indicator color comes from the theme's secondary color, or equals the
     * primary one when no toolbar theme resolves. Controls and texts get the primary color, the
     * shuffle and repeat icons the indicator color.
     */
    void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeRes != 0) {
                int color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                primaryColor = color;
            }
        }
        else {
            primaryColor = newColor;
        }

        indicatorColor = primaryColor;

        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeRes != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryColor);
        }
    }

    /**
     * With the refresh item present its action view is expanded; otherwise the request is
     * remembered until onCreateOptionsMenu finds the item.
     */
    void startRefreshProgress() {
        progressWhenReady = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * The share item is removed when disabled and the refresh item kept only when refreshNeeded; a
     * refresh progress requested earlier starts once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!shareOptionEnabled) {
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                // Start auto refresh with animation playing
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Also clears a request still waiting for the menu.
     */
    void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * The shuffle entries leave handled false, so the base class also sees them. Repeat entries
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.share:
                Intent intent = null;

                String shareText = "";

                // With a prepared track the share text is listening_to with the service's
                // now-playing text, plus the URI for a remote item. Without one the local current
                // item is used, and when both give nothing the app name fills in.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    shareText = getNowPlayingText(currentItem);

                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The scroll position is saved before the list is rebuilt.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; a repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subItem = item.getSubMenu();

            if (subItem != null) {
                int modeId;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                }
                else {
                    modeId = R.id.shuffle_mode_on;
                }

                MenuItem modeItem = subItem.findItem(modeId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subItem = item.getSubMenu();

            if (subItem != null) {
                int modeId;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = subItem.findItem(modeId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets up controls and list before any playlist exists, restores saved state, then obtains the
     * playlist. When the manager is idle, an expandable list is loaded through the manager and a
     * static one is built in memory and shown at once. When the manager is already busy, its
     * broadcast delivers the list to the receivers registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio590127_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own layout file.
            controlStub.setInflatedId(-1);
            View inflated = controlStub.inflate();

            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeId(this);
        }

        boolean pendingInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle (statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The row index is saved under "PendingRingtoneType".
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingRingtoneType", -1);

        }

        Intent intent = getIntent();

        if (intent != null && savedInstanceState == null) {
            // Launch extras are read only on a fresh start, so recreation after rotation does not
            // play the track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        if (!Audio590127_PlaylistManager.isLoadingOrExpanding(this)) {
            // If no playlist exists, try to load or expand it
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio590127_track_types,
                    R.array.Audio590127_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // The load asks for a maximum age of 86400000 ms, which is 24 hours; with a track
                // info dialog showing or pending, 0 is passed instead.
                long maxAge = 0;

                if (!showingTrackInfo && !pendingInfo) {
                    maxAge = 86400000L;
                }

                loadPlaylist(maxAge);
            } else {
                // All data is static and resident in APK, so simply create the playlist in memory
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = "Audio590127/playlist_41";

                builder = builder.addTracks(this,
                        R.array.Audio590127_track_files,
                        R.array.Audio590127_track_titles,
                        R.array.Audio590127_track_descriptions,
                        R.array.Audio590127_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                // No manager broadcast follows for a static list, so the adapter is built now.
                playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; on a fresh start they are worked out
            // from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio590127_track_types,
                        R.array.Audio590127_track_files);

                refreshNeeded = playlistExpandable;
            }

            if (Audio590127_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Run last so the inflated controls exist when they are tinted.
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio590127_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 is filled from the trackInfo fields: each section's heading, line and text are
     * shown only when its text is non-empty. Dialog 3 starts the lookup for pendingItem;
     * showTrackInfo later removes it and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = null;

                    textView = ((TextView) trackInfoView.findViewById(R.id.title_text));
                    if (textView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);

                        textView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = ((TextView) trackInfoView.findViewById(R.id.album_text));
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = ((TextView) trackInfoView.findViewById(R.id.year_text));
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = ((TextView) trackInfoView.findViewById(R.id.description_text));
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text is laid out;
                            // trackInfoScrollY restores the position saved across recreation.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                final ScrollView view = scrollView;

                                view.post(new Runnable () {
                                    @Override
                                    public void run() {
                                        view.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Live streams not seen failing before are looked up with MetadataTask; a URL that
                // failed before shows the dialog at once. Other items use AssetInfoTask for
                // bundled assets and StreamInfoTask for everything else, and their listener also
                // keeps the tags.
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewUrl(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                                    showTrackInfo(item, result);
                                }
                            };

                            pendingItem = item;
                            MetadataTask metadataTask = new MetadataTask(listener);
                            infoTask = metadataTask;

                            metadataTask.execute(new String[] { item.uri });
                        }
                        else {
                            // Not a new URL, so nothing has changed
                            showTrackInfo(pendingItem, DownloadResult.empty());
                        }
                    }
                    else {
                        final AudioItem item = pendingItem;
                        final StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                                // The tags feed the artist, album and year lines; the live-stream
                                // listener passes none, so those lines stay hidden for streams.
                                trackInfoTags = tags;
                                showTrackInfo(item, result);
                            }
                        };

                        pendingItem = item;

                        if (item.isAsset()) {
                            // Item is bundled in the app's assets
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;

                            try {
                                AssetFileDescriptor fd = null;
                                String fileName = item.uri;

                                String openName = fileName;
                                // Asset names are relative to the playlist's folder. Example:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                                // empty folder uses the name as is.
                                String path = (playlist != null) ? playlist.folder : null;

                                if (path != null && !"".equals(path)) {
                                    openName = path + "/" + openName;
                                }

                                fd = getAssets().openFd(openName);

                                assetTask.execute(new AssetFileDescriptor[] { fd });

                            } catch (IOException ex) {
                                ex.printStackTrace();

                                // An asset that cannot be opened ends the lookup with the empty
                                // result, so the info dialog still appears with just the title.
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio590127.this.removeDialog(3);

                                            // Calling the listener with a null task and the empty
                                            // result takes the same path as a lookup that found
                                            // nothing.
                                            listener.onStreamInfo(null, null, DownloadResult.empty());
                                        }
                                    });
                                }

                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;

                            streamTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // No item to look up
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio590127.this.removeDialog(3);
                            }
                        });
                    }

                }
                break;
        }
    }

    /**
     * Dialog 2 is the track info view with an OK button; OK and cancel both clear showingTrackInfo
     * so the dialog is not reopened after recreation. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;

                            // removeDialog discards the dialog, so the next showDialog(3) creates
                            // it anew and prepares a new lookup.
                            Audio590127.this.removeDialog(3);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A pending lookup is saved only when one exists, so onCreate reads null otherwise.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);

                if (view != null) {
                    // The scroll position is read from the live view only while the dialog is
                    // shown; otherwise no value is saved and onCreate reads 0.
                    int y = view.getScrollY();

                    trackInfoScrollY = y;
                    savedInstanceState.putInt("TrackInfoScrollY", y);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingRingtoneType", pendingItemIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels the lookup and stops the blink; unbinding and unregistering are done in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;
        blinker.stop();

        super.onDestroy();
    }
    /**
     * Sets retainingInstance before the base class supplies the retained object; onPause clears
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts its current index, or 0 without a list.
     * Previous and next go through the service when it holds this playlist and otherwise only move
     * the local index. The shuffle button toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                startIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());

                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());

                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());

                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist.ShuffleMode newShuffleMode;
            String message;

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(newShuffleMode, message);

        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.RepeatMode newRepeatMode;
            String message;

            switch (repeatMode) {
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(newRepeatMode, message);
                    break;

                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(newRepeatMode, message);
                    break;

                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(newRepeatMode, message);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether playing, paused or stopped; false
     * when either side is missing.
     */
    boolean isPlayingThisPlaylist() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playing;
    }

    /**
     * Called with the freshly loaded list after it has become playlist. If the service's list
     * already matches it, only the player state is copied; if it is the same playlist by
     * isSamePlaylist, the service's current track is first located in the new list; if it is a
     * different playlist, nothing changes. In the first two cases, and when the service has no
     * list, the service then gets the new list.
     */
    private void transferPlaybackState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist.sync() is called once, ahead of the matches and
                // isSamePlaylist checks that follow, so keep it before them.
                Playlist.sync();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Current playlist comes from other than the service. Transfer state.
                    int oldCurrentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item equals the service's
                    // current item. Example: the service's index is 2 but its current item is
                    // another track, so that item is searched in the new list, then by URI.
                    if (oldCurrentTrack == -1 ||
                            (!AudioItem.areSame(servicePlaylist.getItem(oldCurrentTrack),
                                    audioService.getCurrentItem()))) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            oldCurrentTrack = newPlaylist.indexOf(serviceItem);
                            if (oldCurrentTrack == -1) {
                                // Match by URL instead
                                oldCurrentTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            oldCurrentTrack = -1;
                        }
                    }

                    // An index that is -1 or otherwise invalid is skipped, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(oldCurrentTrack)) {
                        newPlaylist.setCurrentIndex(oldCurrentTrack);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Each entry's group id is the action and its item id the row index, which
     * onContextItemSelected reads back. Example: ringtone for row 5 is group 1, id 5.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone as well as its flag.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }

            // A remote file can be downloaded (and played), its running download cancelled and
            // its downloaded copy deleted.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a bound cache service the state counts as NONE and the download entries
                // are offered.
                CacheItem.CacheState cacheState = (cacheService != null) ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;

                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheService != null && cacheService.isDownloaded(item.uri)) {
                    menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id gives the row. Groups 1 to 3 set sounds, 4
     * shares, 6 shows info, 11 downloads and plays, 12 downloads, 13 cancels a download, 14 and 15
     * play, 16 pauses, 17 stops, 18 rewinds and 19 deletes; others go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int action = item.getGroupId();
        int itemIndex = item.getItemId();

        handled = true;

        if (itemIndex == -1) {
            handled = super.onContextItemSelected(item);
            return (handled);
        }

        switch (action) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // The group id doubles as the request code, so it can be mapped back to a
                    // sound type after any permission step.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            String textToSend = "";

                            textToSend = getNowPlayingText(audioItem);

                            if (textToSend.length() == 0) {
                                textToSend = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToSend);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        // The lookup itself starts in onPrepareDialog for dialog 3.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    // Live streams cannot be cached
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The PLAY intent is wrapped in a PendingIntent for the cache service, to
                        // start playback once the file is ready. IdGenerator gives each
                        // PendingIntent its own request code, so it is not merged with an earlier
                        // one for the same component.
                        final int cacheCompleteId = IdGenerator.next();
                        Playlist givenPlaylist = playlist;
                        String audioTitle = audioItem.title;

                        Intent intent = new Intent("com.SylaTia.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("com.SylaTia.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                        if (givenPlaylist != null) {
                            intent.putExtra("com.SylaTia.extra.PLAYLIST_ID", givenPlaylist.id);
                        }

                        intent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio590127_PlaylistManager.getActionPrefix());

                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            intent.putExtra("com.SylaTia.extra.TITLE", audioTitle);
                        }

                        // Intent that reloads the playlist
                        Intent restartIntent = Audio590127_PlaylistManager.createLoadIntent(this,
                                "Audio590127_playlist.json");

                        intent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), restartIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                cacheCompleteId, intent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service gets the request directly; otherwise the
                            // service is started with a DOWNLOAD intent carrying the URI, the
                            // autoplay flag and the play intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Cache service is not bound, so start it with the request
                                Intent startIntent = new Intent(
                                        "com.SylaTia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                startIntent.putExtra("com.SylaTia.extra.FROM_URI",
                                        audioItem.uri);
                                startIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(startIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    // Live streams and items that are not cacheable are not downloaded.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent startIntent = new Intent(
                                    "com.SylaTia.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            startIntent.putExtra("com.SylaTia.extra.FROM_URI",
                                    audioItem.uri);
                            startIntent.putExtra("com.SylaTia.extra.AUTOPLAY", false);

                            startService(startIntent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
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
                if (audioService != null && playlist != null) {
                    boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean selected = isMyPlaylist && playlist.isCurrentIndex(itemIndex);

                    if (selected) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());

                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean selected = isMyPlaylist && playlist.isCurrentIndex(itemIndex);

                    if (selected) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());

                        startService(stopIntent);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // The current track of this playlist is rewound in the service and its stored
                    // position reset; another row only has its stored position reset, which needs
                    // the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        // The selected item is the one currently being played
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            Intent startIntent = new Intent(
                                    "com.SylaTia.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            startIntent.putExtra("com.SylaTia.extra.FROM_URI",
                                    audioItem.uri);

                            startService(startIntent);
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
        }

        return (handled);
    }

    /**
     * For an expandable playlist the ad is refreshed and the list fetched again: a list the
     * manager left EXPANDED is expanded again, and a SAVED one is reloaded with a maximum age of
     * 86400000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio590127_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist unless it is too old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause so restoreListPosition can return to it.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * A background of -1 leaves the controls bar as it is; the title color is passed on, where -1
     * means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int title) {
        if (background != -1) {
            toolbarColor = background;

            LinearLayout players = (LinearLayout) findViewById(R.id.music_controls);

            if (players != null) {
                players.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(title);
    }

    /**
     * Request 50 returns from the system write-settings screen. If the grant was given and a
     * request is still pending, it continues with the storage permission step; if not, the pending
     * values are cleared. The base class is called for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Return from Android settings to allow modification of write settings.
                if (canWriteSettings()) {
                    // Permission was granted
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        // Both values must still be set; a recreated activity restores them from
                        // the instance state.
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    // Permission was not granted
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the storage requests for ringtone, notification and alarm; an
     * empty result array, as for an interrupted request, counts as denied. The pending values are
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters each receiver and drops the cached views; the
     * cleared flags let onStart bind and register again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Do not overwrite data that may be in progress of being saved
            if (! Audio590127_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The audio connection is released whether it has connected or is still binding.
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (cacheBound || cacheBindingInProgress) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Views are dropped so the next start looks them up again; with seekBar null the
        // progressUpdater chain ends at its next run.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Binds the audio and cache services when not already bound or binding, registers the four
     * receivers, and updates the controls from whatever service state is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Only bind the service once per instance
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;

            int flags = 1;

            Intent serviceIntent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, audioConnection, flags);
        }

        if (!cacheBound && !cacheBindingInProgress) {
            cacheBindingInProgress = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");

            stateFilter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.SylaTia.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, stateFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.SylaTia.Audio590127.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.SylaTia.Audio590127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.SylaTia.Audio590127.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.SylaTia.Audio590127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.SylaTia.Audio590127.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");

            cacheFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout for this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
