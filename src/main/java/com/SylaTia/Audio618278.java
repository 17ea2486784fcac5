/*
 * Shows a fixed set of audio tracks as a list, plays them through a bound audio service, and
 * follows each track's download state through a bound cache service. onCreate either builds the
 * playlist from resource arrays or asks the playlist manager service to load or expand it; the
 * result comes back as a local broadcast and replaces the shared playlist field. onStart binds
 * both services and registers four local receivers, and onStop reverses all of it, so every
 * service and broadcast callback runs between those two calls. The receivers and connection
 * callbacks share the fields playlist, audioService and cacheService, and after each change they
 * redraw the seek bar, title, buttons and list. Ringtone actions pass through write-settings and
 * storage permission steps before a ringtone service is started, and track info is fetched by
 * background tasks that run from the legacy showDialog and onPrepareDialog pair.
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
 * Listens to clicks on the transport and mode buttons, and handles item clicks and context menus
 * for the playlist adapter, which refreshPlaylistView creates with this activity as all three
 * listeners.
 */
public class Audio618278 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance shares one checker; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True while the track info dialog should be on screen. showTrackInfo sets it, and the
     * dialog's OK button and cancel clear it. It is saved across recreation so onPrepareDialog can
     * refill a dialog the system restores.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the info dialog's scroll view. onSaveInstanceState captures it,
     * showTrackInfo resets it to 0 for each new track, and onPrepareDialog reapplies it after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * Title, album, artist, year, stream status and description texts for the info dialog. They
     * are plain strings so onSaveInstanceState can store them and a recreated dialog shows the
     * same text without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status summary built by showTrackInfo from a DownloadResult. It is the
     * empty string when there was no result, and that hides the whole section in onPrepareDialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root view of the info dialog. onCreateDialog inflates it again whenever the dialog is
     * created, and onPrepareDialog fills it only when it is not null.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is set before showDialog(PROGRESS_DIALOG_ID) and
     * read in onPrepareDialog, which starts the fetch. It is saved as a parcelable, so after a
     * rotation in the middle of a fetch onCreate treats the info as still showing.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, if any. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Tags delivered with a non-live-stream result. showTrackInfo reads them once and sets the
     * field back to null, so tags from one track never show for the next.
     */
    private AudioItem trackInfoTags;
    /**
     * Last live stream uri whose metadata lookup gave no result. isNewBadUrl compares against it,
     * so asking again for the same stream skips the network fetch and shows only the title.
     */
    volatile String lastBadUrl;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    /**
     * True when the track list must be loaded or expanded by the playlist manager rather than
     * built directly. It decides whether onStop saves the playlist and whether onRestart checks
     * the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Holds a spinner request that arrived before the options menu existed. onCreateOptionsMenu
     * replays it once the refresh item is known. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Replaced wholesale by a playlist manager result, or by the audio service's copy when that
     * copy is the same playlist, so that both share one current index.
     */
    private Playlist playlist;          // may be null
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheLoader pendingLoader;

    /**
     * One toast is reused, so a new message replaces the text on screen instead of waiting behind
     * earlier ones.
     */
    private Toast toast = null;
    /**
     * Filled once from AppInfo.getThemeId in onCreate. It is passed to AppInfo.getAppName to build
     * the fallback share text when no track text is available.
     */
    int defaultTitleIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    /* UI */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background color of the controls bar, taken from onToolbarSwatchReady when the swatch is not
     * -1.
     */
    private int toolbarColor;
    /**
     * Tint for play, pause, prev and next and the color of the title and time texts.
     * applyThemeColors replaces it with the custom color or the toolbar theme's primary color.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when they are off. applyThemeColors derives it
     * from primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it with R.string.no_track to decide whether a stopped player should blank
     * the title. It is saved across recreation.
     */
    private String statusText;

    // broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart, then unregistered and set to null in
     * onStop. A null value means it is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Obtained in onCreate, before onStart registers receivers with it. All four receivers go
     * through it, so only broadcasts sent inside this app's process arrive.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives. Together they stop onStart from binding twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Same pair of flags for the cache service connection, with the same role in onStart and
     * onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    // Tasks
    private CacheSyncTask cacheSyncTask;

    /* conditional UI */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /* UI Handlers */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     * showTrackInfo and onPrepareDialog post dialog changes through it.
     */
    private final Handler uiHandler = new Handler();

    // toggles the current time display while playback is paused
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flip happens after the visibility is applied, so the first call (blinkOn
                // false) hides the time and the next one shows it.
                blinkOn = !blinkOn;
            }
        }
    });

    /* Constants */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    /* State */
    private int displayRotation = -1;
    /**
     * Taken from the launching intent's "AutoPlayTrack" extra on a fresh start only. It is used
     * once, by refreshPlaylistView or the audio connection callback, whichever first has both a
     * playlist and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;         // index of track to play

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean firstRun = true;

    /**
     * When set, the first path that has both a playlist and a service plays track 0. onCreate
     * clears it.
     */
    private boolean pendingFirstTrack;
    /**
     * Pending ringtone action: 1 ringtone, 2 notification, 3 alarm, -1 none. It also serves as the
     * permission request code, so onRequestPermissionsResult can map the answer back to the sound
     * type.
     */
    private int pendingRequestType = -1;        // run-time permission request type
    /**
     * Playlist index the pending ringtone action applies to, or -1. It is saved under the key
     * "PendingRingtoneType" and restored in onCreate.
     */
    private int pendingTrackIndex = -1;         // track to which permission applies

    // Brings the cache states of the playlist items in line with the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         * startCacheSync assigns it.
         */
        Audio618278 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Set whenever a cache entry is rewritten. It becomes the task's result, so an
            // unchanged pass causes no redraw.
            boolean changed = false;

            Playlist currentPlaylist = activity.playlist;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Storage state is sampled once per pass, so every item in the loop sees the same
                // answer.
                final boolean storageReadable = StorageState.isReadable();
                final boolean storageWritable = StorageState.isWritable();

                // With a bound audio service the pass also reconciles playing, streaming, paused
                // and queued states. Without one it only checks downloaded files against the disk.
                if (activity.audioService != null) {
                    // When the service holds another playlist, each row is compared against
                    // AudioItem.empty() instead of the service's current item, so no row here is
                    // taken as the one playing.
                    boolean playlistActive = currentPlaylist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem playing = (playlistActive) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();


                    for (int i = 0; i < count; i++) {
                        // Checked once per item, so a pass that startCacheSync or onStop cancels
                        // stops within one item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        // This means the row is the service's current item, not that audio is
                        // playing right now. The service's own state is checked further down.
                        boolean isPlaying = item.isSameAs(playing);

                        // Only urls the cache already knows are reconciled. Other rows can still
                        // get a playback state in the block below.
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            // if a downloaded copy is in use, check
                            // availability of the file
                            if (cacheItem.downloaded) {
                                // An entry marked downloaded whose file is gone, or cannot be read
                                // right now, loses the downloaded flag.
                                boolean extSource = storageReadable && activity.hasCachedFile(cacheItem.fileName);

                                if (!extSource) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry whose file exists is marked downloaded. If
                                // the file is missing the entry goes back to NONE, so it is no
                                // longer shown as downloaded.
                                boolean externalFile = storageReadable && activity.hasCachedFile(cacheItem.fileName);
                                if (externalFile) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                // Both outcomes change the entry: it either becomes a downloaded
                                // copy or drops back to NONE.
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued entries are handed to the downloader only when storage is
                            // writable, and never for items that are not cacheable or that are
                            // live streams.
                            if (storageWritable && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!playlistActive || !isPlaying)) {
                                activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row follows the service: STREAMING or PLAYING while it
                        // plays, depending on isStreaming, and PAUSED while paused. A prepared but
                        // stopped player leaves the row unchanged.
                        if (playlistActive && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            // if a downloaded copy is in use, check availability of the file
                            if (cacheItem.downloaded) {
                                boolean externalFile = storageReadable && activity.hasCachedFile(cacheItem.fileName);
                                if (!externalFile) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean externalFile = storageReadable && activity.hasCachedFile(cacheItem.fileName);
                                if (externalFile) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }

                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }

            // Autoboxed to a Boolean. onPostExecute unboxes it with a cast.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;

            // A cancelled pass must not redraw, because a newer pass may already have produced
            // fresher states.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /* Runnable */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the text falls back to 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The next run is posted on the seek bar view. onStop nulls the field,
                        // after which a later run finds seekBar null and the loop ends.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /* ServiceConnections */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service instance comes from the binder's serviceReference. The steps below check
            // it for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;
            refreshPlaybackUi();

            // Blinking is resumed here because a pause broadcast sent while the receiver was
            // unregistered would have been missed.
            if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    // A service with no playlist gets this one so next and previous work. An
                    // equivalent playlist in the service is adopted instead, keeping its current
                    // index and state, and the adapter is pointed at it. A different playlist in
                    // the service is left alone.
                    if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                        // load playlist into audio player so that
                        // next and prev work
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.isSamePlaylist(audioPlaylist)) {
                        // keep the service's copy of an equivalent playlist
                        playlist = audioPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }

                    // Handles autoplay when the service connects after the playlist is ready.
                    // refreshPlaylistView handles the opposite order. Here the track starts
                    // without checking whether the service is already playing.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingFirstTrack = false;
                    } else {
                        if (pendingFirstTrack) {
                            playTrack(0);
                            pendingFirstTrack = false;
                        }
                    }
                }
            }

            // Indicators are redrawn from the stored modes, because the service may have supplied
            // the playlist that is now shown.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The cache service is given the two cache file names in this order before the adapter
            // is connected to it.
            cacheService.loadCache("audio_cache.dat");
            cacheService.openCache("Audio618278_cache.dat");
            // The adapter may not exist yet if the playlist is still loading. refreshPlaylistView
            // passes the cache service when it creates the adapter later.
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            // A sync pass runs as soon as the cache is available, so rows reflect files already on
            // disk.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With cacheService null, download, delete and download-and-play fall back to sending
            // intents to AudioCacheService.
            cacheBound = false;
            cacheService = null;
            pendingLoader = null;
        }
    };

    /* Broadcast Receiver */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                String state_extra = intent
                        .getStringExtra("com.SylaTia.extra.STATE");
                // The player type extra is read here but not used.
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws if the state extra is missing or is not a PlaybackState
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_extra);

                switch (state) {
                    case Playing:
                        // refreshPlaybackUi sets the seek bar maximum, shows the current position
                        // and restarts the once-a-second updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    case Stopped:
                        // Looked up again because onStop nulls the field and the receiver can fire
                        // before refreshPlaybackUi runs.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // The title is blanked only when it shows something other than the
                        // no-track text, so that message survives a stop.
                        if ((statusText != null) && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // While preparing, the pause button is shown so the user can interrupt
                    // buffering, and the position is reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so each row's playing or paused
                // mark follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar maximum, which
                    // refreshPlaybackUi sets from getDuration.
                    int pos = intent.getIntExtra(
                            "com.SylaTia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent
                        .getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no-track message. A non-empty text that arrives while
                // the service is stopped becomes "" when the title already shows something else,
                // so a stopped player keeps a blank title.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(
                                    R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String text = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }


    /**
     * Each row shows its track's download state, so the list redraws on every cache broadcast. A
     * loaded cache is checked against the files on disk, and an error shows its message, which the
     * service puts in ERROR_MESSAGE or, for a download, in FILE.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                showToast((message != null) ? message : intent.getStringExtra("com.SylaTia.extra.FILE"));
            }

            // Every action reaches this redraw, including STATUS_CHANGE, which has no branch of
            // its own.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A running sync is cancelled and a new one started over the current playlist.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }

        // A new task object is needed each time, because an AsyncTask can be executed only once.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void stopTitleBlink() {
        // Forcing the view visible matters when the blink stops in its hidden phase.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String text) {

        // Recorded before the view lookup, so later comparisons and the saved state see the
        // intended text even without a view.
        statusText = text;

        // Looked up lazily, because onStop and playTrack set the field to null.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(
                    R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {

        // Lazy lookup for the same reason as the title view. Callers may run before the controls
        // are found or after onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                    R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(
                    R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Registered in onStart for the two results SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // no feedback is shown for either result
            if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of Audio618278_PlaylistManager. The playlist itself is passed through
     * the manager's static getCurrentPlaylist, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SylaTia.Audio618278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one. It is also true when the service has no playlist.
                boolean syncService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap, so the loaded playlist takes the user's current
                // shuffle and repeat modes rather than the ones stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist addedPlaylist = Audio618278_PlaylistManager.getCurrentPlaylist();
                if (addedPlaylist != null) {
                    playlist = addedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist already hands the playlist to the service when the
                    // service's copy is equivalent. The setPlaylist below repeats that for the
                    // case computed before the swap.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save the playlist in its new form
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // Blinking restarts if the reloaded playlist is the one the service holds
                    // paused.
                    if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.SylaTia.Audio618278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is expanded again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.SylaTia.Audio618278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Like PLAYLIST_LOADED, but there is no save here, because expandPlaylist asked
                // the manager to save after expanding. The refresh spinner also ends.
                boolean isCurrent = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist addedPlaylist = Audio618278_PlaylistManager.getCurrentPlaylist();
                if (addedPlaylist != null) {
                    playlist = addedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the spinner never stays on
                // after an expand.
                stopRefreshSpinner();
            } else if ("com.SylaTia.Audio618278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.SylaTia.Audio618278.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, which stays unchanged.
                String statusText = intent
                        .getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws if the status is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(
                            statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Only an expansion error needs handling here: it ends the spinner
                            // that expandPlaylist started.
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /* Private and static methods */

    // hands the new playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null) {
                // Called before comparing the two playlists.
                Playlist.sync();
                // Both callers assign the field before calling, so this compares the service's
                // playlist against the new one. A playlist the service already matches skips the
                // index recovery.
                if (!activePlaylist.matches(playlist)) {
                    // A service playing a different playlist keeps it, and the new playlist is not
                    // handed over.
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if the item at it is the service's
                    // current item. Otherwise the item is looked up in the new playlist, first by
                    // item and then by uri. For example, if the playing track moved from index 2
                    // to 5 in a reordered list, indexOf finds 5.
                    int trackIndex = activePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(
                            activePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // current track index not valid,
                        // get current item and compare
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            trackIndex = newPlaylist.indexOf(activeItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or any other invalid index leaves the new playlist's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Carries the service's playback state over so that saveListPosition stores the
                // real state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Returns false without a cache service or for a null or empty name. Otherwise it checks for
     * the file in the cache service's directory. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean hasCachedFile(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getDirectory(), fileName).exists();
    }

    private void requestStoragePermissionAndSet(int type, int trackIndex) {

        // Stored first so the dialog callbacks, onRequestPermissionsResult and onActivityResult
        // can finish the action later.
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale path shows this app's own prompt first. OK sends the system request
            // with the pending type as its request code, and Cancel or Back drops the pending
            // action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio618278.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // the result will be received in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // permission is already granted

            switch (type) {
                // Types 1, 2 and 3 map to ringtone, notification and alarm. Any other type does
                // nothing, but the pending action is still cleared below.
                case 1:
                    setAsSound(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 50.
     * onActivityResult then continues with the storage permission step, using the stored pending
     * pair.
     */
    private void requestWriteSettingsAndSet(int type, int trackIndex) {

        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI selects this app on the settings screen.
                                intent.setData(Uri.parse(
                                        "package:com.SylaTia"));
                                startActivityForResult(intent,
                                        50);
                            }

                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * In SHUFFLE mode only the tint changes and the current drawable is kept. The other modes also
     * reset the drawable to the plain shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)
                findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the shown playlist and to the service's playlist, persists it under
     * PLAYLIST_MODE and redraws the indicator. Switching back to SEQUENTIAL only sets the mode
     * field on both copies.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsgString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;

            boolean needToShuffle = true;

            if ((mode == Playlist.ShuffleMode.SHUFFLE)) {
                if (playlist != null) {
                    // If the service holds the same order as the shown playlist, for example the
                    // same object that was just shuffled, it is not shuffled a second time. The
                    // two copies then keep one order.
                    needToShuffle = !audioServicePlaylist.hasSameOrder(playlist);
                }

                if (needToShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                // commit writes synchronously, so getShuffleMode calls right after this see the
                // new value.
                editor.commit();
            }
        }

        if ((toastMsgString != null) && (toastMsgString.length() > 0)) {
            showToast(toastMsgString);
        }
    }

    private Playlist.ShuffleMode loadStoredShuffleMode() {
        SharedPreferences preferences = getPrefs();
        // An unset key gives SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf
        // throw. null is returned only when there are no preferences.
        return (preferences != null) ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The stored preference wins whenever preferences exist. The playlist, the service and
     * SEQUENTIAL are consulted, in that order, only after a null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadStoredShuffleMode();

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

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)
                findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            // OFF uses the secondary tint. ALL_TRACKS and ONE_TRACK use the primary tint, and
            // ONE_TRACK also swaps in the repeat-one icon.
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    // This call replaces the theme-color filter set just above, so primaryColor is
                    // the tint that remains.
                    repeatButton.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                }

                break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode, while the shown playlist gets it through
     * its field. Like shuffle, the mode persists in preferences, under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsgString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if ((toastMsgString != null) && (toastMsgString.length() > 0)) {
            showToast(toastMsgString);
        }
    }

    private Playlist.RepeatMode loadStoredRepeatMode() {
        SharedPreferences preferences = getPrefs();
        // An unset key gives OFF. An unknown stored name makes valueOf throw.
        return (preferences != null) ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same order as getShuffleMode: stored preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadStoredRepeatMode();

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

    /**
     * A named file for the modes, unlike the per-activity getPreferences file that holds the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.SylaTia.AudioActivity", Context.MODE_PRIVATE);
    }

    private void showConfirmDialog(
            String prompt,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one click listener, which tells them apart by the which argument.
        // Back or a touch outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(prompt).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private void applyThemeColors(int customColor) {
        // -1 means no custom color, so the toolbar theme's primary color is used. If the toolbar
        // theme attribute resolves to 0, primaryColor keeps its current value.
        if (customColor == -1) {
            int toolbarTheme =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(
                                this,
                                toolbarTheme));
            }
        } else {
            primaryColor = customColor;
        }

        // The secondary color equals the primary one unless a toolbar theme supplies a derived
        // color.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(
                            this,
                            toolbarTheme),
                    primaryColor);
        }

        // Fresh local lookups that shadow the cached fields, so tinting works even when the fields
        // were nulled in onStop.
        ImageView playButton = (ImageView)
                findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)
                findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)
                findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView)
                findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView)
                findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)
                findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)
                findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    private void setAsSound(int index, int ringtoneType) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony for ringtones. Each failure shows its own toast, and only an item
        // that passes them all reaches SetRingtoneService.
        if (isExternalStorageMounted()) {
            Playlist currentPlaylist = playlist;
            AudioItem audioItem;

            if (currentPlaylist != null) {
                // get the item at the specified index
                audioItem = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;

                if (audioItem != null) {
                    // live streams cannot be used
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, its playlist's folder and the sound
                    // type. Results come back to SetRingtoneReceiver.
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", audioItem);
                    service.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(service);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        int resId;

        // Only the three RingtoneManager types are valid. Any other value throws, and setAsSound
        // passes only these three.
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager mTelephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present. A device with PHONE_TYPE_NONE
        // returns false, which hides the ringtone menu entry and blocks setting a ringtone.
        return (mTelephony == null) ? true :
                (mTelephony.
                        getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static String getEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isPlaylistActive() {
        // the playlist is active if the playlist
        // held by the audio service is equivalent to the
        // one the UI is tracking

        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isNewBadUrl(String url) {
        // null gives false, so a live stream with a null uri never starts a metadata fetch.
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * For title "Song", artist "A", no album and year "1999" this builds "Song (A, 1999)". A
     * remote item adds a space and its uri. An item without a title uses its uri. The result is
     * always wrapped in R.string.listening_to, even when empty.
     */
    private String formatTrackTitle(AudioItem item) {
        String title = "";

        if (item != null) {
            String itemTitle = item.title;
            String otherTitleParts = null;

            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));


                if (haveArtist || haveAlbum || haveYear) {
                    // build the "other title parts" string
                    String otherInfo = "";

                    otherInfo += itemTitle;
                    otherInfo += " (";

                    if (haveArtist) {
                        otherInfo += artist;

                        if (haveAlbum) {
                            otherInfo += ", " + album;

                            if (haveYear) {
                                otherInfo += ", " + year;
                            }
                        } else if (haveYear) {
                            otherInfo += ", " + year;
                        }
                    }// no artist
                    else if (haveAlbum) {
                        otherInfo += album;

                        if (haveYear) {
                            otherInfo += ", " + year;
                        }
                    }// no artist or album, year only
                    else if (haveYear) {
                        otherInfo += year;
                    }

                    otherInfo += ")";

                    otherTitleParts = otherInfo;
                }

                boolean hasMetadata = (otherTitleParts != null);

                if (hasMetadata) {
                    title += otherTitleParts;
                } else {
                    title = itemTitle;
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

            } else {
                // no track title, so if there is a URL, put it instead
                String trackUrl = item.uri;
                if ((trackUrl != null) && (trackUrl.length() > 0)) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    private void refreshPlaylistView() {
        // Nothing can be shown before onCreate sets up the recycler.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with the cache service if it is already bound. Later
            // calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio618278));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // the list position has to be set again after setting the adapter
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                // Autoplay starts only if the service is stopped, or paused on another playlist,
                // so ongoing playback is not interrupted. autoPlayTrack is consumed either way.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (!pendingFirstTrack) {
                        // With nothing pending the method ends here. pendingFirstTrack is already
                        // false.
                        return;
                    }
                    boolean isCurrentPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(0);
                    }
                }
                pendingFirstTrack = false;
            }
        }
    }

    private void restoreListPosition() {
        // The per-activity preferences file. A missing key scrolls to the top.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playlist's player state and current index are saved along with the
                        // scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the playlist first, so the service receives it already pointing
            // at the chosen track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so nothing is played before the adapter exists.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the view makes refreshPlaybackUi take the title from the service's
            // now-playing text.
            trackTitleView = null;

            // Not yet bound: the method binds with the play intent and returns. onServiceConnected
            // then refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when playback is running and this screen's playlist is the
        // one playing. Otherwise play is shown.
        boolean showPause = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaybackUi() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Active and prepared: the maximum is the duration, the position and total are shown,
            // and the updater starts. Not active: the bar is disabled, the times read 0:00 and the
            // no-track text is shown.
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when there is no view, no text, or
                    // the no-track text, so an error message already shown is kept.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String posText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTimeText(posText);

                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out the programmatic setProgress calls from the updater
                        // and from broadcasts, so they do not send seeks back to the service.
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void expandPlaylist() {
        // The manager is asked to expand the playlist from the resource arrays and save it. It
        // answers with PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
        Intent loaderIntent = new Intent(
                "com.SylaTia.Audio618278.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio618278_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.name = "Audio618278/playlist_19";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The expander's result is registered through the manager's static slot before the intent
        // is sent.
        Audio618278_PlaylistManager.setCurrentPlaylist(expander.build());

        loaderIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio618278_track_files);
        loaderIntent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio618278_track_titles);
        loaderIntent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio618278_track_descriptions);

        loaderIntent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio618278_track_types);
        loaderIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
                "Audio618278_playlist.json");
        // save it once expanded
        loaderIntent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loaderIntent);

        startRefreshSpinner();
    }

    private void savePlaylist() {
        Intent saverIntent = new Intent(
                "com.SylaTia.Audio618278.PlaylistManager.action.SAVE",
                null,
                this,
                Audio618278_PlaylistManager.class);

        saverIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
                "Audio618278_playlist.json");

        // The manager takes the playlist from its static slot, so this must happen before
        // startService.
        Audio618278_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saverIntent);
    }

    /* Interface Methods */
    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action and its item id encodes the track position.
        // onContextItemSelected decodes both.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }

            // A remote file can be downloaded (and played), its download cancelled while it runs,
            // and the downloaded file deleted.
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a cache service the state counts as NONE, so the download entries are
                // offered.
                CacheItem.CacheState cacheState = (cacheService != null) ?
                        cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;

                if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, position, 0,
                            R.string.audio_context_menu_cancel_download);
                } else if ((cacheService != null) && cacheService.isDownloaded(item.uri)) {
                    menu.add(19, position, 0,
                            R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0,
                            R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0,
                            R.string.audio_context_menu_download);
                }
            }
        }
    }

    /* Activity Lifecycle Methods */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and player state are saved whenever the screen leaves the
        // foreground.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked on return. An EXPANDED status re-expands. A SAVED
        // status reloads if the file is older than 86400000 ms (24 × 60 × 60 × 1000, one day).
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio618278_PlaylistManager
                    .readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded before delegating.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start, since preferences may have changed while the screen was
        // stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind flags make repeated onStart calls bind at most once per start and stop cycle.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent serviceIntent = new Intent("com.SylaTia.audio.action.START",
                        null,
                        this,
                        AudioService.class);

                // Player type 0 is sent, not the playerType field read above.
                serviceIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE",
                        0);

                bindService(serviceIntent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
            }

        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START",
                            null,
                            this,
                            AudioCacheService.class),
                    cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if null, which onStop guarantees after it unregisters.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SylaTia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.SylaTia.Audio618278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SylaTia.Audio618278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SylaTia.Audio618278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SylaTia.Audio618278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SylaTia.Audio618278.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Redrawn at once. A later connection calls refreshPlaybackUi again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, since that work
        // ends in a save of its own.
        if (playlistExpandable) {
            if (!Audio618278_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is included because a requested bind must be undone even if the connection
        // never arrived.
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

        // Cleared so the next onStart looks the views up again.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The last bad stream uri is kept across recreation.
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is showing and its scroll view
        // exists.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
        // The pending permission pair is saved under these keys and restored in onCreate.
        outState.putInt("PendingRequestCode", pendingRequestType);
        outState.putInt("PendingRingtoneType", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // A still-running info fetch is cancelled so it cannot post dialog changes to a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;
        blinkHelper.stop();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings request code. If writing is now allowed and an action is
        // pending, the storage permission step follows. Otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending type from requestStoragePermissionAndSet.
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

        // Cleared whatever the outcome, including denial and request codes handled by the
        // superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service even when another playlist
                    // was playing, and starts at the current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);

                    playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE",
                            0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist the command goes to the service. Otherwise
                // only the shown playlist's index moves and the list redraws, without playing
                // anything.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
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
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item shows as an action icon, or is removed when sharing is off.
        if (shareMenuEnabled) {
            MenuItem shareItem = (MenuItem) menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                ;

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed. A spinner request made before the menu
        // existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String text = "";

                // A prepared service gives the now-playing text plus the uri of a remote item.
                // Otherwise the shown playlist's current item is formatted. If both give nothing,
                // the app name is used.
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = formatTrackTitle(playlist.getCurrentItem());
                }

                String shareText = (text.length() == 0)
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleIndex))
                        : text;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // These mode changes return false, so the superclass also sees the selection.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private void startRefreshSpinner() {
        // Without the menu item yet, the request is stored for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void loadPlaylistIfStale(long maxAge) {
        // The manager gets the file name and maximum age. The receiver adopts a PLAYLIST_LOADED
        // result and answers PLAYLIST_NOT_LOADED by expanding.
        Intent loaderIntent = new Intent(
                "com.SylaTia.Audio618278.PlaylistManager.action.LOAD",
                null,
                this,
                Audio618278_PlaylistManager.class);

        loaderIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME",
                "Audio618278_playlist.json");

        loaderIntent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(loaderIntent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The stored modes are checked in the shuffle and repeat submenus each time the menu
        // opens.
        MenuItem modeItem = (MenuItem) menu.findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();

            if (modeMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int checkedId = (playlistMode ==
                        Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = (MenuItem) modeMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = (MenuItem) menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem =
                        (MenuItem) repeatMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;

        int index = menuItem.getItemId(), group = menuItem.getGroupId();

        // The item id carries the track position set by onCreateItemContextMenu. An id of -1 goes
        // to the superclass.
        if (index != -1) // context menu item on playlist item
        {
            switch (group) {
                case 1: // ringtone
                    if (ringtoneEnabled)
                    {
                        // Write-settings access comes first on Android M and later. Then the
                        // storage permission, and only then setAsSound.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1,
                                    index);
                        } else {
                            requestWriteSettingsAndSet(1, index);
                        }
                    }
                    break;

                case 2: // notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2,
                                    index);
                        } else {
                            requestWriteSettingsAndSet(2, index);
                        }
                    }
                    break;

                case 3: // alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3,
                                    index);
                        } else {
                            requestWriteSettingsAndSet(3, index);
                        }
                    }
                    break;

                case 4: // share
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        // The share text comes from formatTrackTitle, which always returns text
                        // wrapped in listening_to, so the fallback applies only if that resource
                        // string turns out empty.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);

                            if (item != null) {
                                String text = formatTrackTitle(item);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }


                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            // showDialog makes onPrepareDialog start the fetch for this item.
                            pendingItem = item;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                            // Separate request codes keep the two PendingIntents apart, since
                            // PendingIntent matching ignores extras.
                            int playRequestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String itemTitle = item.title;

                            Intent playIntent = new Intent(
                                    "com.SylaTia.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playIntent.putExtra(
                                    "com.SylaTia.extra.TRACK_INDEX", index);
                            playIntent.putExtra(
                                    "com.SylaTia.extra.PLAYER_TYPE",
                                    0);

                            // only the playlist id is passed; the playlist is
                            // loaded again when the intent is fired
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio618278_PlaylistManager.getActionPrefix());

                            if ((itemTitle != null) && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.SylaTia.extra.TITLE", itemTitle);
                            }

                            // A PendingIntent that reloads the saved playlist travels inside the
                            // play intent.
                            Intent loaderIntent =
                                    Audio618278_PlaylistManager.createLoadIntent(this,
                                            "Audio618278_playlist.json");

                            PendingIntent ensurePlaylistLoaded = PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    loaderIntent,
                                    0);

                            playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
                                    ensurePlaylistLoaded);

                            // The cache service receives the play intent wrapped in a
                            // PendingIntent and can start playback once the download finishes.
                            PendingIntent playAndSave = PendingIntent.getService(
                                    this,
                                    playRequestCode,
                                    playIntent,
                                    0);

                            if (playAndSave != null) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri,
                                            false,
                                            true,
                                            playAndSave);
                                } else {
                                    // Without a bound cache service, the same autoplay request is
                                    // sent as a DOWNLOAD intent.
                                    Intent downloadIntent = new Intent(
                                            "com.SylaTia.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", item.uri);
                                    downloadIntent
                                            .putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.SylaTia.extra.AUTOPLAY_INTENT",
                                            playAndSave);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                            // The download goes through the service binding when bound, and as an
                            // intent otherwise.
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(item.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service and does nothing otherwise.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause is sent only when this row is the service's current track in the same
                    // playlist.
                    if ((audioService != null) && (playlist != null)) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (playing) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    // Same condition as pause, but sends stop.
                    if ((audioService != null) && (playlist != null)) {
                        boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);

                        if (activePlaylist) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean needsRefresh = false;

                        // The playing track seeks to 0, and any cached position for the row's uri
                        // is reset to 0 either way, so a later play starts from the beginning.
                        if (activePlaylist) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPosition(
                                        playlist.getUri(index),
                                        0);
                            }
                            needsRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(
                                    playlist.getUri(index),
                                    0);
                            needsRefresh = true;
                        }

                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Deletion uses the service when bound and a DELETE intent otherwise.
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.SylaTia.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.SylaTia.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.delete(item.uri);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    private void showTrackInfo(final AudioItem item,
                               final DownloadResult result) {

        // Task state is cleared immediately, and the tags are captured before the field is nulled,
        // so a second result cannot reuse them.
        infoTask = null;
        pendingItem = null;
        final AudioItem tags = trackInfoTags;
        trackInfoTags = null;

        if (uiHandler != null) {
            // Posted to the UI thread because task listeners call this method.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);

                    // without a result, show only the track's title
                    if ((result == null) || (result == DownloadResult.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // otherwise, show the track title and
                    // the stream's status information
                    else {
                        // Lines are joined with the platform line separator.
                        String newLine = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine
                                    + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // format the shoutcast data
                        trackInfoShoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, result.bitrate)
                        ;
                    }

                    // artist, album and year come from the file tags, if any
                    trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
                    trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    // A live stream with no result marks its uri as bad, so the next info request
                    // skips the fetch.
                    if (item.type.isLiveStream() && ((result == null) || (result == DownloadResult.empty()))
                            && isNewBadUrl(item.uri)) {
                        lastBadUrl = item.uri;
                    }
                }
            });
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentColor) {
        // A swatch of -1 leaves the controls bar background unchanged. The accent color is passed
        // on, and applyThemeColors treats -1 as use the theme.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout layout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded into the same layout onCreate uses.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // The legacy API caches each dialog until removeDialog. The progress dialog is removed
        // after every fetch, so onPrepareDialog runs again and starts the next fetch.
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();

                break;

            case PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling also drops the pending item and removes the dialog, so a
                        // later info request builds it again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            // Each section is shown only when its text is non-empty. A missing title falls back to
            // R.string.track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text has been laid out.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG_ID) {
            // A live stream gets a MetadataTask unless its uri already failed. An asset gets an
            // AssetInfoTask over its file descriptor. Anything else gets a StreamInfoTask.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // shoutcast info task
                    if (isNewBadUrl(item.uri)) {
                        pendingItem = item;
                        MetadataTask metadataTask = new MetadataTask(
                                new StreamInfoTask.Listener() {
                                    @Override
                                    public void onStreamInfo(StreamInfoTask task, AudioItem tags,
                                            DownloadResult result) {
                                        showTrackInfo(item, result);
                                    }
                                });
                        this.infoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        // A known bad stream shows only its title, with no fetch.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    // stream info task
                    pendingItem = item;
                    StreamInfoTask.Listener handler = new StreamInfoTask.Listener() {
                        @Override
                        public void onStreamInfo(StreamInfoTask task, AudioItem tags,
                                DownloadResult result) {
                            trackInfoTags = tags;
                            showTrackInfo(item, result);
                        }
                    };

                    if (item.isAsset()) {

                        AssetInfoTask assetInfoTask =
                                new AssetInfoTask(handler);
                        infoTask = assetInfoTask;

                        try {
                            String path = item.uri;
                            // The playlist folder is prefixed: folder "music" and uri "a.mp3" open
                            // "music/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }

                            assetInfoTask.execute(getAssets().
                                    openFd(path));
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(PROGRESS_DIALOG_ID);
                                            }
                                        });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask =
                                new StreamInfoTask(handler);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }
            } else // no pending item to show
            {
                // A restored progress dialog with no item is dismissed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio618278_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is set up here, before onStart registers any receiver with it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(
                this);

        setToolbarTitle(R.string.Audio618278_activity_title);

        // The stub is replaced by the music_controls layout. -1 is View.NO_ID, so the inflated
        // root gets no id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton)
                findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)
                findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)
                findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleIndex == -1) {
            // Set only once per instance.
            defaultTitleIndex = AppInfo.getThemeId(this);
        }

        boolean savedShowingTrackInfo;

        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            // A restored pending fetch counts as showing info, which makes the playlist load below
            // use a maximum age of 0.
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The title view is refreshed right away from the saved text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
        } else {
            savedShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingFirstTrack = false;

        // If the manager is already loading or expanding, nothing new is started. Its result
        // arrives through the receiver registered in onStart.
        if (!Audio618278_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio618278_track_types,
                    R.array.Audio618278_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day. A showing or pending info dialog passes 0 instead.
                loadPlaylistIfStale(
                        (!showingTrackInfo && !savedShowingTrackInfo) ?
                                86400000L : 0L);
            } else {
                // A playlist that is not expandable is built directly from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.name = "Audio618278/playlist_19";
                Playlist.PlaylistExpander foo = expander.addTracks(
                        this,
                        R.array.Audio618278_track_files,
                        R.array.Audio618278_track_titles,
                        R.array.Audio618278_track_descriptions,
                        R.array.Audio618278_track_types);
                foo.source =
                        Playlist.PlaylistSource.AUTOMATIC;
                foo.shuffleMode = getShuffleMode();
                foo.repeatMode = getRepeatMode();
                foo.ownerClassName = getClass().getName();
                playlist = foo.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is computed. After recreation the saved flag is
            // kept. The spinner resumes if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio618278_track_types,
                        R.array.Audio618278_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio618278_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.
                WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // Rotation is recorded only when a default display is reported.
            displayRotation = display.getRotation();
        }

        // use the theme colors until a custom color is known
        applyThemeColors(-1);
    }

}
