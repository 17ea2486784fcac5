/*
 * Drives a playlist screen: the tracks appear in a RecyclerView above player controls,
 * AudioService does the playing and AudioCacheService handles downloads. onStart binds both
 * services and registers four local-broadcast receivers, and onStop unbinds and unregisters them,
 * so every service callback arrives between those two calls. The playlist comes from one of two
 * places. It is built directly from resource arrays, or it is loaded, expanded and saved by the
 * Audio589142_PlaylistManager service, which hands the result back through a static current
 * playlist and a broadcast. The fields playlist, audioService and audioCacheService are shared by
 * the receivers, the button and menu handlers and the background CacheSyncTask. Each row's context
 * menu reaches track info, ringtone setting, sharing and download actions, and some of these go
 * through permission dialogs that keep their request in pendingRequestCode and pendingTrackIndex.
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

import com.SylaTia.Playlist.RepeatMode;
import com.SylaTia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and it is also the adapter's
 * row-click and row-context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio589142 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * These ids are used with the managed showDialog/removeDialog calls, and onCreateDialog and
     * onPrepareDialog switch on them. The track info dialog shows the gathered fields, and the
     * getting-track-info dialog is the spinner shown while a lookup task runs.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * The value -1 means the theme has not been resolved yet. onCreate fills it from AppInfo, and
     * it is passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int themeId = -1;
    /**
     * These are the Bundle keys that onSaveInstanceState writes and onCreate reads back. Each key
     * is used for the same field on both sides, and the key named for the pending ringtone type
     * carries pendingTrackIndex in both places.
     */
    private static final String STATE_ID_STATUS_TEXT = "StatusText";
    private static final String STATE_ID_PENDING_REQUEST_CODE = "PendingRequestCode";
    private static final String STATE_ID_PENDING_RINGTONE_TYPE = "PendingRingtoneType";
    private static final String STATE_ID_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_ID_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_ID_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_ID_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_ID_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_ID_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_ID_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_ID_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_ID_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_ID_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_ID_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_ID_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_ID_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * This is the file name that the playlist manager loads from and saves to. It is also used to
     * build the reload intent that goes with a download-and-play request.
     */
    private static final String PLAYLIST_FILENAME = "Audio589142_playlist.json";
    /**
     * The class-name strings prefix the service actions. For example, PLAYLIST_MANAGER_CLASSNAME +
     * "." + "action.LOAD" gives "com.SylaTia.Audio589142.PlaylistManager.action.LOAD".
     */
    private static final String PLAYLIST_MANAGER_CLASSNAME = "com.SylaTia.Audio589142.PlaylistManager";
    private static final String AUDIO_CACHE_CLASSNAME = "com.SylaTia.AudioCache";

    /**
     * Both names are handed to the cache service as soon as it connects: loadCache takes the first
     * one and openCache takes the second.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String ITEM_CACHE_FILENAME = "Audio589142_cache.dat";

    private static boolean sPlaybackEnabled = true;

    /**
     * This pair carries a ringtone request across permission dialogs, the system write-settings
     * screen and configuration changes. The value -1 in both fields means nothing is pending, and
     * every path that finishes or abandons a request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * These values are passed to requestPermissions as request codes, so
     * onRequestPermissionsResult can tell from the code alone which sound type was asked for.
     * Codes other than these three fall through to super.
     */
    private static final int PENDING_RINGTONE = 1;
    private static final int PENDING_NOTIFICATION_SOUND = 2;
    private static final int PENDING_ALARM_SOUND = 3;

    /**
     * These keys belong to the named preferences file returned by getPrefs. They store enum names,
     * so valueOf can turn them back into modes.
     */
    private static final String PLAYLIST_MODE_SHARED_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_SHARED_PREF = "REPEAT_MODE";

    /**
     * These keys belong to the activity's own getPreferences file. saveListPosition writes all
     * three, and restoreListPosition reads the list index back.
     */
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String PLAYER_STATE_PREF = "playerState";

    /**
     * This helper is static and shared by every instance; isParentReachable queries it with the
     * "material" tag.
     */
    private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

    /**
     * The player type stays STREAM until onStart replaces it with the value from
     * PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The handler is created while the activity is being constructed, so it runs on the main
     * thread. Task callbacks post their dialog work through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * audioService is set when playerConnection connects. serviceBound is true from then on.
     * bindingPending marks a bindService call that has not yet been answered, so onStart does not
     * bind twice and onStop knows it must unbind.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean bindingPending;

    /**
     * The cache service follows the same pattern as the player service: a reference, a bound flag
     * and a pending flag, all managed by cacheConnection, onStart and onStop.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindingPending;
    private PlaybackTimer playbackTimer;

    /**
     * This flag is the blink phase. While it is true the next tick shows the current time, and
     * each tick inverts it.
     */
    private boolean blinkVisible = false;

    /**
     * These views are found lazily through findViewById. onStop clears trackTitleView and seekBar
     * so they are looked up again after a restart.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * This holds the last text passed to setTrackTitle, including the "no track" string. Several
     * branches compare it with R.string.no_track to decide whether the title may be blanked, and
     * it survives recreation through the instance state.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * autoPlayTrack is a track index from the "AutoPlayTrack" extra, and -1 means none.
     * pendingAutoPlay asks for track 0 instead. Both are used once the service and the playlist
     * are both available, and they are then reset.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    /**
     * This holds the uri of a live stream whose metadata lookup produced no result. isNewHtml
     * compares against it so that such a stream is not fetched again, and its value is saved
     * across recreation.
     */
    volatile String lastBadHtml;
    /**
     * The flag is true from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The flag comes from Playlist.isExpandable over the track arrays. When it is true, the
     * playlist goes through the manager service for loading, saving and expansion, and the refresh
     * action is offered.
     */
    private boolean playlistExpandable;
    /**
     * At most one sync task is kept. startCacheSync cancels the old one before starting another,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These track info fields are filled by showTrackInfo and read by onPrepareDialog. They are
     * saved and restored across rotation, so a dialog that was open can be shown again with the
     * same content.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * trackInfoView is inflated in onCreateDialog. trackInfoScrollY is the description's scroll
     * offset, read back in onSaveInstanceState and reapplied in onPrepareDialog.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Both colors start at the same ARGB value until applyThemeColors replaces them. The accent
     * color marks active controls, and the secondary color marks inactive shuffle and repeat
     * indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * This color comes from onToolbarSwatchReady and is painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * refreshSpinning is true when the refresh animation was requested before the menu item
     * existed, and onCreateOptionsMenu then starts it. needRefreshAction decides whether the
     * refresh item is kept in the menu at all.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * These switches gate the context menu entries and the share action. They are all set to true
     * here and never changed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * gettingTrackInfoItem is the track whose info is being fetched. If it appears in the saved
     * state, onCreate loads the playlist without an age limit. trackInfoTask is the running
     * lookup, and the spinner's cancel and onDestroy both stop it.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * For a track that is not a live stream, the lookup task hands back an item carrying tag
     * values. It is kept here until showTrackInfo takes it and resets the field.
     */
    private AudioItem trackInfoTags;
    /**
     * The field is null until the options menu has been created, and it stays null when the
     * refresh item is removed. Both animation methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets the field to null.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * A single Toast is created lazily and reused for every message from showToast.
     */
    private Toast toast = null;
    /**
     * The display rotation is recorded in onCreate, and -1 means it has not been read.
     */
    private int displayRotation = -1;

    // toggles the current time display while playback is paused
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the time view has been found. Since blinkVisible starts out
            // false, the first tick hides the time and the next one shows it; stopBlinking makes
            // it visible again, so stopping on a hidden tick does not leave it blank.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Receives the player service's broadcasts. Each one is ignored unless this activity's
     * playlist is the one loaded in the service, because the service may be holding another
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The same check also drops broadcasts when the service is not bound or no playlist
            // exists yet.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.SylaTia.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.SylaTia.extra.STATE");
                intent.getIntExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                // valueOf needs the extra to hold an exact PlaybackState name. A missing extra or
                // an unknown name throws, and the receiver then stops before updating anything.
                final AudioService.PlaybackState audioServiceState = AudioService.PlaybackState.valueOf(stateName);

                switch (audioServiceState) {
                    // Preparing: the title comes from the service, the pause button shows and the
                    // position resets to 0:00 before the new track starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Stopped: onStop may have cleared seekBar, so it is looked up again before
                    // being reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked unless it already shows the "no track" text, so
                        // that message stays when playback ends.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing: refreshPlayerControls sets the seek bar's maximum to the track's
                    // duration and starts the one-second progress updater.
                    case Playing: {
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused: the time display starts blinking. The next Preparing, Stopped or
                    // Playing broadcast stops it through stopBlinking.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // The whole list is redrawn after any state change, so each row can show whether
                // its track is the one playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.SylaTia.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar's maximum, which
                // refreshPlayerControls takes from getDuration, so it can be used without
                // conversion.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.SylaTia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.SylaTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows "no track". Otherwise the text is blanked while
                // the service is stopped and the title is not already "no track", matching the
                // Stopped branch.
                String intentTrackTitle = intent.getStringExtra("com.SylaTia.extra.NOW_PLAYING_TEXT");
                if ((intentTrackTitle == null) || (intentTrackTitle.length() == 0)) {
                    intentTrackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState trackPlaybackState = audioService.getState();
                        if ((trackPlaybackState == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            intentTrackTitle = "";
                        }
                    }
                }

                setTrackTitle(intentTrackTitle);

            } else if ("com.SylaTia.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update

            } else if ("com.SylaTia.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title. If the broadcast has no message,
                // the title stays as it was.
                String errorMessage = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Registered in onStart for the ringtone service's two result broadcasts. Neither action
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.SylaTia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // the result is not shown to the user

            } else if ("com.SylaTia.SetRingtoneService.ERROR".equals(action)) {
                // errors are not shown to the user
            }
        }
    }


    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist here and, where it applies, in the player service. NOT_LOADED falls back to
     * expanding from the resource arrays, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.SylaTia.Audio589142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the local playlist is replaced, so the service's
                // playlist is compared with the old local one. It is true when the service has no
                // playlist or already holds this one.
                boolean startPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        startPlaying = true;
                    }
                }

                // The modes come from preferences and are written onto the loaded playlist, so the
                // user's last choices win over whatever the stored file holds.
                final RepeatMode savedRepeatMode = getRepeatModeOrDefault();
                final ShuffleMode savedShuffleMode = getShuffleModeOrDefault();

                // The manager service leaves its result in this static holder, and the broadcast
                // only signals that it is ready.
                final Playlist loadedPlaylist = Audio589142_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    if (audioService != null) {
                        if (loadedPlaylist != null) {
                            // The loaded playlist is handed to the service unless the service
                            // turns out to be holding a different playlist, which it keeps
                            // playing.
                            boolean syncServicePlaylist = true;
                            final Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.sync();
                                // When the service's copy does not match but is the same playlist,
                                // the loaded copy takes over the service's current track, so the
                                // highlighted row follows playback.
                                if (!servicePlaylist.matches(playlist)) {
                                    if (servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                                        // update track position
                                        final int currentTrack = servicePlaylist.getCurrentIndex();
                                        int trackIndex = -1;
                                        if (currentTrack != -1) {
                                            final AudioItem currentItem = servicePlaylist.getItem(currentTrack);
                                            final AudioItem serviceItem = audioService.getCurrentItem();
                                            final boolean currentItems = AudioItem.areSame(currentItem, serviceItem);
                                            if (!currentItems) {
                                                trackIndex = -1;
                                            } else {
                                                trackIndex = currentTrack;
                                            }
                                        }

                                        // Otherwise the service's item is looked up in the loaded
                                        // list, first by item and then by uri. For example, if the
                                        // loaded file places that track at index 4, index 4
                                        // becomes current.
                                        if (trackIndex == -1) {
                                            final AudioItem serviceItem = audioService.getCurrentItem();
                                            if (serviceItem != null) {
                                                trackIndex = loadedPlaylist.indexOf(serviceItem);
                                                if (trackIndex == -1) {
                                                    trackIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                                                }
                                            }
                                        }

                                        // A result of -1 or an out-of-range index leaves the
                                        // loaded playlist's own current index unchanged.
                                        if (loadedPlaylist.isValidIndex(trackIndex)) {
                                            loadedPlaylist.setCurrentIndex(trackIndex);
                                        }
                                    } else {
                                        // The service holds a different playlist, so it is left
                                        // untouched.
                                        syncServicePlaylist = false;
                                    }
                                }

                                if (syncServicePlaylist) {
                                    // The service's player state is copied onto the loaded
                                    // playlist so its rows show playing or paused correctly.
                                    loadedPlaylist.playerState = audioService.getState();
                                }
                            }

                            if (syncServicePlaylist) {
                                // After this hand-off, the service and the activity hold the same
                                // Playlist object, and the retry counter restarts at zero for it.
                                audioService.setPlaylist(loadedPlaylist);
                                audioService.retryCount = 0;
                            }
                        }
                    }

                    // refreshPlaylistView also gives the adapter the new playlist, restores the
                    // scroll position and may start an auto-play request.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());
                    // The playlist is saved right after loading, so the file holds the modes and
                    // current index just applied.
                    savePlaylist();

                    // startPlaying is only true when audioService was non-null, so the service can
                    // be used here without another check.
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerControls();

                    // If this playlist is paused in the service, the time display resumes blinking
                    // after the controls are refreshed.
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.SylaTia.Audio589142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is built again from the resource
                // arrays.
                startPlaylistExpand();

            } else if ("com.SylaTia.Audio589142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as LOADED, without an explicit save, because startPlaylistExpand
                // asks the manager to save after expanding. The refresh spinner is then stopped.
                boolean startPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        startPlaying = true;
                    }
                }

                final RepeatMode savedRepeatMode = getRepeatModeOrDefault();
                final ShuffleMode savedShuffleMode = getShuffleModeOrDefault();

                final Playlist loadedPlaylist = Audio589142_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    if (audioService != null) {
                        if (loadedPlaylist != null) {
                            boolean syncServicePlaylist = true;
                            final Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.sync();
                                if (!servicePlaylist.matches(playlist)) {
                                    if (servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                                        // update track position
                                        final int currentTrack = servicePlaylist.getCurrentIndex();
                                        int trackIndex = -1;
                                        if (currentTrack != -1) {
                                            final AudioItem currentItem = servicePlaylist.getItem(currentTrack);
                                            final AudioItem serviceItem = audioService.getCurrentItem();
                                            final boolean currentItems = AudioItem.areSame(currentItem, serviceItem);
                                            if (!currentItems) {
                                                trackIndex = -1;
                                            } else {
                                                trackIndex = currentTrack;
                                            }
                                        }

                                        if (trackIndex == -1) {
                                            final AudioItem serviceItem = audioService.getCurrentItem();
                                            if (serviceItem != null) {
                                                trackIndex = loadedPlaylist.indexOf(serviceItem);
                                                if (trackIndex == -1) {
                                                    trackIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                                                }
                                            }
                                        }

                                        if (loadedPlaylist.isValidIndex(trackIndex)) {
                                            loadedPlaylist.setCurrentIndex(trackIndex);
                                        }
                                    } else {
                                        syncServicePlaylist = false;
                                    }
                                }

                                if (syncServicePlaylist) {
                                    loadedPlaylist.playerState = audioService.getState();
                                }
                            }

                            if (syncServicePlaylist) {
                                audioService.setPlaylist(loadedPlaylist);
                                audioService.retryCount = 0;
                            }
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when the manager has no current playlist, so it never
                // keeps spinning after an expansion ends.
                stopRefreshAnimation();

            } else if ("com.SylaTia.Audio589142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing

            } else if ("com.SylaTia.Audio589142.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name, and only ERROR_EXPANDING is acted
                // on.
                final String statusValue = intent.getStringExtra("com.SylaTia.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Registered for the cache service's STATUS_CHANGE, LOADED and ERROR broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each row shows its track's download state, so the list redraws on every cache
            // broadcast. A loaded cache is checked against the files on disk. An error shows its
            // message, which the service puts in ERROR_MESSAGE or, for a download, in FILE.
            if ("com.SylaTia.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            } else if ("com.SylaTia.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                final String message = intent.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                showToast((message != null) ? message : intent.getStringExtra("com.SylaTia.extra.FILE"));
            }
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
        // A task that is already running is cancelled. Its loop checks isCancelled on each item,
        // and its result is then not applied.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity reference must be set before execute, because doInBackground reads the
        // playlist and both services through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }


    /**
     * Null or empty messages are ignored. The single Toast is created with empty text on first use
     * and then only has its text changed, so messages do not pile up.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * A fallbackColor of -1 means the accent is taken from the toolbar theme's primary color; any
     * other value is used as the accent directly. Play, pause, previous, next, title and times get
     * the accent color, and shuffle and repeat get the secondary color. Called from onCreate with
     * -1 and from onToolbarSwatchReady with the swatch color.
     */
    private void applyThemeColors(int fallbackColor) {
        if (fallbackColor == -1) {
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            accentColor = fallbackColor;
        }
        // The secondary color equals the accent unless a toolbar theme attribute is present, in
        // which case ThemeUtils derives it from the accent.
        secondaryColor = accentColor;

        // modify colors based on theme, if configured
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        final TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }

        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the secondary color here. updateShuffleIcon and
        // updateRepeatIcon switch them to the accent color when their mode is active.
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }


    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If the permission is missing, it is
     * requested, possibly after a rationale dialog, and the request continues in
     * onRequestPermissionsResult. If it is already granted, the pending code is mapped to a
     * RingtoneManager type, the sound is set now, and the pending pair is cleared.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // This is true when the user has refused the permission before, so an explanation is
            // shown before the system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode, one of PENDING_RINGTONE to
                                        // PENDING_ALARM_SOUND, is the request code, so the result
                                        // callback knows which sound type to set.
                                        ActivityCompat.requestPermissions(Audio589142.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    // Cancel, any other button and dismissal all drop the request
                                    // by clearing both pending fields.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }

        } else {
            // A code outside the three known values sets nothing, but the pending pair is still
            // cleared below.
            switch (pendingRequestCode) {
                case PENDING_RINGTONE: {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PENDING_NOTIFICATION_SOUND: {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PENDING_ALARM_SOUND: {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. Once the service is bound, an auto-play request plays only if the service
     * is stopped or is paused on another playlist. For example, AutoPlayTrack=3 while this
     * playlist is paused does not restart playback, and the request is still used up.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589142));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;

                } else if (pendingAutoPlay) {
                    boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying)) {
                        playTrack(0);

                    }
                } else {
                    // With no auto-play request there is nothing to clear.
                    return;
                }

                pendingAutoPlay = false;
            }
        }
    }


    /**
     * SHUFFLE only recolors the button to the accent and keeps whatever drawable is showing. Every
     * other mode resets the shuffle drawable and uses the secondary color.
     */
    private void updateShuffleIcon(ShuffleMode playlistMode) {
        final ImageButton playlistModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (playlistModeIndicator != null) {
            switch (playlistMode) {
                case SHUFFLE: {
                    playlistModeIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL: {
                    playlistModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    playlistModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    playlistModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    playlistModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }


    /**
     * Sets the mode on the local playlist and reorders it when shuffling. The service's playlist
     * gets the same mode and is reshuffled only when its order differs from the local one. When
     * both refer to the same object, the local shuffle has already reordered it, so it is not
     * shuffled twice. The mode is then saved by name and optionally shown in a toast.
     */
    private void setShuffleMode(ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = newMode;

                if (newMode == ShuffleMode.SHUFFLE) {
                    boolean playingLocal = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                    if (!playingLocal) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(newMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_SHARED_PREF, newMode.name());
                // commit writes synchronously, so the next getSavedShuffleMode call sees the new
                // value.
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }


    /**
     * The service gets the new mode first, then the local playlist, the icon and the preferences,
     * in the same order as setShuffleMode.
     */
    private void setRepeatMode(RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_SHARED_PREF, newMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }


    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS use the accent color,
     * and OFF and unknown modes use the secondary color.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }


    /**
     * Collapses the refresh item's action view, which is the spinner shown while expanding, and
     * clears the deferred-spin flag so a later menu rebuild does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }


    /**
     * If the menu item does not exist yet, the request is remembered in refreshSpinning, and
     * onCreateOptionsMenu calls this again once the item is there.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            refreshSpinning = false;

        } else {
            refreshSpinning = true;
        }
    }


    /**
     * The same listener handles both buttons and tells them apart by `which`. Back-key and
     * outside-touch cancellations go to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * From Android M on, writing ringtones needs the user to grant WRITE_SETTINGS on a system
     * screen. The request is recorded, and OK opens ACTION_MANAGE_WRITE_SETTINGS with request code
     * 50. onActivityResult then checks the grant again and continues with the storage-permission
     * step.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri names this app, so the settings screen opens on
                                // its own toggle.
                                settingsIntent.setData(Uri.parse("package:com.SylaTia"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }


    /**
     * Builds share text from the title, then album, artist and year in parentheses, separated by
     * commas. For example, title "Song", album "A", no artist and year "1999" give "Song (A,
     * 1999)". A remote item adds a space and its uri.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";

                    if (haveAlbum) {
                        title += album;

                        if (haveArtist) {
                            title += ", " + artist;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }

                    } else if (haveArtist) {
                        title += artist;

                        if (haveYear) {
                            title += ", " + year;
                        }

                    } else {
                        if (haveYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                trackDescription = title;

                // Remote items append their uri so the recipient can open the stream.
                if (item.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }

                    trackDescription += item.uri;
                }

            } else {
                // Without a title, the uri alone describes the track.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackDescription = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format string, even when the
        // description is empty.
        trackDescription = getString(R.string.listening_to, trackDescription);

        return trackDescription;
    }


    /**
     * Code 50 returns from the write-settings screen. That screen's result code is not used, so
     * canWrite is checked again. If it was granted and a request is still pending, the flow goes
     * on to the storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: { // from requestWriteSettingsPermission
                boolean gotSettingsPermission = canWriteSystemSettings();
                if (gotSettingsPermission) {
                    // The track index can legitimately be 0, so only -1 counts as no request.
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }

                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * An empty grantResults array, as for an interrupted request, counts as a refusal. The pending
     * pair is cleared afterwards in every case, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PENDING_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PENDING_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PENDING_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Binder callbacks for the player service: they take the service, sync playlists and apply any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceReference and can be null, which is why
            // the steps below check it again.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            refreshPlayerControls();

            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }

            // A service with no playlist or an empty one gets the local playlist, with auto-resume
            // off. If the service already holds this playlist, the activity adopts the service's
            // object, so both share one current index and state. A different playlist in the
            // service is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        audioService.setAutoResume(false);

                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            // The adapter must show the adopted object, or its rows would read a
                            // copy the service no longer updates.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Auto-play requests that arrived before the bind completed are carried out
                    // now and then cleared.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;

                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // The icons follow the saved modes, which by now may differ from the colors
            // applyThemeColors set in onCreate.
            updateShuffleIcon(getShuffleModeOrDefault());
            updateRepeatIcon(getRepeatModeOrDefault());
        }

        // This runs only when the service's process goes away, not on unbindService, which onStop
        // handles.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, both cache files are opened, the service is handed to the
     * adapter, and the download states are checked against the disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.loadCache(CACHE_FILENAME);
            audioCacheService.openCache(ITEM_CACHE_FILENAME);
            // The adapter may not exist yet while the playlist is still loading;
            // refreshPlaylistView gives it the cache service when it creates it.
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
            playbackTimer = null;
        }
    };


    /**
     * The pause button shows only when playing is true and this playlist is the one loaded in the
     * service; otherwise the play button shows. For example, while the service plays another
     * screen's playlist, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentPlaylistPlaying = false;
        if (playing) {
            currentPlaylistPlaying = isCurrentPlaylistPlaying();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Returns true whenever the service holds the same playlist by isSamePlaylist, whether that
     * playlist is playing, paused or stopped. It returns false while the service is unbound or no
     * playlist is loaded.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;

        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
            if (playlistsMatch) {
                result = true;
            }
        }

        return result;
    }


    /**
     * The named file is separate from the activity's own getPreferences file, which is used for
     * the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.SylaTia.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }


    /**
     * With nothing saved, the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /**
     * Records the first fully visible row, using 0 when there is none, for example for an empty
     * list. It also records the playlist's state name and current index. Called from onPause and
     * before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * The manager loads PLAYLIST_FILENAME in its own service, with the age limit passed as
     * MAX_AGE_MILLISECS. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long cacheEntryMaxAge) {
        Intent intent = new Intent(PLAYLIST_MANAGER_CLASSNAME + "." + "action.LOAD", null, this, Audio589142_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheEntryMaxAge);

        startService(intent);
    }


    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_CLASSNAME + "." + "action.SAVE", null, this, Audio589142_PlaylistManager.class);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the playlist from its static current holder, so the holder is set
        // before the service is started.
        Audio589142_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }


    /**
     * Builds a playlist that has a name, modes and owner class but no tracks, and stores it as the
     * manager's current playlist. The manager then fills it from the resource arrays whose ids
     * travel in the intent, saves it and broadcasts PLAYLIST_EXPANDED. The refresh spinner runs
     * until that broadcast or an error arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent(PLAYLIST_MANAGER_CLASSNAME + "." + "action.EXPAND", null, getApplicationContext(), Audio589142_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This is the same name onCreate gives the playlist when it builds one directly.
        expander.name = "Audio589142/playlist_40";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.ownerClassName = getClass().getName();
        Playlist expandPlaylist = expander.build();

        Audio589142_PlaylistManager.setCurrentPlaylist(expandPlaylist);

        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589142_track_files);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589142_track_titles);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589142_track_descriptions);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589142_track_types);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }


    /**
     * Returns true for a non-null uri that differs from the last stream whose lookup failed, and
     * false for null or for that same uri.
     */
    private boolean isNewHtml(final String html) {
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Cache file names are relative to the service's directory. The result is false when the
     * service is not bound or the name is null or empty.
     */
    private boolean hasCachedFile(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getDirectory(), path).exists();
    }


    /**
     * Re-posts itself every 1000 ms while the service is playing, so it stops by itself on pause
     * or stop. A position of -1 means unknown and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String currentTime = "";
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(progress);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Looks up the seek bar again on every call, because onStop clears it. When this playlist is
     * loaded, the method sets the maximum, position, times and title from a prepared service and
     * attaches the drag listener. Otherwise the controls are reset to an idle "no track" state and
     * the list is redrawn.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                final boolean playing = audioService.isPrepared();
                if (playing) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is only taken when no title view has been found, no text
                    // has been set, or the text is "no track". This keeps an error message that is
                    // already on screen.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    String currentTime = "";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    // A duration of -1 is shown as 0:00.
                    int totalTime = audioService.getDuration();
                    String total = "";
                    if (totalTime != -1) {
                        total = TimeFormatter.format(totalTime);
                    } else {
                        total = "0:00";
                    }
                    setTotalTime(total);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Changes made by setProgress in the updater
                        // and the receivers also come through here and are ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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

                // The buttons follow the service's actual playing state, not just the fact that
                // the playlist is loaded.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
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
    }


    /**
     * Reloads the content ad once the base class's delayed ad point is reached.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * If the time view was never found, there is nothing to make visible again.
     */
    private void stopBlinking() {
        if (blinkTask != null) {
            if (currentTimeView != null) {
                blinkTask.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Always moves the local current index. Playback only starts when the adapter has an item at
     * that index and the service is bound: the service gets the playlist and a play action
     * carrying the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playerItem = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (playerItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.SylaTia.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the title view makes setTrackTitle look it up again, and it also meets
                // refreshPlayerControls' condition for taking the title from the service.
                trackTitleView = null;

                // While not bound, the same play intent is used to bind; once bound, the controls
                // are refreshed at once.
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

                } else {
                    refreshPlayerControls();
                }
            }
        }
    }


    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int textId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                textId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                textId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                textId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        String usageName = getString(textId);
        return usageName;
    }


    /**
     * MEDIA_MOUNTED means the external storage can be read and written.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * A device whose TelephonyManager reports PHONE_TYPE_NONE has no cell radio. A missing
     * TelephonyManager counts as having a radio, so the ringtone option is not hidden in that
     * case.
     */
    private boolean hasCellRadio() {
        boolean hasCellRadio = false;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasCellRadio = true;
            }
        } else {
            hasCellRadio = true;
        }

        return hasCellRadio;
    }


    /**
     * Before Android M, the permission is granted at install time, so the answer is true.
     */
    private boolean canWriteSystemSettings() {
        boolean canWriteSystem = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSystem = Settings.System.canWrite(this);
        }

        return canWriteSystem;
    }


    /**
     * Checks run in this order: storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream, and a ringtone also needs a cell radio. The first failure
     * shows a long toast. If all pass, SetRingtoneService gets the item, the playlist folder and
     * the type.
     */
    private void setRingtoneOrSound(final int trackIndex, final int ringtoneType) {
        boolean externalStorageWritable = isExternalStorageMounted();
        if (!externalStorageWritable) {
            String failText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, failText, Toast.LENGTH_LONG).show();

        } else {
            if (playlist != null) {
                final boolean validTrack = playlist.isValidIndex(trackIndex);
                final AudioItem item = (validTrack) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String failText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, failText, Toast.LENGTH_LONG).show();

                    } else if (!hasCellRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.SylaTia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.SylaTia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * The text is recorded even when the view is missing, so later comparisons and the saved state
     * still see it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }


    /**
     * The view is looked up once and reused until onStop clears the related references.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }


    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * A missing entry reads as OFF. The result is null only when getPrefs returns null, and a
     * stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String savedRepeatModeString = prefs.getString(REPEAT_MODE_SHARED_PREF, Playlist.RepeatMode.OFF.name());

            savedRepeatMode = Playlist.RepeatMode.valueOf(savedRepeatModeString);
        }

        return savedRepeatMode;
    }


    /**
     * A missing entry reads as SEQUENTIAL. The result is null only without a preferences object.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode savedShuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String savedShuffleModeString = prefs.getString(PLAYLIST_MODE_SHARED_PREF, ShuffleMode.SEQUENTIAL.name());

            savedShuffleMode = ShuffleMode.valueOf(savedShuffleModeString);
        }

        return savedShuffleMode;
    }


    /**
     * The fallback chain (playlist, then service, then OFF) only applies when no saved value could
     * be read.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }


    /**
     * The same chain as for repeat, ending in SEQUENTIAL.
     */
    private ShuffleMode getShuffleModeOrDefault() {
        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    /**
     * The category lowercased plus a suffix gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        String category = "Audio";
        String analyticsEvent = (category.toLowerCase()) + "_event";
        return analyticsEvent;
    }


    /**
     * Negative indexes, such as an adapter's NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }


    /**
     * Group ids 1, 2, 3, 4, 6, 11, 12, 13 and 19 match the cases in onContextItemSelected. The item id carries the
     * track index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // For an index outside the playlist, no header or items are added.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (item != null) {
                // The item id of every entry is the track index, which onContextItemSelected uses
                // to find the track again.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }

            // Ringtone is offered only on devices with a cell radio, the same check
            // setRingtoneOrSound makes.
            if (ringtoneEnabled && hasCellRadio()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

            // A remote file can be downloaded (and played), its download cancelled while it runs,
            // and the downloaded file deleted.
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a bound cache service the state reads as NONE, so the download entries
                // are offered and their handlers fall back to intents.
                final CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
                if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if ((audioCacheService != null) && audioCacheService.isDownloaded(item.uri)) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }


    /**
     * Handles the player bar. Previous and next go through the service only when this playlist is
     * loaded there. Otherwise they only move the local pointer so the highlighted row changes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // The service gets this playlist first. Playback starts at its current index, or at 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.SylaTia.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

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
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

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
                if (getShuffleModeOrDefault() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Each tap advances the repeat mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, with a toast naming the new mode.
                switch (getRepeatModeOrDefault()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }


    /**
     * The item id is the track index and the group id picks the action. An id of -1 or an unknown
     * group goes to super, and each handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId != -1) {
            Intent intent = null;
            int groupId = item.getGroupId();

            switch (groupId) {

                // Ringtone, notification and alarm share one path. With write-settings access the
                // request goes to the storage-permission step; without it, the settings dialog
                // comes first.
                case 1: { // ringtone
                    if (ringtoneEnabled) {
                        boolean canWrite = canWriteSystemSettings();
                        if (canWrite) {
                            setSoundWithPermission(PENDING_RINGTONE, itemId);

                        } else {
                            requestWriteSettingsPermission(PENDING_RINGTONE, itemId);
                        }
                    }
                    break;
                }

                case 2: { // notification
                    if (notificationEnabled) {
                        boolean canWrite = canWriteSystemSettings();
                        if (canWrite) {
                            setSoundWithPermission(PENDING_NOTIFICATION_SOUND, itemId);

                        } else {
                            requestWriteSettingsPermission(PENDING_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                }

                case 3: { // alarm
                    if (alarmEnabled) {
                        boolean canWrite = canWriteSystemSettings();
                        if (canWrite) {
                            setSoundWithPermission(PENDING_ALARM_SOUND, itemId);

                        } else {
                            requestWriteSettingsPermission(PENDING_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                }

                // Shares the track's description as plain text. If the description comes back
                // empty, it falls back to the app name.
                case 4: { // share
                    if (shareEnabled) {
                        if (playlist != null) {
                            final AudioItem shareItem = playlist.getItem(itemId);
                            if (shareItem != null) {
                                String trackDescription = describeTrack(shareItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Only records the item and shows the spinner dialog. onPrepareDialog for that
                // dialog starts the lookup.
                case 6: { // track info
                    if (playlist != null) {
                        final AudioItem trackInfoItem = playlist.getItem(itemId);
                        if (trackInfoItem != null) {
                            gettingTrackInfoItem = trackInfoItem;

                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Download-and-play builds a PendingIntent that plays this index on AudioService,
                // carrying the playlist id, the manager prefix, the title and a PendingIntent that
                // reloads the playlist file. The cache service fires it once the download is done.
                case 11: {
                    if (playlist != null) {
                        final AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null) {
                            if (cacheItem.isCacheable()) {
                                if (!cacheItem.type.isLiveStream()) {
                                    String clickedUri = cacheItem.uri;

                                    final boolean throttledStart = false;

                                    // The two PendingIntents get separate ids from IdGenerator, so
                                    // neither replaces the other, since PendingIntents with equal
                                    // intents and equal request codes are shared.
                                    int requestId = IdGenerator.next();

                                    Playlist playMessage = this.playlist;

                                    String title = cacheItem.title;

                                    Intent playIntent = new Intent("com.SylaTia.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.SylaTia.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                                    if (playMessage != null) {
                                        playIntent.putExtra("com.SylaTia.extra.PLAYLIST_ID", playMessage.id);
                                    }

                                    playIntent.putExtra("com.SylaTia.extra.PLAYLIST_MANAGER_PREFIX", Audio589142_PlaylistManager.getPrefix());

                                    if ((title != null) && (!title.isEmpty())) {
                                        playIntent.putExtra("com.SylaTia.extra.TITLE", title);
                                    }

                                    Intent reloadIntent = Audio589142_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                    PendingIntent reloadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0);
                                    playIntent.putExtra("com.SylaTia.extra.PLAYLIST_LOAD_INTENT", reloadPendingIntent);

                                    PendingIntent resultIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                    if (resultIntent != null) {
                                        // With the service bound, the download is requested
                                        // directly. Otherwise the same uri, auto-play flag and
                                        // play intent travel as extras of a DOWNLOAD action
                                        // started on the cache service.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(clickedUri, throttledStart, true, resultIntent);

                                        } else {
                                            Intent throttledIntent = new Intent(AUDIO_CACHE_CLASSNAME + "." + "action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            throttledIntent.putExtra("com.SylaTia.extra.FROM_URI", clickedUri);
                                            throttledIntent.putExtra("com.SylaTia.extra.AUTOPLAY", true);
                                            throttledIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", resultIntent);
                                            startService(throttledIntent);
                                        }

                                        getAnalyticsEvent();
                                        getActivityTitleForAnalytics();

                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // A plain download asks for no auto-play, again directly or through a DOWNLOAD
                // intent.
                case 12: {
                    if (playlist != null) {
                        final AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null) {
                            if (cacheItem.isCacheable()) {
                                if (!cacheItem.type.isLiveStream()) {
                                    String clickedUri = cacheItem.uri;

                                    if (audioCacheService != null) {
                                        audioCacheService.download(clickedUri);

                                    } else {
                                        Intent queuedIntent = new Intent(AUDIO_CACHE_CLASSNAME + "." + "action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        queuedIntent.putExtra("com.SylaTia.extra.FROM_URI", clickedUri);
                                        final boolean throttledStart = false;
                                        queuedIntent.putExtra("com.SylaTia.extra.AUTOPLAY", throttledStart);
                                        startService(queuedIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // A download can only be cancelled through a bound cache service; otherwise
                // nothing happens.
                case 13: {
                    if (playlist != null) {
                        final AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.cancelDownload(cacheItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Deletes the downloaded file, through the bound service or through a DELETE
                // intent carrying the uri.
                case 19: {
                    if (playlist != null) {
                        final AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(cacheItem.uri);

                            } else {
                                Intent deleteIntent = new Intent(AUDIO_CACHE_CLASSNAME + "." + "action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.SylaTia.extra.FROM_URI", cacheItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the chosen track.
                case 14: {
                    playTrack(itemId);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrack(itemId);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop only act when this playlist is loaded in the service and the
                // chosen index is its current track.
                case 16: { // pause
                    if (audioService != null) {
                        if (playlist != null) {
                            final boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (playlistsAreSame) {
                                final boolean validTrack = playlist.isCurrentIndex(itemId);
                                if (validTrack) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);

                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseIntent);
                                }
                            }
                        }
                    }
                    break;
                }

                case 17: { // stop
                    if (audioService != null) {
                        if (playlist != null) {
                            final boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (playlistsAreSame) {
                                final boolean validTrack = playlist.isCurrentIndex(itemId);
                                if (validTrack) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);

                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                        }
                    }
                    break;
                }

                // Reset position: for the current track, the service seeks to 0 and the cached
                // position is set to 0; for any other track, only the cached position is reset.
                // The list is redrawn when anything changed.
                case 18: { // reset position
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean needNotify = false;

                            final boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (playlistsAreSame && playlist.isCurrentIndex(itemId)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);

                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setPosition(playlist.getUri(itemId), 0);
                                }

                                needNotify = true;

                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setPosition(playlist.getUri(itemId), 0);
                                    needNotify = true;
                                }
                            }

                            if (needNotify) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Clears the lookup state and takes the tags, then builds the dialog fields on the main
     * thread. With a non-empty result, the title becomes the track title, two line breaks and the
     * song title; for example "Radio" and "Song" give "Radio\n\nSong". The status line says online
     * for a nonzero status, followed by listener counts and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        final AudioItem tags = trackInfoTags;
        trackInfoTags = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    String newTitle = "";
                    String newShoutcast = "";
                    String newDescription = item.description;

                    // Both null and the shared DownloadResult.empty() instance count as no result,
                    // leaving only the track title.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String lineBreak = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            newTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
                        } else {
                            newTitle = item.title;
                        }

                        newShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineBreak
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineBreak
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineBreak
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineBreak
                                + getString(R.string.metadata_bitrate, result.bitrate);

                    } else {
                        newTitle = item.title;
                    }

                    trackInfoTitle = newTitle;
                    // Artist, album and year come from the file's tags, if any; blank ones make
                    // onPrepareDialog hide their rows.
                    trackInfoArtist = ((tags != null) && (tags.artist != null)) ? tags.artist : "";
                    trackInfoAlbum = ((tags != null) && (tags.album != null)) ? tags.album : "";
                    trackInfoYear = ((tags != null) && (tags.year != null)) ? tags.year : "";
                    trackInfoShoutcast = newShoutcast;
                    trackInfoDescription = newDescription;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // onPrepareDialog reads the fields set above and hides each row whose text is
                    // empty.
                    showDialog(DIALOG_ID_TRACK_INFO);

                    // A live stream that produced no result is remembered, so the next request for
                    // it skips the network and shows the dialog at once.
                    if (item.type.isLiveStream() && ((result == null) || (result == DownloadResult.empty()))) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }


    /**
     * A live stream is queried by MetadataTask unless its uri is the last failed one, in which
     * case the dialog opens at once with an empty result. Other tracks have their tags read: an
     * asset through AssetInfoTask on its file descriptor, anything else through StreamInfoTask on
     * the uri. Each path ends in showTrackInfo, or in closing the spinner.
     */
    private void setTrackInfoStreamItem() {
        AudioItem trackItem = gettingTrackInfoItem;
        if (trackItem != null) {
            if (trackItem.type.isLiveStream()) {
                if (isNewHtml(trackItem.uri)) {
                    gettingTrackInfoItem = trackItem;

                    StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                        @Override
                        public void onStreamInfo(final StreamInfoTask task, final AudioItem item, final DownloadResult result) {
                            showTrackInfo(trackItem, result);
                        }
                    };

                    trackInfoTask = new MetadataTask(listener);
                    trackInfoTask.execute(trackItem.uri);

                } else {
                    showTrackInfo(trackItem, DownloadResult.empty());
                }

            } else {
                gettingTrackInfoItem = trackItem;

                StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                    @Override
                    public void onStreamInfo(final StreamInfoTask task, final AudioItem item, final DownloadResult result) {
                        // For these tracks the listener's item carries the tags, which
                        // showTrackInfo reads for artist, album and year.
                        trackInfoTags = item;
                        showTrackInfo(trackItem, result);
                    }
                };

                if (trackItem.isAsset()) {
                    trackInfoTask = new AssetInfoTask(listener);

                    try {
                        String fileName = trackItem.uri;
                        // Asset tracks are opened relative to the playlist folder. For example,
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3". Without a playlist the
                        // uri is used as it is.
                        if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
                            fileName = playlist.folder + "/" + fileName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        trackInfoTask.execute(afd);

                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }

                } else {
                    trackInfoTask = new StreamInfoTask(listener);
                    trackInfoTask.execute(trackItem.uri);
                }
            }

        } else {
            // With no item to look up, the spinner is closed at once.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Wires the controls, restores saved state, then either continues a manager operation that is
     * already running, starts a load, or builds the playlist directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589142_activity_title);

        // The controls are inflated into the stub. NO_ID keeps the inflated layout's own root id.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean onlyNeedNowPlayingUI = false;

        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // restart playback.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_ID_SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(STATE_ID_LAST_BAD_HTML);

            // A lookup that was in progress makes the playlist load without an age limit.
            gettingTrackInfoItem = savedInstanceState.getParcelable(STATE_ID_GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null) {
                onlyNeedNowPlayingUI = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_ID_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_ID_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_ID_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_ID_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_ID_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_ID_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_ID_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_ID_STATUS_TEXT);
            // setTrackTitle puts the restored text back on screen, since the view is new.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(STATE_ID_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_ID_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_ID_PLAYLIST_IS_EXPANDABLE);
            pendingRequestCode = savedInstanceState.getInt(STATE_ID_PENDING_REQUEST_CODE, -1);
            pendingTrackIndex = savedInstanceState.getInt(STATE_ID_PENDING_RINGTONE_TYPE, -1);
        }

        // If the manager is already loading from an earlier instance, no new request is made. The
        // expandable flag is computed only on a fresh start, because otherwise it was restored
        // above.
        if (Audio589142_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio589142_track_types, R.array.Audio589142_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is still running gets its spinner back.
            if (Audio589142_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {
            // When nothing is loading, an expandable playlist is loaded through the manager with a
            // 24-hour limit (86,400,000 ms). Otherwise the playlist is built right here from the
            // four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589142_track_types, R.array.Audio589142_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis = 1000L * 60L * 60L * 24L; // 24 hours
                if (showingTrackInfo || onlyNeedNowPlayingUI) {
                    maxAgeMillis = 0; // load playlist now
                }

                loadPlaylist(maxAgeMillis);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio589142/playlist_40";
                expander = expander.addTracks(this,
                        R.array.Audio589142_track_files,
                        R.array.Audio589142_track_titles,
                        R.array.Audio589142_track_descriptions,
                        R.array.Audio589142_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleModeOrDefault();
                expander.repeatMode = getRepeatModeOrDefault();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme-derived colors are applied with -1; onToolbarSwatchReady may apply them again
        // later with a swatch color.
        applyThemeColors(-1);
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Each dialog is built once per id and reused until removeDialog, while onPrepareDialog runs
     * before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by button or cancel clears the flag, so
                                // recreation does not reopen it.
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
            }

            case DIALOG_ID_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the lookup and removes the dialog, so the next
                // request builds a fresh one. Nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }


    /**
     * Fills the track info dialog on every showing. Each of the five optional rows (heading,
     * divider and text) is hidden when its text is empty. The getting-info dialog's showing starts
     * the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the "no title" string instead.
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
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
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known and the restored offset can take
                                // effect.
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
            }

        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            setTrackInfoStreamItem();
        }
    }


    /**
     * The share action is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefreshAction is true, and a spin requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshAnimation();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    /**
     * Stops any lookup and the blinking, and drops the service reference before the activity is
     * torn down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        blinkTask.stop();

        super.onDestroy();
    }


    /**
     * Repeat items need a playlist. Share text comes from the service's now-playing text when it
     * is prepared, with the uri appended for remote items, otherwise from describeTrack of the
     * current track, and finally from the app name. Refresh saves the scroll position and
     * re-expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.share: {
                String trackDescription = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            trackDescription = getString(R.string.listening_to, nowPlayingText);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (trackDescription.length() > 0) {
                                trackDescription += " ";
                            }
                            trackDescription += currentItem.uri;
                        }
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }

                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);

                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.refresh: {
                saveListPosition();

                startPlaylistExpand();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        // The item counts as handled when either this switch or super handled it.
        return (handled || super.onOptionsItemSelected(item)) ? true : false;
    }


    /**
     * Checks the radio item that matches the current shuffle and repeat modes before the menu
     * opens. OFF is checked when the repeat mode reads as null.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int shuffleId = (getShuffleModeOrDefault() == ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem selectedItem = shuffleModeMenu.findItem(shuffleId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                int repeatId = R.id.repeat_mode_off;

                final RepeatMode repeatMode = getRepeatModeOrDefault();
                if (repeatMode != null) {
                    switch (repeatMode) {
                        case OFF:
                            repeatId = R.id.repeat_mode_off;
                            break;

                        case ONE_TRACK:
                            repeatId = R.id.repeat_mode_single;
                            break;

                        case ALL_TRACKS:
                            repeatId = R.id.repeat_mode_all;
                            break;
                    }
                }

                MenuItem selectedItem = repeatModeMenu.findItem(repeatId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Binds both services at most once each, using the pending flags, registers all four receivers
     * and refreshes the controls. Everything started here is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindingPending) {
                bindingPending = true;

                // The bind uses the START action with player type 0.
                Intent intent = new Intent("com.SylaTia.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.SylaTia.extra.PLAYER_TYPE", 0);

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound && !cacheBindingPending) {
            cacheBindingPending = true;
            bindService(new Intent(AUDIO_CACHE_CLASSNAME + ".action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.SylaTia.Audio589142.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SylaTia.Audio589142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SylaTia.Audio589142.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SylaTia.Audio589142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SylaTia.Audio589142.PlaylistManager.broadcast.ERROR");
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

        refreshPlayerControls();
    }


    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
     * unbinds both services even if a bind is still pending, unregisters the receivers and drops
     * the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio589142_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (cacheBound || cacheBindingPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindingPending = false;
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

        trackTitleView = null;
        seekBar = null;
        // Stopping also clears refreshSpinning, so a menu rebuilt after restart does not spin
        // unless a new expansion asks for it.
        stopRefreshAnimation();
    }


    /**
     * For an expandable playlist, the manager's status decides the next step: EXPANDED starts a
     * new expansion and SAVED reloads with the 24-hour limit, while other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio589142_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();

            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000L * 60L * 60L * 24L; // 24 hours
                loadPlaylist(maxAgeMillis);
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

        // The scroll position and player state are written on every pause, so restoreListPosition
        // can find them later.
        saveListPosition();

        retainingInstance = false;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589142_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * A foreground color of -1 means no swatch, and the controls' background is left alone. The
     * current color still goes to applyThemeColors, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int currentColor) {
        if (foregroundColor != -1) {
            toolbarColor = foregroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(currentColor);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * The dialog's scroll position is read live from its view, so reopening after rotation scrolls
     * to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable(STATE_ID_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }

        outState.putString(STATE_ID_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(STATE_ID_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_ID_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(STATE_ID_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_ID_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_ID_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_ID_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_ID_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_ID_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_ID_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(STATE_ID_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_ID_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_ID_STATUS_TEXT, statusText);
        outState.putInt(STATE_ID_PENDING_REQUEST_CODE, pendingRequestCode);
        // pendingTrackIndex goes under the ringtone-type key, which is the key onCreate reads it
        // from.
        outState.putInt(STATE_ID_PENDING_RINGTONE_TYPE, pendingTrackIndex);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    // brings the cache state of each playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * This must be set before execute. doInBackground reads the activity's playlist and both
         * services on the background thread.
         */
        Audio589142 activity;

        /**
         * For each playlist item known to the cache, the download flag is matched against the file
         * on disk. A flag whose file is gone or unreadable is cleared, and a DOWNLOADED state
         * without the flag gains the flag if the file exists or resets to NONE otherwise. When the
         * player service is bound, queued items are requeued, stale playing states become STOPPED,
         * and the current item takes the player's state.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService playerService = activity.audioService;
            AudioCacheService cacheService = activity.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();
                if (playerService != null) {
                    boolean playlistActive = currentPlaylist.isSamePlaylist(playerService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = playlistActive ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.hasCachedFile(cacheItem.fileName))) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.hasCachedFile(cacheItem.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED item is handed to the downloader again when storage is
                                // writable, but only if it is cacheable and not a live stream.
                                if (storageWritable && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrent)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playlistActive && isCurrent) {
                                CacheItem.CacheState newStatus;
                                // The current item becomes STREAMING or PLAYING while the player
                                // plays, or PAUSED while it is paused. A stopped player leaves the
                                // row's state as it is.
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!playerService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the download checks run. Items whose flag and
                    // file already agree are skipped, so they do not count as changes.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.hasCachedFile(cacheItem.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is returned as a Boolean, and onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is only redrawn when the task was not cancelled, something changed, and the
         * list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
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
