/*
 * Runs a playlist screen for audio tracks: it shows the tracks in a RecyclerView, drives playback
 * through a bound AudioService, and drives downloads through a bound AudioCacheService. onCreate
 * either builds a fixed playlist from resource arrays or asks Audio590129_PlaylistManager to load
 * or expand one; the result comes back as a local broadcast that replaces the playlist field and
 * is then reconciled with the service's own copy. onStart binds both services and registers four
 * local receivers, and onStop saves the playlist, unbinds and unregisters them, so service
 * callbacks and broadcasts only arrive between those two calls. Context-menu group ids act as
 * action codes, and the sound-setting flow keeps a pending request code and track index across the
 * write-settings screen, the storage permission prompt and their results. Track details use two
 * managed dialogs: id 3 is a progress dialog that starts a metadata task, and id 2 shows the
 * result.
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
import android.graphics.drawable.Drawable;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio590129 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Constants
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Bundle key under which pendingInfoItem is saved, so that a track-info fetch still in
     * progress is started again after the activity is recreated.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static boolean isFirstRun = true;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Support class to check parent capabilities
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    // ServiceBinder to AudioService
    private AudioService audioService;

    /**
     * The four receivers are null while unregistered. onStart creates and registers each one only
     * if it is null, and onStop unregisters each one and sets it back to null, so a receiver is
     * never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The cache reconciliation task in flight. startCacheSync cancels the previous one before it
     * starts a new one, and onStop cancels it, so at most one runs through this field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Layout of the track-info dialog (id 2). It is inflated in onCreateDialog, filled in
     * onPrepareDialog, and read in onSaveInstanceState to capture the description scroll position.
     */
    private View trackInfoView;
    private AdController pendingCacheTask;

    // Track info dialog is showing
    boolean showingTrackInfo;

    // Saved track info in case Activity is destroyed and recreated
    String trackInfoTitle;
    /**
     * These fields hold the content of the track-info dialog. They are saved to and restored from
     * the bundle so the dialog can be rebuilt after recreation. An empty or null field hides its
     * section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is reset to 0 whenever new info
     * is shown and restored by a posted scrollTo after recreation.
     */
    int trackInfoScrollY;

    /**
     * Uri of the last live stream whose metadata fetch produced no result, set in showTrackInfo.
     * isNewBadPage compares against it so the same failing stream is not fetched again straight
     * away. It is saved under the bundle key LastBad7Html.
     */
    volatile String lastBadPageHtml;
    /**
     * Item whose track info is being fetched while progress dialog 3 is up. It is non-null only
     * between the menu choice and the result callback, and it is parcelled into the bundle so the
     * fetch can restart.
     */
    AudioItem pendingInfoItem;
    /**
     * Task currently fetching track info. Cancelling dialog 3 cancels it, and onDestroy cancels it
     * too.
     */
    TrackInfoTask infoLoadTask;

    /**
     * True when the playlist comes from the playlist manager, which expands the track resource
     * arrays, rather than being built statically in onCreate. It controls saving in onStop and the
     * status check in onRestart.
     */
    private boolean isPlaylistExpandable;
    /**
     * Second auto-play trigger, checked after autoPlayTrack in onServiceConnected and refreshList.
     * When it is set, track 0 is started.
     */
    private boolean autoPlayPending;

    private boolean isConfigChanging;

    // Text shown as current track title
    private String statusText;

    /**
     * Refresh action from the options menu. It stays null until onCreateOptionsMenu keeps it,
     * which it does only when refreshActionNeeded is set. startRefreshAnimation uses this null to
     * decide whether to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu existed, so that
     * onCreateOptionsMenu starts it later. It is saved in the bundle, so a pending animation
     * survives rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action belongs in the options menu. It is true for expandable playlists
     * and is saved across recreation.
     */
    private boolean refreshActionNeeded;

    /**
     * The UI's playlist. It can be swapped for the service's instance when both describe the same
     * playlist, so index changes made by the service then show here directly.
     */
    private Playlist playlist;

    /**
     * View references are looked up lazily and cached. onStop clears titleView and seekBar so that
     * they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A value of -1 means not yet read, in which case onCreate takes it from
     * AppInfo.getThemeId.
     */
    int defaultSourceId = -1;

    /**
     * Pending sound request: the code (1 ringtone, 2 notification, 3 alarm) and the track
     * position. The value -1 means none. Both are set before a permission screen or prompt and
     * cleared once the request completes or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast, so a new message replaces the one on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Title colour from the toolbar swatch. It is used as the background of the music controls
     * layout.
     */
    private int toolbarColor;
    /**
     * Icon and text colours for the controls. applyThemeColors overwrites both from the theme or
     * the toolbar swatch. Shuffle and repeat indicators use the secondary colour when off and the
     * primary colour when on.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Bind bookkeeping for AudioService. isBinding is set when bindService is called, and
     * isServiceBound is set once onServiceConnected runs. Together they stop onStart from binding
     * twice and tell onStop whether unbindService is needed.
     */
    private boolean isBinding = false;
    private boolean isServiceBound = false;
    /**
     * Bound cache service, or null. Where it is null, menu handlers fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Bind bookkeeping for the cache service, used the same way as isBinding and isServiceBound.
     */
    private boolean isCacheServiceBound;
    private boolean isCacheBinding;

    // Context menu options
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags control both which context-menu entries are added and whether a selected entry
     * is acted on.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Toolbar menu creation options
    private boolean shareOptionEnabled = true;

    /**
     * The list of tracks and its layout manager. The layout manager also supplies the first
     * visible row for saving and restoring the scroll position.
     */
    protected RecyclerView recyclerView;
    /**
     * saveListPosition and restoreListPosition both skip their work when this is null.
     */
    protected LinearLayoutManager layoutManager;

    // Visibility state of the blinking time indicator
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity. Task callbacks use it to post dialog
     * changes back to that thread.
     */
    private final Handler handler = new Handler();

    // Track current screen orientation
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra. It is played once, by
     * whichever of onServiceConnected or refreshList gets there with a service, and then reset to
     * -1.
     */
    private int autoPlayTrack = -1;

    // Connect and handle messages from the playback service
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Runs when AudioService binds. It takes the service object from the binder, refreshes the
        // controls, and then reconciles playlists. If the service has no tracks, this activity's
        // list is handed over. If the service holds the same playlist, its instance replaces the
        // UI's so both share one current index and state. A service that is running some other
        // playlist is left as it is. Any pending auto-play then starts.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been established, giving us the object we can use
            // to interact with the service.  Because we have bound to a explicit service that we know is running in our
            // own process, we can cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // This flag is set before updatePlaybackUi runs, so a playTrack called from here does
            // not bind a second time.
            isServiceBound = true;
            // Runs before the reconciliation below, so the controls are first compared against the
            // playlist the UI already holds.
            updatePlaybackUi();

            // A service that is paused on this playlist makes the current-time text blink, the
            // same as a Paused broadcast does.
            if (audioService != null) {
                if (isCurrentPlaylistActive()) {
                    final AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // Reconciliation needs both sides. If the playlist has not loaded yet,
            // PlaylistManagerReceiver does this work later through syncPlaylistWithService.
            if (playlist != null && audioService != null) {
                // Make sure we are still looking at same playlist - could have changed if new playlist was loaded
                // while we were waiting for a connection
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts the same as a missing one, so the service takes
                // this activity's list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service does not have a valid playlist (yet), so make sure it does now
                    audioService.setPlaylist(playlist);
                    // Both branches reset the retry counter and turn auto-resume off, so the newly
                    // attached playlist starts without carrying over an earlier error or resume
                    // decision.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // If service has a matching playlist, use the one it has
                    playlist = servicePlaylist;
                    // Taking the service's instance gives the adapter the current index and
                    // playback state the service is already using.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    // The adapter gets the same instance, so highlighted rows follow the service's
                    // track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the intent wins over playing from the start. Both markers
                // are cleared so that a later reconnection does not replay.
                if (autoPlayTrack >= 0) {
                    // Track number given (e.g. returning to playlist screen)
                    playTrack(autoPlayTrack);
                    // Reset so that reconnecting does not start the track again.
                    autoPlayTrack = -1; // Only do once
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Playlist given (e.g. starting from main activity)
                    playTrack(0);
                    // Cleared so that track 0 is not started again by refreshList or a later
                    // reconnection.
                    autoPlayPending = false;
                }
            }

            // OK to set the shuffle and repeat icons in the controller now that we have a service
            updateModeIcons();
        }

        // Called when the service connection is lost. Only the bound flag is cleared here; the
        // audioService reference is kept, and other code guards on audioService rather than on
        // this flag.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected -- that is, its
            // process crashed.
            isServiceBound = false;
        }
    };

    // Connect and handle messages from the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the cache service from the binder; the cache calls below depend on it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Marks the cache service as bound, so onStart does not bind it again and onStop knows
            // to unbind it.
            isCacheServiceBound = true;

            // Now that service is bound, set file names for cache index and audio cache
            audioCacheService.loadCache("audio_cache.dat");
            // The cache index is loaded first and then this activity's cache file is opened. After
            // that the service can answer state queries for the rows.
            audioCacheService.openCache("Audio590129_cache.dat");

            // recyclerView is already set here, because onCreate assigns it before onStart binds
            // the service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            // Once the cache service is in place, the download state of every row is checked
            // against the files on disk.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nulling the service makes menu building treat every item as not cached (state NONE)
            // and makes the handlers use intents instead.
            isCacheServiceBound = false;
            audioCacheService = null;
            pendingCacheTask = null;
        }
    };

    /**
     * Toggles the current-time text each time the BlinkController runs this Runnable. blinkVisible
     * holds the state to apply next: starting from false, the first tick hides the text and the
     * second shows it again.
     */
    private BlinkController blinkToggler = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until setCurrentTimeText has looked up the view, so blinking is a
            // no-op before the controls exist.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current-time text to the service position, then schedules itself
     * again after 1000 ms as long as the service reports playing. The loop ends on pause or stop,
     * or once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int curPos = audioService.getCurrentPosition();
                    // A position of -1 means the service does not know the position yet, so the
                    // time text shows 0:00.
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Rescheduling only while playing lets the loop stop on its own.
                        // updatePlaybackUi starts it again on the next Playing state.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        // Positions below zero are ignored.
        if (position < 0) {
            return;
        }

        // A regular click - play track
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id is the action code and its
     * item id is the row position, which is how onContextItemSelected finds both. Group codes: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 download and play, 12 download, 13
     * cancel download, 19 delete download.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu for an individual item in the list (context menu)
        // Set menu title from current item or default class context menu title
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info needs an item to show, so this entry is added only when the item
                // exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info); // item group must match case item in onContextItemSelected
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that report telephony. The
            // notification and alarm entries do not need it.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone); // item group must match case item in onContextItemSelected
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); // item group must match case item in onContextItemSelected
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); // item group must match case item in onContextItemSelected
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share); // item group must match case item in onContextItemSelected
            }
            // A remote file can be downloaded (and played), its running download cancelled and
            // its downloaded copy deleted.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                // Without a bound cache service the state is taken as NONE, so the two download
                // entries are offered. Their handlers then start the service with an intent.
                final CacheItem.CacheState cacheState = audioCacheService != null ?
                        audioCacheService.getItem(audioItem.uri).state : CacheItem.CacheState.NONE;
                // A queued or running download offers only cancel. A finished download offers only
                // delete. Anything else offers both download choices.
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (audioCacheService != null && audioCacheService.isDownloaded(audioItem.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position. An id of -1 is not one of this activity's row
        // items, so it goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Dispatches on the group id set in onCreateItemContextMenu.
        switch (item.getGroupId()) {
            // Download and play. The cache service gets a PendingIntent that starts AudioService
            // on this track, which it fires when the download is ready.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // The same cacheable and not-live check as when the entry was added, repeated
                    // because the playlist may have changed since the menu was shown.
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        // Start download of track and play it when ready
                        final int requestCode = IdGenerator.next();

                        // The playlist is read once, so the id and the load intent both describe
                        // the same list.
                        final Playlist itemPlaylist = playlist;
                        final String title = audioItem.title;
                        // This play request names the track position, a player type of 0, the
                        // playlist id and the playlist manager's action prefix, so the service can
                        // act on it without this activity.
                        Intent startIntent = new Intent("com.SylaTia.audio.action.PLAY", null, this,
                                AudioService.class);
                        startIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            startIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        startIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio590129_PlaylistManager.getActionPrefix());
                        // The title extra is added only when it is non-empty.
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.SylaTia.extra.TITLE", title);
                        }

                        // A pending load of the saved playlist file goes with the play request,
                        // giving the service a way to load this playlist from storage.
                        Intent loadIntent = Audio590129_PlaylistManager.createLoadIntent(this,
                                "Audio590129_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents with the same component, action and request code are
                        // matched to one another, and with flags 0 the existing one would be
                        // returned with its old extras.
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0);
                        startIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingStartIntent = PendingIntent.getService(this, requestCode,
                                startIntent, 0);
                        // If no PendingIntent was created, an error toast is shown and no download
                        // starts.
                        if (pendingStartIntent != null) {
                            // Cache item with autoplay set
                            if (audioCacheService != null) {
                                // A bound service takes the request directly; otherwise the
                                // DOWNLOAD action starts the service with the autoplay extras.
                                audioCacheService.download(audioItem.uri, false, true, pendingStartIntent);
                            } else {
                                final Intent cacheIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", pendingStartIntent);
                                startService(cacheIntent);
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
            // Track info: the item is stored and progress dialog 3 is shown. onPrepareDialog for
            // id 3 then starts the fetch for pendingInfoItem.
            case 6:
                if (playlist != null) {
                    // Show track information in a popup
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // The group code 1, 2 or 3 is passed on as the sound request code.
            // setSoundWithPermission and onRequestPermissionsResult map it to the ringtone,
            // notification or alarm type.
            case 1:
                // The write-settings permission is checked first. Without it, the request is
                // parked until the system settings screen returns.
                if (ringtoneMenuEnabled) {
                    // Set as ringtone
                    if (canWriteSettings()) {
                        // Permission is granted - do it now
                        setSoundWithPermission(1, position);
                    } else {
                        // Permission is not granted
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    // Set as notification sound
                    if (canWriteSettings()) {
                        // Permission is granted - do it now
                        setSoundWithPermission(2, position);
                    } else {
                        // Permission is not granted
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    // Set as alarm sound
                    if (canWriteSettings()) {
                        // Permission is granted - do it now
                        setSoundWithPermission(3, position);
                    } else {
                        // Permission is not granted
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Share: builds a text/plain message from the item's description, falling back to
                // the app name.
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    String msg;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            msg = getTrackDescription(audioItem);
                            if (msg.length() == 0) {
                                // Fallback message naming the app when the description comes out
                                // empty.
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, defaultSourceId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Download only: the same request as download and play, but with AUTOPLAY false and no
            // play intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            // Install cache service if necessary
                            // and then download item without playing it
                            final Intent cacheIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancel needs the bound service; without it the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (16 and 17) act only when this row is the current track of the
            // playlist the service is running. Otherwise the choice is ignored.
            case 16:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    // Pause playback
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    // Pausing goes through a service intent using the service's own pause action,
                    // not a direct method call.
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    // Stop playback
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // The restart from 0 seeks only when the service runs this playlist. The stored resume
            // position is reset whenever the cache service is bound. The list is redrawn only if
            // something changed.
            case 18:
                // Without a service or a playlist, restarting does nothing.
                if (audioService != null && playlist != null) {
                    boolean doNotify = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        // Start from the beginning
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                        }
                        doNotify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                        doNotify = true;
                    }
                    if (doNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete a downloaded copy, through the bound service or by starting it with the
            // DELETE action.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.SylaTia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups are handed to the superclass.
            default:
                // Unknown group - pass on to super class
                return super.onContextItemSelected(item);
        }

        // Every group handled above consumes the selection, even when its conditions let it do
        // nothing.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle entries and for the repeat entries when there is no
        // playlist, so those items also reach the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            // Share the current track. A prepared service supplies its now-playing text and, for
            // remote items, the uri. Otherwise the playlist's current item is described. The app
            // name is the last fallback.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    // Use information from current playing service
                    String text = audioService.getNowPlayingText();
                    // The placeholder text for no track is not worth sharing, so it is skipped.
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        // For a remote item, the uri follows the text after one space.
                        msg += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // Use current item from current playlist
                    int index = playlist.getCurrentIndex();
                    // An index of -1 means no current track, so msg stays empty and the app-name
                    // fallback below is used.
                    if (index != -1) {
                        msg = getTrackDescription(playlist.getCurrentItem());
                    }
                }
                // Message used when nothing more specific was found.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, defaultSourceId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            // This entry only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first, because the list is rebuilt when the
            // expanded playlist comes back.
            case R.id.refresh:
                // Expand current playlist
                saveListPosition();
                // Asks the playlist manager to expand the playlist again.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Stop playback through the service's stop action.
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle the list
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Turning shuffle on shuffles both the UI playlist and the service's copy, and
                // stores the mode.
                break;
            case R.id.shuffle_mode_off:
                // Clear shuffle
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries need a playlist. Without one nothing changes and handled stays
            // false.
            case R.id.repeat_mode_off:
                // Turn repeat off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                // Repeat track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                // Repeat all
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        // Handle nested menu buttons, then default for everything else
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio590129_activity_title);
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen. If the permission is now granted,
     * the parked request continues into the storage permission step. If it is still missing, the
     * parked request is dropped. Every result is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Permission granted - start the set sound service
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // setSoundWithPermission stores the same pair again, in case it has to
                        // wait for the storage prompt.
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Dropping the parked request means a later storage permission result cannot
                    // act on it.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Play, pause and stop become service intents. Previous and
     * next go to the service when it is running this playlist, and otherwise only move the UI's
     * index. The shuffle and repeat indicators step through their modes.
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
            return; // Not valid
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play or resume
            if (audioService != null) {
                // Play hands the service this activity's playlist before starting, so the play
                // button always plays the list on screen, from its current index (0 when there is
                // no playlist).
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int trackIndex = playlist != null ?
                        playlist.getCurrentIndex() : 0;
                intent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackIndex);
                // Player type 0 is sent with the play request.
                intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause playback
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            // Stop playback
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Go to previous track
            if (isCurrentPlaylistActive()) {
                // While the service runs this playlist, previous is the service's job, so the list
                // and service stay in step.
                final Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Update index but don't start player
                playlist.previous();
                // With no service involved, only the UI index moves. The list is redrawn so the
                // highlighted row follows it, and nothing starts playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Go to next track
            if (isCurrentPlaylistActive()) {
                final Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // A manual advance on the UI copy only. The list is redrawn so the new current row
                // shows.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast with
            // the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Turn shuffle on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Turn shuffle off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
            // showing a toast at each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before any button lookup, state is restored
        // before the playlist source is chosen, and theme colours are applied last, once all the
        // views exist.
        super.onCreate(savedInstanceState);

        // Every receiver registered in onStart uses this local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio590129_activity_title);

        // Make music controls appear in the right style for this type of activity
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps the id given in its own layout file instead of
            // taking the stub's.
            controlsStub.setInflatedId(View.NO_ID);
            final View controlsView = controlsStub.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (controlsView == null) {
                // Unable to inflate music controls - hide view stub
                controlsStub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        // A vertical linear layout; its first visible row is what saveListPosition stores.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultSourceId == -1) {
            // Source ID has not been initialized yet, so pick up from settings
            defaultSourceId = AppInfo.getThemeId(this);
        }

        // Set if track info is showing or being fetched
        boolean showingInfo;

        // Check if any saved state and use that
        if (savedInstanceState != null) {
            // showingInfo also becomes true when a fetch was still pending, which affects the
            // playlist age chosen below.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // Restores the uri of the last live stream whose metadata failed.
            lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means progress dialog 3 will be prepared again and the fetch
            // will restart.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the status text puts the last track title back before any service reports.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags put the refresh action and its animation back as they were before
            // recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            isPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            // The track index is read from the same key it was saved under in onSaveInstanceState.
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreation after rotation does not
        // replay the requested track.
        if (intent != null && savedInstanceState == null) {
            // Display/start a certain track on activity entry if requested
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on each creation; the auto-play paths check it only after autoPlayTrack.
        autoPlayPending = false;
        // If the playlist manager is already loading, no second load is started. Its broadcast
        // will deliver the playlist.
        if (!Audio590129_PlaylistManager.isLoading(this)) {
            isPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio590129_track_types, R.array.Audio590129_track_files);
            // Expandable playlists are loaded from the saved JSON file, and the manager expands
            // them when the saved copy is older than the given age.
            if (isPlaylistExpandable) {
                // Load playlist from storage and expand it if too old
                // Max age is 0 (too old) if showing or getting track info
                refreshActionNeeded = true;
                // Maximum age is one day (86400000 ms). If an info dialog was showing or being
                // fetched, 0 is passed instead, which the manager treats as too old, so the
                // playlist is expanded again.
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                // Use static playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The static playlist gets the same name, source and owner class as the expansion
                // template in expandPlaylist.
                builder.name = "Audio590129/playlist_30";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio590129_track_files,
                        R.array.Audio590129_track_titles,
                        R.array.Audio590129_track_descriptions,
                        R.array.Audio590129_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Stored shuffle and repeat preferences apply to the new list. getShuffleMode and
                // getRepeatMode read them first, before the still-null playlist.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                // A static playlist is complete here, so the list can be filled at once without
                // waiting for a broadcast.
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flags are worked out from the resources. After
            // recreation they came from the bundle.
            if (savedInstanceState == null) {
                refreshActionNeeded = isPlaylistExpandable = Playlist.isExpandable(this,
                        R.array.Audio590129_track_types, R.array.Audio590129_track_files);
            }

            // An expansion already running shows its progress animation.
            if (Audio590129_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Play streams with media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into the banner layout.
        AdManager.loadContentAd(this, bannerContainer);

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        // The rotation is read only when a default display is available.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the current color theme
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            // Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can
            // fill it and onSaveInstanceState can read its scroll position.
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // brought back after recreation once the user has closed it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Dialog 3 is an indeterminate progress dialog shown while track info is fetched.
            case 3:
                // Show modal progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds it fresh. All of this happens only while a task is
                // recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingInfoItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share action is forced onto the toolbar with a share icon. When
        // it is off, the item is removed.
        if (shareOptionEnabled) {
            // Set icon to apply if placed on action bar instead of overflow list
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share option from menu
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists that need it. An animation requested before
        // the menu existed starts now.
        if (refreshActionNeeded) {
            // Keep reference to refresh action button
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Remove refresh option from menu
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads a content ad into the banner layout again, as onCreate does.
        super.onDelayedAdLoad();

        LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerContainer);
    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch. The pending item has already been written to the bundle in
        // onSaveInstanceState, so recreation can still restart it.
        if (infoLoadTask != null) {
            // Cancel any ongoing track information fetch
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        // Stops the blinking timer.
        blinkToggler.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so returning to the screen shows the same
        // rows.
        saveListPosition();
        isConfigChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 with the stored fields, or starts the fetch behind dialog 3.
        switch (id) {
            case 2:
                // Dialog 2 is filled only while it is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set content of popup
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title is replaced with a placeholder. The other sections are
                        // hidden instead.
                        text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Each section below has a heading, a divider line and a text view, shown
                    // together when its field has text and hidden together otherwise. The same
                    // rule applies to artist, album, year, stream details and description.
                    View headingFrame = trackInfoView.findViewById(R.id.artist_heading);
                    View lineFrame = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingFrame != null) {
                            headingFrame.setVisibility(View.VISIBLE);
                        }
                        if (lineFrame != null) {
                            lineFrame.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingFrame != null) {
                            headingFrame.setVisibility(View.GONE);
                        }
                        if (lineFrame != null) {
                            lineFrame.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingFrame = trackInfoView.findViewById(R.id.album_heading);
                    lineFrame = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingFrame != null) {
                            headingFrame.setVisibility(View.VISIBLE);
                        }
                        if (lineFrame != null) {
                            lineFrame.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingFrame != null) {
                            headingFrame.setVisibility(View.GONE);
                        }
                        if (lineFrame != null) {
                            lineFrame.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingFrame = trackInfoView.findViewById(R.id.year_heading);
                    lineFrame = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingFrame != null) {
                            headingFrame.setVisibility(View.VISIBLE);
                        }
                        if (lineFrame != null) {
                            lineFrame.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingFrame != null) {
                            headingFrame.setVisibility(View.GONE);
                        }
                        if (lineFrame != null) {
                            lineFrame.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingFrame = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineFrame = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingFrame != null) {
                            headingFrame.setVisibility(View.VISIBLE);
                        }
                        if (lineFrame != null) {
                            lineFrame.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingFrame != null) {
                            headingFrame.setVisibility(View.GONE);
                        }
                        if (lineFrame != null) {
                            lineFrame.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingFrame = trackInfoView.findViewById(R.id.description_heading);
                    lineFrame = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingFrame != null) {
                            headingFrame.setVisibility(View.VISIBLE);
                        }
                        if (lineFrame != null) {
                            lineFrame.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Scroll to the same position as a previous recreation of the dialog
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted because the ScrollView has no layout yet at
                            // this point. After recreation this puts the description back where it
                            // was.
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
                        if (headingFrame != null) {
                            headingFrame.setVisibility(View.GONE);
                        }
                        if (lineFrame != null) {
                            lineFrame.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // A null pending item means the fetch was cancelled or already finished, so the
                // progress dialog is removed.
                if (pendingInfoItem != null) {
                    // The item is captured because pendingInfoItem is cleared before the callbacks
                    // run.
                    final AudioItem loadItem = pendingInfoItem;
                    // Live streams get stream metadata from MetadataTask. Files and assets are
                    // read by tasks that report back through the listener below.
                    if (loadItem.type.isLiveStream()) {
                        // Show meta data for stream
                        // Make sure we only make one attempt - no retries because of errors
                        if (isNewBadPage(loadItem.uri)) {
                            // Only a uri different from the last failed one is fetched. If the
                            // fetch fails, showTrackInfo records the uri, so the next request for
                            // the same stream shows the basic info without a network attempt. For
                            // example, if stream A fails, asking again for A goes straight to
                            // basic info, while stream B is still fetched.
                            final MetadataTask metadataTask = new MetadataTask(new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult metadata) {
                                    showTrackInfo(loadItem, metadata);
                                }
                            });
                            // The task is recorded so that cancelling dialog 3 or destroying the
                            // activity can cancel it.
                            infoLoadTask = metadataTask;
                            // The stream's uri is the only argument passed to the task.
                            metadataTask.execute(new String[]{loadItem.uri});
                        } else {
                            // Show only simple info
                            showTrackInfo(loadItem, DownloadResult.empty());
                        }
                    } else {
                        // Show meta data for file or resource
                        final StreamInfoTask.Listener infoListener = new StreamInfoTask.Listener() {
                            // Shared callback for asset and file tasks. It clears the pending
                            // state at once and then changes dialogs on the handler's thread.
                            @Override
                            public void onStreamInfo(StreamInfoTask task, final AudioItem infoItem, DownloadResult result) {
                                infoLoadTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Remove loading dialog and show track info dialog
                                            removeDialog(3);
                                            // Metadata read from the file wins. The list item is
                                            // the fallback, and the description always comes from
                                            // the list item.
                                            final AudioItem shownItem = infoItem != null ? infoItem : loadItem;
                                            trackInfoTitle = shownItem.title;
                                            trackInfoArtist = shownItem.artist;
                                            trackInfoAlbum = shownItem.album;
                                            trackInfoYear = shownItem.year;
                                            // Files have no stream details, so that section is
                                            // emptied and hidden.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = loadItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are opened through the AssetManager; other tracks are read
                        // from their uri.
                        if (loadItem.isAsset()) {
                            final AssetInfoTask metadataTask = new AssetInfoTask(infoListener);
                            infoLoadTask = metadataTask;
                            try {
                                // Build path relative to asset directory
                                String path = loadItem.uri;
                                // The playlist's folder, when set, is prefixed to the asset path.
                                // For example, folder "music" and uri "a.mp3" give "music/a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + '/' + path;
                                }

                                // openFd can throw IOException, which is handled below.
                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, only the list item's own details
                                // are shown.
                                e.printStackTrace();

                                // Could not open selected asset file - show initial info only
                                infoLoadTask = null;
                                // Clearing the pending item here stops the fetch from restarting
                                // after recreation.
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(loadItem, DownloadResult.empty());
                                        }
                                    });
                                }
                            }

                        } else {
                            // Retrieve file information
                            final StreamInfoTask metadataTask = new StreamInfoTask(infoListener);
                            // Files and remote items go through StreamInfoTask with their uri.
                            infoLoadTask = metadataTask;
                            metadataTask.execute(new String[]{loadItem.uri});
                        }
                    }
                } else {
                    // The removal is posted, so it happens after the current prepare-and-show call
                    // finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // No item to show - remove progress dialog
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle state
        MenuItem subMenu = menu.findItem(R.id.shuffle_mode);
        // Marks the shuffle submenu's radio item that matches the current mode.
        if (subMenu != null) {
            SubMenu shuffleMenu = subMenu.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem option = shuffleMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }

        // Set repeat state
        subMenu = menu.findItem(R.id.repeat_mode);
        if (subMenu != null) {
            SubMenu repeatMenu = subMenu.getSubMenu();
            if (repeatMenu != null) {
                // Marks the repeat submenu's radio item that matches the current mode; modes other
                // than the three listed leave OFF selected.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem option = repeatMenu.findItem(resourceId);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission result. The request code is the sound code from
     * setSoundWithPermission: 1 ringtone, 2 notification, 3 alarm. On a grant, the sound is set
     * for the parked track. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // We have requested external storage permission
        switch (requestCode) {
            // A denied or empty result does nothing beyond the clearing below.
            case 1:
                // Permission granted?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted - set ringtone now
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted - set notification sound now
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted - set alarm sound now
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The parked request is cleared after every result, granted or not, so a stale index
        // cannot be reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Receivers are unregistered while the activity is stopped, so a load or expansion that
        // finished in the meantime is found by reading the manager's stored status.
        if (isPlaylistExpandable) {
            // Allow ads to show again
            AdManager.refresh();

            // Check if playlist expansion or saving is finished
            PlaylistStatus status = Audio590129_PlaylistManager.readStatus(this);
            // EXPANDED starts a new expansion, and SAVED loads the saved playlist with a one-day
            // maximum age.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // One day max age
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is recreated, e.g. on an orientation change
        isConfigChanging = true;

        // Marks a configuration change; the superclass supplies the object to retain.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a fetch still in progress is stored, so onCreate can restart it.
        if (pendingInfoItem != null) {
            // Make sure to restart the meta data download when coming back
            // after screen rotation
            outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
        }

        // The remaining keys match those read in onCreate.
        outState.putString("LastBad7Html", lastBadPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog is showing. Otherwise the key is
        // left out and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Save current scroll position to be able to restore it when we need to
                // recreate the popup
                trackInfoScrollY = scrollView.getScrollY();
                // Saves the info dialog's scroll offset for the rebuilt dialog.
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", isPlaylistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        // The track index is saved under the key PendingRingtoneType, which onCreate reads back.
        outState.putInt("PendingRingtoneType", pendingTrackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connect to the audio preferences to see what type of player we should be using
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!isServiceBound && !isBinding) {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind again. onStop clears it.
            isBinding = true;
            // Binding with the START action and BIND_AUTO_CREATE creates the service if it is not
            // running.
            final Intent intent = new Intent("com.SylaTia.audio.action.START", null,
                    this, AudioService.class);
            // Player type 0 is sent with the bind request.
            intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which keeps the download state the rows show
        if (!isCacheServiceBound && !isCacheBinding) {
            // Marks the cache bind as in progress before bindService is called.
            isCacheBinding = true;
            // The cache service is bound in the same way, with its own START action and
            // connection.
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive broadcasts from AudioService
        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and errors.
            IntentFilter filter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
            filter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            filter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            filter.addAction("com.SylaTia.broadcast.ERROR");
            // The default category is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Register the receiver to get broadcasts from the audio service using the local broadcast manager
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to receive broadcasts from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // Register the receiver to get broadcasts from the set ringtone service using the local broadcast manager
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to receive broadcasts from PlaylistManager service
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.SylaTia.Audio590129.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SylaTia.Audio590129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SylaTia.Audio590129.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SylaTia.Audio590129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SylaTia.Audio590129.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                // Register the receiver to get broadcasts from the playlist manager using the local broadcast manager
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Register to receive broadcasts from AudioCacheService
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            filter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            // Cache broadcasts: status changes, cache loaded and errors.
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Update seekbar, total time, current time, and buttons for the current media player
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop, unless the manager is already saving one.
        if (isPlaylistExpandable && !Audio590129_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A sync still running is cancelled, so it does not touch the activity after stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is needed even while the bind is still pending, because the earlier
        // bindService call must be matched. Both flags are reset so the next onStart binds again.
        if (isServiceBound || isBinding) {
            unbindService(playbackConnection);
            isServiceBound = false;
            isBinding = false;
        }

        // Unbinds the cache service in the same way, whether it is bound or still binding.
        if (isCacheServiceBound || isCacheBinding) {
            unbindService(cacheConnection);
            isCacheServiceBound = false;
            isCacheBinding = false;
        }

        if (audioServiceReceiver != null) {
            // Unregister broadcast receiver
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            // Unregister set ringtone service receiver
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            // Unregister playlist manager receiver
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null) {
            // Unregister cache service receiver
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Make sure control elements are re-fetched next time they start
        titleView = null;
        // With seekBar null, the progress loop finds nothing to update and stops.
        seekBar = null;

        // The refresh animation is stopped; startProgressWhenReady is also cleared, so it does not
        // start again when the menu is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int backgroundColor) {
        // Get and apply current colors
        if (titleColor != -1) {
            // A title colour of -1 means the swatch gave none, and the controls keep their
            // background.
            toolbarColor = titleColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The background colour becomes the primary colour, unless it is -1, in which case
        // applyThemeColors resolves the colour from the theme.
        applyThemeColors(backgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The activity's layout is audio_main.
        setContentView(R.layout.audio_main);
    }

    /**
     * True for any non-null value that differs from the last failed stream uri, including the
     * first request of all, when nothing has failed yet.
     */
    private boolean isNewBadPage(String html) {
        return html != null && !html.equals(lastBadPageHtml);
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so it can be saved and restored.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // The time views are looked up once and then reused.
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

    private String getTrackDescription(AudioItem audioItem) {
        // Formats a share description wrapped in the listening_to string. Example: title Song,
        // artist A, no album, year 1999, remote uri U gives "Song (A, 1999) U". With no title,
        // only the uri is used. A null item gives the wrapper around an empty text.
        String description = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                // Use metadata
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean showArtist = false, showYear = false, showAlbum = false;
                if (artist != null && artist.length() > 0) {
                    showArtist = true;
                }
                if (album != null && album.length() > 0) {
                    showAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    showYear = true;
                }
                // Only non-empty fields are listed, separated by a comma and a space.
                if (showArtist || showAlbum || showYear) {
                    // Format: "Title (artist, album, year)"
                    description = text + " (";
                    if (showArtist) {
                        description += artist;
                        if (showAlbum) {
                            description += ", " + album;
                        }
                        if (showYear) {
                            description += ", " + year;
                        }
                    } else if (showAlbum) {
                        // No artist given
                        description += album;
                        if (showYear) {
                            description += ", " + year;
                        }
                    } else if (showYear) {
                        // Only year given
                        description += year;
                    }
                    description += ")";
                } else {
                    description = text;
                }

                // Remote items get their uri appended after a space.
                if (audioItem.isRemote()) {
                    // Append full file or stream URL
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                // No metadata - skip title and just use file name
                text = audioItem.uri;
                // With no title, the uri is used alone, and only when it is non-empty.
                if (text != null && text.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        // The description is wrapped in the listening_to string; an empty description is wrapped
        // too.
        return getString(R.string.listening_to, description);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // The request is parked before the confirm dialog, so onActivityResult can continue it
        // when the settings screen returns.
        pendingRequestCode = requestCode; // Mark what next request will be about
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Listener for UI buttons
                        switch (which) {
                            // OK opens the system screen where the user grants write-settings
                            // access to this package.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Issue a permission request
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.SylaTia"));
                                // The result arrives in onActivityResult under
                                // REQUEST_CODE_WRITE_SETTINGS.
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            // Cancel drops the parked request, and so does the OnCancelListener
                            // passed below.
                            default:
                                // Cancel, do nothing
                                Audio590129.this.pendingRequestCode = -1;
                                Audio590129.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Listener for back key and touch outside dialog
                        // Do nothing, do not request permission
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setSoundWithPermission(int requestNumber, int trackIndex) {
        // Store information for use in completion of permissions requests
        pendingRequestCode = requestNumber;
        // The pair is parked while the storage permission is requested, and
        // onRequestPermissionsResult uses it.
        pendingTrackIndex = trackIndex;

        // Make sure to request WRITE_EXTERNAL_STORAGE permission before actually
        // writing to external storage
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show a dialog with an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't
                // block this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Listener for UI buttons
                                switch (which) {
                                    // OK requests storage permission with the parked sound code as
                                    // request code, which onRequestPermissionsResult maps back to
                                    // a sound type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Issue a permission request
                                        ActivityCompat.requestPermissions(Audio590129.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio590129.this.pendingRequestCode);
                                        break;

                                    default:
                                        // Cancel, do nothing
                                        Audio590129.this.pendingRequestCode = -1;
                                        Audio590129.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Listener for back key and touch outside dialog
                                // Do nothing, do not request permission
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returning here keeps the pending pair until the user answers the explanation
                // dialog.
                return;
            }
            // No explanation needed - request permission
            // The callback method gets the
            // result of the request.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestNumber);
            // Returns while the permission request is pending. The parked pair stays until
            // onRequestPermissionsResult clears it.
            return;
        }

        // Permission is already granted, so we can start the service right away
        switch (requestNumber) {
            // With storage permission already granted, the sound is set at once for the code: 1
            // ringtone, 2 notification, 3 alarm.
            case 1:
                setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // No further requests for this one
        pendingRequestCode = -1;
        // Both values are reset to -1 once the sound has been set.
        pendingTrackIndex = -1;
    }

    private void setSoundFromItem(int trackIndex, int soundType) {
        // Checks run in this order: external storage mounted, playlist present, valid row, not a
        // live stream, and telephony present if a ringtone is requested. Each failure shows its
        // own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // The long-pressed row is used, not the playing one. An invalid index leaves
                // audioItem null and shows the error toast.
                if (playlist.isValidIndex(trackIndex)) {
                    // Make sure we get the info for the track that was long-clicked
                    // and not necessarily the current item
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // A live stream cannot be set as a sound; the toast names the requested sound
                    // type.
                    if (audioItem.type.isLiveStream()) {
                        // Inform user that sound will not be set since stream is live
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Inform user that there is no ringtone because device
                        // does not have telephony capabilities
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Invoke the set ringtone service using an intent
                        final Intent intent = new Intent(this, SetRingtoneService.class);

                        // Send the current track as AudioItem
                        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", audioItem);

                        // Send the folder as it is set for this player
                        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type, and reports back with RINGTONE_SET or ERROR
                        // broadcasts.
                        intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    // Could not get entry for the selected item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Inform user that sound will not be set because there is no external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which argument. Back or an
        // outside touch goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean isCurrentPlaylistActive() {
        // Check if we are looking at the playlist that the service is running
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean grantSettings = true;
        // Before Android M, write-settings access is granted at install time, so no check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later, the user grants this access on a system screen, and
            // Settings.System.canWrite reports it.
            grantSettings = Settings.System.canWrite(this);
        }
        return grantSettings;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // hides the ringtone entry.
        return telephonyMgr == null || telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        // Only a fully mounted external store counts; read-only and other states fail the check.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String getSoundTypeLabel(int soundType) {
        int resId = 0;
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
                // Callers pass only the three RingtoneManager types; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    private void expandPlaylist() {
        // Asks the playlist manager to expand the playlist from the track resource arrays, save
        // the result, and broadcast PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.SylaTia.Audio590129.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio590129_PlaylistManager.class);

        // Provide the current playlist template to the playlist manager
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio590129/playlist_30";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template is passed through a static setter on the manager, not as an intent extra,
        // and carries the current shuffle and repeat modes.
        Audio590129_PlaylistManager.setCurrentPlaylist(builder.build());

        // Provide all track resources to playlist manager
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590129_track_files);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590129_track_titles);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio590129_track_descriptions);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio590129_track_types);

        // Set file name
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590129_playlist.json");
        // Saving after expansion writes the result to the same JSON file that loadPlaylist reads.
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private void refreshList() {
        // Before onCreate has set up the list there is nothing to refresh.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and menu listener, and
        // gives it the cache service, which may still be null; the cache connection supplies it
        // later.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio590129));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            // Later calls only swap the playlist, keeping the adapter and its scroll state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is applied after each refill.
        restoreListPosition();

        // Auto-play needs both a playlist and a service. Otherwise onServiceConnected handles it
        // once the service arrives.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Track number has been given
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The requested track plays only if the service is stopped, or paused on a
                // different playlist. A service already playing, or paused on this playlist, is
                // left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so the request is used at most once.
                autoPlayTrack = -1; // Only do this once
            } else {
                // Without any auto-play request, nothing more is done here.
                if (!autoPlayPending) {
                    return;
                }
                // Auto-play was set before we got here
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The same stopped or paused-elsewhere test applies before track 0 starts.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0); // Start first track in playlist
                }
            }
            // Cleared once the auto-play request has been handled.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        // A named preferences file for repeat and shuffle modes. The list position goes to
        // getPreferences, a different file.
        return getSharedPreferences("com.SylaTia.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Check preferences, then playlist, then service, then default to no repeat
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        // loadSavedRepeatMode supplies OFF for a missing key, so this fallback chain runs only if
        // getAppPreferences returns null. The stored preference therefore decides the mode
        // whenever it exists.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Check preferences, then playlist, then service, then default to no shuffle
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
        // name.
        return preferences != null ? Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        // Same rule for shuffle: SEQUENTIAL when the key is missing, and valueOf throws on an
        // unknown name.
        return preferences != null ? Playlist.ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // Restore the scroll position of the list view
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Index 0 is used when nothing has been saved.
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private void saveListPosition() {
        // Save current list position
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, meaning no row is fully visible,
            // is stored as 0.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                // Not even one item visible
                firstVisibleIndex = 0;
            }

            // Alongside the scroll index, the playlist's player state and current track are
            // written to the same preferences.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
        // missing or older than maxAge, which leads to expansion.
        Intent intent = new Intent("com.SylaTia.Audio590129.PlaylistManager.action.LOAD",
                null, this, Audio590129_PlaylistManager.class);

        // Set file name
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590129_playlist.json");

        // Set max age - 0 means expand immediately
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The maximum age in milliseconds goes with the file name; 0 forces expansion.
        startService(intent);
    }

    private void fillTrackInfo(AudioItem loadItem, DownloadResult metadata) {
        String text;
        // Stream metadata is used only when it is present and is not the same object as
        // DownloadResult.empty().
        if (metadata != null && metadata != DownloadResult.empty()) {
            // The platform line separator separates the lines below.
            String cr = System.getProperty("line.separator");
            // Append shoutcast description below descriptive title
            if (metadata.getSongTitle().length() > 0) {
                // The current song title goes under the list title, two line separators apart.
                // With no song title, only the list title is used.
                trackInfoTitle = loadItem.title + cr + cr + metadata.getSongTitle();
            } else {
                trackInfoTitle = loadItem.title;
            }

            // A non-zero status reads as online, zero as offline. Then come lines for current and
            // unique listeners, peak, maximum and bitrate.
            text = getString(metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + cr;
            text += getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + cr;
            text += getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + cr;
            text += getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) + cr;
            text += getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            // Set track and other info - nulls or empty strings are okay
            trackInfoTitle = loadItem.title;
            // Without metadata the stream section is empty, so onPrepareDialog hides it.
            text = "";
        }

        // Set values in global variables
        trackInfoShoutcast = text;
        // Streams do not fill artist, album or year, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the list item.
        trackInfoDescription = loadItem.description;
    }

    private void showTrackInfo(final AudioItem loadItem, final DownloadResult metadata) {
        // Cleared at once, so a rotation before the posted Runnable runs does not restart the
        // fetch.
        infoLoadTask = null;
        pendingInfoItem = null;

        // Show a dialog with the track information
        if (handler != null) {
            // Dialog calls happen on the handler's thread, because this may be called from a task
            // callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove loading dialog and add track info dialog
                    removeDialog(3);
                    fillTrackInfo(loadItem, metadata);
                    // New content starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // Trigger dialog creation (empty fields will be hidden)
                    showingTrackInfo = true; // So it can be recreated automatically if needed
                    // Setting showingTrackInfo before showDialog lets onPrepareDialog fill the
                    // view, and lets the dialog be rebuilt after recreation.
                    showDialog(2);

                    // A live stream with no metadata is remembered, so isNewBadPage skips fetching
                    // it again.
                    if (loadItem.type.isLiveStream() && (metadata == null || metadata == DownloadResult.empty())) {
                        lastBadPageHtml = loadItem.uri;
                    }
                }
            });
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Make sure buttons are in the right state based on current playback state
        final boolean showingPause = playing && isCurrentPlaylistActive();

        // Exactly one of play and pause is visible. Pause shows only while playing on the playlist
        // the service is running.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showingPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showingPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only for a non-empty file name that exists in the cache service's directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getDirectory(), fileName).exists();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service, after a sync. If the service's
     * playlist is not this very object but the same playlist as the new one, its current track
     * is located in the new list. The service's own index is used if it still points at the
     * playing item; otherwise the item is looked up, then its uri. A service playing an unrelated
     * playlist is left alone.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Needs both a service and a new playlist; with either missing, nothing happens.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, the new one is simply handed over, with no index lookup
            // and no state copy.
            if (servicePlaylist != null) {
                // Sync before comparing, since we have switched playlist
                Playlist.sync();

                // Callers have already assigned the new list to the playlist field, so this
                // compares the service's list with the new one.
                if (!servicePlaylist.matches(playlist)) {
                    // A service running an unrelated playlist returns here untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Select the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the one playing.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // First look up the item, then its URI
                            index = newPlaylist.indexOf(audioItem);
                            // Falls back to matching by uri when the item itself is not found.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            // With no playing item, the index is set to -1, so the new list's
                            // index stays as it was.
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Make sure the copies remember the latest playback state
                newPlaylist.playerState = audioService.getState();
            }
            // The service receives the new list, and its retry counter is reset, in every case
            // that reaches here.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void resetSeekBar() {
        // Clears the seek bar and current-time text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time text is reset even when there is no seek bar.
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkToggler != null) {
            // Starts the timer that runs blinkToggler.
            blinkToggler.start(); // Start blinking current time indicator
        }
    }

    private void stopBlinking() {
        // Only a looked-up time view is made visible again. This keeps it from staying hidden when
        // blinking stops halfway through a cycle.
        if (blinkToggler != null && currentTimeView != null) {
            // Stop blinking time indicator
            blinkToggler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        // Reads both modes (stored preference first) and redraws both indicators.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            Drawable repeatIcon;
            // OFF and unknown modes use the plain repeat icon in the secondary colour. ONE_TRACK
            // uses the repeat-one icon and ALL_TRACKS the plain icon, both in the primary colour.
            switch (repeatMode) {
                case OFF:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(repeatIcon);
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(repeatIcon);
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(repeatIcon);
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(repeatIcon);
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Set new state
        if (audioService != null) {
            // The mode is applied to the service and the UI playlist separately, since they can be
            // different instances.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The repeat indicator is redrawn straight away.
        updateRepeatIcon(repeatMode);

        // Save state
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The stored preference is what getRepeatMode reads first, so this choice outlasts
                // playlist reloads.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // A toast is shown only for a non-empty message. Menu callers pass null, so they get no
        // toast.
        if (message != null && message.length() > 0) {
            // Give some feedback to user
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            Drawable shuffleIcon;
            // SEQUENTIAL and unknown modes set the shuffle icon in the secondary colour. SHUFFLE
            // only recolours the drawable already shown.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(shuffleIcon);
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(shuffleIcon);
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The UI copy is shuffled in place when shuffle is switched on. Turning it off only
            // changes the mode and leaves the order.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Mix up the playlist
                playlist.shuffle();
            }
        }

        // The service's list can be a separate instance. It is shuffled only when there is no UI
        // playlist, or when its order differs from the freshly shuffled UI copy.
        Playlist tempList = audioService != null ? audioService.getPlaylist() : null;
        if (tempList != null) {
            tempList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If playlist does not match with UI copy then shuffle again
                if (playlist != null ? !tempList.hasSameOrder(playlist) : true) {
                    tempList.shuffle();
                }
            }
        }

        // Make sure icon matches the shuffle mode
        updateShuffleIcon(shuffleMode);

        // Save state
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The shuffle mode is stored under PLAYLIST_MODE, which loadSavedShuffleMode
                // reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // Give some feedback to user
            showToast(message);
        }
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view. Without the item, the request is deferred to
        // onCreateOptionsMenu through startProgressWhenReady.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start as soon as the menu item is available
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // The action view is collapsed when the item exists. The deferred flag is cleared either
        // way.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false; // Make sure we don't start it again
    }

    private void updatePlaybackUi() {
        // Connect button handlers and update the UI for the current
        // media player
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Without a seek bar none of the controls are updated.
        if (seekBar != null) {
            // A missing service, or one running another playlist, shows the stopped display with
            // the no_track title, and the list is redrawn.
            if (audioService == null || !isCurrentPlaylistActive()) {
                // Show stopped display
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Duration and position are read only once the service is prepared. Before that
                // the bar stays at 0.
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration in the service's units, so progress
                    // values are positions.
                    seekBar.setMax(audioService.getDuration());

                    // Update display
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // The now-playing text replaces the title only when no title is set yet or
                        // the placeholder is showing, so titles set by broadcasts are kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Set position or 0 if unknown
                    final int position = audioService.getCurrentPosition();
                    final String positionString;
                    // A position of -1 is shown as 0 and 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }
                    setCurrentTimeText(positionString);

                    // Set duration or 0 if unknown
                    final int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Start updating progress every second if it is playing
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No current track - show initial state
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Progress set by code is ignored.
                        if (fromUser && audioService != null) {
                            // User is dragging the read head around - follow along in the time
                            // indicator
                            if (isCurrentPlaylistActive()) {
                                // Seeking happens only while the service runs this playlist.
                                // Otherwise the drag only changes the time text.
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

                // The play/pause toggle is matched to the playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void playTrack(int trackIndex) {
        // Start playback of item in current playlist
        if (playlist != null) {
            // The playlist index moves even when playback cannot start.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter. Without an item or a service, nothing is sent.
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            // Gives the service this activity's list before the play request, the same as the play
            // button does.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The play intent carries the track index as its only extra.
            intent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing titleView makes setTrackTitle look the view up again.
            titleView = null;

            // Check that audio service is connected before trying to update the UI to the new play state
            if (!isServiceBound) {
                // If the connection was lost, the play intent is used to bind again, and
                // onServiceConnected refreshes the UI.
                isBinding = true;
                // Binds again with the play intent.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update title and progress bar when data become available
                updatePlaybackUi();
            }
        }
    }

    private void savePlaylist() {
        // The manager saves the playlist to the JSON file that loadPlaylist reads.
        Intent intent = new Intent("com.SylaTia.Audio590129.PlaylistManager.action.SAVE",
                null, this, Audio590129_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590129_playlist.json");

        // Pass the playlist to the playlist manager statically
        Audio590129_PlaylistManager.setCurrentPlaylist(playlist);
        // As in expandPlaylist, the list goes to the manager through its static setter.
        startService(intent);
    }

    private void applyThemeColors(int customColor) {
        // A colour of -1 is resolved from the toolbar theme. Otherwise it is the swatch's
        // background colour.
        if (customColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means no toolbar theme, and primaryColor keeps its previous value.
            if (themeId != 0) {
                customColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = customColor;
            }
        } else {
            primaryColor = customColor;
        }
        // The secondary colour defaults to the primary. A toolbar theme can supply its own
        // secondary colour.
        secondaryColor = primaryColor;
        // Get secondary icon color from the toolbar theme if there is one
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // Play, pause, previous, next and the time and title text use the primary colour. The
        // shuffle and repeat indicators start in the secondary colour.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // The Toast is created once with empty text and reused by later calls.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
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
        // Each new task starts with a fresh object.
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and the service fields through this reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Background pass that brings each row's cache entry in line with the files on disk and with
     * the player. It returns TRUE when any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute.
         */
        Audio590129 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist is read once, so the loop works on one list even if the field is
            // replaced meanwhile.
            Playlist playlist = activity.playlist;
            boolean update = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage state is read once for the whole pass.
                final boolean storageReadable = StorageState.isReadable();
                final boolean storageWritable = StorageState.isWritable();
                // With a service present, downloads are checked, and playing states are matched to
                // the service's current item.
                if (activity.audioService != null) {
                    // Sync cache status with playlist status
                    final boolean samePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Get current item if it matches
                    final AudioItem currentMatch = samePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    // Each loop step checks isCancelled, so a newer sync can stop this one partway
                    // through.
                    final int length = playlist.size();
                    for (int j = 0; j < length && !isCancelled(); j++) {
                        final AudioItem audioItem = playlist.getItem(j);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            // When the service runs another playlist, a placeholder item stands in
                            // for its current item.
                            final boolean isCurrentItem = audioItem.isSameAs(currentMatch);

                            // A downloaded entry stays so only while storage is readable and its
                            // file is present. A DOWNLOADED entry becomes downloaded under the same
                            // condition and is otherwise reset to NONE.
                            if (activity.audioCacheService.contains(uri)) {
                                // Make sure list shows the current cache state
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded entry whose file is gone or unreadable loses its
                                // downloaded flag.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // Cached file is not available - clear downloaded flag
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes downloaded when its file is
                                    // readable, and is reset to NONE otherwise. Either way the
                                    // list needs a redraw.
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                // Check queued, playing and streaming states
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download is started only while storage is writable,
                                // and never for a live stream. A PLAYING or STREAMING
                                // entry that is no longer the current item is set to STOPPED.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    // Start a queued download
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // A queued download is started while storage is writable
                                        // and the item is cacheable and not live.
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    // Item is no longer active
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    // A playing or streaming entry that is no longer current is
                                    // set to STOPPED.
                                    update = true;
                                }
                            }

                            // Sync with player state (only for current item)
                            if (samePlaylist && isCurrentItem) {
                                // The current item gets STREAMING or PLAYING while the service
                                // plays, and PAUSED while it is paused. Other player states leave
                                // it as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                } else if (activity.audioService.isPaused()) {
                                    // Marks the current item PAUSED.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // No current audio service (player not currently active)
                    // Just check playlist and make sure it mirrors current cache state
                    final int length = playlist.size();
                    // Without a service, only the downloaded checks run, and playing
                    // states are left as they are.
                    for (int j = 0; j < length && !isCancelled(); j++) {
                        final AudioItem audioItem = playlist.getItem(j);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            // Without a service, only entries the cache knows about are checked.
                            // Those that pass the file check are skipped with continue, and the
                            // rest are corrected.
                            if (activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A downloaded entry with its file present needs no
                                        // change.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    // Only DOWNLOADED entries are checked further here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after an entry was corrected.
                                update = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The Object result carries a Boolean, because the task is declared with raw types.
            return update;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Unboxes the Boolean returned by doInBackground.
            final Boolean update = (Boolean) result;

            // A cancelled task does not redraw, because a newer sync will.
            if (!isCancelled() && update && activity.recyclerView != null) {
                // Reflect any change to cache state
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service runs this
     * activity's playlist. Broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Listen for playback changes
            String action = intent.getAction();

            // All broadcasts are ignored unless the service runs this playlist.
            if (!isCurrentPlaylistActive()) {
                // Not looking at current playlist - ignore all messages
                return;
            }

            // STATE_CHANGED switches the controls per state and then redraws the list so row
            // overlays match.
            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                // New state set on audio service
                final String stateName = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, shows the pause button, stops blinking and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Reset time indicator
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and shows the play button.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it is already the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs the full refresh, which also restarts the progress loop, and
                    // then stops blinking.
                    case Playing:
                        // Update the UI for the current media player
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Make sure item overlays match new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                // Update time indicator and seek bar
                if (seekBar != null) {
                    // The SEEK_POSITION extra moves the bar and time text; a missing extra gives
                    // 0.
                    final int position = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update displayed title
                String description = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. While the service is stopped,
                // any other text blanks the title unless the placeholder is showing. For example,
                // stopped with title "Song" and new text "Other" gives an empty title.
                if (description == null || description.length() == 0) {
                    description = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            // Discard track title since we are stopped
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                description = "";
                            }
                        }
                    }
                }

                setTrackTitle(description);
            } else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // An error message is shown in place of the track title.
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Rows show their track's download state, so every cache broadcast redraws the list. A loaded
     * cache is checked against the files on disk. An error shows its message, which the service
     * puts in ERROR_MESSAGE or, for a download, in FILE.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED starts a new sync against the files on disk.
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                // The message is taken from ERROR_MESSAGE, or from FILE when that is missing.
                showToast(errorMessage != null ? errorMessage : intent.getStringExtra("com.SylaTia.extra.FILE"));
            }

            // Every cache broadcast redraws the list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives SetRingtoneService results. Both RINGTONE_SET and ERROR are accepted and cause no
     * change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }

    }

    /**
     * Handles results from the playlist manager. LOADED and EXPANDED both replace the playlist
     * object. Whether the service should follow is decided before the replacement, while isSamePlaylist
     * still compares against the old list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED takes the manager's playlist, keeps the current modes, lines it up with the
            // service, redraws, and saves the playlist.
            if ("com.SylaTia.Audio590129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // New playlist has been loaded
                // Point the service at it only if the service is running no other playlist
                boolean binding = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // When replacing the object we will lose repeat and shuffle modes,
                // so save them first
                Playlist.RepeatMode repeat = getRepeatMode();
                // The modes are read before the swap, while stored preferences or the old list can
                // still supply them.
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Fetch static copy of the playlist
                Playlist template = Audio590129_PlaylistManager.getCurrentPlaylist();
                // A null template from the manager leaves the current playlist in place.
                if (template != null) {
                    // From here on, playlist refers to the new list.
                    playlist = template;

                    // The saved modes are put onto the new list.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Get current item from service
                    syncPlaylistWithService(playlist);

                    // Refreshes the list and runs any pending auto-play.
                    refreshList();

                    updateModeIcons();
                    // Saves the newly loaded playlist back through the manager.
                    savePlaylist();

                    // Set new playlist in audio service
                    if (binding) {
                        // Points the service at the new list if binding was set before the swap.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // The controls are redrawn, and a paused service on this list makes the time
                    // blink.
                    updatePlaybackUi();
                    // Restarts blinking when the service is paused on this playlist.
                    if (audioService != null) {
                        if (isCurrentPlaylistActive()) {
                            final AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.SylaTia.Audio590129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding playlist - will happen if playlist is too old
                // or never saved
                expandPlaylist();
            } else if ("com.SylaTia.Audio590129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // New playlist has been expanded
                // Point the service at it only if the service is running no other playlist
                boolean binding = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // When replacing the object we will lose repeat and shuffle modes,
                // so save them first
                Playlist.RepeatMode repeat = getRepeatMode();
                // EXPANDED does the same as LOADED but does not save, because the expansion
                // already asked the manager to save its result.
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Fetch static copy of the expanded playlist
                Playlist template = Audio590129_PlaylistManager.getCurrentPlaylist();
                // A null template skips the swap, but the animation below still stops.
                if (template != null) {
                    playlist = template;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Get current item from service
                    syncPlaylistWithService(playlist);

                    // Refreshes the list with the expanded playlist.
                    refreshList();

                    updateModeIcons();

                    // The service follows only if it ran no playlist or the old one.
                    if (binding) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // We are done expanding
                stopRefreshAnimation();
            } else if ("com.SylaTia.Audio590129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.SylaTia.Audio590129.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name.
                String text = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // valueOf throws if the text is not a PlaylistStatus name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        // Only ERROR_EXPANDING has a handler; it stops the refresh animation.
                        // Other error statuses are ignored.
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

}
