/*
 * Shows one audio playlist as a scrolling list with play, pause, stop, previous, next, shuffle,
 * repeat and seek controls, and drives a bound playback service and a bound download-cache
 * service. onStart binds both services and registers local broadcast receivers, and onStop saves
 * an expandable playlist, cancels the cache sync, unbinds and unregisters, so service broadcasts
 * reach the controls only between those two calls. The playlist is either built at once from
 * resource arrays or loaded from a JSON file by a playlist manager service; when that load fails,
 * the manager expands it from the arrays. The manager hands the result over through static
 * accessors and announces it by broadcast. Track context menus set a track as ringtone,
 * notification or alarm sound once the needed permissions are held, share it, manage its download,
 * or fetch its details into a dialog. Shuffle and repeat choices are kept in shared preferences
 * and applied both to this playlist and to the one the service plays.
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

@SuppressWarnings("ALL")
public class Audio590219 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as its
     * group and the playlist position as its item id, so onContextItemSelected switches on the
     * group and reads the track index back from getItemId().
     */
    private static final int GroupRingtone = 1;
    private static final int GroupNotification = 2;
    private static final int GroupAlarm = 3;
    private static final int GroupShare = 4;
    private static final int GroupTrackInfo = 6;
    private static final int GroupDownloadAndPlay = 11;
    private static final int GroupDownload = 12;
    private static final int GroupCancelDownload = 13;
    private static final int GroupNetworkPlay = 14;
    private static final int GroupCachePlay = 15;
    private static final int GroupPause = 16;
    private static final int GroupStop = 17;
    private static final int GroupFromStart = 18;
    private static final int GroupClearDownload = 19;
    /**
     * Ids passed to showDialog. onCreateDialog builds the dialog for each id, and onPrepareDialog
     * fills the track info dialog or starts the lookup behind the progress dialog.
     */
    private static final int DialogTrackInfo = 2;
    private static final int DialogGettingTrackInfo = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * ringtone request that was waiting on that grant.
     */
    private static final int WRITE_SETTINGS_ACTIVITY_REQUEST = 50;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set in playbackConnection once the playback service connects, and cleared in onDestroy. Most
     * callers test it for null first, because clicks and broadcasts can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound is true after the cache service connects, and cacheBindPending is true from the
     * bindService call onward. onStart checks both so it never binds twice, and onStop unbinds
     * when either is set, because bindService has already been called in both cases.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The sync task currently running, if any. startCacheSync cancels it before starting a new
     * one, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Text and scroll offset shown by the track info dialog. onSaveInstanceState writes these
     * fields and onCreate reads them back, so a dialog restored after rotation can be filled again
     * by onPrepareDialog without repeating the lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while the progress dialog is up. It is saved as a
     * parcelable, so after recreation the restored progress dialog starts the lookup again.
     * showTrackInfo and a cancel both clear it.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Tags handed from the file-info listener to applyTrackInfo, which reads them once and clears
     * the field, so one track's tags never carry over to the next lookup.
     */
    private AudioItem trackInfoTags;
    /**
     * Uri of the last live stream whose lookup came back empty; isNewBadHtml compares against it
     * to skip a repeat lookup. Being volatile, a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service must load or
     * expand. Such a playlist is saved to and loaded from a JSON file, while a fixed one is built
     * in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears it.
     * onCreate sets it false, and autoPlayTrack takes precedence over it.
     */
    private boolean refreshPending;
    /**
     * Set while the base class retains an instance across a configuration change; onPause clears
     * it.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner before the refresh menu item exists.
     * onCreateOptionsMenu starts the spinner when the flag is set, and it is saved with the
     * instance state so a spinner survives rotation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdController playbackState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate resolves it once through AppInfo.getThemeId.
     */
    int appTheme = -1;
    /**
     * A ringtone request parked while the write-settings screen or the storage permission prompt
     * is showing. The type is 1 for ringtone, 2 for notification and 3 for alarm, and the index is
     * the track position. -1 in either field means nothing is pending. The index is saved under
     * the key "PendingRingtoneType".
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colors for the controls; applyThemeColors in onCreate and onToolbarSwatchReady
     * replaces them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Current phase of the blinking time label, flipped on each blink tick.
     */
    private boolean titleVisible = false;
    /**
     * Built with no looper argument, so it runs posted work on the thread that created the
     * activity. Lookup callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * It is played once both the service and the list are ready, and then reset to -1 so it fires
     * one time.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the playback service. On connect it adopts or hands over the playlist, replays a
     * pending auto-play or refresh, and redraws the controls to match the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the checks below treat a null result
            // as not connected.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackState();

            // When this playlist is paused in the service, the current time starts blinking, as it
            // does when a Paused broadcast arrives.
            if (audioService != null && isCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist playbackPlaylist = audioService.getPlaylist();
                if (playbackPlaylist != null && playbackPlaylist.size() != 0) {
                    // When the service already holds this same playlist, the activity switches to
                    // the service's instance so both share one cursor and state, and the adapter
                    // shows that instance. When the service holds a different non-empty playlist,
                    // nothing is handed over.
                    if (playlist.isSamePlaylist(playbackPlaylist)) {
                        playlist = playbackPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playbackPlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so it gets this screen's playlist. The retry
                    // count is reset and auto-resume turned off as on every hand-over here.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play wins over a pending refresh, and both flags are cleared so neither
                // fires again on a later reconnect.
                if (autoPlayTrack >= 0) {
                    setCurrentTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    setCurrentTrack(0);
                    refreshPending = false;
                }
            }
            // Repaints the shuffle and repeat icons from the saved or current modes once the
            // service is available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder gives the cache service. loadCache is given "audio_cache.dat" and
            // openCache is given this screen's own file, in that order, before rows can ask for
            // download state.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.openCache("Audio590219_cache.dat");
            // The adapter exists only once refreshList has run; if it has not, refreshList hands
            // the service to the adapter when it creates it.
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
            playbackState = null;
        }
    };
    // Toggles the current time label to make it blink while paused
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the label according to titleVisible and then flips it, so
            // successive ticks alternate; stopBlinking makes it visible again afterwards.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Polls the service for the playback position and updates the seek bar and time label, then
     * reposts itself one second later while the service is playing. It stops by itself when
     * playback stops or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar is still given -1, which the
                    // progress bar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio590219.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Handles the transport buttons and the shuffle and repeat indicators, dispatching on the
     * clicked view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the current playlist to the service and starts its play action at the
            // playlist's current index, or 0 without a playlist. Starting the service, not just
            // binding it, lets playback continue after onStop unbinds.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.SylaTia.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next are sent to the service.
                // Otherwise only the local cursor moves and the rows are redrawn, so the next play
                // starts from the new track.
                if (isCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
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

                if (isCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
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
                // Shuffle toggles between its two modes. Repeat cycles OFF, then ONE_TRACK, then
                // ALL_TRACKS and back to OFF, and each step shows a toast naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the controls and list, restores saved state, and starts the playlist on one of three
     * paths: build it from resources, ask the manager to load the cached file, or wait for a load
     * or expansion that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field because onStart and onStop register and unregister the receivers with
        // this same manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio590219_activity_title);

        // With NO_ID as the inflated id, the inflated controls keep the id from their own layout
        // instead of taking the stub's id.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);

            View musicControlLayout = musicControlStub.inflate();
            if (musicControlLayout == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // Kept in fields so updatePlayPauseButtons can swap their visibility; that method looks
        // them up too if they are still null.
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Later methods call recyclerView.getAdapter() without a null check, so this layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Resolved once and reused for the app name in share texts.
        if (appTheme == -1) {
            appTheme = AppInfo.getThemeId(this);
        }

        // True when a track info lookup was running when the state was saved; it forces a maximum
        // cache age of 0 below.
        boolean fetchedOnNotificationClick = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState, spelled the same way.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            fetchedOnNotificationClick = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved status text back into the title view before the service reconnects
            // and refreshes it.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // These keys restore a ringtone request that was waiting on a permission or the
            // settings screen; "PendingRingtoneType" holds the track index.
            pendingRequestType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
        }

        Intent data = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if (data != null && savedInstanceState == null) {
            autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);
            data.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;


        // No load or expansion is under way. Expandable playlists are loaded from the
        // saved JSON and arrive through PlaylistManagerReceiver. Fixed playlists are built here at
        // once from the resource arrays.
        if (!Audio590219_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist is expandable is decided from the track types and files arrays
            // together.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio590219_track_types, R.array.Audio590219_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A cached playlist may be up to one day old unless track info is being shown
                long maxAge = (!showingTrackInfo && !fetchedOnNotificationClick) ? 86400000L : 0L;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. The manager replies with
                // PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED, which
                // starts an expansion.
                loadPlaylistFromCache(maxAge);
            } else {

                // A fixed playlist is built from the four resource arrays, takes the saved shuffle
                // and repeat modes, and gets the activity's class name as its id, the same name,
                // source and id that expandPlaylist gives.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio590219/playlist_48";
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this,
                        R.array.Audio590219_track_files,
                        R.array.Audio590219_track_titles,
                        R.array.Audio590219_track_descriptions,
                        R.array.Audio590219_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.id = this.getClass().getName();
                playlist = filledExpander.build();

                // Creates the adapter for the new playlist and starts a pending auto-play if the
                // service is already bound.
                refreshList();
            }
        } else {

            // The manager is still loading or expanding this playlist, as after rotation, and its
            // broadcast is awaited. Expandability is recomputed only on a fresh
            // start, since after recreation it comes from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio590219_track_types,
                        R.array.Audio590219_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh spinner is requested again; if the menu is not built yet,
            // startRefreshAnimation leaves a flag that onCreateOptionsMenu acts on.
            if (Audio590219_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen then change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the primary color from the toolbar theme;
        // onToolbarSwatchReady can replace it later.
        applyThemeColors(-1);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the list scroll position and playlist cursor in preferences so restoreListScroll can
     * return to them.
     */
    @Override
    public void onPause() {

        super.onPause();

        saveListScroll();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Back from the system write-settings screen: with the grant, the parked ringtone request goes
     * on to the storage permission step; without it, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_ACTIVITY_REQUEST) {
            if (canWriteSettings()) {

                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the long-press menu for one row. Every entry stores the row position as its item id,
     * and the entries offered depend on the enabled flags, telephony and the track's download
     * state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // An invalid position leaves the menu empty. A null item gets a generic header and no
        // track info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(GroupTrackInfo, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when hasTelephony reports a phone, which it also
            // does when no TelephonyManager is available.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GroupRingtone, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GroupNotification, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GroupAlarm, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GroupShare, position, 0,
                        R.string.audio_context_menu_share);
            }

            // A remote file can be downloaded (and played), its download cancelled while it runs,
            // and the downloaded file deleted.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a bound cache service the state counts as NONE and isDownloaded is not
                // asked. Example: QUEUED or DOWNLOADING offers cancel, a downloaded file offers
                // delete, and anything else offers download-and-play and download.
                CacheItem.CacheState cacheState = (audioCacheService != null)
                        ? audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
                if (cacheState == CacheItem.CacheState.QUEUED
                        || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(GroupCancelDownload, position, 0,
                            R.string.audio_context_menu_cancel_download);
                } else if (audioCacheService != null && audioCacheService.isDownloaded(item.uri)) {
                    menu.add(GroupClearDownload, position, 0,
                            R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(GroupDownloadAndPlay, position, 0,
                            R.string.audio_context_menu_download_and_play);
                    menu.add(GroupDownload, position, 0,
                            R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Runs the action chosen from the row menu. The group id selects the action and the item id is
     * the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 is not a track position, so such items go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        Intent serviceIntent;

        switch (groupId) {
            // The item is parked before showDialog because onPrepareDialog reads
            // pendingTrackInfoItem to start the lookup.
            case GroupTrackInfo:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingTrackInfoItem = selectedItem;
                        showDialog(DialogGettingTrackInfo);
                    }
                }
                break;

            // The numbers 1, 2 and 3 passed here are also the permission request codes that
            // onRequestPermissionsResult maps to ringtone types. Without permission to write
            // system settings, the request is parked and the user is sent to the settings screen
            // first.
            case GroupRingtone:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case GroupNotification:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case GroupAlarm:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            // Shares the track's "listening to" text as plain text. A null item or a missing
            // playlist shows a toast, and no share intent is started.
            case GroupShare:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(itemId);
                        if (sharedItem != null) {
                            String shareMessage = getListeningText(sharedItem);
                            // Falls back to a listening text built from the app name when the
                            // track text comes out empty.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appTheme));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Builds a play request for this track as a PendingIntent and gives it to the cache
            // service with the download, so playback can start once the file arrives. The request
            // carries the playlist id and a pending load of the saved JSON, so the service can
            // reload the playlist if needed.
            case GroupDownloadAndPlay:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null
                            && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps this play request from
                        // being merged with an earlier one that has the same action.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio590219_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.SylaTia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio590219_PlaylistManager.createLoadIntent(this,
                                "Audio590219_playlist.json");
                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // When the cache service is bound it is called directly; otherwise a
                        // DOWNLOAD intent with the autoplay extras starts it, which also works
                        // while the bind is still pending.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false, true, playPendingIntent);
                            } else {

                                Intent cacheIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.SylaTia.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: the same two paths as above, with autoplay false and no play intent.
            case GroupDownload:

                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it, this choice does nothing.
            case GroupCancelDownload:

                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both play groups jump straight to the chosen track through setCurrentTrack.
            case GroupNetworkPlay:
            case GroupCachePlay:
                setCurrentTrack(itemId);
                getEventAction();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track. Retries and auto-resume are reset first so the service does not
            // restart the track by itself.
            case GroupPause:

                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case GroupStop:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            // For the playing track, the service seeks to 0 and the cached position is reset. For
            // any other track, only the cached position is reset. The rows are redrawn when either
            // happened.
            case GroupFromStart:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deleting a download works like downloading: a direct call when bound, a DELETE
            // intent otherwise.
            case GroupClearDownload:

                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.SylaTia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.SylaTia.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed.
        return true;
    }

    /**
     * Loads the content ad into the same container onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * The share item is kept in the action bar when sharing is on and removed otherwise. The
     * refresh item is kept only for expandable playlists, and a spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu with false for its flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            // isHandled stays false for the shuffle items, so the selection is also passed on to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // This item shows a toast and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                isHandled = true;
                break;

            case R.id.refresh:

                saveListScroll();
                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();

                isHandled = true;
                break;

            // Share text comes from the service while it has a prepared track, otherwise from the
            // local current item. Example: now-playing "Song" on a remote uri u gives
            // listening_to("Song") + " " + u. An empty result falls back to the app name.
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage += getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // Only remote items append their uri, so local files are shared by title
                        // alone.
                        if (currentItem.isRemote()) {
                            if (shareMessage.length() > 0) {
                                shareMessage += " ";
                            }
                            shareMessage += currentItem.uri;

                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareMessage += getListeningText(currentItem);
                    }
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appTheme));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                isHandled = true;
                break;

            default:
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Reads the player type, binds both services, registers the four local receivers, and resets
     * the controls until the playback service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The pending flag is set before bindService, so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !bindPending) {
            bindPending = true;


            Intent intent = new Intent("com.SylaTia.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track change and error broadcasts from
        // the playback service; AudioServiceReceiver ignores them unless the service plays this
        // playlist.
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.SylaTia.Audio590219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SylaTia.Audio590219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SylaTia.Audio590219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SylaTia.Audio590219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SylaTia.Audio590219.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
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

        // With no service bound yet, this shows the idle state: disabled seek bar, 0:00 times and
        // the no-track title.
        refreshPlaybackState();

    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist, stops the cache sync, unbinds both
     * services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is saving it already or is
        // expanding it (an expansion saves when done).
        if (playlistExpandable) {
            if (!Audio590219_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        // Cancelled with interruption so its loop stops at the next isCancelled check instead of
        // touching a cache service that is being unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is also needed while a bind is pending, because bindService was already
        // called.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
        }

        // Each receiver field is cleared after unregistering so the next onStart registers a new
        // one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing these makes the next use look the views up again, and a null seekBar stops
        // progressUpdater at its next run.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Stops a running lookup and the blink timer so neither calls back into the destroyed
     * activity.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        blinkHelper.stop();

        super.onDestroy();
    }

    /**
     * On return to an expandable playlist, the manager's status decides what happens: EXPANDED
     * expands again, and SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio590219_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    /**
     * A background of -1 means no toolbar color, so the controls keep theirs. The foreground color
     * goes to applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Builds the two managed dialogs on first show; later shows reuse them until removeDialog
     * drops them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DialogTrackInfo:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel keeps the dialog from being
                                // refilled after the next recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();

                break;

            // Indeterminate progress while a lookup runs; cancelling it stops the lookup.
            case DialogGettingTrackInfo:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog drops the managed dialog so it is not shown again when the
                        // activity is recreated.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DialogGettingTrackInfo);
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

    /**
     * Fills the track info dialog from the saved fields, or starts the lookup behind the progress
     * dialog. This runs on every show, including the automatic re-show after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView view;
        View heading;
        View line;

        if (id == DialogTrackInfo) {
            // Filled only while showingTrackInfo is set; showTrackInfo sets it just before
            // showDialog.
            if (showingTrackInfo && trackInfoView != null) {
                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title);
                    view.setText(title);
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, status and description follow one rule: non-empty text
                // shows the heading, divider line and text, and empty or null text hides all
                // three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out; before
                            // layout the scroll view has no content height to move within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
            }
        } else if (id == DialogGettingTrackInfo) {

            // Picks the lookup by item kind: a live stream gets a MetadataTask, an asset gets an
            // AssetInfoTask on its file descriptor, and anything else gets a StreamInfoTask. Each
            // listener ends in showTrackInfo.
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                // A live stream whose last lookup came back empty is not queried again; the dialog
                // opens at once with an empty result.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewBadHtml(pendingItem.uri)) {
                        pendingTrackInfoItem = pendingItem;

                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                                showTrackInfo(pendingItem, result);
                            }
                        };

                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        String[] params = {pendingItem.uri};
                        task.execute(params);
                    } else {

                        showTrackInfo(pendingItem, DownloadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = pendingItem;

                    // Only this listener keeps the returned tags, so artist, album and year appear
                    // only for non-live items.
                    StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                        public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                            trackInfoTags = tags;
                            showTrackInfo(pendingItem, result);
                        }
                    };

                    if (pendingItem.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed to the asset path. Example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3"; an empty folder leaves
                            // "a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            AssetFileDescriptor[] afdes = {afd};
                            task.execute(afdes);
                        } catch (IOException e) {

                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DialogGettingTrackInfo);
                                    }
                                });
                            }
                        }

                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        String[] params = {pendingItem.uri};
                        task.execute(params);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DialogGettingTrackInfo);
                    }
                });
            }
        }
    }

    /**
     * These overrides report fixed values to the base activity: analytics title and type, no
     * custom window color, no detail screen, and a visible toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio590219_activity_title);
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
        // Reachability of the parent screen is delegated to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share text. The episode count, season and length slots hold the item's artist,
     * album and year. Example: title "Rain", artist "Ann", year "2001" and a remote uri give
     * "Rain (Ann, 2001) <uri>" inside the listening_to string. A missing title
     * falls back to the uri alone.
     */
    private String getListeningText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String show = audioItem.title;

            if (show != null && show.length() > 0) {
                String episodeCount = audioItem.artist;
                String season = audioItem.album;
                String length = audioItem.year;

                boolean hasEpisodeCount = (episodeCount != null && episodeCount.length() > 0);
                boolean hasSeason = (season != null && season.length() > 0);
                boolean hasLength = (length != null && length.length() > 0);

                // Only non-empty parts go inside the parentheses. Example: artist empty, album "X"
                // and year "2001" give "Rain (X, 2001)"; with all three empty, no parentheses are
                // added.
                if (hasEpisodeCount || hasSeason || hasLength) {
                    show += " (";
                    if (hasEpisodeCount) {
                        show += episodeCount;
                        if (hasSeason) {
                            show += ", " + season;
                        }
                        if (hasLength) {
                            show += ", " + length;
                        }
                    } else if (hasSeason) {
                        show += season;
                        if (hasLength) {
                            show += ", " + length;
                        }
                    } else if (hasLength) {
                        show += length;
                    }
                    show += ")";
                }
                text = show;

                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // Without a title the text is the uri; when the uri is empty too, the text stays
                // empty.
                String episode = audioItem.uri;
                if (episode != null && episode.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        // The text is wrapped in the listening_to resource even when it is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Turns a lookup result into the dialog fields: title plus song title, a status block from the
     * stream result, tags from the file, and the item description.
     */
    private void applyTrackInfo(AudioItem item, DownloadResult result) {
        final AudioItem tags = trackInfoTags;
        trackInfoTags = null;
        String strListeners;
        // Compared with != against DownloadResult.empty(), so only that very instance counts as no
        // result.
        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            // A song title is shown under the item title after one blank line. Example: "Radio"
            // and "Tune" give "Radio", an empty line, then "Tune".
            trackInfoTitle = (result.getSongTitle().length() > 0)
                    ? item.title + separator + separator + result.getSongTitle()
                    : item.title;
            // The status block holds one line each for online or offline, current and unique
            // listeners, peak listeners, maximum listeners and bitrate; a nonzero status reads as
            // online.
            strListeners = getString(
                    (result.status != 0)
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + separator + getString(R.string.metadata_peak_listeners,
                    result.peakListeners)
                    + separator + getString(R.string.metadata_max_listeners,
                    result.maxListeners)
                    + separator + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            strListeners = "";
        }
        trackInfoShoutcast = strListeners;
        // Artist, album and year come from the file tags, if any, else are cleared, so values from
        // an earlier track never show.
        trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
        trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
        trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup. It may be reached from a task callback, so the dialog work is posted to the
     * handler's thread, while the task and pending item are cleared at once so a save or cancel
     * does not restart the lookup.
     */
    private void showTrackInfo(AudioItem item, DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            final DownloadResult result2 = result;
            final AudioItem item2 = item;

            // Order matters: the progress dialog goes first, then the fields are filled and the
            // scroll reset, and showingTrackInfo is set before showDialog because onPrepareDialog
            // fills the view only while that flag is set.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DialogGettingTrackInfo);
                    applyTrackInfo(item2, result2);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogTrackInfo);

                    // A failed lookup of a live stream is remembered, so that it is not repeated.
                    if (item2.type.isLiveStream() && (result2 == null || result2 == DownloadResult.empty())) {
                        lastBadHtml = item2.uri;
                    }

                }
            });
        }
    }

    /**
     * Sequential mode shows the plain shuffle icon in the secondary color. Shuffle mode keeps the
     * current drawable and takes the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, reshuffling when shuffle is
     * turned on, then repaints the icon, saves the mode under "PLAYLIST_MODE" and shows the
     * optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playbackPlaylist;
        if (audioService != null) {
            playbackPlaylist = audioService.getPlaylist();
        } else {
            playbackPlaylist = null;
        }
        // The service's playlist is reshuffled only when its order differs from the local one, or
        // when there is no local playlist; when both hold the same order it is left alone.
        if (playbackPlaylist != null) {
            playbackPlaylist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !playbackPlaylist.hasSameOrder(playlist) : true)) {
                playbackPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(value);

        // commit() writes synchronously, so the choice is on disk before getShuffleMode reads it
        // back.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist, repaints the icon, saves the mode
     * under "REPEAT_MODE" and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }

        updateRepeatIndicator(value);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Parks the ringtone request and asks the user to open the write-settings screen;
     * onActivityResult continues once the user returns. Negative or cancel drops the parked
     * request.
     */
    private void requestWriteSettings(int ringtoneType, int index) {
        pendingRequestType = ringtoneType;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener buttonListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The settings screen opens for this app's package, with the
                                // request code that onActivityResult checks.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.SylaTia"));
                                startActivityForResult(intent, WRITE_SETTINGS_ACTIVITY_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                buttonListener, onCancelListener);
    }

    /**
     * Reuses one Toast, so quick successive messages replace the text instead of queuing separate
     * toasts.
     */
    private void showToast(String message) {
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
     * Exactly one of play or pause is visible. Pause shows only while playing and while the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylist();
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
     * Resolves the cached file name against the cache service directory; the answer is false when
     * the service is unbound or the name is null or empty.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getDirectory(), path).exists();
    }

    /**
     * A null uri returns false, so a live item without a uri skips the lookup and gets the empty
     * result.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * A running sync is cancelled and a new one started over the current playlist.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // The task keeps a reference to this activity and reads its playlist and services on a
        // background thread.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme when it is -1, and derives
     * secondaryColor from it. Transport buttons, title and times get the primary color; the
     * shuffle and repeat icons get the secondary color until their indicators repaint them by
     * mode.
     */
    private void applyThemeColors(int color) {
        // When the theme attribute does not resolve, primaryColor keeps its earlier value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // Secondary falls back to primary when there is no toolbar theme to derive it from.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index holds an item, the
     * item is not a live stream, and a ringtone is not asked for without telephony; each failure
     * shows its own toast. Passing hands the item, its folder and the type to SetRingtoneService.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor and, when the adapter has an item at that index and the service is
     * bound, makes the service play this playlist from that index.
     */
    private void setCurrentTrack(int index) {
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
            // Cleared so the title view is looked up again when the new track's title arrives.
            trackTitleView = null;
            // When the connection was lost, the same intent is used to bind again, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackState();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, because it is saved with the instance
     * state and compared against the no-track text elsewhere.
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
     * Hands the manager a playlist shell with this screen's name, id and modes, plus the ids of
     * the four resource arrays. The manager fills it in the background, saves it to the JSON file,
     * and announces PLAYLIST_EXPANDED. The spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SylaTia.Audio590219.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio590219_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio590219/playlist_48";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The shell goes through the manager's static setter before the intent starts it, so the
        // manager finds it on arrival.
        Audio590219_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio590219_track_files);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio590219_track_titles);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio590219_track_descriptions);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio590219_track_types);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590219_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time, with this activity as click and context-menu listener,
     * and swaps in the current playlist afterwards. It then restores the scroll position and runs
     * a pending auto-play or refresh start.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // A new adapter also receives the cache service, which may still be null if the cache has
        // not connected yet.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio590219));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the track starts when the service is stopped, or
                // when it is paused on a different playlist. Example: paused on this same
                // playlist, playback is not taken over.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    setCurrentTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without auto-play or a pending refresh there is nothing to start. With no
                // service bound, both flags stay set for onServiceConnected.
                if (!refreshPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    setCurrentTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Scrolls to the row saved by saveListScroll, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index, to
     * this activity's private preferences.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, such as with an empty list, and is
            // stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when the service is bound, a playlist is loaded, and the service holds the same
     * playlist; controls and broadcasts are tied to this check.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as telephony; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets the flag that
     * onCreateOptionsMenu acts on.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenActionReady = startLater;
    }

    /**
     * Collapses the spinner and clears a deferred start, so a later menu rebuild does not restart
     * it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Brings the seek bar, times, title and play or pause buttons in line with the service. When
     * the service does not play this playlist, everything is reset to the idle state and the rows
     * are redrawn.
     */
    private void refreshPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when no title view is
                    // cached, no status text is set, or the status text is the no-track text.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Only user drags act: they seek the
                // service when it plays this playlist, and they update the time label in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: disabled bar, zero times, the no-track title, play button visible and no
            // blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist goes through the manager's static setter first, and the SAVE intent then makes
     * the manager write it to the JSON file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.SylaTia.Audio590219.PlaylistManager.action.SAVE", null, this,
                Audio590219_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590219_playlist.json");
        // The manager reads the playlist from this static slot, so it must be set before
        // startService.
        Audio590219_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The label is made visible after the timer stops, since a tick may have left it hidden;
     * nothing happens before the time view has been found.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative position is ignored; any other row becomes the current track and starts through
     * setCurrentTrack.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) return;


        setCurrentTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Writes the keys that onCreate reads back: the track info fields and dialog flag, the last
     * failed stream, the refresh and expandability flags, the status text, and the parked ringtone
     * request.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read only while the dialog is up; otherwise the saved
        // value stays as it was.
        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestType);
        outState.putInt("PendingRingtoneType", pendingTrackIndex);

    }

    /**
     * Marks that the base class is retaining an instance for a configuration change; onPause
     * clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ticks the shuffle and repeat submenu items that match the current modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem orderMenu = menu.findItem(R.id.shuffle_mode);
        if (orderMenu != null) {
            SubMenu subMenu = orderMenu.getSubMenu();
            if (subMenu != null) {
                int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(menuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes 1, 2 and 3 map to ringtone, notification and alarm. A grant sets the
     * parked track, and the parked request is cleared whatever the result, even for codes passed
     * on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One preference file holds the shuffle and repeat modes for this screen.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.SylaTia.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; it is null only when no preferences are available. After that
     * come the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * With nothing saved, OFF is returned. valueOf throws IllegalArgumentException when the stored
     * string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getAppPreferences();

        Playlist.RepeatMode result = null;
        if (preferences != null) {
            String value = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // getShuffleMode resolves the same way below, with SEQUENTIAL as its default.
            result = Playlist.RepeatMode.valueOf(value);
        }

        return result;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getAppPreferences();

        Playlist.ShuffleMode result = null;
        if (preferences != null) {
            String value = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(value);
        }

        return result;
    }

    /**
     * Writing system settings needs its own grant from API 23 on; earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Asks the manager to load the saved JSON, rejecting a file older than the given age. The
     * answer arrives through PlaylistManagerReceiver.
     */
    private void loadPlaylistFromCache(long maxAgeMilliseconds) {

        Intent serviceIntent = new Intent("com.SylaTia.Audio590219.PlaylistManager.action.LOAD",
                null,
                this,
                Audio590219_PlaylistManager.class);

        serviceIntent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio590219_playlist.json");

        serviceIntent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(serviceIntent);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. When the
     * service holds the same playlist in a different form, the new one takes over the service's
     * current track and player state.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playbackPlaylist = audioService.getPlaylist();
            if (playbackPlaylist != null) {
                // Playlist.sync() is called before the two playlists are compared.
                Playlist.sync();
                if (!playbackPlaylist.matches(playlist)) {
                    // A service playing a different playlist keeps it; nothing is handed over.
                    if (!playbackPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = playbackPlaylist.getCurrentIndex();
                    // The service's index is trusted when its item equals the playing item.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri. Example: a playing item found at position 3 sets index 3,
                    // and an item not found leaves the cursor unchanged.
                    if (newIndex == -1 || !AudioItem.areSame(playbackPlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes the service's current state, and the service then
                // switches to it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Parks the request and makes sure the storage permission is held. It shows a rationale dialog
     * or the system prompt when needed, with the ringtone type as request code, and otherwise sets
     * the sound at once.
     */
    private void requestRingtonePermission(final int newRequestType, final int index) {
        pendingRequestType = newRequestType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog requests the permission only on OK, using the parked type so
            // onRequestPermissionsResult maps it back.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener buttonListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio590219.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener onCancelListener =

                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        buttonListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        newRequestType);
            }
        } else {
            // Permission is already held: the type is mapped to its RingtoneManager constant, the
            // sound is set, and the parked request is cleared.
            switch (newRequestType) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener that switches on the button code, and the cancel listener
     * covers back or outside touches.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.SylaTia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the manager's broadcasts about the expandable playlist: installs a loaded or expanded
     * playlist, expands when the load fails, and stops the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SylaTia.Audio590219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old local one; a service with no playlist counts as same.
                boolean isSamePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio590219_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // A loaded playlist is written back to the file at once; the expanded case
                    // below skips this because the expand request already asked the manager to
                    // save.
                    savePlaylistToFile();

                    // When the service held the old version of this playlist, or none, it is
                    // switched to the new instance.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackState();

                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.SylaTia.Audio590219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable file was found, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.SylaTia.Audio590219.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean isSamePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Handled like a load, except that the spinner stops here whether or not a
                // playlist arrived.
                Playlist newPlaylist = Audio590219_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.SylaTia.Audio590219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.SylaTia.Audio590219.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING stops the
                // spinner. valueOf throws for a name that is not a constant.
                String statusString = intent.getStringExtra(
                        "com.SylaTia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Each row shows its track's download state, so the list redraws on every cache broadcast. A
     * loaded cache is checked against the files on disk. An error shows its message, which the
     * service puts in ERROR_MESSAGE or, for a download, in FILE.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A newly loaded cache is checked against the playlist again by a fresh sync.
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
     * Keeps the controls in step with the playback service. Every broadcast is dropped unless the
     * service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or names no constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Paused shows play and starts the blink. Playing refreshes the controls,
                    // which restarts the position poll, then shows pause and stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While preparing, the pause button shows already and the position is reset to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and time and shows play. A real title is blanked,
                    // while a null status or the no-track text is left alone.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                            break;
                        }


                        setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = Audio590219.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track label. A real text is blanked when the service
                // is stopped and a title is already shown, which matches how the Stopped case
                // leaves the title.
                String nowPlayingText = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.SylaTia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.SylaTia.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line; a missing message changes nothing.
                String message = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);

                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with
     * what the service is playing. It returns whether anything changed, and onPostExecute redraws
     * the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio590219 activity;

        @Override
        final protected Object doInBackground(Object[] params) {
            boolean isSyncAttempted = false;
            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();
                AudioItem currentPlaybackItem = null;

                // With the playback service bound, the pass also restarts queued downloads and
                // sets play states; without it, only file presence is checked.
                if (activity.audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    boolean isInRange = false;

                    if (isSamePlaylist) {
                        currentPlaybackItem = activity.audioService.getCurrentItem();
                    } else {
                        // For another playlist the empty item stands in for the playing one, and
                        // the play-state step below is skipped because isSamePlaylist is false.
                        currentPlaybackItem = AudioItem.empty();
                    }

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String path = audioItem.uri;
                        isInRange = audioItem.isSameAs(currentPlaybackItem);

                        if (activity.audioCacheService.contains(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);

                            // A downloaded flag whose file is missing, or cannot be read, is
                            // cleared. Example: fileName "x.mp3" absent from the cache directory
                            // clears the flag and counts as a change.
                            if (cacheItem.downloaded) {
                                boolean success = false;
                                if (storageReadable) {

                                    String cachePath = cacheItem.fileName;
                                    if (activity.cacheFileExists(cachePath)) {
                                        success = true;
                                    }
                                }

                                if (!success) {
                                    activity.audioCacheService.setDownloaded(path, false);
                                    isSyncAttempted = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean success = false;
                                if (storageReadable) {

                                    String cachePath = cacheItem.fileName;
                                    if (activity.cacheFileExists(cachePath)) {
                                        success = true;
                                    }
                                }

                                if (success) {
                                    activity.audioCacheService.setDownloaded(path, true);
                                } else {
                                    activity.audioCacheService.setState(path,
                                            CacheItem.CacheState.NONE);
                                }
                                isSyncAttempted = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A queued entry is downloaded again while storage is writable. An
                            // entry still marked playing or streaming is set to STOPPED unless it
                            // is the item the service is playing.
                            if (storageWritable && state == CacheItem.CacheState.QUEUED) {

                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isSamePlaylist || !isInRange)) {
                                activity.audioCacheService.setState(path,
                                        CacheItem.CacheState.STOPPED);
                                isSyncAttempted = true;
                            }
                        }

                        // The entry for the playing item gets STREAMING, PLAYING or PAUSED to
                        // match the service.
                        if (isSamePlaylist && isInRange) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(path,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(path,
                                            CacheItem.CacheState.PLAYING);
                                }
                                isSyncAttempted = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(path,
                                        CacheItem.CacheState.PAUSED);
                                isSyncAttempted = true;
                            }
                        }
                    }
                } else {


                    // Without the service, an entry counts as changed only when its flag is
                    // cleared or its DOWNLOADED state is settled.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String path = audioItem.uri;

                        if (activity.audioCacheService.contains(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);

                            if (cacheItem.downloaded) {
                                boolean success = false;
                                if (storageReadable) {

                                    String cachePath = cacheItem.fileName;
                                    if (activity.cacheFileExists(cachePath)) {
                                        success = true;
                                    }
                                }

                                if (!success) {
                                    activity.audioCacheService.setDownloaded(path, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean success = false;
                                if (storageReadable) {

                                    String cachePath = cacheItem.fileName;
                                    if (activity.cacheFileExists(cachePath)) {
                                        success = true;
                                    }
                                }

                                if (success) {
                                    activity.audioCacheService.setDownloaded(path, true);
                                } else {
                                    activity.audioCacheService.setState(path,
                                            CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            isSyncAttempted = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return isSyncAttempted;
        }

        @Override
        final protected void onCancelled() {

        }

        /**
         * Redraws the list on the main thread only when the pass changed something and was not
         * cancelled.
         */
        @Override
        final protected void onPostExecute(Object result) {
            boolean changesMade = (Boolean) result;
            if (!isCancelled() && changesMade && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
