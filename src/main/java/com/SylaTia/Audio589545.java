/*
 * Drives one screen that lists a playlist of tracks and controls their playback through
 * AudioService, with download state from AudioCacheService and playlist files handled by
 * Audio589545_PlaylistManager. onStart binds both services and registers four local broadcast
 * receivers, which onStop undoes. The service connections then reconcile the activity's playlist
 * with the one the player holds. Playlists are built here from resource arrays or arrive by
 * broadcast from the manager through its shared playlist slot. A row's context menu sets a track
 * as a system sound through a chain of permission steps, shares, downloads, or shows track details
 * gathered by background tasks.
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
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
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

/**
 * The three listener interfaces let the control buttons and the PlaylistAdapter rows call back
 * into this activity.
 */
public class Audio589545 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Each context menu item carries one of these as its group id, which onContextItemSelected
     * switches on, while its item id carries the row index. The ringtone, notification and alarm
     * ids (1 to 3) also serve as request codes for the storage permission, so
     * onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_ID_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. They do not
     * share a namespace with the menu group ids, so DIALOG_TRACK_INFO being equal to the
     * notification group id has no effect.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Named preference file that holds only the shuffle and repeat modes, through
     * getModePreferences. List position and player state go to the activity's own
     * getPreferences(0) file instead.
     */
    private static final String PRIVATE_PREF_NAME = "com.SylaTia.AudioActivity";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle key for the pendingItem parcel saved while a track-info lookup is in progress.
     * Finding it on restore makes onCreate treat the screen as restoring track info.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static boolean initialFlag = true;
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7_PAGE = "LastBad7Html";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * The second of these two keys stores pendingTrackIndex, not a sound type. onSaveInstanceState
     * and onCreate both use this same pairing, so any change has to be made on both sides.
     */
    private static final String KEY_PENDING_REQUEST_CODE = "PendingRequestCode";
    private static final String KEY_PENDING_RINGTONE_TYPE = "PendingRingtoneType";
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the codes 1 to 3 that go to requestPermissions.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Static, so one checker serves every instance. isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only when audioConnection connects. onDestroy clears it, but onServiceDisconnected
     * leaves it in place.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. onStart binds only when both this and
     * serviceBound are false, and onStop unbinds when either is set.
     */
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again. This class assigns them only here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the track-info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it. It is saved across recreation, and while it is set onCreate passes a max
     * age of 0 to loadPlaylistIfStale.
     */
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog for the track-info dialog and read by onPrepareDialog and
     * onSaveInstanceState. It is null until that dialog has been created once.
     */
    private View trackInfoView;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * Phase of the blink. Each blinker tick sets the time view visible when this is true and
     * invisible when it is false, then flips it. Starting from false, the first tick hides the
     * time, the second shows it, and so on.
     */
    private boolean blinkVisible = false;
    /**
     * BlinkController runs this action, and startBlinking and stopBlinking control it.
     * stopBlinking forces the time back to visible, whatever phase the blink stopped in.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // setCurrentTimeText finds the time view lazily, so ticks that come before it has been
            // found do nothing.
            if (Audio589545.this.currentTimeView != null) {
                TextView timeView = Audio589545.this.currentTimeView;
                int visibility;
                if (Audio589545.this.blinkVisible)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;
                timeView.setVisibility(visibility);
                Audio589545.this.blinkVisible = !Audio589545.this.blinkVisible;
            }
        }
    });
    /**
     * Set true when a non-configuration instance is retained, and set false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * At most one sync runs at a time. startCacheSync cancels the previous task before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set from the first argument of onToolbarSwatchReady and used as the background of the music
     * controls.
     */
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The refresh menu item, kept only when needRefreshAction is true. It is null before the
     * options menu exists and when the item has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress that arrived before refreshItem existed.
     * onCreateOptionsMenu acts on it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist can be expanded
     * from its resource arrays.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays. When true, the
     * playlist goes through the manager service for loading, expanding and saving. When false,
     * onCreate builds it in place.
     */
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text given to setTrackTitle, kept even if the title view is missing so it can be
     * saved and restored. It is compared with the no_track string to decide whether service text
     * may replace it.
     */
    private String statusText;
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getThemeId, and it selects the app
     * name used in share text.
     */
    int themeIndex = -1;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, or -1 when there is
     * none. Whichever of onServiceConnected and refreshPlaylistView first has both a playlist and
     * the service plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the first of onServiceConnected and refreshPlaylistView that has both a playlist
     * and the service starts track 0. onCreate sets it false.
     */
    private boolean pendingRefresh;
    /**
     * Created while the activity is constructed on the main thread, so posted work runs there. The
     * background lookup callbacks use it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation time, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Moves the seek bar and the current-time label to the service's position. While the service
     * is playing, it posts itself again one second later. Once playback stops, or onStop clears
     * seekBar, the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((Audio589545.this.audioService != null) && (Audio589545.this.seekBar != null))
            {
                int position = Audio589545.this.audioService.getCurrentPosition();
                // -1 stands for no known position and is shown as 0:00.
                if (position != -1) {
                    Audio589545.this.seekBar.setProgress(position);
                    Audio589545.this.setCurrentTimeText(formatTime(position));
                }
                else {
                    Audio589545.this.seekBar.setProgress(position);
                    Audio589545.this.setCurrentTimeText("0:00");
                }

                if (Audio589545.this.audioService.isPlaying()) {
                    Audio589545.this.seekBar.postDelayed(Audio589545.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * showToast reuses this one toast, so a new message replaces the text of the previous one
     * instead of queueing a second toast.
     */
    private Toast toast = null;
    private AdController adController;
    /**
     * Together with pendingTrackIndex, holds the chosen sound action and row across permission
     * dialogs, the settings screen and recreation. -1 means nothing is pending, and every path
     * that ends the chain resets both.
     */
    private int pendingRequestCode = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private int pendingTrackIndex = -1;
    /**
     * The activity's playlist. It is replaced by the service's object when both are the same
     * playlist, and by the manager's shared playlist on load or expand.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Obtained in onCreate. Every receiver here is registered with this local manager, so it only
     * hears broadcasts sent within the app through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Scroll offset of the track-info text. onSaveInstanceState captures it and onPrepareDialog
     * applies it; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. onPrepareDialog hides the artist, album, year,
     * stream-statistics and description sections when their text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), read by onPrepareDialog to start the lookup, and
     * saved in the bundle. It is cleared once a result is shown or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * URI of the last live stream whose metadata lookup came back with nothing. Through isNewUrl,
     * a later request for the same URI skips the lookup and shows the item's own details.
     */
    volatile String lastBadHtml;
    /**
     * The lookup in progress, if any. The progress dialog's cancel handler and onDestroy cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Reconciles the activity with the player once the audio service binds. It refreshes the
     * controls, resumes the blink if the service is paused on this playlist, settles which
     * playlist object both sides share, and then performs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder that wraps the AudioService.
            Audio589545.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Audio589545.this.serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, using the service's
            // state as it stands at connection time.
            Audio589545.this.refreshPlaybackUi();

            if ((Audio589545.this.audioService != null) && (Audio589545.this.isPlayingCurrentPlaylist()) && (Audio589545.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                Audio589545.this.startBlinking();
            }
            // Three cases. If the service holds a non-empty playlist that is the same as ours,
            // ours is swapped for its object, so both share one current index. If it holds no
            // playlist or an empty one, it gets ours. If it holds a different non-empty playlist,
            // that playlist is left playing untouched.
            if ((Audio589545.this.playlist != null) && (Audio589545.this.audioService != null)) {
                Playlist servicePlaylist = Audio589545.this.audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (Audio589545.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio589545.this.playlist = servicePlaylist;
                        // Retry count and auto-resume are reset whenever this activity takes over
                        // the service's playlist.
                        Audio589545.this.audioService.retryCount = 0;
                        Audio589545.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio589545.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    Audio589545.this.audioService.setPlaylist(Audio589545.this.playlist);
                    Audio589545.this.audioService.retryCount = 0;
                    Audio589545.this.audioService.setAutoResume(false);
                }
                // An autoplay index from the launching intent wins over pendingRefresh. Both are
                // cleared so the play request happens only once.
                if (Audio589545.this.autoPlayTrack >= 0) {
                    Audio589545.this.playTrackAt(Audio589545.this.autoPlayTrack);
                    Audio589545.this.autoPlayTrack = -1;
                    Audio589545.this.pendingRefresh = false;
                }
                else if (Audio589545.this.pendingRefresh) {
                    Audio589545.this.playTrackAt(0);
                    Audio589545.this.pendingRefresh = false;
                }
            }
            // The indicators are redrawn here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes.
            Audio589545.this.updateShuffleIndicator(Audio589545.this.getShuffleMode());
            Audio589545.this.updateRepeatIndicator(Audio589545.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio589545.this.serviceBound = false;
        }
    };
    /**
     * Opens the download cache once the cache service binds. audio_cache.dat is loaded before this
     * activity's own Audio589545_cache.dat is opened. The adapter then gets the service so rows
     * can show cache state, and a sync reconciles that state with the files and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio589545.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio589545.this.cacheServiceBound = true;
            Audio589545.this.audioCacheService.loadCache("audio_cache.dat");
            Audio589545.this.audioCacheService.openCache("Audio589545_cache.dat");
            // The adapter may not exist yet; refreshPlaylistView passes the service on when it
            // creates one.
            PlaylistAdapter adapter = (PlaylistAdapter) Audio589545.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(Audio589545.this.audioCacheService);
            }
            Audio589545.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The service and adController are dropped, so download and delete requests fall back
            // to starting the cache service by intent.
            Audio589545.this.cacheServiceBound = false;
            Audio589545.this.audioCacheService = null;
            Audio589545.this.adController = null;
        }
    };

    public Audio589545() {
    }

    /**
     * Builds share text from the title, then any artist, album and year in parentheses,
     * comma-separated, then the URI for remote items, all inside the listening_to string. Title
     * Song, artist A, no album and year 1999 give Song (A, 1999); only album B gives Song (B).
     * With no title the URI alone is used, and with neither, the empty string is formatted.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty on this path, so a remote item always gets its title, a space
                // and its URI.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * First step of setting a track as a sound once write-settings access is settled. The request
     * code and row are stored. If storage permission is already granted, setAsSound runs at once
     * and the pending values are cleared. Otherwise a rationale dialog or the system request
     * follows, and onRequestPermissionsResult finishes the job using pendingTrackIndex.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener. Only the positive one asks for
                                // the permission; the negative one, like cancelling, drops the
                                // pending request.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio589545.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Audio589545.this.pendingRequestCode);
                                    return;
                                }
                                Audio589545.this.pendingRequestCode = -1;
                                Audio589545.this.pendingTrackIndex = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio589545.this.pendingRequestCode = -1;
                                Audio589545.this.pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Without a rationale, the system dialog is shown directly, and the pending values
            // stay set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Group ids map to RingtoneManager types; any other code sets nothing.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_ID_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_GROUP_ID_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Starts the manager's LOAD action for this activity's JSON playlist, with the given age
     * limit. PlaylistManagerReceiver adopts the playlist on a LOADED broadcast and calls
     * expandPlaylist on NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.SylaTia.Audio589545.PlaylistManager.action.LOAD", null, this,
                Audio589545_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589545_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream, or as the fallback when details could not be
     * read. With stream metadata, the song goes below the title after two line separators: title
     * Radio and song Tune give Radio, a blank line, then Tune. The statistics text is built too.
     * Artist, album and year are always emptied, so their sections hide.
     */
    private void setStreamTrackInfo(AudioItem item, DownloadResult metadata) {
        String shoutcastText;
        // metadata is compared by reference with DownloadResult.empty(); any other instance is
        // read as stream data.
        if (metadata != null && metadata != DownloadResult.empty()) {
            // The platform line separator splits the title from the song and separates the
            // statistics lines.
            String property = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + property + property + metadata.getSongTitle() : item.title;
            // One line each: online or offline (a non-zero status reads as online), current
            // and unique listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            // Without metadata, the item's own title is kept, and the statistics section hides
            // because its text is empty.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Delivers a stream metadata result. The task and pending item are cleared at once, so a
     * cancel or save does not act on the finished lookup. The dialog swap is posted to handler so
     * it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than just dismissed, so the next
                    // lookup builds a fresh one.
                    Audio589545.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio589545.this.setStreamTrackInfo(item, metadata);
                    Audio589545.this.trackInfoScrollY = 0;
                    Audio589545.this.showingTrackInfo = true;
                    Audio589545.this.showDialog(DIALOG_TRACK_INFO);
                    // A live stream with no metadata records its URI. Asking again for the same
                    // stream then shows the item's details without another lookup.
                    if (item.type.isLiveStream() && (metadata == null || metadata == DownloadResult.empty())) {
                        Audio589545.this.lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SEQUENTIAL tints the icon with the secondary colour and SHUFFLE with the primary colour;
     * SHUFFLE keeps whatever icon is showing. Any other mode resets the icon and tint and returns.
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
     * Applies a shuffle mode to both the activity's playlist and the service's playlist. It then
     * redraws the indicator, stores the mode name in the mode preferences, and shows message if it
     * is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name; getSavedShuffleMode turns it back with valueOf.
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary colour. Any other mode resets to the
     * plain icon and the secondary colour.
     */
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
     * Applies a repeat mode to the service first, then to the activity's playlist. It then redraws
     * the indicator, stores the mode name, and shows message if it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows message with OK and Cancel buttons that both go to clickListener, which tells them
     * apart by which. cancelListener handles the back key or a touch outside the dialog.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When both buttons exist, exactly one is visible. Pause shows only when playing is true and
     * the service holds this activity's playlist; play shows otherwise. The buttons are found
     * lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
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
     * True only when there is a cache service and a non-empty file name whose file exists in the
     * cache directory. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getDirectory(), fileName).exists();
    }

    /**
     * A null URL is never new. Any other URL counts as new unless it equals lastBadHtml, so while
     * lastBadHtml is still null every URL is new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Used when writing system settings is not yet allowed. It stores the request, explains why,
     * and on OK opens the system write-settings screen with request code 50. If access was
     * granted, onActivityResult then continues to requestStoragePermissionAndSet. Declining or
     * cancelling drops the request.
     */
    private void requestWriteSettingsPermissionAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for the package com.SylaTia.
                            intent.setData(Uri.parse("package:com.SylaTia"));
                            Audio589545.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                            return;
                        }
                        Audio589545.this.pendingRequestCode = -1;
                        Audio589545.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio589545.this.pendingRequestCode = -1;
                        Audio589545.this.pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the position of the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // playlist here is the activity's field, and both receivers assign newPlaylist to
                // it before calling. So this checks whether the service already holds this very
                // playlist. The current track is searched for only when it does not.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing some other playlist is left alone and does not receive
                    // newPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the current item is searched for in newPlaylist, first as an
                    // item and then by URI. If that item sits at index 1 in the old list and 3 in
                    // the new one, index becomes 3. If it is not found, index stays -1 and
                    // newPlaylist keeps its own current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // newPlaylist takes the service's state, so its rows show playing or paused
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or holds the same one; in either case it
            // now holds newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * A running sync is cancelled and a new one started over the current playlist.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields from its background thread, so activity must be set
        // before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Null and empty messages are ignored.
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
     * Sets primaryColor and secondaryColor and tints the controls. A color of -1 means the primary
     * colour is taken from the toolbar theme; if that attribute resolves to 0, primaryColor keeps
     * its old value. The secondary colour is derived from the primary one through the same theme,
     * or equals it when there is no theme. Play, pause, prev, next, title and times get the
     * primary colour; shuffle and repeat get the secondary one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row
     * holds an item, that the item is not a live stream, and that a ringtone is not being set on a
     * device without telephony. Each failure shows a long toast naming the reason. On success,
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // soundType 1 is RingtoneManager.TYPE_RINGTONE.
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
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
     * Plays the row at index. The local playlist's current index is set first. Nothing else
     * happens unless the adapter has an item there and a service object exists; the service then
     * gets this playlist and a play action for the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SylaTia.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes refreshPlaybackUi take the service's now-playing text,
            // since it replaces the title whenever trackTitleView is null.
            trackTitleView = null;
            // serviceBound can be false while audioService is still set after a disconnect.
            // Binding again lets onServiceConnected refresh the controls instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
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
     * Gives audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Any type other than ringtone, notification or
     * alarm throws IllegalArgumentException, so callers may pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the text survives until it can be
     * shown or saved.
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
     * Asks the manager to rebuild the playlist from the four resource arrays. A descriptor with
     * this activity's name, modes and owner class first goes into the manager's shared slot. The
     * EXPAND intent then names the arrays and the JSON file and asks for a save afterwards.
     * Progress shows until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SylaTia.Audio589545.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio589545_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // This is the same name onCreate gives the playlist it builds in place.
        builder.name = "Audio589545/playlist_49";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio589545_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio589545_track_files);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio589545_track_titles);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio589545_track_descriptions);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio589545_track_types);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589545_playlist.json");
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Creates the list adapter on first use, or gives the existing one the current playlist, then
     * restores the scroll position. A pending autoplay index, or failing that a pending refresh,
     * then plays a track if the service is stopped or paused on another playlist. A playing
     * service, or one paused on this playlist, is left alone, but the request is still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589545));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) {
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences(PRIVATE_PREF_NAME, 0);
    }

    /**
     * A non-null preferences object always yields a mode, OFF when nothing is stored. So the
     * playlist and service fallbacks apply only when the preferences are null.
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

    /**
     * Works like getRepeatMode: the stored mode comes first, with SEQUENTIAL as the default.
     */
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
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when none was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * there is a playlist. When no row is fully visible the position is -1, which is saved as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar and the current time back to zero, finding the seek bar again if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when both exist and the service holds a playlist that isSamePlaylist accepts. Most
     * control paths act on the service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 (M) onward, writing system settings needs explicit approval; earlier versions
     * always allow it.
     */
    private boolean canWriteSettings() {
        boolean bool = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bool = Settings.System.canWrite(this);
        }
        return bool;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. If the options menu has not been
     * built yet, progressWhenReady is set so onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshButton() {
        boolean showWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showWhenReady = false;
        } else {
            showWhenReady = true;
        }
        progressWhenReady = showWhenReady;
    }

    /**
     * Collapses the progress and drops any deferred request to show it.
     */
    private void hideRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service, looking up the seek bar every time since
     * onStop clears it. If the service holds this playlist and is prepared, the bar's maximum
     * becomes the duration, an unknown position or duration (-1) shows as 0:00, and the updater
     * starts if playing. An unprepared service leaves the bar at 0. Otherwise the screen returns
     * to the idle no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Service text replaces the title only when there is no view reference, no
                    // saved text, or the title is the no_track text. A message set elsewhere is
                    // therefore kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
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
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this
                        // playlist; the time label follows the drag in either case.
                        if (fromUser && Audio589545.this.audioService != null) {
                            if (Audio589545.this.isPlayingCurrentPlaylist()) {
                                Audio589545.this.audioService.seekTo(progress);
                            }
                            Audio589545.this.setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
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
            stopBlinking();
            // The rows are redrawn too when the controls go idle.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the current playlist in the manager's shared slot and starts the SAVE action for this
     * activity's JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.SylaTia.Audio589545.PlaylistManager.action.SAVE", null, this,
                Audio589545_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", "Audio589545_playlist.json");
        Audio589545_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Runs only when the time view is known. The view is then forced visible, since the blink may
     * have stopped while it was hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu, where each entry's item id is the row index and its group id
     * the action. Nothing is added without a playlist or for an invalid row. Sound entries follow
     * the enabled flags, and ringtone also needs telephony. A remote file that is not a live
     * stream gets cancel while QUEUED or DOWNLOADING, delete once downloaded, and both download
     * entries otherwise. Without a cache service, its state counts as NONE.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            // A remote file can be downloaded (and played), its running download cancelled, and
            // its downloaded copy deleted.
            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (audioCacheService != null && audioCacheService.isDownloaded(item.uri)) {
                    menu.add(CONTEXT_MENU_GROUP_ID_DELETE, index, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589545_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names this activity may treat as parents, read from a string array resource.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues the sound chain after the write-settings screen. The result code is not consulted;
     * access is checked again instead. If access is granted and a request is pending, the storage
     * permission step runs. Without access, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            boolean canWrite = this.canWriteSettings();
            if (canWrite) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
                    this.requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts its current
     * index, or 0 with no playlist. Prev and next go through the service when it plays this
     * playlist; otherwise they only move the local current index and redraw the rows, with no
     * sound. Shuffle toggles, and repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null)
            switch (view.getId()) {
                case R.id.play:
                    if (this.audioService != null)
                    {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.retryCount = 0;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX",
                                this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                    return;
                case R.id.prev:
                    if (this.isPlayingCurrentPlaylist())
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.next:
                    if (this.isPlayingCurrentPlaylist())
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
    }

    /**
     * Runs the action picked from a row's context menu. The item id is the row index and the group
     * id the action; an item id of -1 goes to the superclass. The three sound actions check
     * write-settings access first and then go on to the storage permission step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int i = menuItem.getItemId();
        if (i == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int context_menu_group_id = menuItem.getGroupId();
        AudioItem audioitem;
        Intent intent;
        switch (context_menu_group_id) {
            case CONTEXT_MENU_GROUP_ID_RINGTONE:
                if(ringtoneEnabled)
                {
                    boolean canWrite = canWriteSettings();
                    if(canWrite) {
                        requestStoragePermissionAndSet(CONTEXT_MENU_GROUP_ID_RINGTONE, i);
                    }
                    else {
                        requestWriteSettingsPermissionAndSet(CONTEXT_MENU_GROUP_ID_RINGTONE, i);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                if(notificationEnabled)
                {
                    boolean canWrite = canWriteSettings();
                    if(canWrite) {
                        requestStoragePermissionAndSet(CONTEXT_MENU_GROUP_ID_NOTIFICATION, i);
                    }
                    else {
                        requestWriteSettingsPermissionAndSet(CONTEXT_MENU_GROUP_ID_NOTIFICATION, i);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_ALARM:
                if(alarmEnabled)
                {
                    boolean canWrite = canWriteSettings();
                    if(canWrite) {
                        requestStoragePermissionAndSet(CONTEXT_MENU_GROUP_ID_ALARM, i);
                    }
                    else {
                        requestWriteSettingsPermissionAndSet(CONTEXT_MENU_GROUP_ID_ALARM, i);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_SHARE:
                if(shareEnabled)
                {
                    intent = null;
                    if(playlist != null)
                    {
                        audioitem = playlist.getItem(i);
                        if(audioitem != null)
                        {
                            String text = buildNowPlayingText(audioitem);
                            // An empty text falls back to the listening_to string with the app
                            // name.
                            if(text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            intent = shareIntent;
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                        startActivity(intent);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
                if(playlist != null) {
                    audioitem = playlist.getItem(i);
                    if((audioitem != null) && (audioitem.isRemote()) && (!audioitem.type.isLiveStream())) {
                        // Each PendingIntent gets a new request code from IdGenerator. With flag
                        // 0, an equal intent under a request code already in use would return the
                        // older PendingIntent with its old extras. Distinct codes keep each
                        // track's index and title.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioitem.title;
                        // The play request names the track, the playlist id, the manager's action
                        // prefix and the title when present. It also carries a PendingIntent that
                        // reloads the JSON playlist, and is handed to the download as its autoplay
                        // intent.
                        Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", i);
                        playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio589545_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.SylaTia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio589545_PlaylistManager.createLoadIntent(this,
                                "Audio589545_playlist.json");
                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise a DOWNLOAD intent starts the service with the same
                            // autoplay request.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioitem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
                if(playlist != null) {
                    audioitem = playlist.getItem(i);
                    if((audioitem != null) && (audioitem.isRemote()) && (!audioitem.type.isLiveStream())) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.SylaTia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioitem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
                if((playlist != null) && (audioCacheService != null)) {
                    audioitem = playlist.getItem(i);
                    if(audioitem != null)
                        audioCacheService.cancelDownload(audioitem.uri);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_PLAY:
            case CONTEXT_MENU_GROUP_ID_RESUME:
                playTrackAt(i);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is the current track of the playlist the
            // service holds.
            case CONTEXT_MENU_GROUP_ID_PAUSE:
            case CONTEXT_MENU_GROUP_ID_STOP:
                if((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent;
                    if (context_menu_group_id == CONTEXT_MENU_GROUP_ID_PAUSE) {
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    } else {
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                    startService(serviceIntent);
                }
                break;
            // For the current track of the playing playlist, this seeks to 0 and clears the cached
            // position. For any other row, only the cached position is cleared, which needs the
            // cache service. The rows are redrawn only if something changed.
            case CONTEXT_MENU_GROUP_ID_RESET_POSITION:
                if((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(i), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(i), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Without a bound cache service, a DELETE intent does the deletion.
            case CONTEXT_MENU_GROUP_ID_DELETE:
                if(playlist != null) {
                    audioitem = playlist.getItem(i);
                    if(audioitem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.SylaTia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.SylaTia.extra.FROM_URI", audioitem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(audioitem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
                if(playlist != null)
                {
                    audioitem = playlist.getItem(i);
                    if(audioitem != null)
                    {
                        // The item is stored before showDialog because onPrepareDialog reads it to
                        // start the lookup.
                        pendingItem = audioitem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the screen. It inflates the music controls, wires the buttons, prepares the list,
     * restores saved state and reads the autoplay extra. It then obtains the playlist, sets the
     * volume stream, loads an ad, records the rotation and applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio589545_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root.
            stub.setInflatedId(-1);
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, because the list code dereferences recyclerView
        // without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeIndex == -1)
            themeIndex = AppInfo.getThemeId(this);
        boolean restoringTrackInfo;
        // Restores the track-info texts, flags and pending permission request that
        // onSaveInstanceState wrote.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_PAGE);

            pendingItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

            // A lookup that was still running counts as restoring track info.
            if(pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The title view is filled with the saved text right away.
            if(statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
            pendingRequestCode = savedInstanceState.getInt(KEY_PENDING_REQUEST_CODE, -1);
            pendingTrackIndex = savedInstanceState.getInt(KEY_PENDING_RINGTONE_TYPE, -1);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if(intent != null && savedInstanceState == null) {
            // The autoplay extra is read only on first creation, so recreating the activity does
            // not start the track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON with a
        // max age of 86400000 ms (24 hours); a fixed playlist is built here from the four resource
        // arrays and shown at once. When the manager is busy, the expandable and refresh flags are
        // set only on first creation, and progress shows if it is expanding.
        if(!Audio589545_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio589545_track_types,
                    R.array.Audio589545_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // a fresh copy is loaded while track info is being restored
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio589545/playlist_49";

                Playlist.PlaylistExpander builder2 = builder.addTracks(this,
                        R.array.Audio589545_track_files,
                        R.array.Audio589545_track_titles,
                        R.array.Audio589545_track_descriptions,
                        R.array.Audio589545_track_types);
                builder2.source = Playlist.PlaylistSource.AUTOMATIC;
                builder2.shuffleMode = getShuffleMode();
                builder2.repeatMode = getRepeatMode();
                builder2.ownerClassName = this.getClass().getName();
                playlist = builder2.build();
                refreshPlaylistView();
            }
        }
        else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio589545_track_types,
                        R.array.Audio589545_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean isExpanding = Audio589545_PlaylistManager.isExpanding(this);
            if(isExpanding)
                showRefreshButton();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats this.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            int rotation = display.getRotation();
            displayRotation = rotation;
        }
        int defaultColor = -1;
        // -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(defaultColor);
    }

    /**
     * Builds the two managed dialogs. The track-info dialog inflates trackInfoView for
     * onPrepareDialog to fill, and both its OK button and cancel clear showingTrackInfo. The
     * progress dialog's cancel stops a running lookup, forgets pendingItem and removes the dialog;
     * with no task running, the handler does nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                AlertDialog.Builder localBuilder2 = dialogBuilder.setTitle(R.string.track_info_dialog_title);

                AlertDialog.Builder localBuilder3 = localBuilder2.setView(trackInfoView);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };

                AlertDialog.Builder localBuilder4 = localBuilder3.setPositiveButton(android.R.string.ok, clickListener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                AlertDialog.Builder localBuilder5 = localBuilder4.setOnCancelListener(cancelListener);
                dialog = localBuilder5.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String infoString = getString(R.string.getting_track_info);
                progressDialog.setMessage(infoString);
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener trackCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };

                progressDialog.setOnCancelListener(trackCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu. When enabled, the share item is always shown on the bar;
     * otherwise it is removed. The refresh item is kept and remembered only when needRefreshAction
     * holds, and any deferred progress request is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady)
                this.showRefreshButton();
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any lookup and stops the blinker. Unbinding and receiver removal happen in onStop.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Share uses the service's now-playing text while the service is prepared, adding the URI of a
     * remote current item; otherwise it builds text from the playlist's current item. With nothing
     * found, it falls back to the app name. Repeat options need a playlist. Shuffle options leave
     * selectedOption false, so the superclass also sees them. Refresh saves the list position and
     * expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selectedOption = false;
        switch(item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                if((audioService != null) && (audioService.isPrepared())) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track))))
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if((currentItem != null) && (currentItem.isRemote())) {
                        if(nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if(nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                selectedOption = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sequential, null);
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    Playlist.RepeatMode repeatOff = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatOff, null);
                    selectedOption = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    Playlist.RepeatMode repeatOne = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatOne, null);
                    selectedOption = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    Playlist.RepeatMode repeatAll = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatAll, null);
                    selectedOption = true;
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                selectedOption = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                selectedOption = true;
                break;
            case R.id.goto_current_track:
                int noCurrentTrack = R.string.no_current_track;
                Toast.makeText(this, noCurrentTrack, Toast.LENGTH_LONG).show();
                selectedOption = true;
                break;
        }
        if(!selectedOption)
            selectedOption = super.onOptionsItemSelected(item);
        return selectedOption;
    }

    /**
     * Scroll position and player state are saved each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For track info, it fills the title, using the track_has_no_title
     * text when the title is empty. Each of the artist, album, year, stream statistics and
     * description sections (heading, divider and text together) shows only when its text is
     * non-empty. For the progress dialog, it starts the lookup that suits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio589545.this.trackInfoScrollY);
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A live stream uses MetadataTask, unless its URI is lastBadHtml, in which case the
            // item's own details show at once. An asset is read through AssetInfoTask, and any
            // other file through StreamInfoTask.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult metadata) {
                                Audio589545.this.showTrackInfo(item, metadata);
                            }
                        };
                        StreamInfoTask streamTask = new MetadataTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingItem = item;
                StreamInfoTask.Listener trackListener = new StreamInfoTask.Listener() {
                    @Override
                    public void onStreamInfo(StreamInfoTask task, AudioItem tags, DownloadResult result) {
                        // The tags come as one item, which is null when the file could not be read.
                        final String title = (tags != null) ? tags.title : null;
                        final String album = (tags != null) ? tags.album : null;
                        final String artist = (tags != null) ? tags.artist : null;
                        final String year = (tags != null) ? tags.year : null;
                        // The task and pending item are cleared before the post, so a save in
                        // between does not restart the lookup.
                        Audio589545.this.trackInfoTask = null;
                        Audio589545.this.pendingItem = null;
                        if (Audio589545.this.handler != null) {
                            Audio589545.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio589545.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // An empty or missing title tag falls back to the playlist
                                    // title. Album, artist and year come straight from the tags,
                                    // and onPrepareDialog hides any that are empty.
                                    Audio589545.this.trackInfoTitle = title != null && title.length() > 0
                                            ? title : item.title;
                                    Audio589545.this.trackInfoAlbum = album;
                                    Audio589545.this.trackInfoArtist = artist;
                                    Audio589545.this.trackInfoYear = year;
                                    Audio589545.this.trackInfoShoutcast = "";
                                    Audio589545.this.trackInfoDescription = item.description;
                                    Audio589545.this.trackInfoScrollY = 0;
                                    Audio589545.this.showingTrackInfo = true;
                                    Audio589545.this.showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Assets live under the playlist folder when one is set. Folder music and
                        // uri a.mp3 give music/a.mp3; a null or empty folder leaves a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            // fall back to the details the playlist already has
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio589545.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Audio589545.this.setStreamTrackInfo(item, DownloadResult.empty());
                                    Audio589545.this.trackInfoScrollY = 0;
                                    Audio589545.this.showingTrackInfo = true;
                                    Audio589545.this.showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask fileTask = new StreamInfoTask(trackListener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the progress dialog is removed. Posting the removal lets
            // showDialog finish with the dialog first.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio589545.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes. OFF, and any
     * repeat mode not listed, checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. The codes are the sound group ids passed by
     * requestStoragePermissionAndSet, and the row comes from pendingTrackIndex. The pending values
     * are cleared afterwards for every code, including those passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_GROUP_ID_RINGTONE:
                // An empty results array, which an interrupted request
                // yields, counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Applies only to an expandable playlist. The ad is refreshed; if the manager reports
     * EXPANDED, the playlist is expanded again, and if it reports SAVED, it is reloaded when older
     * than 86400000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio589545_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() { super.onResume(); }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping an instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info texts and flags for onCreate. The scroll offset is read from the live
     * view and written only while the dialog is shown. Otherwise the key is absent and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            // pendingItem is stored with putParcelable, so AudioItem must be Parcelable.
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD7_PAGE, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if(this.showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);

        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
        outState.putInt(KEY_PENDING_REQUEST_CODE, pendingRequestCode);
        outState.putInt(KEY_PENDING_RINGTONE_TYPE, pendingTrackIndex);
    }

    /**
     * Binds the audio and cache services, registers the four local receivers (each only if not yet
     * registered), and refreshes the controls. BIND_AUTO_CREATE creates a service that is not yet
     * running.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags guard the bind, so a bind still pending from an earlier call is not repeated.
        if((serviceBound == false) && (bindRequested == false)) {
            bindRequested = true;
            Intent intent = new Intent("com.SylaTia.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.SylaTia.extra.PLAYER_TYPE",
                    0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.SylaTia.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop unregisters each receiver and nulls its field, so the next onStart registers a
        // fresh one.
        if(audioServiceReceiver == null) {
            IntentFilter intentReceiver = new IntentFilter("com.SylaTia.broadcast.STATE_CHANGED");
            intentReceiver.addAction("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentReceiver.addAction("com.SylaTia.broadcast.POSITION_CHANGED");
            intentReceiver.addAction("com.SylaTia.broadcast.TRACK_CHANGED");
            intentReceiver.addAction("com.SylaTia.broadcast.ERROR");
            intentReceiver.addCategory(Intent.CATEGORY_DEFAULT);
            AudioServiceReceiver receiver = new AudioServiceReceiver();
            audioServiceReceiver = receiver;
            if(receiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentReceiver);
            }
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter is = new IntentFilter("com.SylaTia.SetRingtoneService.RINGTONE_SET");
            is.addAction("com.SylaTia.SetRingtoneService.ERROR");
            is.addCategory(Intent.CATEGORY_DEFAULT);
            SetRingtoneReceiver ringtoneReceiver = new SetRingtoneReceiver();
            setRingtoneReceiver = ringtoneReceiver;
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, is);
            }
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter is2 = new IntentFilter(
                    "com.SylaTia.Audio589545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            is2.addAction("com.SylaTia.Audio589545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            is2.addAction("com.SylaTia.Audio589545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            is2.addAction("com.SylaTia.Audio589545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            is2.addAction("com.SylaTia.Audio589545.PlaylistManager.broadcast.ERROR");
            is2.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManagerReceiver managerReceiver =
                    new PlaylistManagerReceiver();
            playlistManagerReceiver = managerReceiver;
            if(managerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, is2);
            }
        }
        if(cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.SylaTia.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.SylaTia.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache sync, unbinds both services and unregisters the receivers.
     * It also drops the cached title and seek bar views and collapses the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if((playlistExpandable) && (!Audio589545_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested also counts, since a bind that has not connected yet must still be
        // unbound.
        if(serviceBound == true || bindRequested == true) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioServiceReceiver != null){
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // With seekBar null, a progressUpdater run already queued finds no bar and stops
        // rescheduling; refreshPlaybackUi looks the bar up again.
        trackTitleView = ((TextView)null);
        seekBar = ((SeekBar)null);

        this.hideRefreshButton();
    }

    /**
     * The first value is a toolbar colour for the controls bar and is ignored when -1. The second
     * goes to applyThemeColors, where -1 means the theme's colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int paramInt1, int paramInt2) {
        if (paramInt1 != -1)
        {
            this.toolbarColor = paramInt1;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(paramInt2);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Adopts the playlists that the manager has loaded or expanded, and reacts to its not-loaded
     * and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.SylaTia.Audio589545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new playlist only
                // when it is bound and holds either no playlist or the same playlist as the
                // activity's old one.
                if (Audio589545.this.audioService == null
                        || Audio589545.this.audioService.getPlaylist() != null
                        && !Audio589545.this.audioService.getPlaylist().isSamePlaylist(Audio589545.this.playlist)) {
                    updateService = false;
                }
                // The modes are read before the playlist is replaced, because their fallbacks read
                // the current playlist; they are then forced onto the loaded one.
                Playlist.RepeatMode repeatMode = Audio589545.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio589545.this.getShuffleMode();
                Playlist loadedPlaylist = Audio589545_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    Audio589545.this.playlist = loadedPlaylist;
                    Audio589545.this.playlist.repeatMode = repeatMode;
                    Audio589545.this.playlist.shuffleMode = shuffleMode;
                    Audio589545.this.syncServicePlaylist(Audio589545.this.playlist);
                    Audio589545.this.refreshPlaylistView();
                    Audio589545.this.updateModeIndicators();
                    // The loaded playlist is saved straight back through the manager.
                    Audio589545.this.savePlaylist();
                    if (updateService) {
                        Audio589545.this.audioService.setPlaylist(Audio589545.this.playlist);
                        Audio589545.this.audioService.retryCount = 0;
                    }
                    Audio589545.this.refreshPlaybackUi();
                    if (Audio589545.this.audioService != null && Audio589545.this.isPlayingCurrentPlaylist()
                            && Audio589545.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio589545.this.startBlinking();
                    }
                }
                return;
            }
            // With nothing saved to load, the playlist is rebuilt from the resource arrays.
            if ("com.SylaTia.Audio589545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio589545.this.expandPlaylist();
                return;
            }
            if ("com.SylaTia.Audio589545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio589545.this.audioService == null
                        || Audio589545.this.audioService.getPlaylist() != null
                        && !Audio589545.this.audioService.getPlaylist().isSamePlaylist(Audio589545.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio589545.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio589545.this.getShuffleMode();
                Playlist expandedPlaylist = Audio589545_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    Audio589545.this.playlist = expandedPlaylist;
                    Audio589545.this.playlist.repeatMode = repeatMode;
                    Audio589545.this.playlist.shuffleMode = shuffleMode;
                    Audio589545.this.syncServicePlaylist(Audio589545.this.playlist);
                    Audio589545.this.refreshPlaylistView();
                    Audio589545.this.updateModeIndicators();
                    if (updateService) {
                        Audio589545.this.audioService.setPlaylist(Audio589545.this.playlist);
                        Audio589545.this.audioService.retryCount = 0;
                    }
                }
                // Progress hides even when no expanded playlist was available.
                Audio589545.this.hideRefreshButton();
                return;
            }
            if ("com.SylaTia.Audio589545.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio589545.this.hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Rows show their download state, so the list is redrawn on every broadcast. A loaded
         * cache is checked against the files; an error shows its message (for a download, FILE).
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audio589545.this.startCacheSync();
            } else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                String message = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                Audio589545.this.showToast(message != null ? message : intent.getStringExtra("com.SylaTia.extra.FILE"));
            }
            RecyclerView.Adapter adapter = Audio589545.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies player broadcasts to the controls, but ignores all of them unless the service holds
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio589545.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state. Preparing shows the service text
                // and the pause button with progress at zero. Stopped resets progress and clears
                // the title unless it is the no_track text. Playing refreshes everything, and
                // Paused shows play and blinks the time.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio589545.this.audioService != null) {
                            Audio589545.this.setTrackTitle(Audio589545.this.audioService.getNowPlayingText());
                        }
                        Audio589545.this.updatePlayPauseButtons(true);
                        Audio589545.this.stopBlinking();
                        if (Audio589545.this.seekBar != null) {
                            Audio589545.this.seekBar.setProgress(0);
                        }
                        Audio589545.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio589545.this.resetProgress();
                        Audio589545.this.updatePlayPauseButtons(false);
                        Audio589545.this.stopBlinking();
                        if (Audio589545.this.statusText != null
                                && !Audio589545.this.statusText.equals(Audio589545.this.getString(R.string.no_track))) {
                            Audio589545.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio589545.this.refreshPlaybackUi();
                        Audio589545.this.updatePlayPauseButtons(true);
                        Audio589545.this.stopBlinking();
                        break;
                    case Paused:
                        Audio589545.this.updatePlayPauseButtons(false);
                        Audio589545.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio589545.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio589545.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);
                    Audio589545.this.seekBar.setProgress(position);
                    Audio589545.this.setCurrentTimeText(formatTime(position));
                }
                return;
            }
            if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped and a real title
                // was showing, incoming text is replaced by the empty string, so the stopped
                // screen stays blank.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio589545.this.audioService != null
                            && Audio589545.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio589545.this.statusText != null
                            && !Audio589545.this.statusText.equals(Audio589545.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio589545.this.getString(R.string.no_track);
                }
                Audio589545.this.setTrackTitle(nowPlaying);
                return;
            }
            if ("com.SylaTia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                // The error text takes the title's place.
                if (errorMessage != null) {
                    Audio589545.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute and read from the background thread.
         */
        Audio589545 activity;

        /**
         * For each playlist item the cache knows, clears the downloaded flag when storage is
         * unreadable or the file is gone, and turns a DOWNLOADED state into the flag if the file
         * exists, or into NONE if not. With the service bound, it also requeues QUEUED remote
         * items when storage is writable, stops PLAYING or STREAMING rows that are not the current
         * track, and gives the current track the service's state. Cancelling stops the loops.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder from
                    // AudioItem.empty() stands in, and the isCurrentPlaylist tests keep it from
                    // marking any row.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED items are queued again only when storage is writable
                                // and the item is remote and not a live stream.
                                if (storageWritable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped service leaves the current row's state as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the download flags are checked.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, and the list is redrawn only for a run that
            // was not cancelled and changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
