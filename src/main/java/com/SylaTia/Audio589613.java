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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so every user action arrives in onClick,
 * onItemClick, onCreateItemContextMenu or onContextItemSelected.
 */
public class Audio589613
        extends AndromoActivity
        implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for showDialog: DIALOG_GETTING_TRACK_INFO shows a spinner while onPrepareDialog
     * starts the metadata read, and DIALOG_TRACK_INFO shows the fields that the read produced.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code of the system write-settings screen; onActivityResult matches on it to resume
     * the pending sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Name given to the PlaylistExpander both when the list is built from resources in onCreate
     * and when expandPlaylist builds its template list.
     */
    private static final String PLAYLIST_ASSET_FOLDER = "Audio589613/playlist_12";
    /**
     * File name the playlist manager loads and saves; it is also put into the load intent that the
     * download-and-play menu action embeds in its PendingIntent.
     */
    private static final String PLAYLIST_FILENAME = "Audio589613_playlist.json";
    /**
     * Passed to loadCache when the cache service connects; CACHE_KEY is passed to openCache right
     * after it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_KEY = "Audio589613_cache.dat";
    /**
     * Shared-preferences file that holds the repeat and shuffle modes, so the chosen modes carry
     * over to every later playlist; the list position keys below use the activity's own
     * getPreferences store instead.
     */
    private static final String SHARED_PREFS_NAME = "com.SylaTia.AudioActivity";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /**
     * Keys written by saveListState and read by restoreListScroll: the first fully visible row,
     * the current track index and the playlist's player state name.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean isFirstLaunch = true;
    /**
     * True while the track-info dialog should be on screen; saved across recreation, and when set
     * onCreate loads the playlist with a max age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * Fields shown by DIALOG_TRACK_INFO; showTrackInfo or onTrackInfoReady fill them,
     * onPrepareDialog reads them, and onSaveInstanceState keeps them so a recreated dialog shows
     * the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description's ScrollView, read from the live view in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; set before showDialog(DIALOG_GETTING_TRACK_INFO), cleared
     * when a result arrives or the spinner is cancelled, and saved as a Parcelable so a recreated
     * activity can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the spinner's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose lookup came back empty; isNewBadHtml compares against it
     * so that stream is not fetched again. Written from a posted Runnable and saved in instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not resolved yet; onCreate fills it, and it is passed to AppInfo.getAppName for the
     * fallback share text.
     */
    int accentColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private View trackInfoView;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean isRetaining;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh animation was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu starts the animation once the item is created. Saved across recreation.
     */
    private boolean refreshSpinning;
    private Playlist playlist;
    /**
     * Whether the track list comes from the playlist manager (load, expand, save) rather than
     * being built in place from resources; onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once both a playlist and the service are present; cleared
     * by onServiceConnected or refreshList after use.
     */
    private boolean playFirstPending;
    private AdController cacheInfo;
    /**
     * Background reconciliation of cache states against the files on disk; replaced by
     * startCacheSync and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private int toolbarColor;
    /**
     * Sound type waiting for permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It doubles
     * as the runtime-permission request code, which is how onRequestPermissionsResult knows which
     * sound to set.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the item waiting for that permission, -1 when none; saved in instance
     * state under "PendingRingtoneType".
     */
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for play/pause, previous/next, the time texts and an active shuffle or repeat
     * indicator; applyThemeColors overwrites the starting value.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors derives it from
     * primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set when the connection arrives, bindRequested when bindService is called;
     * onStart binds only if both are false and onStop unbinds if either is true, so one bind is
     * matched by one unbind.
     */
    private boolean serviceBound = false;
    /**
     * Same pair of flags for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu actions and the share menu item; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Keeps the refresh item in the options menu; set for an expandable playlist and saved in
     * instance state.
     */
    private boolean needRefresh;
    /**
     * Visibility the next blink tick applies to the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posts run on the UI thread;
     * background task results are routed through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each run applies blinkVisible to the current-time text and then flips it, so successive runs
     * alternate hidden and shown; started when playback pauses and stopped by stopBlinking.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                // Next state
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Display rotation captured at onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; consumed by
     * onServiceConnected or refreshList, whichever finds both playlist and service first.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update UI
            updateProgressUi();
            // A paused track resumes blinking after reconnecting, as it does on the Paused
            // broadcast.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Load the playlist
            if (playlist != null && audioService != null) {
                // Use the service's playlist if it matches ours, otherwise send our playlist
                // to the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist is treated alike: the service gets ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Got a playlist from the service
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service appears to have the same playlist we have
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        // Refresh the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // We have a playlist but the service does not already have one. Send to service.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play the list selected?
                if (autoPlayTrack >= 0) {
                    // Start player
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    // Start first track
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Update indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect, the service is told which cache and index files to use. On disconnect,
     * cacheBound, audioCacheService and cacheInfo are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Load cache info
            audioCacheService.loadCache(CACHE_FILENAME);
            audioCacheService.openCache(CACHE_KEY);

            // Rows show each track's download state, checked against the files on disk
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            // Reconciles each track's cache state now that the service is known.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
            cacheInfo = null;
        }
    };
    /**
     * Refreshes the seek bar and elapsed time once a second while playing; it reposts itself only
     * when isPlaying() is true, and it stops when onStop clears seekBar because every tick first
     * tests seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();

                    // getCurrentPosition() returns -1 when there is no position; the time text
                    // then reads 0:00.
                    if (pos != -1) {
                        // Update the view
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        // No position
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * "Audio".toLowerCase() gives "audio", so the key is "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int index) {
        // A negative index means the row has no valid position, so nothing is played.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Get the item
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices whose phone type is not PHONE_TYPE_NONE.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // A remote file can be downloaded (and played), its running download cancelled, and its
        // downloaded copy deleted.
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            // Without a bound cache service the state reads as NONE, so the two download entries
            // are offered and the actions fall back to starting the service by intent.
            CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
            // Exactly one set of entries is added: cancel while queued or downloading, delete once
            // downloaded, otherwise download-and-play plus download.
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (audioCacheService != null && audioCacheService.isDownloaded(item.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589613_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Passes "material" to the shared ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns from the system write-settings screen. If the permission is now held and a sound
     * request is pending, the flow continues to the storage-permission step with the saved type
     * and index; if it is still missing, the pending values are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    // Got the write settings permission: set sound
                    requestStorageAndSetSound(permissionRequestCode, pendingItemIndex);
                }
            } else {
                // Permission denied
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Handle button clicks
        int id = v.getId();
        // Play hands our playlist to the service and resumes at the playlist's current index, 0
        // when there is no playlist, with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int idx = 0;
                if (playlist != null) {
                    idx = playlist.getCurrentIndex();
                }
                intent.putExtra("com.SylaTia.extra.TRACK_INDEX", idx);
                intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Log the play event
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it holds our playlist; otherwise the
            // local current index moves and the rows are redrawn, without any playback.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF, each step with its own toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set by onCreateItemContextMenu; -1 means a menu
        // item without a position, which the superclass handles.
        int index = item.getItemId();
        if (index != -1) {
            // A list of items
            AudioItem audioItem;

            // Switch on the menu group ID
            switch (item.getGroupId()) {
                // For the three sound cases the group id is also the sound type code. If settings
                // can be written the flow goes straight to the storage check, otherwise the user
                // is first sent to the write-settings screen.
                case 1:
                    // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        // The share text is built from the row's metadata, with the app-name
                        // message when that text is empty; only a successfully built intent starts
                        // the chooser.
                        Intent intent = null;
                        String url;

                        if (playlist != null) {
                            AudioItem audioItem2 = playlist.getItem(index);
                            if (audioItem2 != null) {
                                url = buildNowPlayingText(audioItem2);
                                if (url.length() == 0) {
                                    url = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            // Start the share activity
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // onPrepareDialog reads pendingItem to start the fetch, so it must be
                            // set before showDialog.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Download and start player
                    if (playlist != null) {
                        // Get the item
                        audioItem = playlist.getItem(index);
                        // Live streams and items that are not cacheable cannot be downloaded, so
                        // the menu choice is ignored for them.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Generate a unique ID for the start player pending intent
                            int id = IdGenerator.next();

                            // Build the start player intent
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            // The play intent carries the track index, player type 0, playlist id,
                            // manager prefix, optional title and a PendingIntent that loads
                            // PLAYLIST_FILENAME; it is handed to the cache service with autoplay
                            // set.
                            Intent intent = new Intent("com.SylaTia.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
                            intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio589613_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                // Add the item's title to the intent
                                intent.putExtra("com.SylaTia.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio589613_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, id, intent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service queues the download directly; otherwise an
                                // intent with the same uri, autoplay flag and PendingIntent starts
                                // the service.
                                if (audioCacheService != null) {
                                    // Add it to the queue with autoplay
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Create a download intent with autoplay and pending intent
                                    Intent downloadIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                // Log the play event
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download in background
                    if (playlist != null) {
                        // Get the item
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            Intent intent;
                            // Plain download: same checks as above, but autoplay is false and no
                            // play intent is attached.
                            if (audioCacheService != null) {
                                // Add it to the queue without autoplay
                                audioCacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null) {
                        // Cancelling needs the bound service; without it the choice does nothing.
                        if (audioCacheService != null) {
                            AudioItem audioItem3 = playlist.getItem(index);
                            if (audioItem3 != null) {
                                audioCacheService.cancelDownload(audioItem3.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 share one path: the track is played by index.
                case 14:
                    // Play streaming
                case 15:
                    // Play stored copy
                    playTrack(index);

                    // Log the play event
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the chosen row is the current track of the
                // playlist the service holds, so pausing a different row leaves playback
                // untouched.
                case 16:
                    // Pause
                    if (audioService != null) {
                        // Check if this is the current track
                        boolean current = false;
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                current = playlist.isCurrentIndex(index);
                            }
                        }
                        if (current) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null) {
                        // Check if this is the current track
                        boolean current = false;
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                current = playlist.isCurrentIndex(index);
                            }
                        }
                        if (current) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Clearing the saved position: for the current track the service seeks to 0 and
                // the cache position is zeroed; for another track only the cache position is
                // zeroed. The rows are redrawn only if something changed.
                case 18:
                    // Clear pause position
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean current = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                current = playlist.isCurrentIndex(index);
                            }
                            if (current) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setPosition(playlist.getUri(index), 0);
                                }
                                current = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(index), 0);
                                current = true;
                            }
                            if (current) {
                                // Redraw the list
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Delete goes to the bound cache service, or by DELETE intent when it is not
                // bound.
                case 19:
                    // Delete from cache
                    if (playlist != null) {
                        // Get the item
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.SylaTia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass; every handled group returns true.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio589613_activity_title);

        // Inflate the audio controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Get the play and pause buttons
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

        // Get the previous and next buttons
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Get the shuffle indicator
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Get the repeat indicator
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Get the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows have a fixed size, so RecyclerView skips relayout of the list when its contents
        // change.
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (accentColor == -1) {
            accentColor = AppInfo.getThemeId(this);
        }

        boolean isRotating;
        // On recreation the track-info state, status text, refresh flags and pending permission
        // values come back. isRotating becomes true when the dialog was showing or a fetch was
        // pending, which later forces a max age of 0 for the playlist load.
        if (savedInstanceState != null) {
            // Get card being showed
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isRotating = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get the pending item to download info for
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isRotating = true;
            }

            // Get dialog info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get last status
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Change track title when restoring
                setTrackTitle(statusText);
            }

            // Get progress
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Get need refresh
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // Is the playlist expandable?
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Pending permission values survive recreation so onRequestPermissionsResult and
            // onActivityResult still know which sound to set.
            permissionRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
        } else {
            isRotating = false;
        }

        // Get intent data
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is idle: an expandable list is loaded from the saved file and arrives
        // by broadcast, while a fixed list is built here from the resource arrays and shown at
        // once. While the manager is busy, the activity waits for its broadcast and shows the
        // spinner if it is expanding.
        if (!Audio589613_PlaylistManager.isLoadingOrExpanding(this)) {
            // Is the playlist expandable?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589613_track_types, R.array.Audio589613_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load the saved playlist
                loadPlaylist(!showingTrackInfo && !isRotating ? 86400000L : 0L);
            } else {
                // Playlist is not expandable, build it from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_ASSET_FOLDER;
                // addTracks reads files, titles, descriptions and types from parallel resource
                // arrays; the modes and owner class are set before build().
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio589613_track_files, R.array.Audio589613_track_titles, R.array.Audio589613_track_descriptions, R.array.Audio589613_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // Still getting the initial list
            if (savedInstanceState == null) {
                // Getting a new list
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio589613_track_types, R.array.Audio589613_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio589613_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // If an ad controller is available, let it handle its ad units
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Current display rotation, captured at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply theme colors
        int themeColor = -1;
        applyThemeColors(themeColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // The track-info dialog keeps its inflated view in trackInfoView for onPrepareDialog to
        // fill. OK and cancel both clear showingTrackInfo so the dialog is not restored after
        // recreation.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            // Cancelling the spinner cancels the running task, drops pendingItem and removes the
            // dialog, so the next request creates a fresh one; with no task running the cancel
            // does nothing more.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the task and clear the reference
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInMenu the share item is always shown as an action with its icon; otherwise it
        // is removed.
        if (shareInMenu) {
            // Show the share item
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

        // The refresh item exists only when needRefresh is set; its reference is kept so the
        // animation helpers can expand and collapse its action view, and a spin requested earlier
        // starts now.
        if (needRefresh) {
            // Get the refresh item
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the progress animator, if needed
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // If an ad controller is available, let it handle its ad units
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Clean up any AsyncTask
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            // Disabled
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.refresh) {
            // Save state
            saveListState();

            // Expand playlist
            expandPlaylist();

            // Log the event
            getEventKey();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.share) {
            String text = "";

            // Get the share text
            if (audioService != null && audioService.isPrepared()) {
                // Player is active - get track title
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    // Got a title to show
                    text = getString(R.string.listening_to, title);
                }

                // Get the current audio item
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    // Got a link to share
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Playlist active, but player is not running - use the current track
                text = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }

            // Create the share intent
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            // Start the share activity
            startActivity(intent);
        } else if (itemId == R.id.stop) {
            // Stop player if service is active
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else {
            handled = false;
        }

        // Super method
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save list state - index, player state, current track
        saveListState();

        // We're not retaining
        isRetaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each row (heading, rule, text) appears only when its value is non-empty; a
                // missing title shows the no-title text instead.
                if (showingTrackInfo && trackInfoView != null) {
                    // Show the title
                    TextView txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (txtView != null) {
                        txtView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Show/hide artist
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View rule = trackInfoView.findViewById(R.id.artist_line);
                    txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoArtist);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide album
                    view = trackInfoView.findViewById(R.id.album_heading);
                    rule = trackInfoView.findViewById(R.id.album_line);
                    txtView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoAlbum);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide year
                    view = trackInfoView.findViewById(R.id.year_heading);
                    rule = trackInfoView.findViewById(R.id.year_line);
                    txtView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoYear);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide shoutcast info
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule = trackInfoView.findViewById(R.id.shoutcast_line);
                    txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoShoutcast);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide description
                    view = trackInfoView.findViewById(R.id.description_heading);
                    rule = trackInfoView.findViewById(R.id.description_line);
                    txtView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoDescription);
                            txtView.setVisibility(View.VISIBLE);

                            // Restore scrolling
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The spinner dialog starts the fetch for pendingItem. With no pending item, the
                // dialog is removed by a post so the removal runs after showDialog returns.
                if (pendingItem != null) {
                    // Process the pending track info item
                    final AudioItem item = pendingItem;
                    // A live stream is looked up only when its uri differs from the last failed
                    // one; otherwise the basic info is shown without a network request.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            // Download Shoutcast metadata
                            pendingItem = item;
                            StreamInfoTask.Listener metadataCallback = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            // The stream's metadata goes to showTrackInfo, which also records a
                            // failed lookup in lastBadHtml.
                            MetadataTask task = new MetadataTask(metadataCallback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // No metadata available - show the basic info now
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        // Save the pending item
                        pendingItem = item;
                        // For files, the tags read from the file fill the dialog; an empty title
                        // falls back to the playlist title, and the shoutcast section stays empty.
                        StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                                // A file whose tags could not be read shows the playlist's own info.
                                AudioItem found = (tags != null) ? tags : AudioItem.empty();
                                onTrackInfoReady(found.title, found.album, found.artist, found.year);
                            }

                            public void onTrackInfoReady(String title, String album, String artist, String year) {
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Assets are opened through AssetFileDescriptor; if opening fails, the
                        // task is dropped and the basic info is shown from a post, after this
                        // method returns.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder "x" and uri "a.mp3" open "x/a.mp3". Without a playlist
                                // the uri is opened as it is.
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + '/' + fileName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Notify UI after this method returns
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other file is read from its uri by a StreamInfoTask.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Remove the dialog after this method returns
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode and, below, the repeat
        // mode, where an unknown mode is shown as OFF.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemID = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(itemID);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemID;
                switch (getRepeatMode()) {
                    default:
                    case OFF:
                        itemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = submenu.findItem(itemID);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type set by requestStorageAndSetSound; on a grant that
        // sound is set for pendingItemIndex. The pending values are cleared afterwards for every
        // request code, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the item as ringtone
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the item as notification sound
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the item as alarm sound
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is reloaded on restart: EXPANDED expands again, SAVED loads the
        // file with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // Get the current status
            PlaylistStatus status = Audio589613_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist again
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember we're retaining our state
        isRetaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Call super
        super.onSaveInstanceState(outState);

        // The keys written here mirror those read in onCreate.
        if (pendingItem != null) {
            // Save the track info item being downloaded
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Remember the bad HTML
        outState.putString("LastBad7Html", lastBadHtml);

        // Remember if we are showing a dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Remember the scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Remember showing track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the animating/refresh flag
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        // Save the need to show a refresh
        outState.putBoolean("NeedRefreshAction", needRefresh);
        // Save the status of whether the playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text for the track
        outState.putString("StatusText", statusText);
        // Pending permission values are kept so the permission flow can finish after recreation.
        outState.putInt("PendingRequestCode", permissionRequestCode);
        outState.putInt("PendingRingtoneType", pendingItemIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read the player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Bind to audio cache service
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and clears
        // it, so repeated starts never register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
            filter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            filter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            filter.addAction("com.SylaTia.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.Audio589613.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SylaTia.Audio589613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SylaTia.Audio589613.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SylaTia.Audio589613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SylaTia.Audio589613.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            filter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Update any progress bars
        updateProgressUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved when the activity stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio589613_PlaylistManager.isSavingOrExpanding(this)) {
            // Save playlist
            savePlaylist();
        }

        // Stop cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind service
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unbind cache service
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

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

        // Clearing seekBar ends the progressUpdater loop, and both views are looked up again when
        // next needed.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh progress indicator
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // Set the bottom toolbar color
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout bottomToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomToolbar != null) {
                bottomToolbar.setBackgroundColor(this.toolbarColor);
            }
        }

        // Set the theme colors
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only for a non-null uri that differs from the last failed stream: with lastBadHtml
     * "u1", "u2" gives true and "u1" gives false; a null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        boolean newHtml;
        newHtml = false;
        if (url != null && !url.equals(lastBadHtml)) {
            newHtml = true;
        }
        return newHtml;
    }

    /**
     * The controls drive playback only while the service holds the same playlist as ours.
     * Otherwise they act on the local list alone.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The index is set on the playlist first, but the item is taken from the adapter; nothing
     * plays without a valid item and a service.
     */
    private void playTrack(int index) {
        int track = index;

        // Set the current track
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        // Get the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;

        // Handle a valid item
        if (item != null) {
            // Start selected track
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                // The play intent carries only the track index; the service already has our
                // playlist from setPlaylist.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.SylaTia.extra.TRACK_INDEX", track);
                startService(intent);

                // Update the UI to the new player
                trackTitleView = null;

                // When not bound yet, the same play intent is used to bind so UI updates start
                // once the connection arrives; otherwise the UI updates now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    // Update info
                    updateProgressUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * The checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and for a ringtone a phone radio. Only when all pass is SetRingtoneService started
     * with the item, the playlist folder and the sound type.
     */
    private void setSoundFromItem(int itemIndex, int soundType) {
        // Make sure external storage is available
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure we have a playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected item
        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        }
    }

    private void saveListState() {
        // Save current track
        if (layoutManager != null) {
            // The first completely visible row is saved; -1, when no row is fully visible, is
            // stored as 0.
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1) {
                idx = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefs = settings.edit();
                if (prefs != null) {
                    // Save list position
                    prefs.putInt(LIST_INDEX_KEY, idx);

                    // Save player and current track
                    if (playlist != null) {
                        prefs.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        prefs.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    // Commit changes
                    prefs.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Scroll to the saved position
            int idx = settings.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.SylaTia.Audio589613.PlaylistManager.action.SAVE", null, this,
                Audio589613_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Hand the playlist over to the manager
        Audio589613_PlaylistManager.setLastPlaylist(playlist);

        startService(intent);
    }

    private void loadPlaylist(long cacheMaxAge) {
        Intent intent = new Intent("com.SylaTia.Audio589613.PlaylistManager.action.LOAD", null, this,
                Audio589613_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The max age in milliseconds goes to the manager unchanged.
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.SylaTia.Audio589613.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio589613_PlaylistManager.class);
        // The template list carries the name, source, modes and owner class; the manager receives
        // the four resource array ids and saves the result after expanding. The outcome arrives as
        // PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_ASSET_FOLDER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio589613_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589613_track_files);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589613_track_titles);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589613_track_descriptions);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589613_track_types);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start displaying the progress indicator
        startRefreshAnimation();
    }

    /**
     * With the menu item present the action view is expanded now and no spin is pending; otherwise
     * refreshSpinning stays true for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean needStart = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needStart = false;
        }
        refreshSpinning = needStart;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing, so the title survives recreation
        // through onSaveInstanceState.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The seek bar is looked up on every call because onStop clears it. With our playlist in the
     * service and a prepared player, the bar gets the duration as max and the position as
     * progress, and the updater loop starts while playing; with our playlist inactive, everything
     * resets to 0:00 and the no-track title.
     */
    private void updateProgressUi() {
        // Update the progress bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                // Enable seeking
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Get the duration
                    seekBar.setMax(audioService.getDuration());

                    // Build text to use for track name
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Use the track name as the initial text
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update time indicator
                    String positionStr;
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        positionStr = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        positionStr = "0:00";
                    }

                    // Update the time indicators
                    setCurrentTimeText(positionStr);
                    String totalStr;
                    int total = audioService.getDuration();
                    if (total != -1) {
                        totalStr = TimeFormatter.format(total);
                    } else {
                        totalStr = "0:00";
                    }
                    setTotalTimeText(totalStr);

                    // Start track's progress updater
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Set the seekbar to zero
                    seekBar.setProgress(0);
                }

                // Track the tracking
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    /**
                     * Callback when the progress level has changed.
                     *
                     * @param seekBar  The SeekBar whose progress has changed
                     * @param progress The current progress level
                     * @param fromUser True if the progress change was initiated by the user
                     */
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds our playlist; the
                        // time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            // User changed - update track
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            // Show the text
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    /**
                     * Notification that the user has started a touch gesture.
                     *
                     * @param seekBar The SeekBar in which the touch gesture began
                     */
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    /**
                     * Notification that the user has finished a touch gesture.
                     *
                     * @param seekBar The SeekBar in which the touch gesture began
                     */
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Set buttons
                updatePlayPauseButtons(audioService.isPlaying());

                // Done updating UI
                return;
            }

            // Disable seeking
            seekBar.setEnabled(false);
            // Set seekbar to zero
            seekBar.setProgress(0);

            // Set buttons
            updatePlayPauseButtons(false);

            // Set text
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Stop the time indicator blink
            stopBlinking();

            // Update the recycler view
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void stopBlinking() {
        // Stop time indicator blink
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter on the first call and swaps the list on later calls, then restores the
     * saved scroll row. Autoplay from AutoPlayTrack or playFirstPending runs only when the service
     * is stopped, or paused while holding a different playlist. Without a playlist or
     * service, both pending values stay set for onServiceConnected.
     */
    private void refreshList() {
        // Refresh playlist UI
        if (recyclerView == null) {
            return;
        }

        // Add the playlist to the recyclerview
        if (recyclerView.getAdapter() == null) {
            // No adapter - make a new one
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589613));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            // Adapter - change list
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        restoreListScroll();

        // Start player if needed
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // trackChanged holds the result of isSamePlaylist, so playback starts when the
                // service is stopped, or paused while holding a different list; a service playing
                // something keeps playing.
                boolean trackChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !trackChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean trackChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !trackChanged)) {
                    // Start first track
                    playTrack(0);
                }
            } else {
                // Not pending playing first track - done processing
                return;
            }
            // Reached after either pending branch, so both pending values are used once even if no
            // track started.
            playFirstPending = false;
        }
    }

    /**
     * The sound type and index are saved first because the permission dialogs answer later.
     * Without storage permission, a rationale dialog may come first and its OK requests the
     * permission with the saved type as request code; with permission granted, types 1 to 3 map to
     * the ringtone, notification and alarm sounds and the pending values are cleared.
     */
    private void requestStorageAndSetSound(int soundType, int itemIndex) {
        // Save values in case we need to request the storage permission
        permissionRequestCode = soundType;
        pendingItemIndex = itemIndex;

        // Has the storage permission been granted?
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Need storage permission - has the user denied the request?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show the rationale
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request storage permission
                                ActivityCompat.requestPermissions(Audio589613.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel the request and clear pending values
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                // Cancel the request and clear pending values
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the request and clear pending values
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Request storage permission without showing a rationale
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Have storage permission - set playlist item as sound now
            switch (soundType) {
                case 1:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending values
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private static boolean isExternalStorageMounted() {
        // Environment.getExternalStorageState() returns "mounted" when external storage is mounted
        // read-write.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Defaults to true when no TelephonyManager is available; false only when the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * -1 resolves the primary color from the toolbar theme attribute; if that attribute is absent,
     * primaryColor keeps its previous value. The secondary color is derived from the themed
     * context and the primary color, or equals the primary without the attribute.
     */
    private void applyThemeColors(int toolbarColor) {
        // Text on toolbar
        if (toolbarColor == -1) {
            // Get from theme attr
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                // Get from theme
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            // Get from theme
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Pause shows only while playing our playlist; in every other case play shows, so exactly one
     * of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sequential mode shows the shuffle icon in the inactive tint; shuffle keeps the icon and uses
     * the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryColor;
                    break;
                case SHUFFLE:
                    tint = primaryColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Off shows the repeat icon in the inactive tint; one-track switches to the repeat-one icon
     * and all-tracks to the repeat icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tint;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Below Android M (API level 23) there is no write-settings permission to check, so this is
     * true; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * OK opens the system write-settings screen for this package, and the answer comes back
     * through onActivityResult with REQUEST_WRITE_SETTINGS; cancel, other buttons or dismissal
     * clear the pending values.
     */
    private void requestWriteSettingsPermission(int soundType, int itemIndex) {
        // Save values for when the settings screen returns
        permissionRequestCode = soundType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.SylaTia"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel the request and clear pending values
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        // Cancel the request and clear pending values
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel the request and clear pending values
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * The mode goes to the service, our playlist and the indicator, and is stored in preferences,
     * which getRepeatMode reads first, so it applies to every later playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Pass the mode to the service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set the mode on our playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the UI
        updateRepeatIndicator(mode);

        // Save the mode in the shared preferences so that future playlists always start with the mode set
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        // Show toast, if specified
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Preferences take precedence: an unset value reads as OFF, so the playlist and service
     * fallbacks run only when getPrefs() yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            // Use repeat from current playlist or service
            if (playlist != null) {
                // Get from playlist
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // Use default
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Shuffling reorders our list; the service's list gets the same mode and is reshuffled only
     * when its order differs from ours, while with no local list it is always reshuffled in
     * shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Set the mode on our playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply the mode to the service's playlist
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    // No local playlist to compare with
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIndicator(mode);

        // Save the mode in the shared preferences so that future playlists always start with the mode set
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        // Show toast, if specified
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * As for repeat: an unset preference reads as SEQUENTIAL, and the fallbacks run only without a
     * preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            // Use shuffle from current playlist or service
            if (playlist != null) {
                // Get from playlist
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // Use default
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences settings = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        return settings != null ? Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        return settings != null ? Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name())) : null;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Builds the title plus, in parentheses, whichever of item.year, artist and album are present,
     * joined by ", "; a remote uri follows after a space. For title "Song", artist "A", album "B"
     * and no year the text is "Song (A, B)". Without a title the uri alone is used, and the result
     * is wrapped in the listening-to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String value = item.title;
            if (value != null && value.length() > 0) {
                // Got track name - get author/artist and album
                String author = item.year;
                String artist = item.artist;
                String album = item.album;

                // Build author/artist info
                boolean hasAuthor = (author != null && author.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                if (hasAuthor || hasArtist || hasAlbum) {
                    // Start info section
                    value += " (";

                    if (hasAuthor) {
                        // Have author
                        value += author;
                        if (hasArtist) {
                            value += ", " + artist;
                        }
                        if (hasAlbum) {
                            value += ", " + album;
                        }
                    } else if (hasArtist) {
                        // Have artist
                        value += artist;
                        if (hasAlbum) {
                            value += ", " + album;
                        }
                    } else if (hasAlbum) {
                        // Have only album
                        value += album;
                    }

                    // End info section
                    value += ")";
                }

                // Add the link if the item has one
                if (item.isRemote()) {
                    if (value.length() > 0) {
                        value += " ";
                    }
                    value += item.uri;
                }

                // Save the now playing value
                text = value;
            } else {
                // Set text to file - better than nothing
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    value = item.uri;
                    text = value;
                }
            }
        }

        // Add listening to text
        text = getString(R.string.listening_to, text);

        // Done
        return text;
    }

    /**
     * The task and pending item are cleared at once so a second request can start; the dialog work
     * is posted to the main thread because the listener can be called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult downloadResult) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Clear the getting track info dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Set up the info to show
                    String shoutcast;
                    // A non-empty stream result adds its song title after two line separators and
                    // lists online or offline status (status != 0 means online), current and
                    // unique listeners, peak and max listeners and bitrate; otherwise only the
                    // playlist title is shown.
                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = downloadResult.getSongTitle().length() > 0 ? (item.title + eol + eol + downloadResult.getSongTitle()) : item.title;
                        shoutcast = getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += eol + getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners);
                        shoutcast += eol + getString(R.string.metadata_peak_listeners, downloadResult.peakListeners);
                        shoutcast += eol + getString(R.string.metadata_max_listeners, downloadResult.maxListeners);
                        shoutcast += eol + getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show dialog
                    showDialog(DIALOG_TRACK_INFO);

                    // A failed lookup of a live stream is remembered, so that it is not repeated.
                    if (item.type.isLiveStream() && (downloadResult == null || downloadResult == DownloadResult.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service and carries the service's current track across when the
     * service already holds an equivalent list. If the service holds a list that neither matches
     * the activity's playlist nor isSamePlaylist newPlaylist, the method returns without touching the
     * service. A service with no list gets newPlaylist directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                if (!oldPlaylist.matches(playlist)) {
                    // Only carry the position over if the service plays the same list
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // When the old list's current index no longer points at the item the service
                    // is playing, the item is looked up in the new list, first as an item and then
                    // by uri; for example, a track at index 3 of the old list found at index 5 of
                    // the new one makes 5 current.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Find the track currently playing in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Make the new playlist point at the track playing
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's playback state is copied onto the new list before it replaces the
                // old one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Both outcomes of SetRingtoneService are received but leave the screen as it is.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
                ;
            } else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
                ;
            }
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();

            // Ignore the event if our playlist isn't loaded into the service
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = serviceIntent.getStringExtra("com.SylaTia.extra.STATE");
                serviceIntent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and the pause button and resets the position;
                // Stopped resets the position and title; Playing restarts the progress UI; Paused
                // shows play and starts the blink.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        // Show the playing track
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update the buttons
                        updatePlayPauseButtons(true);
                        // Reset the position
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Reset the seekbar and time view
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // Update the buttons
                        updatePlayPauseButtons(false);
                        // Cancel blink
                        stopBlinking();
                        // Clear the track title unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Update player-dependent progress UI
                        updateProgressUi();
                        // Update the buttons
                        updatePlayPauseButtons(true);
                        // Reset the position
                        stopBlinking();
                        break;

                    case Paused:
                        // Update the buttons
                        updatePlayPauseButtons(false);
                        // Start blink
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Update the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = serviceIntent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                    // Update the UI
                    seekBar.setProgress(pos);
                    // Show the text
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = serviceIntent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track title; when the player is stopped and a title is
                // showing, new text clears it instead.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Player stopped - clear the text
                        text = "";
                    }
                } else {
                    // Not valid
                    text = getString(R.string.no_track);
                }

                // Set the text
                setTrackTitle(text);
            } else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
                String text = serviceIntent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show their track's download state, so every cache broadcast redraws the list. A
            // loaded cache is checked against the files on disk. An error shows its message, which
            // the service puts in ERROR_MESSAGE or, for a download, in FILE.
            String action = intent.getAction();
            // LOADED restarts the reconciliation of download states against the files on disk.
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                showToast(message != null ? message : intent.getStringExtra("com.SylaTia.extra.FILE"));
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A running cache sync is cancelled and a new one started over the current playlist.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The owner is set before execute() because doInBackground reads the playlist and both
        // services through it.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SylaTia.Audio589613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the service only if it has no playlist or the same one as ours
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Keep the current shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the new playlist
                Playlist newPlaylist = Audio589613_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the list on screen
                    refreshList();

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Update the service with the new playlist
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Update the seekbar and other progress UI
                    updateProgressUi();

                    // Start blink
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            if ("com.SylaTia.Audio589613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }

            // Same handling as a loaded list, but without a save here, since the expand request
            // already asks the manager to save; the spinner stops either way.
            if ("com.SylaTia.Audio589613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update the service only if it has no playlist or the same one as ours
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Keep the current shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the new playlist
                Playlist newPlaylist = Audio589613_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the list on screen
                    refreshList();

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update the service with the new playlist
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            if ("com.SylaTia.Audio589613.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // Only an expand error stops the spinner; valueOf throws if the status name is
                    // not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread, reads the owner's playlist and services directly, and returns
     * whether any cache state changed so onPostExecute knows to redraw the rows.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {
        Audio589613 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                // Check that storage is readable and writable
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();

                if (owner.audioService != null) {
                    // First get the current track, if there is one
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    // Outside our playlist the current item is AudioItem.empty(), and every
                    // isCurrent test below is combined with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // Process each item for cache status
                    int length = currentPlaylist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        // Get the item
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // Test if this is the current track
                        String fileName = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        // Set cache status
                        if (owner.audioCacheService.contains(fileName)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(fileName);
                            if (cacheItem.downloaded) {
                                // Does the track's file exist in the cache folder?
                                boolean exists = storageReadable && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(owner.audioCacheService.getDirectory(), cacheItem.fileName).exists() : false;
                                if (!exists) {
                                    owner.audioCacheService.setDownloaded(fileName, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Does the track's file exist in the cache folder?
                                boolean exists = storageReadable && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(owner.audioCacheService.getDirectory(), cacheItem.fileName).exists() : false;
                                if (exists) {
                                    // It does - set the track as cached
                                    owner.audioCacheService.setDownloaded(fileName, true);
                                } else {
                                    // Otherwise set the cache status to NONE
                                    owner.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Restart any queued items and mark items that are no longer playing as STOPPED
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads restart only on writable storage, and only for downloadable,
                            // non-live items. A PLAYING or STREAMING state left on a track the
                            // service no longer plays becomes STOPPED.
                            if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                // Restart the queued item
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                // Mark the item as stopped since it was playing/streaming but isn't any more
                                owner.audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Refresh the cache status for the current track
                        if (isCurrentPlaylist && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setState(fileName, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setState(fileName, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Process each item for cache status
                    int length = currentPlaylist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        // Get the item
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fileName = item.uri;

                        // Set cache status
                        if (owner.audioCacheService.contains(fileName)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(fileName);
                            if (cacheItem.downloaded) {
                                // Does the track's file exist in the cache folder?
                                boolean exists = storageReadable && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(owner.audioCacheService.getDirectory(), cacheItem.fileName).exists() : false;
                                if (!exists) {
                                    owner.audioCacheService.setDownloaded(fileName, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Does the track's file exist in the cache folder?
                                boolean exists = storageReadable && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(owner.audioCacheService.getDirectory(), cacheItem.fileName).exists() : false;
                                if (exists) {
                                    // It does - set the track as cached
                                    owner.audioCacheService.setDownloaded(fileName, true);
                                } else {
                                    // Otherwise set the cache status to NONE
                                    owner.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                // No cache service: nothing to sync
                AudioCacheService service = owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Check for changes and that we're not cancelled
            if (!isCancelled() && changed && owner.recyclerView != null) {
                // Notify the UI
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
