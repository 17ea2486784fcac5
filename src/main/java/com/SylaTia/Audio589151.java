/*
 * Runs one audio playlist screen. It lists the tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors their state in the player bar, seek
 * bar and list rows. The playlist is built straight from the R.array track resources, or, when
 * Playlist.isExpandable says so, comes from Audio589151_PlaylistManager, which loads, expands and
 * saves it and answers by local broadcast. Services are bound and the four receivers registered in
 * onStart, and all are released in onStop, so service-driven updates reach the screen only while
 * it is started. Long-press actions set a track as a ringtone, notification or alarm sound (after
 * the write-settings and storage permission steps), share it, show its metadata, or download,
 * cancel or delete its cached copy.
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

/**
 * Acts as its own listener for the control-bar buttons and, through PlaylistAdapter, for row
 * clicks and row context menus. The adapter reports rows by their playlist position.
 */
public class Audio589151 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Bundle keys for state kept across recreation; onSaveInstanceState writes and onCreate reads
     * them under the same names.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String PENDING_REQUEST_CODE = "PendingRequestCode";
    private static final String PENDING_RINGTONE_TYPE = "PendingRingtoneType";
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

    /**
     * Request codes passed to ActivityCompat.requestPermissions and kept in pendingRequestCode.
     * onRequestPermissionsResult and handleSoundPermission map each one to the matching
     * RingtoneManager type.
     */
    private static final int RINGTONE_AUDIO = 1;
    private static final int NOTIFICATION_AUDIO = 2;
    private static final int ALARM_AUDIO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending sound request.
     */
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * GET_TRACK_INFO_DIALOG is the progress dialog shown while a metadata lookup runs.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Context-menu group ids. onContextItemSelected dispatches on the group, while each entry's
     * item id is the playlist position of the long-pressed row.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_RINGTONE = 2;
    private static final int GROUP_ALARM_RINGTONE = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_AND_PLAY = 11;
    private static final int GROUP_CACHE = 12;
    private static final int GROUP_UNCACHE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_SELECTED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE = 19;

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * showingTrackInfo and the trackInfo fields below hold what the track-info dialog shows, so
     * the dialog can be filled again after the activity is recreated.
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
     * Item whose metadata lookup is requested or running. It is non-null while
     * GET_TRACK_INFO_DIALOG is up and is saved across recreation under GettingTrackInfo.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Tags stored by a non-live lookup's listener, then taken and cleared by showTrackInfo.
     */
    private AudioItem trackInfoTags;
    /**
     * Holds the URI of the last live stream whose lookup gave no result. hasNewHtml compares
     * against it so that stream is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * The list shown on screen. After binding it can be swapped for the service's own instance of
     * the same playlist, and the two fields then hold one object.
     */
    private Playlist playlist;
    /**
     * Last text put in the track title. It is saved across recreation and compared with the
     * no_track string to tell whether a real title is showing.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private int toolbarColor;
    int accentColor = -1;
    /**
     * Each bound flag pairs with a bind-requested flag, so onStart binds at most once and onStop
     * also unbinds a connection that was requested but never completed.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Latest cache sync. startCacheSync cancels it before starting another, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private AdController cacheRequest;
    /**
     * True when the playlist goes through Audio589151_PlaylistManager. It decides whether
     * onRestart checks the manager and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh animation is asked for before the menu exists; onCreateOptionsMenu
     * starts the animation then.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * When set, refreshList or onServiceConnected start track 0 and clear it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * -1 in either field means no sound request is pending. pendingSoundType carries the playlist
     * position that handleSoundPermission got as its second argument, which is later passed to
     * setAsSound as the position.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * Receivers are created and registered in onStart only while null, and unregistered and nulled
     * in onStop, so each is registered at most once at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * seekBar and trackTitleView are nulled in onStop and in playTrack, then looked up again when
     * next needed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Control colors. applyThemeColors replaces them from the swatch or toolbar theme;
     * primaryColor marks active controls, secondaryColor the off state of the shuffle and repeat
     * indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the long-press and share actions; onCreateItemContextMenu and
     * onContextItemSelected both check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink step; each step first sets the current-time view to this value and
     * then inverts it.
     */
    private boolean indicatorVisible = false;

    /**
     * Created with the activity, so posted work runs on the main thread. It is used to run dialog
     * changes after the current dialog callback has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played and cleared
     * once both a playlist and the service are available.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Runs when the player service binds: it redraws the bar, restarts the blink for a paused
     * track of this playlist, reconciles the two playlists, then starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
            final ServiceBinder binder = (ServiceBinder) service;

            // The reference may be empty, so every use below checks audioService for null.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            // A paused track of this playlist makes the current time blink. onStop stopped the
            // blink, so it starts again here after each bind.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Service has no tracks, so hand it the current playlist.
                    audioService.setPlaylist(playlist);
                    // Whenever this screen hands over or adopts a playlist, the retry count and
                    // auto-resume are reset.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Same playlist: switch to the service's instance of it.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    // The adapter is pointed at the service's instance too, so the rows and the
                    // activity read the same object.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The track from the launching intent wins over the generic auto-play of track 0.
                // Both flags are cleared so the track is only started once.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Redraws the shuffle and repeat buttons from the current modes now that the service
            // is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            // Only the flag is cleared. bindRequested stays set, so onStart does not bind again
            // until onStop has reset both flags.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service binds, loadCache runs before openCache, the adapter gets the service
     * so rows can read download state, and a cache sync starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
            final ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.loadCache("audio_cache.dat");

            audioCacheService.openCache("Audio589151_cache.dat");

            // Covers either order of arrival. If the adapter already exists it was created with no
            // service and gets it here; if not, refreshList passes the service when it creates the
            // adapter.
            if (recyclerView.getAdapter() != null)
            {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            // With the reference cleared, the menu actions fall back to starting AudioCacheService
            // by intent.
            cacheBound = false;
            audioCacheService = null;
            cacheRequest = null;
        }
    };

    /**
     * Each step flips the current-time view between visible and invisible; stopBlinking halts it
     * and leaves the view visible.
     */
    private BlinkController blinker = new BlinkController(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(indicatorVisible ? View.VISIBLE : View.INVISIBLE);
                        indicatorVisible = !indicatorVisible;
                    }
                }
            }
    );

    /**
     * Moves the seek bar and the time label once, then schedules itself again one second later
     * while the service is playing. When playback stops, the chain ends after the next run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();

                // -1 means the service has no position, so the time label reads 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Posted on the seek bar, so the chain needs seekBar to exist; refreshPlayerUi
                    // starts it again.
                    seekBar.postDelayed(progressUpdater, 1000);
                }

                return;
            }
        }
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means the swatch has no color. The control bar background changes only for a real color,
     * and applyThemeColors treats a -1 foreground as a request to use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int background, final int foreground)
    {
        if (background != -1)
        {
            toolbarColor = background;

            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlLayout != null)
            {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foreground);
    }

    /**
     * True for any non-null URI other than the last live stream whose lookup failed. Example:
     * after stream X failed, X gives false and Y gives true; a null URI always gives false.
     */
    private boolean hasNewHtml(final String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Looks for the file under the cache service's directory. Without a bound service or with a
     * null or empty name the answer is false.
     */
    private boolean cachedFileExists(final String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getDirectory(), fileName).exists();
    }

    /**
     * Builds share text from the title plus whichever of album, artist and year are set. Example:
     * title Song, album Live, year 1999 gives Song (Live, 1999). Without a title, the URI alone is
     * used. The result always goes through the listening_to string, even when the description is
     * empty.
     */
    private String describeItem(final AudioItem item)
    {
        String itemDescription = "";

        if (item != null)
        {
            String itemTitle = item.title;
            String trackTitle;

            if (itemTitle != null && itemTitle.length() > 0)
            {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle = itemTitle + " (";

                    if (hasAlbum)
                    {
                        trackTitle += itemAlbum;

                        if (hasArtist)
                        {
                            trackTitle += ", " + itemArtist;
                        }

                        if (hasYear)
                        {
                            trackTitle += ", " + itemYear;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackTitle += itemArtist;

                        if (hasYear)
                        {
                            trackTitle += ", " + itemYear;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle += itemYear;
                    }

                    trackTitle += ")";
                }
                else
                {
                    trackTitle = itemTitle;
                }

                // Remote items get their URI appended after a space.
                if (item.isRemote())
                {
                    itemDescription = trackTitle.length() > 0 ? trackTitle + " " : trackTitle;
                    itemDescription += item.uri;
                }
                else
                {
                    itemDescription = trackTitle;
                }
            }
            else
            {
                String itemName = item.uri;

                if (itemName != null && itemName.length() > 0)
                {
                    itemDescription = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * primaryColor comes from the swatch or, for -1, from the toolbar theme. secondaryColor is
     * derived from it through the toolbar theme when one exists. SRC_IN tints only the icon
     * shapes. Shuffle and repeat start in the secondary color, their off state.
     */
    private void applyThemeColors(final int foreground)
    {
        if (foreground == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = foreground;
        }

        // Starts equal to primaryColor so it still has a value when no toolbar theme attribute
        // resolves.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarTheme);

            secondaryColor = ThemeUtils.getSecondaryColor(toolbarThemeContext, primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null)
        {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null)
        {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }

        TextView trackTime = (TextView) findViewById(R.id.time_current);

        if (trackTime != null)
        {
            trackTime.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);

        if (prevImage != null)
        {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);

        if (nextImage != null)
        {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null)
        {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null)
        {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null)
        {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list and restores saved state. It
     * then starts the playlist manager, builds the playlist from resources, or joins a load that
     * is already running.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio589151_activity_title);

        // The control bar is a ViewStub, and the buttons below can only be found after inflate().
        // NO_ID keeps the ids the inflated layout already has.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();

            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them on every state change.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that item changes don't alter its own size, so it need not relayout
        // its parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppInfo.getThemeId(this);
        }

        // The local flag combines an open track-info dialog and a pending lookup; the field only
        // gets the open-dialog part.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key spelling has to match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = showingTrackInfo || pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt(PENDING_REQUEST_CODE, -1);
            pendingSoundType = savedInstanceState.getInt(PENDING_RINGTONE_TYPE, -1);
        }

        Intent intent = getIntent();

        // Read only on a fresh start, so a recreated activity does not queue the same track again.
        if (intent != null && savedInstanceState == null)
        {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Three cases. No manager work and an expandable playlist: load through the manager. No
        // manager work and not expandable: build the list from the track arrays now. Manager
        // already busy: its result arrives through PlaylistManagerReceiver.
        if (!Audio589151_PlaylistManager.isLoading(this))
        {
            // Not loading, so load or expand...

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589151_track_types, R.array.Audio589151_track_files);

            // When expandable, the refresh item is kept and the saved playlist is requested. The
            // maximum age passed is 0 instead of one day if a track-info dialog was open or its
            // lookup pending before recreation.
            if (playlistExpandable)
            {
                // There is a playlist available that needs expanding...

                needRefreshAction = true;

                // check for saved playlist, expire after one day (86400000 ms)...

                loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0 : 86400000);
            }
            else
            {
                // There is no playlist available that needs expanding...

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio589151/playlist_3";

                // Reads the four parallel track arrays; expandPlaylist passes the same arrays to
                // the manager by resource id.
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio589151_track_files, R.array.Audio589151_track_titles, R.array.Audio589151_track_descriptions, R.array.Audio589151_track_types);

                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                // Modes come from preferences, so a rebuilt list keeps the user's shuffle and
                // repeat choice.
                playlist = tracks.build();

                refreshList();
            }
        }
        else
        {
            // Already loading or expanding, so don't load or expand...

            if (savedInstanceState == null)
            {
                // On a fresh start during a running load the flags are recomputed; after
                // recreation they already came from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio589151_track_types, R.array.Audio589151_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio589151_PlaylistManager.isExpanding(this))
            {
                // The menu does not exist yet, so this only sets progressWhenReady and
                // onCreateOptionsMenu starts the animation.
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // Applies the theme colors now; onToolbarSwatchReady applies them again when it gets a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager service to load Audio589151_playlist.json with the given maximum age in
     * milliseconds. PlaylistManagerReceiver handles the LOADED reply, and answers NOT_LOADED by
     * expanding.
     */
    private void loadPlaylist(final long maxAgeInMilliseconds)
    {
        Intent intent = new Intent("com.SylaTia.Audio589151.PlaylistManager.action.LOAD", null, this, Audio589151_PlaylistManager.class);

        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589151_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services and registers the receivers. Each guard stops a repeated onStart from
     * binding or registering twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent bindIntent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; playerConnection gets the
            // binder later on the main thread.
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.SylaTia.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.SylaTia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.SylaTia.Audio589151.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.SylaTia.Audio589151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.SylaTia.Audio589151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.SylaTia.Audio589151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.SylaTia.Audio589151.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");

            cacheFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Draws the bar from whatever service reference is held; onServiceConnected redraws it
        // after the bind completes.
        refreshPlayerUi();
    }

    /**
     * Catches manager work that finished while the screen was stopped and its receiver
     * unregistered. A finished expansion leads to expandPlaylist, a finished save to a load.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistResult = Audio589151_PlaylistManager.getStatus(this);

            if (playlistResult == PlaylistStatus.EXPANDED)
            {
                // task expanded a playlist while we were inactive...

                expandPlaylist();
            }
            else if (playlistResult == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the scroll position whenever the screen loses focus. retainingInstance is cleared here
     * and set again by onRetainCustomNonConfigurationInstance during a configuration change.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving it.
        if (playlistExpandable)
        {
            if (!Audio589151_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        // Cancels the sync before the cache service it reads from is unbound below.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also unbinds when only a bind was requested, since bindService already registered the
        // connection. Both flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next refresh finds these views again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();

        // A paused track starts blinking again in onServiceConnected after the next bind.
        stopBlinking();
    }

    /**
     * Cancels a running metadata lookup and drops its pending item before the activity goes away.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Writes every key onCreate reads back. The track-info scroll position is captured only while
     * that dialog shows.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollContent = trackInfoView.findViewById(R.id.scrollview);

            if (scrollContent != null)
            {
                trackInfoScrollY = scrollContent.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
        savedInstanceState.putInt(PENDING_REQUEST_CODE, pendingRequestCode);
        savedInstanceState.putInt(PENDING_RINGTONE_TYPE, pendingSoundType);
    }

    /**
     * Called during a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio589151_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Keeps the refresh item only when needRefreshAction is set and stores it so start and stop of
     * the refresh animation can reach it. An animation requested before the menu existed starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Keep the refresh menu item and animate it if a refresh is under way

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

            if (shuffleSubMenu != null)
            {
                MenuItem check = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (check != null)
                {
                    check.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();

            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:

                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:

                        id = R.id.repeat_mode_all;
                        break;

                    default:

                        break;
                }

                MenuItem check = repeatSubMenu.findItem(id);

                if (check != null)
                {
                    check.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * handled false lets the base class see the item too. Shuffle entries always pass through;
     * repeat entries do so only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.refresh:

                // The scroll position is saved before the expansion replaces the list.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:

                Toast.makeText(Audio589151.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:

                // Subject order: the service's now-playing text, unless it is the no_track
                // placeholder, plus the URI of a remote current item; else the description of this
                // playlist's current item; else a listening_to line with the app name.
                String subject = "";

                // The service is asked only once it reports a prepared track.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        subject = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();

                    if (currentTrack != null && currentTrack.isRemote())
                    {
                        if (subject.length() > 0)
                        {
                            subject += " ";
                        }

                        subject += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentTrack = playlist.getCurrentItem();

                    subject = describeItem(currentTrack);
                }

                if (subject.length() == 0)
                {
                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat entries need a playlist; without one they go to the base class.
            case R.id.repeat_mode_off:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }

                break;

            // Stop is sent as a startService intent with the service's own stop action.
            case R.id.stop:

                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;

            default:

                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs once per id until removeDialog; later showDialog calls reuse the dialog and only run
     * onPrepareDialog again.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG:

                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // Clearing the flag on OK or cancel stops onPrepareDialog and
                        // onSaveInstanceState from treating the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                break;

            case GET_TRACK_INFO_DIALOG:

                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Removing the dialog makes the next lookup build a fresh progress dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(GET_TRACK_INFO_DIALOG);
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
     * Runs on every showDialog. The info dialog is filled from the trackInfo fields, and showing
     * the progress dialog starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:

                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (titleView != null)
                        {
                            // A null or empty title shows the track_has_no_title string.
                            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        // Each optional field has a heading, a divider line and a text view that
                        // are shown or hidden together; a null or empty value hides all three. The
                        // same pattern repeats for album, year, stream status and description.
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (artistHeadingView != null)
                            {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }

                            if (artistLineView != null)
                            {
                                artistLineView.setVisibility(View.VISIBLE);
                            }

                            if (artistView != null)
                            {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeadingView != null)
                            {
                                artistHeadingView.setVisibility(View.GONE);
                            }

                            if (artistLineView != null)
                            {
                                artistLineView.setVisibility(View.GONE);
                            }

                            if (artistView != null)
                            {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (albumHeadingView != null)
                            {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }

                            if (albumLineView != null)
                            {
                                albumLineView.setVisibility(View.VISIBLE);
                            }

                            if (albumView != null)
                            {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeadingView != null)
                            {
                                albumHeadingView.setVisibility(View.GONE);
                            }

                            if (albumLineView != null)
                            {
                                albumLineView.setVisibility(View.GONE);
                            }

                            if (albumView != null)
                            {
                                albumView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (yearHeadingView != null)
                            {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }

                            if (yearLineView != null)
                            {
                                yearLineView.setVisibility(View.VISIBLE);
                            }

                            if (yearView != null)
                            {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeadingView != null)
                            {
                                yearHeadingView.setVisibility(View.GONE);
                            }

                            if (yearLineView != null)
                            {
                                yearLineView.setVisibility(View.GONE);
                            }

                            if (yearView != null)
                            {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastHeadingView != null)
                            {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastLineView != null)
                            {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastView != null)
                            {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeadingView != null)
                            {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }

                            if (shoutcastLineView != null)
                            {
                                shoutcastLineView.setVisibility(View.GONE);
                            }

                            if (shoutcastView != null)
                            {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (descriptionHeadingView != null)
                            {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLineView != null)
                            {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }

                            if (descriptionView != null)
                            {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);

                                // The scroll position is restored in a posted runnable because the
                                // text is not laid out yet; it is only restored when a description
                                // is shown.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeadingView != null)
                            {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }

                            if (descriptionLineView != null)
                            {
                                descriptionLineView.setVisibility(View.GONE);
                            }

                            if (descriptionView != null)
                            {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;

            case GET_TRACK_INFO_DIALOG:

                if (pendingTrackInfoItem != null)
                {
                    final AudioItem item = pendingTrackInfoItem;

                    // Live streams are queried by URI unless that URI failed last time, in which
                    // case the dialog opens at once without stream data.
                    if (item.type.isLiveStream())
                    {
                        if (hasNewHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;

                            // This listener does not store tags, so live streams show no artist,
                            // album or year.
                            trackInfoTask = new MetadataTask(new StreamInfoTask.Listener()
                            {
                                @Override
                                public void onStreamInfo(final StreamInfoTask task, final AudioItem tags, final DownloadResult result)
                                {
                                    // A null or empty result counts as a failed lookup.
                                    if (result != null && result != DownloadResult.empty())
                                    {
                                        showTrackInfo(item, result);
                                    }
                                    else
                                    {
                                        // Remembers the failed stream so the next request for it
                                        // skips the lookup.
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                }
                            });

                            trackInfoTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;

                        // Stores the tags before calling showTrackInfo, which reads and clears
                        // trackInfoTags.
                        StreamInfoTask.Listener onTrackInfoReady = new StreamInfoTask.Listener()
                        {
                            @Override
                            public void onStreamInfo(final StreamInfoTask task, final AudioItem tags, final DownloadResult result)
                            {
                                trackInfoTags = tags;
                                if (result != null && result != DownloadResult.empty())
                                {
                                    showTrackInfo(item, result);
                                }
                                else
                                {
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            }
                        };

                        // Assets are read through a file descriptor opened here on the main
                        // thread; all other items are looked up by URI.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(onTrackInfoReady);
                            trackInfoTask = assetTask;

                            try
                            {
                                String relativePath = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;

                                // Example: folder audio and URI song.mp3 open audio/song.mp3; a
                                // null or empty folder opens song.mp3 as is.
                                String assetPath = audioFolder == null || "".equals(audioFolder) ? relativePath : audioFolder + "/" + relativePath;
                                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);

                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                // Posted so the progress dialog is removed after the current
                                // showDialog call has finished. The info dialog still opens, with
                                // no stream data.
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Audio589151.this.removeDialog(GET_TRACK_INFO_DIALOG);
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Remote and other non-asset items are looked up by their URI.
                            trackInfoTask = new StreamInfoTask(onTrackInfoReady);
                            trackInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // No item?

                    if (handler != null)
                    {
                        // With no item there is nothing to look up, so the progress dialog is
                        // removed after this call returns.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }

                break;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Gives audio_event from the lower-cased Audio type name.
     */
    private static String getAnalyticsEventName()
    {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds the long-press menu for a row. Each entry uses its action as the group and the row
     * position as the item id, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs phone service; notification and alarm entries do not.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(GROUP_NOTIFICATION_RINGTONE, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(GROUP_ALARM_RINGTONE, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // A remote file can be downloaded (and played), its running download cancelled and
            // its downloaded copy deleted.
            if (item != null && item.isCacheable() && !item.type.isLiveStream())
            {
                // Without a bound cache service the state counts as NONE, so the download entries
                // show. A queued or running download offers cancel, a finished one offers delete.
                CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;

                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(GROUP_UNCACHE, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (audioCacheService != null && audioCacheService.isDownloaded(item.uri))
                {
                    menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                }
                else
                {
                    menu.add(GROUP_CACHE_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(GROUP_CACHE, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service. Previous and next go to the
     * service only while it plays this playlist; otherwise they move the selection in the local
     * playlist and redraw the rows.
     */
    @Override
    public void onClick(final View v)
    {
        if (v != null)
        {
            int clickedId = v.getId();

            if (clickedId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play first hands the service this playlist and starts at its current index,
                    // or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (clickedId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (clickedId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (clickedId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio589151.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (clickedId == R.id.next)
            {
                if (this.isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio589151.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (clickedId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (clickedId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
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

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The item id carries the row position and -1 means none, so such items go to the base class.
     * Known groups report handled even when they end up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean result = false;

        int id = item.getItemId();

        if (id != -1)
        {
            result = true;

            switch (item.getGroupId())
            {
                // Sound entries need write-settings access first, then storage permission. The row
                // position travels as the second argument of both helpers.
                case GROUP_RINGTONE:

                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleSoundPermission(RINGTONE_AUDIO, id);
                        }
                        else
                        {
                            handleSettingsPermission(RINGTONE_AUDIO, id);
                        }
                    }

                    break;

                case GROUP_NOTIFICATION_RINGTONE:

                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleSoundPermission(NOTIFICATION_AUDIO, id);
                        }
                        else
                        {
                            handleSettingsPermission(NOTIFICATION_AUDIO, id);
                        }
                    }

                    break;

                case GROUP_ALARM_RINGTONE:

                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleSoundPermission(ALARM_AUDIO, id);
                        }
                        else
                        {
                            handleSettingsPermission(ALARM_AUDIO, id);
                        }
                    }

                    break;

                case GROUP_TRACK_INFO:

                    // Showing the progress dialog runs onPrepareDialog, which starts the lookup
                    // for this item.
                    if (playlist != null)
                    {
                        final AudioItem item2Show = playlist.getItem(id);

                        if (item2Show != null)
                        {
                            pendingTrackInfoItem = item2Show;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }

                    break;

                case GROUP_SHARE:

                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem share = playlist.getItem(id);

                            if (share != null)
                            {
                                String subject = describeItem(share);

                                if (subject.length() == 0)
                                {
                                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                            }
                            else
                            {
                                Toast.makeText(Audio589151.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio589151.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    break;

                case GROUP_CACHE_AND_PLAY:

                    if (playlist != null)
                    {
                        final AudioItem item2Cache = playlist.getItem(id);

                        // Live streams and non-cacheable items are skipped, matching the entries
                        // offered in onCreateItemContextMenu.
                        if (item2Cache != null && item2Cache.isCacheable() && !item2Cache.type.isLiveStream())
                        {
                            // Fresh request codes keep each PendingIntent distinct. getService
                            // with an equal intent and the same request code returns the existing
                            // PendingIntent with its old extras, so a later download could start
                            // the wrong track.
                            int playRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item2Cache.title;

                            // Intent that starts playback once the download is done
                            Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                            {
                                // Besides the track index, the play intent names the playlist, the
                                // manager's action prefix, the title and a pending load of the
                                // saved playlist file.
                                playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio589151_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.SylaTia.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio589151_PlaylistManager.createLoadIntent(this, "Audio589151_playlist.json");
                            playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);

                            if (autoPlayIntent != null)
                            {
                                // With the cache service bound the download is queued directly;
                                // otherwise AudioCacheService is started with a DOWNLOAD intent
                                // carrying the same URI and auto-play intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(item2Cache.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.SylaTia.extra.FROM_URI", item2Cache.uri);
                                    cacheIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                case GROUP_CACHE:

                    if (playlist != null)
                    {
                        final AudioItem item2Cache = playlist.getItem(id);

                        // Same checks as download-and-play, with auto-play off.
                        if (item2Cache != null && item2Cache.isCacheable() && !item2Cache.type.isLiveStream())
                        {
                            if (audioCacheService == null)
                            {
                                Intent cacheIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.SylaTia.extra.FROM_URI", item2Cache.uri);
                                cacheIntent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else
                            {
                                audioCacheService.download(item2Cache.uri);
                            }
                        }
                    }

                    break;

                case GROUP_UNCACHE:

                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item2Cancel = playlist.getItem(id);

                        if (item2Cancel != null)
                        {
                            audioCacheService.cancelDownload(item2Cancel.uri);
                        }
                    }

                    break;

                case GROUP_PLAY:
                // Both play groups start the row's track.
                case GROUP_PLAY_SELECTED:

                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_PAUSE:

                    // Acts only when the row is the service's current track of this playlist;
                    // other rows are ignored. Stop below follows the same rule.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;

                case GROUP_STOP:

                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }

                    break;

                // For the playing track both the player and the stored cache position go to 0. For
                // any other row only the cache position is reset, which needs a bound cache
                // service. Rows are redrawn only if something was reset.
                case GROUP_RESET:

                    if (audioService != null && playlist != null)
                    {
                        boolean positionReset = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            // Reset this track's position
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setPosition(playlist.getUri(id), 0);
                            }

                            positionReset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getUri(id), 0);
                            positionReset = true;
                        }

                        if (positionReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Deletes the cached copy through the bound service, or by starting
                // AudioCacheService with a DELETE intent.
                case GROUP_DELETE:

                    if (playlist != null)
                    {
                        AudioItem item2Delete = playlist.getItem(id);

                        if (item2Delete != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent deleteIntent = new Intent("com.SylaTia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.SylaTia.extra.FROM_URI", item2Delete.uri);
                                startService(deleteIntent);
                            }
                            else
                            {
                                audioCacheService.delete(item2Delete.uri);
                            }
                        }
                    }

                    break;

                default:

                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(final int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * requestCode is the RINGTONE_AUDIO, NOTIFICATION_AUDIO or ALARM_AUDIO value passed to
     * requestPermissions. On a grant the stored row position is set as that sound; the pending
     * state is cleared for every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_AUDIO:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case NOTIFICATION_AUDIO:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case ALARM_AUDIO:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * On return from the write-settings screen access is checked again. If granted, the stored
     * request resumes at the storage-permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                // Both values must still be set; declining or cancelling a dialog has cleared
                // them.
                if (pendingRequestCode != -1 && pendingSoundType != -1)
                {
                    handleSoundPermission(pendingRequestCode, pendingSoundType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request first so the rationale dialog and permission callbacks can finish it.
     * With storage permission already granted the sound is set at once; otherwise a rationale
     * dialog or the system prompt asks, and onRequestPermissionsResult completes.
     */
    private void handleSoundPermission(final int requestCode, final int soundType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Reads pendingRequestCode at click time, which still holds the
                                // requestCode stored above.
                                ActivityCompat.requestPermissions(Audio589151.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                            default:

                                pendingRequestCode = -1;
                                pendingSoundType = -1;

                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case RINGTONE_AUDIO:

                    setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_AUDIO:

                    setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_AUDIO:

                    setAsSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;

                default:

                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings page for this package; the result
     * comes back in onActivityResult under CODE_WRITE_SETTINGS_PERMISSION. Declining or cancelling
     * drops the pending request.
     */
    private void handleSettingsPermission(final int requestCode, final int soundType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri.parse("package:com.SylaTia"));
                        startActivityForResult(writeSettings, CODE_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                    default:

                        pendingRequestCode = -1;
                        pendingSoundType = -1;

                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Throws IllegalArgumentException for any value besides the three RingtoneManager types; the
     * callers here pass only those three.
     */
    private String getSoundTypeName(final int soundType)
    {
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:

                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:

                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:

                return getString(R.string.alarm_sound);

            default:

                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * position indexes the playlist. Checks run in order: external storage mounted, playlist
     * present, valid item, not a live stream, phone service for a ringtone. Each failure toasts
     * and stops; only after all pass is SetRingtoneService started.
     */
    private void setAsSound(final int position, final int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Can't set a live stream as a sound...

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Ringtones need phone service; notification and alarm sounds do not.
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, its playlist folder and the RingtoneManager type go to
                    // SetRingtoneService, whose result broadcasts SetRingtoneReceiver listens for.
                    Intent cacheIntent = new Intent(this, SetRingtoneService.class);
                    cacheIntent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
                    cacheIntent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    cacheIntent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(cacheIntent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expands the refresh item's action view and clears progressWhenReady.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            // Menu not ready yet, so start once it is created
            progressWhenReady = true;
        }
    }

    /**
     * Always clears progressWhenReady, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Hands the playlist to the manager through its static current-playlist slot; the slot is set
     * before startService so the SAVE action finds it.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.SylaTia.Audio589151.PlaylistManager.action.SAVE", null, this, Audio589151_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589151_playlist.json");
        Audio589151_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an expander with only name, source, modes and owner, stores it as the manager's
     * current playlist, and passes the track arrays by resource id with SAVE_AFTER_EXPANDING set.
     * Both the PLAYLIST_EXPANDED reply and an ERROR with ERROR_EXPANDING stop the animation
     * started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.SylaTia.Audio589151.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589151_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio589151/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio589151_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589151_track_files);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589151_track_titles);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589151_track_descriptions);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589151_track_types);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589151_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use, restores the scroll position,
     * and starts a pending auto-play once the service is connected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            // recyclerView not created yet, so there's no data to show
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // This activity is passed in as the adapter's context and as its click and
            // context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589151));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Plays only when the service is stopped, or paused on another playlist; && binds
                // tighter than ||, so a service paused on this same playlist is left alone. The
                // pending track is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Hands the service a new instance of a playlist. If the service holds a different playlist,
     * nothing changes; if it holds none, it simply adopts the new one.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null)
            {
                Playlist.sync();

                if (!currentPlaylist.matches(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Keep the track the service is on selected in the new playlist
                    int trackIndex = currentPlaylist.getCurrentIndex();

                    // The service playlist's current index is kept while it still points at the
                    // service's current item. Otherwise that item is searched for in the new list,
                    // first as an item and then by URI; example: found at 6 makes 6 current, and
                    // -1 leaves the new list's index alone.
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(serviceItem);

                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's playback state is copied into the new playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Stores the text in statusText, which survives recreation, and shows it if the title view can
     * be found.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Selects the track, then sends the service this playlist and a play request for that index;
     * it needs both an adapter item at the position and a service reference. If the service is not
     * bound, it binds with the play intent and leaves the redraw to onServiceConnected.
     */
    private void playTrack(final int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item2Play = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item2Play != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Forces a fresh lookup so the new title reaches the current view.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    /**
     * Named file for the shuffle and repeat modes; the list position uses getPreferences, which is
     * private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.SylaTia.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // Defaults to the top row when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current track.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            listIndex = listIndex != -1 ? listIndex : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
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

    /**
     * A missing key reads as SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException. readSavedRepeatMode works the same way with OFF.
     */
    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        Playlist.ShuffleMode savedMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            savedMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return savedMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode()
    {
        Playlist.RepeatMode savedMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            savedMode = Playlist.RepeatMode.valueOf(modeString);
        }

        return savedMode;
    }

    /**
     * The saved preference wins; the playlist's mode, the service's mode and finally SEQUENTIAL
     * are used only when nothing could be read. getRepeatMode follows the same order with OFF.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode currentMode = readSavedShuffleMode();

        if (currentMode == null)
        {
            if (playlist != null)
            {
                currentMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                currentMode = audioService.getShuffleMode();
            }
            else
            {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currentMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode currentMode = readSavedRepeatMode();

        if (currentMode == null)
        {
            if (playlist != null)
            {
                currentMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                currentMode = audioService.getRepeatMode();
            }
            else
            {
                currentMode = Playlist.RepeatMode.OFF;
            }
        }

        return currentMode;
    }

    /**
     * Applies the mode to both playlists, persists it and toasts. The service's list is shuffled
     * only if its order differs from the freshly shuffled local one, so when both fields hold the
     * same object it is not shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service, then the local playlist, redraws the indicator, persists the
     * mode and toasts.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * True when the service's playlist is the same playlist as this screen's; it gates most of the
     * player bar.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Write-settings access only needs granting from API level M on; earlier levels count as
     * granted.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE marks a device
     * without voice telephony.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
     * ALL_TRACKS the repeat icon in primaryColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null)
        {
            int color;

            switch (mode)
            {
                case OFF:

                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:

                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:

                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:

                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses secondaryColor; SHUFFLE keeps the current icon and tints
     * it primaryColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:

                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:

                    color = primaryColor;
                    break;

                default:

                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Leaves the time view visible, since the blink may stop while it is hidden; it does nothing
     * until the time view exists.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the bar from the service. While it plays this playlist the seek bar is enabled and,
     * once prepared, set to the track's duration and position, with the title taken from the
     * service if none is shown. Otherwise everything returns to the no-track state and the rows
     * are redrawn.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is showing or it is the no_track
                    // placeholder, so other text already set is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        // post runnable to seekbar to keep updating it as long as playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener checks again at drag time, so moving the bar after another playlist
                // took over only updates the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Disabled and zeroed while the service plays another playlist or none.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTime(final String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(final String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Shows pause only when asked and the service plays this playlist; play and pause are never
     * both visible.
     */
    private void updatePlayPauseButtons(final boolean showPause)
    {
        boolean showingPause = showPause && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showingPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showingPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the previous one; null or empty
     * messages are ignored.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the UI-thread handler.
     * Artist, album and year come from the file's tags, or are reset to empty, so values from an
     * earlier item never show.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // The tags are taken now and cleared, so a later lookup cannot reuse them.
        final AudioItem tags = trackInfoTags;
        trackInfoTags = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog goes before the info dialog opens.
                    Audio589151.this.removeDialog(GET_TRACK_INFO_DIALOG);

                    if (result != null && result != DownloadResult.empty())
                    {
                        // Two line separators put the stream's current song below the item title,
                        // e.g. Radio, a blank line, then the song.
                        String separator = System.getProperty("line.separator");

                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;

                        // Builds the stream block: online when status is non-zero, then listener
                        // counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator + getString(R.string.metadata_max_listeners, result.maxListeners) + separator + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = tags != null && tags.artist != null ? tags.artist : "";
                    trackInfoAlbum = tags != null && tags.album != null ? tags.album : "";
                    trackInfoYear = tags != null && tags.year != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reconciles every playlist entry's cache record with the files on disk and with what the
     * service plays, on a worker thread, and redraws the list afterwards if anything changed.
     * activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio589151 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean refreshNeeded = false;

            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();

                if (activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();

                    // isCancelled is checked on every step, so startCacheSync and onStop can end a
                    // long pass early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null)
                        {
                            String itemUri = item.uri;
                            boolean isSameAudioItem = item.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.contains(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                // A cached entry stays cached only while storage is readable and
                                // its file is present; otherwise it is uncached.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        // cached file is not usable, uncache it...

                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        refreshNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A record marked DOWNLOADED but not flagged downloaded is
                                    // confirmed against the file, or reset to NONE when the file
                                    // is gone.
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    }
                                    else
                                    {
                                        // file is gone. Remove association between it and this item

                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    refreshNeeded = true;
                                }

                                // Read from cacheItem, fetched before any change made above in
                                // this pass.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads start only on writable storage, and only for downloadable
                                // items that are not live streams.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isSameAudioItem))
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED; any
                            // other player state skips it without flagging a redraw.
                            if (isPlayingThisPlaylist && isSameAudioItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                }

                                refreshNeeded = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the download records are reconciled; unchanged
                    // entries continue without flagging a redraw.
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null)
                        {
                            String itemUri = item.uri;

                            if (activity.audioCacheService.contains(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                if (cacheItem.downloaded)
                                {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                refreshNeeded = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                // playlist, but no cache service...
                AudioCacheService optionalAudioCacheService = activity.audioCacheService;
            }

            return refreshNeeded;
        }

        /**
         * Runs on the main thread with the Boolean returned by doInBackground.
         */
        @Override
        protected final void onPostExecute(final Object result)
        {
            Boolean refreshNeeded = (Boolean) result;

            // Skips the redraw when cancelled, when nothing changed, or when the list view is
            // gone.
            if (!isCancelled() && refreshNeeded && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            // Rows show their track's download state, so every cache broadcast redraws the list.
            // A loaded cache is checked against the files on disk. An error shows its message,
            // which the service puts in ERROR_MESSAGE or, for a download, in FILE.
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(action))
            {
                startCacheSync();
            }
            else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                showToast(errorMessage != null ? errorMessage : intent.getStringExtra("com.SylaTia.extra.FILE"));
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancels a running cache sync and starts a new one over the current playlist.
     */
    private void startCacheSync()
    {
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }

        cacheTask = new CacheSyncTask();
        // Set before execute because doInBackground reads the playlist and both services through
        // it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Reacts to player broadcasts only while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise,
                // including for a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    case Playing:

                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A paused track makes the current time blink.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;

                    case Stopped:

                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) Audio589151.this.findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped player blanks the title unless the no_track text is already
                        // there.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets the position.
                    case Preparing:

                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    default:

                        break;
                }

                // Rows are redrawn after every state change so each can show its play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int defaultPosition = 0;
                    // A missing extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", defaultPosition);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; while the player is stopped, a real title already on
                // screen is blanked instead of replaced.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.SylaTia.broadcast.ERROR".equals(action))
            {
                // Errors without a message leave the title unchanged.
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the manager's replies: a loaded or expanded playlist replaces the local one, a
     * NOT_LOADED reply starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.SylaTia.Audio589151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field changes, so it compares the service's list
                // with the old local one; a service with no playlist counts as the same.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio589151_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Modes from preferences override those stored with the playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, with these modes, is saved back through the manager.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.SylaTia.Audio589151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A NOT_LOADED reply falls back to expanding the playlist from the track
                // resources.
                expandPlaylist();
            }
            else if ("com.SylaTia.Audio589151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio589151_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Stops the animation even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.SylaTia.Audio589151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing, playlist is saved
            }
            else if ("com.SylaTia.Audio589151.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING is acted
                    // on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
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
